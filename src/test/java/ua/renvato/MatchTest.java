/*
 * Checks the match card, the live screen and the report and statistics screens against served
 * feeds. match builds a card feed with fixed teams, score and timestamp and takes the addresses
 * for its three buttons; live builds the feed the live, report and statistics screens share, with
 * a banner item, an HTML article and two event rows. Its online flag decides whether the live
 * screen reloads by itself.
 */
package ua.renvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;

public class MatchTest extends AppTest {

	private MainActivity main;

	@Before
	public void start() throws Exception {
		main = startMainOnEmptyFeeds();
	}

	static String match(String online, String statistics, String report) {
		// The fixed timestamp keeps the shown date independent of the test machine's clock.
		return "<match><date>1797327000</date><country>Англия</country><title>Премьер-лига, 15 тур</title>"
				+ "<team1>Арсенал</team1><team1logo>http://news-portal.example/img/pic.png</team1logo><team1score>2</team1score>"
				+ "<team2>Челси</team2><team2logo>http://news-portal.example/img/pic.png</team2logo><team2score>1</team2score>"
				+ "<online>" + online + "</online><statistics>" + statistics + "</statistics><report>" + report + "</report></match>";
	}

	static String live(String online, String score) {
		// Event rows carry ids 1 and 11; the tests expect an icon only for id 1.
		return "<item><position>center</position><link>http://ad.example</link><img width=\"300\" height=\"100\">"
				+ "http://news-portal.example/img/pic.png</img></item><match><team1>Арсенал</team1><team1score>" + score
				+ "</team1score><team2>Челси</team2><team2score>1</team2score><article><![CDATA[<b>Второй тайм</b>]]></article>"
				+ "<online>" + online + "</online><row id=\"1\"><time>12'</time><text>Гол!</text></row>"
				+ "<row id=\"11\"><time>40'</time><text>Перерыв</text></row></match>";
	}

	@Test
	public void matchCardShowsTheMatchAndItsLiveButtonOpensLive() throws Exception {
		feed("Match.ashx", match(FEEDS + "Live.ashx", FEEDS + "Stat.ashx", FEEDS + "Report.ashx"));
		feed("Live.ashx", live("0", "2"));
		View card = open(main, "match", FEEDS + "Match.ashx", R.id.match_sv);
		assertEquals("Англия", text(card, R.id.match_country));
		assertEquals("Премьер-лига, 15 тур", text(card, R.id.match_title));
		// The card formats the timestamp as a Russian day, month name and year.
		assertEquals("15 декабря 2026", text(card, R.id.match_date));
		assertEquals("Арсенал", text(card, R.id.team1));
		assertEquals("Челси", text(card, R.id.team2));
		assertEquals("2 : 1", text(card, R.id.score));
		// The live button opens the address given as online, here Live.ashx.
		card.findViewById(R.id.btn_online).performClick();
		await(() -> top(main) instanceof MatchOnlineItem && top(main).findViewById(R.id.sv).getVisibility() == View.VISIBLE);
	}

	@Test
	public void buttonsWithoutAnAddressAreHiddenAndTheNextTakesTheFirstBackground() throws Exception {
		// Empty online and statistics addresses hide those two buttons.
		feed("Match.ashx", match("", "", FEEDS + "Report.ashx"));
		View card = open(main, "match", FEEDS + "Match.ashx", R.id.match_sv);
		assertEquals(View.GONE, card.findViewById(R.id.btn_online).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.btn_stat).getVisibility());
		assertEquals(View.VISIBLE, card.findViewById(R.id.btn_report).getVisibility());
		// The report button, now the first one visible, takes the GradientDrawable background.
		assertTrue(card.findViewById(R.id.btn_report).getBackground() instanceof GradientDrawable);
	}

	@Test
	public void liveShowsTheMatchItsEventsAndLoadsAgainOnRefresh() throws Exception {
		feed("Live.ashx", live("0", "2"));
		final View live = open(main, "match_online", FEEDS + "Live.ashx", R.id.sv);
		assertEquals("Арсенал", text(live, R.id.team1));
		assertEquals("2", text(live, R.id.score1));
		assertEquals("Второй тайм", text(live, R.id.match_report_content));
		// The feed's banner item becomes a NewsListBanner inside the banner holder.
		assertTrue(((ViewGroup) live.findViewById(R.id.banner)).getChildAt(0) instanceof NewsListBanner);
		ViewGroup events = (ViewGroup) live.findViewById(R.id.table);
		assertEquals(2, events.getChildCount());
		// Events appear in feed order, one row each.
		assertEquals("Гол!", text(events.getChildAt(0), R.id.comment));
		ImageView goal = (ImageView) events.getChildAt(0).findViewById(R.id.ico);
		assertEquals(R.drawable.online_1, shadowOf(goal.getDrawable()).getCreatedFromResId());
		// Row id 11 gets no drawable at all.
		assertNull(((ImageView) events.getChildAt(1).findViewById(R.id.ico)).getDrawable());

		// Rewriting the feed and pressing refresh must show the new score.
		feed("Live.ashx", live("0", "3"));
		live.findViewById(R.id.match_btn_update).performClick();
		await(() -> text(live, R.id.score1).equals("3"));
	}

	@Test
	public void liveLoadsAgainByItselfOnlyWhileOnline() throws Exception {
		feed("Live.ashx", live("0", "2"));
		final View live = open(main, "match_online", FEEDS + "Live.ashx", R.id.sv);
		// The next load would read online="1", but the screen was loaded with "0".
		feed("Live.ashx", live("1", "3"));
		// Six seconds of uptime pass with no reload, so the score stays 2.
		final long later = SystemClock.uptimeMillis() + 6000;
		await(() -> SystemClock.uptimeMillis() > later);
		assertEquals("2", text(live, R.id.score1));

		// Once a manual reload reads online="1", the screen keeps reloading by itself and picks up
		// score 4 with no press.
		live.findViewById(R.id.match_btn_update).performClick();
		await(() -> text(live, R.id.score1).equals("3"));
		feed("Live.ashx", live("1", "4"));
		await(() -> text(live, R.id.score1).equals("4"));
	}

	@Test
	public void reportShowsTheMatchText() throws Exception {
		// Report and statistics read the same feed shape as live, here with an empty online
		// address.
		feed("Report.ashx", live("", "2"));
		View report = open(main, "match_report", FEEDS + "Report.ashx", R.id.sv);
		assertEquals("Челси", text(report, R.id.team2));
		assertEquals("2", text(report, R.id.score1));
		assertEquals("Второй тайм", text(report, R.id.match_report_content));
	}

	@Test
	public void statsShowTheMatchText() throws Exception {
		feed("Stat.ashx", live("", "2"));
		View stat = open(main, "match_stat", FEEDS + "Stat.ashx", R.id.sv);
		assertTrue(stat instanceof MatchStatItem);
		assertEquals("Челси", text(stat, R.id.team2));
		assertEquals("Второй тайм", text(stat, R.id.match_report_content));
	}

	@Test
	public void failedLoadsOfLiveReportAndStatsHideTheSpinner() throws Exception {
		brokenFeed("Live.ashx");
		for (String type : new String[] {"match_online", "match_report", "match_stat"}) {
			// Each type opens over the same broken feed and must leave its content hidden once the
			// spinner goes.
			assertEquals(View.GONE, failed(main, type, FEEDS + "Live.ashx").findViewById(R.id.sv).getVisibility());
		}
	}
}
