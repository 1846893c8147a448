/*
 * Checks the program's start up to its login dialog: the window title and version, the refusal of
 * an empty user id or password, the configuration screen's URL checks and saved file, that a
 * second launch ends by itself, and that a saved user id survives a logout. Two tests read the
 * saved settings back through a new ConfigurationManager built by reflection with setAccessible.
 * That instance loads the file itself, so the tests check what a later start would read rather
 * than the running instance's state.
 */
package oblafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

import oblafen.framework.app.OblafenApplication;
import oblafen.framework.controls.window.WindowManager;
import oblafen.framework.support.ConfigurationManager;

/** Issue: the program starts to its login dialog; login checks; the Configuration screen. */
class LoginDialogTest extends ProgramTestSupport {

	/**
	 * The registered stage is the main window; its title and the version label are read from it.
	 */
	@Test
	void startShowsTheLoginDialogInTheMainWindow() {
		assertEquals("oblaFen WMS - Development", ((Stage) FxToolkit.toolkitContext().getRegisteredStage()).getTitle());
		assertEquals("7.5.0", ((Label) node("#lblVersion")).getText());
		assertTrue(node("#edtUserPwd").isVisible() && node("#btnConfiguration").isVisible());
	}

	/**
	 * Each refusal must return focus to the field left empty, the user id first and then the
	 * password.
	 */
	@Test
	void loginRefusesAnEmptyUserIdOrPassword() throws Exception {
		type("#edtUserId", "");
		robot.clickOn("#btnLogin");
		assertEquals("사용자ID를 입력하십시오.", dialogText());
		answer(ButtonType.OK);
		waitUntil(() -> node("#edtUserId").isFocused());

		type("#edtUserId", "admin");
		type("#edtUserPwd", "");
		robot.clickOn("#btnLogin");
		assertEquals("사용자 비밀번호를 입력하십시오.", dialogText());
		answer(ButtonType.OK);
		waitUntil(() -> node("#edtUserPwd").isFocused());
	}

	/**
	 * An empty URL is refused, and a bare host name such as localhost is refused with a message
	 * starting with a fixed text. The test server's URL with timeout 45 is then saved, and both
	 * keys must appear in config/OblafenScanInspection.cfg under the application root.
	 */
	@Test
	void configurationChecksTheUrlAndSavesWhatTheNextStartReads() throws Exception {
		robot.clickOn("#btnConfiguration");
		waitUntil(() -> robot.lookup("#edtConnectionUrl").tryQuery().isPresent());

		type("#edtConnectionUrl", "");
		robot.clickOn("#btnSave");
		assertEquals("서버URL을 입력하십시오.", dialogText());
		answer(ButtonType.OK);

		type("#edtConnectionUrl", "localhost");
		robot.clickOn("#btnSave");
		assertTrue(dialogText().startsWith("서버URL을 정확히 입력하십시오."));
		answer(ButtonType.OK);

		type("#edtConnectionUrl", server.url());
		type("#edtConnectionTimeout", "45");
		choosePrinters();
		robot.clickOn("#btnSave");
		assertEquals("정상적으로 저장되었습니다.", dialogText());
		answer(ButtonType.OK);

		String saved = Files.readString(appRoot.toPath().resolve("config/OblafenScanInspection.cfg"));
		assertTrue(saved.contains("CONNECTION_URL=" + server.url()) && saved.contains("CONNECTION_TIMEOUT=45"), saved);
		// A fresh instance loads the file anew, so the URL and 45 come from disk and not from the
		// running configuration.
		Constructor<ConfigurationManager> constructor = ConfigurationManager.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		ConfigurationManager nextStart = constructor.newInstance();
		assertTrue(nextStart.loadConfiguration());
		assertEquals(server.url(), nextStart.getConnectionUrl());
		assertEquals(45, nextStart.getConnectionTimeout());
	}

	@Test
	void aSecondStartEndsWhileTheProgramRuns() throws Exception {
		// The child uses this JVM's java binary and class path, and the four rendering properties
		// are copied so that it starts the same toolkit setup.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
		for (String name : List.of("glass.platform", "monocle.platform", "prism.order", "java.awt.headless")) command.add("-D" + name + "=" + System.getProperty(name));
		command.add(SecondStart.class.getName());
		// The child's output is merged and discarded, so it cannot fill a pipe and block.
		Process second = new ProcessBuilder(command).directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		try {
			// The child must exit on its own within 60 seconds while this instance keeps running.
			assertTrue(second.waitFor(60, TimeUnit.SECONDS), "the second start runs beside the first");
		} finally {
			// destroy runs even if the wait failed, so a child that is still running does not
			// outlive the test.
			second.destroy();
			second.waitFor(15, TimeUnit.SECONDS);
		}
		// The first instance must still show its login field after the second start.
		assertTrue(node("#edtUserId").isVisible());
	}

	@Test
	void theSavedUserIdComesBackAsTyped() throws Exception {
		// The Java literal holds a single backslash, so the saved and reloaded id must keep that
		// character exactly.
		String userId = "검수\\01";
		// The new user copies every other column from the user noprog, so it logs in with noprog's
		// password.
		sql("INSERT INTO CS_USER (USER_ID, USER_NM, USER_PWD, USER_EMAIL, CENTER_CD, BU_CD, CHANGE_PWD_YN, PWD_LAST_DATE)"
				+ " SELECT ?, USER_NM, USER_PWD, USER_EMAIL, CENTER_CD, BU_CD, CHANGE_PWD_YN, PWD_LAST_DATE FROM CS_USER WHERE USER_ID = 'noprog'", userId);
		// Ticking the box before login is what makes the id be saved.
		robot.clickOn("#chkUserId");
		login(userId, "noprog1234");
		waitUntil(() -> !WindowManager.getInstance().isShowingLoginDialog());
		// Logging out and waiting for the login dialog happens before the file is read again.
		robot.clickOn(WindowManager.getInstance().getLogoutButton());
		answer(ButtonType.YES);
		waitUntil(() -> WindowManager.getInstance().isShowingLoginDialog());

		Constructor<ConfigurationManager> constructor = ConfigurationManager.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		ConfigurationManager nextStart = constructor.newInstance();
		assertTrue(nextStart.loadConfiguration());
		assertEquals("Y", nextStart.getSaveUserYn());
		assertEquals(userId, nextStart.getSaveUserId());
	}

	/** Starts the program as a user's second launch does. */
	public static class SecondStart {
		/**
		 * Runs the application class in a fresh JVM, as a user's second launch would.
		 * aSecondStartEndsWhileTheProgramRuns starts it by class name.
		 */
		public static void main(String[] args) {
			Application.launch(OblafenApplication.class, args);
		}
	}
}
