/*
 * Shows a standings table downloaded as XML: the constructor inflates the layout, styles the
 * header and, when a network is available, starts GetData on the given URL. GetData fetches and
 * parses the document off the UI thread and wraps either every item element or the exception in an
 * AsyncTaskResult. onPostExecute hands the list to addContent, which swaps the preloader for the
 * scroll view and appends one row per item, with a category title row whenever the category
 * changes. The back button asks MainActivity to remove the top layout.
 */
package ua.renvato;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TableItem extends RelativeLayout {
	private View view;
	public Context c;
	private String url;
	public MainActivity ma;
	private ScrollView sv;
	private RelativeLayout preloader;
	public TableLayout table;
	/**
	 * Category of the last title row added. It starts empty so the first non-empty category always
	 * gets a title, and it persists across addContent calls.
	 */
	private String cat = "";

	Typeface typeface;
	Typeface typeface_reg;

	public TableItem(MainActivity _ma, String _url) {
		super(_ma.getApplicationContext());
		c = _ma.getApplicationContext();
		ma = _ma;
		url = _url;

		setBackgroundColor(Color.WHITE);

		LayoutInflater inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, then added with explicit MATCH_PARENT params so it fills this
		// view.
		view = inflater.inflate(R.layout.table, null);

		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		sv = (ScrollView) view.findViewById(R.id.sv);
		sv.setOverScrollMode(OVER_SCROLL_NEVER);
		// Hidden until addContent runs, so only the preloader shows while the download is pending.
		sv.setVisibility(GONE);

		preloader = (RelativeLayout) view.findViewById(R.id.preloader);

		table = (TableLayout) view.findViewById(R.id.table);
		
		FrameLayout head = (FrameLayout) view
				.findViewById(R.id.match_header);
		head.setClickable(true);
		
		typeface = Typeface.createFromAsset(c.getAssets(),
				"fonts/roboto_light.ttf");
		typeface_reg = Typeface.createFromAsset(c.getAssets(),
				"fonts/roboto_regular.ttf");

		TextView h0 = (TextView) view.findViewById(R.id.h0);
		TextView h1 = (TextView) view.findViewById(R.id.h1);
		TextView h2 = (TextView) view.findViewById(R.id.h2);
		TextView h3 = (TextView) view.findViewById(R.id.h3);
		TextView h4 = (TextView) view.findViewById(R.id.h4);
		TextView h5 = (TextView) view.findViewById(R.id.h5);
		TextView h6 = (TextView) view.findViewById(R.id.h6);
		TextView h7 = (TextView) view.findViewById(R.id.h7);
		TextView h8 = (TextView) view.findViewById(R.id.h8);
		TextView h9 = (TextView) view.findViewById(R.id.h9);

		// Header cells use the regular face, while data rows get the light one in addContent.
		h0.setTypeface(typeface_reg);
		h1.setTypeface(typeface_reg);
		h2.setTypeface(typeface_reg);
		h3.setTypeface(typeface_reg);
		h4.setTypeface(typeface_reg);
		h5.setTypeface(typeface_reg);
		h6.setTypeface(typeface_reg);
		h7.setTypeface(typeface_reg);
		h8.setTypeface(typeface_reg);
		h9.setTypeface(typeface_reg);
		
		// Looked up on this layout rather than on view; the search still reaches the button
		// because view was added as a child above.
		ImageButton btn_back = (ImageButton) findViewById(R.id.match_btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ma.removeLastLayout();
			}
		});

		// With no active network nothing is fetched: a toast is shown and the preloader hidden,
		// leaving the scroll view gone and the table empty.
		if (isNetworkConnected()) {
			GetData getdata = new GetData();
			getdata.execute(new String[] { url });
		} else {
			Toast.makeText(this.c.getApplicationContext(),
					R.string.noInternetConnection, Toast.LENGTH_SHORT)
					.show();
			preloader.setVisibility(GONE);
		}
	}

	public void update(int _w, int _h) {

	}

	/**
	 * Returns true whenever the system reports any active network; a null NetworkInfo means none.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null);
	}

	public void addContent(NodeList nodeList) {
		// Runs for every delivered result, including a null list from a non-OK response, so the
		// spinner is always replaced by the scroll view, possibly with no rows.
		preloader.setVisibility(GONE);
		sv.setVisibility(VISIBLE);
		if (nodeList != null && nodeList.getLength() > 0) {

			for (int i = 0; i < nodeList.getLength(); i++) {
				// Each item must contain all eleven tags below. getElementsByTagName searches all
				// descendants and item(0) takes the first match; a missing tag leaves null for the
				// getTextContent call.
				Element entry = (Element) nodeList.item(i);

				Element _titleE = (Element) entry
						.getElementsByTagName("title").item(0);

				Element _positionE = (Element) entry.getElementsByTagName(
						"position").item(0);

				Element _gamesE = (Element) entry.getElementsByTagName("games")
						.item(0);

				Element _winsE = (Element) entry.getElementsByTagName("wins")
						.item(0);

				Element _lossE = (Element) entry.getElementsByTagName("loss")
						.item(0);

				Element _deadheatE = (Element) entry.getElementsByTagName(
						"deadheat").item(0);

				Element _scoredE = (Element) entry
						.getElementsByTagName("scored").item(0);

				Element _missedE = (Element) entry
						.getElementsByTagName("missed").item(0);

				Element _differenceE = (Element) entry.getElementsByTagName(
						"difference").item(0);

				Element _pointsE = (Element) entry.getElementsByTagName(
						"points").item(0);

				Element _categoryE = (Element) entry.getElementsByTagName(
						"category").item(0);

				// An empty element gives "".
				String _title = _titleE.getTextContent();
				String _position = _positionE.getTextContent();
				String _games = _gamesE.getTextContent();
				String _wins = _winsE.getTextContent();
				String _loss = _lossE.getTextContent();
				String _deadheat = _deadheatE.getTextContent();
				String _scored = _scoredE.getTextContent();
				String _missed = _missedE.getTextContent();
				String _difference = _differenceE.getTextContent();
				String _points = _pointsE.getTextContent();
				String _category = _categoryE.getTextContent();

				System.out.println("### _category: "+_category);
				
				// a new category starts: add a title row before its entries
				if (!cat.equals(_category) && !_category.equals("")) {

					LayoutInflater inflater = (LayoutInflater) c
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View tableRowTitle = inflater.inflate(R.layout.table_item_title, null);
					
					table.addView(tableRowTitle);
					
					TextView title = (TextView) tableRowTitle.findViewById(R.id.title);
					// Updating cat here means later rows of the same category add no title. For
					// categories A, A, empty, A, B the titles are A before the first row and B
					// before the last; the empty one keeps cat at A, so the next A adds nothing.
					cat = _category;
					title.setText(_category);	
				}
				

				LayoutInflater inflater = (LayoutInflater) c
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Each entry gets its own inflated row, appended in document order after any title
				// row just added.
				View tableRow = inflater.inflate(R.layout.table_item, null);

				table.addView(tableRow);

				TextView h0 = (TextView) tableRow.findViewById(R.id.h0);
				TextView h1 = (TextView) tableRow.findViewById(R.id.h1);
				TextView h2 = (TextView) tableRow.findViewById(R.id.h2);
				TextView h3 = (TextView) tableRow.findViewById(R.id.h3);
				TextView h4 = (TextView) tableRow.findViewById(R.id.h4);
				TextView h5 = (TextView) tableRow.findViewById(R.id.h5);
				TextView h6 = (TextView) tableRow.findViewById(R.id.h6);
				TextView h7 = (TextView) tableRow.findViewById(R.id.h7);
				TextView h8 = (TextView) tableRow.findViewById(R.id.h8);
				TextView h9 = (TextView) tableRow.findViewById(R.id.h9);

				h0.setTypeface(typeface);
				h1.setTypeface(typeface);
				h2.setTypeface(typeface);
				h3.setTypeface(typeface);
				h4.setTypeface(typeface);
				h5.setTypeface(typeface);
				h6.setTypeface(typeface);
				h7.setTypeface(typeface);
				h8.setTypeface(typeface);
				h9.setTypeface(typeface);

				// Cells run position, title, games, wins, loss, deadheat, scored, missed,
				// difference, points, matching the header cells h0 to h9.
				h0.setText(_position);
				h1.setText(_title);

				h2.setText(_games);
				h3.setText(_wins);
				h4.setText(_loss);
				h5.setText(_deadheat);
				h6.setText(_scored);
				h7.setText(_missed);
				h8.setText(_difference);
				h9.setText(_points);
			}
		}
	}

	/**
	 * Downloads the URL passed to execute and yields the item elements. Errors travel inside the
	 * result rather than being thrown, so onPostExecute decides what the user sees.
	 */
	public class GetData extends
			AsyncTask<String, Void, AsyncTaskResult<NodeList>> {
		@Override
		protected AsyncTaskResult<NodeList> doInBackground(String... params) {
			NodeList nodeList = null;
			HttpURLConnection conn = null;
			try {

				URL url = new URL(params[0]);
				conn = (HttpURLConnection) url
						.openConnection();
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = conn.getInputStream();
					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					// Coalescing merges CDATA sections into adjacent text, so getTextContent
					// returns each value as one string.
					dbf.setCoalescing(true);
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document document = db.parse(is);
					Element element = document.getDocumentElement();

					// Collects item elements at any depth under the root, in document order. The
					// list stays usable after disconnect because the whole document has already
					// been parsed.
					nodeList = element.getElementsByTagName("item");

					return new AsyncTaskResult<NodeList>(nodeList);

				} else {
					// A non-OK status falls through to the final return, delivering a null list
					// with no error.
					ma.showToast(R.string.connectionError);
				}
			} catch (Exception e) {
				// Any failure, from a malformed URL through I/O to an XML parse error, becomes the
				// result's error.
				return new AsyncTaskResult<NodeList>(e);
			} finally {
				// Runs on every path, including both returns inside the try, so the connection is
				// always released.
				if (conn != null) conn.disconnect();
			}
			return new AsyncTaskResult<NodeList>(nodeList);

		}

		@Override
		protected void onPostExecute(AsyncTaskResult<NodeList> nodeList) {
			// On error the preloader is hidden but the scroll view stays gone, so no table
			// appears.
			if (nodeList.getError() != null) {
				Toast.makeText(
						TableItem.this.c.getApplicationContext(),
						R.string.canNotConectToHost, Toast.LENGTH_SHORT)
						.show();
				preloader.setVisibility(GONE);
			} else if (!isCancelled()) {
				addContent(nodeList.getResult());
			}
		}
	}
}
