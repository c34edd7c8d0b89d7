/*
 * Checks the sub menu, the back button and screen rotation, with one served news item whose
 * article has a top banner. subMenuIcon reads which drawable resource btn_left shows, which the
 * tests use to tell open from closed.
 */
package ua.renvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;

public class NavigationTest extends AppTest {

	private MainActivity main;

	@Before
	public void start() throws Exception {
		feed("News.ashx", news("Новость", 0, FEEDS + "news/1.ashx", ""));
		feed("Menu.ashx", "");
		feed("news/1.ashx", NewsItemTest.article(NewsItemTest.banner("top", "http://top.example")));
		main = startMain();
	}

	private int subMenuIcon() {
		return shadowOf(((ImageButton) main.findViewById(R.id.btn_left)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void subMenuNewsButtonShowsTheMainNewsAgain() throws Exception {
		open(main, "news", FEEDS + "news/1.ashx", R.id.sv);
		main.findViewById(R.id.btn_left).performClick();
		final View subMenu = main.findViewById(R.id.subMenuLayout);
		final int height = (int) main.getResources().getDimension(R.dimen.height_menu);
		// Fully open means a top margin equal to the menu height dimension.
		await(() -> ((RelativeLayout.LayoutParams) subMenu.getLayoutParams()).topMargin == height);
		assertEquals(R.drawable.ico_submenu_open, subMenuIcon());

		main.findViewById(R.id.btn_submenu_news).performClick();
		// The news button slides the sub menu back to margin 0, closes every overlay and shows the
		// main list again.
		await(() -> ((RelativeLayout.LayoutParams) subMenu.getLayoutParams()).topMargin == 0 && rows(main).size() == 1);
		assertEquals(R.drawable.ico_submenu_close, subMenuIcon());
		assertTrue(main.layout.isEmpty());
		assertTrue(rows(main).get(0) instanceof MainNewsListItem);
	}

	@Test
	public void backClosesTheTopScreenThenTheApp() throws Exception {
		final View item = open(main, "news", FEEDS + "news/1.ashx", R.id.sv);
		main.onBackPressed();
		// The overlay's wrapper is detached once its close ends.
		await(() -> item.getParent().getParent() == null);
		assertTrue(main.layout.isEmpty());
		assertTrue(!main.isFinishing());
		main.onBackPressed();
		// With no overlay left, back finishes the activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void backTwiceQuicklyClosesBothScreens() throws Exception {
		final View first = (View) open(main, "news", FEEDS + "news/1.ashx", R.id.sv).getParent();
		final View second = (View) open(main, "news", FEEDS + "news/1.ashx", R.id.sv).getParent();
		main.onBackPressed();
		// Two presses before any close animation ends must still remove both wrappers.
		main.onBackPressed();
		await(() -> first.getParent() == null && second.getParent() == null);
		assertTrue(main.layout.isEmpty());
	}

	@Test
	public void rotationPlacesTheMenuAndResizesTheArticle() throws Exception {
		View item = open(main, "news", FEEDS + "news/1.ashx", R.id.sv);
		rotate();
		assertEquals(470, main.screenWidth);
		// Under the landscape qualifiers the width reads 470 and the side menu sits at that x, the
		// right edge.
		assertEquals(470f, main.findViewById(R.id.sideMenuLayout).getX(), 0f);
		ImageView im = (ImageView) item.findViewById(R.id.im);
		assertEquals(470, im.getLayoutParams().width);
		// The article image keeps its 640×360 ratio at the new width: 360/640×470 truncates to
		// 264; the top banner follows 300×150, giving 235.
		assertEquals((int) (360f / 640f * 470), im.getLayoutParams().height);
		assertEquals((int) (150f / 300f * 470), item.findViewById(R.id.banner_top).getLayoutParams().height);
	}

	@Test
	public void rotationPassesOverAScreenOfUnknownType() throws Exception {
		// "video" matches no known screen type, yet rotation must still update the width.
		main.addNewLayout("video", FEEDS + "video.ashx");
		final View screen = main.layout.get(0);
		await(() -> screen.getX() == 0);
		rotate();
		assertEquals(470, main.screenWidth);
	}
}
