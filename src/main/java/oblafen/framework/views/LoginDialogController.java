/*
 * Drives the login dialog. It loads the server configuration when the dialog is shown, checks the
 * entered credentials, and logs the user in through service calls. After login it either downloads
 * a newer program and restarts, or sets up the user label, the program menu and the
 * password-change prompt. A second form on the same dialog asks the server to reset a password.
 * The login form and the reset form share one dialog and swap visibility. ConfigurationManager
 * carries the remembered user ID and file names between onShown, onInquiry and downloadProgram.
 * User and program info are stored through OblafenApp and later read by the OblafenApplication
 * window controller.
 */
package oblafen.framework.views;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import oblafen.framework.config.GlobalProperties;
import oblafen.framework.controls.window.ChildWindow;
import oblafen.framework.controls.window.ChildWindowEvent;
import oblafen.framework.controls.window.WindowManager;
import oblafen.framework.platform.PlatformService;
import oblafen.framework.support.CctvManager;
import oblafen.framework.support.ConfigurationManager;
import oblafen.framework.support.OblafenApp;
import oblafen.framework.support.OblafenControllerSupport;
import oblafen.framework.vo.ResultVo;

import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the login dialog window. Its lifecycle hooks come from OblafenControllerSupport:
 * onInitialize, onShown and onClose. onInquiry handles login and onClear resets the fields.
 * initializeControls must run before the buttons and key handlers work.
 */
public class LoginDialogController extends OblafenControllerSupport {
    private static final Logger logger = LoggerFactory.getLogger(LoginDialogController.class);

    @FXML
    private AnchorPane acpRoot;

    /**
     * The login form and the reset form below are toggled by btnResetForm and btnLoginForm. The
     * handlers always show one and hide the other.
     */
    @FXML
    private GridPane grpLoginForm;

    @FXML
    private Label lblVersion;

    @FXML
    private TextField edtUserId;

    @FXML
    private PasswordField edtUserPwd;

    @FXML
    private Button btnResetForm;

    @FXML
    private Button btnLogin;

    @FXML
    private CheckBox chkUserId;

    @FXML
    private Button btnConfiguration;

    /**
     * Overlay shown during the program download. Its key handler in initializeControls swallows
     * TAB so focus stays on it while it is visible.
     */
    @FXML
    private VBox vbxProgress;

    @FXML
    private ProgressBar pgbProgress;

    /**
     * Password reset form with ID, name and email fields; it is submitted by onResetUserPwd.
     */
    @FXML
    private GridPane grpResetForm;

    @FXML
    private TextField edtResetUserId;

    @FXML
    private TextField edtResetUserNm;

    @FXML
    private TextField edtResetUserEmail;

    @FXML
    private Button btnLoginForm;

    @FXML
    private Button btnResetUserPwd;

    @Override
    public void onInitialize(FXMLLoader loader, Parent root) throws Exception {
        super.onInitialize(loader, root);

    }

    @Override
    public void onShown(ChildWindowEvent event) {
        // Hides the main window's program menu while the login dialog is up. onInquiry shows it
        // again after login unless the user has exactly one program.
        logger.debug(logger.getName() + " shown...");

        setVisibleProgramMenu(false);

        ConfigurationManager configurationManager = ConfigurationManager.getInstance();

        // The configuration file is read only once; later shows reuse what is already loaded. On a
        // failed read the code only shows a toast, and login goes on.
        if (configurationManager.isLoaded() == false) {
            OblafenApp.sendLoadingStatus(500);

            if (configurationManager.loadConfiguration() == false) {
                OblafenApp.showToastDialog("서버 설정 파일을 읽지 못해 기본 설정으로 접속합니다.");
            }

            OblafenApp.sendLoadingStatus(999);
        }

        // With "Y" stored, the saved ID is filled in, the password is cleared and focus goes to
        // the password. Any other value, including null, clears both fields and focuses the ID.
        if ("Y".equals(configurationManager.getSaveUserYn())) {
            chkUserId.setSelected(true);

            OblafenApp.setValue(edtUserId, configurationManager.getSaveUserId());
            OblafenApp.setValue(edtUserPwd);

            OblafenApp.setFocus(edtUserPwd, 300);
        } else {
            OblafenApp.setValue(edtUserId);
            OblafenApp.setValue(edtUserPwd);

            OblafenApp.setFocus(edtUserId, 300);
        }
    }

    @Override
    public void onClose(ChildWindowEvent event) {
        // After the login dialog closes, the window now active is asked to refresh itself through
        // onWindowActivate. The window is held in a final local so the anonymous Runnable can
        // reach it.
        final ChildWindow window = WindowManager.getInstance().getActiveWindow();
        if (window == null) return;
        if (window.getController() instanceof OblafenControllerSupport) {
            OblafenApp.runSafe(new Runnable() {
                @Override
                public void run() {
                    ((OblafenControllerSupport)window.getController()).onWindowActivate();
                }
            });
        }
    }

    /**
     * Wires every button and key handler on both forms and fills the version label. onInquiry
     * later reads that label back as the local version, so it must be set here.
     */
    public void initializeControls() {
        logger.debug(logger.getName() + " initialize...");
        OblafenApp.sendLoadingStatus(400);

        btnLogin.setGraphic(OblafenApp.getResourceImageView("login24.png"));
        btnLogin.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                onInquiry();
            }
        });

        btnConfiguration.setTooltip(new Tooltip("환경설정"));
        btnConfiguration.setGraphic(OblafenApp.getResourceImageView("configuration24.png", 16));
        // Opens the configuration screen as a separate child window. It loads Configuration.fxml
        // and initializes its controller before wrapping it in a non-resizable window with a title
        // bar.
        btnConfiguration.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                OblafenApp.showProgressDialog();

                try {
                    String fxmlNm = "framework/views/Configuration.fxml";

                    FXMLLoader loader = new FXMLLoader(OblafenApp.getResourceUrl(fxmlNm));
                    Parent root = loader.load();

                    OblafenControllerSupport controller = loader.getController();
                    controller.initialize(loader, root, true);

                    final ChildWindow window = new ChildWindow("Configuration", "환경설정", root, true);
                    window.setController(controller);
                    window.setDisableResize(true);
                    window.setVisibleTitleBar(true);

                    // The window is added through delayRunSafe, which is given the callback that
                    // hides the progress dialog and the TIMEOUT_SHOW_PROGRAM value.
                    OblafenApp.delayRunSafe(new Runnable() {
                        @Override
                        public void run() {
                            WindowManager.getInstance().addWindow(window);
                        }
                    }, OblafenApp.getHideProgressDialogCallback(), GlobalProperties.getInteger("TIMEOUT_SHOW_PROGRAM"));

                } catch (Exception ex) {
                    // When loading fails, the callback above is never set up, so the progress
                    // dialog is hidden here by hand before the toast is shown.
                    OblafenApp.hideProgressDialog();
                    logger.error(OblafenApp.getErrorMessage("LoginDialogController[showProgram]", ex));
                    OblafenApp.showToastDialog("[환경설정]해당 프로그램이 존재하지 않습니다.");
                }
            }
        });

        btnResetForm.setTooltip(new Tooltip("비밀번호 초기화"));
        btnResetForm.setGraphic(OblafenApp.getResourceImageView("popup16.png", 16));
        // Switches to the reset form with its three fields emptied. The button itself is hidden
        // right after it is wired.
        btnResetForm.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                OblafenApp.setValue(edtResetUserId);
                OblafenApp.setValue(edtResetUserNm);
                OblafenApp.setValue(edtResetUserEmail);

                grpLoginForm.setVisible(false);
                grpResetForm.setVisible(true);

                OblafenApp.setFocus(edtResetUserId);
            }
        });
        btnResetForm.setVisible(false);

        edtUserPwd.setStyle("-fx-padding: 2.0 4.0");

        // Returns to the login form with empty ID and password fields. onResetUserPwd also
        // triggers this by calling fire() after a successful reset.
        btnLoginForm.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                OblafenApp.setValue(edtUserId);
                OblafenApp.setValue(edtUserPwd);

                grpResetForm.setVisible(false);
                grpLoginForm.setVisible(true);

                OblafenApp.setFocus(edtUserId);
            }
        });
        btnResetUserPwd.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                onResetUserPwd();
            }
        });

        OblafenApp.setInit(edtUserId, 50);
        OblafenApp.setInit(edtUserPwd, -1);

        OblafenApp.setValue(lblVersion, GlobalProperties.getString("APPLICATION_VERSION", "0.0.00"));

        // For input that OblafenApp.isScanned reports as scanned, focus moves from ID to password.
        // Other keystrokes are left alone.
        edtUserId.setOnKeyTyped(new EventHandler<KeyEvent>() {
            @Override
            public void handle(final KeyEvent event) {
                if (!OblafenApp.isScanned(event)) return;

                OblafenApp.setFocus(edtUserPwd);
            }
        });
        edtUserPwd.setOnKeyTyped(new EventHandler<KeyEvent>() {
            @Override
            public void handle(final KeyEvent event) {
                if (!OblafenApp.isScanned(event)) return;

                // Scanned input in the password field starts login. The field is read inside the
                // delayed task, and login is skipped if it is still empty at that point.
                OblafenApp.delayRunSafe(new Runnable() {
                    @Override
                    public void run() {
                        if (OblafenApp.isNull(OblafenApp.getValue(edtUserPwd))) return;
                        onInquiry();
                    }
                });
            }
        });
        edtResetUserId.setOnKeyTyped(new EventHandler<KeyEvent>() {
            @Override
            public void handle(final KeyEvent event) {
                if (!OblafenApp.isScanned(event)) return;

                OblafenApp.setFocus(edtResetUserNm);
            }
        });
        edtResetUserNm.setOnKeyTyped(new EventHandler<KeyEvent>() {
            @Override
            public void handle(final KeyEvent event) {
                if (!OblafenApp.isScanned(event)) return;

                OblafenApp.setFocus(edtResetUserEmail);
            }
        });
        // The last reset field works like the password field: scanned input, once the email is
        // present, submits the reset.
        edtResetUserEmail.setOnKeyTyped(new EventHandler<KeyEvent>() {
            @Override
            public void handle(final KeyEvent event) {
                if (!OblafenApp.isScanned(event)) return;

                OblafenApp.delayRunSafe(new Runnable() {
                    @Override
                    public void run() {
                        if (OblafenApp.isNull(OblafenApp.getValue(edtResetUserEmail))) return;
                        onResetUserPwd();
                    }
                });
            }
        });

        // Consuming TAB here stops keyboard focus from leaving the progress overlay.
        // downloadProgram puts focus on the overlay while the download runs.
        vbxProgress.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(final KeyEvent event) {
                if (KeyCode.TAB.equals(event.getCode())) {
                    event.consume();
                }
            }
        });
    }

    @Override
    public void onClear(int clearType) {
        OblafenApp.setValue(edtUserId);
        OblafenApp.setValue(edtUserPwd);

        OblafenApp.setFocus(edtUserId);
    }

    /**
     * 로그인처리
     */
    @Override
    public void onInquiry() {
        String userId = OblafenApp.getValue(edtUserId);
        if (OblafenApp.isNull(userId)) {
            OblafenApp.alert("사용자ID를 입력하십시오.");
            OblafenApp.setFocus(edtUserId);
            return;
        }

        String userPwd = OblafenApp.getValue(edtUserPwd);
        if (OblafenApp.isNull(userPwd)) {
            OblafenApp.alert("사용자 비밀번호를 입력하십시오.");
            OblafenApp.setFocus(edtUserPwd);
            return;
        }

        // Captured before login. If it is null, nobody was logged in during this run; the
        // CHANGE_PWD_ALERT_YN check below relies on that.
        Map<String, Object> userInfoMap = OblafenApp.getUserInfo();
        // Logging in again as the same user skips this block, so no confirm or logout happens.
        // Only a different ID triggers the prompt.
        if (userInfoMap != null && !userId.equals(userInfoMap.get("USER_ID"))) {
            // Any answer other than YES cancels and clears both fields, so nothing has been closed
            // or logged out yet.
            if (OblafenApp.confirm("기존에 로그인했던 사용자가 아닙니다.\n로그인시 실행중인 프로그램이 모두 종료됩니다.\n\n입력한 사용자로 로그인하시겠습니까?") != ButtonType.YES) {
                OblafenApp.setValue(edtUserId);
                OblafenApp.setValue(edtUserPwd);

                OblafenApp.setFocus(edtUserId);
                return;
            }

            WindowManager.getInstance().closeAllWindow();

            // The old user is logged out only if the server still reports a session (result code
            // 0). Either way, the new login below goes ahead.
            ResultVo resultVo = OblafenApp.serviceCall("/WC/getSessionUserInfo.do");
            if (resultVo.getResultCd() == 0) {
                OblafenApp.serviceCall("/WC/logout.do", OblafenApp.toEntry("P_USER_ID", userInfoMap.get("USER_ID")));
                OblafenApp.setUserInfo(null);
            }
        }

        ResultVo resultVo = OblafenApp.serviceCall("/WC/login.do", OblafenApp.toEntry("P_USER_ID", userId), OblafenApp.toEntry("P_USER_PWD", userPwd));
        if (resultVo.getResultCd() != 0) {
            OblafenApp.error(resultVo);
            return;
        }

        OblafenApp.setUserInfo(resultVo.getResultMap());

        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        // The remembered ID is saved only when the box is ticked; otherwise "N" and an empty ID
        // are stored. storeConfiguration writes the choice whether or not it changed.
        if (chkUserId.isSelected()) {
            configurationManager.setSaveUserYn("Y");
            configurationManager.setSaveUserId(OblafenApp.getValue(edtUserId));
        } else {
            configurationManager.setSaveUserYn("N");
            configurationManager.setSaveUserId("");
        }
        configurationManager.storeConfiguration();

        String newVersion = (String)OblafenApp.getUserInfo("SCAN_INSPECTION_VERSION");
        String oldVersion = OblafenApp.getValue(lblVersion);

        logger.info("PROGRAM VERSION: Local -> " + oldVersion + ", Server -> " + newVersion);

        // String comparison, so versions are compared character by character. For example, local
        // "1.0.09" against server "1.0.10" differs first at '0' versus '1', gives a negative
        // result, and starts the download. Equal or greater local versions go on to normal setup.
        if (oldVersion.compareTo(newVersion) < 0) {
            resultVo.init();

            downloadProgram();
        } else {
            logger.info("USER LOGIN: " + OblafenApp.getUserInfo().toString());

            Label lblUser = WindowManager.getInstance().getUserButton();
            if (lblUser != null) {
                OblafenApp.setValue(lblUser, OblafenApp.getUserInfo("USER_NM"));

                // The tooltip lists user ID and name, login time, default center and default
                // business unit, all read from the user info map the login returned.
                Tooltip userTooltip = new Tooltip(
                    "사용자       : " + OblafenApp.getUserInfo("USER_ID") + " - " + OblafenApp.getUserInfo("USER_NM") + "\n"
                    + "로그인일시   : " + OblafenApp.getUserInfo("LOGIN_DATETIME") + "\n"
                    + "기본물류센터 : " + OblafenApp.getUserInfo("CENTER_CD") + " - " + OblafenApp.getUserInfo("CENTER_NM") + "\n"
                    + "기본사업부   : " + OblafenApp.getUserInfo("BU_CD") + " - " + OblafenApp.getUserInfo("BU_NM")
                );
                userTooltip.getStyleClass().add("tipNormal");

                lblUser.setTooltip(userTooltip);
            }

            // Must run before the MENU_COUNT check below, because it stores the count of the
            // user's programs. With 3 programs the menu is shown; with exactly 1 it stays hidden.
            setInitProgramMenu();

            WindowManager.getInstance().hideLoginDialog();

            if (OblafenApp.toInt(OblafenApp.getUserInfo("MENU_COUNT")) != 1) setVisibleProgramMenu(true);

            // A forced password change is prompted when either flag is "Y". The alert flag counts
            // only on the first login of this run, when userInfoMap was null. CctvManager.init
            // runs only when no prompt is shown.
            if ("Y".equals(OblafenApp.getUserInfo("CHANGE_PWD_YN")) || "Y".equals(OblafenApp.getUserInfo("ERROR_CHANGE_PWD_YN")) || (userInfoMap == null && "Y".equals(OblafenApp.getUserInfo("CHANGE_PWD_ALERT_YN")))) {
                showChangeUserPwdPopup();
            } else {
                CctvManager.init();
            }
        }
    }

    /**
     * Runs on its own "downloadThread" so the service calls and file writes do not block the
     * caller. Every UI change inside it goes through OblafenApp.runSafe. The application file is
     * fetched first and the core file second; a failed result code on either stops the download
     * and shows the error.
     */
    public void downloadProgram() {
        Runnable downloadRunnable = new Runnable() {
            @Override
            public void run() {
                OblafenApp.runSafe(new Runnable() {
                    @Override
                    public void run() {
                        setVisibleProgressBar(true);
                        OblafenApp.setFocus(vbxProgress);
                    }
                });

                // 1. 프로그램 다운로드
                ConfigurationManager configurationManager = ConfigurationManager.getInstance();

                // The false argument gives the name sent to the server. The no-argument form used
                // further down gives the local file name that the new file is placed next to.
                String appName = configurationManager.getApplicationFileName(false);
                final ResultVo appResultVo = OblafenApp.serviceCall("/SCAN_COMMON/downloadProgram.do", OblafenApp.toEntry("P_PROGRAM_FILE_NM", appName));
                if (appResultVo.getResultCd() != 0) {

                    OblafenApp.runSafe(new Runnable() {
                        @Override
                        public void run() {
                            setVisibleProgressBar(false);
                            OblafenApp.error(appResultVo);
                        }
                    });
                    return;
                }

                String coreName = configurationManager.getCoreFileName(false);
                final ResultVo coreResultVo = OblafenApp.serviceCall("/SCAN_COMMON/downloadProgram.do", OblafenApp.toEntry("P_PROGRAM_FILE_NM", coreName));
                if (coreResultVo.getResultCd() != 0) {
                    OblafenApp.runSafe(new Runnable() {
                        @Override
                        public void run() {
                            setVisibleProgressBar(false);
                            OblafenApp.error(coreResultVo);
                        }
                    });
                    return;
                }

                String appFileName = configurationManager.getApplicationFileName();
                String appFileExt = configurationManager.getFileExt(appFileName);
                File newAppFile = null;
                BufferedOutputStream newAppFileStream = null;
                String coreFileName = configurationManager.getCoreFileName();
                String coreFileExt = configurationManager.getFileExt(coreFileName);
                File newCoreFile = null;
                BufferedOutputStream newCoreFileStream = null;
                try {
                    // 2. new Application 파일 임시 생성
                    newAppFile = new File(appFileName.substring(0, appFileName.lastIndexOf(appFileExt)) + "new");
                    newAppFileStream = new BufferedOutputStream(new FileOutputStream(newAppFile, false));
                    newAppFileStream.write(appResultVo.getResultBytes());
                    newAppFileStream.flush();
                    newAppFileStream.close();

                    newCoreFile = new File(coreFileName.substring(0, coreFileName.lastIndexOf(coreFileExt)) + "new");
                    newCoreFileStream = new BufferedOutputStream(new FileOutputStream(newCoreFile, false));
                    newCoreFileStream.write(coreResultVo.getResultBytes());
                    newCoreFileStream.flush();
                    newCoreFileStream.close();

                    // 3. Application Restart
                    OblafenApp.runSafe(new Runnable() {
                        @Override
                        public void run() {
                            setVisibleProgressBar(false);
                            OblafenApp.alert("프로그램이 업데이트 되어 종료 후 재실행합니다.");
                            PlatformService.getInstance().restart();
                        }
                    });
                } catch (Exception e) {
                    logger.error(OblafenApp.getErrorMessage("LoginDialogController[downloadProgram]", e));
                    OblafenApp.runSafe(new Runnable() {
                        @Override
                        public void run() {
                            setVisibleProgressBar(false);
                            OblafenApp.error(e.getMessage());
                        }
                    });
                } finally {
                    // These run even when a write throws before the explicit close above, so
                    // neither stream stays open on failure.
                    OblafenApp.closeObject(newAppFileStream);
                    OblafenApp.closeObject(newCoreFileStream);
                }
            }
        };

        new Thread(downloadRunnable, "downloadThread").start();
    }

    /**
     * While visible, the bar spins in indeterminate mode. Hiding it resets progress to 0, so the
     * next show starts clean.
     */
    private void setVisibleProgressBar(boolean visible) {
        if (visible) {
            pgbProgress.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        } else {
            pgbProgress.setProgress(0);
        }
        vbxProgress.setVisible(visible);
    }

    /**
     * Loads the user's scan programs into the program info map. Each row is copied and keyed by
     * its PROGRAM_ID, and an extra "MENU_LIST" entry holds the ordered ID array wrapped in a map.
     * Program info is cleared first, so a failed call leaves it null and MENU_COUNT is not
     * updated.
     */
    private void setInitProgramMenu() {
        ResultVo resultVo = OblafenApp.serviceCall("/WC/getDataSet.do", OblafenApp.toEntry("P_QUERY_ID", "WC.GET_CSUSERSCANPROGRAM")
                                                                    , OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
                                                                        OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
                                                                    ))
                                                                    );
        OblafenApp.setProgramInfo(null);

        if (resultVo.getResultCd() != 0) {
            OblafenApp.error(resultVo);
        } else {
            Map<String, Object> programInfo = new HashMap<String, Object>();

            List<Map<String, Object>> dsResult = resultVo.getResultSet();

            int rCount = dsResult.size();
            String menuList[] = new String[rCount];

            for (int rIndex = 0; rIndex < rCount; rIndex++) {
                // The row is copied, so the map stored under the program ID is a separate HashMap
                // from the result set's row.
                Map<String, Object> rowData = new HashMap<String, Object>(dsResult.get(rIndex));

                String programId = (String)rowData.get("PROGRAM_ID");
                menuList[rIndex] = programId;

                programInfo.put(programId, rowData);
            }
            OblafenApp.setUserInfo("MENU_COUNT", rCount);

            programInfo.put("MENU_LIST", OblafenApp.toMap(OblafenApp.toEntry("MENU_LIST", menuList)));

            logger.info("USER PROGRAM: " + programInfo.toString());

            OblafenApp.setProgramInfo(programInfo);
        }

        // The main window is looked up by its ID, not by active window, so its menu is rebuilt
        // even while the login dialog is on top.
        ChildWindow window = WindowManager.getInstance().getWindow("OblafenApplication");
        if (window != null) {
            OblafenApplicationController controller = (OblafenApplicationController) window.getController();
            controller.setInitProgramMenu();
        }
    }

    /**
     * Acts only when the active window is the OblafenApplication window; otherwise the call does
     * nothing.
     */
    private void setVisibleProgramMenu(boolean visible) {
        ChildWindow window = WindowManager.getInstance().getActiveWindow();
        if (window != null) {
            if ("OblafenApplication".equals(window.getId())) {
                OblafenApplicationController controller = (OblafenApplicationController) window.getController();
                controller.setVisibleProgramMenu(visible);
            }
        }
    }

    /**
     * Like setVisibleProgramMenu, it reaches the popup only through the active OblafenApplication
     * window and does nothing otherwise.
     */
    private void showChangeUserPwdPopup() {
        ChildWindow window = WindowManager.getInstance().getActiveWindow();
        if (window != null) {
            if ("OblafenApplication".equals(window.getId())) {
                OblafenApplicationController controller = (OblafenApplicationController) window.getController();
                controller.showChangeUserPwdPopup();
            }
        }
    }

    /**
     * 비밀번호 초기화
     */
    public void onResetUserPwd() {
        final String userId = OblafenApp.getValue(edtResetUserId);
        final String userNm = OblafenApp.getValue(edtResetUserNm);
        final String userEmail = OblafenApp.getValue(edtResetUserEmail);

        if (OblafenApp.isNull(userId)) {
            OblafenApp.alert("사용자ID를 입력하십시오.");
            OblafenApp.setFocus(edtResetUserId);
            return;
        }

        if (OblafenApp.isNull(userNm)) {
            OblafenApp.alert("사용자명을 입력하십시오.");
            OblafenApp.setFocus(edtResetUserNm);
            return;
        }

        if (OblafenApp.isNull(userEmail)) {
            OblafenApp.alert("사용자 이메일을 입력하십시오.");
            OblafenApp.setFocus(edtResetUserEmail);
            return;
        }

        // Only an explicit NO cancels here; any other result goes on to the reset. onInquiry, by
        // contrast, cancels on anything other than YES.
        if (OblafenApp.confirm("사용자 비밀번호를 초기화 하시겠습니까?") == ButtonType.NO) return;

        OblafenApp.showProgressDialog("사용자 비밀번호 초기화 처리 중 입니다. 잠시만 기다립시오.");
        // The service call runs inside delayRunSafe, together with the callback that hides the
        // progress dialog shown above.
        OblafenApp.delayRunSafe(new Runnable() {
            @Override
            public void run() {
                HttpEntity requestParams = OblafenApp.toRequestParams(
                    OblafenApp.toEntry("P_USER_ID", userId),
                    OblafenApp.toEntry("P_USER_NM", userNm),
                    OblafenApp.toEntry("P_USER_EMAIL", userEmail)
                );

                ResultVo resultVo = OblafenApp.serviceCall("/WC/resetUserPwd.do", requestParams);
                if (resultVo.getResultCd() != 0) {
                    OblafenApp.error(resultVo);
                    OblafenApp.setFocus(edtResetUserId);
                } else {
                    // The success alert and the switch back to the login form are scheduled with
                    // the TIMEOUT_SHOW_PROGRAM value, in a separate delayed task from the service
                    // call.
                    OblafenApp.delayRunSafe(new Runnable() {
                        @Override
                        public void run() {
                            OblafenApp.alert("사용자 이메일로 임시 비밀번호가 정상적으로 발송되었습니다.");
                            btnLoginForm.fire();
                        }
                    }, GlobalProperties.getInteger("TIMEOUT_SHOW_PROGRAM"));
                }
            }
        }, OblafenApp.getHideProgressDialogCallback());
    }

}
