/*
 * Exercises the outbound inspection screen and its slip-list popup end to end against seed slips.
 * Tests drive them with scanned barcodes, numpad keys and function keys, and check labels, grid
 * rows, database rows, messages recorded by the test server's cctv object, and finished prints.
 * One-time setup configures printers, logs in and opens the screen; each test starts from a screen
 * cleared with F1. Tests that switch to whole-batch mode clear the screen and switch back at their
 * end, so later tests run in the default mode.
 */
package oblafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.util.WaitForAsyncUtils;

/** Issue 10: the inspection screen SCAN_LOF03010E0 and its slip list SCAN_LOF03013P0 (seed slips: data-lof.sql). */
class LofInspectionTest extends ProgramTestSupport {
	private static final String E0 = "#SCAN_LOF03010E0 ";
	private static final String P3 = "#SCAN_LOF03013P0 ";
	/**
	 * Today's date as yyyyMMdd, used to build slip and batch barcodes for today's seed slips.
	 */
	private static final String DATE = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
	/**
	 * Item barcodes; a scan of the case barcode adds 6 at once (1 becomes 7 below).
	 */
	private static final String ITEM001 = "8800000000011", ITEM001_CASE = "8800000000028", ITEM003 = "8800000000059", ITEM004 = "8800000000066", ITEM005 = "8800000000073";

	/** Chooses the printer PDF for every printer row of the Configuration screen, logs in and opens the screen from the menu. */
	@BeforeAll
	static void configurePrintersAndOpenTheScreen() throws Exception {
		configurePrinters();
		login("admin", "admin1234");
		waitUntil(() -> robot.lookup("#btnSCAN_LOF03010E0").tryQuery().isPresent());
		robot.clickOn("#btnSCAN_LOF03010E0");
		// Also waits until the scan field is enabled, since keys typed into a disabled field are
		// lost.
		waitUntil(() -> robot.lookup(E0 + "#edtScan").tryQuery().isPresent() && !node(E0 + "#edtScan").isDisabled());
	}

	/** F1 (answering the "in work" question with YES), so every test starts at a cleared screen. */
	@BeforeEach
	void clearTheScreen() throws Exception {
		while (dialog() != null) answer(ButtonType.OK);
		// F1 goes to the focused scan field, so it is clicked first.
		robot.clickOn(E0 + "#edtScan").push(KeyCode.F1);
		if (dialog() != null) answer(ButtonType.YES);
		waitUntil(() -> "검수대기".equals(text("#lblBoxNo")));
	}

	@Test
	void opensSlipsBatchesTdasLabelsAndWaybillsAndRefusesOthers() throws Exception {
		// A slip of center W02 is refused with W033; the message names the scanned center.
		scan("OPW02-B01-" + DATE + "-000001");
		assertTrue(dialogText().contains("스캔물류센터: W02") && dialogText().endsWith("[W033]"));
		answer(ButtonType.OK);
		scan("OPW01-B01-" + DATE + "-000999");
		assertEquals("존재하지 않는 출고전표입니다. 확인 후 작업하십시오.[W002]", dialogText());
		answer(ButtonType.OK);

		// An order slip opens at box 1 with 0 of 1 inspected, and the orderer column stays hidden.
		scan("OPW01-B01-" + DATE + "-000311");
		waitUntil(() -> "1".equals(text("#lblBoxNo")));
		assertEquals("ORDER", text("#lblOrderType"));
		assertEquals("네수령", text("#lblShipperNm"));
		assertEquals("0 / 1 [ 0.0%]", text("#lblInspectRate"));
		assertEquals(1, grid().getItems().size());
		assertFalse(grid().getColumns().stream().anyMatch(c -> "주문자".equals(c.getText()) && c.isVisible()));
		// Opening the slip sends a line with its waybill number and shipper name.
		waitUntil(() -> server.cctv().messages().stream().anyMatch(m -> m.contains("WB|600000000311|네수령")));

		// "TP" barcodes open a batch; a question is answered YES before the missing-batch message
		// appears.
		scan("TPW01-B01-" + DATE + "-999");
		answer(ButtonType.YES);
		assertEquals("존재하지 않는 출고차수입니다. 확인 후 작업하십시오.[W006]", dialogText());
		answer(ButtonType.OK);
		scan("TPW01-B01-" + DATE + "-305");
		waitUntil(() -> "TOTAL".equals(text("#lblOrderType")));
		assertEquals(3, grid().getItems().size());
		// Batch 305 shows 3 rows: 2 orders, no boxes yet, 3 registered in total, and the orderer
		// column is shown.
		assertEquals("주문건수: 2, 검수박스수: 0, 총등록수량: 3", text("#lblItemInfo"));
		assertTrue(grid().getColumns().stream().anyMatch(c -> "주문자".equals(c.getText()) && c.isVisible()));

		// A "TD" barcode completes slip 000351 in one step: inspected, one done box and its
		// waybill printed once.
		scan("TDW01-B01-" + DATE + "-000351");
		answer(ButtonType.YES);
		waitUntil(() -> "검수완료[1]".equals(text("#lblBoxNo")));
		assertEquals("Y", db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000351'"));
		waitForPrints();
		assertEquals(1, db("SELECT PRINT_CNT FROM LO_WAYBILL WHERE OUTBOUND_NO = '000351' AND BOX_NO = 1"));

		// A bare number also opens a slip, here 000302 at box 1.
		scan("700000000302");
		waitUntil(() -> "000302".equals(text("#lblOutboundNo")));
		assertEquals("1", text("#lblBoxNo"));
	}

	@Test
	void countsItemsAndNumpadKeysAndSavesTheBox() throws Exception {
		open("000342");
		// Each item scan adds 1 and the case scan adds 6 (1 to 7); ADD and SUBTRACT shift by the
		// typed number (7 + 2 = 9, 9 - 3 = 6) and DIVIDE sets it (4).
		scan(ITEM001);
		assertEquals("1", text("#lblInspectQty"));
		scan(ITEM001_CASE);
		assertEquals("7", text("#lblInspectQty"));
		numpad("2", KeyCode.ADD);
		assertEquals("9", text("#lblInspectQty"));
		numpad("3", KeyCode.SUBTRACT);
		assertEquals("6", text("#lblInspectQty"));
		numpad("4", KeyCode.DIVIDE);
		assertEquals("4", text("#lblInspectQty"));
		// 4 + 20 is refused with W054 and 4 - 9 with W053, leaving the count at 4.
		numpad("20", KeyCode.ADD);
		assertTrue(dialogText().endsWith("[W054]"));
		answer(ButtonType.OK);
		numpad("9", KeyCode.SUBTRACT);
		assertTrue(dialogText().endsWith("[W053]"));
		answer(ButtonType.OK);
		scan(ITEM004);
		assertEquals("출고 작업 대상이 아닌 상품입니다.[W055]", dialogText());
		answer(ButtonType.OK);
		// 4 of 13 is 30.769%, shown rounded to one decimal.
		assertEquals("4 / 13 [ 30.8%]", text("#lblInspectRate"));

		// F5 stores the count in box 1 without closing the box, and the row loses its "U" mark.
		robot.push(KeyCode.F5);
		waitUntil(() -> Objects.equals(4, db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE OUTBOUND_NO = '000342' AND BOX_NO = 1")));
		assertEquals("N", db("SELECT BOXING_YN FROM LO_BOX WHERE OUTBOUND_NO = '000342' AND BOX_NO = 1"));
		waitUntil(() -> !"U".equals(grid().getItems().get(0).get("CRUD")));
		assertEquals(4, grid().getItems().get(0).get("INSPECT_QTY"));
		assertEquals("1", text("#lblBoxNo"));
	}

	@Test
	void boxCompleteInspectionCompleteAndCancelChangeTheSlip() throws Exception {
		open("000343");
		scan(ITEM001);
		// F8 closes box 1 (BOXING_YN Y), prints its waybill once and starts box 2.
		robot.push(KeyCode.F8);
		waitUntil(() -> "2".equals(text("#lblBoxNo")));
		assertEquals("Y", db("SELECT BOXING_YN FROM LO_BOX WHERE OUTBOUND_NO = '000343' AND BOX_NO = 1"));
		waitForPrints();
		assertEquals(1, db("SELECT PRINT_CNT FROM LO_WAYBILL WHERE OUTBOUND_NO = '000343' AND BOX_NO = 1 AND WB_NO = '600000000343'"));

		// F9 on the empty box 2 is refused with W025.
		robot.push(KeyCode.F9);
		assertTrue(dialogText().endsWith("[W025]"));
		answer(ButtonType.OK);

		// Scanning the remaining items completes the slip on its own, with 2 done boxes.
		scan(ITEM001);
		scan(ITEM003);
		waitUntil(() -> "검수완료[2]".equals(text("#lblBoxNo")));
		waitForPrints();
		assertEquals("Y", db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000343'"));
		assertEquals(2, db("SELECT COUNT(*) FROM LO_BOX WHERE OUTBOUND_NO = '000343' AND BOXING_YN = 'Y'"));

		// F10 asks first; after YES the slip is not inspected again and the box label shows 3.
		robot.push(KeyCode.F10);
		assertEquals("검수취소 처리하시겠습니까?", dialogText());
		answer(ButtonType.YES);
		waitUntil(() -> "3".equals(text("#lblBoxNo")));
		assertEquals("N", db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000343'"));
	}

	@Test
	void overseasSlipsAreNotSplitAndCompleteInOneBox() throws Exception {
		open("000331");
		scan(ITEM001);
		// Overseas slips cannot split boxes, so F8 is refused and no box row is written.
		robot.push(KeyCode.F8);
		assertEquals("해외택배는 박스분할이 불가능합니다.[W007]", dialogText());
		answer(ButtonType.OK);
		assertEquals(0, db("SELECT COUNT(*) FROM LO_BOX WHERE OUTBOUND_NO = '000331'"));
		// An empty DIVIDE completes the slip in one box; it holds 3 though only one piece was
		// scanned.
		numpad("", KeyCode.DIVIDE);
		waitUntil(() -> "검수완료[1]".equals(text("#lblBoxNo")));
		waitForPrints();
		assertEquals(3, db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE OUTBOUND_NO = '000331' AND BOX_NO = 1"));

		open("000332");
		scan(ITEM003);
		numpad("", KeyCode.DIVIDE);
		waitUntil(() -> "검수완료[1]".equals(text("#lblBoxNo")));
		waitForPrints();
		assertEquals("Y", db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000332'"));
	}

	@Test
	void wholeBatchInspectionSplitsEveryOpenRowOfTheItemIntoBoxes() throws Exception {
		// Selects whole-batch mode; the mode choice is disabled once a batch is open.
		robot.clickOn(E0 + "#rgbScanDiv1");
		scan("TPW01-B01-" + DATE + "-303");
		waitUntil(() -> "TOTAL".equals(text("#lblOrderType")));
		assertTrue(node(E0 + "#hbxScanDiv").isDisabled());
		// ITEM003 is refused in this batch with W056.
		scan(ITEM003);
		assertTrue(dialogText().endsWith("[W056]"));
		answer(ButtonType.OK);

		// One ITEM004 scan boxes every open row: slip 000321 gets 12 + 12 + 1 = 25 in three boxes
		// and is inspected, while slip 000322 gets 5 in a done box but stays uninspected.
		scan(ITEM004);
		waitUntil(() -> "Y".equals(db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000321'")));
		assertEquals("1:12,2:12,3:1", db("SELECT LISTAGG(BOX_NO || ':' || CONFIRM_QTY, ',') WITHIN GROUP (ORDER BY BOX_NO) FROM LO_BOX_LINE"
				+ " WHERE OUTBOUND_NO = '000321'"));
		assertEquals(5, db("SELECT L.CONFIRM_QTY FROM LO_BOX_LINE L JOIN LO_BOX B ON B.OUTBOUND_NO = L.OUTBOUND_NO AND B.BOX_NO = L.BOX_NO"
				+ " WHERE L.OUTBOUND_NO = '000322' AND L.ITEM_CD = 'ITEM004' AND B.BOXING_YN = 'Y'"));
		assertEquals("N", db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000322'"));
		waitUntil(() -> Integer.valueOf(25).equals(grid().getItems().get(0).get("CONFIRM_QTY")));
		assertEquals("검수완료[3]", text("#lblBoxNo"));
		waitForPrints();

		// The item is now finished, so a second scan is refused with W057.
		scan(ITEM004);
		assertEquals("검수가 완료된 상품입니다. 다른 상품을 스캔하십시오.[W057]", dialogText());
		answer(ButtonType.OK);
		// Clears the screen and restores the default mode for later tests.
		robot.push(KeyCode.F1);
		if (dialog() != null) answer(ButtonType.YES);
		robot.clickOn(E0 + "#rgbScanDiv2");
	}

	/** The item master stores ITEM005's box quantity as 0 (the slip-line view then counts no whole boxes): one piece goes in each box. */
	@Test
	void wholeBatchInspectionOfAnItemWithoutABoxQuantityEnds() throws Exception {
		// The change stays in the database for the tests that follow.
		sql("UPDATE CM_ITEM SET QTY_IN_BOX = 0 WHERE ITEM_CD = 'ITEM005'");
		robot.clickOn(E0 + "#rgbScanDiv1");
		scan("TPW01-B01-" + DATE + "-308");
		waitUntil(() -> "TOTAL".equals(text("#lblOrderType")));
		// Fails if the scan does not return within 10 seconds, so a split that never ends is
		// reported.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> scan(ITEM005), "the scan ends");
		waitUntil(() -> "Y".equals(db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000391'")));
		// With no box quantity, each of the two pieces goes in its own box.
		assertEquals("1:1,2:1", db("SELECT LISTAGG(BOX_NO || ':' || CONFIRM_QTY, ',') WITHIN GROUP (ORDER BY BOX_NO) FROM LO_BOX_LINE"
				+ " WHERE OUTBOUND_NO = '000391'"));
		waitForPrints();
		robot.push(KeyCode.F1);
		if (dialog() != null) answer(ButtonType.YES);
		robot.clickOn(E0 + "#rgbScanDiv2");
	}

	@Test
	void aBatchRowWithAShortageLeavesTheScanFieldToTheOtherRows() throws Exception {
		scan("TPW01-B01-" + DATE + "-307");
		waitUntil(() -> grid().getItems().size() == 2);
		// Row 1's slip has a shortage: it is announced with W004 and the scan field is disabled
		// until another row is chosen.
		robot.clickOn(row(grid(), 1));
		assertEquals("결품발생된 전표입니다.[W004]", dialogText());
		answer(ButtonType.OK);
		assertTrue(node(E0 + "#edtScan").isDisabled());
		robot.clickOn(row(grid(), 0));
		assertFalse(node(E0 + "#edtScan").isDisabled());
		scan(ITEM003);
		waitUntil(() -> Objects.equals(1, db("SELECT SUM(CONFIRM_QTY) FROM LO_BOX_LINE WHERE OUTBOUND_NO = '000381'")));
		waitForPrints();
	}

	@Test
	void batchByBoxRefusesASecondUnsavedItemAndCancelsACancelledSlip() throws Exception {
		scan("TPW01-B01-" + DATE + "-305");
		waitUntil(() -> grid().getItems().size() == 3);
		// The first item scan marks row 0 as changed ("U"); a second item before saving is refused
		// with W060 and the selection stays on row 0.
		scan(ITEM001);
		assertEquals("U", grid().getItems().get(0).get("CRUD"));
		scan(ITEM003);
		assertTrue(dialogText().endsWith("[W060]"));
		answer(ButtonType.OK);
		assertEquals(0, grid().getSelectionModel().getSelectedIndex());

		// Row 2's slip is order-cancelled: selecting it shows W015 and the slip is moved to state
		// 90.
		robot.clickOn(row(grid(), 2));
		assertEquals("주문취소된 전표입니다.[W015]", dialogText());
		answer(ButtonType.OK);
		assertEquals("주문취소", text("#lblBoxNo"));
		waitUntil(() -> "90".equals(db("SELECT OUTBOUND_STATE FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000363'")));
	}

	@Test
	void slipListOpensDasSlipsByShelfAndRecipientAndReopensAtTheNextShelf() throws Exception {
		// F2 opens the slip list; choosing the second search option searches by shelf.
		robot.push(KeyCode.F2);
		waitUntil(() -> robot.lookup(P3 + "#grdMaster").tryQuery().isPresent());
		robot.clickOn(P3 + "#rgbQSearchDiv2");
		DatePicker date = node(P3 + "#dtpQOutboundDate");
		// Nine days ahead no batch is offered, so searching asks for a batch.
		robot.doubleClickOn(date.getEditor()).push(KeyCode.CONTROL, KeyCode.A).write(date.getConverter().toString(LocalDate.now().plusDays(9))).push(KeyCode.ENTER);
		robot.clickOn(P3 + "#btnSearch");
		assertEquals("출고차수를 선택하십시오.", dialogText());
		answer(ButtonType.OK);
		robot.doubleClickOn(date.getEditor()).push(KeyCode.CONTROL, KeyCode.A).write(date.getConverter().toString(LocalDate.now())).push(KeyCode.ENTER);

		chooseBatch("301");
		robot.clickOn(P3 + "#btnSearch");
		// Entering shelf 01 selects slip 000301, and Save opens it on the main screen.
		robot.clickOn(P3 + "#txtQShelfNo").write("01").push(KeyCode.ENTER);
		assertEquals("000301", p3Grid().getSelectionModel().getSelectedItem().get("OUTBOUND_NO"));
		robot.clickOn(P3 + "#btnSave");
		waitUntil(() -> "000301".equals(text("#lblOutboundNo")) && "1".equals(text("#lblBoxNo")));

		// Completing the slip reopens the list already at shelf 02 with slip 000302 selected.
		numpad("", KeyCode.DIVIDE);
		waitUntil(() -> robot.lookup(P3 + "#txtQShelfNo").tryQuery().isPresent());
		waitForPrints();
		waitUntil(() -> "02".equals(((TextField) node(P3 + "#txtQShelfNo")).getText()));
		assertEquals("000302", p3Grid().getSelectionModel().getSelectedItem().get("OUTBOUND_NO"));
		assertEquals("Y", db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000301'"));

		robot.clickOn(P3 + "#rgbQSearchDiv1");
		// The first search option searches by recipient name and finds slip 000311.
		robot.clickOn(P3 + "#txtQShelfNo").write("네수령").push(KeyCode.ENTER);
		waitUntil(() -> p3Grid().getItems().size() == 1);
		assertEquals("000311", p3Grid().getItems().get(0).get("OUTBOUND_NO"));

		robot.clickOn(P3 + "#rgbQSearchDiv2");
		chooseBatch("302");
		robot.clickOn(P3 + "#txtQShelfNo").write("01");
		// In batch 302, searching shelf 01 opens slip 000311 on the main screen and closes the
		// list.
		robot.clickOn(P3 + "#btnSearch");
		waitUntil(() -> "000311".equals(text("#lblOutboundNo")));
		assertFalse(robot.lookup(P3 + "#grdMaster").tryQuery().isPresent());
	}

	@Test
	void shortageReworkCutsTheRemainderAndClearsTheScreen() throws Exception {
		scan("OPW01-B01-" + DATE + "-000341");
		// A slip with a shortage shows W004; box completion is disabled and shortage rework is
		// enabled.
		assertEquals("결품발생된 전표입니다.[W004]", dialogText());
		answer(ButtonType.OK);
		assertEquals("결품발생", text("#lblBoxNo"));
		assertTrue(node(E0 + "#btnBoxComplete").isDisabled() && !node(E0 + "#btnShortageRework").isDisabled());

		// F11 clears the shortage flag, sets ITEM003's entry to 0 and clears the screen; reopened,
		// the slip stands at 3 of 3.
		robot.push(KeyCode.F11);
		waitUntil(() -> "검수대기".equals(text("#lblBoxNo")));
		assertEquals("N", db("SELECT SHORTAGE_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000341'"));
		assertEquals(0, db("SELECT ENTRY_QTY FROM LO_OUTBOUND_LINE WHERE OUTBOUND_NO = '000341' AND ITEM_CD = 'ITEM003'"));
		open("000341");
		assertEquals("3 / 3 [ 100.0%]", text("#lblInspectRate"));
	}

	@Test
	void functionKeyBarcodesInitAndClosingAskWhileCounting() throws Exception {
		open("000345");
		scan(ITEM003);
		// An unknown FN barcode is refused with W044, while FN-Save saves the box like F5.
		scan("FN-NONE");
		assertTrue(dialogText().endsWith("[W044]"));
		answer(ButtonType.OK);
		scan("FN-Save");
		waitUntil(() -> Objects.equals(1, db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE OUTBOUND_NO = '000345' AND BOX_NO = 1")));
		scan(ITEM003);
		// With a count in progress, FN-INIT asks; NO keeps the count at 2.
		scan("FN-INIT");
		assertEquals("현재 검수 작업 중 입니다.\n\n초기화 하시겠습니까?", dialogText());
		answer(ButtonType.NO);
		assertEquals("2", text("#lblInspectQty"));

		// Closing the window while counting asks too; NO leaves the screen and its slip open.
		robot.clickOn(E0 + ".child-window-close");
		assertEquals("검수 중인 데이터가 있습니다. 종료하시겠습니까?", dialogText());
		answer(ButtonType.NO);
		assertTrue(robot.lookup(E0 + "#edtScan").tryQuery().isPresent());
		assertEquals("000345", text("#lblOutboundNo"));
	}

	private static void scan(String barcode) {
		// Clicks the field first so that it has focus before typing.
		robot.clickOn(E0 + "#edtScan").write(barcode).push(KeyCode.ENTER);
		WaitForAsyncUtils.waitForFxEvents();
	}

	private static void numpad(String number, KeyCode key) {
		// Types the number, then presses the operator key in place of Enter.
		robot.clickOn(E0 + "#edtScan").write(number).push(key);
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** Waits until the prints started by the screen are done ("출력 중 입니다..." gone) and none of them failed. */
	private static void waitForPrints() throws Exception {
		// The title bar message is empty once printing is done.
		waitUntil(() -> ((Label) node(".window-titlebar-message")).getText().isEmpty());
		// A failed print would leave a dialog; its text is compared so the failure shows in the
		// assertion.
		assertEquals(null, dialog() == null ? null : dialog().getContentText());
	}

	private static void open(String outboundNo) throws Exception {
		scan("OPW01-B01-" + DATE + "-" + outboundNo);
		// A question some slips raise on opening is answered YES.
		if (dialog() != null) answer(ButtonType.YES);
		// Waits until the box label has left the cleared-screen text, so the slip is loaded.
		waitUntil(() -> outboundNo.equals(text("#lblOutboundNo")) && !"검수대기".equals(text("#lblBoxNo")));
	}

	private static void chooseBatch(String batch) {
		robot.clickOn(P3 + "#cboQOutboundBatch");
		// List cells read "batch - name", with the name read from LO_BATCH.
		robot.clickOn(robot.lookup(".combo-box-popup .list-cell").match(LabeledMatchers.hasText(batch + " - " + db("SELECT OUTBOUND_BATCH_NM FROM LO_BATCH WHERE OUTBOUND_BATCH = '" + batch + "'"))).<Node>query());
	}

	private static String text(String id) {
		return ((Label) node(E0 + id)).getText();
	}

	private static TableView<Map<String, Object>> grid() {
		return node(E0 + "#grdMaster");
	}

	private static TableView<Map<String, Object>> p3Grid() {
		return node(P3 + "#grdMaster");
	}

	/** The first column of the first row of the query on the server's database, or null. */
}
