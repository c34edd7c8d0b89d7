/*
 * Drives the match centre, opened from the sub menu, and the team calendar, opened as a
 * match_calendar overlay, through served match feeds. day builds one day holding one league and
 * one match, and homes reduces a table to the home teams of its match rows, so assertions compare
 * short strings like "Первый;". Days are offset from today in whole 86400-second steps.
 */
package ua.renvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

public class MatchCenterTest extends AppTest {

	private MainActivity main;
	/**
	 * Set once per test so every day built in it shares the same midnight.
	 */
	private final long today = today();

	@Before
	public void start() throws Exception {
		main = startMainOnEmptyFeeds();
	}

	static String day(long date, String actual, String home) {
		// The match time equals the day's date, the score is always 2:1 and the match links to
		// Match.ashx; only date, actual and home team vary.
		return "<day date=\"" + date + "\" actual=\"" + actual + "\"><league title=\"Премьер-лига\" tour=\"15 тур\"><team><time>"
				+ date + "</time><team1>" + home + "</team1><team1score>2</team1score><team2>Челси</team2>"
				+ "<team2score>1</team2score><match>" + FEEDS + "Match.ashx</match></team></league></day>";
	}

	/** The home team of each match row in a table, in order. */
	static String homes(View screen, int tableId) {
		StringBuilder homes = new StringBuilder();
		ViewGroup table = (ViewGroup) screen.findViewById(tableId);
		for (int i = 0; i < table.getChildCount(); i++) {
			View row = table.getChildAt(i);
			if (row.findViewById(R.id.team1) != null) {
				// The row text reads "home - away "; the part before " - " is the home team, and
				// heading rows without team1 are skipped above.
				homes.append(text(row, R.id.team1).split(" - ")[0]).append(';');
			}
		}
		return homes.toString();
	}

	@Test
	public void matchCentreShowsTodayAndAMatchTapOpensItsCard() throws Exception {
		// Yesterday, today and tomorrow are served, so the screen must pick today rather than the
		// first day.
		feed("FootballMatches.ashx", day(today - 86400, "1", "Вчера") + day(today, "1", "Арсенал") + day(today + 86400, "0", "Завтра"));
		feed("Match.ashx", "<match><date>" + today + "</date><team1>Арсенал</team1></match>");
		View centre = openFromSubMenu(main, R.id.btn_submenu_matchi);
		assertTrue(centre instanceof MatchCenter);
		assertEquals("Матч-центр " + new SimpleDateFormat("dd.MM").format(new Date(today * 1000)), text(centre, R.id.headTitle));
		// Child 0 of the table is the league heading, child 1 its first match row.
		View head = ((ViewGroup) centre.findViewById(R.id.table)).getChildAt(0);
		assertEquals("Премьер-лига", text(head, R.id.leagueName));
		View row = ((ViewGroup) centre.findViewById(R.id.table)).getChildAt(1);
		assertEquals("Арсенал - Челси ", text(row, R.id.team1));
		assertEquals("2:1", text(row, R.id.score));

		row.performClick();
		await(() -> top(main) instanceof MatchItem && top(main).findViewById(R.id.match_sv).getVisibility() == View.VISIBLE);
	}

	@Test
	public void withoutTodayTheFirstDayIsShown() throws Exception {
		feed("FootballMatches.ashx", day(today - 3 * 86400, "1", "Первый") + day(today - 2 * 86400, "1", "Второй"));
		// With no day equal to today, the first served day is the one listed.
		assertEquals("Первый;", homes(openFromSubMenu(main, R.id.btn_submenu_matchi), R.id.table));
	}

	@Test
	public void calendarTapShowsThatDayAndClosesTheCalendar() throws Exception {
		feed("FootballMatches.ashx", day(today, "1", "Арсенал") + day(today + 86400, "0", "Завтра"));
		View centre = openFromSubMenu(main, R.id.btn_submenu_matchi);
		centre.findViewById(R.id.btn_calendar).performClick();
		final View calendar = top(main);
		await(() -> calendar.getX() == 0);
		ViewGroup days = (ViewGroup) calendar.findViewById(R.id.table);
		// One row per served day in feed order, the second labelled in Russian long-date form.
		assertEquals(2, days.getChildCount());
		assertEquals(new SimpleDateFormat("dd MMMM yyyy", new java.util.Locale("ru")).format(new Date((today + 86400) * 1000)),
				text(days.getChildAt(1), R.id.txt));
		// Tapping a day closes the calendar, leaving the centre on top with that day's matches.
		days.getChildAt(1).performClick();
		await(() -> top(main) == centre);
		assertEquals("Завтра;", homes(centre, R.id.table));
	}

	@Test
	public void teamCalendarSplitsPlayedAndComingMatches() throws Exception {
		// Here actual="1" days land under played matches in table1 and actual="0" days under
		// coming ones in table2.
		feed("TeamCalendar.ashx", day(today - 86400, "1", "Сыгран") + day(today + 86400, "0", "Будет"));
		View calendar = open(main, "match_calendar", FEEDS + "TeamCalendar.ashx", R.id.sv);
		assertEquals("Сыгран;", homes(calendar, R.id.table1));
		assertEquals("Будет;", homes(calendar, R.id.table2));

		// The feed is rewritten before the reload button is pressed, so the reload reads the new
		// file; with no coming day the upcoming heading hides.
		feed("TeamCalendar.ashx", day(today - 86400, "1", "Сыгран") + day(today, "1", "Сегодня"));
		calendar.findViewById(R.id.btn_calendar).performClick();
		await(() -> homes(calendar, R.id.table1).equals("Сыгран;Сегодня;"));
		assertEquals(View.GONE, calendar.findViewById(R.id.upcomingMatchTitleWrap).getVisibility());
		assertEquals(View.VISIBLE, calendar.findViewById(R.id.lastMatchTitleWrap).getVisibility());
	}

	@Test
	public void teamCalendarWithNoPlayedMatchHidesThatHeading() throws Exception {
		feed("TeamCalendar.ashx", day(today + 86400, "0", "Будет"));
		View calendar = open(main, "match_calendar", FEEDS + "TeamCalendar.ashx", R.id.sv);
		assertEquals(View.GONE, calendar.findViewById(R.id.lastMatchTitleWrap).getVisibility());
		assertEquals(View.VISIBLE, calendar.findViewById(R.id.upcomingMatchTitleWrap).getVisibility());
	}

	@Test
	public void aMatchNotYetPlayedIsListedWithoutScoreOrTap() throws Exception {
		// Empty scores and an empty match link mark a match not yet played.
		String coming = "<day date=\"" + today + "\" actual=\"0\"><league title=\"Премьер-лига\" tour=\"16 тур\"><team><time>"
				+ today + "</time><team1>Арсенал</team1><team1score/><team2>Челси</team2><team2score/><match/></team></league></day>";
		feed("FootballMatches.ashx", coming);
		feed("TeamCalendar.ashx", coming);
		for (View screen : new View[] {openFromSubMenu(main, R.id.btn_submenu_matchi),
				open(main, "match_calendar", FEEDS + "TeamCalendar.ashx", R.id.sv)}) {
			// The centre lists the day in table, the calendar lists it as coming in table2; child
			// 1 is the match row in both.
			View row = ((ViewGroup) screen.findViewById(screen instanceof MatchCenter ? R.id.table : R.id.table2)).getChildAt(1);
			assertEquals("Арсенал - Челси ", text(row, R.id.team1));
			assertEquals(":", text(row, R.id.score));
			assertFalse(row.hasOnClickListeners());
		}
	}

	@Test
	public void failedLoadsHideTheSpinner() throws Exception {
		brokenFeed("FootballMatches.ashx");
		failed(main, "match_center", FEEDS + "FootballMatches.ashx");
		feed("TeamCalendar.ashx", day(today, "1", "Арсенал"));
		final View calendar = open(main, "match_calendar", FEEDS + "TeamCalendar.ashx", R.id.sv);
		brokenFeed("TeamCalendar.ashx");
		calendar.findViewById(R.id.btn_calendar).performClick();
		// Checked right after the click: the spinner shows at once, then the failed reload hides
		// it.
		assertEquals(View.VISIBLE, calendar.findViewById(R.id.preloader).getVisibility());
		await(() -> calendar.findViewById(R.id.preloader).getVisibility() == View.GONE);
	}
}
