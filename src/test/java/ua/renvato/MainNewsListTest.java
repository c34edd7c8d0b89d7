package ua.renvato;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class MainNewsListTest extends AppTest {

	private int topPadding(String items) throws Exception {
		feed("News.ashx", items);
		feed("Menu.ashx", "");
		MainActivity main = startMain();
		return ((View) rows(main).get(0).getParent()).getPaddingTop();
	}

	@Test
	public void fillBannerFirstTouchesTheTop() throws Exception {
		String item = news("Новость", 0, FEEDS + "n.ashx", "");
		assertEquals(0, topPadding(banner("fill", "http://a.example", "") + item));
	}

	@Test
	public void fillBannerLaterKeepsTheTopPadding() throws Exception {
		String item = news("Новость", 0, FEEDS + "n.ashx", "");
		assertEquals(17, topPadding(item + banner("fill", "http://a.example", "")));
	}
}
