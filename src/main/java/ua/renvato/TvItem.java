/*
 * Shows one day of a TV schedule downloaded as XML, as a full-screen layout. The constructor
 * inflates the layout, sets fonts and a provisional title, and, if a network is reported, starts
 * GetData; otherwise it shows a toast and hides the preloader. GetData fetches and parses the XML
 * off the UI thread and collects the "day" elements. Its onPostExecute either shows an error toast
 * or passes them to addContent. addContent caches the list, records each day's timestamp and calls
 * showForDate for today's day, which rebuilds the table from the cached items. The back button
 * pops this layout through MainActivity; the calendar button pushes a "tvCalendar" layout.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TvItem extends RelativeLayout {  
	private View view;
	/**
	 * Assigned in the constructor before any layout pass, when getWidth and getHeight still return
	 * 0.
	 */
	public int cWidth = 0;
	public int cHeight = 0;
	
	/**
	 * Formats the long date label; the constructor sets its zone to UTC, while sdf_t keeps the
	 * device zone.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, hh:mm",new Locale("ru"));
	private SimpleDateFormat sdf_t = new SimpleDateFormat("dd.MM",new Locale("ru"));
	static final int DATE_PICKER_ID = 1111; 
	/**
	 * Day timestamps in seconds, appended in document order by addContent; nothing clears the
	 * list, so each later addContent call appends the same days again.
	 */
	public ArrayList <Long> dateList = new ArrayList <Long>();	
	private ScrollView sv;
	private RelativeLayout preloader;			

	public MainActivity ma;
	public Context c;

    Typeface typeface;
    Typeface typeface_reg;
    private TextView head;
    private TextView title;
    private TextView date;
    private TableLayout table;
    
    private int year;
	private int month;
	private int day;
	private String url;	
	
	/**
	 * Seconds since the epoch of today's local midnight, set in addContent.
	 */
	public Long dateCurent = 0L;
	/**
	 * The "day" elements from the last download; showForDate reads them, so addContent must run
	 * first or showForDate throws NullPointerException.
	 */
	public NodeList nodeListCache;
	
	public TvItem(MainActivity _ma, String _url){
		super(_ma.getApplicationContext());	    
	    this.ma = _ma;
	    this.url = _url;
	    this.c = _ma.getApplicationContext();
	    LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    view = inflater.inflate(R.layout.tv, null);
	    RelativeLayout.LayoutParams rlp = new LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);	    	    
	    
	    this.addView(view, rlp);  
	    
	    // init current date
	    Calendar cl = Calendar.getInstance();
	    year = cl.get(Calendar.YEAR);
		month = cl.get(Calendar.MONTH);
		day = cl.get(Calendar.DATE);
	    
	    
		cWidth = getWidth();
		cHeight = getHeight();	
			    
	    sv = (ScrollView)view.findViewById(R.id.sv);
	    sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
	    // The schedule stays hidden behind the preloader until addContent runs; with no network it
	    // is never shown.
	    sv.setVisibility(View.GONE);
	    preloader = (RelativeLayout)view.findViewById(R.id.preloader);
	    		    
	    FrameLayout header = (FrameLayout)view.findViewById(R.id.match_header);
	    header.setClickable(true); 
	    
	    // typefaces
	    typeface = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_light.ttf");	
	    typeface_reg = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_regular.ttf");	
	    
	    ImageButton btn_back = (ImageButton)view.findViewById(R.id.btn_back);
	    btn_back.setOnClickListener(new OnClickListener() {   			
			@Override
			public void onClick(View v) {			
				ma.removeLastLayout();
			}
		});
	    
	    // Provisional title with today's date as dd.MM, shown before any data arrives and replaced
	    // by showForDate.
	    String currentDateandTime = sdf_t.format(new Date());
	    title = (TextView)view.findViewById(R.id.title);
	    title.setText(getResources().getString(R.string.titleTvOn) + " " + currentDateandTime);
	    title.setTypeface(typeface_reg);
	    date = (TextView)view.findViewById(R.id.date);
	    date.setTypeface(typeface_reg);
	    	    
	    table = (TableLayout)view.findViewById(R.id.table);
	    
	    
	    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));	
	    
	    // No retry follows a failed check; the toast is the only feedback.
	    if(isNetworkConnected()){
			// get XML data
		    GetData getdata = new GetData();
		    getdata.execute(url);    
	    }else{
	    	Toast.makeText(c.getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();
	    	preloader.setVisibility(View.GONE);
	    }
	    
	}
	
	public void update(int _w, int _h){		
    	
    }
	
	/**
	 * Runs on the UI thread from onPostExecute. nodeList is null when the server answered with a
	 * status other than 200, and then only the empty scroll view is shown.
	 */
	public void addContent(NodeList nodeList){    
		preloader.setVisibility(View.GONE);
		sv.setVisibility(View.VISIBLE);
		
		// The calendar button is wired only once data has arrived, so tapping it earlier does
		// nothing.
		ImageButton btn_right = (ImageButton)view.findViewById(R.id.btn_calendar);
	    btn_right.setOnClickListener(new OnClickListener() {   			
			@Override
			public void onClick(View v) {
				
				ma.addNewLayout("tvCalendar", "");
			}
		});
	    
	    // Milliseconds are not cleared, but the division by 1000 drops them: 14:35:12.345 becomes
	    // 00:00:00.345, which gives the whole seconds of midnight.
	    Date curr_d = new Date();
	    curr_d.setHours(0);
	    curr_d.setMinutes(0);
	    curr_d.setSeconds(0);
	    dateCurent = curr_d.getTime()/1000;
	    nodeListCache = nodeList;
	    	    	    
		if (nodeList != null && nodeList.getLength()>0) {
			for (int i = 0; i < nodeList.getLength(); i++) {
		    	
		    	Element entry = (Element) nodeList.item(i);		    		 		    	
		    	// The attribute holds seconds since the epoch; a missing or non-numeric value
		    	// throws NumberFormatException, which nothing here catches.
		    	Long date        = Long.parseLong(entry.getAttribute("date"));
		    	dateList.add(date);
		    	
		    	Date date_t = new Date();
		    	date_t.setTime(date*1000);
 
		    	
		    	// Compares day of the month and month, so only today's entry is shown.
		    	if(date_t.getDate()==curr_d.getDate() && date_t.getMonth()==curr_d.getMonth() ){		    		
		    		// The year is not compared, so several entries can match; each call clears the
		    		// table, so the last match is what stays shown. With no match the table stays
		    		// empty.
		    		showForDate(date);
		    	}
		    }
			
			System.out.println("show date  : " + dateCurent);
			
		    
		} 
	}
	
	/**
	 * d is in seconds and is multiplied by 1000 for the formatters. The table is cleared, then one
	 * row is added per "item" of every cached day whose date equals d.
	 */
	public void showForDate(Long d){
		this.title.setText(getResources().getString(R.string.titleTvOn) + " " + sdf_t.format(d*1000));
		this.date.setText(sdf.format(d*1000));
		table.removeAllViews();		
  		//display params
  		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisc(true)			
		.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(400))
		.build();
  		
		// If two day elements carry the same date, their items are listed one after another in a
		// single table.
		for (int i = 0; i < this.nodeListCache.getLength(); i++) {
			
		    	Element entry = (Element) nodeListCache.item(i);		    		 		    	
		    	Long date        = Long.parseLong(entry.getAttribute("date"));		    	
		    	
		    	// equals compares the values; == on two Long objects would compare references.
		    	if(d.equals(date)){
		    		
		    		// getElementsByTagName matches "item" elements at any depth below the day, not
		    		// just direct children.
		    		NodeList nodeListSub = entry.getElementsByTagName("item");
		    		for (int k = 0; k < nodeListSub.getLength(); k++) {
		    			
		    			LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    			View tableRow = inflater.inflate(R.layout.tv_item, null);	    			
		    			
			    		// The row is attached first, and its texts are then reset to "" before
			    		// they are filled.
			    		table.addView(tableRow);
			    		TextView time = (TextView)tableRow.findViewById(R.id.time);	
			    		TextView type = (TextView)tableRow.findViewById(R.id.type);
			    		TextView title = (TextView)tableRow.findViewById(R.id.title);
			    		ImageView channel_img = (ImageView)tableRow.findViewById(R.id.channel_img);	
			    		
			    		time.setText("");	
			    		type.setText("");
			            title.setText("");              	            
			            		            
			            time.setTypeface(typeface_reg);
			            type.setTypeface(typeface_reg);
			            title.setTypeface(typeface_reg); 
			            
			            Element entrySub = (Element) nodeListSub.item(k);
			            			            
			            							            
						String _time;
						Element _timeE = (Element) entrySub.getElementsByTagName("time").item(0);
				        // The time, title and channel elements are required. If one is missing, a
				        // NullPointerException stops the rest of the table; an empty one gives "".
				        _time = _timeE.getTextContent();	
				        time.setText(_time);	
				        
                                                               
                        String _type;
						Element _typeE = (Element) entrySub.getElementsByTagName("type").item(0);
                        // The type is optional: a missing or empty element hides the view instead.
                        // Because the parser coalesces, the first child holds the whole text.
                        if(_typeE!=null && _typeE.hasChildNodes()){
	                        Node n = _typeE.getFirstChild();	                        
	                        _type = n.getTextContent();
	                        type.setText(_type);	        
	                        
                        }else{
                        	type.setVisibility(View.GONE);                        	
                        }
                                 										
						String _title;
						Element _titleE = (Element) entrySub.getElementsByTagName("title").item(0);
				        _title = _titleE.getTextContent();			       	       
				        title.setText(_title);
						
						// channel_img
						String _channel;
						Element _channelE = (Element) entrySub.getElementsByTagName("channel").item(0);
				        _channel = _channelE.getTextContent();	
		            						            
				        // The channel text is used as the image URI; the image is cached on disk,
				        // scaled exactly to the view and faded in over 400 ms.
				        ImageLoader.getInstance().displayImage(_channel, channel_img, options);               
				        
		            }
		    		
		    		
		    	}
		    	
		    	
		    	
		    }
	}
     
	/**
	 * Checks only that an active network is reported, not that it is actually connected.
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

	public class GetData extends AsyncTask<String, Void, AsyncTaskResult<NodeList>> {
		@Override
  	  	protected AsyncTaskResult<NodeList> doInBackground(String... params) {
  		  NodeList nodeList = null; 		  
  		  HttpURLConnection conn = null;
  		  try {  		  				
  			  URL url = new URL(params[0]);
  			  conn = (HttpURLConnection)url.openConnection(); 			  
  			  // getResponseCode sends the request; the body is read only for HTTP 200.
  			  int responseCode = conn.getResponseCode();
  			  if (responseCode != HttpURLConnection.HTTP_OK) {  				 
  				 // The list stays null here, so onPostExecute sees no error and calls addContent
  				 // with null.
  				 ma.showToast(R.string.connectionError);
  			  } else {  				 					  	
  				    InputStream is = conn.getInputStream();
  				    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  				    // Coalescing merges CDATA into adjacent text nodes, so the type's first child
  				    // holds all of its text.
  				    dbf.setCoalescing(true);  
  				    DocumentBuilder db = dbf.newDocumentBuilder(); 
  				    Document document = db.parse(is);
  				    Element root = document.getDocumentElement();
  				    // get all days
				    nodeList = root.getElementsByTagName("day");	
  			  }			    
  		  } catch (Exception e) {
  			  // Any failure, whether a bad URL, I/O or parsing, is wrapped for onPostExecute; the
  			  // finally block still disconnects.
  			  return new AsyncTaskResult<NodeList>(e);
  		  } finally {
  			  if (conn != null) conn.disconnect();
  		  }		  
  		  return new AsyncTaskResult<NodeList>(nodeList);
  	  }
  	    @Override
  	  	protected void onPostExecute(AsyncTaskResult<NodeList> nodeList) {
  	  		if (nodeList.getError() != null){  	  		  
  	  		  Toast.makeText(c.getApplicationContext(), R.string.canNotConectToHost, Toast.LENGTH_SHORT).show();		    	    
  	  		  preloader.setVisibility(View.GONE);
  	  	    } else if (isCancelled()){
  	  	  		 //cancel  	  	  		
  	  	    }
  	  	    else{
  	  	  	    addContent(nodeList.getResult());
  	  	    }
  	    }
  	}
	
	/**
	 * For example, 10 dp at 480 dpi gives 10 × 480 / 160 = 30 px.
	 */
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	
	/**
	 * The inverse of convertDpToPixel: 30 px at 480 dpi gives 10 dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}

}
