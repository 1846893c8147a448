/*
 * Drives the outbound inspection screen and its two popups through the UI robot, one scenario per
 * test, on the slips the class comment lists. openScreen opens the screen once, and emptyScreen
 * calls reset before each test so that each test starts from an idle main screen with no dialog or
 * popup open. Tests reach the box popup through openBoxes (reset, openSlip, then F7) and the
 * serial popup by scanning a serial item on an open slip. The tests save, merge, delete and print
 * against the shared database, so @Order fixes their sequence and each test meets the state left
 * by those before it.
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
 * Issue 11: the box-management (SCAN_LOF03011P0) and serial (SCAN_LOF03012P0) popups of SCAN_LOF03010E0,
 * on the batch 306 slips of data-lof.sql (000371 boxes 1-3 completed, 4 saved; 000372 serials; 000373
 * post office, inspected; 000374/000375 overseas forms 1910/1920; 000376 one serial item in boxes 1 and 2).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LofPopupsTest extends ProgramTestSupport {
	/**
	 * Today's date as yyyyMMdd; openSlip puts it into every slip barcode it scans.
	 */
	private static final String DAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
	/**
	 * Selector prefixes for the main screen and the two popups; each ends in a space, so appending
	 * "#child" gives a descendant selector limited to that window.
	 */
	private static final String MAIN = "#SCAN_LOF03010E0 ", BOXES = "#SCAN_LOF03011P0 ", SERIALS = "#SCAN_LOF03012P0 ";
	/** CUPS-PDF names a file after its job: the printer set name (택배송장n, 출고거래명세서) in octal bytes, then the user. */
	private static final String WAYBILL_JOB = "355_203_235_353_260_260_354_206_241_354_236_245", SPEC_JOB = "354_266_234_352_263_240_352_261_260_353_236_230";
	/**
	 * WHERE condition for slip 000371 with a leading space, so it can be concatenated straight
	 * after "WHERE" in the queries below.
	 */
	private static final String SLIP = " OUTBOUND_NO = '000371'";

	/**
	 * Runs once for the class. Printers are configured before login, then the menu button opens
	 * the screen, and the method waits until the scan field exists and is enabled.
	 */
	@BeforeAll
	static void openScreen() throws Exception {
		configurePrinters();
		login("admin", "admin1234");
		waitUntil(() -> robot.lookup("#btnSCAN_LOF03010E0").tryQuery().isPresent());
		robot.clickOn("#btnSCAN_LOF03010E0");
		waitUntil(() -> robot.lookup(MAIN + "#edtScan").tryQuery().isPresent() && !node(MAIN + "#edtScan").isDisabled());
	}

	/**
	 * openBoxes calls reset again, so a test that opens several slips also starts each one from
	 * the idle screen.
	 */
	@BeforeEach
	void emptyScreen() throws Exception {
		reset();
	}

	/** Closes what is open and clears the main screen (FN-INIT, confirmed while counting). */
	private static void reset() throws Exception {
		while (dialog() != null) answer(dialog().lookupButton(ButtonType.OK) != null ? ButtonType.OK : ButtonType.NO);
		// Each popup that is still present is closed with its cancel button before the main screen
		// is cleared.
		for (String popup : List.of(BOXES, SERIALS)) if (robot.lookup(popup + "#btnCancel").tryQuery().isPresent()) robot.clickOn(popup + "#btnCancel");
		// While counts are open, FN-INIT raises a confirmation, and the next line answers it with
		// YES.
		scan(MAIN, "FN-INIT");
		if (dialog() != null) answer(ButtonType.YES);
		// The box label showing its idle text marks the end of the clear.
		waitUntil(() -> "검수대기".equals(labelText(MAIN + "#lblBoxNo")));
	}

	/**
	 * Barcode 8800000000042 on slip 000372 opens the serial popup. SN-F371 is refused because it
	 * is already inspected. A repeated SN-1 adds no row and only selects row 0. SN-3 is refused
	 * after SN-1 and SN-2 are accepted, which shows that this item's registered quantity is 2.
	 */
	@Test
	@Order(1)
	void serialsAreCheckedCountedDeletedHandedBackAndSavedWithTheBox() throws Exception {
		openSlip("000372");
		scan(MAIN, "8800000000042");
		waitUntil(() -> robot.lookup(SERIALS + "#edtScan").tryQuery().isPresent());
		scan(SERIALS, "SN-F371");
		assertEquals("이미 출고검수된 시리얼번호입니다. [SN-F371]", dialogText());
		answer(ButtonType.OK);
		scan(SERIALS, "SN-1");
		scan(SERIALS, "SN-2");
		scan(SERIALS, "SN-1");
		TableView<Map<String, Object>> serials = node(SERIALS + "#grdMaster");
		assertEquals(List.of("SN-1", "SN-2"), column(serials, "ITEM_SERIAL"));
		assertEquals(0, serials.getSelectionModel().getSelectedIndex());
		scan(SERIALS, "SN-3");
		assertEquals("등록수량을 초과할 수 없습니다.", dialogText());
		answer(ButtonType.OK);

		// Deleting row 1 (SN-2) leaves one serial, and the popup's inspected count follows to 1.
		robot.clickOn(row(serials, 1));
		robot.clickOn(SERIALS + "#btnDelete");
		assertEquals(List.of("SN-1"), column(serials, "ITEM_SERIAL"));
		assertEquals("1", labelText(SERIALS + "#lblInspectQty"));
		// Saving closes the popup and passes its count of 1 to the main screen's label. F5 is then
		// pushed, and the join expects box 1 to hold SN-1 with a confirmed quantity of 1.
		robot.clickOn(SERIALS + "#btnSave");
		waitUntil(() -> robot.lookup(SERIALS + "#edtScan").tryQuery().isEmpty() && "1".equals(labelText(MAIN + "#lblInspectQty")));
		robot.push(KeyCode.F5);
		waitUntil(() -> "1 SN-1 1".equals(db("SELECT S.BOX_NO || ' ' || ITEM_SERIAL || ' ' || L.CONFIRM_QTY FROM LO_BOX_SERIAL S JOIN LO_BOX_LINE L"
			+ " ON L.OUTBOUND_NO = S.OUTBOUND_NO AND L.BOX_NO = S.BOX_NO AND L.ITEM_CD = S.ITEM_CD WHERE S.OUTBOUND_NO = '000372'")));
	}

	/**
	 * Checks the three tabs. Tab one shows boxes, then a box's items, then an item's serials, and
	 * choosing box 2 (row 1) replaces the items and empties the serial list. Tab two shows, for an
	 * item, the boxes that hold it and its serials. Tab three shows a box's items with the
	 * quantity held in other boxes, here 4 inspected and 3 elsewhere.
	 */
	@Test
	@Order(2)
	void theThreeTabsFollowTheSelection() throws Exception {
		openBoxes("000371");
		assertEquals(List.of("1", "2", "3", "4"), column(table("T1Master"), "BOX_NO"));
		assertEquals(List.of("ITEM001", "ITEM002"), column(table("T1Detail"), "ITEM_CD"));
		robot.clickOn(row(table("T1Detail"), 1));
		assertEquals(List.of("SN-F371"), column(table("T1Sub"), "ITEM_SERIAL"));
		robot.clickOn(row(table("T1Master"), 1));
		assertEquals(List.of("ITEM001", "ITEM003"), column(table("T1Detail"), "ITEM_CD"));
		assertEquals(List.of(), column(table("T1Sub"), "ITEM_SERIAL"));

		tab(BOXES, "상품별 박스");
		robot.clickOn(row(table("T2Master"), 0));
		assertEquals(List.of("1", "2", "4"), column(table("T2Detail"), "BOX_NO"));
		robot.clickOn(row(table("T2Master"), 2));
		assertEquals(List.of("SN-F371"), column(table("T2Sub"), "ITEM_SERIAL"));
		tab(BOXES, "박스별 검수상품");
		robot.clickOn(row(table("T3Master"), 3));
		assertEquals(List.of("ITEM001"), column(table("T3Detail"), "ITEM_CD"));
		assertEquals(List.of(4, 3), List.of(table("T3Detail").getItems().get(0).get("INSPECT_QTY"), table("T3Detail").getItems().get(0).get("OTHER_BOX_QTY")));
	}

	/**
	 * Only serial items in completed boxes can be edited. A double click on row 0's item opens no
	 * text field. For the third item, -1 and 3 are refused and 2 is accepted, so its limit is 2.
	 * The master row's CONFIRM_QTY follows the edit before the save writes 2 for box 1 / ITEM002.
	 */
	@Test
	@Order(3)
	void onlySerialItemsOfCompletedBoxesAreEditedCheckedAndSaved() throws Exception {
		openBoxes("000371");
		tab(BOXES, "상품별 박스");
		robot.clickOn(row(table("T2Master"), 0));
		robot.doubleClickOn(cell(table("T2Detail"), 0, "검수수량"));
		assertTrue(robot.lookup(BOXES + "#grdT2Detail .text-field").tryQuery().isEmpty(), "an item without serials is not edited");

		robot.clickOn(row(table("T2Master"), 2));
		edit(BOXES, "T2Detail", 0, "-1");
		assertTrue(dialogText().endsWith("]의 검수수량이 0보다 작을 수 없습니다."), dialog().getContentText());
		answer(ButtonType.OK);
		retype(BOXES, "T2Detail", "3");
		assertTrue(dialogText().endsWith("]의 검수수량이 등록수량을 초과했습니다."), dialog().getContentText());
		answer(ButtonType.OK);
		retype(BOXES, "T2Detail", "2");
		assertEquals(2, table("T2Master").getItems().get(2).get("CONFIRM_QTY"));
		robot.clickOn(BOXES + "#btnT2Save");
		assertEquals("정상 저장 처리되었습니다.", dialogText());
		answer(ButtonType.OK);
		assertEquals(2, db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE" + SLIP + " AND BOX_NO = 1 AND ITEM_CD = 'ITEM002'"));

		// Saving tab three with nothing changed is refused. Editing row 1 to 1 and saving writes 1
		// to the same box 1 / ITEM002 row that tab two set to 2.
		tab(BOXES, "박스별 검수상품");
		robot.clickOn(BOXES + "#btnT3Save");
		assertEquals("수정 후 저장 처리하십시오.", dialogText());
		answer(ButtonType.OK);
		edit(BOXES, "T3Detail", 1, "1");
		assertEquals(List.of(4, 1), column(table("T3Detail"), "INSPECT_QTY"));
		robot.clickOn(BOXES + "#btnT3Save");
		assertEquals("정상 저장 처리되었습니다.", dialogText());
		answer(ButtonType.OK);
		assertEquals(1, db("SELECT CONFIRM_QTY FROM LO_BOX_LINE WHERE" + SLIP + " AND BOX_NO = 1 AND ITEM_CD = 'ITEM002'"));
	}

	/**
	 * Deleting needs a checked box and merging needs exactly two. Box 4 (index 3) is saved but not
	 * completed, so it cannot be merged. The second call on index 3 unchecks it, which leaves
	 * boxes 2 and 3 checked. The merge removes box 3 and leaves box 2 with ITEM001 1 and ITEM003
	 * 2.
	 */
	@Test
	@Order(4)
	void checkedBoxesAreMergedOrDeletedAndClosingReloadsTheScreen() throws Exception {
		openBoxes("000371");
		robot.clickOn(BOXES + "#btnBoxDelete");
		assertEquals("삭제 처리할 박스를 선택하십시오.", dialogText());
		answer(ButtonType.OK);
		check(BOXES, 1);
		robot.clickOn(BOXES + "#btnBoxMerge");
		assertEquals("병합 처리할 2개의 박스번호를 선택하십시오.", dialogText());
		answer(ButtonType.OK);
		check(BOXES, 3);
		robot.clickOn(BOXES + "#btnBoxMerge");
		assertEquals("박스완료되지 않은 박스는 병합 처리할 수 없습니다.", dialogText());
		answer(ButtonType.OK);
		check(BOXES, 3);
		check(BOXES, 2);
		robot.clickOn(BOXES + "#btnBoxMerge");
		answer(ButtonType.YES);
		waitUntil(() -> column(table("T1Master"), "BOX_NO").equals(List.of("1", "2", "4")));
		assertEquals("ITEM001 1, ITEM003 2", db("SELECT LISTAGG(ITEM_CD || ' ' || CONFIRM_QTY, ', ') WITHIN GROUP (ORDER BY ITEM_CD) FROM LO_BOX_LINE WHERE" + SLIP + " AND BOX_NO = 2"));

		// Deleting box 2 leaves boxes 1 and 4 and no lines for box 2. Cancel reloads the main
		// grid, whose first two rows then confirm 2 and 0.
		check(BOXES, 1);
		robot.clickOn(BOXES + "#btnBoxDelete");
		answer(ButtonType.YES);
		waitUntil(() -> column(table("T1Master"), "BOX_NO").equals(List.of("1", "4")));
		assertEquals(0, db("SELECT COUNT(*) FROM LO_BOX_LINE WHERE" + SLIP + " AND BOX_NO = 2"));
		robot.clickOn(BOXES + "#btnCancel");
		waitUntil(() -> column(node(MAIN + "#grdMaster"), "CONFIRM_QTY").subList(0, 2).equals(List.of(2, 0)));
	}

	/**
	 * Printing with no box chosen is refused. With boxes 1 and 2 checked, a job file must appear
	 * and box 1's print count must reach 1, with no dialog. Slips 000373 to 000375 print from
	 * other tabs or with box 0 checked. The digit appended to WAYBILL_JOB is the n of the printer
	 * set name, so each file name shows which set the carrier's label used.
	 */
	@Test
	@Order(5)
	void waybillLabelsOfChosenCompletedBoxesFollowTheCarrier() throws Exception {
		openBoxes("000371");
		robot.clickOn(BOXES + "#btnPrintWBLabel");
		assertEquals("택배송장 출력 가능한 박스번호[박스완료된 박스번호]를 선택하십시오.", dialogText());
		answer(ButtonType.OK);
		check(BOXES, 0);
		check(BOXES, 1);
		print(WAYBILL_JOB + "1_");
		waitUntil(() -> Integer.valueOf(1).equals(db("SELECT PRINT_CNT FROM LO_WAYBILL WHERE WB_NO = '600000000371' AND BOX_NO = 1")));
		assertTrue(dialog() == null);

		openBoxes("000373");
		tab(BOXES, "박스별 검수상품");
		print(WAYBILL_JOB + "2_");
		waitUntil(() -> Integer.valueOf(1).equals(db("SELECT PRINT_CNT FROM LO_WAYBILL WHERE WB_NO = '700000000373'")));
		openBoxes("000374");
		tab(BOXES, "상품별 박스");
		print(WAYBILL_JOB + "3_");
		openBoxes("000375");
		check(BOXES, 0);
		print(WAYBILL_JOB + "4_");
	}

	/**
	 * Slip 000373 is already inspected, so all four editing buttons are disabled and a detail
	 * quantity opens no editor, but the spec still prints.
	 */
	@Test
	@Order(6)
	void anInspectedSlipIsReadOnlyAndPrintsItsSpec() throws Exception {
		openBoxes("000373");
		for (String button : List.of("#btnBoxDelete", "#btnBoxMerge", "#btnT2Save", "#btnT3Save"))
			assertTrue(node(BOXES + button).isDisabled(), button);
		robot.clickOn(row(table("T3Master"), 0));
		robot.doubleClickOn(cell(table("T3Detail"), 0, "검수수량"));
		assertTrue(robot.lookup(BOXES + "#grdT3Detail .text-field").tryQuery().isEmpty());
		print(SPEC_JOB);
	}

	/**
	 * Slip 000376 has one serial item in boxes 1 and 2, so a box quantity is checked against the
	 * item's count across both boxes. 2 is refused and 1 is accepted, after which the row's
	 * INSPECT_QTY reads 2.
	 */
	@Test
	@Order(7)
	void aBoxQuantityIsCheckedAgainstTheItemInEveryBox() throws Exception {
		openBoxes("000376");
		tab(BOXES, "박스별 검수상품");
		robot.clickOn(row(table("T3Master"), 0));
		edit(BOXES, "T3Detail", 0, "2");
		assertTrue(dialogText().endsWith("]의 검수수량이 등록수량을 초과했습니다."), dialog().getContentText());
		answer(ButtonType.OK);
		retype(BOXES, "T3Detail", "1");
		assertEquals(List.of(2), column(table("T3Detail"), "INSPECT_QTY"));
	}

	/**
	 * ENTER submits the typed value. waitForFxEvents lets the screen handle it before the caller
	 * reads dialogs or labels.
	 */
	private static void scan(String window, String value) {
		type(window + "#edtScan", value);
		robot.push(KeyCode.ENTER);
		WaitForAsyncUtils.waitForFxEvents();
	}

	/**
	 * A slip barcode is "OPW01-B01-", then DAY, then the outbound number, e.g.
	 * OPW01-B01-<yyyyMMdd>-000372. The wait ends when the main label shows that number, and every
	 * notice raised while the slip opens is then confirmed with OK.
	 */
	private static void openSlip(String outboundNo) throws Exception {
		scan(MAIN, "OPW01-B01-" + DAY + "-" + outboundNo);
		waitUntil(() -> outboundNo.equals(labelText(MAIN + "#lblOutboundNo")));
		while (dialog() != null) answer(ButtonType.OK);
	}

	/**
	 * The popup counts as loaded only once tab three's master grid has rows, not merely when tab
	 * one's grid exists.
	 */
	private static void openBoxes(String outboundNo) throws Exception {
		reset();
		openSlip(outboundNo);
		robot.push(KeyCode.F7);
		waitUntil(() -> robot.lookup(BOXES + "#grdT1Master").tryQuery().isPresent() && table("T3Master").getItems().size() > 0);
	}

	/** Clicks the print button of the popup (the waybill label, or the spec when the job is SPEC_JOB) and waits for a new job file. */
	private static void print(String job) throws Exception {
		// The file list taken before the click is passed to printed on each poll. The wait ends
		// when a reported name starts with job, so the user part that follows the job name does
		// not matter.
		List<String> before = printed(null);
		robot.clickOn(BOXES + (job.equals(SPEC_JOB) ? "#btnPrintLOSpec" : "#btnPrintWBLabel"));
		waitUntil(() -> printed(before).stream().anyMatch(name -> name.startsWith(job)));
	}

	/**
	 * e.g. "T2Detail" becomes "#SCAN_LOF03011P0 #grdT2Detail".
	 */
	private static TableView<Map<String, Object>> table(String grid) {
		return node(BOXES + "#grd" + grid);
	}
}
