/*
 * Shows one match as a scrollable screen: the constructor inflates the layout, hides the content
 * and, if a network is reported, starts GetData on the given URL. GetData downloads and parses the
 * XML off the UI thread and hands the root element to addContent, which fills the banner strip,
 * team names, scores, article and a table of event rows. The back button pops this screen through
 * MainActivity. The update button and, for matches flagged online, a timer posted from addContent
 * each start a new GetData, so the same load path can run again and again.
 */
package ua.renvato;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ua.renvato.views.AutoScaleTextView;

public class MatchOnlineItem extends RelativeLayout {

	/**
	 * Milliseconds. It is the connect and read timeout of each request and also the delay before
	 * an online match is fetched again.
	 */
	private static int TIME_OUT = 5000;
	
	private FrameLayout rootLayout;
	private View view;

	public int cWidth = 0;
	public int cHeight = 0;

	private TextView mrc;
	private LinearLayout contentLayoutWrap;
	private FrameLayout headerLayout;
	private FrameLayout contentLayout;
	private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, hh:mm",new Locale("ru"));
	private SimpleDateFormat sdf_t = new SimpleDateFormat("dd.MM",new Locale("ru"));
	public MainActivity ma;
	private String url;
	Typeface typeface;
	Typeface typeface_reg;
	private RelativeLayout preloader;
	public Context c;
	
	private ScrollView sv;
	private LinearLayout banner;
	private TableLayout table;
	private TextView score1;
	private TextView score0;
	private TextView score2;
	private AutoScaleTextView team1;
	private AutoScaleTextView team2;

	public MatchOnlineItem(MainActivity _ma, String _url) {
		super(_ma.getApplicationContext());

		ma = _ma;
		url = _url;
		c = _ma.getApplicationContext();
		typeface = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_light.ttf");
		typeface_reg = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_regular.ttf");


		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.match_online, null);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);


		this.addView(view, lp);

		// A clickable view consumes its touches, so taps on the header are not passed to views
		// behind it.
		FrameLayout head = (FrameLayout) view.findViewById(R.id.match_header);
		
		head.setClickable(true);


		banner = (LinearLayout) view.findViewById(R.id.banner);
		sv = (ScrollView) view.findViewById(R.id.sv);
		sv.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);

		// The content stays hidden until addContent runs, and the preloader covers the wait.
		sv.setVisibility(View.GONE);

		this.preloader = (RelativeLayout) view.findViewById(R.id.preloader);
		table = (TableLayout) view.findViewById(R.id.table);
		// The table starts empty, and addContent clears it again before each fill.
		table.removeAllViews();
		
		team1 = (AutoScaleTextView) view.findViewById(R.id.team1);
		team2 = (AutoScaleTextView) view.findViewById(R.id.team2);
		mrc = (TextView) view.findViewById(R.id.match_report_content);
		score1 = (TextView) view.findViewById(R.id.score1);
		score0 = (TextView) view.findViewById(R.id.score0);
		score2 = (TextView) view.findViewById(R.id.score2);
		team1.setTypeface(typeface);
		team2.setTypeface(typeface);
		mrc.setTypeface(typeface);
		score1.setTypeface(typeface_reg);
		score0.setTypeface(typeface_reg);
		score2.setTypeface(typeface_reg);
		// Every field is blank until the first successful load fills it.
		team1.setText("");
		team2.setText("");
		mrc.setText("");
		score1.setText("");
		score0.setText("");
		score2.setText("");


		ImageButton btn_back = (ImageButton) this.findViewById(R.id.match_btn_back);
		ImageButton btn_update = (ImageButton) this.findViewById(R.id.match_btn_update);
		btn_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				ma.removeLastLayout();
			}

		});

		btn_update.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The preloader is shown again because addContent hid it after the previous load.
				if(isNetworkConnected()){
					preloader.setVisibility(View.VISIBLE);
					GetData getdata = new GetData();
					getdata.execute(new String[] { url });
				}else{
					Toast.makeText(c.getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();
					preloader.setVisibility(View.GONE);
				}

			}
		});
		// The first load starts right away; without a network only a toast appears and the content
		// stays hidden.
		if(isNetworkConnected()){
			GetData getdata = new GetData();
			getdata.execute(new String[] { url });
		}else{
			Toast.makeText(c.getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();
			preloader.setVisibility(View.GONE);
		}




	}

	/**
	 * Runs the request on a background thread and wraps either the parsed root element or the
	 * thrown exception in an AsyncTaskResult, which onPostExecute receives on the UI thread.
	 */
	public class GetData extends AsyncTask<String, Void, AsyncTaskResult<Element>> {
		@Override
		protected AsyncTaskResult<Element> doInBackground(String... params) {
			Element element = null;
			HttpURLConnection conn = null;

			try {


				URL url = new URL(params[0]);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(TIME_OUT);
				conn.setReadTimeout(TIME_OUT);
				// Only a 200 answer is parsed. Any other code leaves element null, so the result
				// carries neither data nor error and addContent keeps what is shown.
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
					InputStream is = conn.getInputStream();
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Coalescing merges CDATA sections into the adjacent text, so gi sees an
					// article or a row text as a single first-child node.
					dbf.setCoalescing(true);
					// do not resolve external entities; parsers without these features are used as they are
					try {
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException ignored) {
					}
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document document = db.parse(is);
					element = document.getDocumentElement();
					return new AsyncTaskResult<Element>(element);
				}else{
					ma.showToast(R.string.connectionError);
				}

			} catch (Exception e) {

				// Malformed XML, timeouts and I/O failures all end here and become an error
				// result.
				return new AsyncTaskResult<Element>(e);
			} finally {
				// Runs on every return path, including success, after the document has already
				// been parsed.
				if (conn != null) conn.disconnect();
			}

			return new AsyncTaskResult<Element>(element);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<Element>  element) {
			// An error result only hides the preloader, and the previous content stays as it was.
			if (element.getError() != null) {
				Toast.makeText(c.getApplicationContext(), R.string.canNotConectToHost, Toast.LENGTH_SHORT).show();
				preloader.setVisibility(View.GONE);
				System.out.println("nodelist null ##############"+element.getError());
			} else if (!isCancelled()) {
				addContent(element.getResult());


			}
		}


	}
	/**
	 * Rebuilds the banners and the event table from scratch on each load, so repeated refreshes do
	 * not stack rows. The clearing has to come before anything is added. A null element (a
	 * response other than 200) keeps what is shown.
	 */
	public void addContent(Element elm)
	{
		int i;
		preloader.setVisibility(View.GONE);
		sv.setVisibility(View.VISIBLE);
		if (elm == null) return;
		banner.removeAllViews();
		table.removeAllViews();
		
		// Caches images on disk, shows them at their own size and fades them in instantly. Both
		// the counter images and the banner pictures use these options.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.NONE)
		.displayer(new FadeInBitmapDisplayer(0))
		.build();
		
		NodeList nodeList = elm.getElementsByTagName("match");

		// getElementsByTagName searches all descendants of the root, so every item element
		// anywhere in the document becomes a banner.
		NodeList bNodeList = elm.getElementsByTagName("item");


		if(bNodeList!=null && bNodeList.getLength()>0){
			for (i = 0; i < bNodeList.getLength(); i++) {
			Element entry = (Element) bNodeList.item(i);
			

			NewsListBanner tableRowBanner = new NewsListBanner(ma);
			
		
				
				String _position = gi(entry,"position");
				String _link = gi(entry,"link");
				String _img = gi(entry,"img");
			
				_link = new UrlReplace().replaceRnd(_link);
				_img = new UrlReplace().replaceRnd(_img);
				
				
				String _counter = gi(entry,"counter");
				
				// Only items with a non-empty counter get an extra ImageView. It goes into the
				// event table ahead of the event rows added below, and the image loader fills it.
				if(!_counter.equals("")){
					_counter = new UrlReplace().replaceRnd(_counter);
					 ImageView one_pixel = new ImageView(this.c);
					 table.addView(one_pixel);
					 ImageLoader.getInstance().displayImage(_counter, one_pixel, options);
				}
				
				Element _btE = (Element) entry.getElementsByTagName("img").item(0);
				if (_btE != null){
					// The banner gets its size, link and picture only when the img element has
					// both width and height attributes; otherwise an empty banner is still added.
					if(!_btE.getAttribute("width").equals("") && !_btE.getAttribute("height").equals("")){
				    	tableRowBanner.setK(_btE.getAttribute("width"), _btE.getAttribute("height"), _position);
				    	tableRowBanner.setUrl(_link);
				   		ImageLoader.getInstance().displayImage(_img, tableRowBanner.getImage(), options);
				 }
				}
				
				
				banner.addView(tableRowBanner);
				// Sized against this view's current width after being attached to the banner
				// strip.
				tableRowBanner.update(this.getWidth());
			}
		}
		
		if(nodeList!=null && nodeList.getLength()>0){
			// Each match overwrites the same header views. With several match elements the header
			// shows the last one, while the event rows of every match pile up in the table.
			for (i = 0; i < nodeList.getLength(); i++) {
			Element entry = (Element) nodeList.item(i);
			

			

			String _team1 = gi(entry,"team1");
			String _team1score = gi(entry,"team1score");
			String _team2 = gi(entry,"team2");
			String _team2score = gi(entry,"team2score");
			String _article = gi(entry,"article");
			
			// Keeps both names at one size: when team2 rescales, both take the smaller of team1's
			// current size and the new one. For example, team1 at 40 px and team2 shrinking to 32
			// px leaves both at 32 px.
			team2.setOnResizeListener(new AutoScaleTextView.OnTextResizeListener() {

			    @Override
			    public void onTextResize(TextView textView, float oldSize,  float newSize) {
			        float ts = Math.min(team1.getTextSize(), newSize);
			        team1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
			        team2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
			    }
			});

			team1.setText(_team1);
			team2.setText(_team2);
			score1.setText(_team1score);
			score2.setText(_team2score);
			score0.setText(":");
			// The article text is rendered as HTML.
			mrc.setText(Html.fromHtml(_article));
			
			NodeList _onlineN = entry.getElementsByTagName("online");
			// When the online value is exactly "1", another GetData is scheduled TIME_OUT ms later
			// on a handler created on the UI thread. That load's addContent schedules the next one
			// for as long as the flag stays "1".
			if("1".equals(gi(entry,"online"))){
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
				    @Override
				    public void run() {
				    	if(isNetworkConnected()){
							GetData getdata = new GetData();
							getdata.execute(new String[] { url });
						}else{
							Toast.makeText(c.getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();
							preloader.setVisibility(View.GONE);
						}
				    }
				}, TIME_OUT);
			}
			
			
			
			// Event rows are built only when the match contains an online element. The rows
			// themselves are searched under the whole match, not just under that element.
			if (_onlineN != null ){
				if(_onlineN.getLength() > 0){

					
					
					NodeList _rowN = entry.getElementsByTagName("row");
					System.out.println("online length: "+_onlineN.getLength());
				for (int k = 0; k < _rowN.getLength(); k++) {
			    	Element row = (Element) _rowN.item(k);
				    
				    // Icon id taken from the row attribute; DOM returns an empty string when the
				    // attribute is absent.
				    String id = row.getAttribute("id");
				    	
				    String _time = gi(row, "time");
				    String _text = gi(row, "text");

				    
				    

				    
				    LayoutInflater inflater = (LayoutInflater) MatchOnlineItem.this.c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    // Each row is inflated from match_online_item and added to the table before it
				    // is filled, so rows keep document order.
				    View tableRow = inflater.inflate(R.layout.match_online_item, null);
				    table.addView(tableRow);
					   
				    ImageView ico = (ImageView)tableRow.findViewById(R.id.ico);
				    TextView time = (TextView)tableRow.findViewById(R.id.time);
				    TextView comment = (TextView) tableRow.findViewById(R.id.comment);
				    
				    time.setTypeface(typeface_reg);
				    time.setText(_time);
				    
				    comment.setTypeface(typeface);
				    comment.setText(Html.fromHtml(_text));
				    

				    
				    
					   // Ids 1 to 10 and 12 to 14 select a drawable; any other id leaves the icon
					   // view as the layout defines it.
					   if(id.equals("1")){
						   ico.setImageResource(R.drawable.online_1);
					   }else if(id.equals("2")){
						   ico.setImageResource(R.drawable.online_2);
					   }else if(id.equals("3")){
						   ico.setImageResource(R.drawable.online_3);
					   }else if(id.equals("4")){
						   ico.setImageResource(R.drawable.online_4);
					   }else if(id.equals("5")){
						   ico.setImageResource(R.drawable.online_5);
					   }else if(id.equals("6")){
						   ico.setImageResource(R.drawable.online_6);
					   }else if(id.equals("7")){
						   ico.setImageResource(R.drawable.online_7);
					   }else if(id.equals("8")){
						   ico.setImageResource(R.drawable.online_8);
					   }else if(id.equals("9")){
						   ico.setImageResource(R.drawable.online_9);
					   }else if(id.equals("10")){
						   ico.setImageResource(R.drawable.online_10);
					   }else if(id.equals("12")){
						   ico.setImageResource(R.drawable.online_12);
					   }else if(id.equals("13")){
						   ico.setImageResource(R.drawable.online_13);
					   }else if(id.equals("14")){
						   ico.setImageResource(R.drawable.online_14);
					   }
				    
				    
				}
				}
			}
			}
		}
	}

	/**
	 * Returns the value of the first child of the first descendant element with the given name, or
	 * "" when there is no such element or it is empty. For example, <team1>Alpha</team1> gives
	 * "Alpha". Only the first child counts, so text interrupted by a child element is cut short.
	 */
	public String gi(Element e, String name)
	{
		String text="";
		Element eE = (Element) e.getElementsByTagName(name).item(0);
		if (eE != null && eE.getFirstChild() != null) {
			text = eE.getFirstChild().getNodeValue();
		}

		return text;
	}

	/**
	 * Redraws only the first team name; the sizes passed in are not read.
	 */
	public void update(int _w, int _h){
		team1.invalidate();
	}
	


	/**
	 * Returns true whenever an active network entry exists, without checking whether it is
	 * actually connected.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) this.c.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		} else
			return true;
	}

	/**
	 * Scales by densityDpi / 160; for example, 10 dp at 480 dpi gives 10 × 3 = 30 px.
	 */
	public static float convertDpToPixel(float dp,Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi/160f);
		return px;
	}


	/**
	 * Inverse of convertDpToPixel: 30 px at 480 dpi gives 30 / 3 = 10 dp.
	 */
	public static float convertPixelsToDp(float px,Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}



}
