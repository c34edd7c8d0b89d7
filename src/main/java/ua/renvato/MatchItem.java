/*
 * Builds a match screen as a RelativeLayout: it inflates the match layout, downloads an XML feed
 * from the given URL in the background and fills the header, team names, score, logos and link
 * buttons from its "match" elements. The constructor does all the setup and, if a network is
 * active, starts GetData. GetData parses the feed off the UI thread, and its onPostExecute either
 * shows an error toast or passes the node list to addContent. The link buttons call
 * MainActivity.addNewLayout, and the back button calls removeLastLayout.
 */
package ua.renvato;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ua.renvato.views.AutoScaleTextView;

public class MatchItem extends RelativeLayout{

    public int cWidth = 0;
    public int cHeight = 0;
	public Context c;
	public MainActivity ma;
	private View view;
	private ScrollView sv;
	private RelativeLayout preloader;
	private String url;
	private TextView match_country, match_title, match_date;
	private AutoScaleTextView team1, team2;
    private TextView score;
	private Button btn_online, btn_stat, btn_report;
	private ImageView team1logo, team2logo;
	Typeface typeface;
	Typeface typeface_reg;
	/**
	 * These hold the links read from the last processed match element. The click listeners read
	 * these fields when clicked, not when created, so a later entry overwrites what an earlier
	 * listener opens.
	 */
	private String _online, _statistics, _report;
	/**
	 * sdf formats the match date with the full month name in the Russian locale.
	 */
	private SimpleDateFormat
		sdf = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru")),
		sdf_t = new SimpleDateFormat("dd.MM");	
	
	/**
	 * _ma must be non-null, because its application context becomes the view context and is used
	 * for assets, services and toasts.
	 */
	public MatchItem(MainActivity _ma, String _url) {
		super(_ma.getApplicationContext());
		
		ma = _ma;
		url = _url;
		c = _ma.getApplicationContext();
		
		typeface = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_light.ttf");
		typeface_reg = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_regular.ttf");
		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.match, null);
		addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		FrameLayout head = (FrameLayout)view.findViewById(R.id.match_header);
		head.setClickable(true);
		
		sv = (ScrollView) view.findViewById(R.id.match_sv);
		sv.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		// The scroll view stays hidden and the preloader stays visible until addContent swaps
		// them.
		sv.setVisibility(ScrollView.GONE);
		preloader = (RelativeLayout) view.findViewById(R.id.preloader);
		match_country = (TextView) this.view.findViewById(R.id.match_country);
		match_title = (TextView) this.view.findViewById(R.id.match_title);
		match_date = (TextView) this.view.findViewById(R.id.match_date);
		team1 = (AutoScaleTextView) this.view.findViewById(R.id.team1);
		team2 = (AutoScaleTextView) this.view.findViewById(R.id.team2);
		score = (TextView) this.view.findViewById(R.id.score);
		team1logo = (ImageView) this.view.findViewById(R.id.team1logo);
		team2logo = (ImageView) this.view.findViewById(R.id.team2logo);
		btn_online = (Button) this.view.findViewById(R.id.btn_online);
		btn_stat = (Button) this.view.findViewById(R.id.btn_stat);
		btn_report = (Button) this.view.findViewById(R.id.btn_report);
		match_country.setTypeface(typeface);
		match_title.setTypeface(typeface);
		team1.setTypeface(typeface);
		team2.setTypeface(typeface);
		btn_online.setTypeface(typeface);
		btn_stat.setTypeface(typeface);
		btn_report.setTypeface(typeface);
        // The texts are cleared so nothing appears until addContent fills them.
        match_country.setText("");
        match_title.setText("");
        match_date.setText("");
        team1.setText("");
        team2.setText("");
        score.setText("");
		
		ImageButton btn_back = (ImageButton) this.view.findViewById(R.id.match_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ma.removeLastLayout();
			}
		});

		// With no active network, only the preloader is hidden. The scroll view stays GONE, so
		// just the header with its back button remains usable.
		if (isNetworkConnected()){
			GetData getdata = new GetData();
			getdata.execute(new String[]{url});	
		}else{
			Toast.makeText(c.getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();
			preloader.setVisibility(RelativeLayout.GONE);
		}
	}
	
    /**
     * This does nothing; both size arguments are ignored.
     */
    public void update(int _w, int _h) {}
	
	/**
	 * This is true whenever the system reports an active default network, without checking that it
	 * can actually reach the host.
	 */
	private boolean isNetworkConnected() {
		  ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

		  NetworkInfo ni = cm.getActiveNetworkInfo();
		  return (ni != null);
		}

	/**
	 * Every entry writes into the same single set of views, so the last match element is what
	 * stays on screen. A null or empty list just shows the empty scroll view.
	 */
	public void addContent(NodeList nodeList){
		preloader.setVisibility(RelativeLayout.GONE);
		sv.setVisibility(ScrollView.VISIBLE);
		
		if (nodeList != null && nodeList.getLength()>0){
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.NONE)
			.displayer(new FadeInBitmapDisplayer(0))
			.build();
			
			
			for (int i = 0; i < nodeList.getLength(); i++) {
			    Element entry = (Element) nodeList.item(i);
			    
			    String
				    _date = gi(entry, "date"),
				    _country = gi(entry, "country"),
				    _title = gi(entry, "title"),
				    _team1 = gi(entry, "team1"),
				    _team1logo = gi(entry, "team1logo"),
				    _team1score = gi(entry, "team1score"),
				    _team2 = gi(entry, "team2"),
				    _team2logo = gi(entry, "team2logo"),
				    _team2score = gi(entry, "team2score");
		    	
		    	_online = gi(entry, "online");
		    	_statistics = gi(entry, "statistics");
		    	_report = gi(entry, "report");
		    	
		    	match_country.setText(_country);
		    	match_title.setText(_title);
		    	// The feed date is taken as epoch seconds and multiplied by 1000 to get
		    	// milliseconds. For example, "1400000000" becomes 1400000000000 ms. An empty or
		    	// non-numeric date makes parseLong throw NumberFormatException.
		    	match_date.setText(sdf.format(Long.parseLong(_date,10) * 1000));
		    	score.setText(_team1score+" : "+_team2score);
                // The listener is registered before the names are set, so it also catches the
                // resize caused by setText. Both names then share the smaller size: if team1 is
                // 20px and team2 shrinks to 14px, both become 14px.
                team2.setOnResizeListener(new AutoScaleTextView.OnTextResizeListener() {
                    @Override
                    public void onTextResize(TextView textView, float oldSize, float newSize) {
                        float ts = Math.min(team1.getTextSize(), newSize);
                        team1.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
                        team2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
                    }
                });
                team1.setText(_team1);
		    	team2.setText(_team2);

		        ImageLoader.getInstance().displayImage(_team1logo, team1logo, options);
		        ImageLoader.getInstance().displayImage(_team2logo, team2logo, options);
		        
		        if(_online != null && !_online.isEmpty()){
			        btn_online.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ma.addNewLayout("match_online", _online);
						}
					});
		        }else{
		        	// With the online button gone, the statistics button takes the wrap background
		        	// in its place.
		        	btn_online.setVisibility(Button.GONE);
		        	btn_stat.setBackgroundResource(R.layout.border_table_match_btn_wrap);
		        }
		        
		        if(_statistics != null && !_statistics.isEmpty()){
			        btn_stat.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ma.addNewLayout("match_stat", _statistics);
						}
					});
		        }else{
		        	btn_stat.setVisibility(Button.GONE);
		        	// The report button takes the wrap background only when both buttons before it
		        	// are hidden.
		        	if(btn_online.getVisibility() == Button.GONE){
		        		btn_report.setBackgroundResource(R.layout.border_table_match_btn_wrap);
		        	}
		        }
		        if(_report != null && !_report.isEmpty()){
			        btn_report.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ma.addNewLayout("match_report", _report);
						}
					});
		        }else{
		        	btn_report.setVisibility(Button.GONE);
		        }
			}
		}
	}
	
	// Text of the first child element with the given tag, or "" if there is none.
	public String gi(Element parent, String name){
		String text = "";
		// getElementsByTagName searches all descendants in document order, not only direct
		// children. A deeper element with the same tag can therefore match if it comes first.
		Element el = (Element)parent.getElementsByTagName(name).item(0);
		if (el != null && el.getFirstChild() != null){
			// Only the first child node's value is read. The parser's coalescing setting merges
			// CDATA and adjacent text into that one node.
			text = el.getFirstChild().getNodeValue();
		}
		return text;
	}
	
    /**
     * The stream is read line by line and "\n" is appended after each line, so any non-empty
     * result ends with a newline. On IOException, the text read so far is returned, and the stream
     * is closed in every case.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
 
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
 
        return sb.toString();
    }
	
	public static float convertDpToPixel(float dp, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Pixels are dp scaled by densityDpi over the 160 dpi baseline. For example, 10dp at 240
	    // dpi gives 10 * 1.5 = 15px.
	    float px = dp * (metrics.densityDpi / 160f);
	    return px;
	}
	
	public static float convertPixelsToDp(float px, Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // This is the inverse of convertDpToPixel: 15px at 240 dpi gives 15 / 1.5 = 10dp.
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}
	
	/**
	 * The result carries either a node list or an exception, so onPostExecute on the UI thread can
	 * tell a failure apart from an empty feed.
	 */
	public class GetData extends AsyncTask<String, Void, AsyncTaskResult<NodeList>> {
        @Override
        protected AsyncTaskResult<NodeList> doInBackground(String... params) {
        	NodeList nodeList = null;
        	HttpURLConnection conn = null;
            try{
    			URL url = new URL(params[0]);
    			conn = (HttpURLConnection) url.openConnection();
    			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
    				InputStream is = conn.getInputStream();
    				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    				// Coalescing makes each element's text a single node, which gi relies on when
    				// it reads only the first child.
    				dbf.setCoalescing(true);
    				DocumentBuilder db = dbf.newDocumentBuilder();
    				Document document = db.parse(is);
    				// This collects every descendant element named "match" under the root, at any
    				// depth.
    				nodeList = document.getDocumentElement().getElementsByTagName("match");
    				return new AsyncTaskResult<NodeList>(nodeList);
    			}else{
    				ma.showToast(R.string.connectionError);
    			}
    		} catch (Exception e) {
    			// Any failure, whether a malformed URL, an I/O error or a parse error, is wrapped
    			// as the result's error instead of being thrown.
    			return new AsyncTaskResult<NodeList>(e);
    		} finally {
    			// This runs on every path, including the early return, which comes only after
    			// parsing has fully consumed the stream.
    			if (conn != null) conn.disconnect();
    		}
            return new AsyncTaskResult<NodeList>(nodeList);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<NodeList> nodeList) {
        	// On error, the scroll view stays GONE and only the preloader is removed.
        	if (nodeList.getError() != null) {
        		Toast.makeText(c.getApplicationContext(), R.string.canNotConectToHost, Toast.LENGTH_SHORT).show();
        		preloader.setVisibility(RelativeLayout.GONE);
            } else if (!isCancelled()) {
                addContent(nodeList.getResult());
            }
        }
    }
}
