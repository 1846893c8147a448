/*
 * Tests printer configuration and PrintManager's print methods against the replacement server,
 * using a printer named PDF whose output files land in $HOME/PDF. The first test chooses PDF in
 * each shown printer row of the login dialog's Configuration screen, then reads the saved file
 * back through a fresh ConfigurationManager. The second logs in and, for each print method, checks
 * the server's report text and waits for a new file with the same page count. The third checks the
 * refusal dialogs. Prints run on the FX thread behind a CompletableFuture, so the test thread can
 * answer dialogs meanwhile.
 */
package oblafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.matcher.control.LabeledMatchers;

import oblafen.framework.support.ConfigurationManager;
import oblafen.framework.support.OblafenApp;
import oblafen.framework.support.PrintManager;

/** Issue: printing through PrintManager on the installed printer PDF (CUPS, jobs in $HOME/PDF), and its configuration. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrintTest extends ProgramTestSupport {
	/**
	 * The printer rows the Configuration screen must show; the LISpec row must stay hidden.
	 */
	private static final String[] USED = { "LOSpec", "PackingLabel", "WB01Label", "WB02Label", "WB03Label", "WB04Label" };
	/**
	 * LocalDate.toString gives yyyy-MM-dd, the form sent as P_OUTBOUND_DATE and inside the checked
	 * values.
	 */
	private static final String DATE = LocalDate.now().toString();
	/**
	 * The same folder that printed() in ProgramTestSupport reads.
	 */
	private static final File OUT = new File(System.getProperty("user.home"), "PDF");

	@Test
	@Order(1)
	void configurationListsTheInstalledPrintersForTheUsedRowsAndSavesTheChoice() throws Exception {
		robot.clickOn("#btnConfiguration");
		waitUntil(() -> robot.lookup("#cboPrinterLOSpec").tryQuery().isPresent());
		for (String row : USED) {
			assertTrue(node("#hbxPrinter" + row).isVisible(), row);
			assertTrue(combo(row).getItems().contains("PDF"), row);
		}
		assertFalse(node("#hbxPrinterLISpec").isVisible());

		// Saving before any printer is chosen is refused with a prompt to choose the spec printer.
		robot.clickOn("#btnSave");
		assertEquals("출고거래명세서 출력 프린터를 선택하십시오.", dialogText());
		answer(ButtonType.OK);

		for (String row : USED) {
			robot.clickOn(combo(row));
			robot.clickOn(robot.lookup(".combo-box-popup .list-cell").match(LabeledMatchers.hasText("PDF")).<Node>query());
		}
		robot.clickOn("#btnSave");
		assertEquals("정상적으로 저장되었습니다.", dialogText());
		answer(ButtonType.OK);

		// The reflected constructor builds a second ConfigurationManager, so loadConfiguration
		// reads the saved file as at a fresh start, not the singleton's memory.
		Constructor<ConfigurationManager> constructor = ConfigurationManager.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		ConfigurationManager nextStart = constructor.newInstance();
		assertTrue(nextStart.loadConfiguration());
		for (String get : List.of(nextStart.getPrinterLOSpec(), nextStart.getPrinterPackingLabel(), nextStart.getPrinterWB01Label(),
				nextStart.getPrinterWB02Label(), nextStart.getPrinterWB03Label(), nextStart.getPrinterWB04Label()))
			assertEquals("PDF", get);
	}

	@Test
	@Order(2)
	void eachPrintMethodPrintsTheServersReportOnThePrinter() throws Exception {
		// The rows the Configuration screen does not show are set directly on the singleton, on
		// the FX thread. The checked value differs per report: date;slip;box, a single slip, or a
		// comma-separated slip list.
		loggedIn();
		robot.interact(() -> {
			ConfigurationManager cm = ConfigurationManager.getInstance();
			cm.setPrinterLISpec("PDF");
			cm.setPrinterRISpec("PDF");
			cm.setPrinterROSpec("PDF");
			cm.setPrinterPalletLabel("PDF");
			cm.setPrinterShipLabel("PDF");
		});
		String d = DATE;
		check(PrintManager::printLOSpec, report("SCAN_LOB03010E0", "SPEC_LOM01", "000005"), "OUTBOUND_NO: 000005", "ITEM_NM: 기본 티셔츠");
		check(PrintManager::printPackingLabel, report("SCAN_LOB03010E0", "LABEL_LOB02", d + ";000005;1"), "BOX_NO: 1", "ITEMS: 기본 티셔츠 x 4");
		check(PrintManager::printWB01Label, report("SCAN_LOF03010E0", "LABEL_LOF06", "B01;" + d + ";000341;1"), "WB_NO: 600000000341");
		check(PrintManager::printWB02Label, report("SCAN_LOM03010E0", "LABEL_LOM04", d + ";000406;1"), "WB_NO: 700000000406", "ITEMS: 면 양말 x 1");
		check(PrintManager::printWB03Label, shipRcp("EMS000000103"), "WB_NO: 800000000103", "SHIP_RCP_NO: EMS000000103");
		check(PrintManager::printWB04Label, shipRcp("EMS000000403"), "WB_NO: 800000000403");
		check(PrintManager::printLISpec, report("SCAN_LOB03010E0", "LABEL_LOB04", d + ";000005;1"), "WB_NO: 700000000001");
		check(PrintManager::printRISpec, report("SCAN_LOB03010E0", "LABEL_LOB06", d + ";000404;1"), "WB_NO: 600000000404");
		check(PrintManager::printROSpec, report("SCAN_LOM03010E0", "LABEL_LOM06", d + ";000404;1"), "WB_NO: 600000000404");
		check(PrintManager::printPalletLabel, report("SCAN_LOF03010E0", "SPEC_LOM01", "000404,000406"), "OUTBOUND_NO: 000404", "OUTBOUND_NO: 000406");
		check(PrintManager::printShipLabel, report("SCAN_LOB03010E0", "LABEL_LOB02", d + ";000404;1"), "OUTBOUND_NO: 000404");
	}

	/** Prints; a new PDF lands in the printer's folder with the pages of the server's PDF for the same fields, whose text holds the rows. */
	private static void check(BiFunction<PrintManager, Map<String, Object>, Boolean> method, Map<String, Object> params, String... texts) throws Exception {
		Set<String> before = Set.of(OUT.list());
		CompletableFuture<Boolean> done = print(pm -> method.apply(pm, params));
		waitUntil(() -> done.isDone() || dialog() != null);
		assertTrue(done.getNow(false), () -> dialog().getContentText());
		// The path comes from P_REQUEST_URL, with /report.do passed to nullTo as the fallback.
		HttpPost post = new HttpPost(server.url() + OblafenApp.nullTo(params.get("P_REQUEST_URL"), "/report.do"));
		post.setEntity(PrintManager.getInstance().getReportParams(params));
		try (CloseableHttpClient client = HttpClients.createDefault();
				PDDocument report = PDDocument.load(EntityUtils.toByteArray(client.execute(post).getEntity()))) {
			String text = new PDFTextStripper().getText(report);
			for (String expected : texts) assertTrue(text.contains(expected), text);
			waitUntil(() -> landed(before, report.getNumberOfPages()));
		}
	}

	/** Whether a complete PDF of that many pages landed in the printer's folder since. */
	private static boolean landed(Set<String> before, int pages) {
		// Skips files from the snapshot. A file that does not load yet is retried on the next poll
		// of waitUntil, and the first new file with the right page count ends the wait.
		for (File file : OUT.listFiles()) {
			if (before.contains(file.getName())) continue;
			try (PDDocument printed = PDDocument.load(file)) {
				if (printed.getNumberOfPages() == pages) return true;
			} catch (Exception e) {
				// still being written
			}
		}
		return false;
	}

	/** The fields of the overseas waybill print (onPrintOverseasWBLabel). */
	private static Map<String, Object> shipRcp(String shipRcpNo) {
		Map<String, Object> params = new HashMap<>();
		params.put("P_SHIP_RCP_NO", shipRcpNo);
		return params;
	}

	@Test
	@Order(3)
	void printRefusesAMissingPrinterAnUninstalledOneAndAReportTheServerRefuses() throws Exception {
		// Four refusals, each shown as a dialog while the print call is still running, so each
		// future completes false only after the dialog is answered. The refusals are a blank
		// printer, an unknown printer name, a report file the server does not know, and box 9,
		// which has no data.
		loggedIn();
		robot.interact(() -> {
			ConfigurationManager.getInstance().setPrinterLISpec("");
			ConfigurationManager.getInstance().setPrinterRISpec("NOPRINTER");
		});
		Map<String, Object> spec = report("SCAN_LOM03010E0", "SPEC_LOM01", "000001");
		CompletableFuture<Boolean> done = print(pm -> pm.printLISpec(spec));
		assertEquals("입고거래명세서 프린터가 지정되지 않았습니다.\n\n환경설정에서 [입고거래명세서] 프린터를 지정하십시오.", dialogText());
		answer(ButtonType.OK);
		assertFalse(done.get(15, TimeUnit.SECONDS));

		done = print(pm -> pm.printRISpec(spec));
		assertTrue(dialogText().startsWith("프린터명: NOPRINTER\n"), dialog().getContentText());
		answer(ButtonType.OK);
		assertFalse(done.get(15, TimeUnit.SECONDS));

		Map<String, Object> params = report("SCAN_LOM03010E0", "SPEC_LOM01", "000001");
		params.put("P_REPORT_FILE", "/LO/NONE.rpt");
		params.put("P_QUERY_ID", "");
		done = print(pm -> pm.printLOSpec(params));
		assertEquals("리포트 정보가 존재하지 않습니다: /LO/NONE.rpt", dialogText());
		answer(ButtonType.OK);
		assertFalse(done.get(15, TimeUnit.SECONDS));

		Map<String, Object> noBox = report("SCAN_LOB03010E0", "LABEL_LOB02", DATE + ";000001;9");
		done = print(pm -> pm.printPackingLabel(noBox));
		assertEquals("출력할 데이터가 없습니다. [REPORT.LABEL_LOB02]", dialogText());
		answer(ButtonType.OK);
		assertFalse(done.get(15, TimeUnit.SECONDS));
	}

	private static void loggedIn() throws Exception {
		// Login is skipped when the login field is already gone, so tests 2 and 3 work whether or
		// not an earlier test logged in.
		if (robot.lookup("#edtUserId").tryQuery().isEmpty()) return;
		login("admin", "admin1234");
		waitUntil(() -> robot.lookup("#edtUserId").tryQuery().isEmpty());
	}

	/** The print fields a screen sends for a report of its program (as onPrintLOSpec builds them). */
	private static Map<String, Object> report(String programId, String reportCd, String checkedValue) {
		// Copies the report's document, title, query id and internal flag into the P_ fields. The
		// query parameters are fixed to center W01, BU B01, today and LO450 1, and P_CHECKED_VALUE
		// picks the rows.
		@SuppressWarnings("unchecked")
		Map<String, Object> info = (Map<String, Object>) OblafenApp.getProgramReportInfo(OblafenApp.toMap(OblafenApp.toEntry("P_PROGRAM_ID", programId))).get(reportCd);
		Map<String, Object> params = new HashMap<>();
		params.put("P_REPORT_FILE", info.get("REPORT_DOC_URL"));
		params.put("P_REPORT_TITLE_NM", info.get("REPORT_TITLE_NM"));
		params.put("P_QUERY_ID", info.get("REPORT_QUERY_ID"));
		params.put("P_QUERY_PARAMS", OblafenApp.toMap(OblafenApp.toEntry("P_CENTER_CD", "W01"), OblafenApp.toEntry("P_BU_CD", "B01"),
				OblafenApp.toEntry("P_OUTBOUND_DATE", DATE), OblafenApp.toEntry("P_POLICY_LO450", "1")));
		params.put("P_INTERNAL_QUERY_YN", info.get("INTERNAL_QUERY_YN"));
		params.put("P_CHECKED_VALUE", checkedValue);
		return params;
	}

	private static ComboBox<String> combo(String row) {
		return node("#cboPrinter" + row);
	}

	/** Runs a PrintManager method on the FX thread, as the screens' delayRunSafe does; a dialog may stop it. */
	private static CompletableFuture<Boolean> print(Function<PrintManager, Boolean> method) {
		CompletableFuture<Boolean> result = new CompletableFuture<>();
		// runLater is always used because the caller is the test thread. A dialog that opens
		// inside the method delays the completion until it is answered.
		Platform.runLater(() -> result.complete(method.apply(PrintManager.getInstance())));
		return result;
	}
}
