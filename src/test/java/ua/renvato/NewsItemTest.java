/*
 * Checks the news article screen: its content, banners and share menu, and the offline and failed
 * cases. article builds an article feed around a 640×360 picture and any banner elements; banner
 * builds one 300×150 banner for a given position.
 */
package ua.renvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class NewsItemTest extends AppTest {

	static final String PIC = "http://news-portal.example/img/pic.png";

	static String article(String banners) {
		return "<item><link>http://news-portal.example/news/1</link><category>Сборная</category><date>1797327000</date>"
				+ "<title>Состав на матч</title><article><![CDATA[<p>Текст статьи</p>]]></article>"
				+ "<img width=\"640\" height=\"360\">" + PIC + "</img>" + banners + "</item>";
	}

	static String banner(String position, String link) {
		return "<banner><position>" + position + "</position><link>" + link + "</link>"
				+ "<img width=\"300\" height=\"150\">" + PIC + "</img></banner>";
	}

	@Test
	public void cardTapOpensTheArticle() throws Exception {
		feed("News.ashx", news("Состав на матч", 1797327000, FEEDS + "news/1.ashx", ""));
		feed("Menu.ashx", "");
		feed("news/1.ashx", article(banner("top", "http://top.example") + banner("bottom", "http://bottom.example")));
		final MainActivity main = startMain();
		// Two children mean the card has finished building before it is tapped.
		await(() -> ((MainNewsListItem) rows(main).get(0)).getChildCount() == 2);
		// As over a real network, the article arrives after its screen is laid out.
		PausedExecutorService downloads = new PausedExecutorService();
		// Downloads now wait in a paused executor, so the article cannot arrive before the screen
		// has a width.
		ShadowPausedAsyncTask.overrideExecutor(downloads);
		rows(main).get(0).performClick();
		await(() -> top(main) instanceof NewsItem && top(main).getWidth() > 0);
		// Releases the held download only after layout, the order a slow network gives.
		downloads.runAll();
		await(() -> top(main).findViewById(R.id.sv).getVisibility() == View.VISIBLE);
		View item = top(main);
		assertEquals("Состав на матч", text(item, R.id.title));
		// The category is shown upper-cased.
		assertEquals("СБОРНАЯ", text(item, R.id.country));
		assertEquals("15 декабря 2026, 09:30", text(item, R.id.date));
		// The article HTML reaches the WebView through loadDataWithBaseURL.
		assertTrue(shadowOf((WebView) item.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data.contains("<p>Текст статьи</p>"));
		ImageView im = (ImageView) item.findViewById(R.id.im);
		// The picture height follows its 640×360 ratio at the screen's actual width.
		assertEquals((int) (360f / 640f * item.getWidth()), im.getLayoutParams().height);

		item.findViewById(R.id.banner_bottom).performClick();
		// A banner tap opens its link in another activity.
		assertEquals("http://bottom.example", shadowOf(main).getNextStartedActivity().getDataString());

		item.findViewById(R.id.match_btn_share).performClick();
		PopupMenu share = ShadowPopupMenu.getLatestPopupMenu();
		// The second share item opens a share address carrying the article link percent-encoded.
		shadowOf(share).getOnMenuItemClickListener().onMenuItemClick(share.getMenu().getItem(1));
		assertEquals("http://vk.com/share.php?url=http%3A%2F%2Fnews-portal.example%2Fnews%2F1",
				shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void aBottomBannerAloneLeavesTheTopOneHidden() throws Exception {
		feed("news/1.ashx", article(banner("bottom", "http://bottom.example")));
		MainActivity main = startMainOnEmptyFeeds();
		View item = open(main, "news", FEEDS + "news/1.ashx", R.id.sv);
		// Each banner holder shows only when the feed has a banner for its position.
		assertEquals(View.GONE, item.findViewById(R.id.banner_top).getVisibility());
		assertEquals(View.VISIBLE, item.findViewById(R.id.banner_bottom).getVisibility());
	}

	@Test
	public void offlineShowsNoArticle() throws Exception {
		MainActivity main = startMainOnEmptyFeeds();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.addNewLayout("news", FEEDS + "news/1.ashx");
		// No await: the offline check runs inside addNewLayout itself, hiding both views and
		// showing the toast at once.
		assertEquals(View.GONE, top(main).findViewById(R.id.preloader).getVisibility());
		assertEquals(View.GONE, top(main).findViewById(R.id.sv).getVisibility());
		assertEquals(main.getString(R.string.noInternetConnection), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedArticleHidesTheSpinner() throws Exception {
		brokenFeed("news/1.ashx");
		MainActivity main = startMainOnEmptyFeeds();
		// A broken article leaves the content hidden once the spinner goes.
		assertEquals(View.GONE, failed(main, "news", FEEDS + "news/1.ashx").findViewById(R.id.sv).getVisibility());
	}
}
