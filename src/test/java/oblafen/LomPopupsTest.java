package oblafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Issue 13: the box-management and serial popups of SCAN_LOM03010E0. Slip 000201 (ITEM001 x2, waybill mode)
 * gets ITEM002 x2 and completed boxes 1 (ITEM001 1), 2 (ITEM001 1) and 3 (ITEM002 1).
 */
class LomPopupsTest extends ProgramTestSupport {
	private static final String MAIN = "#SCAN_LOM03010E0 ", BOXES = "#SCAN_LOM03011P0 ", SERIALS = "#SCAN_LOM03012P0 ";
	private static final String SLIP = " OUTBOUND_NO = '000201'";

	@BeforeAll
	static void openScreen() throws Exception {
		String key = "('W01', 'B01', CURRENT_DATE, '000201', ";
		sql("INSERT INTO LO_OUTBOUND_LINE (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, LINE_NO, BRAND_CD, ITEM_CD, ITEM_STATE, ITEM_LOT, ENTRY_QTY)"
			+ " VALUES " + key + "2, 'BR01', 'ITEM002', 'A', 'LOT01', 2)");
		sql("INSERT INTO LO_BOX (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, BOX_NO, BOXING_YN) VALUES " + key + "1, 'Y'), " + key + "2, 'Y'), " + key + "3, 'Y')");
		sql("INSERT INTO LO_BOX_LINE VALUES " + key + "1, 'BR01', 'ITEM001', 'A', 'LOT01', 1), " + key + "2, 'BR01', 'ITEM001', 'A', 'LOT01', 1), "
			+ key + "3, 'BR01', 'ITEM002', 'A', 'LOT01', 1)");
		robot.clickOn("#btnConfiguration");
		waitUntil(() -> robot.lookup("#btnSave").tryQuery().isPresent());
		for (Node row : robot.lookup(".combo-box").queryAll()) {
			if (row.getId() == null || !row.getId().startsWith("cboPrinter") || !row.getParent().isVisible()) continue;
			robot.clickOn(row);
			robot.clickOn(robot.lookup(".combo-box-popup .list-cell").match(LabeledMatchers.hasText("PDF")).<Node>query());
		}
		robot.clickOn("#btnSave");
		answer(ButtonType.OK);
		login("admin", "admin1234");
		waitUntil(() -> robot.lookup("#btnSCAN_LOM03010E0").tryQuery().isPresent());
		robot.clickOn("#btnSCAN_LOM03010E0");
		waitUntil(() -> robot.lookup(MAIN + "#edtScan").tryQuery().isPresent() && !node(MAIN + "#edtScan").isDisabled());
	}

	@Test
	void boxesAreMergedAndDeletedAndSerialsHandedBack() throws Exception {
		scan(MAIN, "OPW01-B01-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-000201");
		waitUntil(() -> "4".equals(((Label) node(MAIN + "#lblBoxNo")).getText()));
		robot.push(KeyCode.F7);
		waitUntil(() -> robot.lookup(BOXES + "#grdT1Master").tryQuery().isPresent() && boxes().size() == 3);
		check(0);
		check(1);
		robot.clickOn(BOXES + "#btnBoxMerge");
		answer(ButtonType.YES);
		waitUntil(() -> boxes().equals(List.of("1", "3")));
		assertEquals("ITEM001 2", db("SELECT LISTAGG(ITEM_CD || ' ' || CONFIRM_QTY, ', ') WITHIN GROUP (ORDER BY ITEM_CD) FROM LO_BOX_LINE WHERE" + SLIP + " AND BOX_NO = 1"));
		check(1);
		robot.clickOn(BOXES + "#btnBoxDelete");
		answer(ButtonType.YES);
		waitUntil(() -> boxes().equals(List.of("1")));
		assertEquals(0L, db("SELECT COUNT(*) FROM LO_BOX WHERE" + SLIP + " AND BOX_NO = 3"));
		robot.clickOn(BOXES + "#btnCancel");
		waitUntil(() -> "2".equals(((Label) node(MAIN + "#lblBoxNo")).getText()));

		scan(MAIN, "8800000000042");
		waitUntil(() -> robot.lookup(SERIALS + "#edtScan").tryQuery().isPresent());
		scan(SERIALS, "SN-M1");
		assertEquals("1", ((Label) node(SERIALS + "#lblInspectQty")).getText());
		robot.clickOn(SERIALS + "#btnSave");
		waitUntil(() -> robot.lookup(SERIALS + "#edtScan").tryQuery().isEmpty() && "1".equals(((Label) node(MAIN + "#lblInspectQty")).getText()));
	}

	private static void scan(String window, String value) {
		type(window + "#edtScan", value);
		robot.push(KeyCode.ENTER);
		WaitForAsyncUtils.waitForFxEvents();
	}

	private static List<Object> boxes() {
		return node(BOXES + "#grdT1Master") instanceof TableView<?> t
			? t.getItems().stream().map(r -> ((Map<?, ?>) r).get("BOX_NO")).collect(Collectors.toList()) : List.of();
	}

	private static void check(int row) {
		for (Node node : node(BOXES + "#grdT1Master").lookupAll(".table-cell"))
			if (node instanceof TableCell<?, ?> c && c.getIndex() == row && !c.isEmpty() && "선택".equals(c.getTableColumn().getText())) {
				robot.clickOn(c.getGraphic());
				return;
			}
	}

	private static Object db(String query) throws Exception {
		try (Connection con = server.connection(); ResultSet rs = con.createStatement().executeQuery(query)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	private static void sql(String statement) throws Exception {
		try (Connection con = server.connection()) {
			con.createStatement().executeUpdate(statement);
		}
	}
}
