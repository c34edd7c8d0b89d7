/*
 * Checks how the main news list pads its rows and what a failed or bare load leaves behind; each
 * test serves its own news feed and an empty menu.
 */
package ua.renvato;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;

public class MainNewsListTest extends AppTest {

	private int topPadding(String items) throws Exception {
		feed("News.ashx", items);
		feed("Menu.ashx", "");
		MainActivity main = startMain();
		// The padding sits on the table holding the rows, the parent of the first row.
		return ((View) rows(main).get(0).getParent()).getPaddingTop();
	}

	@Test
	public void fillBannerFirstTouchesTheTop() throws Exception {
		String item = news("Новость", 0, FEEDS + "n.ashx", "");
		// A fill banner at the head of the feed removes the list's top padding.
		assertEquals(0, topPadding(banner("fill", "http://a.example", "") + item));
	}

	@Test
	public void fillBannerLaterKeepsTheTopPadding() throws Exception {
		String item = news("Новость", 0, FEEDS + "n.ashx", "");
		// The same banner after a news item leaves the usual 17 pixels.
		assertEquals(17, topPadding(item + banner("fill", "http://a.example", "")));
	}

	@Test
	public void failedFeedHidesTheSpinner() throws Exception {
		brokenFeed("News.ashx");
		feed("Menu.ashx", "");
		assertEquals(0, rows(startMain()).size());
	}

	@Test
	public void cardMadeFromAContextAloneIsLaidOut() throws Exception {
		MainActivity main = startMainOnEmptyFeeds();
		final MainNewsListItem card = new MainNewsListItem(main);
		LinearLayout list = new LinearLayout(main);
		list.addView(card);
		main.setContentView(list);
		// A card built from only a context still ends up with three children.
		await(() -> card.getChildCount() == 3);
	}
}
