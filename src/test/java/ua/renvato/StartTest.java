/*
 * Runs the whole start path. SplashScreen shows a banner from a feed served as raw UTF-8 bytes,
 * then finishes, and the intent it started is handed to a new MainActivity whose news list is read
 * row by row. The default time zone is switched to Tokyo around this run and restored in finally,
 * so other tests keep theirs. The second test starts offline, finds a one-child menu and checks
 * screenWidth after a rotation.
 */
package ua.renvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	@Test
	public void splashShowsItsBannerThenMainActivityShowsTheNews() throws Exception {
		// The item also carries actual and background fields, but only the link is asserted,
		// through _link.
		serve("hnd/Android/Splash.ashx", ("<root><item actual=\"1\"><link>http://sports-portal.example/promo</link>"
				+ "<img>http://sports-portal.example/img/pic.png</img><background>188A19</background></item></root>")
				.getBytes(StandardCharsets.UTF_8));
		// The title's quote is escaped more than once, yet the card is expected to show plain
		// quote marks, so every level of escaping must be undone on the way to the screen.
		feed("News.ashx", banner("fill", "http://news-portal.example/promo", "http://news-portal.example/img/pic.png")
				+ news("Сборная &amp;amp;quot;в сборе&amp;amp;quot;", 86400, FEEDS + "news/1.ashx", "http://news-portal.example/img/pic.png")
				+ news("Без картинки", 1797327000, FEEDS + "news/2.ashx", ""));
		feed("Menu.ashx", "<item name=\"Новости\"><sub name=\"Сборная\" type=\"news\" url=\"x\"/></item>");
		TimeZone zone = TimeZone.getDefault();
		// 86400 s is 1970-01-02 00:00 UTC and 1797327000 s is 2026-12-15 09:30 UTC; the expected
		// strings match these UTC times, not Tokyo's nine hours later, so the Tokyo default shows
		// the dates do not follow the default zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
			await(() -> splash.findViewById(R.id.rootSplash).getVisibility() == View.VISIBLE);
			assertEquals("http://sports-portal.example/promo", splash._link);
			await(() -> splash.isFinishing());
			Intent next = shadowOf(splash).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

			final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			// Four rows are the counter pixel, the banner and two cards; waiting until the picture
			// card has three children keeps the date lookup at child 1 from running before the
			// picture is added.
			await(() -> rows(main).size() == 4 && ((ViewGroup) rows(main).get(2)).getChildCount() == 3);
			List<View> rows = rows(main);
			// A counter pixel, then the banner, then one card per news item; a card with a picture
			// holds it above its date and title.
			assertTrue(rows.get(1) instanceof NewsListBanner);
			assertEquals("http://news-portal.example/promo", ((NewsListBanner) rows.get(1)).getUrl());
			ViewGroup card = (ViewGroup) rows.get(2);
			assertEquals("02 ЯНВАРЯ 1970, 00:00", ((TextView) card.getChildAt(1)).getText().toString());
			assertEquals("Сборная \"в сборе\"", ((MainNewsListItem) card).getTitle());
			// The card without a picture has no image above its date, so its date is child 0.
			assertEquals("15 ДЕКАБРЯ 2026, 09:30", ((TextView) ((ViewGroup) rows.get(3)).getChildAt(0)).getText().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void offlineStartWithoutSideMenuTurnsTheScreen() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = launchMain();
		// With no network the menu holds only one child, so no expandable list is present.
		assertEquals(1, menu(main).getChildCount());
		rotate();
		// screenWidth is read after rotate, so it must be refreshed on the configuration change.
		assertEquals(470, main.screenWidth);
	}
}
