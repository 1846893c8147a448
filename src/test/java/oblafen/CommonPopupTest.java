/*
 * Drives the common search popup (the window CommonPopup) through CommonPopupManager in the
 * running program: the business-unit popup from the slip list of the scan screen, the carrier and
 * courier-carrier popups from a window the test adds, and the code look-ups called directly.
 * Helpers find nodes inside a named ChildWindow through WindowManager, read a popup grid column or
 * its titles, and type a search; waitForPopup polls for the popup window to open or close. A popup
 * hands back a window type, a result type (OK, NOTHING or CANCEL) and the row map, which the added
 * window's Caller records in call order. All tests share one session and the windows left open by
 * earlier ones.
 */
package oblafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oblafen.framework.controls.window.ChildWindow;
import oblafen.framework.controls.window.WindowManager;
import oblafen.framework.support.CommonPopupManager;
import oblafen.framework.support.OblafenControllerSupport;

/**
 * Issue: the common search popups (business unit, carrier, courier carrier) and their look-ups.
 * The business-unit popup is driven from its real caller, the slip list of SCAN_LOB03010E0. The
 * carrier popups have no caller in the program, so a test-only window is the active window that
 * opens them and records what its onWindowResult receives.
 */
class CommonPopupTest extends ProgramTestSupport {

	/** The active window that opens the carrier popups and records their results. */
	static class Caller extends OblafenControllerSupport {
		/**
		 * One entry per call, as {windowType, resultType, resultData}, so tests read results by
		 * the order in which the popups closed.
		 */
		final List<Object[]> results = new ArrayList<>();

		@Override
		public void onWindowResult(String windowType, String resultType, Map<String, Object> resultData) {
			results.add(new Object[] {windowType, resultType, resultData});
		}
	}

	@BeforeAll
	static void logInWithPrinters() throws Exception {
		// The scan screen opens its slip list only with the automatic-print printers set.
		configurePrinters();
		login("admin", "admin1234");
		// Waits for the menu button of the scan screen before any test clicks it.
		waitUntil(() -> robot.lookup("#btnSCAN_LOB03010E0").tryQuery().isPresent());
	}

	static ChildWindow window(String id) {
		// Gives null when no window with that id is open, which waitForPopup and openSlipList rely
		// on.
		return WindowManager.getInstance().getWindow(id);
	}

	static Node in(String windowId, String query) {
		// Scoped to the named window on the FX thread, since several windows hold nodes with the
		// same ids, such as #grdMaster.
		return fx(() -> robot.from(window(windowId)).lookup(query).query());
	}

	@SuppressWarnings("unchecked")
	static TableView<Map<String, Object>> popupGrid() {
		return (TableView<Map<String, Object>>) in("CommonPopup", "#grdMaster");
	}

	static List<Object> popupColumn(String field) {
		return column(popupGrid(), field);
	}

	static List<String> popupTitles() {
		// Read on the FX thread, like the other grid look-ups.
		return fx(() -> {
			List<String> titles = new ArrayList<>();
			for (TableColumn<?, ?> column : popupGrid().getColumns()) titles.add(column.getText());
			return titles;
		});
	}

	static void searchInPopup(String text, boolean enter) {
		// Ctrl+A and Backspace clear the previous search so the text replaces it; Enter and the
		// Inquiry button are both covered as triggers.
		robot.clickOn(in("CommonPopup", "#edtSearchVal")).push(KeyCode.CONTROL, KeyCode.A).push(KeyCode.BACK_SPACE).write(text);
		if (enter) robot.push(KeyCode.ENTER);
		else robot.clickOn(in("CommonPopup", "#btnInquiry"));
	}

	static Node popupCell(String text) {
		// Finds the grid cell whose text is exactly the given one; query fails if there is none.
		return fx(() -> robot.from(popupGrid()).lookup((Node n) -> n instanceof TableCell && text.equals(((TableCell<?, ?>) n).getText())).query());
	}

	static void waitForPopup(boolean open) throws Exception {
		// With open true waits for the popup to appear, with false for it to be removed.
		waitUntil(() -> (window("CommonPopup") != null) == open);
	}

	/** Opens the slip list of the B2B scan screen, the program's caller of the business-unit popup. */
	static void openSlipList() throws Exception {
		// Returns at once when the slip list is already open, and opens the scan screen only when
		// it is not, so tests can call it in any order.
		if (window("SCAN_LOB03013P0") != null) return;
		if (window("SCAN_LOB03010E0") == null) {
			robot.clickOn("#btnSCAN_LOB03010E0");
			waitUntil(() -> window("SCAN_LOB03010E0") != null && window("SCAN_LOB03010E0").isVisible());
		}
		robot.clickOn(in("SCAN_LOB03010E0", "#btnShowOutList"));
		waitUntil(() -> window("SCAN_LOB03013P0") != null);
	}

	@Test
	void businessUnitPopupSearchesAndHandsTheRowToTheSlipList() throws Exception {
		openSlipList();
		TextField buCd = (TextField) in("SCAN_LOB03013P0", "#txtQBuCd"), buNm = (TextField) in("SCAN_LOB03013P0", "#edtQBuNm");

		robot.clickOn(in("SCAN_LOB03013P0", "#btnQBuCd"));
		waitForPopup(true);
		Bounds popup = window("CommonPopup").getBoundsInParent(), over = window("SCAN_LOB03013P0").getBoundsInParent();
		// The popup opens centred on the window that called it, within one pixel.
		assertEquals(over.getCenterX(), popup.getCenterX(), 1.0);
		assertEquals(over.getCenterY(), popup.getCenterY(), 1.0);
		assertEquals(List.of("No", "사업부", "사업부명"), popupTitles());
		assertEquals(List.of("B01", "B02", "B03"), popupColumn("BU_CD"));

		// An exact code narrows the grid to one row; the prefix B0 brings all three back.
		searchInPopup("B02", true);
		waitUntil(() -> popupColumn("BU_CD").equals(List.of("B02")));
		searchInPopup("B0", false);
		waitUntil(() -> popupColumn("BU_CD").size() == 3);
		// A search with no match shows a dialog and leaves the grid empty.
		searchInPopup("ZZ", true);
		assertEquals("조건에 맞는 데이터가 존재하지 않습니다.", dialogText());
		answer(ButtonType.OK);
		assertTrue(popupGrid().getItems().isEmpty());

		searchInPopup("B02", true);
		waitUntil(() -> popupColumn("BU_CD").equals(List.of("B02")));
		// A double-click picks the row and closes the popup, as OK does.
		robot.doubleClickOn(popupCell("B02"));
		waitForPopup(false);
		assertEquals("B02", buCd.getText());
		assertEquals("뷰티사업부", buNm.getText());
		// a code typed over the pick is looked up, even the one the field held before it
		robot.clickOn(buCd).push(KeyCode.CONTROL, KeyCode.A).write("B01").push(KeyCode.ENTER);
		waitUntil(() -> "패션사업부".equals(buNm.getText()));

		robot.clickOn(in("SCAN_LOB03013P0", "#btnQBuCd"));
		waitForPopup(true);
		// A single click only selects the row; OK then hands it back.
		robot.clickOn(popupCell("B03"));
		robot.clickOn(in("CommonPopup", "#btnOk"));
		waitForPopup(false);
		assertEquals("B03", buCd.getText());
		assertEquals("리빙사업부", buNm.getText());

		// Cancel hands back NOTHING: the slip list keeps its business unit (CANCEL would clear it).
		robot.clickOn(in("SCAN_LOB03013P0", "#btnQBuCd"));
		waitForPopup(true);
		robot.clickOn(in("CommonPopup", "#btnCancel"));
		waitForPopup(false);
		assertEquals("B03", buCd.getText());
		assertEquals("리빙사업부", buNm.getText());
	}

	@Test
	void carrierPopupsSearchTheirQueriesAndHandBackTheRow() throws Exception {
		// The window is registered on the FX thread so it is the active window when the popups
		// open, and its controller receives their results.
		Caller caller = new Caller();
		robot.interact(() -> {
			ChildWindow window = new ChildWindow("PopupCaller", "caller", new StackPane());
			window.setController(caller);
			WindowManager.getInstance().addWindow(window);
		});
		try {
			robot.interact(() -> CommonPopupManager.getInstance().showCarrierPopup());
			waitForPopup(true);
			assertEquals(List.of("No", "운송사", "운송사명"), popupTitles());
			// P_VIEW_DIV 2: carriers in use only (OLD01 is not).
			assertEquals(List.of("CJ01", "EMS01", "EP01", "OWN01"), popupColumn("CARRIER_CD"));
			searchInPopup("OLD", true);
			assertEquals("조건에 맞는 데이터가 존재하지 않습니다.", dialogText());
			answer(ButtonType.OK);
			searchInPopup("우체국", false);
			waitUntil(() -> popupColumn("CARRIER_CD").equals(List.of("EP01")));
			robot.clickOn(in("CommonPopup", "#btnOk"));
			waitForPopup(false);
			// The first result is the carrier popup's OK with the chosen row.
			assertEquals("CARRIER", caller.results.get(0)[0]);
			assertEquals("OK", caller.results.get(0)[1]);
			assertEquals("우체국택배", ((Map<?, ?>) caller.results.get(0)[2]).get("CARRIER_NM"));

			robot.interact(() -> CommonPopupManager.getInstance().showWbBasePopup());
			waitForPopup(true);
			assertEquals(List.of("No", "택배운송사", "운송사명", "택배사구분"), popupTitles());
			// P_ATTR05_CD 2: the parcel carriers only (EMS01 is 3).
			assertEquals(List.of("CJ01", "EP01"), popupColumn("CARRIER_CD"));
			searchInPopup("CJ", true);
			waitUntil(() -> popupColumn("CARRIER_CD").equals(List.of("CJ01")));
			// A double-click hands the row back with OK, as in the business-unit popup.
			robot.doubleClickOn(popupCell("CJ01"));
			waitForPopup(false);
			assertEquals("WBBASE", caller.results.get(1)[0]);
			assertEquals("OK", caller.results.get(1)[1]);
			assertEquals("C1", ((Map<?, ?>) caller.results.get(1)[2]).get("HDC_DIV"));

			robot.interact(() -> CommonPopupManager.getInstance().showWbBasePopup());
			waitForPopup(true);
			robot.clickOn(in("CommonPopup", "#btnCancel"));
			waitForPopup(false);
			assertEquals("WBBASE", caller.results.get(2)[0]);
			assertEquals("NOTHING", caller.results.get(2)[1]);
			// Cancel here hands back NOTHING with no data.
			assertNull(caller.results.get(2)[2]);
			// Exactly three results: each popup reported once.
			assertEquals(3, caller.results.size());
		} finally {
			// Removed in finally so a failure does not leave it as the active window for other
			// tests.
			robot.interact(() -> WindowManager.getInstance().removeWindow(window("PopupCaller")));
		}
	}

	@Test
	void lookUpsGiveTheRowsOfACodeAndNothingForAnUnknownOne() throws Exception {
		// getUserBuInfo through the slip list's business-unit field: one row, none, several.
		openSlipList();
		TextField buCd = (TextField) in("SCAN_LOB03013P0", "#txtQBuCd"), buNm = (TextField) in("SCAN_LOB03013P0", "#edtQBuNm");
		// One matching row fills the name without opening the popup.
		type("#txtQBuCd", "B02");
		robot.push(KeyCode.ENTER);
		waitUntil(() -> "뷰티사업부".equals(buNm.getText()));
		type("#txtQBuCd", "ZZ");
		robot.push(KeyCode.ENTER);
		// An unknown code shows this dialog, after which both fields are cleared.
		assertEquals("해당 사용자에 등록되어 있지 않은 사업부입니다.", dialogText());
		answer(ButtonType.OK);
		waitUntil(() -> buCd.getText().isEmpty() && buNm.getText().isEmpty());
		type("#txtQBuCd", "B01");
		robot.push(KeyCode.ENTER);
		waitUntil(() -> "패션사업부".equals(buNm.getText()));
		// Several rows: the popup opens with them, and cancel then hands back CANCEL (fields cleared).
		type("#txtQBuCd", "B0");
		robot.push(KeyCode.ENTER);
		waitForPopup(true);
		assertEquals(List.of("B01", "B02", "B03"), popupColumn("BU_CD"));
		// The typed prefix is carried into the popup's search field.
		assertEquals("B0", ((TextField) in("CommonPopup", "#edtSearchVal")).getText());
		robot.clickOn(in("CommonPopup", "#btnCancel"));
		waitForPopup(false);
		// CANCEL, unlike NOTHING, clears the slip list's fields.
		waitUntil(() -> buCd.getText().isEmpty() && buNm.getText().isEmpty());

		// The carrier look-ups have no caller in the program: called as the program's code would.
		AtomicReference<List<Map<String, Object>>> rows = new AtomicReference<>();
		Map<String, Object> carrier = lookUpParams("P_CARRIER_CD", "CJ01");
		// interact returns once the FX thread has run the call, so rows is set when it is read.
		robot.interact(() -> rows.set(CommonPopupManager.getInstance().getCarrierInfo(carrier)));
		assertEquals("CJ대한통운", rows.get().get(0).get("CARRIER_NM"));
		assertEquals(1, rows.get().size());
		Map<String, Object> unknownCarrier = lookUpParams("P_CARRIER_CD", "XX99");
		robot.interact(() -> rows.set(CommonPopupManager.getInstance().getCarrierInfo(unknownCarrier)));
		assertTrue(rows.get().isEmpty());
		// With no rows the manager writes its no-data message into the map it was given.
		assertEquals("등록되어 있지 않은 운송사입니다.", unknownCarrier.get("P_NO_DATA_MESSAGE"));
		Map<String, Object> wbBase = lookUpParams("P_CARRIER_CD", "EP01");
		robot.interact(() -> rows.set(CommonPopupManager.getInstance().getWbBaseInfo(wbBase)));
		assertEquals("B1", rows.get().get(0).get("HDC_DIV"));
		Map<String, Object> notParcel = lookUpParams("P_CARRIER_CD", "EMS01");
		robot.interact(() -> rows.set(CommonPopupManager.getInstance().getWbBaseInfo(notParcel)));
		// EMS01 exists but is not a parcel carrier, so the courier look-up finds nothing.
		assertTrue(rows.get().isEmpty());
		assertEquals("등록되어 있지 않은 운송사입니다.", notParcel.get("P_NO_DATA_MESSAGE"));

		// A failed call shows the server's error unless P_SHOW_ERROR_MESSAGE says otherwise; the list is empty.
		Map<String, Object> failing = lookUpParams("P_CARRIER_CD", "CJ01");
		// A query id the server lacks makes the call fail.
		failing.put("P_QUERY_ID", "WC.NO_SUCH_QUERY");
		// With N the failure shows no dialog and still gives an empty list.
		failing.put(CommonPopupManager.PK_SHOW_ERROR_MESSAGE, "N");
		robot.interact(() -> rows.set(CommonPopupManager.getInstance().getCarrierInfo(failing)));
		assertTrue(rows.get().isEmpty());
		assertNull(dialog());
		failing.remove(CommonPopupManager.PK_SHOW_ERROR_MESSAGE);
		// Reset so the wait below sees this call's result, not the previous one.
		rows.set(null);
		// runLater lets the test answer the error dialog while the call is still pending; rows is
		// set only after that answer.
		Platform.runLater(() -> rows.set(CommonPopupManager.getInstance().getCarrierInfo(failing)));
		assertTrue(dialogText().contains("WC.NO_SUCH_QUERY"), dialogText());
		answer(ButtonType.OK);
		waitUntil(() -> rows.get() != null && rows.get().isEmpty());
	}

	static Map<String, Object> lookUpParams(String key, String code) {
		// Mutable maps, since the manager writes P_NO_DATA_MESSAGE back into params.
		Map<String, Object> queryParams = new HashMap<>(), params = new HashMap<>();
		queryParams.put(key, code);
		params.put("P_QUERY_PARAMS", queryParams);
		return params;
	}
}
