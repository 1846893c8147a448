/*
 * Checks GridDataSet on a TableView of three columns placed in a ChildWindow of the running
 * program: how a filter callback changes counts, indexes, searches and sums; that select fires
 * GRID_SCROLL; and how a consumed edit-commit event keeps the old value. The table, data set and
 * scroll counter are static and shared by both tests, and load replaces the rows and drops any
 * filter before each test works on them.
 */
package oblafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.Callback;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oblafen.framework.controls.grid.GridCellEditEvent;
import oblafen.framework.controls.grid.GridColumn;
import oblafen.framework.controls.grid.GridDataSet;
import oblafen.framework.controls.window.ChildWindow;
import oblafen.framework.controls.window.WindowManager;
import oblafen.framework.support.OblafenApp;

/**
 * Issue: the grid rules the screens rest on, on the framework's GridDataSet bound to a TableView
 * in a window of the running program (the screens' grids need an opened order to hold rows).
 */
class GridRulesTest extends ProgramTestSupport {
	static TableView<Map<String, Object>> table;
	static GridDataSet gds;
	/**
	 * Counts GRID_SCROLL events; the handler runs on the FX thread, and the test compares counts
	 * before and after.
	 */
	static int scrolls;

	@BeforeAll
	static void openGridWindow() throws Exception {
		login("admin", "admin1234");
		waitUntil(() -> robot.lookup("#btnSCAN_LOB03010E0").tryQuery().isPresent());
		robot.interact(() -> {
			table = new TableView<>();
			gds = new GridDataSet(table);
			gds.columnAddAll(
				GridColumn.forNumberColumn("id", "No", false, 60),
				GridColumn.forTextColumn("ITEM_CD", "상품", 100),
				GridColumn.forNumberColumn("CONFIRM_QTY", "검수수량", 80, true));
			// Columns are added before initialize, which runs last.
			gds.autoWidthColumnAddAll("ITEM_CD");
			gds.initialize();
			table.addEventHandler(GridDataSet.GRID_SCROLL, event -> scrolls++);
			// Put in a window so the table is shown and its cells can be clicked.
			WindowManager.getInstance().addWindow(new ChildWindow("GridRules", "grid", table));
		});
	}

	/**
	 * CRUD is left out when null; such rows read back as R once added.
	 */
	static Map<String, Object> row(String itemCd, String barcode, String boxNo, int qty, String crud) {
		Map<String, Object> row = new HashMap<>();
		row.put("ITEM_CD", itemCd);
		row.put("BARCODE", barcode);
		row.put("BOX_NO", boxNo);
		row.put("CONFIRM_QTY", qty);
		if (crud != null) row.put("CRUD", crud);
		return row;
	}

	/**
	 * searchKey and searchVal are parallel arrays; more takes option name and value pairs such as
	 * ignoreFiltered or sumKey.
	 */
	static Map<String, Object> cond(String[] keys, Object[] values, Object... more) {
		Map<String, Object> cond = OblafenApp.toMap(OblafenApp.toEntry("searchKey", keys), OblafenApp.toEntry("searchVal", values));
		for (int i = 0; i < more.length; i += 2) cond.put((String) more[i], more[i + 1]);
		return cond;
	}

	static void load(Map<String, Object>... rows) {
		robot.interact(() -> {
			// The filter is dropped first so clear removes every row, not just the visible ones.
			gds.setFilterCallback(null);
			gds.clear();
			// A mutable copy of the rows for addAll.
			List<Map<String, Object>> list = new ArrayList<>(List.of(rows));
			gds.addAll(list);
		});
	}

	@Test
	@SuppressWarnings("unchecked")
	void filteredRowsDropOutOfIndexesSearchesAndSums() throws Exception {
		load(row("A1", "8801", "1", 3, null), row("A2", "8802", "1", 4, "U"), row("A3", "8803", "2", 5, "D"),
				row("A4", "8804", "2", 6, null));
		// addAll numbers the rows id 1 to 4 in load order.
		assertEquals(List.of(1, 2, 3, 4), List.of(gds.getRow(0).get("id"), gds.getRow(1).get("id"), gds.getRow(2).get("id"), gds.getRow(3).get("id")));
		assertEquals("R", gds.getRow(0).get("CRUD"));
		assertEquals("U", gds.getRow(1).get("CRUD"));

		// A deleted row drops out of view and out of the visible indexes.
		robot.interact(() -> gds.setFilterCallback(rowData -> !"D".equals(rowData.get("CRUD"))));
		// Visible count 3, all rows 4 with true; the table shows the visible ones only.
		assertEquals(3, gds.getRowCount());
		assertEquals(4, gds.getRowCount(true));
		assertEquals(3, table.getItems().size());
		// Index 2 means the third visible row (A4) unless true asks for the third of all rows
		// (A3); past the visible rows the result is null.
		assertEquals("A4", gds.getRow(2).get("ITEM_CD"));
		assertEquals("A3", gds.getRow(2, true).get("ITEM_CD"));
		assertNull(gds.getRow(3));

		// The filtered A3 is not found (-1) unless ignoreFiltered is set, which gives its index
		// among all rows, 2.
		assertEquals(-1, gds.searchVal(cond(new String[] {"ITEM_CD"}, new Object[] {"A3"})));
		assertEquals(2, gds.searchVal(cond(new String[] {"ITEM_CD"}, new Object[] {"A3"}, "ignoreFiltered", true)));
		// A value may be a Callback test: box 2 with quantity over 5 is A4 at visible index 2.
		assertEquals(2, gds.searchVal(cond(new String[] {"BOX_NO", "CONFIRM_QTY"},
				new Object[] {"2", (Callback<Object, Boolean>) qty -> OblafenApp.toInt(qty) > 5})));
		// searchAnyVal matches when any key holds its value: 8802 is A2's barcode, at index 1.
		assertEquals(1, gds.searchAnyVal(cond(new String[] {"ITEM_CD", "BARCODE"}, new Object[] {"8802", "8802"})));
		// Box 2 visible is only A4 (index 2); with ignoreFiltered also A3, at 2 and 3 of all rows.
		assertEquals(List.of(2), gds.searchRows(cond(new String[] {"BOX_NO"}, new Object[] {"2"})));
		assertEquals(List.of(2, 3), gds.searchRows(cond(new String[] {"BOX_NO"}, new Object[] {"2"}, "ignoreFiltered", true)));
		// Visible sum 3+4+6 = 13; all rows 18; box 2 visible only A4's 6.
		assertEquals(13, gds.sumVal(cond(new String[0], new Object[0], "sumKey", new String[] {"CONFIRM_QTY"})));
		assertEquals(18, gds.sumVal(cond(new String[0], new Object[0], "sumKey", new String[] {"CONFIRM_QTY"}, "ignoreFiltered", true)));
		assertEquals(6, gds.sumVal(cond(new String[] {"BOX_NO"}, new Object[] {"2"}, "sumKey", new String[] {"CONFIRM_QTY"})));

		// select works on visible indexes and always tells the screen, also for -1 and an empty grid.
		int before = scrolls;
		robot.interact(() -> gds.select(2));
		assertEquals("A4", gds.getSelectedItem().get("ITEM_CD"));
		robot.interact(() -> gds.select(-1));
		assertNull(gds.getSelectedItem());
		load();
		robot.interact(() -> gds.select(0));
		// Three select calls, three events, even for -1 and for index 0 of an empty grid.
		assertEquals(before + 3, scrolls);
		assertNull(gds.getSelectedItem());
	}

	@Test
	void aConsumedEditCommitIsRefused() throws Exception {
		load(row("A1", "8801", "1", 3, null), row("A2", "8802", "1", 4, null));
		// The sum each commit saw, in commit order.
		List<Integer> sums = new ArrayList<>();
		// As the box screens do: the sum already holds the new value; below 0 or over 10 is refused
		// and the editor opened again.
		robot.interact(() -> table.addEventHandler(GridCellEditEvent.editCommitEvent(), (GridCellEditEvent<Map<String, Object>, Object> event) -> {
			int sum = gds.sumVal(cond(new String[0], new Object[0], "sumKey", new String[] {"CONFIRM_QTY"}));
			sums.add(sum);
			if (OblafenApp.toInt(event.getNewValue()) < 0 || sum > 10) {
				event.consume();
				// After consuming, the editor is opened again on the same cell.
				gds.edit(event.getTablePosition().getRow(), event.getTableColumn());
				return;
			}
			// Only an accepted value marks the row U and writes it back.
			event.getRowValue().put("CRUD", "U");
			gds.setRow(event.getTablePosition().getRow(), event.getRowValue());
		}));

		robot.doubleClickOn(qtyCell(1));
		waitUntil(() -> qtyCell(1).isEditing());
		for (String refused : new String[] {"9", "-1"}) {
			robot.push(KeyCode.CONTROL, KeyCode.A).push(KeyCode.BACK_SPACE).write(refused).push(KeyCode.ENTER);
			// Each refusal reopens the editor showing 4, the row's unchanged value.
			waitUntil(() -> qtyCell(1).isEditing() && "4".equals(((TextField) qtyCell(1).getGraphic()).getText()));
			assertEquals(4, gds.getRow(1).get("CONFIRM_QTY"));
			assertEquals("R", gds.getRow(1).get("CRUD"));
		}
		robot.push(KeyCode.CONTROL, KeyCode.A).push(KeyCode.BACK_SPACE).write("7").push(KeyCode.ENTER);
		waitUntil(() -> !qtyCell(1).isEditing());
		// Row 1 from 4: 9 gives 3+9 = 12 (over 10), -1 gives 3-1 = 2 (negative), 7 gives 3+7 = 10
		// and is kept.
		assertEquals(List.of(12, 2, 10), sums);
		assertEquals(7, gds.getRow(1).get("CONFIRM_QTY"));
		assertEquals("U", gds.getRow(1).get("CRUD"));
		assertEquals("7", qtyCell(1).getText());

		// Leaving a refused edit with Escape shows the old value, which is the row's.
		robot.doubleClickOn(qtyCell(0));
		waitUntil(() -> qtyCell(0).isEditing());
		// Row 0 to 5 with row 1 at 7 sums 12, so the edit is refused and the editor reopens.
		robot.push(KeyCode.CONTROL, KeyCode.A).push(KeyCode.BACK_SPACE).write("5").push(KeyCode.ENTER);
		waitUntil(() -> qtyCell(0).isEditing());
		robot.push(KeyCode.ESCAPE);
		waitUntil(() -> !qtyCell(0).isEditing());
		assertEquals("3", qtyCell(0).getText());
		assertEquals(3, gds.getRow(0).get("CONFIRM_QTY"));
	}

	static TableCell<?, ?> qtyCell(int index) {
		// The cell is found by row index and by the grid's own CONFIRM_QTY column.
		return fx(() -> robot.from(table).lookup((Node n) -> n instanceof TableCell && ((TableCell<?, ?>) n).getIndex() == index
				&& ((TableCell<?, ?>) n).getTableColumn() == gds.getColumn("CONFIRM_QTY")).query());
	}
}
