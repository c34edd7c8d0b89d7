/*
 * Shows a remotely configured banner for a few seconds before opening MainActivity. onCreate waits
 * SPLASH_TIME_OUT, then runs GetData with the screen size and a random number if a network is
 * active. GetData parses the reply's item elements, and onPostExecute passes them to addContent,
 * which applies each item's background, counter image, banner image and click link. A loaded
 * banner makes the layout visible and schedules skip after another delay. A missing network, an
 * error, an empty reply or a failed banner goes straight to skip, the only exit.
 */
package ua.renvato;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SplashScreen extends Activity {
	
	/**
	 * Delay in milliseconds, used both before the request and after the banner appears.
	 */
	private static int SPLASH_TIME_OUT = 3000;
	public Context c;
	private FrameLayout root;
	private ImageView banner;
	public int screenWidth = 0;
	public int screenHeight = 0;
	public String _link = "";
	public String _img = "";
	public String _background = "";

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
		
		this.c = getApplicationContext();
		screenDimension();
		root = (FrameLayout) findViewById(R.id.rootSplash);
		banner = (ImageView) findViewById(R.id.banner);
		// Stays hidden until onLoadingComplete shows it, so only a loaded banner is ever
		// displayed.
		root.setVisibility(View.GONE);

		// The ImageLoader singleton must be initialised here, before any displayImage call in
		// addContent.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.c).build();
		ImageLoader.getInstance().init(config);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (isNetworkConnected()) {
					// nextInt(9000) gives 0 to 8999, so rnd is always four digits, from 1000 to
					// 9999.
					int rnd = new Random().nextInt(9000) + 1000;
					GetData getdata = new GetData();
					getdata.execute("http://sports-portal.example/hnd/Android/Splash.ashx?device_width="+screenWidth+"&device_height="+screenHeight+"&rnd="+rnd);	
				} else {
					Toast.makeText(SplashScreen.this.c.getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();
					skip();
				}
				
			}
		}, SPLASH_TIME_OUT);
    }
	
	public void skip() {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}
	
	public void addContent(NodeList nodeList) {
		
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.NONE)
		.displayer(new FadeInBitmapDisplayer(400))
		.build();
		
		// Each item overwrites the fields, the background and the banner, so with several items
		// the last one wins. The click listener reads _link when clicked, so it opens the last
		// item's link.
		if (nodeList != null && nodeList.getLength() > 0) {	
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element entry = (Element) nodeList.item(i);
				_link = gi(entry, "link");
				_img = gi(entry, "img");
				_background = gi(entry, "background");
				
				_link = new UrlReplace().replaceRnd(_link);
				_img = new UrlReplace().replaceRnd(_img);
				
				// The colour is given without '#', so a value such as FF0000 becomes #FF0000
				// before parsing.
				if (!_background.equals("") )
					root.setBackgroundColor(Color.parseColor("#"+_background));
				
				String _counter = gi(entry, "counter");
				if( !_counter.equals("") ) {
					_counter = new UrlReplace().replaceRnd(_counter);
					// The counter image goes into an extra view added to root and uses the same
					// disk-cached options.
					ImageView one_pixel = new ImageView(c);
					root.addView(one_pixel);
					ImageLoader.getInstance().displayImage(_counter, one_pixel, options);
				}
									
				// The splash ends only through this listener: after a delay on success, or at once
				// on failure.
				ImageLoader.getInstance().displayImage(_img, banner, options, new SimpleImageLoadingListener(){
						@Override
						public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
							root.setVisibility(View.VISIBLE);
							new Handler().postDelayed(new Runnable() {
								public void run() {
									skip();
								}
							}, SPLASH_TIME_OUT);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							skip();
						}
				});
				
				banner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_link));
						startActivity(browserIntent);
					}
				});
			}
		} else {
			skip();
		}
		
	}//addContent
	
	
    public class GetData extends AsyncTask<String, Void, AsyncTaskResult<NodeList>>{
		@Override
        protected AsyncTaskResult<NodeList> doInBackground(String... params) {
			NodeList nodeList = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL( params[0] );
				conn = (HttpURLConnection)url.openConnection();
				// Any status other than 200 shows a toast and falls through with a null nodeList.
				// addContent treats that as empty and calls skip.
				if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
					InputStream is = conn.getInputStream();
					
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Coalescing merges CDATA into adjacent text, so gi's first-child read sees
					// the whole value as one node.
					dbf.setCoalescing(true);
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document document = db.parse(is);
					nodeList = document.getDocumentElement().getElementsByTagName("item");
					
					return new AsyncTaskResult<NodeList> (nodeList);
				} else {
					// doInBackground runs off the main thread, so the toast must be posted to the
					// UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(SplashScreen.this.c.getApplicationContext(), R.string.connectionError, Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e) {
				return new AsyncTaskResult<NodeList>(e);
			} finally {
				if (conn != null) conn.disconnect();
			}			
			
			return new AsyncTaskResult<NodeList> (nodeList);
		
        }
		
        protected void onPostExecute(AsyncTaskResult<NodeList> nodeList) {
			// An error is set only by the catch branch, for a bad URL, an I/O failure or a parse
			// failure.
			if(nodeList.getError() != null){
				Toast.makeText(SplashScreen.this.c.getApplicationContext(), R.string.canNotConectToHost, Toast.LENGTH_SHORT).show();
				skip();
			} else {
				if (!isCancelled()) {
					addContent(nodeList.getResult());
				}
			}			
        }		
	}
	
	/**
	 * Every "[rndID]" gets the same four-digit number, e.g. "a[rndID]b" becomes "a4821b".
	 */
	public String urlReplace(String s) {
		Random r = new Random();
		int rnd = r.nextInt(9000) + 1000;
		return s.replace("[rndID]", ""+rnd); 
	}
	
	/**
	 * Returns the value of the first child of the first descendant with this tag. A missing tag or
	 * an empty one such as <link></link> gives "".
	 */
	public String gi(Element e, String name) {
		String value = "";
		Element eE = (Element) e.getElementsByTagName(name).item(0);
		if(eE != null && eE.getFirstChild() != null)
			value = eE.getFirstChild().getNodeValue();
		return value;
	}
	
	/**
	 * These pixel sizes are sent as device_width and device_height in the request.
	 */
	public void screenDimension() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		this.screenHeight = displaymetrics.heightPixels;
		this.screenWidth = displaymetrics.widthPixels;	
	}
	
	/**
	 * Returns true whenever an active network is reported, without checking that it is actually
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
	
}
