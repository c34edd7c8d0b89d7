/*
 * Checks the TV listing opened from the sub-menu. twoWeeks builds fourteen day elements from today
 * on, each with one 19:00 broadcast titled by its day offset, so a row's title tells which day is
 * shown. The screen opens on today, the calendar lists the fourteen days, and tapping one shows
 * that day's programme in the same view. Other tests cover a missing type, an empty channel and a
 * broken feed.
 */
package ua.renvato;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;

public class TvTest extends AppTest {

	private MainActivity main;
	/**
	 * today is in seconds, as the multiplications by 1000 into Date show, and is fixed once per
	 * test instance so every day date is based on the same value.
	 */
	private final long today = today();

	@Before
	public void start() throws Exception {
		main = startMainOnEmptyFeeds();
	}

	/** Two weeks of programmes from today on; each day's one broadcast is named by its offset. */
	private String twoWeeks(String type) {
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < 14; i++) {
			// Day i's date is today + i * 86400, e.g. i = 2 gives today + 172800; the L suffix
			// keeps the product in long arithmetic.
			days.append("<day date=\"").append(today + i * 86400L).append("\"><item><time>19:00</time>").append(type)
					.append("<title>День ").append(i).append("</title><channel>http://news-portal.example/img/pic.png</channel></item></day>");
		}
		return days.toString();
	}

	@Test
	public void tvShowsTodaysProgrammeOutOfTwoWeeks() throws Exception {
		feed("TV.ashx", twoWeeks("<type>Футбол</type>"));
		View tv = openFromSubMenu(main, R.id.btn_submenu_tv);
		// The title date is formatted in the default zone, while the calendar check below formats
		// in UTC.
		assertEquals("ТВ на " + new SimpleDateFormat("dd.MM").format(new Date(today * 1000)), text(tv, R.id.title));
		ViewGroup table = (ViewGroup) tv.findViewById(R.id.table);
		// Each day holds one broadcast, so the screen showing only today gives exactly one row.
		assertEquals(1, table.getChildCount());
		assertEquals("19:00", text(table.getChildAt(0), R.id.time));
		assertEquals("Футбол", text(table.getChildAt(0), R.id.type));
		assertEquals("День 0", text(table.getChildAt(0), R.id.title));
	}

	@Test
	public void aBroadcastWithoutTypeHidesIt() throws Exception {
		feed("TV.ashx", twoWeeks(""));
		View row = ((ViewGroup) openFromSubMenu(main, R.id.btn_submenu_tv).findViewById(R.id.table)).getChildAt(0);
		assertEquals(View.GONE, row.findViewById(R.id.type).getVisibility());
	}

	@Test
	public void calendarTapShowsThatDaysProgramme() throws Exception {
		feed("TV.ashx", twoWeeks("<type>Футбол</type>"));
		View tv = openFromSubMenu(main, R.id.btn_submenu_tv);
		tv.findViewById(R.id.btn_calendar).performClick();
		final View calendar = top(main);
		await(() -> calendar.getX() == 0);
		ViewGroup days = (ViewGroup) calendar.findViewById(R.id.table);
		assertEquals(14, days.getChildCount());
		// Calendar labels are compared as UTC dates with Russian month names; the third label must
		// match today + 172800 s.
		SimpleDateFormat utc = new SimpleDateFormat("dd MMMM yyyy", new Locale("ru"));
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(utc.format(new Date((today + 2 * 86400L) * 1000)), text(days.getChildAt(2), R.id.txt));
		days.getChildAt(2).performClick();
		// Tapping a day brings back the same tv view instance, which is why tv is reused below
		// instead of looking the screen up again.
		await(() -> top(main) == tv);
		// "День 2" shows that the table was rebuilt for the tapped date, not left on today's
		// programme.
		assertEquals("День 2", text(((ViewGroup) tv.findViewById(R.id.table)).getChildAt(0), R.id.title));
	}

	@Test
	public void aBroadcastWithAnEmptyChannelIsListed() throws Exception {
		// A single day for today, with no type element and an empty channel, still has to give a
		// listed row.
		feed("TV.ashx", "<day date=\"" + today + "\"><item><time>19:00</time><title>Обзор</title><channel></channel></item></day>");
		View row = ((ViewGroup) openFromSubMenu(main, R.id.btn_submenu_tv).findViewById(R.id.table)).getChildAt(0);
		assertEquals("Обзор", text(row, R.id.title));
	}

	@Test
	public void aFailedListingHidesTheSpinner() throws Exception {
		brokenFeed("TV.ashx");
		// On a broken feed the sv view is expected to end up GONE.
		assertEquals(View.GONE, failed(main, "tv", FEEDS + "TV.ashx").findViewById(R.id.sv).getVisibility());
	}
}
