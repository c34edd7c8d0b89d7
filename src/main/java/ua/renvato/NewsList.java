/*
 * Downloads an XML feed from the given URL and shows its entries as a vertical, scrollable list of
 * news rows and banners. Construction calls init, which starts a GetData task when a network is
 * present. The task fetches and parses the feed off the main thread, and its onPostExecute passes
 * the item list to addTable, which builds one LinearLayout and adds it as this view's child.
 * Entries whose type attribute is "news" become NewsListItem rows that call ma.addNewLayout when
 * tapped, and every other entry becomes a NewsListBanner. The preloader on ma is hidden when
 * loading ends offline, with an error, or with a result.
 */
package ua.renvato;

import android.content.Context;
import android.content.res.Resources;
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
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewsList extends ScrollView {

	public int screenWidth = 0;
	public int screenHeight = 0;
	
	public Context c;
	public String url;
	
	int padding = (int) getResources().getDimension(R.dimen.dimen17px);

	/**
	 * Only the MainActivity constructor assigns ma and url, and init's offline branch, addTable
	 * and GetData all read ma.
	 */
	public MainActivity ma;
	
	public NewsList(Context context) {
		super(context);
		
		c = context;
		
		init();		
	}
	
	public NewsList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);         
        c = context;
        
        init();
    }
	
	/**
	 * Builds the view on the application context and keeps the activity in ma for the preloader,
	 * showToast and addNewLayout calls.
	 */
	public NewsList(MainActivity _mainActivity, String _url){		
		
		super(_mainActivity.getApplicationContext());
		
		ma = _mainActivity;		
		c = _mainActivity.getApplicationContext();
		
		url = _url;
		
		// The spinner is hidden again by init when offline, by addTable once a result arrives, or
		// by onPostExecute when the download fails.
		ma.preloader.setVisibility(View.VISIBLE);

		init();
	}
	
	private void init(){
		
		// The resource value is in pixels and is divided by densityDpi / 160, so 34 px at 320 dpi
		// becomes 17.
		padding = (int) convertPixelsToDp(padding, c);
		
		setVerticalScrollBarEnabled(false);
	    setHorizontalScrollBarEnabled(false);
	    setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
	    
		// The request runs only when a network is reported, and GetData receives url as its single
		// argument.
		if (isNetworkConnected()) {

			GetData getdata = new GetData();
			getdata.execute(url);

		} else {

			Toast.makeText(c.getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();						
			ma.preloader.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Runs on the main thread from onPostExecute with the parsed item elements. A null or empty
	 * list still hides the preloader but adds nothing. ScrollView accepts only one direct child,
	 * so the layout built here can be added once per list.
	 */
	public void addTable(NodeList nodeList){		
		
		ma.preloader.setVisibility(View.GONE);
		
		if (nodeList == null || nodeList.getLength() <=0) return;
		
		LinearLayout tableLayout = new LinearLayout(c);
		tableLayout.setOrientation(LinearLayout.VERTICAL);
		tableLayout.setPadding(0, padding, 0, padding);
		
		// Shared by counter pixels and banner images: cached on disk, scaled to the target view's
		// size and faded in over 400 ms.
		DisplayImageOptions options_one_pixel = new DisplayImageOptions.Builder()
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.displayer(new FadeInBitmapDisplayer(400)).build();
		
		ImageLoaderConfiguration config_one_pixel = new ImageLoaderConfiguration.Builder(c)
		.build();
		
		// The shared ImageLoader instance is configured before any displayImage call below.
		ImageLoader.getInstance().init(config_one_pixel);

		for (int i = 0; i < nodeList.getLength(); i++) {

			Element entry = (Element) nodeList.item(i);
			
			// getAttribute returns an empty string for a missing attribute, so entries without a
			// type take the banner branch.
			if(entry.getAttribute("type").equals("news")){
				
				// Decoding twice handles doubly escaped titles: "&amp;quot;" becomes "&quot;" and
				// then a quote mark.
				String _title = Html.fromHtml(Html.fromHtml(gi(entry, "title")).toString()).toString();
				String _date = gi(entry, "date");	
				String _link = gi(entry, "link");
				String _img = gi(entry, "img");										

				_link = new UrlReplace().replaceRnd(_link);
				_img = new UrlReplace().replaceRnd(_img);

				NewsListItem tableRow;

				// The image URL only chooses the layout variant, and this branch never loads it.
				if (_img.equals("")) {
					tableRow = new NewsListItem(c, false);
				} else {
					tableRow = new NewsListItem(c, true);
				}

				tableRow.setDate(_date);
				tableRow.setTitle(_title);
				tableRow.setUrl(_link);
				
				// The listener reads the URL from the clicked row, so it uses whatever setUrl
				// stored last.
				tableRow.setOnClickListener(new OnClickListener(){
		    		@Override
		    		public void onClick(View v) {        			
		    			NewsListItem tablerow = (NewsListItem) v;	    					    			
		    			ma.addNewLayout("news", tablerow.getUrl());
		    		}
				});
				
				tableLayout.addView(tableRow);
				
			} else {								
				

				NewsListBanner tableRowBanner = new NewsListBanner(ma);
				
				String _position = gi(entry, "position");				
				
				
				String _link = gi(entry, "link");
				String _img = gi(entry, "img");										

				_link = new UrlReplace().replaceRnd(_link);
				_img = new UrlReplace().replaceRnd(_img);
				
				String _counter = gi(entry, "counter");
				
				// A non-empty counter URL is loaded into an extra ImageView that is added to the
				// list just above this banner.
				if(!_counter.equals("")){
					_counter = new UrlReplace().replaceRnd(_counter);
					
		        	ImageView one_pixel = new ImageView(c);
		        	
					tableLayout.addView(one_pixel);	
					
					ImageLoader.getInstance().displayImage(_counter, one_pixel, options_one_pixel);
				}
				
				// When the first entry is a "fill" banner, the top padding is dropped so the
				// banner starts at the top edge, and the bottom padding stays.
				if(_position.equals("fill") && i == 0){
					tableLayout.setPadding(0, 0, 0, padding);
				} 
				
				// The size comes from the first img element. Without both width and height the
				// banner keeps ratio 0, gets no URL or image, and update leaves its height alone.
				Element _imgElement = (Element) entry.getElementsByTagName("img").item(0);
				
				if(_imgElement != null && !_imgElement.getAttribute("width").equals("") && !_imgElement.getAttribute("height").equals("")){										

					tableRowBanner.setK(_imgElement.getAttribute("width"), _imgElement.getAttribute("height"), _position);			
					tableRowBanner.setUrl(_link);					
					ImageLoader.getInstance().displayImage(_img, tableRowBanner.getImage(), options_one_pixel);					
				}
				
				tableLayout.addView(tableRowBanner);
				
				// getWidth is 0 until this list has been laid out, and the banner recomputes its
				// height after layout only through onConfigurationChanged.
				tableRowBanner.update(this.getWidth());
			}
		}

		addView(tableLayout);
	}

	/**
	 * Returns the value of the first child node of the first descendant with the given name, or ""
	 * when that element or child is missing. Text split into several nodes, such as text next to
	 * CDATA or an unexpanded entity reference, yields only its first piece, and a first child that
	 * is an element gives null.
	 */
	public String gi(Element entry, String name) {

		Element child = (Element) entry.getElementsByTagName(name).item(0);
		String text = "";

		if (child != null && child.getFirstChild() != null)
			text = child.getFirstChild().getNodeValue();

		return text;
	}
	
	public void add(){}

	/**
	 * Downloads and parses on a background thread and hands the outcome to the main thread,
	 * carrying errors inside AsyncTaskResult rather than throwing them.
	 */
	public class GetData extends AsyncTask<String, Void, AsyncTaskResult<NodeList>> {

		@Override
		protected AsyncTaskResult<NodeList> doInBackground(String... args) {

			HttpURLConnection urlConnection = null;
			try {

				NodeList nodeList = null;

				URL url = new URL(args[0]);
				urlConnection = (HttpURLConnection) url.openConnection();

				// A non-200 status shows connectionError and returns a null list, which addTable
				// treats like an empty feed.
				if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
				
					InputStream in = urlConnection.getInputStream();

					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// do not expand entity references from the downloaded document
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					// parse reads the whole stream before returning, so disconnecting in finally
					// does not cut off the data.
					Document doc = builder.parse(in);

					// Collects every item element at any depth below the root, in document order.
					nodeList = doc.getDocumentElement().getElementsByTagName("item");
					
				} else {
					
					ma.showToast(R.string.connectionError);
				}

				return new AsyncTaskResult<NodeList>(nodeList);

			} catch (Exception e) {

				// Any exception, such as a malformed URL, an I/O error or unparsable XML, is
				// returned as an error result.
				return new AsyncTaskResult<NodeList>(e);
			} finally {
				if (urlConnection != null) urlConnection.disconnect();
			}
		}

		@Override
		protected void onPostExecute(final AsyncTaskResult<NodeList> nodeList) {

			// Errors are checked first, so a failed task shows canNotConectToHost and hides the
			// preloader before cancellation is considered.
			if (nodeList.getError() != null) {

				Toast.makeText(c.getApplicationContext(), R.string.canNotConectToHost, Toast.LENGTH_SHORT).show();
				ma.preloader.setVisibility(View.GONE);

			} else {

				if (isCancelled()) {
					
					return;

				} else {
					
					addTable(nodeList.getResult());
				}
			}
		}
	}

	/**
	 * Returns true whenever an active network entry exists, without checking whether it is
	 * connected.
	 */
	private boolean isNetworkConnected() {

		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni == null) {
			return false;
		}

		return true;
	}


	/**
	 * Multiplies by densityDpi / 160, so 10 dp at 480 dpi gives 30 px, and convertPixelsToDp
	 * divides by the same factor.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}
}
