/*
 * Shows one news article with sharing and banners. The constructor inflates news_item, binds two
 * BannerHolders and the back button, and, if a network is active, starts GetData on the URL.
 * GetData parses the XML in the background and passes every "item" element to addContent on the UI
 * thread. addContent fills category, date and title, and renders the article HTML in a WebView. It
 * also loads the lead image sized by its height/width ratio k, and configures counter pixels and
 * top/bottom banners. The parsed link and title stay in fields so that addShare and
 * onMenuItemClick can build share URLs, and update reuses k to resize the image and banners for
 * new dimensions.
 */
package ua.renvato;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewsItem extends RelativeLayout 
implements PopupMenu.OnMenuItemClickListener
{
	private String url;
	public Context c;
	public int cWidth=0;
	public int cHeight=0;
	private View view;

	private TextView head;

	/**
	 * Filled by addContent from the last parsed item. _link and _title are read later when a share
	 * entry is picked.
	 */
	private String _link;
	private String _category;
	private String _date;
	private String _title;
	private String _article;
	
	private String _img;

	/**
	 * Uses Russian month names and a 24-hour clock. addContent sets the zone to UTC before
	 * formatting.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, HH:mm", new Locale("ru"));

	private Boolean image=false;
	// height / width ratio of the article image
	Float k=0.0f;
	public MainActivity ma;
	Typeface typeface;
	Typeface typeface_reg;

	private ScrollView sv;
	private RelativeLayout preloader;

	private LinearLayout contentLayout;

	private TextView country;
	private TextView separator;
	private TextView date;

	private TextView title;

	private TextView article;

	private ImageView im;

	private WebView webView1;

	/**
	 * Receive their ImageViews in the constructor. Size, target link and image are set only when
	 * addContent finds a matching banner.
	 */
	private BannerHolder banner_bottom;
	private BannerHolder banner_top;


	/**
	 * Must run on the UI thread, because it creates views, banner holders and the AsyncTask.
	 */
	public NewsItem(MainActivity _ma, String _url) {
		super(_ma.getApplicationContext());
		ma=_ma;
		url=_url;
		c=_ma.getApplicationContext();

		LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  view = vi.inflate(R.layout.news_item, null);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT)); 

		sv = (ScrollView)view.findViewById(R.id.sv);

		sv.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER); 
		sv.setVisibility(View.GONE);
		preloader= (RelativeLayout)view.findViewById(R.id.preloader);
		contentLayout=(LinearLayout)view.findViewById(R.id.contentLayout);

		FrameLayout head=(FrameLayout) view.findViewById(R.id.match_header);

		// A clickable header consumes touches in its area, so they are not passed to views
		// underneath it.
		head.setClickable(true);
		
		typeface = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_light.ttf");
		typeface_reg = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_regular.ttf");
		
		
		 country=(TextView)view.findViewById(R.id.country);
		 separator=(TextView)view.findViewById(R.id.separator);
		 date=(TextView)view.findViewById(R.id.date);
		
		 title=(TextView)view.findViewById(R.id.title);
		
		 article=(TextView)view.findViewById(R.id.article);
		
		
		 im=(ImageView)view.findViewById(R.id.im);
		
		 webView1=(WebView)view.findViewById(R.id.webView1);
		
		 banner_bottom = new BannerHolder(ma);
		 banner_top = new BannerHolder(ma);
		
		 banner_bottom.setBanner((ImageView)view.findViewById(R.id.banner_bottom));
		 banner_top.setBanner((ImageView)view.findViewById(R.id.banner_top));
		
		
		 title.setTypeface(typeface);
		 article.setTypeface(typeface);
		
		
		 country.setTypeface(typeface_reg);
		 separator.setTypeface(typeface_reg);
		 date.setTypeface(typeface_reg);
		
		 country.setText("");
		 separator.setText("");
		 date.setText("");
		
		 title.setText("");
		 article.setText("");

		// findViewById on this layout also searches the inflated child tree, so it finds the same
		// button as view.findViewById.
		ImageButton btn_back=(ImageButton)findViewById(R.id.match_btn_back);
		btn_back.setClickable(true);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ma.removeLastLayout();
			}
		});

		// Only checks for an active network. An unreachable host shows up later as the GetData
		// error path.
		if(isNetworkConnected()){
			GetData getdata=new GetData();
			getdata.execute(url);
		}else {
			Toast.makeText(c.getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();
			preloader.setVisibility(View.GONE);
		}

	}



	/**
	 * Recomputes the image height from the stored ratio. With k=0.5 and _w=1080 the image becomes
	 * 1080×540. While k is still 0 (no sized image parsed), the image is left alone, but the
	 * banners are always updated.
	 */
	public void update(int _w, int _h){
		System.out.println("NewsItem Update");

		if(k!=0){
			ViewGroup.LayoutParams imp= im.getLayoutParams();
			imp.width=_w;
			imp.height=(int) (k*_w);
			System.out.println("uIMAGE w:"+_w+" h:"+_h);
			im.setLayoutParams(imp);
		}

		this.invalidate();
		im.invalidate();

		banner_bottom.update(_w);
		banner_top.update(_w);
	}



	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The ids 0 to 3 are the ones addShare gives its menu entries. appendQueryParameter
		// encodes _link and _title before each URL is opened with ACTION_VIEW.
		switch (item.getItemId()) {		
		case 0:
			String uri= Uri.parse("https://www.facebook.com/sharer/sharer.php").buildUpon()
			.appendQueryParameter("u", _link)
			.appendQueryParameter("t", _title)
			.build().toString();
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			ma.startActivity(browserIntent);
			break;
		case 1:
			uri= Uri.parse("http://vk.com/share.php").buildUpon()
			.appendQueryParameter("url", _link)
			.build().toString();
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			ma.startActivity(browserIntent);
			break;
		case 2:	
			uri= Uri.parse("https://twitter.com/share").buildUpon()
			.appendQueryParameter("url", _link)
			.appendQueryParameter("via","TWITTER_HANDLE")
			.appendQueryParameter("text", _title)
			.build().toString();
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			ma.startActivity(browserIntent);
			break;
		case 3:
			uri= Uri.parse("https://plus.google.com/share").buildUpon()
			.appendQueryParameter("url", _link)
			.build().toString();
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			ma.startActivity(browserIntent);
			break;
		default:	
			break;
		}
		return false;
		
	}

	/**
	 * Same download-and-parse flow as the match screen, but collects "item" elements.
	 */
	public class GetData extends AsyncTask<String, Void, AsyncTaskResult<NodeList>> {

		@Override
		protected AsyncTaskResult<NodeList> doInBackground(String... params) {
			NodeList nodeList = null;
			HttpURLConnection conn = null;
			
			try {
				URL url = new URL(params[0]);

				conn = (HttpURLConnection) url.openConnection();	          
				// Any status other than 200 falls through to the final return with a null list and
				// no error. addContent(null) then just shows the empty scroll view.
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
					InputStream is = conn.getInputStream();

					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Merges CDATA into the neighbouring text node, so gi reads an article or
					// title as one text value.
					dbf.setCoalescing(true);
					try {
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException ignored) {
						// feature not supported by this parser
					}
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document document = db.parse(is);
					nodeList = document.getDocumentElement().getElementsByTagName("item");

					return new AsyncTaskResult<NodeList>(nodeList);
				}else{
					ma.showToast(R.string.connectionError);
				}

			} catch (Exception e) {
				return new AsyncTaskResult<NodeList>(e);
			} finally {
				// Runs on every path, including the early return, so the connection is always
				// closed.
				if (conn != null) conn.disconnect();
			}
			return new AsyncTaskResult<NodeList>(nodeList);

		}

		@Override
		protected void onPostExecute(AsyncTaskResult<NodeList> nodeList) {
			// An error takes priority. Cancellation is only checked before content is added.
			if(nodeList.getError()!=null) {
				Toast.makeText(c.getApplicationContext(), R.string.canNotConectToHost, Toast.LENGTH_SHORT).show();
				preloader.setVisibility(View.GONE);
			}else{
				if(!isCancelled()){
					addContent(nodeList.getResult());
				}

			}   	

		}
	};
	
	/**
	 * Builds a new popup anchored to the share button on every click. Its item ids 0 to 3 select
	 * the cases in onMenuItemClick, which is registered as the listener.
	 */
	public void addShare() {
		PopupMenu popupMenu = new PopupMenu(c, view.findViewById(R.id.match_btn_share));

		popupMenu.getMenu().add(0, 0, 0,"Facebook");
		popupMenu.getMenu().add(0, 1, 0,"Vkontakte");
		popupMenu.getMenu().add(0, 2, 0,"Twitter");
		popupMenu.getMenu().add(0, 3, 0,"Google +");

		popupMenu.setOnMenuItemClickListener(this);

		popupMenu.show();
	}


	/**
	 * The share button gets its listener only here, once at least one item has arrived, so sharing
	 * always works from a parsed _link and _title.
	 */
	public void addContent(NodeList nodeList){
		preloader.setVisibility(View.GONE);
		sv.setVisibility(View.VISIBLE);

		if (nodeList != null && nodeList.getLength() > 0) {

			ImageButton match_btn_share=(ImageButton)view.findViewById(R.id.match_btn_share);
			match_btn_share.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					addShare();
				}
			});
			
			// Enables disk caching, no scaling and a 400 ms fade-in. These options are shared by
			// the lead image, the counter pixels and both banners.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.NONE)
			.displayer(new FadeInBitmapDisplayer(400))
			.build();

			for (int i = 0; i < nodeList.getLength(); i++) {

				Element entry = (Element) nodeList.item(i);
				
				Element _imgE = (Element)entry.getElementsByTagName("img").item(0);
				if(_imgE!=null ){
					// The ratio is set only when both attributes are present. For example, width
					// 600 and height 400 give k≈0.667, and a 1080px wide view then gets a 720px
					// tall image. If this layout has not been measured yet, getWidth() is 0, so
					// the height stays 0 until update supplies a width.
					if(!_imgE.getAttribute("width").equals("") && !_imgE.getAttribute("height").equals("")){
						System.out.println("IMAGE w:"+_imgE.getAttribute("width")+" h:"+_imgE.getAttribute("height"));
						this.k=Float.valueOf(_imgE.getAttribute("height"))/Float.valueOf(_imgE.getAttribute("width"));
						ViewGroup.LayoutParams imp= im.getLayoutParams();
						
						imp.width=this.getWidth();
						imp.height=(int)(this.k*getWidth() );
						im.setLayoutParams(imp);
					}
				}
				
				
				_link=gi(entry,"link");
				_category=gi(entry,"category");
				_date=gi(entry,"date");
				// The title is unescaped twice, so doubly escaped entities become plain
				// characters: "&amp;quot;" turns into "&quot;" and then into a quote.
				_title=Html.fromHtml(Html.fromHtml(gi(entry,"title")).toString()).toString();
				_article=gi(entry,"article");
				_img=gi(entry,"img");

				_link=new UrlReplace().replaceRnd(_link);
				_img=new UrlReplace().replaceRnd(_img);

				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				
				separator.setText("|");
				country.setText(_category.toUpperCase());

				// The date field is in seconds. Multiplying by 1000 gives the milliseconds that
				// format expects.
				date.setText(sdf.format(Long.parseLong(_date)*1000));
				
				title.setText(_title);
				
				
				// The article is not shown in the TextView. It is rendered in the WebView instead.
				article.setVisibility(View.GONE);
				
				// web data
				String htmlStart = "<html><head><style type=\"text/css\">"+
						"@font-face {font-family: roboto;"+
						"src: url(\"file:///android_asset/fonts/roboto_light.ttf\");}"+ 
						"body {font-family: roboto;"+
						"font-size: medium;text-align: justify;color:#333333;}</style></head>"+ 
						"<body>";

				String htmlEnd = "</body></html>";

				// Wraps the article in a page that loads the light Roboto font from the app
				// assets, justifies the text and sets its colour.
				String htmlString = htmlStart+_article+htmlEnd; 


				webView1.getSettings().setPluginState(WebSettings.PluginState.ON);
				webView1.getSettings().setJavaScriptEnabled(true);
				webView1.loadDataWithBaseURL("", htmlString, "text/html", "UTF-8", "");

				ImageLoader.getInstance().displayImage(_img, im, options);
				
				//banners
				NodeList _bannerN=entry.getElementsByTagName("banner");
				// The loop variable k hides the field k inside this loop. this.k still refers to
				// the image ratio.
				for(int k=0;k<_bannerN.getLength();k++){
					
					Element banner = (Element) _bannerN.item(k);

					String position;
					position=gi(banner,"position");
					
					String _counter=gi(banner,"counter");
					// Each banner with a counter URL adds a new ImageView to contentLayout and
					// loads the counter into it.
					if(!_counter.equals("")){
						ImageView one_pixel = new ImageView(c);
						contentLayout.addView(one_pixel);
					    _counter=new UrlReplace().replaceRnd(_counter);
						ImageLoader.getInstance().displayImage(_counter, one_pixel, options);
					}
					// Only "top" and "bottom" set up a banner, and only when its img element
					// carries both width and height. Other positions get only the counter handling
					// above.
					if(position.equals("top")){
						Element _btE = (Element)banner.getElementsByTagName("img").item(0);
						if(_btE!=null){
							if(!_btE.getAttribute("width").equals("") && !_btE.getAttribute("height").equals("")){

								banner_top.setK(_btE.getAttribute("width"), _btE.getAttribute("height"));
								banner_top.setUrl(new UrlReplace().replaceRnd(gi(banner,"link")));
								banner_top.update(this.getWidth());
								
								ImageLoader.getInstance().displayImage(new UrlReplace().replaceRnd(gi(banner,"img")), banner_top.getBanner(),options);

							}
						}	    
						
						
					}
					else if(position.equals("bottom")){
						Element _bbE = (Element)banner.getElementsByTagName("img").item(0);
						if(_bbE!=null){
							if(!_bbE.getAttribute("width").equals("") && !_bbE.getAttribute("height").equals("")){

								banner_bottom.setK(_bbE.getAttribute("width"), _bbE.getAttribute("height"));
								banner_bottom.update(this.getWidth());
								banner_bottom.setUrl(new UrlReplace().replaceRnd(gi(banner,"link")));
								
								ImageLoader.getInstance().displayImage(new UrlReplace().replaceRnd(gi(banner,"img")), banner_bottom.getBanner(),options);

							}
						}	    

					}
					
				}

			}
		}
	}

	/**
	 * Returns the text of the first descendant with this tag, or "" when the tag is missing or
	 * empty. If the first child is an element, the DOM node value is null, and that null is
	 * returned.
	 */
	public String gi(Element e, String name){
		String text = "";
		Element child = (Element)e.getElementsByTagName(name).item(0);
		if(child!=null)  if(child.getFirstChild()!=null)text = child.getFirstChild().getNodeValue();
		return text;
	}

	/**
	 * Scales by densityDpi/160. At 320 dpi the factor is 2, so 10dp becomes 20px.
	 */
	public static float convertDpToPixel(float dp,Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * The inverse of convertDpToPixel. At 320 dpi, 20px gives 10dp.
	 */
	public static float convertPixelsToDp(float px,Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * Multiplies by the display density and rounds. With density 2.75, 10dp gives 27.5, which
	 * rounds to 28px.
	 */
	private int dpToPx(int dp) {
		float density = c.getApplicationContext().getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}

	/**
	 * True whenever any active network info exists, regardless of its connected state.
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

}
