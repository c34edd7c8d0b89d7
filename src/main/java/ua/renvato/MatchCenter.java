/*
 * Shows a scrollable list of matches for one day, loaded as XML from the address given to the
 * constructor. The constructor inflates the layout and, when a network is active, starts GetData.
 * GetData downloads and parses the document off the main thread and hands its day elements to
 * addContent. addContent keeps that list in nodeListCache, collects every day's date into dateList
 * and renders today's day, or else the first one, through showForDate. showForDate can be called
 * again later, as the calendar screen does, to redraw the table for another date from the cached
 * list; it needs addContent to have run first.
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
import android.widget.FrameLayout;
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

public class MatchCenter extends RelativeLayout{
	
    private LinearLayout content;
    private ScrollView sv;
	private RelativeLayout preloader;
    private TextView headTitle;
    private TableLayout table;
    private FrameLayout contentLayout;
    private FrameLayout headerLayout;
    private FrameLayout rootLayout;
    private RelativeLayout headerLayoutWrap;
    private RelativeLayout l;
    /**
     * Day elements from the last parse. showForDate reads only from this list, so the list stays
     * null until addContent runs.
     */
    public NodeList nodeListCache;
    
    private String url;
    private ImageButton btn_back;
    private ImageButton btn_calendar;
    
    public int cWidth = 0;
    public int cHeight = 0;

    private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, hh:mm",new Locale("ru"));

    /**
     * Seconds since the epoch, one per day element in document order; the calendar screen builds
     * its rows from this list. addContent appends to it without clearing it.
     */
    public ArrayList<Long> dateList = new ArrayList<Long>();
	/**
	 * Set by addContent to the current local day at hour, minute and second zero, divided down to
	 * seconds.
	 */
	public Long dateCurent = 0L;
    
    private SimpleDateFormat sdf_t = new SimpleDateFormat("dd.MM",new Locale("ru"));
    private SimpleDateFormat sdf_curr = new SimpleDateFormat("dd MMMM yyyy",new Locale("ru"));
    private SimpleDateFormat sdf_curr_ldpi = new SimpleDateFormat("dd MMM yyyy",new Locale("ru"));
    private SimpleDateFormat sdf_mh = new SimpleDateFormat("HH:mm",new Locale("ru"));
    
    private int year;
    private int month;
    private int day;
    /**
     * Read once at construction; showForDate uses it to pick the short month format on low-density
     * screens.
     */
    private int density = getResources().getDisplayMetrics().densityDpi;
    public MainActivity ma;
    public Context c;
    Typeface typeface ;
    Typeface typeface_reg ;
    
	/**
	 * Views, fonts and system services use the application context taken from the activity, while
	 * ma is kept for screen navigation through removeLastLayout and addNewLayout.
	 */
	public MatchCenter(MainActivity _ma,String _url) {
		super(_ma.getApplicationContext());
		
		ma = _ma;
		
		url = _url;
		c = _ma.getApplicationContext();
		
		typeface = Typeface.createFromAsset(c.getAssets(),"fonts/roboto_light.ttf");
		typeface_reg = Typeface.createFromAsset(c.getAssets(),"fonts/roboto_regular.ttf");
	
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.match_center, null);
		
		RelativeLayout.LayoutParams llm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT); 
		addView(view,llm);   
    	
        content = (LinearLayout)view.findViewById(R.id.match_center_content);
        sv = (ScrollView)view.findViewById(R.id.sv);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Stays hidden behind the preloader until addContent runs.
        sv.setVisibility(View.GONE);
        preloader = (RelativeLayout)view.findViewById(R.id.preloader);
        headTitle = (TextView)view.findViewById(R.id.headTitle);
        table = (TableLayout)view.findViewById(R.id.table);              
        

        btn_back = (ImageButton)view.findViewById(R.id.btn_back);
        btn_calendar = (ImageButton)view.findViewById(R.id.btn_calendar);       
        
        btn_back.setOnClickListener(new OnClickListener() { 
         	
     		@Override
     		public void onClick(View v) {
     			 
      				ma.removeLastLayout();       			
     		}
     	});
        
        // Without an active network nothing is fetched: a toast is shown and the preloader hidden,
        // which leaves an empty screen.
        if(isNetworkConnected()){
            GetData getdata = new GetData();
	        getdata.execute(url);
        }else{
            Toast.makeText(c.getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();
            preloader.setVisibility(View.GONE);
        }

	}
	
	/**
	 * Called on the main thread from GetData.onPostExecute. Each date attribute must be a whole
	 * number of seconds or parseLong throws. A null or empty list only swaps the preloader for the
	 * empty scroll view.
	 */
	public void addContent(NodeList nodeList){
		preloader.setVisibility(View.GONE);
        sv.setVisibility(View.VISIBLE);
        
        Date curr_d = new Date();
		curr_d.setHours(0);
		curr_d.setMinutes(0);
		curr_d.setSeconds(0);
		dateCurent = curr_d.getTime()/1000L;
		nodeListCache = nodeList;
		Boolean isShowDefault = true;

    	if (nodeList!=null) {
    		
			if(nodeList.getLength()>0){

    		for (int i = 0; i < nodeList.getLength(); i++) {
    			Element entry = (Element) nodeList.item(i);
           		Long date = Long.parseLong(entry.getAttribute("date"));


    			dateList.add(date);
    			
    			System.out.println("add date  : "+ date);

        		Date date_t = new Date();
        		date_t.setTime(date*1000);

    			  // Matches on day of month and month only, so a day with today's day and month
    			  // from another year also counts, and isShowDefault lets only the first match
    			  // render. For example, with three entries where entry 2 falls on today's day and
    			  // month, entry 2 is shown; with no such entry, the fallback below shows entry 0.
    			  if(date_t.getDate() == curr_d.getDate() && date_t.getMonth()==curr_d.getMonth() && isShowDefault == true){ 
    				  
    				  showForDate(dateList.get(i));
    				  isShowDefault = false;
    	    		}
    		}
    		
    		if(isShowDefault==true)showForDate(dateList.get(0));

			}
    		
    	}
		
               
        // The calendar button is wired only after content arrives, so it does nothing while
        // loading or when no data was delivered.
        btn_calendar.setOnClickListener(new OnClickListener() { 
        	
    		@Override
    		public void onClick(View v) {
    			 
     			ma.addNewLayout("match_center_calendar","");
    		
    			    
    		}
    	});
        
    
	}
	
	/**
	 * Clears the table and rebuilds it from every day element whose date equals d, given in
	 * seconds. Each such day gets one header row per league and, under it, one row per team
	 * element. d is multiplied by 1000 because SimpleDateFormat.format, given a Long, reads it as
	 * milliseconds.
	 */
	public void showForDate(Long d){
		headTitle.setText(getResources().getString(R.string.titleMatchCenter) + " " + sdf_t.format(d*1000));
		table.removeAllViews();
		 for(int i=0 ; i<nodeListCache.getLength();i++){
   			Element entry = (Element) nodeListCache.item(i);
   			        	
   			Long date = Long.parseLong(entry.getAttribute("date"));

			// equals compares the boxed values, where == would compare Long references.
			if(d.equals(date)){
				
				
			    NodeList nodeListSub = entry.getElementsByTagName("league");		    
			    String currDate="";
			    
			    // Low-density screens get the abbreviated month name so the header fits.
			    if(density==DisplayMetrics.DENSITY_LOW){
				    currDate = sdf_curr_ldpi.format(d*1000);
			    }
			    else{
				    currDate = sdf_curr.format(d*1000);
			    }
			    
			    for(int k=0 ; k<nodeListSub.getLength();k++){
					Element entrySub = (Element) nodeListSub.item(k);
					String title = entrySub.getAttribute("title");
	    			String tour = entrySub.getAttribute("tour");
	    			
	       			LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    			View tableRowHead = inflater.inflate(R.layout.match_calendar_row_head, null);
	    			table.addView(tableRowHead);    			
	    			
	    			TextView leagueName = (TextView)tableRowHead.findViewById(R.id.leagueName);
	    			TextView leagueTour = (TextView)tableRowHead.findViewById(R.id.leagueTour);
	    			
	    			leagueName.setTypeface(typeface_reg);
	    			leagueName.setText(title);
	    			
	    			leagueTour.setTypeface(typeface_reg);
	    			// The header reads as the formatted day, a comma, then the league's tour
	    			// attribute.
	    			leagueTour.setText(currDate +", "+tour);    


	    		    NodeList nodeListTeam = entrySub.getElementsByTagName("team");
	    		 
	    			for(int j=0 ; j<nodeListTeam.getLength();j++){
	    				

	    				Element teamElem = (Element) nodeListTeam.item(j);
	    				
	    				// Each team element needs time, team1, team1score, team2, team2score and
	    				// match children, or this throws; an empty one gives "", as for a match not
	    				// yet played.
	    				Element _timeE = (Element)teamElem.getElementsByTagName("time").item(0);
	    				String _time = _timeE.getTextContent();
	    
	    				Element _team1E = (Element)teamElem.getElementsByTagName("team1").item(0);
	    				String _team1 = _team1E.getTextContent();
	    				
	    				Element _team1scoreE = (Element)teamElem.getElementsByTagName("team1score").item(0);
	    				String _team1score = _team1scoreE.getTextContent();
	    				
	    				Element _team2E = (Element)teamElem.getElementsByTagName("team2").item(0);
	    				String _team2 = _team2E.getTextContent();
	    				
	    				Element _team2scoreE = (Element)teamElem.getElementsByTagName("team2score").item(0);
	    				String _team2score = _team2scoreE.getTextContent();
	    				
	    				Element _matchE = (Element)teamElem.getElementsByTagName("match").item(0);
	    				String _match = _matchE.getTextContent();
	    				
	    				LayoutInflater inflater_1 = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    				View tableRow = inflater_1.inflate(R.layout.match_calendar_item, null);
	    				table.addView(tableRow);    			
	    				
	    				TextView time = (TextView)tableRow.findViewById(R.id.time);
	    				TextView team1 = (TextView)tableRow.findViewById(R.id.team1);
	    				TextView score = (TextView)tableRow.findViewById(R.id.score);
	    				// The row keeps its match link as text in this view so the click listener
	    				// can read it back from the clicked row.
	    				TextView url = (TextView)tableRow.findViewById(R.id.url);

	    				// The time value is seconds in base 10; parseLong throws on a non-numeric
	    				// value, which ends the whole redraw.
	    				time.setText(sdf_mh.format(Long.parseLong(_time,10)*1000));
	    				time.setTypeface(typeface);
	    				team1.setText(_team1+" - "+_team2+" ");
	    				team1.setTypeface(typeface);
	    				score.setText(_team1score+":"+_team2score);
	    				score.setTypeface(typeface_reg);
	    				url.setText(_match);
	    			
	    				// Rows without a match link get no listener and cannot be opened.
	    				if(_match != null && (!_match.isEmpty())){
	    					
	    					tableRow.setOnClickListener(new OnClickListener() { 
		    				
		    		        	
		    				    	@Override
		    				    	public void onClick(View v) {    	
		    				    			    			
		    				    			TextView url = (TextView)v.findViewById(R.id.url);		    		             
		    				    			ma.addNewLayout("match",(String) url.getText());
		    				    	}
		    				    });
		    				}
	
	    			}
			    }
			}
			// Requests a redraw and relayout of the table and scroll view so that the rows just
			// added are measured and shown; postInvalidate queues the redraw rather than drawing
			// at once.
			table.postInvalidate();
			table.requestLayout();
	        sv.invalidate();
	        sv.requestLayout();
		}
 
	}
	
	/**
	 * The result type carries either the parsed list or the exception that stopped the fetch, so
	 * onPostExecute can tell them apart.
	 */
	public class GetData extends AsyncTask<String, Void, AsyncTaskResult<NodeList>>{
		protected AsyncTaskResult<NodeList> doInBackground(String... params) {
		    URL url;
		    NodeList d = null;
		    HttpURLConnection conn = null;
			try{
		        // params[0] is the address passed to execute in the constructor.
		        url = new URL(params[0]);
		        conn = (HttpURLConnection)url.openConnection();
		        // Only a 200 response is parsed; any other code shows a toast through the activity
		        // and returns a result wrapping the still-null list.
		        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		            InputStream is = conn.getInputStream();	           
		            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		            // Coalescing merges CDATA into the neighbouring text.
		            dbf.setCoalescing(true);
		            // Refuse DOCTYPE declarations where the parser supports it
		            try {
		                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		            } catch (ParserConfigurationException ignored) {
		            }
		            
		            DocumentBuilder db = dbf.newDocumentBuilder();    
		            Document document = db.parse(is);   
	  
		             // Collects every day element at any depth under the root, in document order.
		             d = document.getDocumentElement().getElementsByTagName("day");
		         
		            return  new AsyncTaskResult<NodeList>(d);
		        }else{
		            // Error Connection 
		            ma.showToast(R.string.connectionError);
		        }
		    } catch (Exception e) {
				// Any failure while connecting, reading or parsing becomes an error result instead
				// of ending the background thread; the finally block still disconnects.
				return  new AsyncTaskResult<NodeList>(e);
			} finally {
				if (conn != null) conn.disconnect();
			}
		    return  new AsyncTaskResult<NodeList>(d);
		}
		
		@Override
		   protected void onPostExecute(AsyncTaskResult<NodeList> nodeList) {
		      // On error the preloader is hidden and the scroll view stays hidden.
		      if (nodeList.getError() != null) {
		    	  
		    	  Toast.makeText(c.getApplicationContext(),R.string.canNotConectToHost, Toast.LENGTH_SHORT).show();
		    	  preloader.setVisibility(View.GONE);
		    	  
		      } else if (!isCancelled()) {
		    	// Skipped if the task was cancelled, which leaves the preloader showing.
		    	addContent(nodeList.getResult());
		      }    
		  }
	}
	
	 /**
	  * densityDpi divided by 160 gives the scale factor: 10 dp at 240 dpi is 10 × 1.5 = 15 px.
	  */
	 public static float convertDpToPixel(float dp, Context context){
	        Resources resources = context.getResources();
	        DisplayMetrics metrics = resources.getDisplayMetrics();
	        float px = dp * (metrics.densityDpi / 160f);
	        return px;
	    }

	 /**
	  * Inverse of convertDpToPixel: 15 px at 240 dpi is 10 dp.
	  */
	 public static float convertPixelsToDp(float px, Context context){
	        Resources resources = context.getResources();
	        DisplayMetrics metrics = resources.getDisplayMetrics();
	        float dp = px / (metrics.densityDpi / 160f);
	        return dp;
	    }

	 
	 /**
	  * Returns true as soon as any active network is reported, without checking whether it is
	  * connected.
	  */
	 private boolean isNetworkConnected() {
		 ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo ni = cm.getActiveNetworkInfo();
		 if (ni == null) {
		  // There are no active networks.
		  return false;
		 } else
		  return true;
	 }

	public void update(int _w, int _h){
	}

	private void init(){
	}
}
