/*
 * Tests the logged-in session through the UI and the database behind the server. Each test logs a
 * user in, acts by robot clicks and dialog answers, and checks the window manager's state. It also
 * checks CS_USER and CS_USER_LOGIN_HIST rows read over a JDBC connection. After each test,
 * backToTheLoginDialog clears leftover dialogs and logs out, so every test starts at the login
 * dialog. With OrderAnnotation, tests without @Order get a middle default order, so the test
 * ordered Integer.MAX_VALUE, which ends the FX thread, runs last.
 */
package oblafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.testfx.api.FxToolkit;

import oblafen.framework.controls.window.WindowManager;
import oblafen.framework.support.OblafenApp;
import oblafen.framework.vo.ResultVo;

/** Issue: log in and the menu, user switch, password change, log out and exit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionTest extends ProgramTestSupport {
	private static final WindowManager windows = WindowManager.getInstance();
	/**
	 * Static because JUnit creates a new instance for each test; it is set only by the last test,
	 * once the FX thread is about to end.
	 */
	private static boolean ended;

	@BeforeAll
	static void setPrinters() throws Exception {
		configurePrinters();
	}

	@AfterEach
	void backToTheLoginDialog() throws Exception {
		// Once the FX thread has ended, no dialog can be answered and no logout can run.
		if (ended) return;
		// At most three dialogs are answered, so a dialog that keeps coming back cannot hang
		// cleanup. NO declines a question (such as exit or log out) rather than accepting it.
		for (int i = 0; i < 3 && dialog() != null; i++) answer(dialog().lookupButton(ButtonType.OK) != null ? ButtonType.OK : ButtonType.NO);
		if (OblafenApp.getUserInfo() != null) logout();
	}

	@Test
	void loginShowsTheUserAndBuildsTheMenuByGroup() throws Exception {
		// A wrong password leaves the login dialog up and no user set.
		login("admin", "wrong1234");
		assertEquals("사용자ID 또는 비밀번호가 올바르지 않습니다.", dialogText());
		answer(ButtonType.OK);
		assertTrue(windows.isShowingLoginDialog());
		assertNull(OblafenApp.getUserInfo());

		// Moves the LOM program to group RO for this login only.
		loginWithMenuGroup("SCAN_LOM03010E0", "RO");
		assertEquals("관리자", windows.getUserButton().getText());
		String tooltip = windows.getUserButton().getTooltip().getText();
		// The tooltip holds the user, the center and the BU, each as code - name.
		assertTrue(tooltip.contains("admin - 관리자") && tooltip.contains("W01 - 제1물류센터") && tooltip.contains("B01 - 패션사업부"), tooltip);
		assertTrue(node("#vbxMenu").isVisible());
		// LO buttons stack in the first column; the RO one takes the next free column.
		assertEquals(List.of("0,0", "0,1", "1,0"), List.of(cell("#btnSCAN_LOB03010E0"), cell("#btnSCAN_LOF03010E0"), cell("#btnSCAN_LOM03010E0")));
		// One column constraint per group column.
		assertEquals(2, ((GridPane) node("#grpMenu")).getColumnConstraints().size());

		robot.clickOn("#btnSCAN_LOF03010E0");
		waitUntil(() -> windows.getWindow("SCAN_LOF03010E0") != null && windows.getActiveWindow() == windows.getWindow("SCAN_LOF03010E0"));
	}

	@Test
	void aGroupListedAfterAnotherKeepsAColumnOfItsOwn() throws Exception {
		// The finally block puts the group back to LO after login, but the menu read below was
		// built while it was still LI.
		loginWithMenuGroup("SCAN_LOF03010E0", "LI");
		// The LI button comes after an LO one in the list, yet takes the first column.
		assertEquals(List.of("0,0", "1,0", "1,1"), List.of(cell("#btnSCAN_LOF03010E0"), cell("#btnSCAN_LOB03010E0"), cell("#btnSCAN_LOM03010E0")));
	}

	@Test
	void loginWithoutProgramsShowsTheMessageAndWithOneOpensItAtOnce() throws Exception {
		login("noprog", "noprog1234");
		waitUntil(() -> !windows.isShowingLoginDialog());
		List<Node> cells = ((GridPane) node("#grpMenu")).getChildren();
		assertEquals(1, cells.size());
		// With no programs, the grid holds a single Label with the user and a message that no
		// program is available and the administrator must grant rights.
		assertEquals("사용자: noprog - 권한없음\n\n사용 가능한 프로그램이 없습니다.\n관리자에게 프로그램 사용권한을 부여 받으십시오.", ((Label) cells.get(0)).getText());
		logout();

		login("single", "single1234");
		waitUntil(() -> windows.getWindow("SCAN_LOB03010E0") != null);
		// With one program its window opens at once and the menu stays hidden.
		assertFalse(node("#vbxMenu").isVisible());
		assertEquals("단일검수자", windows.getUserButton().getText());

		// With one program the close label asks to end the whole program; NO closes only the window.
		robot.clickOn(windows.getCloseButton());
		assertEquals("프로그램을 종료하시겠습니까?", dialogText());
		answer(ButtonType.NO);
		waitUntil(() -> windows.getWindow("SCAN_LOB03010E0") == null);
		// NO closes just the window, and the user stays logged in.
		assertNotNull(OblafenApp.getUserInfo());
	}

	@Test
	void loginAsAnotherUserClosesTheProgramsAndLogsTheOldUserOut() throws Exception {
		login("admin", "admin1234");
		robot.clickOn("#btnSCAN_LOM03010E0");
		waitUntil(() -> windows.getWindow("SCAN_LOM03010E0") != null);
		// Nothing in this code shows the login dialog while a user is logged in; the test shows
		// it through the window manager.
		robot.interact(() -> windows.showLoginDialog());

		login("single", "single1234");
		// The dialog says this is not the user logged in before, that logging in ends every
		// running program, and asks whether to go on.
		assertEquals("기존에 로그인했던 사용자가 아닙니다.\n로그인시 실행중인 프로그램이 모두 종료됩니다.\n\n입력한 사용자로 로그인하시겠습니까?", dialogText());
		answer(ButtonType.NO);
		assertEquals("admin", OblafenApp.getUserInfo("USER_ID"));
		assertNotNull(windows.getWindow("SCAN_LOM03010E0"));
		// After NO, admin keeps the session, the open window and exactly one login row without a
		// logout time.
		assertEquals(1, openLogins("admin"));

		login("single", "single1234");
		answer(ButtonType.YES);
		waitUntil(() -> "single".equals(OblafenApp.getUserInfo("USER_ID")) && !windows.isShowingLoginDialog());
		assertNull(windows.getWindow("SCAN_LOM03010E0"));
		// After YES, admin's login row is closed, single gets one open row and admin's window is
		// gone.
		assertEquals(0, openLogins("admin"));
		assertEquals(1, openLogins("single"));
		waitUntil(() -> windows.getWindow("SCAN_LOB03010E0") != null);
		assertEquals("단일검수자", windows.getUserButton().getText());
	}

	@Test
	void logoutAsksClosesTheWindowsAndShowsTheLoginDialog() throws Exception {
		login("admin", "admin1234");
		robot.clickOn("#btnSCAN_LOM03010E0");
		waitUntil(() -> windows.getWindow("SCAN_LOM03010E0") != null);

		robot.clickOn(windows.getLogoutButton());
		assertEquals("로그아웃 하시겠습니까?", dialogText());
		answer(ButtonType.NO);
		assertNotNull(windows.getWindow("SCAN_LOM03010E0"));
		// NO leaves the window and the open login row as they were.
		assertEquals(1, openLogins("admin"));

		robot.clickOn(windows.getLogoutButton());
		answer(ButtonType.YES);
		waitUntil(() -> windows.isShowingLoginDialog());
		assertNull(windows.getWindow("SCAN_LOM03010E0"));
		assertNull(OblafenApp.getUserInfo());
		// Logging out resets the user button to its plain label and removes its tooltip.
		assertEquals("사용자", windows.getUserButton().getText());
		assertNull(windows.getUserButton().getTooltip());
		assertEquals(0, openLogins("admin"));
		assertTrue(node("#edtUserId").isVisible());
	}

	@Test
	void userLabelOpensThePasswordPopupThatRefusesWrongEntries() throws Exception {
		login("admin", "admin1234");
		waitUntil(() -> !windows.isShowingLoginDialog());
		robot.clickOn(windows.getUserButton());
		waitUntil(() -> windows.getWindow("ChangeUserPwdPopup") != null);
		// The label warns that a password change logs the user out.
		assertEquals("사용자 비밀번호 변경시 로그아웃 처리됩니다.", ((Label) node("#lblChangePwdComments")).getText());
		assertEquals("비밀번호 변경 규칙\n\n최소길이: 8자 이상\n문자조합: 영문, 숫자, 특수문자 2가지 이상 조합\n"
				+ "연속문자: 3자 이상 연속 불가(abc, 123)\n반복문자: 3자 이상 반복 불가(aaa, 111)\n"
				+ "재 사 용: 직전 비밀번호 2개 사용 불가\n기    타: 사용자ID, 금칙어 포함 불가\n", ((Label) node("#lblChangePwdRules")).getText());
		assertEquals("admin", ((TextField) node("#edtUserId")).getText());

		// These three refusals come back straight after Save, with no confirmation to answer
		// first: wrong current password, new equal to current, and new and confirmation differing.
		assertEquals("현재 비밀번호가 잘못되었습니다.\n\n다시 입력하십시오.", save("admin9999", "Green#Tea58", "Green#Tea58"));
		answer(ButtonType.OK);
		assertEquals("현재 비밀번호와 변경 비밀번호가 같습니다.\n\n다시 입력하십시오.", save("admin1234", "admin1234", "admin1234"));
		answer(ButtonType.OK);
		assertEquals("변경 비밀번호와 확인 비밀번호가 다릅니다.\n\n다시 입력하십시오.", save("admin1234", "Green#Tea58", "Green#Tea59"));
		answer(ButtonType.OK);
		// a rule of the server: its refusal is shown
		save("admin1234", "Gr#58", "Gr#58");
		// A valid-looking entry is asked about first; YES sends it to the server, which refuses
		// the 5-character password.
		answer(ButtonType.YES);
		assertEquals("비밀번호는 8자 이상이어야 합니다.", dialogText());
		answer(ButtonType.OK);
		// The stored value is still the hash of the old password.
		assertEquals(encrypted("admin1234"), password("admin"));

		robot.clickOn("#btnClose");
		waitUntil(() -> windows.getWindow("ChangeUserPwdPopup") == null);
		// Closing the popup keeps admin logged in.
		assertEquals("admin", OblafenApp.getUserInfo("USER_ID"));
	}

	@Test
	void aUserWhoMustChangeGetsThePopupAndIsLoggedOutAfterAValidChange() throws Exception {
		login("chgpwd", "chgpwd1234");
		waitUntil(() -> windows.getWindow("ChangeUserPwdPopup") != null);
		// The message says the password passed its 90-day limit and must be changed before logging
		// in.
		assertEquals("현재 비밀번호의 사용기한[90일]이 만료되었습니다.\n비밀번호를 변경해야 시스템에 로그인할 수 있습니다.",
				((Label) node("#lblChangePwdComments")).getText());

		type("#edtUserPwd", "chgpwd1234");
		type("#edtNewUserPwd1", "Blue#Sky29");
		type("#edtNewUserPwd2", "Blue#Sky29");
		robot.clickOn("#btnSave");
		assertEquals("비밀번호를 변경하시겠습니까?\n\n비밀번호 변경시 로그아웃 처리됩니다.", dialogText());
		answer(ButtonType.YES);
		// A valid change logs the user out and closes the popup.
		waitUntil(() -> windows.isShowingLoginDialog() && OblafenApp.getUserInfo() == null);
		assertNull(windows.getWindow("ChangeUserPwdPopup"));
		assertEquals(encrypted("Blue#Sky29"), password("chgpwd"));

		login("chgpwd", "Blue#Sky29");
		waitUntil(() -> !windows.isShowingLoginDialog());
		// After the change the user is no longer flagged to change, so no popup opens.
		assertEquals("N", OblafenApp.getUserInfo("CHANGE_PWD_YN"));
		assertNull(windows.getWindow("ChangeUserPwdPopup"));
	}

	@Test
	void theServerChecksThePasswordRules() throws Exception {
		login("admin", "admin1234");
		waitUntil(() -> !windows.isShowingLoginDialog());
		List<String> refusals = new ArrayList<>();
		// Each candidate breaks one rule. greenteas is letters only, Green#abc1 has the run abc,
		// Green#1114 repeats 111, and xadmin#12 holds the user ID. Password#7 holds the banned
		// word even though its case differs, and admin1234 is the current password.
		for (String pwd : new String[] {"greenteas", "Green#abc1", "Green#1114", "xadmin#12", "Password#7", "admin1234"})
			refusals.add(change("admin1234", pwd, "Y").getResultMsg());
		assertEquals(List.of("비밀번호는 영문, 숫자, 특수문자 중 2가지 이상을 조합해야 합니다.",
				"3자 이상 연속된 문자(abc, 123)는 사용할 수 없습니다.", "3자 이상 반복된 문자(aaa, 111)는 사용할 수 없습니다.",
				"비밀번호에 사용자ID를 포함할 수 없습니다.", "비밀번호에 금칙어[password]를 포함할 수 없습니다.",
				"현재 비밀번호와 변경 비밀번호가 같습니다."), refusals);
		// A wrong current password is refused, and the stored hash stays that of admin1234.
		assertEquals("현재 비밀번호가 잘못되었습니다.", change("admin9999", "Green#Tea58", "Y").getResultMsg());
		assertEquals(encrypted("admin1234"), password("admin"));

		// rules off take a short one; with rules on the two previous ones are refused
		assertEquals(0, change("admin1234", "gr", "N").getResultCd());
		// Each change passes the new password as the next current one: admin1234 to gr to
		// Green#Tea58 to Blue#Sky29.
		assertEquals(0, change("gr", "Green#Tea58", "Y").getResultCd());
		assertEquals(0, change("Green#Tea58", "Blue#Sky29", "Y").getResultCd());
		assertEquals(encrypted("Blue#Sky29"), password("admin"));
		// Green#Tea58 is one of the two passwords before Blue#Sky29 (Green#Tea58 and gr), so it is
		// refused.
		assertEquals("직전 2개의 비밀번호는 사용할 수 없습니다.", change("Blue#Sky29", "Green#Tea58", "Y").getResultMsg());
		// Rules off put admin1234 back, so later tests can still log in with it.
		assertEquals(0, change("Blue#Sky29", "admin1234", "N").getResultCd());
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void closingTheMainWindowAsksAndYesLogsOutAndEndsTheProgram() throws Exception {
		login("admin", "admin1234");
		waitUntil(() -> !windows.isShowingLoginDialog());
		Stage stage = (Stage) FxToolkit.toolkitContext().getRegisteredStage();

		// A close request is fired as if the window's close box were used; runLater puts it on the
		// FX thread.
		Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		assertEquals("프로그램을 종료하시겠습니까?", dialogText());
		answer(ButtonType.NO);
		// NO keeps the stage showing and the session open.
		assertTrue(stage.isShowing());
		assertEquals(1, openLogins("admin"));

		// Taken before the thread ends, so it can be joined below.
		Thread fxThread = fxThread();
		// Set before the program ends, so cleanup is skipped even if an assertion fails.
		ended = true;
		Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		waitUntil(() -> dialog() != null);
		// fired, not clicked: the robot waits for FX events, and the FX thread ends here
		Platform.runLater(() -> ((Button) dialog().lookupButton(ButtonType.YES)).fire());
		fxThread.join(15000);
		assertFalse(fxThread.isAlive());
		// YES logs the user out before the program ends, so no open login row remains.
		assertEquals(0, openLogins("admin"));
	}

	private static Thread fxThread() throws Exception {
		// robot.interact runs the lambda on the FX thread; the one-element array carries the
		// thread out of it.
		Thread[] thread = new Thread[1];
		robot.interact(() -> thread[0] = Thread.currentThread());
		return thread[0];
	}

	private static String cell(String query) {
		Node button = node(query);
		// Both indexes are Integer, so a button without a grid position gives "null,null".
		return GridPane.getColumnIndex(button) + "," + GridPane.getRowIndex(button);
	}

	/** Fills the password popup and saves; answers the text of the dialog that shows. */
	private static String save(String current, String new1, String new2) throws Exception {
		type("#edtUserPwd", current);
		type("#edtNewUserPwd1", new1);
		type("#edtNewUserPwd2", new2);
		robot.clickOn("#btnSave");
		return dialogText();
	}

	/**
	 * Calls the server directly for admin, bypassing the popup; rules is Y or N for
	 * P_USE_PASSWORD_CHANGE_RULES.
	 */
	private static ResultVo change(String current, String newPwd, String rules) {
		return OblafenApp.serviceCall("/WC/changeUserPassword.do", OblafenApp.toEntry("P_USER_ID", "admin"),
				OblafenApp.toEntry("P_ORG_USER_PWD", current), OblafenApp.toEntry("P_NEW_USER_PWD", newPwd),
				OblafenApp.toEntry("P_USE_PASSWORD_CHANGE_RULES", rules));
	}

	private static String encrypted(String pwd) {
		// The form stored in CS_USER.USER_PWD: the hash wrapped in ENC(...).
		return "ENC(" + OblafenApp.encryptHash(pwd) + ")";
	}

	private static void logout() throws Exception {
		robot.clickOn(windows.getLogoutButton());
		answer(ButtonType.YES);
		waitUntil(() -> windows.isShowingLoginDialog());
	}

	private static String password(String userId) throws Exception {
		return query("SELECT USER_PWD FROM CS_USER WHERE USER_ID = ?", userId);
	}

	private static int openLogins(String userId) throws Exception {
		// Counts login rows with no logout time, that is, sessions still open.
		return Integer.parseInt(query("SELECT COUNT(*) FROM CS_USER_LOGIN_HIST WHERE LOGOUT_DATETIME IS NULL AND USER_ID = ?", userId));
	}

	/**
	 * Answers the first column of the first row and needs at least one row; with none, getString
	 * throws SQLException. Closing the statement also closes its result set.
	 */
	private static String query(String sql, String userId) throws Exception {
		try (Connection con = server.connection(); PreparedStatement statement = con.prepareStatement(sql)) {
			statement.setString(1, userId);
			ResultSet rs = statement.executeQuery();
			rs.next();
			return rs.getString(1);
		}
	}

	/** Logs admin in while the program is listed under another menu group. */
	private static void loginWithMenuGroup(String programId, String menuGroup) throws Exception {
		// The finally block sets the group back to LO whether or not login succeeds, so later
		// tests see the usual menu.
		sql("UPDATE CS_PROGRAM SET MENU_GRP = ? WHERE PROGRAM_ID = ?", menuGroup, programId);
		try {
			login("admin", "admin1234");
			waitUntil(() -> !windows.isShowingLoginDialog());
		} finally {
			sql("UPDATE CS_PROGRAM SET MENU_GRP = 'LO' WHERE PROGRAM_ID = ?", programId);
		}
	}

	private static void update(String sql) throws Exception {
		try (Connection con = server.connection()) {
			con.createStatement().executeUpdate(sql);
		}
	}
}
