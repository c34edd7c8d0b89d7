/*
 * Builds a scrollable match-calendar screen from XML downloaded from url. The constructor inflates
 * the layout, wires a back button and a reload button, and starts GetData when a network is
 * active. GetData fetches and parses the XML on a background thread and hands the root's day
 * elements to addContent on the UI thread. addContent caches that list in nodeListCache, then
 * fills table1 with days whose actual attribute is "1" and table2 with days whose actual attribute
 * is "0", calling showForDate for each. showForDate reads nodeListCache, so addContent must set it
 * before the first call.
 */
package ua.renvato;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MatchCalendar extends RelativeLayout {

	public int cWidth = 0;
	public int cHeight = 0;
	private String url;
	public MainActivity ma; 

	private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, hh:mm", new Locale("ru"));
	/**
	 * Last list passed to addContent. showForDate scans it to find the day elements that match a
	 * date, and it stays null until the first download completes.
	 */
	public NodeList nodeListCache; 
	public ArrayList<Long> dateList = new ArrayList<Long>();
	public Long dateCurent = 0L; // текущая дата со старта (сбрасывается к полуночи текущего дня)
	public Context c;
	private SimpleDateFormat sdf_t = new SimpleDateFormat("dd.MM", new Locale("ru"));
	/**
	 * Full date with the Russian month name, shown in each league header row.
	 */
	private SimpleDateFormat sdf_curr = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru"));
	/**
	 * 24-hour kick-off time shown on each match row.
	 */
	private SimpleDateFormat sdf_mh = new SimpleDateFormat("HH:mm", new Locale("ru"));
	
	private int day;
	private int month;
	private int year;
	
	Typeface typeface;
	Typeface typeface_reg;
	
	private LinearLayout content;
	private ScrollView sv;
	private RelativeLayout preloader;
	private TextView headTitle;
	private TableLayout table1;
	private TableLayout table2;
	
	private TextView lastMatchTitle;
	private TextView upcomingMatchTitle;
	
	private LinearLayout lastMatchTitleWrap;
	private LinearLayout upcomingMatchTitleWrap;
	
	private ImageButton btn_back;

	private ImageButton btn_calendar;
	
	/**
	 * The view, inflater and toasts use the application context, while the activity is kept in ma
	 * for navigation. The scroll view starts hidden, and only addContent makes it visible.
	 */
	public MatchCalendar(MainActivity _ma, String _url) {
		super(_ma.getApplicationContext());
		this.ma = _ma;
		this.url = _url;
		c = _ma.getApplicationContext();
		
		this.typeface = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_light.ttf");
		this.typeface_reg = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_regular.ttf");
		
		// создание из шаблона
		LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.match_calendar, null);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		content =  (LinearLayout) view.findViewById(R.id.match_center_content);
		
		sv = (ScrollView) view.findViewById(R.id.sv);
		sv.setOverScrollMode(OVER_SCROLL_NEVER);
		
		sv.setVisibility(View.GONE);

		
		preloader = (RelativeLayout) view.findViewById(R.id.preloader);
		headTitle = (TextView) view.findViewById(R.id.headTitle);		
		table1 = (TableLayout) view.findViewById(R.id.table1);
		table2 = (TableLayout) view.findViewById(R.id.table2);
		
		lastMatchTitle = (TextView) view.findViewById(R.id.lastMatchTitle);
		upcomingMatchTitle = (TextView) view.findViewById(R.id.upcomingMatchTitle);
		
		lastMatchTitle.setTypeface(typeface_reg);
		upcomingMatchTitle.setTypeface(typeface_reg);
		
		lastMatchTitleWrap = (LinearLayout) view.findViewById(R.id.lastMatchTitleWrap);
		upcomingMatchTitleWrap = (LinearLayout) view.findViewById(R.id.upcomingMatchTitleWrap);
		

		btn_back = (ImageButton) view.findViewById(R.id.btn_back);
		btn_calendar = (ImageButton) view.findViewById(R.id.btn_calendar);
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back asks the activity to pop this layout.
				ma.removeLastLayout();
			}
		});
		
		
		btn_calendar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reload fetches the same url again. The preloader is shown so it covers the table
				// until addContent or the error branch of onPostExecute hides it.
				if (isNetworkConnected()) {
					preloader.setVisibility(View.VISIBLE);
					GetData getdata = new GetData();
					getdata.execute(new String[] {url} );	
				} else {
					Toast.makeText(c.getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();
					preloader.setVisibility(View.GONE);
				}
			}
		});
		
		// Loading starts inside the constructor, so the download begins as soon as the view is
		// created. Without a network, only a toast is shown and the preloader is hidden, so the
		// scroll view stays gone.
		if (isNetworkConnected()) {
			GetData getdata = new GetData();
			getdata.execute(new String[] {url} );		
		} else {
			Toast.makeText(c.getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();
			preloader.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs on the UI thread from onPostExecute. Both tables are cleared first, so a reload
	 * replaces the rows instead of adding to them. A null or empty list leaves both tables empty,
	 * and the two title wraps keep whatever visibility they had before.
	 */
	public void addContent(NodeList nodeList) {
		preloader.setVisibility(View.GONE);
		sv.setVisibility(View.VISIBLE);
		Date curr_d = new Date();
		curr_d.setHours(0);
		curr_d.setMinutes(0);
		curr_d.setSeconds(0);		
		// Midnight of the current local day in seconds. Hours, minutes and seconds are set to
		// zero, and the division by 1000 drops the leftover milliseconds.
		dateCurent = (curr_d.getTime()/1000);

		// This must be set before showForDate runs, because showForDate searches this cache rather
		// than the list passed in.
		nodeListCache = nodeList;

		
		this.table1.removeAllViews();
		this.table2.removeAllViews();

		
		if (nodeList != null && nodeList.getLength() > 0) {

			// выбираем совпавшие даты из массива
			int cnt = 0;
			// First pass: days with actual="1" go into table1. cnt decides whether the last-match
			// title wrap is shown.
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element entry = (Element)nodeList.item(i);
				Long date = Long.parseLong(entry.getAttribute("date")); // int - precision
				String actual = entry.getAttribute("actual");
				dateList.add(date); // date in seconds
				if (actual.equals("1")) {
					this.showForDate(date, this.table1);
					cnt++;
				}
			}
			
			if ( cnt == 0 ) {
				this.lastMatchTitleWrap.setVisibility(View.GONE);
			} else {
				this.lastMatchTitleWrap.setVisibility(View.VISIBLE);
			}
			
			
			// браться будут из кэша
			cnt = 0;
			// Second pass over the same list: days with actual="0" go into table2. A day whose
			// attribute has any other value appears in neither table.
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element entry = (Element)nodeList.item(i);
				Long date = Long.parseLong(entry.getAttribute("date")); // int - precision
				String actual = entry.getAttribute("actual");
				dateList.add(date); // date in seconds
				if (actual.equals("0")) {
					this.showForDate(date, this.table2);
					cnt++;
				}
			}


			if ( cnt == 0 ) {
				this.upcomingMatchTitleWrap.setVisibility(View.GONE);
			} else {
				this.upcomingMatchTitleWrap.setVisibility(View.VISIBLE);
			}

			
		}
	}

	
	/**
	 * Handles every day element whose date equals d, so a duplicated date is drawn twice. For each
	 * of that day's league elements it adds one header row and then one row per team element, in
	 * document order.
	 */
	public void showForDate(Long d, TableLayout table) {
		for (int i = 0; i < nodeListCache.getLength(); i++) {
			Element entry = (Element)nodeListCache.item(i);
			Long date = Long.parseLong(entry.getAttribute("date")); // int - precision
			if (d.equals(date)) {				
				NodeList nodeListSub = entry.getElementsByTagName("league");
				// d is in seconds; multiplying by 1000 gives the milliseconds that
				// SimpleDateFormat expects.
				String currDate = sdf_curr.format(d*1000);
				for (int k = 0; k < nodeListSub.getLength(); k++) {
					Element entrySub = (Element)nodeListSub.item(k);
					String title = entrySub.getAttribute("title");
					String tour = entrySub.getAttribute("tour");
										
					LayoutInflater headInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View tableRowHead = headInflater.inflate(R.layout.match_calendar_row_head, null);
					table.addView(tableRowHead);
					
					TextView leagueName = (TextView) tableRowHead.findViewById(R.id.leagueName);
					TextView leagueTour = (TextView) tableRowHead.findViewById(R.id.leagueTour);
					
					leagueName.setTypeface(this.typeface_reg);
					leagueName.setText(title);
					
					leagueTour.setTypeface(this.typeface_reg);
					leagueTour.setText(currDate+", "+tour);
					
					
					// List all the teams
					NodeList nodeListTeam = entrySub.getElementsByTagName("team");
					for (int j = 0; j < nodeListTeam.getLength(); j++) {
						Element teamElem = (Element)nodeListTeam.item(j);
						
						// Each of the six child elements must exist, or item(0) returns null and this
						// throws NullPointerException; an empty one gives "", as for a match not yet
						// played.
						Element timeEl = (Element)teamElem.getElementsByTagName("time").item(0);
						String _time = timeEl.getTextContent();
						Element team1El = (Element)teamElem.getElementsByTagName("team1").item(0);
						String _team1 = team1El.getTextContent();
						Element team1scoreEl = (Element)teamElem.getElementsByTagName("team1score").item(0);
						String _team1score = team1scoreEl.getTextContent();
						Element team2El = (Element)teamElem.getElementsByTagName("team2").item(0);
						String _team2 = team2El.getTextContent();
						Element team2scoreEl = (Element)teamElem.getElementsByTagName("team2score").item(0);
						String _team2score = team2scoreEl.getTextContent();
						Element matchEl = (Element)teamElem.getElementsByTagName("match").item(0);
						String _match = matchEl.getTextContent();
						
						System.out.println("EL "+j+" "+_team1);
						
						LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View tableRow = inflater.inflate(R.layout.match_calendar_item, null);
						table.addView(tableRow);
						
						
						TextView time = (TextView) tableRow.findViewById(R.id.time);
						TextView team1 = (TextView) tableRow.findViewById(R.id.team1);
						TextView score = (TextView) tableRow.findViewById(R.id.score);
						// This TextView holds the match link, so the click listener reads it back
						// from the clicked row.
						TextView url = (TextView) tableRow.findViewById(R.id.url);

						// time holds epoch seconds in base 10, so 3600 becomes 3 600 000 ms,
						// formatted as HH:mm in the device time zone. A non-numeric value makes
						// parseLong throw.
						time.setText(sdf_mh.format(Long.parseLong(_time, 10)*1000));
						time.setTypeface(this.typeface);
						
						team1.setText(_team1+" - "+_team2+" ");
						team1.setTypeface(this.typeface);
						
						// A match with empty score elements shows just ":".
						score.setText(_team1score+":"+_team2score);
						score.setTypeface(this.typeface_reg);
						
						url.setText(_match);
						
						// Only rows with a non-empty link become clickable.
						if (_match != null && !_match.isEmpty())
							tableRow.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									TextView url = (TextView) v.findViewById(R.id.url);
									// Opens the match layout through the activity and passes the
									// link text from the clicked row.
									ma.addNewLayout("match", (String) url.getText()); 
								}
							});

					}
				}
			}
			// The refresh and the posted scroll run once for each matching day, inside the date
			// check.
			table.postInvalidate();
			table.requestLayout();
			
			// Posting the scroll delays it until after the new rows are laid out, so the list
			// opens at the top.
			sv.post(new Runnable() {
				public void run() {
					sv.scrollTo(0, 0);
			    }
			});
		}
	}
	
	/**
	 * Fetches and parses off the UI thread. It wraps either the day list or the thrown exception
	 * in AsyncTaskResult, so onPostExecute can branch on getError.
	 */
	public class GetData extends AsyncTask<String, Void, AsyncTaskResult<NodeList>> {
	    
	    @Override
	    protected AsyncTaskResult<NodeList> doInBackground(String... params) {
	    	NodeList nodeList = null;
	    	HttpURLConnection conn = null;
	    		
	    		try {
		    		URL url = new URL(params[0]);
		            conn = (HttpURLConnection) url.openConnection();
		            
		            // Any status other than 200 leaves nodeList null and records no error.
		            // onPostExecute then passes null to addContent, which clears the tables and
		            // shows the empty scroll view.
		            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		                InputStream is = conn.getInputStream();
		                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		                // Coalescing merges CDATA sections into the surrounding text.
		                dbf.setCoalescing(true);
		                // refuse DOCTYPE declarations where supported, otherwise keep entities unexpanded
		                try {
		                	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		                } catch (ParserConfigurationException pce) {
		                	dbf.setExpandEntityReferences(false);
		                }
		                DocumentBuilder db = dbf.newDocumentBuilder();
		                Document document = db.parse(is);
		                Element element = document.getDocumentElement();
		                // Collects day elements at any depth under the root, in document order.
		                nodeList = element.getElementsByTagName("day");
		                }
		            else {
		                // Status code is not 200
		            	ma.showToast(R.string.connectionError);
		            }
	    		}
	    		catch (Exception e) {
	    	        // Connection, parse and configuration failures all end up here, and the
	    	        // finally block still disconnects.
	    	        return new AsyncTaskResult<NodeList>(e);
	    	    }
	    		finally {
	    			if (conn != null) conn.disconnect();
	    		}
	    		
	        return new AsyncTaskResult<NodeList>(nodeList);
	    
	    }
	    
	    @Override
	    protected void onPostExecute(AsyncTaskResult<NodeList> nodeList) {
	        // If the network connection hasn't been cancelled, continue
	        if (nodeList.getError() != null) {
                Toast.makeText(c.getApplicationContext(), R.string.canNotConectToHost, Toast.LENGTH_SHORT).show();	        	
                preloader.setVisibility(View.GONE);
	        } else {
		        if (!isCancelled()) {
		        	
		            // Handle result that was a result of asynchronous operation
		        	addContent(nodeList.getResult());
		        }
	        }

	    }
	}
	
	/**
	 * Scales by densityDpi/160: at 320 dpi the factor is 2, so 16 dp becomes 32 px.
	 */
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	
	/**
	 * Reverse of convertDpToPixel: at 240 dpi the factor is 1.5, so 30 px becomes 20 dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	/**
	 * Returns true whenever the system reports an active network, without testing whether the host
	 * can be reached. A host that cannot be reached shows up later through the error result of
	 * GetData.
	 */
	private boolean isNetworkConnected() {
	    ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    return ni != null;
	}
	
	public void update(int _w, int _h) {
	}
	
	private void init(){
		
	}
}
