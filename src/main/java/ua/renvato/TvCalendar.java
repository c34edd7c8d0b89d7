/*
 * Shows a TV schedule screen that also serves as a date picker. On construction, init finds the
 * first open TvItem among MainActivity's layouts and lists its dates as rows; tapping one makes
 * that TvItem show the chosen day and closes this screen. Separately, addContent caches a NodeList
 * of dated entries, and showForDate replaces the table with one TvItemRow per programme of a given
 * day, loading each channel image through the shared ImageLoader. Dates are epoch seconds
 * throughout and are multiplied by 1000 before formatting.
 */
package ua.renvato;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TvCalendar extends RelativeLayout {

	public int cWidth = 0;
	public int cHeight = 0;
	public Context c;

	private TextView head;
	private TextView date;
	private TextView title;
	private TextView headTitle;

	private ImageButton btn_back;

	Typeface typeface;
	Typeface typeface_reg;

	private LinearLayout content;
	private TableLayout table;

	private ScrollView sv;
	private ScrollView sc;

	private RelativeLayout preloader;

	public ArrayList<Long> dateList;
	public TvItem tempTvItem;
	/**
	 * Set by addContent and read by showForDate, which therefore needs addContent to have run
	 * first.
	 */
	public NodeList nodeListCache;
	public Long dateCurent;

	private int year;
	private int month;
	private int day;

	private SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy",
			new Locale("ru"));
	private SimpleDateFormat sdf_t = new SimpleDateFormat("dd.MM");

	public MainActivity ma;

	public TvCalendar(MainActivity _ma) {
		super(_ma.getApplicationContext());

		ma = _ma;
		c = _ma.getApplicationContext();
		
		// UTC formatting makes an epoch-second date show the same day on any device; for example,
		// 86400 formats with sdf_t as 02.01.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		sdf_t.setTimeZone(TimeZone.getTimeZone("UTC"));

		typeface = Typeface.createFromAsset(c.getAssets(),
				"fonts/roboto_light.ttf");
		typeface_reg = Typeface.createFromAsset(c.getAssets(),
				"fonts/roboto_regular.ttf");

		LayoutInflater inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.calendar, null);
		this.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		content = (LinearLayout) view.findViewById(R.id.match_center_content);

		sv = (ScrollView) view.findViewById(R.id.sv);
		sv.setOverScrollMode(OVER_SCROLL_NEVER);

		preloader = (RelativeLayout) view.findViewById(R.id.preloader);
		// Hidden from the start, since init builds the date rows synchronously.
		preloader.setVisibility(GONE);

		headTitle = (TextView) view.findViewById(R.id.headTitle);
		headTitle.setText(getResources().getString(R.string.titleTv));
		headTitle.setTypeface(typeface_reg);

		table = (TableLayout) view.findViewById(R.id.table);
		table.removeAllViews();

		title = (TextView) view.findViewById(R.id.title);

		title.setTypeface(typeface);

		btn_back = (ImageButton) view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ma.removeLastLayout();
			}
		});

		init();
	}

	public void update(int _w, int _h) {

	}

	private void init() {

		Calendar cl = Calendar.getInstance();
		year = cl.get(Calendar.YEAR);
		month = cl.get(Calendar.MONTH);
		day = cl.get(Calendar.DAY_OF_MONTH);

		// list the dates of the first open TvItem layout
		for (int i = 0; i < ma.layout.size(); i++) {
			FrameLayout tmp = ma.layout.get(i);
			// Only child 0 of each FrameLayout is checked, by simple class name. The break after
			// the first match means later TvItem layouts are ignored, and with none the table
			// stays empty.
			if (tmp.getChildAt(0).getClass().getSimpleName()
					.equals("TvItem")) {

				tempTvItem = (TvItem) tmp.getChildAt(0);

				int s1 = tempTvItem.dateList.size();
				for (int k = 0; k < s1; k++) {

					LayoutInflater inflater = (LayoutInflater) c
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View tableRow = inflater.inflate(R.layout.calendar_item,
							null);

					table.addView(tableRow);

					TextView txt = (TextView) tableRow.findViewById(R.id.txt);
					TextView date = (TextView) tableRow
							.findViewById(R.id.date);

					// The visible text is the Russian-locale date; dateList holds seconds, hence
					// the factor 1000.
					txt.setText(sdf.format(tempTvItem.dateList.get(k) * 1000));
					// The raw seconds are stored as text in the date view, so the click handler
					// reads them back from the tapped row instead of capturing k.
					date.setText("" + String.valueOf(tempTvItem.dateList.get(k)));

					tableRow.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							TextView date = (TextView) view
									.findViewById(R.id.date);
							// Parses the stored seconds; the text must be exactly the plain
							// decimal number set above.
							Long l = Long.valueOf((String) date.getText());
							tempTvItem.showForDate(l);
							// The TvItem is given the date before this calendar layout is removed.
							ma.removeLastLayout();
						}
					});
				}
				break;
			}
		}
	}

	public void addContent(NodeList nodeList) {
		Date curr_d = new Date();
		curr_d.setHours(0);
		curr_d.setMinutes(0);
		curr_d.setSeconds(0);
		// Midnight of the current day in device time, in seconds; the milliseconds left over from
		// new Date are dropped by the integer division.
		dateCurent = curr_d.getTime() / 1000;

		// Cached before the emptiness check, so a later showForDate iterates over whatever list
		// was last given.
		nodeListCache = nodeList;

		if (nodeList != null && nodeList.getLength() > 0) {

			ArrayList<Long> dateList = new ArrayList<Long>();

			for (int i = 0; i < nodeList.getLength(); i++) {
				Element entry = (Element) nodeList.item(i);
				Long date = Long.parseLong(entry.getAttribute("date"));

				dateList.add(date);
			}

			// The first entry's date is shown initially; with a null or empty list the table is
			// not redrawn.
			showForDate(dateList.get(0));

		}
	}

	public void showForDate(Long d) {
		System.out.println(d + " : " + sdf.format(d * 1000));

		title.setText(getResources().getString(R.string.titleTvOn)+" "+sdf_t.format(d * 1000));

		// Clears everything, including the date rows from init, before adding the day's programme.
		table.removeAllViews();
		// Images are cached on disk, scaled exactly to the image view, and faded in over 400 ms.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new FadeInBitmapDisplayer(400))
				.build();

		// Column 1 may shrink when a row is too wide, while all columns stretch to fill spare
		// width.
		table.setColumnShrinkable(1, true);
		table.setStretchAllColumns(true);

		for (int i = 0; i < nodeListCache.getLength(); i++) {

			Element entry = (Element) nodeListCache.item(i);

			Long date = Long.parseLong(entry.getAttribute("date"));

			// Long.equals compares values; every entry with this date contributes its items, in
			// document order.
			if (d.equals(date)) {

				// Nested item elements hold the programme; each must contain time, type, title and
				// channel.
				NodeList nodeListSub = entry.getElementsByTagName("item");

				for (int k = 0; k < nodeListSub.getLength(); k++) {
					Element entrySub = (Element) nodeListSub.item(k);

					Element _timeE = (Element) entrySub.getElementsByTagName(
							"time").item(0);
					String _time = _timeE.getTextContent();

					Element _typeE = (Element) entrySub.getElementsByTagName(
							"type").item(0);
					String _type = _typeE.getTextContent();

					Element _titleE = (Element) entrySub.getElementsByTagName(
							"title").item(0);
					String _title = _titleE.getTextContent();

					Element _channelE = (Element) entrySub.getElementsByTagName(
							"channel").item(0);
					String _channel = _channelE.getTextContent();

					TvItemRow tir = new TvItemRow(ma);
					tir.setPrarms(_time, _type, _title);

					table.addView(tir,
							new LayoutParams(LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT));

					// The channel text is used as the image URL for the row's image view.
					ImageLoader.getInstance().displayImage(_channel,
							tir.getImage(), options);

				}

			}

		}
	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// At 160 dpi one dp equals one pixel; at densityDpi 320, 10 dp gives 20 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Inverse of convertDpToPixel: at densityDpi 320, 20 px gives 10 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

}
