/*
 * Exercises the B2C inspection screen through the UI robot: slip, waybill, TDW, batch, item and
 * function barcodes, numpad quantity keys, F-keys, printing and the slip list popup. Results are
 * checked on labels, the grid, dialogs, database rows, the number of files in the home PDF folder
 * and the test server's CCTV messages. The @BeforeAll method opens the screen once.
 * backToAnEmptyScreen answers leftover dialogs, closes the list popup and returns the screen to
 * idle after each test. db adds the centre and today's date to every query it runs.
 */
package oblafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.testfx.util.WaitForAsyncUtils;

import oblafen.framework.controls.window.WindowManager;
import oblafen.framework.support.OblafenApp;

/** Issue 12: the B2C inspection screen SCAN_LOM03010E0 and its slip list, against the replacement server. */
class LomInspectionTest extends ProgramTestSupport {
	/**
	 * Today's date as yyyyMMdd, used in every slip, batch and TDW barcode below.
	 */
	private static final String DATE = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
	/**
	 * Prefix of a centre-W01 slip barcode for today; tests append the six-digit outbound number.
	 */
	private static final String SLIP = "OPW01-B01-" + DATE + "-";
	private static final String ITEM001 = "8800000000011", ITEM003 = "8800000000059", ITEM004 = "8800000000066";
	/**
	 * Folder that pdfCount counts; a new file there is taken as a finished print job.
	 */
	private static final File PDF = new File(System.getProperty("user.home"), "PDF");

	/**
	 * Printers are configured before login. The wait needs both the box label and a focused scan
	 * field.
	 */
	@BeforeAll
	static void choosePrintersLogInAndOpenTheScreen() throws Exception {
		configurePrinters();
		login("admin", "admin1234");
		robot.clickOn("#btnSCAN_LOM03010E0");
		waitUntil(() -> robot.lookup("#lblBoxNo").tryQuery().isPresent() && node("#edtScan").isFocused());
	}

	@AfterEach
	void backToAnEmptyScreen() throws Exception {
		// The short pause lets a dialog raised late by the last step appear before the loop looks
		// for it. A dialog offering YES gets YES, any other gets OK.
		WaitForAsyncUtils.sleep(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		while (dialog() != null) answer(dialog().lookupButton(ButtonType.YES) != null ? ButtonType.YES : ButtonType.OK);
		// The shelf field only exists while the slip list popup is open, so its presence decides
		// whether to cancel.
		if (robot.lookup("#txtQShelfNo").tryQuery().isPresent()) robot.clickOn("#btnCancel");
		// F1 clears the screen; if counts are open it asks first, and that question is confirmed.
		robot.type(KeyCode.F1);
		if (dialog() != null) answer(ButtonType.YES);
		waitUntil(() -> "검수대기".equals(text("#lblBoxNo")));
	}

	/**
	 * Slip 000401 opens with its header labels, box 1, two lines and 0 of 5 counted. Box complete
	 * is enabled and the waybill-scan confirm is disabled. server.cctv().await must return true,
	 * and a message starting with WB, waybill 600000000401 and the shipper must arrive.
	 */
	@Test
	void aSlipBarcodeOpensTheSlipWithItsLinesAndBox() throws Exception {
		scan(SLIP + "000401");
		assertEquals("ORDER", text("#lblOrderType"));
		assertEquals("000401", text("#lblOutboundNo"));
		assertEquals("한수령", text("#lblShipperNm"));
		assertEquals("1", text("#lblBoxNo"));
		assertEquals(2, grid().getItems().size());
		assertEquals("0 / 5 [ 0.0%]", text("#lblInspectRate"));
		assertFalse(node("#btnBoxComplete").isDisable());
		assertTrue(node("#btnBWScanConfirm").isDisable());
		assertTrue(server.cctv().await(1, 5000));
		waitUntil(() -> server.cctv().messages().stream().anyMatch(m -> m.startsWith("WB|600000000401|한수령")));
	}

	/**
	 * Each scan is refused and the screen stays idle: a W02 slip while working in W01, an unknown
	 * slip, a code with no slip open, a waybill this program does not handle, and a TDW label for
	 * an unknown slip. Slip 000406 is already inspected, so it opens showing the completed box and
	 * refuses a numpad count.
	 */
	@Test
	void scansThatOpenNoSlipAreRefused() throws Exception {
		scan("OPW02-B01-" + DATE + "-000001");
		assertTrue(dialogText().startsWith("현재물류센터: W01\n스캔물류센터: W02"));
		answer(ButtonType.OK);
		scan(SLIP + "000001");
		assertEquals("존재하지 않는 출고전표입니다. 확인 후 작업하십시오.[W002]", dialogText());
		answer(ButtonType.OK);
		scan("999999999999");
		assertEquals("현재 검수 중이 아닙니다.\n\n전표를 먼저 스캔하십시오.[W063]", dialogText());
		answer(ButtonType.OK);
		scan("600000000101");
		assertEquals("현재 프로그램에서 검수할 수 없는 송장번호입니다. [600000000101]", dialogText());
		answer(ButtonType.OK);
		scan("TDW01-B01-" + DATE + "-000499");
		assertTrue(dialogText().startsWith("존재하지 않는 출고전표입니다."));
		answer(ButtonType.OK);
		assertEquals("검수대기", text("#lblBoxNo"));

		scan(SLIP + "000406");
		assertEquals("검수완료[1]", text("#lblBoxNo"));
		numpad("1", KeyCode.ADD);
		assertEquals("검수완료 처리된 전표입니다. 수정할 수 없습니다.[W064]", refusal());
	}

	/**
	 * On slip 000410 (5 registered), one scan counts 1, shown as 1 / 5 [ 20.0%]. Numpad value then
	 * + adds (5 refused, 1 gives 2), - subtracts (3 refused at 2), and / sets the count (x and 4
	 * refused, 1 sets 1). / with nothing typed sets 3, so this line's limit is 3 and the rate is
	 * 3/5 = 60.0%.
	 */
	@Test
	void itemScansAndNumpadKeysCountAndBoxSaveKeepsTheOpenBox() throws Exception {
		scan(SLIP + "000410");
		scan(ITEM001);
		assertEquals("1", text("#lblInspectQty"));
		assertEquals("1 / 5 [ 20.0%]", text("#lblInspectRate"));
		scan("8800000000028");
		assertEquals("등록수량을 초과해서 검수할 수 없습니다.\n\n수량을 다시 입력하십시오.[W062]", refusal());
		numpad("5", KeyCode.ADD);
		assertTrue(refusal().endsWith("[W054]"));
		numpad("1", KeyCode.ADD);
		assertEquals("2", text("#lblInspectQty"));
		numpad("3", KeyCode.SUBTRACT);
		assertTrue(refusal().endsWith("[W053]"));
		numpad("x", KeyCode.DIVIDE);
		assertEquals("검수수량을 정확히 입력하십시오.[W049]", refusal());
		numpad("4", KeyCode.DIVIDE);
		assertTrue(refusal().endsWith("[W050]"));
		numpad("1", KeyCode.DIVIDE);
		assertEquals("1", text("#lblInspectQty"));
		numpad("", KeyCode.DIVIDE);
		assertEquals("3", text("#lblInspectQty"));
		assertEquals("3 / 5 [ 60.0%]", text("#lblInspectRate"));

		// F5 saves the open box without completing it: CONFIRM_QTY 3 with BOXING_YN N. The grid
		// row loses its U mark, and box 1 stays open.
		robot.type(KeyCode.F5);
		waitUntil(() -> "3".equals(db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE OUTBOUND_NO = '000410' AND BOX_NO = 1")));
		assertEquals("N", db("SELECT BOXING_YN FROM LO_BOX WHERE OUTBOUND_NO = '000410' AND BOX_NO = 1"));
		waitUntil(() -> "U".equals(row(0).get("CRUD")) == false && Integer.valueOf(3).equals(row(0).get("INSPECT_QTY")));
		assertEquals("1", text("#lblBoxNo"));
		assertEquals("3 / 5 [ 60.0%]", text("#lblInspectRate"));
	}

	/**
	 * The starting file count waits until earlier print jobs settle, so they are not counted here.
	 * F9 is refused with W024. F8 completes box 1 (BOXING_YN Y, print count 1, a new file) and
	 * opens box 2. The next two scans finish the slip in box 2, and a BC message with the first
	 * item must arrive.
	 */
	@Test
	void boxCompletePrintsTheWaybillAndTheLastScanCompletesTheInspection() throws Exception {
		int printed = settledPdfCount();
		scan(SLIP + "000407");
		scan(ITEM001);
		robot.type(KeyCode.F9);
		assertTrue(refusal().endsWith("[W024]"));
		robot.type(KeyCode.F8);
		waitUntil(() -> "2".equals(text("#lblBoxNo")));
		assertEquals("Y", db("SELECT BOXING_YN FROM LO_BOX WHERE OUTBOUND_NO = '000407' AND BOX_NO = 1"));
		waitUntil(() -> "1".equals(db("SELECT PRINT_CNT FROM LO_WAYBILL WHERE WB_NO = '600000000407' AND BOX_NO = 1")));
		waitUntil(() -> pdfCount() > printed);

		scan(ITEM001);
		scan(ITEM003);
		waitUntil(() -> "검수완료[2]".equals(text("#lblBoxNo")));
		assertEquals("Y", db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000407'"));
		assertEquals("Y", db("SELECT BOXING_YN FROM LO_BOX WHERE OUTBOUND_NO = '000407' AND BOX_NO = 2"));
		waitUntil(() -> server.cctv().messages().stream().anyMatch(m -> m.startsWith("BC|600000000407|임수령|" + ITEM001)));
		// box 2's label and the statement
		waitUntil(() -> pdfCount() >= printed + 3);
		assertFalse(node("#btnBWScanConfirm").isDisable());
	}

	/**
	 * F10 on the inspected slip 000406 asks first. YES reopens the slip: box 2 is open, INSPECT_YN
	 * is N and the waybill-scan confirm is disabled again.
	 */
	@Test
	void inspectionCancelPutsTheSlipBackInWork() throws Exception {
		scan(SLIP + "000406");
		robot.type(KeyCode.F10);
		assertEquals("검수취소 처리하시겠습니까?", dialogText());
		answer(ButtonType.YES);
		waitUntil(() -> "2".equals(text("#lblBoxNo")));
		assertEquals("N", db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000406'"));
		assertTrue(node("#btnBWScanConfirm").isDisable());
	}

	/**
	 * The waybill 600000000402 opens its slip, and one item scan completes it with no label
	 * printed. The TDW label of 000408 opens and completes that slip without an item scan, prints
	 * its waybill once and sends a BC message naming ITEM003.
	 */
	@Test
	void aWaybillOrTdasLabelOpensItsSlip() throws Exception {
		scan("600000000402");
		assertEquals("000402", text("#lblOutboundNo"));
		scan(ITEM001);
		// box 1 of a slip opened by its waybill prints no label
		waitUntil(() -> "검수완료[1]".equals(text("#lblBoxNo")));
		assertEquals("0", db("SELECT PRINT_CNT FROM LO_WAYBILL WHERE WB_NO = '600000000402'"));

		scan("TDW01-B01-" + DATE + "-000408");
		waitUntil(() -> "000408".equals(text("#lblOutboundNo")) && "검수완료[1]".equals(text("#lblBoxNo")));
		assertEquals("Y", db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000408'"));
		waitUntil(() -> "1".equals(db("SELECT PRINT_CNT FROM LO_WAYBILL WHERE WB_NO = '600000000408'")));
		waitUntil(() -> server.cctv().messages().stream().anyMatch(m -> m.startsWith("BC|600000000408|신수령|" + ITEM003)));
	}

	/**
	 * For overseas slip 000403, F8 is refused. The second scan completes the slip with both units
	 * in box 1, and two new files follow.
	 */
	@Test
	void anOverseasParcelIsNotSplitIntoBoxes() throws Exception {
		int printed = settledPdfCount();
		scan(SLIP + "000403");
		scan(ITEM004);
		robot.type(KeyCode.F8);
		assertEquals("해외택배는 박스분할이 불가능합니다.[W007]", refusal());
		scan(ITEM004);
		waitUntil(() -> "검수완료[1]".equals(text("#lblBoxNo")));
		assertEquals("2", db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE OUTBOUND_NO = '000403' AND BOX_NO = 1"));
		// the EMS label (WB03) and the statement
		waitUntil(() -> pdfCount() >= printed + 2);
	}

	/**
	 * Shortage slip 000404 is refused, labelled as shortage and left with the scan field disabled;
	 * F11 then returns to idle with SHORTAGE_YN N. Cancelled slip 000405 is refused and its
	 * OUTBOUND_STATE becomes 90.
	 */
	@Test
	void shortageReworkAndCancelledSlips() throws Exception {
		scan(SLIP + "000404");
		assertEquals("결품발생된 전표입니다.[W004]", refusal());
		assertEquals("결품발생", text("#lblBoxNo"));
		assertTrue(node("#edtScan").isDisable());
		robot.type(KeyCode.F11);
		waitUntil(() -> "검수대기".equals(text("#lblBoxNo")));
		assertEquals("N", db("SELECT SHORTAGE_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000404'"));

		scan(SLIP + "000405");
		assertEquals("주문취소된 전표입니다.[W003]", refusal());
		assertEquals("주문취소", text("#lblBoxNo"));
		waitUntil(() -> "90".equals(db("SELECT OUTBOUND_STATE FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000405'")));
	}

	/**
	 * With the batch option chosen, a TPW label opens batch 402 as TOTAL: three lines, 2 orders,
	 * 28 registered. Numpad counts are refused. One ITEM001 scan fills 000411 box 1 with 24 and
	 * box 2 with 1, and 000412 box 1 with 3. 24 + 1 + 3 = 28, so the line's remainder reaches 0
	 * and a second scan is refused.
	 */
	@Test
	void theWholeBatchIsInspectedInBoxesOfTheirSize() throws Exception {
		robot.clickOn("#rgbScanDiv1");
		scan("TPW01-B01-" + DATE + "-402");
		assertEquals("TOTAL", text("#lblOrderType"));
		assertEquals(3, grid().getItems().size());
		assertEquals("주문건수: 2, 검수박스수: 0, 총등록수량: 28", text("#lblItemInfo"));
		numpad("1", KeyCode.ADD);
		assertEquals("일괄검수에서는 검수수량을 입력할 수 없습니다. 상품을 스캔하십시오.[W045]", refusal());
		scan(ITEM001);
		waitUntil(() -> "1".equals(db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE OUTBOUND_NO = '000411' AND BOX_NO = 2")));
		assertEquals("24", db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE OUTBOUND_NO = '000411' AND BOX_NO = 1"));
		assertEquals("3", db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE OUTBOUND_NO = '000412' AND BOX_NO = 1"));
		waitUntil(() -> Integer.valueOf(0).equals(row(0).get("REMAIN_QTY")));
		scan(ITEM001);
		assertEquals("검수가 완료된 상품입니다. 다른 상품을 스캔하십시오.[W057]", refusal());
	}

	/**
	 * Inserts an item with QTY_IN_BOX 0, batch 404 and order 000431 needing 2 of it. One batch
	 * scan must finish the order with two completed boxes, box 2 holding 1. The 90-second timeout
	 * on a separate thread ends the test if that never happens.
	 */
	@Test
	@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void anItemStoredWithABoxSizeOfZeroIsInspectedInBoxesOfOne() throws Exception {
		sql("INSERT INTO CM_ITEM (BRAND_CD, ITEM_CD, ITEM_NM, ITEM_SPEC, ITEM_BAR_CD, QTY_IN_CASE, QTY_IN_BOX, SERIAL_DIV)"
			+ " VALUES ('BR01', 'ITEM009', '손수건', 'FREE', '8800000000097', 1, 0, '0')");
		sql("INSERT INTO LO_BATCH (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_BATCH, OUTBOUND_BATCH_NM, OUTBOUND_DIV, DAS_BATCH_YN)"
			+ " VALUES ('W01', 'B01', CURRENT_DATE, '404', 'B2C 박스입수 없음', '2', 'N')");
		sql("INSERT INTO LO_OUTBOUND (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, OUTBOUND_BATCH, INOUT_CD, CARRIER_CD, CAR_DIV, HDC_CUST_CD, HDC_DIV,"
			+ " ORDERER_NM, SHIPPER_NM) VALUES ('W01', 'B01', CURRENT_DATE, '000431', '404', 'D30', 'CJ01', '20', 'K01', 'C1', '박주문', '박수령')");
		sql("INSERT INTO LO_OUTBOUND_LINE (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, LINE_NO, BRAND_CD, ITEM_CD, ITEM_STATE, ITEM_LOT, ENTRY_QTY)"
			+ " VALUES ('W01', 'B01', CURRENT_DATE, '000431', 1, 'BR01', 'ITEM009', 'A', 'LOT01', 2)");
		robot.clickOn("#rgbScanDiv1");
		scan("TPW01-B01-" + DATE + "-404");
		assertEquals("TOTAL", text("#lblOrderType"));
		scan("8800000000097");
		waitUntil(() -> "Y".equals(db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000431'")));
		assertEquals("1", db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE OUTBOUND_NO = '000431' AND BOX_NO = 2"));
		assertEquals("2", db("SELECT COUNT(*) FROM LO_BOX WHERE OUTBOUND_NO = '000431' AND BOXING_YN = 'Y'"));
	}

	/**
	 * FN-SAVE saves the count of 1 and an unknown FN- code is refused. FN-INIT with counts open
	 * asks, and NO keeps the slip, while F1 answered YES clears it. Closing the window with an
	 * unsaved scan asks, and NO keeps the window and slip 000409.
	 */
	@Test
	void functionBarcodesF1AndClosingWithUnsavedCounts() throws Exception {
		scan(SLIP + "000409");
		scan(ITEM001);
		scan("FN-SAVE");
		waitUntil(() -> "1".equals(db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE OUTBOUND_NO = '000409' AND BOX_NO = 1")));
		scan("FN-NONE");
		assertEquals("기능 버튼 바코드가 아닙니다.\n\n다시 스캔하십시오.[W044]", refusal());
		scan("FN-INIT");
		assertEquals("현재 검수 작업 중 입니다.\n\n초기화 하시겠습니까?", dialogText());
		answer(ButtonType.NO);
		assertEquals("000409", text("#lblOutboundNo"));
		robot.type(KeyCode.F1);
		answer(ButtonType.YES);
		assertEquals("검수대기", text("#lblBoxNo"));

		scan(SLIP + "000409");
		scan(ITEM003);
		WindowManager windows = WindowManager.getInstance();
		robot.clickOn(windows.getCloseButton());
		assertEquals("검수 중인 데이터가 있습니다. 종료하시겠습니까?", dialogText());
		answer(ButtonType.NO);
		assertTrue(windows.getWindow("SCAN_LOM03010E0") != null);
		assertEquals("000409", text("#lblOutboundNo"));
	}

	/**
	 * F2 opens the slip list, and a shelf-field search finds 000403 alone. 000405 is set back to
	 * state 20 so it can be found and opened; it is refused as cancelled, set to 90, and the next
	 * list opens on batch 401. The second mode lists two slips. Completing 000421 reopens the list
	 * at shelf 02, and save opens 000422. Picking another slip while 000422 is open asks first,
	 * and NO keeps 000422.
	 */
	@Test
	void theSlipListOpensADasSlipAndReopensAtTheNextShelf() throws Exception {
		robot.type(KeyCode.F2);
		waitUntil(() -> robot.lookup("#rgbQSearchDiv2").tryQuery().isPresent());
		type("#txtQShelfNo", "Jane");
		robot.type(KeyCode.ENTER);
		waitUntil(() -> popupGrid().getItems().size() == 1 && "000403".equals(popupGrid().getItems().get(0).get("OUTBOUND_NO")));
		// a cancelled slip picked here is shown and cancelled; the list then opens on its batch
		sql("UPDATE LO_OUTBOUND SET OUTBOUND_STATE = '20' WHERE OUTBOUND_NO = '000405'");
		type("#txtQShelfNo", "윤수령");
		robot.type(KeyCode.ENTER);
		waitUntil(() -> popupGrid().getItems().size() == 1 && "000405".equals(popupGrid().getItems().get(0).get("OUTBOUND_NO")));
		robot.doubleClickOn(row(popupGrid(), 0));
		assertEquals("주문취소된 전표입니다.[W003]", refusal());
		waitUntil(() -> "90".equals(db("SELECT OUTBOUND_STATE FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000405'")));
		robot.type(KeyCode.F2);
		waitUntil(() -> robot.lookup("#rgbQSearchDiv2").tryQuery().isPresent());
		assertEquals("401", fx(() -> OblafenApp.getValue((ComboBox<String>) node("#cboQOutboundBatch"))));

		robot.clickOn("#rgbQSearchDiv2");
		robot.clickOn("#btnSearch");
		waitUntil(() -> popupGrid().getItems().size() == 2);
		robot.doubleClickOn(row(popupGrid(), 0));
		waitUntil(() -> "000421".equals(text("#lblOutboundNo")));
		scan(ITEM003);
		waitUntil(() -> robot.lookup("#rgbQSearchDiv2").tryQuery().isPresent() && popupGrid().getSelectionModel().getSelectedItem() != null);
		assertEquals("02", popupGrid().getSelectionModel().getSelectedItem().get("SHELF_NO"));
		assertEquals("02", ((javafx.scene.control.TextField) node("#txtQShelfNo")).getText());
		assertEquals("Y", db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000421'"));
		// 000422 open and nothing scanned: picking a slip asks first
		robot.clickOn("#btnSave");
		waitUntil(() -> "000422".equals(text("#lblOutboundNo")));
		robot.type(KeyCode.F2);
		waitUntil(() -> robot.lookup("#rgbQSearchDiv2").tryQuery().isPresent() && !popupGrid().getItems().isEmpty());
		robot.clickOn(row(popupGrid(), 0));
		robot.clickOn("#btnSave");
		assertEquals("현재 검수 작업 중 입니다.\n\n선택한 전표를 조회하시겠습니까?", dialogText());
		answer(ButtonType.NO);
		assertEquals("000422", text("#lblOutboundNo"));
	}

	/**
	 * ENTER submits the typed value, and waitForFxEvents lets the screen handle it before the
	 * caller reads the result.
	 */
	private static void scan(String value) {
		type("#edtScan", value);
		robot.type(KeyCode.ENTER);
		WaitForAsyncUtils.waitForFxEvents();
	}

	/**
	 * The scan field is clicked first so the value and operator key go to it.
	 */
	private static void numpad(String value, KeyCode key) {
		robot.clickOn("#edtScan");
		// With an empty value only the key is sent, which the / case that sets the full line
		// quantity relies on.
		if (!value.isEmpty()) robot.write(value);
		robot.type(key);
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** The refusal's text, answered. */
	private static String refusal() throws Exception {
		// The text is read before OK closes the dialog.
		String text = dialogText();
		answer(ButtonType.OK);
		return text;
	}

	/**
	 * TestFX's query() throws when nothing matches, so a missing label fails at once instead of
	 * returning null.
	 */
	private static String text(String query) {
		return ((Labeled) robot.lookup(query).query()).getText();
	}

	/**
	 * The main screen's grid, found from its box label.
	 */
	private static TableView<Map<String, Object>> grid() {
		return gridBeside("#lblBoxNo");
	}

	private static Map<String, Object> row(int index) {
		return grid().getItems().get(index);
	}

	/**
	 * The slip list popup's grid, found from its shelf field.
	 */
	private static TableView<Map<String, Object>> popupGrid() {
		return gridBeside("#txtQShelfNo");
	}

	/** The grdMaster of the window (its acpRoot) holding the node. */
	private static TableView<Map<String, Object>> gridBeside(String query) {
		// Runs on the FX thread. Both windows hold a grdMaster, so the walk up to acpRoot limits
		// the lookup to the window that holds the given node.
		return fx(() -> {
			Node root = node(query);
			while (!"acpRoot".equals(root.getId())) root = root.getParent();
			return robot.from(root).lookup("#grdMaster").query();
		});
	}

	/** The count once earlier print jobs have landed (no new file for 2 s). */
	private static int settledPdfCount() {
		// Counts, sleeps 2 s and counts again until two readings agree, so each call takes at
		// least 2 s. Readings 5 then 6 loop again, while 6 then 6 return 6.
		int count;
		do {
			count = pdfCount();
			WaitForAsyncUtils.sleep(2, java.util.concurrent.TimeUnit.SECONDS);
		} while (count != pdfCount());
		return count;
	}

	private static int pdfCount() {
		// list returns null when the folder does not exist or cannot be read, and that counts as
		// 0.
		String[] files = PDF.list();
		return files == null ? 0 : files.length;
	}

	/** The first column of the first row of a query on today's W01/B01 slips, as text. */
	private static String db(String sql) {
		// The appended clause starts with AND, so every query passed in must already end in a
		// WHERE condition on a table with CENTER_CD and OUTBOUND_DATE.
		try (Connection con = server.connection();
				PreparedStatement ps = con.prepareStatement(sql + " AND CENTER_CD = 'W01' AND OUTBOUND_DATE = CURRENT_DATE")) {
			ResultSet rs = ps.executeQuery();
			// Returns null when no row matches. Numbers come back as text, so tests compare them
			// with strings such as "3".
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception e) {
			// Any failure, SQL or connection, is rethrown unchecked so lambdas passed to waitUntil
			// can call this method.
			throw new IllegalStateException(e);
		}
	}
}
