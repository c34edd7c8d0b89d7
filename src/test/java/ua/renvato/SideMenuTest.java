/*
 * Drives MainActivity's side menu, which is built from a two-group menu feed. Setup feeds the news
 * and menu documents, starts the activity, takes the expandable list's adapter and slides the menu
 * open. Each test then renders adapter rows itself, taps one and waits for the menu to slide shut
 * before checking the screen it opened. The first group holds a news entry and the second a table
 * entry, so tap(0, 0) and tap(1, 0) reach the two kinds of screen.
 */
package ua.renvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

public class SideMenuTest extends AppTest {

	private MainActivity main;
	private ExpandableListAdapter adapter;

	@Before
	public void openMenu() throws Exception {
		feed("News.ashx", "");
		feed("Menu.ashx", "<item name=\"Новости\"><sub name=\"Сборная\" type=\"news\" url=\"" + FEEDS + "Team.ashx\"/></item>"
				+ "<item name=\"Чемпионат\"><sub name=\"Таблица\" type=\"table\" url=\"" + FEEDS + "Table.ashx\"/></item>");
		main = startMain();
		// The cast holds only when the menu's second child is the expandable list; the offline
		// start in StartTest leaves the menu with a single child, where this lookup would not
		// apply.
		adapter = ((ExpandableListView) menu(main).getChildAt(1)).getExpandableListAdapter();
		main.findViewById(R.id.btn_right).performClick();
		// Open means the layout's x equals screenWidth minus sideMenuShift; tap later waits for x
		// to return to screenWidth, the closed position.
		await(() -> main.findViewById(R.id.sideMenuLayout).getX() == main.screenWidth - main.sideMenuShift);
	}

	private void tap(int group, int child) throws Exception {
		// Builds a fresh child view from the adapter instead of finding one on screen, so an entry
		// can be tapped without expanding its group; the test relies on that view carrying its own
		// click handler.
		View entry = adapter.getChildView(group, child, false, null, new FrameLayout(main));
		entry.performClick();
		await(() -> main.findViewById(R.id.sideMenuLayout).getX() == main.screenWidth);
	}

	@Test
	public void groupsShowTheirNamesAndANewsEntryOpensItsList() throws Exception {
		assertEquals(2, adapter.getGroupCount());
		View group = adapter.getGroupView(1, false, null, new FrameLayout(main));
		assertEquals("Чемпионат", ((TextView) group.findViewById(R.id.textGroup)).getText().toString());

		feed("Team.ashx", news("Состав сборной", 0, FEEDS + "news/1.ashx", ""));
		tap(0, 0);
		// Waits for both the list being in place and the preloader being GONE, so the checks below
		// run only after loading has ended.
		await(() -> main.findViewById(1280) instanceof NewsList && main.preloader.getVisibility() == View.GONE);
		RelativeLayout title = (RelativeLayout) main.findViewById(R.id.headerTitle);
		// The header shows the tapped entry's name, "Сборная", not its group's name "Новости".
		assertEquals("Сборная", ((TextView) title.getChildAt(0)).getText().toString());
		assertTrue(main.layout.isEmpty());

		NewsListItem row = (NewsListItem) rows(main).get(0);
		assertEquals("Состав сборной", row.getTitle());
		feed("news/1.ashx", NewsItemTest.article(""));
		row.performClick();
		await(() -> top(main) instanceof NewsItem && text(top(main), R.id.title).equals("Состав на матч"));
		// After removeImage the picture view must have no parent, i.e. it was detached from the
		// row, not just hidden.
		row.removeImage();
		assertNull(row.getImage().getParent());
	}

	@Test
	public void aFailedNewsListHidesTheSpinner() throws Exception {
		// Even on a broken feed the list view is still put in place; the check is only that the
		// spinner is hidden.
		brokenFeed("Team.ashx");
		tap(0, 0);
		await(() -> main.findViewById(1280) instanceof NewsList && main.preloader.getVisibility() == View.GONE);
	}

	@Test
	public void anyOtherEntryOpensItsScreen() throws Exception {
		tap(1, 0);
		// No await is needed here: once tap has seen the menu closed, the table screen is expected
		// to be on top already.
		assertTrue(top(main) instanceof TableItem);
	}
}
