package oblafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.nio.file.Files;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

import oblafen.framework.support.ConfigurationManager;

/** Issue: the program starts to its login dialog; login checks; the Configuration screen. */
class LoginDialogTest extends ProgramTestSupport {

	@Test
	void startShowsTheLoginDialogInTheMainWindow() {
		assertEquals("oblaFen WMS - Development", ((Stage) FxToolkit.toolkitContext().getRegisteredStage()).getTitle());
		assertEquals("7.5.0", ((Label) node("#lblVersion")).getText());
		assertTrue(node("#edtUserPwd").isVisible() && node("#btnConfiguration").isVisible());
	}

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
		Constructor<ConfigurationManager> constructor = ConfigurationManager.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		ConfigurationManager nextStart = constructor.newInstance();
		assertTrue(nextStart.loadConfiguration());
		assertEquals(server.url(), nextStart.getConnectionUrl());
		assertEquals(45, nextStart.getConnectionTimeout());
	}
}
