/*
 * Drives the box-outbound inspection screen with TestFX against seeded slip-line, box, box-line
 * and serial rows, and checks its box-management and serial popups. One-time setup inserts the
 * rows, configures printers, logs in and opens the screen from the menu. Before each test, dialogs
 * are answered, any open popup is cancelled and an FN-INIT scan resets the screen. Tests run in a
 * fixed order because later ones see rows changed by earlier ones: the third test leaves box 2's
 * ITEM002 at 1, which the merge in the fifth adds to box 1's 1 to give 2.
 */
package oblafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/**
 * Issue 9: the box-management (SCAN_LOB03011P0) and serial (SCAN_LOB03012P0) popups of SCAN_LOB03010E0.
 * Slip 000003 gets a serial line (ITEM002 x3) and boxes: 1 done (ITEM001 2, ITEM002 1 with serial SN-B1),
 * 2 done (ITEM001 1, ITEM002 1 without serials), 3 done (ITEM003 2), 4 open (ITEM003 1). The inspected
 * slip 000005 gets ITEM002 x1 in its box 1 with serial SN-USED.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LobPopupsTest extends ProgramTestSupport {
	/**
	 * Today's date as yyyyMMdd, the same day as CURRENT_DATE in the seeded rows, so slip barcodes
	 * built by openSlip name today's slips.
	 */
	private static final String DAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
	/**
	 * Each prefix ends with a space, so appending "#id" forms a descendant selector scoped to that
	 * screen or popup.
	 */
	private static final String MAIN = "#SCAN_LOB03010E0 ", BOXES = "#SCAN_LOB03011P0 ", SERIALS = "#SCAN_LOB03012P0 ";
	/** CUPS-PDF names a file after its job (the printer set name 출고박스라벨 and the user), bytes in octal. */
	private static final String PACKING_LABEL_JOB = "354_266_234_352_263_240_353_260_225_354_212_244_353_235_274";
	/**
	 * Starts with a space so it can follow "WHERE" directly in the queries below.
	 */
	private static final String SLIP3 = " CENTER_CD = 'W01' AND BU_CD = 'B01' AND OUTBOUND_NO = '000003'";

	/**
	 * Seeds rows before login, so the screen reads them on its first query.
	 */
	@BeforeAll
	static void openScreen() throws Exception {
		// The first three values shared by every seeded row; the trailing ", " lets the slip
		// number follow.
		String key = "'W01', 'B01', CURRENT_DATE, ";
		sql("INSERT INTO LO_OUTBOUND_LINE (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, LINE_NO, BRAND_CD, ITEM_CD, ITEM_STATE, ITEM_LOT, ENTRY_QTY)"
			+ " VALUES (" + key + "'000003', 3, 'BR01', 'ITEM002', 'A', 'LOT01', 3), (" + key + "'000005', 2, 'BR01', 'ITEM002', 'A', 'LOT01', 1)");
		// Boxes 1 to 3 are done (Y) and box 4 is open (N); merge and print tests depend on this
		// split.
		sql("INSERT INTO LO_BOX (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, BOX_NO, BOXING_YN) VALUES (" + key + "'000003', 1, 'Y'), ("
			+ key + "'000003', 2, 'Y'), (" + key + "'000003', 3, 'Y'), (" + key + "'000003', 4, 'N')");
		// No column list, so the values must follow the table's own column order.
		sql("INSERT INTO LO_BOX_LINE VALUES (" + key + "'000003', 1, 'BR01', 'ITEM001', 'A', 'LOT01', 2), (" + key
			+ "'000003', 1, 'BR01', 'ITEM002', 'A', 'LOT01', 1), (" + key + "'000003', 2, 'BR01', 'ITEM001', 'A', 'LOT01', 1), (" + key
			+ "'000003', 2, 'BR01', 'ITEM002', 'A', 'LOT01', 1), (" + key + "'000003', 3, 'BR01', 'ITEM003', 'A', 'LOT01', 2), (" + key
			+ "'000003', 4, 'BR01', 'ITEM003', 'A', 'LOT01', 1), (" + key + "'000005', 1, 'BR01', 'ITEM002', 'A', 'LOT01', 1)");
		// SN-B1 lies in a done box of slip 000003; SN-USED lies in inspected slip 000005, so
		// scanning it elsewhere is refused.
		sql("INSERT INTO LO_BOX_SERIAL (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, BOX_NO, BRAND_CD, ITEM_CD, ITEM_STATE, ITEM_LOT, ITEM_SERIAL)"
			+ " VALUES (" + key + "'000003', 1, 'BR01', 'ITEM002', 'A', 'LOT01', 'SN-B1'), (" + key + "'000005', 1, 'BR01', 'ITEM002', 'A', 'LOT01', 'SN-USED')");

		configurePrinters();
		login("admin", "admin1234");
		waitUntil(() -> robot.lookup("#btnSCAN_LOB03010E0").tryQuery().isPresent());
		robot.clickOn("#btnSCAN_LOB03010E0");
		// Waits until the scan field is also enabled, since keys typed into a disabled field are
		// lost.
		waitUntil(() -> robot.lookup(MAIN + "#edtScan").tryQuery().isPresent() && !node(MAIN + "#edtScan").isDisabled());
	}

	@BeforeEach
	void emptyScreen() throws Exception {
		while (dialog() != null) answer(dialog().lookupButton(ButtonType.OK) != null ? ButtonType.OK : ButtonType.NO);
		// Cancels any popup a failed test left open, so the next FN-INIT scan reaches the main
		// screen.
		for (String popup : List.of(BOXES, SERIALS)) if (robot.lookup(popup + "#btnCancel").tryQuery().isPresent()) robot.clickOn(popup + "#btnCancel");
		scan("FN-INIT");
		// FN-INIT asks for confirmation only while counting is in progress; YES discards the
		// count.
		if (dialog() != null) answer(ButtonType.YES);
		// The box label shows this text once the screen is cleared.
		waitUntil(() -> "검수대기".equals(labelText(MAIN + "#lblBoxNo")));
	}

	/**
	 * Barcode 8800000000042 opens the serial popup instead of counting; its labels show the item
	 * name, entry 2 and inspected 0.
	 */
	@Test
	@Order(1)
	void serialsAreCheckedCountedHandedBackAndSavedWithTheBox() throws Exception {
		openSlip("000001");
		scan("8800000000042");
		waitUntil(() -> robot.lookup(SERIALS + "#edtScan").tryQuery().isPresent());
		assertEquals("스마트 워치 2 0", labelText(SERIALS + "#lblItemNm") + " " + labelText(SERIALS + "#lblEntryQty") + " " + labelText(SERIALS + "#lblInspectQty"));

		// the popup has the keyboard: the scan goes to its field without a click
		robot.write("SN-USED").push(KeyCode.ENTER);
		// SN-USED is already stored for inspected slip 000005, so it is refused here.
		assertEquals("이미 출고검수된 시리얼번호입니다. [SN-USED]", dialogText());
		answer(ButtonType.OK);
		// Delete with no serial row to delete does nothing
		List<Throwable> thrown = fxExceptions();
		robot.clickOn(SERIALS + "#btnDelete");
		assertEquals(List.of(), thrown);
		assertEquals("0", labelText(SERIALS + "#lblInspectQty"));
		scanSerial("SN-0001");
		scanSerial("SN-0002");
		// A repeated serial is not added again: the grid keeps two rows, selects the existing
		// SN-0001 (index 0) and the count stays 2.
		scanSerial("SN-0001");
		TableView<Map<String, Object>> serials = node(SERIALS + "#grdMaster");
		assertEquals(List.of("SN-0001", "SN-0002"), column(serials, "ITEM_SERIAL"));
		assertEquals(0, serials.getSelectionModel().getSelectedIndex());
		assertEquals("2", labelText(SERIALS + "#lblInspectQty"));
		// A third serial would exceed the entry quantity of 2.
		scanSerial("SN-0003");
		assertEquals("등록수량을 초과할 수 없습니다.", dialogText());
		answer(ButtonType.OK);

		robot.clickOn(row(serials, 1));
		robot.clickOn(SERIALS + "#btnDelete");
		assertEquals(List.of("SN-0001"), column(serials, "ITEM_SERIAL"));
		assertEquals("1", labelText(SERIALS + "#lblInspectQty"));
		robot.clickOn(SERIALS + "#btnSave");
		// Saving closes the popup and moves the count to the main screen: inspected 1, remaining 2
		// - 1 = 1.
		waitUntil(() -> robot.lookup(SERIALS + "#edtScan").tryQuery().isEmpty() && "1".equals(labelText(MAIN + "#lblInspectQty")));
		assertEquals("1", labelText(MAIN + "#lblRemainQty"));
		assertEquals(1, master().getItems().get(1).get("INSPECT_QTY"));

		// F5 saves the box; the serial row is written with box 1 and the box line holds quantity
		// 1.
		robot.push(KeyCode.F5);
		waitUntil(() -> "1".equals(String.valueOf(db("SELECT COUNT(*) FROM LO_BOX_SERIAL WHERE OUTBOUND_NO = '000001'"))));
		assertEquals("1 SN-0001 1", db("SELECT BOX_NO || ' ' || ITEM_SERIAL || ' ' || (SELECT CONFIRM_QTY FROM LO_BOX_LINE L WHERE L.OUTBOUND_NO = S.OUTBOUND_NO"
			+ " AND L.ITEM_CD = 'ITEM002') FROM LO_BOX_SERIAL S WHERE S.OUTBOUND_NO = '000001'"));

		// F6 on the selected serial line reopens the popup with the saved serial.
		robot.clickOn(row(master(), 1));
		robot.push(KeyCode.F6);
		waitUntil(() -> robot.lookup(SERIALS + "#grdMaster").tryQuery().isPresent());
		assertEquals(List.of("SN-0001"), column(node(SERIALS + "#grdMaster"), "ITEM_SERIAL"));
		assertEquals("1", labelText(SERIALS + "#lblInspectQty"));
		robot.clickOn(SERIALS + "#btnCancel");
		waitUntil(() -> robot.lookup(SERIALS + "#edtScan").tryQuery().isEmpty());
	}

	@Test
	@Order(2)
	void boxManagementWaitsForSavedCountsAndItsTabsFollowTheSelection() throws Exception {
		openSlip("000003");
		// An unsaved count makes F7 refuse with W015; emptyScreen is then called directly to
		// discard it.
		scan("8800000000011");
		robot.push(KeyCode.F7);
		assertEquals("검수 작업 중입니다. 박스저장 또는 박스완료 후 처리하십시오.[W015]", dialogText());
		answer(ButtonType.OK);
		emptyScreen();
		openBoxes("000003");

		// The first tab lists boxes; selecting a box fills its items, and selecting an item fills
		// its serials.
		assertEquals(List.of("1", "2", "3", "4"), column(table("T1Master"), "BOX_NO"));
		assertEquals(List.of("ITEM001", "ITEM002"), column(table("T1Detail"), "ITEM_CD"));
		robot.clickOn(row(table("T1Detail"), 1));
		assertEquals(List.of("SN-B1"), column(table("T1Sub"), "ITEM_SERIAL"));
		robot.clickOn(row(table("T1Master"), 2));
		assertEquals(List.of("ITEM003"), column(table("T1Detail"), "ITEM_CD"));
		// Box 3 holds ITEM003 only, so the serial grid is emptied.
		assertEquals(List.of(), column(table("T1Sub"), "ITEM_SERIAL"));

		tab(BOXES, "상품별 박스");
		assertEquals(List.of("ITEM001", "ITEM003", "ITEM002"), column(table("T2Master"), "ITEM_CD"));
		robot.clickOn(row(table("T2Master"), 2));
		// The second tab goes from item to boxes: ITEM002 lies in boxes 1 and 2, with SN-B1 in box
		// 1.
		assertEquals(List.of("1", "2"), column(table("T2Detail"), "BOX_NO"));
		assertEquals(List.of("SN-B1"), column(table("T2Sub"), "ITEM_SERIAL"));
		tab(BOXES, "박스별 수량");
		robot.clickOn(row(table("T3Master"), 3));
		assertEquals(List.of("ITEM003"), column(table("T3Detail"), "ITEM_CD"));
		// The third tab's INSPECT_QTY is the item's total over all boxes: ITEM003 has 2 in box 3
		// plus 1 in box 4 = 3.
		assertEquals(3, table("T3Detail").getItems().get(0).get("INSPECT_QTY"));
		closeBoxes();
	}

	@Test
	@Order(3)
	void editedBoxQuantitiesAreCheckedAndStored() throws Exception {
		openBoxes("000003");
		tab(BOXES, "상품별 박스");
		robot.clickOn(row(table("T2Master"), 2));
		// Row 0 of ITEM002's boxes is box 1, which holds serial SN-B1, so no edit field opens.
		robot.doubleClickOn(cell(table("T2Detail"), 0, "검수수량"));
		assertTrue(robot.lookup(BOXES + "#grdT2Detail .text-field").tryQuery().isEmpty(), "a box with serials is not edited");

		// Row 1 is box 2; a negative quantity is refused.
		edit(BOXES, "T2Detail", 1, "-1");
		assertTrue(dialogText().startsWith("[ITEM002") && dialog().getContentText().endsWith("]의 검수수량이 0보다 작을 수 없습니다."), dialog().getContentText());
		answer(ButtonType.OK);
		// 5 in box 2 plus 1 in box 1 gives 6, beyond ITEM002's entry of 3.
		retype(BOXES, "T2Detail", "5");
		assertTrue(dialogText().endsWith("의 검수수량이 등록수량을 초과했습니다."), dialog().getContentText());
		answer(ButtonType.OK);
		retype(BOXES, "T2Detail", "2");
		// With box 2 at 2, the item total becomes 1 + 2 = 3.
		assertEquals(3, table("T2Master").getItems().get(2).get("CONFIRM_QTY"));
		robot.clickOn(BOXES + "#btnT2Save");
		assertEquals("정상 저장 처리되었습니다.", dialogText());
		answer(ButtonType.OK);
		assertEquals(2, db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE" + SLIP3 + " AND BOX_NO = 2 AND ITEM_CD = 'ITEM002'"));

		tab(BOXES, "박스별 수량");
		// Saving with no edit is refused.
		robot.clickOn(BOXES + "#btnT3Save");
		assertEquals("수정 후 저장 처리하십시오.", dialogText());
		answer(ButtonType.OK);
		robot.clickOn(row(table("T3Master"), 1));
		edit(BOXES, "T3Detail", 1, "1");
		// Setting ITEM002 in box 2 to 1 drops its total from 3 to 1 + 1 = 2; ITEM001 stays at 2 +
		// 1 = 3.
		assertEquals(List.of(3, 2), column(table("T3Detail"), "INSPECT_QTY"));
		robot.clickOn(BOXES + "#btnT3Save");
		assertEquals("정상 저장 처리되었습니다.", dialogText());
		answer(ButtonType.OK);
		// The third tab's save stores the edited quantity back into box 2.
		assertEquals(1, db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE" + SLIP3 + " AND BOX_NO = 2 AND ITEM_CD = 'ITEM002'"));
		closeBoxes();
	}

	@Test
	@Order(4)
	void labelsOfTheChosenCompletedBoxesArePrinted() throws Exception {
		openBoxes("000003");
		// Printing with no box checked is refused.
		robot.clickOn(BOXES + "#btnPrintWBLabel");
		assertEquals("출력 가능한 박스번호[박스완료된 박스번호]를 선택하십시오.", dialogText());
		answer(ButtonType.OK);
		// Taken before printing and passed back to printed in the wait, which compares the new
		// names against it.
		List<String> before = printed(null);
		// Checks box 1 (done) and box 4 (open).
		check(BOXES, 0);
		check(BOXES, 3);
		robot.clickOn(BOXES + "#btnPrintWBLabel");
		waitUntil(() -> printed(before).stream().anyMatch(name -> name.startsWith(PACKING_LABEL_JOB)));
		closeBoxes();
	}

	@Test
	@Order(5)
	void checkedBoxesAreDeletedOrMergedAndClosingReloadsTheScreen() throws Exception {
		openBoxes("000003");
		robot.clickOn(BOXES + "#btnBoxDelete");
		assertEquals("삭제 처리할 박스를 선택하십시오.", dialogText());
		answer(ButtonType.OK);
		// Merge needs exactly two checked boxes; one is refused.
		check(BOXES, 0);
		robot.clickOn(BOXES + "#btnBoxMerge");
		assertEquals("병합 처리할 2개의 박스번호를 선택하십시오.", dialogText());
		answer(ButtonType.OK);
		// Box 4 is open, so a merge including it is refused.
		check(BOXES, 3);
		robot.clickOn(BOXES + "#btnBoxMerge");
		assertEquals("박스완료되지 않은 박스는 병합 처리할 수 없습니다.", dialogText());
		answer(ButtonType.OK);
		// Checking row 3 again unchecks box 4, so boxes 1 and 2 end up checked.
		check(BOXES, 3);
		check(BOXES, 1);
		robot.clickOn(BOXES + "#btnBoxMerge");
		answer(ButtonType.YES);
		// Box 2 is merged into box 1, leaving boxes 1, 3 and 4.
		waitUntil(() -> column(table("T1Master"), "BOX_NO").equals(List.of("1", "3", "4")));
		// Box 1 now holds ITEM001 2 + 1 = 3 and ITEM002 1 + 1 = 2, and keeps serial SN-B1.
		assertEquals("ITEM001 3, ITEM002 2, SN-B1", db("SELECT LISTAGG(ITEM_CD || ' ' || CONFIRM_QTY, ', ') WITHIN GROUP (ORDER BY ITEM_CD) || ', '"
			+ " || (SELECT LISTAGG(ITEM_SERIAL) FROM LO_BOX_SERIAL WHERE" + SLIP3 + " AND BOX_NO = 1) FROM LO_BOX_LINE WHERE" + SLIP3 + " AND BOX_NO = 1"));

		// After the merge, row 1 is box 3.
		check(BOXES, 1);
		robot.clickOn(BOXES + "#btnBoxDelete");
		answer(ButtonType.YES);
		waitUntil(() -> column(table("T1Master"), "BOX_NO").equals(List.of("1", "4")));
		assertEquals(0, db("SELECT COUNT(*) FROM LO_BOX_LINE WHERE" + SLIP3 + " AND BOX_NO = 3"));
		closeBoxes();
		// Closing the popup reloads the main grid with the changed box totals.
		waitUntil(() -> column(master(), "CONFIRM_QTY").equals(List.of(3, 0, 2)));
		assertEquals(1, master().getItems().get(1).get("INSPECT_QTY"));
	}

	@Test
	@Order(6)
	void anInspectedSlipOpensThePopupsReadOnly() throws Exception {
		// Slip 000005 is already inspected, so the box popup opens with its editing buttons
		// disabled.
		openSlip("000005");
		robot.push(KeyCode.F7);
		waitUntil(() -> table("T1Master").getItems().size() == 1);
		for (String button : List.of("#btnBoxDelete", "#btnBoxMerge", "#btnT2Save", "#btnT3Save"))
			assertTrue(node(BOXES + button).isDisabled(), button);
		closeBoxes();

		robot.clickOn(row(master(), 1));
		robot.push(KeyCode.F6);
		waitUntil(() -> robot.lookup(SERIALS + "#edtScan").tryQuery().isPresent());
		assertTrue(node(SERIALS + "#btnDelete").isDisabled());
		// Scanning a serial into an inspected slip is refused.
		scanSerial("SN-9999");
		assertEquals("검수완료 처리된 전표입니다. 수정할 수 없습니다.", dialogText());
		answer(ButtonType.OK);
		robot.clickOn(SERIALS + "#btnCancel");
		waitUntil(() -> robot.lookup(SERIALS + "#edtScan").tryQuery().isEmpty());
	}

	/**
	 * Waits for FX events so that handlers and any dialog have run before the caller asserts.
	 */
	private static void scan(String value) {
		type(MAIN + "#edtScan", value);
		robot.push(KeyCode.ENTER);
		WaitForAsyncUtils.waitForFxEvents();
	}

	/**
	 * Same as scan but types into the serial popup's field.
	 */
	private static void scanSerial(String value) {
		type(SERIALS + "#edtScan", value);
		robot.push(KeyCode.ENTER);
		WaitForAsyncUtils.waitForFxEvents();
	}

	private static void openSlip(String outboundNo) throws Exception {
		// A slip barcode is "OP", then center, business unit, day and slip number joined by
		// dashes.
		scan("OPW01-B01-" + DAY + "-" + outboundNo);
		waitUntil(() -> outboundNo.equals(labelText(MAIN + "#lblOutboundNo")));
	}

	private static void openBoxes(String outboundNo) throws Exception {
		openSlip(outboundNo);
		robot.push(KeyCode.F7);
		// Also waits until the third tab's grid has rows, so the popup's data has loaded.
		waitUntil(() -> robot.lookup(BOXES + "#grdT1Master").tryQuery().isPresent() && table("T3Master").getItems().size() > 0);
	}

	private static void closeBoxes() throws Exception {
		robot.clickOn(BOXES + "#btnCancel");
		waitUntil(() -> robot.lookup(BOXES + "#grdT1Master").tryQuery().isEmpty());
	}

	/**
	 * Grid ids in the box popup are "grd" followed by the name given here.
	 */
	private static TableView<Map<String, Object>> table(String grid) {
		return node(BOXES + "#grd" + grid);
	}

	private static TableView<Map<String, Object>> master() {
		return node(MAIN + "#grdMaster");
	}
}
