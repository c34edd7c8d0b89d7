/*
 * Downloads an XML feed in the background and fills a vertical scroll view with news cards and
 * banners built from its item elements. Building it with an activity shows that activity's
 * preloader; init then checks connectivity and starts GetData. GetData's onPostExecute passes the
 * item list to addTable on the UI thread, or shows an error toast. addTable picks a card or a
 * banner from each item's type attribute, reads child text with gi and loads images through the
 * shared ImageLoader. Tapping a news card hands its link to the activity's addNewLayout.
 */
package ua.renvato;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainNewsList extends ScrollView {

	public MainActivity ma;
	public Context c;
	public String url;
	public int screenWidth = 0;
	public int screenHeight = 0;
	
	/**
	 * This resource dimension is truncated to whole pixels and used as the list's top and bottom
	 * padding.
	 */
	int px17 = (int) this.getResources().getDimension(R.dimen.dimen17px);
	 
	public MainNewsList(Context context) {
		super(context);
		c = context;
		init();
	}
	public MainNewsList(MainActivity _ma, String _url){
		super(_ma.getApplicationContext());
		ma = _ma;
		c = _ma.getApplicationContext();
		url = _url;
		
		// The preloader is hidden by init() when offline, by addTable once the feed arrives, or
		// by onPostExecute when the download fails.
		ma.preloader.setVisibility(View.VISIBLE);	
		
		init();
	}

	public MainNewsList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		c = context;
		init();
	}
	/**
	 * Turns off both scroll bars and the overscroll effect. It then either starts downloading url,
	 * or shows a toast and hides the preloader when no network is active.
	 */
	private void init(){
		
		
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);
	
	

	 if (isNetworkConnected()){
			GetData getdata = new GetData();
			getdata.execute(url);
	 } else {
					Toast.makeText(c.getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();
					ma.preloader.setVisibility(View.GONE); 	
	  }
	
	}
	
	public void add(){

	};
	
	
	/**
	 * Runs on the UI thread with the feed's item elements; a null or empty list only hides the
	 * preloader and adds nothing.
	 */
	public void addTable(NodeList nodeList){
			ma.preloader.setVisibility(View.GONE);
			
    		if ((nodeList!=null) && (nodeList.getLength() > 0)){
    			LinearLayout tableLayout = new LinearLayout(c);
    			tableLayout.setOrientation(LinearLayout.VERTICAL);
    			tableLayout.setPadding(0, px17, 0, px17);
    		
    	    	// fl counts processed items, so a fill banner can be recognised as the very first
    	    	// item.
    	    	int fl = 0;
         // Images are cached on disk, scaled exactly to the target view and faded in over 400 ms.
         DisplayImageOptions options = new DisplayImageOptions.Builder() 
         .cacheOnDisc(true) 
         .imageScaleType(ImageScaleType.EXACTLY) 
         .displayer(new FadeInBitmapDisplayer(400)) 
         .build(); 
           
         ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(c)  
         .build(); 
         // Sets up the shared loader with a default configuration before the displayImage calls
         // below use it.
         ImageLoader.getInstance().init(config); 
         
	    for (int i = 0; i < nodeList.getLength(); i++) {
		    Element entry = (Element) nodeList.item(i);
	       
		    // Items whose type is exactly "news" become cards; any other value, including a
		    // missing attribute (which reads as ""), becomes a banner.
		    if (entry.getAttribute("type").equals("news")){
		    	// The title is decoded twice so doubly escaped text comes out plain, e.g.
		    	// "&amp;quot;" becomes "&quot;" and then a quote mark.
		    	String _title = Html.fromHtml(Html.fromHtml(gi(entry,"title")).toString()).toString();
		    	String _date = gi(entry,"date"); 
		    	String _link = gi(entry,"link"); 
		    	String _img = gi(entry,"img"); 
		    	_link = new UrlReplace().replaceRnd(_link);
		    	_img = new UrlReplace().replaceRnd(_img);
		    	 MainNewsListItem tableRow;
		    	 // Empty img text builds a card with no image view. Otherwise the image is loaded
		    	 // only when the img element carries both width and height attributes.
		    	 if (_img.equals("")){
		    		 tableRow = new MainNewsListItem(c, false);
		    	 } else {
		    		 tableRow = new MainNewsListItem(c, true);
		    		Element _btE = (Element) entry.getElementsByTagName("img").item(0);
		    		if ((_btE!=null) && (!_btE.getAttribute("width").equals("")) && (!_btE.getAttribute("height").equals(""))){
		    			// Width and height set the card's aspect ratio, so its image height can be
		    			// recomputed once the bitmap arrives.
		    			tableRow.setK(_btE.getAttribute("width"),_btE.getAttribute("height")) ;
				   		ImageLoader.getInstance().displayImage(_img, tableRow.getImage(), options,  new ImageLoadingListener() { 
							
							 public void onLoadingStarted(String imageUri, View view) { 
								
							 } 
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) { 
								
							} 
							// The loaded view's parent is cast to a card and resized to its ratio,
							// using the card's own width. Any exception thrown by the cast or the
							// resize is swallowed.
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { 
								
						       MainNewsListItem parent = (MainNewsListItem)view.getParent();
					       
						   try {
							   parent.update(1);
						   } catch(Exception e){}
							
							   
							} 
							 
							
						   public void onLoadingCancelled(String imageUri, View view) { 
							
							}});
		    		}
		    	 }
		    			
		    	// setDate expects seconds since the epoch; non-numeric text throws.
		    	tableRow.setDate(_date);
		    			tableRow.setTitle(_title);
		    			tableRow.setUrl(_link);
		    			// The handler reads the link back from the tapped card instead of
		    			// capturing _link.
		    			tableRow.setOnClickListener(new View.OnClickListener() {
		    				public void onClick(View v) {
		    					MainNewsListItem tablerow = (MainNewsListItem) v;
		    				ma.addNewLayout("news",tablerow.getUrl());
		    					
		    				}
		    			});
		    			tableLayout.addView(tableRow);
		    	
	   
		    } else {
		    	NewsListBanner tableRowBanner = new NewsListBanner(ma);
		    	
		    		String _position = gi(entry,"position"); 
		    		String _link = gi(entry,"link"); 
		    		String _img = gi(entry,"img"); 
			    	_link = new UrlReplace().replaceRnd(_link);
			    	_img = new UrlReplace().replaceRnd(_img);	
			    			    	
			    	String _counter = gi(entry,"counter"); 
			    		
			    	// A non-empty counter URL is loaded into an extra ImageView, which is added
			    	// just before the banner.
			    	if (!_counter.equals("")){
			    		_counter = new UrlReplace().replaceRnd(_counter);
		    			ImageView one_pixel = new ImageView(c); 
		    			tableLayout.addView(one_pixel);
		    		ImageLoader.getInstance().displayImage(_counter, one_pixel, options);
			    	}
			    	
			    	// A fill banner at index 0 removes the list's top padding; later fill banners
			    	// leave the padding as it is.
			    	if ((_position.equals("fill")) && (fl == 0)){
				    	tableLayout.setPadding(0, 0, 0, px17);
			    	}
			      Element _btE = (Element) entry.getElementsByTagName("img").item(0);
			    		
		    		// Without both size attributes, the banner gets no ratio, link or image, but
		    		// it is still added.
		    		if ((_btE!=null) && (!_btE.getAttribute("width").equals("")) && (!_btE.getAttribute("height").equals(""))){
		    			 tableRowBanner.setK(_btE.getAttribute("width"),_btE.getAttribute("height"), _position) ;
		    			 tableRowBanner.setUrl(_link);
		    		ImageLoader.getInstance().displayImage(_img, tableRowBanner.getImage(), options);
					   
		    		}
		    	
		    		tableLayout.addView(tableRowBanner);
		    		// Sizes the banner from this scroll view's current width, which is 0 before
		    		// the view has been laid out.
		    		tableRowBanner.update(this.getWidth());
		    }
		    fl++;
		}
   
    this.addView(tableLayout);
   
}
}
		
	/**
	 * Returns the node value of the first child of the first descendant with that tag. It returns
	 * "" when either node is missing, so <title>Hi</title> gives "Hi".
	 */
	public String gi(Element e ,String name){
		String str = "";
		Element eE = (Element) e.getElementsByTagName(name).item(0);
	 if ((eE != null) && (eE.getFirstChild()!=null)){
			 str = eE.getFirstChild().getNodeValue();
		 }
	return str;
	};
	
	/**
	 * Multiplies by densityDpi/160, so 10 dp at 320 dpi gives 20 px.
	 */
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}

	/**
	 * Divides by densityDpi/160, so 20 px at 320 dpi gives 10 dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	 /**
	  * Any active network counts, whether or not it can reach the feed host.
	  */
	 private boolean isNetworkConnected() {
		  ConnectivityManager cm =  (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo ni = cm.getActiveNetworkInfo();
		  if (ni == null) {
		   // There are no active networks.
		   return false;
		  } else
		   return true;
		 }  
	 
	/**
	 * Wraps either the parsed item list or the thrown exception, so onPostExecute can tell success
	 * from failure.
	 */
	public class GetData extends AsyncTask<String, Void, AsyncTaskResult<NodeList>> {
		 
		 	@Override
			protected AsyncTaskResult<NodeList> doInBackground(String... params) {
		 		NodeList nodeList = null;
				HttpURLConnection conn = null;
				try {
					URL url = new URL(params[0]);
					conn = (HttpURLConnection) url.openConnection();
		
					// A status other than 200 leaves nodeList null, and addTable treats that as an
					// empty list.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// Получаем входящий поток (собственно, данные)
						InputStream is = conn.getInputStream();
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						dbf.setExpandEntityReferences(false);
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document document = db.parse(is);
						// Collects every item element at any depth below the root, in document
						// order.
						nodeList = document.getDocumentElement().getElementsByTagName("item");        
					} else { 
						ma.showToast(R.string.connectionError);
					}
				} catch (Exception e) {
					// Any exception from the URL, the connection or the parser becomes an error
					// result; the finally block still disconnects.
					return new AsyncTaskResult<NodeList>(e);
				} finally {
					if (conn != null) conn.disconnect();
				}
		
				return new AsyncTaskResult<NodeList>(nodeList);
			}
	
			protected void onPostExecute(AsyncTaskResult<NodeList> nodeList) {

			// On success the list is built unless the task was cancelled; on error a toast is
			// shown and the preloader is hidden.
			if (nodeList.getError() == null) {
				if (!isCancelled()){
					addTable(nodeList.getResult());
				}
			} else {
				Toast.makeText(c.getApplicationContext(), R.string.canNotConectToHost, Toast.LENGTH_SHORT).show();
				ma.preloader.setVisibility(View.GONE);
			}
				
			}
		}

}
