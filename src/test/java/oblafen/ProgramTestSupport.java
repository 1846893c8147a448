package oblafen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableCell;
import javafx.scene.control.Label;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.service.query.NodeQuery;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.util.WaitForAsyncUtils;

import oblafen.framework.app.OblafenApplication;
import stubs.StubServer;

/**
 * Starts the replacement server on a free port, points the program at it through its cfg file and
 * starts the program the way a user does; helpers type, click and read dialogs like a user.
 * Each test class runs in a JVM of its own (surefire reuseForks=false). The scene is read on the FX
 * thread, where the program changes it: lookups, the read helpers and the conditions waited for.
 */
public abstract class ProgramTestSupport {
	/**
	 * Queries run on the FX thread, and later matching works on that snapshot of nodes.
	 */
	protected static final FxRobot robot = new FxRobot() {
		@Override
		public NodeQuery lookup(String query) {
			return from(fx(() -> super.lookup(query).<Node>queryAll()));
		}
	};
	protected static StubServer server;
	/** The program's root: <user.dir>/target/oblafen-scan-inspection-7.5.0. */
	protected static final File appRoot = new File(System.getProperty("user.dir"), "target/oblafen-scan-inspection-7.5.0");

	@BeforeAll
	static void startProgram() throws Exception {
		// Port 0 lets the server take any free port.
		server = StubServer.start(0);
		writeConfiguration("CONNECTION_URL=" + server.url() + "\r\nCONNECTION_TIMEOUT=30\r\n");
		FxToolkit.registerPrimaryStage();
		FxToolkit.setupApplication(OblafenApplication.class);
		waitUntil(() -> robot.lookup("#edtUserId").tryQuery().isPresent());
	}

	protected static void writeConfiguration(String contents) throws Exception {
		File config = new File(appRoot, "config/OblafenScanInspection.cfg");
		config.getParentFile().mkdirs();
		Files.write(config.toPath(), contents.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs a statement on the replacement server's database, the values bound to its ? marks. */
	protected static void sql(String statement, Object... values) throws Exception {
		try (Connection con = server.connection(); PreparedStatement ps = con.prepareStatement(statement)) {
			// JDBC parameters are numbered from 1.
			for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
		}
	}

	/** The first value of a query on the replacement server's database (a count as an Integer), or null. */
	protected static Object db(String query, Object... values) {
		try (Connection con = server.connection(); PreparedStatement ps = con.prepareStatement(query)) {
			for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) return null;
			Object value = rs.getObject(1);
			// Counts come back as Long and are turned into Integer so they equal int literals in
			// assertEquals. Values outside the int range get truncated.
			return value instanceof Long l ? Integer.valueOf(l.intValue()) : value;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the read on the FX thread and gives its answer. */
	protected static <T> T fx(Callable<T> read) {
		FutureTask<T> task = new FutureTask<>(read);
		// On the FX thread the read runs directly; queuing it and then waiting would deadlock.
		if (Platform.isFxApplicationThread()) task.run();
		else Platform.runLater(task);
		try {
			return task.get(15, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Assertion errors and runtime exceptions from the read are rethrown as they are, not
			// wrapped.
			if (e.getCause() instanceof Error error) throw error;
			if (e.getCause() instanceof RuntimeException exception) throw exception;
			throw new IllegalStateException(e.getCause());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The exceptions that handlers throw on the FX thread from now on (still passed on to the program's handler). */
	protected static List<Throwable> fxExceptions() {
		List<Throwable> thrown = new CopyOnWriteArrayList<>();
		fx(() -> {
			// Chains to the handler already set, so the program still sees the exception. Each
			// call adds another layer.
			Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
			Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
				thrown.add(e);
				handler.uncaughtException(thread, e);
			});
			return null;
		});
		return thrown;
	}

	protected static List<Object> column(TableView<Map<String, Object>> table, String field) {
		return fx(() -> {
			List<Object> values = new ArrayList<>();
			for (Map<String, Object> row : table.getItems()) values.add(row.get(field));
			return values;
		});
	}

	protected static Node row(TableView<Map<String, Object>> table, int index) {
		return fx(() -> {
			for (Node node : table.lookupAll(".table-row-cell"))
				if (((TableRow<?>) node).getIndex() == index && !((TableRow<?>) node).isEmpty()) return node;
			throw new AssertionError("no row " + index);
		});
	}

	protected static TableCell<?, ?> cell(TableView<Map<String, Object>> table, int index, String title) {
		return fx(() -> {
			for (Node node : table.lookupAll(".table-cell")) {
				TableCell<?, ?> cell = (TableCell<?, ?>) node;
				// The cell is matched by its column header text.
				if (cell.getIndex() == index && !cell.isEmpty() && title.equals(cell.getTableColumn().getText())) return cell;
			}
			throw new AssertionError("no cell " + index + " " + title);
		});
	}

	protected static String labelText(String query) {
		return fx(() -> ((Label) node(query)).getText());
	}

	/** The names of the files in the printer's folder that are not in before (all with null). */
	protected static List<String> printed(List<String> before) {
		List<String> names = new ArrayList<>();
		// list() gives null when the folder does not exist, which counts as no files.
		String[] files = new File(System.getProperty("user.home"), "PDF").list();
		for (String name : files == null ? new String[0] : files) if (before == null || !before.contains(name)) names.add(name);
		return names;
	}

	protected static <T extends Node> T node(String query) {
		return robot.lookup(query).query();
	}

	protected static void waitUntil(BooleanSupplier condition) throws Exception {
		// The condition is read on the FX thread; then pending FX events are drained before going
		// on.
		WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, () -> fx(condition::getAsBoolean));
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** The message dialog (alert, confirm, error) that is showing, or null. */
	protected static DialogPane dialog() {
		return fx(() -> {
			// A message dialog is recognized by its DialogPane root, and the first one showing is
			// returned.
			for (Window window : robot.listWindows())
				if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane)
					return (DialogPane) window.getScene().getRoot();
			return null;
		});
	}

	/** Waits for a message dialog and returns its text. */
	protected static String dialogText() throws Exception {
		waitUntil(() -> dialog() != null);
		return fx(() -> dialog().getContentText());
	}

	/** Answers the showing message dialog with the button (OK, YES, NO). */
	protected static void answer(ButtonType button) throws Exception {
		waitUntil(() -> dialog() != null);
		// Fails if the dialog has no such button.
		robot.clickOn(dialog().lookupButton(button));
		WaitForAsyncUtils.waitForFxEvents();
	}

	protected static void type(String query, String text) {
		// Ctrl+A and Backspace clear the field first, so the text replaces the old value.
		robot.clickOn(query).push(KeyCode.CONTROL, KeyCode.A).push(KeyCode.BACK_SPACE).write(text);
	}

	/** Chooses the printer PDF in every printer row that the open Configuration screen shows. */
	protected static void choosePrinters() {
		for (String row : List.of("LOSpec", "PackingLabel", "WB01Label", "WB02Label", "WB03Label", "WB04Label")) {
			if (!node("#hbxPrinter" + row).isVisible()) continue;
			robot.clickOn("#cboPrinter" + row);
			robot.clickOn(robot.lookup(".combo-box-popup .list-cell").match(LabeledMatchers.hasText("PDF")).<Node>query());
		}
	}

	/** Sets every printer to PDF through the login dialog's Configuration screen, as a user does before logging in. */
	protected static void configurePrinters() throws Exception {
		robot.clickOn("#btnConfiguration");
		waitUntil(() -> robot.lookup("#btnSave").tryQuery().isPresent());
		choosePrinters();
		robot.clickOn("#btnSave");
		answer(ButtonType.OK);
		waitUntil(() -> robot.lookup("#btnSave").tryQuery().isEmpty());
	}

	/** Clicks the tab of the title in the box-management popup (window: its id selector, as "#SCAN_LOB03011P0 "). */
	protected static void tab(String window, String title) {
		robot.clickOn(robot.lookup(window + ".tab-label").match(LabeledMatchers.hasText(title)).<Node>query());
	}

	/** Ticks (or unticks) the check box of a T1 box row of the box-management popup. */
	protected static void check(String window, int row) {
		// The check box is the cell's graphic, and each click toggles it.
		robot.clickOn(cell(node(window + "#grdT1Master"), row, "선택").getGraphic());
	}

	/** Double-clicks a quantity cell of a box-management grid and enters the value. */
	protected static void edit(String window, String grid, int row, String value) throws Exception {
		TableView<Map<String, Object>> table = node(window + "#grd" + grid);
		robot.clickOn(row(table, row));
		robot.doubleClickOn(cell(table, row, "검수수량"));
		retype(window, grid, value);
	}

	/** Types the value into the open cell editor of a box-management grid. */
	protected static void retype(String window, String grid, String value) throws Exception {
		waitUntil(() -> robot.lookup(window + "#grd" + grid + " .text-field").tryQuery().isPresent());
		// Ctrl+A selects the editor's text so the value replaces it; Enter commits the edit.
		robot.clickOn(window + "#grd" + grid + " .text-field").push(KeyCode.CONTROL, KeyCode.A).write(value).push(KeyCode.ENTER);
		WaitForAsyncUtils.waitForFxEvents();
	}

	/** Logs in through the login dialog. */
	protected static void login(String userId, String password) {
		type("#edtUserId", userId);
		type("#edtUserPwd", password);
		robot.clickOn("#btnLogin");
		WaitForAsyncUtils.waitForFxEvents();
	}
}
