/*
 * Checks the standings screen built from Table.ashx. team() writes one item with fixed game counts
 * and the given category, position, title and points. Each test opens the table screen from the
 * feed URL and reads the table's rows by index. Row 0 is the header, each new category adds a
 * title row before its teams, and a team with an empty category gets no title row.
 */
package ua.renvato;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

public class TableTest extends AppTest {

	/**
	 * Only category, position, title and points vary; games, wins, losses, draws, scored, missed
	 * and difference are fixed at 15, 11, 1, 3, 30, 10 and 20, so the tests assert just the varied
	 * columns, with the title in h1 and the points in h9.
	 */
	static String team(String category, String position, String title, String points) {
		return "<item><title>" + title + "</title><position>" + position + "</position><games>15</games><wins>11</wins>"
				+ "<loss>1</loss><deadheat>3</deadheat><scored>30</scored><missed>10</missed><difference>20</difference>"
				+ "<points>" + points + "</points><category>" + category + "</category></item>";
	}

	@Test
	public void tableShowsATitleRowPerCategoryThenARowPerTeam() throws Exception {
		feed("Table.ashx", team("Группа A", "1", "Арсенал", "36") + team("Группа A", "2", "Челси", "30")
				+ team("Группа B", "1", "Ливерпуль", "33"));
		MainActivity main = startMainOnEmptyFeeds();
		View table = open(main, "table", FEEDS + "Table.ashx", R.id.sv);
		ViewGroup rows = (ViewGroup) table.findViewById(R.id.table);
		StringBuilder head = new StringBuilder();
		// Each of the ten header cells h0 to h9 is followed by a space, hence the trailing space
		// in the expected string.
		for (int id : new int[] {R.id.h0, R.id.h1, R.id.h2, R.id.h3, R.id.h4, R.id.h5, R.id.h6, R.id.h7, R.id.h8, R.id.h9}) {
			head.append(text(rows.getChildAt(0), id)).append(' ');
		}
		assertEquals("№ Команда И В П Н ЗМ ПМ РМ О ", head.toString());
		// Header, title row A, two teams, title row B and one team: 1 + 1 + 2 + 1 + 1 = 6.
		assertEquals(6, rows.getChildCount());
		assertEquals("Группа A", text(rows.getChildAt(1), R.id.title));
		assertEquals("Арсенал", text(rows.getChildAt(2), R.id.h1));
		assertEquals("36", text(rows.getChildAt(2), R.id.h9));
		assertEquals("Челси", text(rows.getChildAt(3), R.id.h1));
		assertEquals("Группа B", text(rows.getChildAt(4), R.id.title));
		assertEquals("Ливерпуль", text(rows.getChildAt(5), R.id.h1));
	}

	@Test
	public void aTeamWithEmptyFieldsIsListedWithoutTitleRow() throws Exception {
		feed("Table.ashx", team("", "1", "Арсенал", ""));
		View table = open(startMainOnEmptyFeeds(), "table", FEEDS + "Table.ashx", R.id.sv);
		ViewGroup rows = (ViewGroup) table.findViewById(R.id.table);
		// Just the header and the team: the empty category adds no title row.
		assertEquals(2, rows.getChildCount());
		assertEquals("Арсенал", text(rows.getChildAt(1), R.id.h1));
		// The empty points field is shown as an empty h9 rather than dropping the row.
		assertEquals("", text(rows.getChildAt(1), R.id.h9));
	}
}
