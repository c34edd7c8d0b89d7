/*
 * Shows one match report screen. The constructor inflates the match_report layout, hides the
 * scroll view behind the preloader and, if a network is active, starts GetData with the given URL.
 * GetData downloads and parses the XML off the UI thread and collects every "match" element.
 * onPostExecute hands that list to addContent, which reveals the content and fills the team names,
 * scores and HTML article. Without a network, or when the fetch throws, only a toast appears and
 * the preloader is hidden, so the content stays hidden. The back button asks the owning activity
 * to remove its last layout.
 */
package ua.renvato;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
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
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ua.renvato.views.AutoScaleTextView;

public class MatchStatItem extends RelativeLayout {
	
	private String url;
	public Context c;
	public int cWidth=0;
    public int cHeight=0;
	
	public MainActivity ma;
	Typeface typeface;
    Typeface typeface_reg;
	
    
    private SimpleDateFormat sdf  = new SimpleDateFormat("dd MMMM yyyy, hh:mm", new Locale("ru"));
	private SimpleDateFormat sdf_t  = new SimpleDateFormat("dd.MM");
    
    private ScrollView sv;
    private RelativeLayout preloader;
    
	
	private AutoScaleTextView team1;
	private AutoScaleTextView team2;
	private TextView mrc;
	
	private TextView score1;
	private TextView score0;
	private TextView score2;
	

	
	private LinearLayout contentLayoutWrap;
	private TableLayout table;
	
	
	
	/**
	 * Must run on the UI thread, because it creates views and calls AsyncTask.execute. All view
	 * references are looked up once here and reused by addContent.
	 */
	public MatchStatItem(MainActivity _ma, String _url) {
		super(_ma.getApplicationContext());
    	ma=_ma;
    	url=_url;
    	c=_ma.getApplicationContext();
    	
		typeface = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_light.ttf");
		typeface_reg = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_regular.ttf");
		
		LayoutInflater vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.match_report, null);
		addView(v, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT)); 

		FrameLayout head=(FrameLayout) findViewById(R.id.match_header);
		
		// A clickable header consumes touches in its area, so they are not passed to views
		// underneath it.
		head.setClickable(true);
		
		sv = (ScrollView)v.findViewById(R.id.sv);

		sv.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER); 
		// The scroll view stays GONE while the preloader shows. Only addContent makes it visible.
		sv.setVisibility(View.GONE);
		preloader= (RelativeLayout)v.findViewById(R.id.preloader);
		
		team1=(AutoScaleTextView)v.findViewById(R.id.team1);
		team2=(AutoScaleTextView)v.findViewById(R.id.team2);
		mrc=(TextView)v.findViewById(R.id.match_report_content);

		score1=(TextView)v.findViewById(R.id.score1);
		score0=(TextView)v.findViewById(R.id.score0);
		score2=(TextView)v.findViewById(R.id.score2);		

		team1.setTypeface(typeface);
		team2.setTypeface(typeface);
		mrc.setTypeface(typeface);
		score1.setTypeface(typeface_reg);
		score0.setTypeface(typeface_reg);
		score2.setTypeface(typeface_reg);
		
		
		// Every field starts empty and is filled only when parsed data reaches addContent.
		team1.setText("");
		team2.setText("");
		mrc.setText("");
		score1.setText("");
		score0.setText("");
		score2.setText("");
		
		ImageButton btn_back=(ImageButton)findViewById(R.id.match_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ma.removeLastLayout();
			}
		});
		
		    // This only checks that some network is active, not that the host answers. Connection
		    // failures surface later as the error case in GetData.
		    if(isNetworkConnected()){
    			GetData getdata=new GetData();
    			getdata.execute(url);
    		}else {
    			Toast.makeText(c.getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();
    			preloader.setVisibility(View.GONE);
    		}
		    
		
	}
	
	/**
	 * The result is built either from the parsed node list or from the caught exception.
	 * onPostExecute treats a non-null error as a failure.
	 */
	public class GetData extends AsyncTask<String, Void, AsyncTaskResult<NodeList>> {

	    @Override
	    protected AsyncTaskResult<NodeList> doInBackground(String... params) {
	    	NodeList nodeList = null;
	    	HttpURLConnection conn = null;

	        try {
	            URL url = new URL(params[0]);

	            conn = (HttpURLConnection) url.openConnection();	          
	            // On any status other than 200, execution falls through to the final return with a
	            // null list and no error. onPostExecute then calls addContent(null), which only
	            // swaps the preloader for an empty scroll view.
	            if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
	            InputStream is = conn.getInputStream();
	                  	            
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	            // Coalescing merges CDATA sections into the neighbouring text node. This lets gi
	            // read a whole value through getFirstChild, even when the value mixes plain text
	            // and CDATA.
	            dbf.setCoalescing(true);
	            try {
	            	// If the parser rejects either feature, the exception is swallowed and parsing
	            	// continues with the parser's defaults.
	            	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            } catch (ParserConfigurationException ignored) {
	            	// feature not supported by this parser
	            }
	            DocumentBuilder db = dbf.newDocumentBuilder();
	            Document document = db.parse(is);
	            // getElementsByTagName matches descendants at any depth, not only direct children
	            // of the root.
	            nodeList = document.getDocumentElement().getElementsByTagName("match");
	            
	            return new AsyncTaskResult<NodeList>(nodeList);
	            }else{
	            	ma.showToast(R.string.connectionError);
	            }

	        } catch (Exception e) {
	        	return new AsyncTaskResult<NodeList>(e);
	        } finally {
	        	// Runs on every path, including the early return inside the try, so the connection
	        	// is always released.
	        	if (conn != null) conn.disconnect();
	        }
	        return new AsyncTaskResult<NodeList>(nodeList);
	    }

	    @Override
	    protected void onPostExecute(AsyncTaskResult<NodeList> nodeList) {
	    	// An error takes priority. The cancellation check only guards the success path.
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
	 * Each loop pass writes into the same views. With several match elements, the values of the
	 * last one are what remain on screen.
	 */
	public void addContent(NodeList nodeList){
		preloader.setVisibility(View.GONE);
		sv.setVisibility(View.VISIBLE);
		if (nodeList != null && nodeList.getLength() > 0) {
			
			
			for (int i = 0; i < nodeList.getLength(); i++) {
								
				Element entry = (Element) nodeList.item(i);
				String _team1 = gi(entry,"team1");
				String _team1score = gi(entry,"team1score");
				String _team2 = gi(entry,"team2");
				String _team2score = gi(entry,"team2score");
				String _article = gi(entry,"article");
				

				// Keeps both names the same size. When team2 rescales, both labels take the
				// smaller of team1's current size and the new size. For example, team1 at 40px and
				// team2 shrinking to 32px gives 32px for both.
				team2.setOnResizeListener(new AutoScaleTextView.OnTextResizeListener()
				{
					@Override
					public void onTextResize(final TextView textView, final float oldSize, final float newSize)
					{
					float ts = Math.min(team1.getTextSize(),newSize);
					team1.setTextSize(TypedValue.COMPLEX_UNIT_PX,ts);
					team2.setTextSize(TypedValue.COMPLEX_UNIT_PX,ts);
					}
				});
				
				
				
				team1.setText(_team1);
				team2.setText(_team2);
				score1.setText(_team1score);
				score2.setText(_team2score);
				score0.setText(":");
				
				// The article is treated as HTML and shown as styled text, not as raw markup.
				mrc.setText(Html.fromHtml(_article));

				}
			}
		}
	

	
	public void update(int _w, int _h){
	}

	/**
	 * Returns true whenever any active network info exists, without checking its connected state.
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
		
 /**
  * Scales by densityDpi/160. At 480 dpi the factor is 3, so 10dp becomes 30px.
  */
 public static float convertDpToPixel(float dp,Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
 }

/**
 * The inverse of convertDpToPixel. At 480 dpi, 30px gives 10dp.
 */
public static float convertPixelsToDp(float px,Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
}
	/**
	 * Reads the text of the first descendant with this tag at any depth. Returns "" when the tag
	 * is absent or empty. If the first child is itself an element, the DOM gives a null node
	 * value, and that null is returned.
	 */
	public String gi(Element e, String name){
		String text = "";
		Element child = (Element)e.getElementsByTagName(name).item(0);
		if(child!=null)  if(child.getFirstChild()!=null)text = child.getFirstChild().getNodeValue();
		return text;
	}

}
