/*
 * Drives the B2B inspection screen SCAN_LOB03010E0 through its scan field, function keys and
 * numpad keys, checking its labels and grid, database rows, dialog texts, CCTV messages and the
 * files the PDF printer writes. Every action goes through scan or numpad, which type into the scan
 * field, press a key and wait for FX events; a refusal is checked by the code its dialog text ends
 * with and answered OK. The tests share the screen opened once, and BeforeEach resets it with
 * FN-INIT so each starts waiting for a slip. Tests that change database rows put them back in
 * finally blocks.
 */
package oblafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.util.WaitForAsyncUtils;

import oblafen.framework.support.OblafenApp;

/** Issue 8: the B2B inspection screen SCAN_LOB03010E0 and its slip list, against the replacement server's slips. */
class LobInspectionTest extends ProgramTestSupport {
	/**
	 * Today in yyyyMMdd form, as slip barcodes carry it.
	 */
	private static final String DAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
	private static final String TODAY = LocalDate.now().toString();
	/**
	 * The folder the PDF printer writes to; its file count tells how many prints were made.
	 */
	private static final File PRINTED = new File(System.getProperty("user.home"), "PDF");
	/** CUPS-PDF names a file after its job (the printer set name 출고박스라벨 and the user), bytes in octal. */
	private static final String PACKING_LABEL_JOB = "354_266_234_352_263_240_353_260_225_354_212_244_353_235_274";

	/** Chooses the printer PDF for every printer row in the Configuration screen, logs in and opens the screen from the menu. */
	@BeforeAll
	static void openScreen() throws Exception {
		configurePrinters();
		login("admin", "admin1234");
		waitUntil(() -> robot.lookup("#btnSCAN_LOB03010E0").tryQuery().isPresent());
		robot.clickOn("#btnSCAN_LOB03010E0");
		// Waits until the scan field is there and enabled before any test scans.
		waitUntil(() -> robot.lookup("#edtScan").tryQuery().isPresent() && !node("#edtScan").isDisabled());
	}

	/** Each test starts from an empty screen. */
	@BeforeEach
	void init() throws Exception {
		// FN-INIT asks for confirmation only while work is open, so the answer is given only when
		// a dialog is showing.
		scan("FN-INIT");
		if (dialog() != null) answer(ButtonType.YES);
		waitUntil(() -> "검수대기".equals(text("#lblBoxNo")));
	}

	@Test
	void scanningASlipOrItsWaybillOpensItAndOtherCentersOrUnknownSlipsAreRefused() throws Exception {
		// A slip barcode from another center is refused with W031, an unknown slip number with
		// W002.
		scan("OPW02-B01-" + DAY + "-000001");
		refused("[W031]");
		scan("OPW01-B01-" + DAY + "-999999");
		refused("[W002]");

		// Scanning a waybill number opens the slip it belongs to.
		scan("600000000001");
		waitUntil(() -> "000002".equals(text("#lblOutboundNo")));
		// The brackets make a null value readable in a failure.
		assertEquals("[C1]", "[" + db("SELECT HDC_DIV FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000002'") + "]");

		scanOrder("000001");
		assertEquals(2, master().getItems().size());
		assertEquals("1", text("#lblBoxNo"));
		assertEquals("강남점", text("#lblDeliveryNm"));
		assertEquals("0 / 12 [ 0.0%]", text("#lblInspectRate"));

		// a TD label under LO620 1: the server inspects the slip into box 1, the screen prints and shows it;
		// the box label asks for box 1 (here a label report that reads the box by P_BOX_NO: its serials)
		sql("UPDATE CS_PROGRAM_REPORT SET REPORT_QUERY_ID = 'SCAN_LOB03010E0.RS_DETAIL' WHERE PROGRAM_ID = 'SCAN_LOB03010E0' AND REPORT_CD = 'LABEL_LOB02'");
		// One serial for box 1 of slip 000006, so that query returns a row.
		sql("INSERT INTO LO_BOX_SERIAL (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, BOX_NO, BRAND_CD, ITEM_CD, ITEM_STATE, ITEM_LOT, ITEM_SERIAL)"
			+ " VALUES ('W01', 'B01', CURRENT_DATE, '000006', 1, 'BR01', 'ITEM001', 'A', 'LOT01', 'SN-TD1')");
		int files = printed();
		// The file names before printing, so the label job's new file can be told apart.
		List<String> before = printed(null);
		try {
			scan("TDW01-B01-" + DAY + "-000006");
			answer(ButtonType.YES);
			waitUntil(() -> "검수완료[1]".equals(text("#lblBoxNo")));
			// The wait ends on an error dialog or on a new file named after the label job;
			// assertNull then fails with the dialog's text.
			waitUntil(() -> dialog() != null || printed(before).stream().anyMatch(name -> name.startsWith(PACKING_LABEL_JOB)));
			assertNull(dialog(), () -> dialog().getContentText());
		} finally {
			sql("UPDATE CS_PROGRAM_REPORT SET REPORT_QUERY_ID = 'REPORT.LABEL_LOB02' WHERE PROGRAM_ID = 'SCAN_LOB03010E0' AND REPORT_CD = 'LABEL_LOB02'");
		}
		// the box count shows whole, on a larger screen and at the program's own size
		for (int[] size : new int[][] {{1600, 1000}, {1280, 720}}) {
			robot.interact(() -> node("#lblBoxNo").getScene().getWindow().setWidth(size[0]));
			robot.interact(() -> node("#lblBoxNo").getScene().getWindow().setHeight(size[1]));
			// Checks the text actually drawn inside the label, so a shortened display fails.
			waitUntil(() -> "검수완료[1]".equals(((Text) node("#SCAN_LOB03010E0 #lblBoxNo .text")).getText()));
		}
		assertEquals("Y", db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000006'"));
		assertEquals(3, db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE OUTBOUND_NO = '000006' AND BOX_NO = 1"));
		waitUntil(() -> printed() >= files + 2);
	}

	@Test
	void itemsCountByCodeAndBarcodesWithinTheEntryQuantityAndTheNumpadSetsQuantities() throws Exception {
		// Slip 000003 is opened by its order barcode.
		scanOrder("000003");
		// A barcode scan counts 1; other barcodes are refused with W043 and W041.
		scan("8800000000011");
		assertEquals("1", text("#lblInspectQty"));
		scan("8800000000028");
		refused("[W043]");
		scan("8800000000066");
		refused("[W041]");
		scan("NOSUCHCODE");
		// An unregistered barcode is named in the message.
		assertEquals("등록되지 않은 상품바코드입니다. [NOSUCHCODE]", dialogText());
		answer(ButtonType.OK);

		// A number with + adds it: 1 + 3 = 4.
		numpad("3", KeyCode.ADD);
		assertEquals("4", text("#lblInspectQty"));
		// Each row is a value, a numpad key and the refusal code it must give.
		String[][] refusals = { { "2", "ADD", "[W040]" }, { "9", "SUBTRACT", "[W039]" }, { "x", "SUBTRACT", "[W038]" },
			{ "9", "DIVIDE", "[W036]" }, { "a", "DIVIDE", "[W035]" } };
		for (String[] r : refusals) {
			numpad(r[0], KeyCode.valueOf(r[1]));
			refused(r[2]);
		}
		// A number with / sets the count: 2.
		numpad("2", KeyCode.DIVIDE);
		assertEquals("2", text("#lblInspectQty"));
		// An empty / fills the item's whole quantity: 5 counted, 0 remaining.
		numpad("", KeyCode.DIVIDE);
		assertEquals("5", text("#lblInspectQty"));
		assertEquals("0", text("#lblRemainQty"));
		scan("ITEM003");
		assertEquals("ITEM003", text("#lblItemCd"));
		// ITEM003 is found by item code; the slip is now 6 of 9 counted, 66.7%.
		assertEquals("6 / 9 [ 66.7%]", text("#lblInspectRate"));

		// Policy LO420 set to N for W01/B01 makes a numpad add refused with W048; it is deleted in
		// finally.
		sql("INSERT INTO CS_POLICY (CENTER_CD, BU_CD, POLICY_CD, POLICY_VAL) VALUES ('W01', 'B01', 'LO420', 'N')");
		try {
			scanOrder("000003");
			numpad("1", KeyCode.ADD);
			refused("[W048]");
		} finally {
			sql("DELETE FROM CS_POLICY WHERE CENTER_CD = 'W01' AND POLICY_CD = 'LO420'");
		}
	}

	@Test
	void boxSaveStoresTheOpenBoxAndBoxCompleteClosesItPrintsItsLabelAndShowsTheNextBox() throws Exception {
		scanOrder("000001");
		// F5 with nothing counted is refused with W009.
		robot.push(KeyCode.F5);
		refused("[W009]");
		scan("8800000000028");
		assertEquals("6", text("#lblInspectQty"));
		robot.push(KeyCode.F5);
		// Saved once the row holds 6 and is no longer marked U.
		waitUntil(() -> Integer.valueOf(6).equals(master().getItems().get(0).get("INSPECT_QTY")) && !"U".equals(master().getItems().get(0).get("CRUD")));
		assertEquals("1", text("#lblBoxNo"));
		// The saved box stays open (N) with its counted quantity.
		assertEquals("N", db("SELECT BOXING_YN FROM LO_BOX WHERE OUTBOUND_NO = '000001' AND BOX_NO = 1"));
		assertEquals(6, db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE OUTBOUND_NO = '000001' AND BOX_NO = 1"));

		scan("FN-COMPLETE");
		refused("[W00X]");
		int files = printed();
		// FN-BL02 closes the box with size 02, moves to box 2 and prints one label.
		scan("FN-BL02");
		waitUntil(() -> "2".equals(text("#lblBoxNo")));
		// BOXING_YN and BOX_SIZE_CD are joined, so Y02 means closed with size 02.
		assertEquals("Y02", db("SELECT BOXING_YN || BOX_SIZE_CD FROM LO_BOX WHERE OUTBOUND_NO = '000001' AND BOX_NO = 1"));
		assertEquals(6, master().getItems().get(0).get("CONFIRM_QTY"));
		waitUntil(() -> printed() == files + 1);
		// The new box holds nothing, so closing it again is refused with W008.
		scan("FN-BL02");
		refused("[W008]");
	}

	@Test
	void inspectionCompleteNeedsClosedBoxesConfirmsSendsTheCctvBodyPrintsTheSpecAndCancelReopens() throws Exception {
		scanOrder("000003");
		numpad("", KeyCode.DIVIDE);
		// Confirming with an open box is refused with W019.
		scan("FN-FWCONFIRM");
		refused("[W019]");
		int files = printed();
		scan("FN-BL01");
		waitUntil(() -> "2".equals(text("#lblBoxNo")));

		// Cleared so only F9's messages are awaited.
		server.cctv().clear();
		robot.push(KeyCode.F9);
		waitUntil(() -> "검수완료[1]".equals(text("#lblBoxNo")));
		assertEquals("Y", db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000003'"));
		assertTrue(server.cctv().await(2, 5000));
		// The slip has no waybill number, so that token is sent as (NULL).
		assertTrue(server.cctv().messages().contains("BC|(NULL)|대구물류|8800000000059"), server.cctv().messages().toString());
		// Two new files from the box label and the confirmation's print.
		waitUntil(() -> printed() == files + 2);

		// F10 asks before cancelling; YES reopens the slip at box 2.
		robot.push(KeyCode.F10);
		assertEquals("검수취소 처리하시겠습니까?", dialogText());
		answer(ButtonType.YES);
		waitUntil(() -> "2".equals(text("#lblBoxNo")));
		assertEquals("N", db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000003'"));
	}

	@Test
	void inWaybillModeTheLastCountCompletesTheBoxPrintsItsWaybillAndConfirmsTheSlip() throws Exception {
		scanOrder("000002");
		// In waybill mode the box-complete button is enabled.
		assertTrue(!node("#SCAN_LOB03010E0 #btnBoxComplete").isDisabled());
		int files = printed();
		// Filling the last count closes the box, confirms the slip and prints its waybill once.
		numpad("", KeyCode.DIVIDE);
		waitUntil(() -> "검수완료[1]".equals(text("#lblBoxNo")));
		assertEquals("Y", db("SELECT INSPECT_YN FROM LO_OUTBOUND WHERE OUTBOUND_NO = '000002'"));
		waitUntil(() -> Integer.valueOf(1).equals(db("SELECT PRINT_CNT FROM LO_WAYBILL WHERE WB_NO = '600000000001' AND BOX_NO = 1")));
		waitUntil(() -> printed() == files + 1);
	}

	@Test
	void functionBarcodesInitAndCloseAskWhileWorkingAndUnknownOnesAreRefused() throws Exception {
		// An item scanned before any slip is refused with W044.
		scan("ITEM001");
		refused("[W044]");
		scanOrder("000001");
		// An unknown function barcode gives W032, FN-SAVE with nothing counted W009, and
		// FN-BWCONFIRM asks first and then gives W022.
		scan("FN-XYZ");
		refused("[W032]");
		scan("FN-SAVE");
		refused("[W009]");
		scan("FN-BWCONFIRM");
		answer(ButtonType.YES);
		refused("[W022]");

		scan("8800000000011");
		// The order is cancelled in the database while the screen holds it, so F5 reports it; put
		// back in finally.
		sql("UPDATE LO_OUTBOUND SET CANCEL_YN = 'Y' WHERE CENTER_CD = 'W01' AND OUTBOUND_NO = '000001'");
		try {
			robot.push(KeyCode.F5);
			assertEquals("주문취소된 전표입니다. [000001]", dialogText());
			answer(ButtonType.OK);
		} finally {
			sql("UPDATE LO_OUTBOUND SET CANCEL_YN = 'N' WHERE CENTER_CD = 'W01' AND OUTBOUND_NO = '000001'");
		}

		// With work open, F1 and closing the window both ask; NO keeps the slip.
		robot.push(KeyCode.F1);
		assertEquals("현재 검수 작업 중 입니다.\n\n초기화 하시겠습니까?", dialogText());
		answer(ButtonType.NO);
		assertEquals("000001", text("#lblOutboundNo"));
		robot.clickOn("#SCAN_LOB03010E0 .child-window-close");
		assertEquals("검수 중인 데이터가 있습니다. 종료하시겠습니까?", dialogText());
		answer(ButtonType.NO);
		assertEquals("000001", text("#lblOutboundNo"));
		// F1 answered YES clears the screen.
		robot.push(KeyCode.F1);
		answer(ButtonType.YES);
		waitUntil(() -> "검수대기".equals(text("#lblBoxNo")));
	}

	@Test
	void theSlipListFindsSlipsByBatchShowsTheirLinesAndOpensTheChosenOne() throws Exception {
		// F2 opens the slip list with today's five slips.
		robot.push(KeyCode.F2);
		waitUntil(() -> robot.lookup("#cboQOutboundBatch").tryQuery().isPresent());
		TableView<Map<String, Object>> slips = node("#SCAN_LOB03013P0 #grdMaster");
		waitUntil(() -> slips.getItems().size() == 5);

		robot.clickOn("#cboQOutboundBatch");
		// Batch 002 narrows the list to two slips; the first slip's lines are shown.
		robot.clickOn(robot.lookup(".combo-box-popup .list-cell").match(LabeledMatchers.hasText("002 - 2차")).<Node>query());
		robot.clickOn("#btnSearch");
		waitUntil(() -> slips.getItems().size() == 2);
		assertEquals("000003", slips.getItems().get(0).get("OUTBOUND_NO"));
		TableView<Map<String, Object>> lines = node("#SCAN_LOB03013P0 #grdDetail");
		waitUntil(() -> lines.getItems().size() == 2);
		assertEquals("ITEM003", lines.getItems().get(1).get("ITEM_CD"));

		// A delivery code narrows further to one; the field is cleared again afterwards.
		type("#txtQDeliveryCd", "D001");
		robot.clickOn("#btnSearch");
		waitUntil(() -> slips.getItems().size() == 1 && "000003".equals(slips.getItems().get(0).get("OUTBOUND_NO")));
		type("#txtQDeliveryCd", "");

		// Searching without a date is refused with a dialog.
		robot.interact(() -> ((DatePicker) node("#dtpQOutboundDate")).setValue(null));
		robot.clickOn("#btnSearch");
		assertEquals("츨고일자를 입력하십시오.", dialogText());
		answer(ButtonType.OK);
		robot.interact(() -> ((DatePicker) node("#dtpQOutboundDate")).setValue(LocalDate.now()));
		robot.clickOn("#btnSearch");
		waitUntil(() -> slips.getItems().size() == 5);
		assertEquals("000003", slips.getItems().get(3).get("OUTBOUND_NO"));
		// Double-clicking the fourth row (000003) opens that slip and closes the list.
		robot.doubleClickOn(robot.lookup("#SCAN_LOB03013P0 #grdMaster .table-row-cell").match((TableRow<?> row) -> row.getIndex() == 3).<Node>query(), MouseButton.PRIMARY);
		waitUntil(() -> "000003".equals(text("#lblOutboundNo")) && robot.lookup("#cboQOutboundBatch").tryQuery().isEmpty());
		assertEquals(2, master().getItems().size());
		// opened again, the list is on the open slip's batch
		robot.push(KeyCode.F2);
		waitUntil(() -> robot.lookup("#cboQOutboundBatch").tryQuery().isPresent());
		assertEquals("002", fx(() -> OblafenApp.getValue((ComboBox<String>) node("#cboQOutboundBatch"))));
		robot.clickOn("#SCAN_LOB03013P0 #btnCancel");
	}

	/** Types a number (or nothing) in the scan field and presses a numpad key (+, -, /). */
	private static void numpad(String value, KeyCode key) {
		type("#edtScan", value);
		robot.push(key);
		// Waits for FX events so the screen has handled the key before the caller checks it.
		WaitForAsyncUtils.waitForFxEvents();
	}

	private static void scan(String value) {
		type("#edtScan", value);
		robot.push(KeyCode.ENTER);
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** Scans a W01/B01 slip of today, confirming when the screen asks, and waits for it. */
	private static void scanOrder(String outboundNo) throws Exception {
		scan("OPW01-B01-" + DAY + "-" + outboundNo);
		// The screen may ask before opening; YES is given only when a dialog is showing.
		if (dialog() != null) answer(ButtonType.YES);
		waitUntil(() -> outboundNo.equals(text("#lblOutboundNo")));
	}

	private static void refused(String code) throws Exception {
		String message = dialogText();
		// Refusal messages end with their bracketed code.
		assertTrue(message.endsWith(code), message);
		answer(ButtonType.OK);
	}

	private static String text(String query) {
		// Scoped to the screen, since the slip list holds nodes with the same ids.
		return ((Label) node("#SCAN_LOB03010E0 " + query)).getText();
	}

	private static TableView<Map<String, Object>> master() {
		return node("#SCAN_LOB03010E0 #grdMaster");
	}

	private static int printed() {
		String[] names = PRINTED.list();
		// list gives null when the folder does not exist, counted as 0 files.
		return names == null ? 0 : names.length;
	}


}
