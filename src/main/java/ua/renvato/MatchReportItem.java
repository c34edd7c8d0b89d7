/*
 * Shows a finished match report: the constructor inflates the layout, hides the content and, when
 * a network is reported, starts GetData on the given URL. GetData fetches and parses the XML off
 * the UI thread and returns the match elements, which addContent writes into the team names,
 * scores and HTML article. This screen has no refresh button, no banner or event table and no
 * repeated loading, and its request sets no timeouts of its own. The back button pops the screen
 * through MainActivity.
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
import android.view.ViewGroup;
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

public class MatchReportItem extends RelativeLayout {

	
	public int cWidth = 0;
	public int cHeight = 0;

	private TextView mrc;
	private LinearLayout contentLayoutWrap;
	private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, hh:mm",new Locale("ru"));
	private SimpleDateFormat sdf_t = new SimpleDateFormat("dd.MM");
	public MainActivity ma;
	private String url;
	Typeface typeface;
	Typeface typeface_reg;
	private RelativeLayout preloader;
	public Context c;
	
	private ScrollView sv;
	private TableLayout table;
	private TextView score1;
	private TextView score0;
	private TextView score2;
	private AutoScaleTextView team1;
	private AutoScaleTextView team2;

	public MatchReportItem(MainActivity _ma, String _url) {
		super(_ma.getApplicationContext());

		ma = _ma;
		url = _url;
		c = _ma.getApplicationContext();
		typeface = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_light.ttf");
		typeface_reg = Typeface.createFromAsset(c.getAssets(), "fonts/roboto_regular.ttf");


		LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.match_report, null);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);


		this.addView(view, lp);

		// Clickable so the header consumes its own touches; it is found through this view, whose
		// only child is the inflated layout.
		FrameLayout head = (FrameLayout) findViewById(R.id.match_header);
		
		head.setClickable(true);
		
		sv = (ScrollView) view.findViewById(R.id.sv);
		sv.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		// Stays hidden until addContent runs, so a failed first load leaves only the preloader
		// area.
		sv.setVisibility(View.GONE);
		this.preloader = (RelativeLayout) view.findViewById(R.id.preloader);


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
		// Blank until a load fills them, and they stay blank if the answer holds no match.
		team1.setText("");
		team2.setText("");
		mrc.setText("");
		score1.setText("");
		score0.setText("");
		score2.setText("");


		ImageButton btn_back = (ImageButton) this.findViewById(R.id.match_btn_back);
		btn_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				ma.removeLastLayout();
			}

		});


		// Loads once from the constructor. Without a network only a toast appears and the content
		// stays hidden, and this screen offers no way to retry.
		if(isNetworkConnected()){
			GetData getdata = new GetData();
			getdata.execute(new String[] { url });
		}else{
			Toast.makeText(c.getApplicationContext(), R.string.noInternetConnection, Toast.LENGTH_SHORT).show();
			preloader.setVisibility(View.GONE);
		}

	}

	/**
	 * Returns the list of match elements rather than the root, since only match data is shown
	 * here.
	 */
	public class GetData extends AsyncTask<String, Void, AsyncTaskResult<NodeList>> {
		@Override
		protected AsyncTaskResult<NodeList> doInBackground(String... params) {
			NodeList nodeList = null;
			HttpURLConnection conn = null;

			try {


				URL url = new URL(params[0]);
				conn = (HttpURLConnection) url.openConnection();
				// A non-200 answer returns a result with a null list and no error, which makes
				// addContent reveal the blank fields.
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
					InputStream is = conn.getInputStream();
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Coalescing merges CDATA into the adjacent text, so gi reads the whole
					// article as a single first child.
					dbf.setCoalescing(true);
					// do not resolve external entities; parsers without these features are used as they are
					try {
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (ParserConfigurationException ignored) {
					}
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document document = db.parse(is);
					Element element = document.getDocumentElement();
					// Searched over the whole document, so nested match elements are included too.
					nodeList = element.getElementsByTagName("match");
					return new AsyncTaskResult<NodeList>(nodeList);
				}else{
					ma.showToast(R.string.connectionError);
				}

			} catch (Exception e) {

				// Parse, network and URL failures all become an error result.
				return new AsyncTaskResult<NodeList>(e);
			} finally {
				if (conn != null) conn.disconnect();
			}

			return new AsyncTaskResult<NodeList>(nodeList);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<NodeList> nodeList) {
			// On error only the preloader is hidden; the scroll view stays gone.
			if (nodeList.getError() != null) {
				Toast.makeText(c.getApplicationContext(), R.string.canNotConectToHost, Toast.LENGTH_SHORT).show();
				preloader.setVisibility(View.GONE);
			} else if (!isCancelled()) {
				addContent(nodeList.getResult());


			}
		}


	}
	public void addContent(NodeList nodeList)
	{
		int i;
		// The content is revealed even when the list is null or empty, leaving the blanked header
		// and article as they are.
		preloader.setVisibility(View.GONE);
		sv.setVisibility(View.VISIBLE);
		
		
		
		if(nodeList!=null && nodeList.getLength()>0){
			
			
			// Each match overwrites the same views, so the last match element is the one shown.
			for (i = 0; i < nodeList.getLength(); i++) {
			Element entry = (Element) nodeList.item(i);
			

			

			String _team1 = gi(entry,"team1");
			String _team1score = gi(entry,"team1score");
			String _team2 = gi(entry,"team2");
			String _team2score = gi(entry,"team2score");
			String _article = gi(entry,"article");
			
			// Both names take the smaller of team1's size and team2's new size; for example, 40 px
			// and 32 px leave both at 32 px.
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
			mrc.setText(Html.fromHtml(_article));
			
			
			}
		}
	}

	/**
	 * Returns the first child's value of the first descendant element with this name, or "" when
	 * the element is missing or empty; for example, <team2>Beta</team2> gives "Beta".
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

	public void update(int _w, int _h){

	}
	


	/**
	 * Returns true whenever an active network entry exists, whether or not it is connected.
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
	 * Multiplies by densityDpi / 160; for example, 10 dp at 480 dpi gives 30 px.
	 */
	public static float convertDpToPixel(float dp,Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi/160f);
		return px;
	}


	/**
	 * Divides by the same factor: 30 px at 480 dpi gives 10 dp.
	 */
	public static float convertPixelsToDp(float px,Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}



}
