/*
 * Drives the scan-inspection screen, with its box-management and serial popups, through the UI as
 * a user would, then checks both the dialog texts and the rows stored in the replacement server's
 * database. A one-time setup does the following for slip 000201: it adds a second line, four boxes
 * with their lines, one serial and a waybill link. It then sets the printers and logs in as admin.
 * Before each test, emptyScreen answers leftover dialogs, cancels any open popup and resets the
 * screen. The tests run in @Order against one shared database, so each one sees the rows the
 * earlier ones changed.
 */
package oblafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ButtonType;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.util.WaitForAsyncUtils;

import oblafen.framework.controls.window.WindowManager;

/**
 * Issue 13: the box-management and serial popups of SCAN_LOM03010E0. Slip 000201 (ITEM001 x2, CJ C1) gets
 * ITEM002 x3 and boxes 1 done (ITEM001 1, on waybill 600000000201), 2 done (ITEM001 1), 3 done (ITEM002 1 with
 * serial SN-USED), 4 open (ITEM002 1). Slip 000202 (ITEM002 x1) takes the serials; 000406 is inspected.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LomPopupsTest extends ProgramTestSupport {
	/**
	 * Each selector ends in a space, so that appending a child selector such as "#edtScan" makes a
	 * descendant query limited to that window.
	 */
	private static final String MAIN = "#SCAN_LOM03010E0 ", BOXES = "#SCAN_LOM03011P0 ", SERIALS = "#SCAN_LOM03012P0 ";
	/**
	 * Begins with a space so it can follow "WHERE" or "AND" directly in the queries below.
	 */
	private static final String SLIP = " OUTBOUND_NO = '000201'";
	/** CUPS-PDF names a file after its job (printer set name and user), bytes in octal: 택배송장1, 출고거래명세서. */
	private static final String WB01_JOB = "355_203_235_353_260_260_354_206_241_354_236_2451", SPEC_JOB = "354_266_234_352_263_240_352_261_260";

	/**
	 * JUnit runs the inherited startProgram first, so the server and the login dialog already
	 * exist here. configurePrinters needs the login dialog's Configuration button, so it comes
	 * before logging in.
	 */
	@BeforeAll
	static void openScreen() throws Exception {
		// Holds the open start of one VALUES tuple. Each use appends the remaining columns and the
		// closing bracket, e.g. key + "1, 'Y')" gives ('W01', 'B01', CURRENT_DATE, '000201', 1,
		// 'Y').
		String key = "('W01', 'B01', CURRENT_DATE, '000201', ";
		sql("INSERT INTO LO_OUTBOUND_LINE (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, LINE_NO, BRAND_CD, ITEM_CD, ITEM_STATE, ITEM_LOT, ENTRY_QTY)"
			+ " VALUES " + key + "2, 'BR01', 'ITEM002', 'A', 'LOT01', 3)");
		// Boxes 1 to 3 are marked done (Y) and box 4 is left open (N); the merge, edit and print
		// tests depend on that split.
		sql("INSERT INTO LO_BOX (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, BOX_NO, BOXING_YN) VALUES " + key + "1, 'Y'), " + key + "2, 'Y'), "
			+ key + "3, 'Y'), " + key + "4, 'N')");
		// Has no column list, so the values follow the table's own column order. Each box holds a
		// single unit.
		sql("INSERT INTO LO_BOX_LINE VALUES " + key + "1, 'BR01', 'ITEM001', 'A', 'LOT01', 1), " + key + "2, 'BR01', 'ITEM001', 'A', 'LOT01', 1), "
			+ key + "3, 'BR01', 'ITEM002', 'A', 'LOT01', 1), " + key + "4, 'BR01', 'ITEM002', 'A', 'LOT01', 1)");
		// Serial SN-USED in box 3 makes the serial popup refuse that value for slip 000202 in test
		// 1, and it is removed with box 3 in test 5.
		sql("INSERT INTO LO_BOX_SERIAL (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, BOX_NO, BRAND_CD, ITEM_CD, ITEM_STATE, ITEM_LOT, ITEM_SERIAL)"
			+ " VALUES " + key + "3, 'BR01', 'ITEM002', 'A', 'LOT01', 'SN-USED')");
		// Ties the existing waybill to box 1, so that the waybill print in test 4 has a row whose
		// PRINT_CNT it can count.
		sql("UPDATE LO_WAYBILL SET BOX_NO = 1 WHERE WB_NO = '600000000201'");
		configurePrinters();
		logInAndOpenTheScreen("admin", "admin1234");
	}

	/**
	 * Waits for the menu button before clicking it, and waits until the scan field is enabled, so
	 * the first scan of a test is not typed into a field that ignores it.
	 */
	private static void logInAndOpenTheScreen(String userId, String password) throws Exception {
		login(userId, password);
		waitUntil(() -> robot.lookup("#btnSCAN_LOM03010E0").tryQuery().isPresent());
		robot.clickOn("#btnSCAN_LOM03010E0");
		waitUntil(() -> robot.lookup(MAIN + "#edtScan").tryQuery().isPresent() && !node(MAIN + "#edtScan").isDisabled());
	}

	/**
	 * The logout asks for confirmation; YES is answered, and the method returns only once the
	 * login dialog is back.
	 */
	private static void logOut() throws Exception {
		robot.clickOn(WindowManager.getInstance().getLogoutButton());
		answer(ButtonType.YES);
		waitUntil(() -> WindowManager.getInstance().isShowingLoginDialog());
	}

	/**
	 * Dialogs that offer OK are acknowledged and the rest are declined with NO. The loop repeats
	 * until none is left, because one answer may raise another. The reset ends when the box label
	 * shows its idle text. Test 6 also calls this directly.
	 */
	@BeforeEach
	void emptyScreen() throws Exception {
		while (dialog() != null) answer(dialog().lookupButton(ButtonType.OK) != null ? ButtonType.OK : ButtonType.NO);
		for (String popup : List.of(BOXES, SERIALS)) if (robot.lookup(popup + "#btnCancel").tryQuery().isPresent()) robot.clickOn(popup + "#btnCancel");
		// FN-INIT resets the main screen; the confirmation it may ask for is accepted on the next
		// line.
		scan(MAIN, "FN-INIT");
		if (dialog() != null) answer(ButtonType.YES);
		waitUntil(() -> "검수대기".equals(labelText(MAIN + "#lblBoxNo")));
	}

	/**
	 * Runs before test 1 on the same slip and item. Because the save is refused, slip 000202 still
	 * has no serial when test 1 completes it.
	 */
	@Test
	@Order(0)
	void aUserWithoutTheSaveRightIsStoppedWhenTheSerialsCompleteTheBox() throws Exception {
		logOut();
		logInAndOpenTheScreen("readonly", "readonly1234");
		try {
			openSlip("000202");
			// The item scan opens the serial popup, whose scan field is waited for next.
			scan(MAIN, "8800000000042");
			waitUntil(() -> robot.lookup(SERIALS + "#edtScan").tryQuery().isPresent());
			scan(SERIALS, "SN-M1");
			robot.clickOn(SERIALS + "#btnSave");
			assertEquals("해당 프로그램의 저장권한이 없습니다.[W018]", dialogText());
			answer(ButtonType.OK);
			// The refusal must leave the database untouched: still no serial row for slip 000202.
			assertEquals(0, db("SELECT COUNT(*) FROM LO_BOX_SERIAL WHERE OUTBOUND_NO = '000202'"));
		} finally {
			// The finally restores the admin session even when an assertion fails, since every
			// later test and emptyScreen expect it.
			logOut();
			logInAndOpenTheScreen("admin", "admin1234");
		}
	}

	@Test
	@Order(1)
	void serialsAreCheckedCountedDeletedAndSavedWithTheCompletedBox() throws Exception {
		openSlip("000202");
		scan(MAIN, "8800000000042");
		waitUntil(() -> robot.lookup(SERIALS + "#edtScan").tryQuery().isPresent());
		scan(SERIALS, "SN-USED");
		assertEquals("이미 출고검수된 시리얼번호입니다. [SN-USED]", dialogText());
		answer(ButtonType.OK);
		scan(SERIALS, "SN-M1");
		scan(SERIALS, "SN-M1");
		assertEquals(List.of("SN-M1"), column(node(SERIALS + "#grdMaster"), "ITEM_SERIAL"));
		assertEquals("1", labelText(SERIALS + "#lblInspectQty"));
		scan(SERIALS, "SN-M2");
		assertEquals("등록수량을 초과할 수 없습니다.", dialogText());
		answer(ButtonType.OK);

		// Selects the only row first; delete works on the selected row.
		robot.clickOn(row(node(SERIALS + "#grdMaster"), 0));
		robot.clickOn(SERIALS + "#btnDelete");
		assertEquals(List.of(), column(node(SERIALS + "#grdMaster"), "ITEM_SERIAL"));
		assertEquals("0", labelText(SERIALS + "#lblInspectQty"));
		// delete with nothing left to select does nothing
		List<Throwable> thrown = fxExceptions();
		robot.clickOn(SERIALS + "#btnDelete");
		assertEquals(List.of(), thrown);
		scan(SERIALS, "SN-M2");
		robot.clickOn(SERIALS + "#btnSave");
		// the last unit of the slip: the box is completed with the serial and the slip inspected
		waitUntil(() -> "검수완료[1]".equals(labelText(MAIN + "#lblBoxNo")));
		// Joins the box's serials and its BOXING_YN into one string, so "SN-M2 Y" proves both the
		// stored serial and the completed box.
		assertEquals("SN-M2 Y", db("SELECT LISTAGG(ITEM_SERIAL) || ' ' || (SELECT BOXING_YN FROM LO_BOX WHERE OUTBOUND_NO = '000202' AND BOX_NO = 1)"
			+ " FROM LO_BOX_SERIAL WHERE OUTBOUND_NO = '000202' AND BOX_NO = 1"));
	}

	/**
	 * Each tab's master row drives its detail and sub grids. T1Master row index 2 is box 3, whose
	 * item and serial show below. T2Master row 1 lists ITEM002's boxes 3 and 4. T3Master row 3 is
	 * box 4.
	 */
	@Test
	@Order(2)
	void theThreeTabsShowBoxesItemsAndSerials() throws Exception {
		openBoxes("000201");
		assertEquals(List.of("1", "2", "3", "4"), column(table("T1Master"), "BOX_NO"));
		assertEquals(List.of("ITEM001"), column(table("T1Detail"), "ITEM_CD"));
		robot.clickOn(row(table("T1Master"), 2));
		assertEquals(List.of("ITEM002"), column(table("T1Detail"), "ITEM_CD"));
		assertEquals(List.of("SN-USED"), column(table("T1Sub"), "ITEM_SERIAL"));

		tab(BOXES, "상품별");
		robot.clickOn(row(table("T2Master"), 1));
		assertEquals(List.of("3", "4"), column(table("T2Detail"), "BOX_NO"));
		assertEquals(List.of("SN-USED"), column(table("T2Sub"), "ITEM_SERIAL"));
		tab(BOXES, "박스별 수량");
		robot.clickOn(row(table("T3Master"), 3));
		assertEquals(List.of("ITEM002"), column(table("T3Detail"), "ITEM_CD"));
		// For open box 4 the three asserted numbers add up: INSPECT_QTY 2 = OTHER_BOX_QTY 1 +
		// CONFIRM_QTY 1.
		assertEquals(List.of(2, 1, 1), List.of(cellOf("T3Detail", "INSPECT_QTY"), cellOf("T3Detail", "OTHER_BOX_QTY"), cellOf("T3Detail", "CONFIRM_QTY")));
		closeBoxes();
	}

	@Test
	@Order(3)
	void onlySerialQuantitiesOfCompletedBoxesAreEditedCheckedAndStored() throws Exception {
		// Only a completed box's serial item opens an editor. The first double-click is on ITEM001
		// (no serials) and the second on open box 4; neither may show a text field.
		openBoxes("000201");
		tab(BOXES, "상품별");
		robot.doubleClickOn(cell(table("T2Detail"), 0, "검수수량"));
		assertFalse(editing("T2Detail"), "a plain item is not edited");
		robot.clickOn(row(table("T2Master"), 1));
		robot.doubleClickOn(cell(table("T2Detail"), 1, "검수수량"));
		assertFalse(editing("T2Detail"), "an open box is not edited");

		// Row 0 is box 3. -1 is refused as negative. 4 is refused because, with box 4's unit, it
		// would pass the 3 ordered. 2 is accepted and brings ITEM002's total in T2Master to 3.
		edit(BOXES, "T2Detail", 0, "-1");
		assertEquals("[ITEM002 - 스마트 워치]의 검수수량이 0보다 작을 수 없습니다.", dialogText());
		answer(ButtonType.OK);
		retype(BOXES, "T2Detail", "4");
		assertTrue(dialogText().endsWith("의 검수수량이 등록수량을 초과했습니다."), dialog().getContentText());
		answer(ButtonType.OK);
		retype(BOXES, "T2Detail", "2");
		assertEquals(3, table("T2Master").getItems().get(1).get("CONFIRM_QTY"));
		robot.clickOn(BOXES + "#btnT2Save");
		assertEquals("정상 저장 처리되었습니다.", dialogText());
		answer(ButtonType.OK);
		// Box 3's line was set to 1 at setup, so the stored 2 comes from the save.
		assertEquals(2, db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE" + SLIP + " AND BOX_NO = 3"));

		tab(BOXES, "박스별 수량");
		// A save with no edit in the tab is refused with a prompt to edit first.
		robot.clickOn(BOXES + "#btnT3Save");
		assertEquals("수정 후 저장 처리하십시오.", dialogText());
		answer(ButtonType.OK);
		robot.clickOn(row(table("T3Master"), 2));
		// box 3 holds 2 of ITEM002 and open box 4 one more: 3 in box 3 would make 4 of the 3 ordered
		edit(BOXES, "T3Detail", 0, "3");
		assertTrue(dialogText().endsWith("의 검수수량이 등록수량을 초과했습니다."), dialog().getContentText());
		answer(ButtonType.OK);
		// 1 in box 3 plus box 4's 1 gives the INSPECT_QTY of 2 checked next.
		retype(BOXES, "T3Detail", "1");
		assertEquals(2, cellOf("T3Detail", "INSPECT_QTY"));
		robot.clickOn(BOXES + "#btnT3Save");
		answer(ButtonType.OK);
		assertEquals(1, db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE" + SLIP + " AND BOX_NO = 3"));
		closeBoxes();
	}

	@Test
	@Order(4)
	void waybillLabelsOfTheCheckedCompletedBoxesArePrintedAndCounted() throws Exception {
		// Printing with nothing ticked is refused. Rows 0 and 3 are then ticked: completed box 1
		// and open box 4. The test waits for a new file whose name starts with the waybill job
		// prefix, and for box 1's waybill PRINT_CNT to reach 1, with no dialog left open.
		openBoxes("000201");
		robot.clickOn(BOXES + "#btnPrintWBLabel");
		assertEquals("택배송장 출력 가능한 박스번호[박스완료된 박스번호]를 선택하십시오.", dialogText());
		answer(ButtonType.OK);
		// printed(null) lists every file already in the folder, so printed(before) later gives
		// only the new ones.
		List<String> before = printed(null);
		check(BOXES, 0);
		check(BOXES, 3);
		robot.clickOn(BOXES + "#btnPrintWBLabel");
		waitUntil(() -> printed(before).stream().anyMatch(name -> name.startsWith(WB01_JOB)));
		waitUntil(() -> Integer.valueOf(1).equals(db("SELECT PRINT_CNT FROM LO_WAYBILL WHERE WB_NO = '600000000201' AND BOX_NO = 1")));
		assertEquals(null, dialog());
		closeBoxes();
	}

	@Test
	@Order(5)
	void checkedBoxesAreMergedAndDeletedAndClosingReloadsTheScreen() throws Exception {
		// Merging needs exactly two completed boxes. One ticked box is refused, and adding open
		// box 4 is refused too. check toggles, so row 3 is unticked before row 1 (box 2) is
		// ticked.
		openBoxes("000201");
		robot.clickOn(BOXES + "#btnBoxDelete");
		assertEquals("삭제 처리할 박스를 선택하십시오.", dialogText());
		answer(ButtonType.OK);
		check(BOXES, 0);
		robot.clickOn(BOXES + "#btnBoxMerge");
		assertEquals("병합 처리할 2개의 박스번호를 선택하십시오.", dialogText());
		answer(ButtonType.OK);
		check(BOXES, 3);
		robot.clickOn(BOXES + "#btnBoxMerge");
		assertEquals("박스완료되지 않은 박스는 병합 처리할 수 없습니다.", dialogText());
		answer(ButtonType.OK);
		check(BOXES, 3);
		check(BOXES, 1);
		robot.clickOn(BOXES + "#btnBoxMerge");
		answer(ButtonType.YES);
		waitUntil(() -> column(table("T1Master"), "BOX_NO").equals(List.of("1", "3", "4")));
		// Boxes 1 and 2 each held one ITEM001, so the merged box 1 sums to 2.
		assertEquals(2, db("SELECT SUM(CONFIRM_QTY) FROM LO_BOX_LINE WHERE" + SLIP + " AND BOX_NO = 1"));

		// After the merge, the list is 1, 3, 4, so row 1 is now box 3. Deleting it also removes
		// its serial SN-USED, which leaves the slip with no serial.
		check(BOXES, 1);
		robot.clickOn(BOXES + "#btnBoxDelete");
		answer(ButtonType.YES);
		waitUntil(() -> column(table("T1Master"), "BOX_NO").equals(List.of("1", "4")));
		assertEquals(0, db("SELECT COUNT(*) FROM LO_BOX_SERIAL WHERE" + SLIP));
		assertEquals(List.of(2, 1), column(master(), "CONFIRM_QTY"));
		closeBoxes();
		// Closing the popup reloads the main grid, whose second quantity changes from 1 to 0.
		waitUntil(() -> column(master(), "CONFIRM_QTY").equals(List.of(2, 0)));
	}

	@Test
	@Order(6)
	void anInspectedSlipIsReadOnlyAndPrintsItsSpecOnlyUnderLO460() throws Exception {
		// An inspected slip disables all four edit buttons but can still print its spec, seen as a
		// new file starting with the spec job prefix.
		openBoxes("000406");
		for (String button : List.of("#btnBoxDelete", "#btnBoxMerge", "#btnT2Save", "#btnT3Save"))
			assertTrue(node(BOXES + button).isDisabled(), button);
		List<String> before = printed(null);
		robot.clickOn(BOXES + "#btnPrintLOSpec");
		waitUntil(() -> printed(before).stream().anyMatch(name -> name.startsWith(SPEC_JOB)));
		closeBoxes();

		// LO460 N hides the button, so the popup's own "print anyway?" question is never reached
		sql("UPDATE CS_POLICY SET POLICY_VAL = 'N' WHERE POLICY_CD = 'LO460'");
		try {
			// @BeforeEach does not run inside a test, so the reset is called directly before
			// reopening.
			emptyScreen();
			openBoxes("000406");
			assertFalse(node(BOXES + "#btnPrintLOSpec").isVisible());
			closeBoxes();
		} finally {
			// Restores the policy even on failure, because the database is shared with later runs
			// of this class's tests.
			sql("UPDATE CS_POLICY SET POLICY_VAL = 'Y' WHERE POLICY_CD = 'LO460'");
		}
	}

	private static void scan(String window, String value) {
		// type selects all and erases before writing, so text left from an earlier scan is not
		// appended to.
		type(window + "#edtScan", value);
		robot.push(KeyCode.ENTER);
		// Lets the Enter handlers finish on the FX thread before the caller reads the screen.
		WaitForAsyncUtils.waitForFxEvents();
	}

	private static void openSlip(String outboundNo) throws Exception {
		// BASIC_ISO_DATE gives today as eight digits (yyyyMMdd), matching the CURRENT_DATE rows
		// inserted at setup.
		scan(MAIN, "OPW01-B01-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + outboundNo);
		waitUntil(() -> outboundNo.equals(labelText(MAIN + "#lblOutboundNo")));
	}

	private static void openBoxes(String outboundNo) throws Exception {
		openSlip(outboundNo);
		// F7 opens the box popup. Its T3Master rows show that the popup's data has loaded, not
		// just its window.
		robot.push(KeyCode.F7);
		waitUntil(() -> robot.lookup(BOXES + "#grdT1Master").tryQuery().isPresent() && table("T3Master").getItems().size() > 0);
	}

	private static void closeBoxes() throws Exception {
		robot.clickOn(BOXES + "#btnCancel");
		// The popup counts as closed once its T1 grid can no longer be found.
		waitUntil(() -> robot.lookup(BOXES + "#grdT1Master").tryQuery().isEmpty());
	}

	private static boolean editing(String grid) {
		// An open cell editor is a text field inside the grid; none present means no edit started.
		return robot.lookup(BOXES + "#grd" + grid + " .text-field").tryQuery().isPresent();
	}

	/**
	 * Grid names are given without the "#grd" prefix and are looked up only inside the box popup.
	 */
	private static TableView<Map<String, Object>> table(String grid) {
		return node(BOXES + "#grd" + grid);
	}

	private static TableView<Map<String, Object>> master() {
		return node(MAIN + "#grdMaster");
	}

	/** The field of the selected row of a box grid. */
	private static Object cellOf(String grid, String field) {
		// Needs a selected row; getSelectedItem returns null when there is none.
		return table(grid).getSelectionModel().getSelectedItem().get(field);
	}
}
