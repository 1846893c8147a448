/*
 * Drives the main application view: it asks for login when the view is shown and no user is signed
 * in, confirms and logs out before exiting when the window is closed, and wires the window
 * manager's user, close and logout labels. setInitProgramMenu rebuilds the menu grid from the
 * program info's MENU_LIST, one button per program. It opens the program directly when the list
 * holds only one. Each button's ID is "btn" plus the program ID, which showProgram and the
 * single-program path strip back off to look the program up. When the password-change popup
 * returns, a delayed logout may follow.
 */
package oblafen.framework.views;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import oblafen.framework.config.GlobalProperties;
import oblafen.framework.controls.window.ChildWindow;
import oblafen.framework.controls.window.ChildWindowEvent;
import oblafen.framework.controls.window.WindowManager;
import oblafen.framework.platform.PlatformService;
import oblafen.framework.support.OblafenApp;
import oblafen.framework.support.OblafenControllerSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Oblafen Framework Application Main View Controller
 * 
 */
public class OblafenApplicationController extends OblafenControllerSupport {
    private static final Logger logger = LoggerFactory.getLogger(OblafenApplicationController.class);

    @FXML
    private VBox vbxRoot;
    /**
     * Pane holding the menu; setVisibleProgramMenu only toggles its visibility.
     */
    @FXML
    private VBox vbxMenu;
    /**
     * Rebuilt on each setInitProgramMenu call: one column per menu group that has items, and as
     * many rows as the longest group has items.
     */
    @FXML
    private GridPane grpMenu;

    public OblafenApplicationController() {

    }

    @Override
    public void onInitialize(FXMLLoader loader, Parent view) throws Exception {
        super.onInitialize(loader, view);
    }

    /**
     * With user info already set, nothing happens beyond the debug line.
     */
    public void onShown(ChildWindowEvent event) {
        logger.debug(logger.getName() + " shown...");

        // Program시작시 로그인 창 표시
        if(OblafenApp.getUserInfo() == null) {
            WindowManager.getInstance().showLoginDialog();
        }
    }

    @Override
    public void onCloseRequest(ChildWindowEvent event) {
        // 응용시스템 종료
        if (OblafenApp.confirm("프로그램을 종료하시겠습니까?") != ButtonType.YES) {
            // Consuming the event cancels the close, so any answer other than YES leaves the
            // window open and skips the logout call.
            event.consume();
            return;
        }

        logger.debug(logger.getName()+" close request...");

        // The logout service gets the signed-in user's USER_ID as P_USER_ID; with no user info it
        // is skipped, and the platform exits in both cases.
        if(OblafenApp.getUserInfo() != null) {
            OblafenApp.serviceCall("/WC/logout.do", OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))) ;
        }

        // 응용시스템 종료
        PlatformService.getInstance().exit();
    }

    public void initializeControls() {
        logger.debug(logger.getName() + " initialize...");

        OblafenApp.sendLoadingStatus(400);

        Label btnUser = WindowManager.getInstance().getUserButton();
        // Each label comes from the window manager and may be null; a null label simply gets no
        // handler.
        if(btnUser != null) {
            btnUser.setCursor(Cursor.HAND);
            btnUser.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    showChangeUserPwdPopup();
                }
            });
        }

        Label btnClose = WindowManager.getInstance().getCloseButton();

        if(btnClose != null) {
            btnClose.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // Exits the whole program only when the user has exactly one menu item and
                    // answers YES. With two items, or with one item and any other answer, control
                    // falls through and only the active window is closed.
                    if(OblafenApp.toInt(OblafenApp.getUserInfo("MENU_COUNT")) == 1
                            && OblafenApp.confirm("프로그램을 종료하시겠습니까?") == ButtonType.YES) {
                        PlatformService.getInstance().exit();
                        return;
                    }

                    // 현재 윈도우 종료
                    ChildWindow window = WindowManager.getInstance().getActiveWindow();
                    // No active window means the click does nothing.
                    if(window == null) return;

                    window.close();
                }
            });
        }

        Label btnLogout = WindowManager.getInstance().getLogoutButton();

        if(btnLogout != null) {
            btnLogout.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // 로그아웃
                    if(OblafenApp.confirm("로그아웃 하시겠습니까?") != ButtonType.YES) {
                        return;
                    }

                    setLogout();
                }
            });
        }
    }

    /**
     * Order matters: windows close first, then the logout call reads USER_ID from the user info,
     * which is cleared right after. Clearing first would leave the call without the ID.
     */
    private void setLogout() {
        // 모든 화면닫기...
        WindowManager.getInstance().closeAllWindow();

        OblafenApp.serviceCall("/WC/logout.do", OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))) ;
        OblafenApp.setUserInfo(null);

        Label lblUser = WindowManager.getInstance().getUserButton();
        if(lblUser != null) {
            // Returns the user label to its signed-out text and removes the tooltip that named the
            // user.
            OblafenApp.setValue(lblUser, "사용자");
            lblUser.setTooltip(null);
        }

        // 로그아웃후 로그인창 표시
        WindowManager.getInstance().showLoginDialog();
    }

    public void setInitProgramMenu() {

        // Children and both constraint lists are cleared so repeated calls do not stack old
        // buttons, columns or rows.
        grpMenu.getChildren().clear();
        grpMenu.getColumnConstraints().clear();
        grpMenu.getRowConstraints().clear();

        // With MENU_COUNT 0, the grid gets a single cell holding a message with the user's ID and
        // name, and no buttons.
        if(OblafenApp.toInt(OblafenApp.getUserInfo("MENU_COUNT")) == 0) {
            Label lblErrorMessage = new Label();
            lblErrorMessage.setPadding(new Insets(10));
            lblErrorMessage.setMinHeight(150);
            lblErrorMessage.setWrapText(true);

            OblafenApp.setValue(lblErrorMessage, "사용자: "+OblafenApp.toDisplayCombo(OblafenApp.getUserInfo("USER_ID"), OblafenApp.getUserInfo("USER_NM"))+"\n\n사용 가능한 프로그램이 없습니다.\n관리자에게 프로그램 사용권한을 부여 받으십시오.");
            lblErrorMessage.getStyleClass().addAll("styLargeText", "stySummary");

            ColumnConstraints columnConstraint = new ColumnConstraints(50, Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
            columnConstraint.setHgrow(Priority.SOMETIMES);
            grpMenu.getColumnConstraints().add(columnConstraint);

            RowConstraints rowConstraint = new RowConstraints(30, Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
            rowConstraint.setVgrow(Priority.SOMETIMES);
            grpMenu.getRowConstraints().add(rowConstraint);

            GridPane.setConstraints(lblErrorMessage, 0, 0);
            grpMenu.getChildren().add(lblErrorMessage);
            return;
        }

        // cols marks which of the five group slots already has a column. rows holds the last row
        // index used per slot, starting at -1. maxRow counts the row constraints added so far.
        boolean isInoutGrp = false;
        boolean[] cols = {false, false, false, false, false};
        int maxRow = 0;
        int[] rows = {-1, -1, -1, -1, -1};
        List<Button> menuButtons = new ArrayList<>();
        String[] menuList = (String[])OblafenApp.getProgramInfo("MENU_LIST", "MENU_LIST");

        for(String programId : menuList) {
            Map<String, Object> programInfo = OblafenApp.getProgramInfo(programId);

            Button button = new Button();
            button.setId("btn"+programId);
            button.setText((String) programInfo.get("PROGRAM_NM"));
            button.setPrefWidth(200);
            button.setPrefHeight(150);
            button.getStyleClass().addAll("btnNormal", "styLargeText");

            int menuGrpIndex = 0;
            String menuGrp = (String) programInfo.get("MENU_GRP");

            // The group code is upper-cased, so "ri" matches "RI". With isInoutGrp false, LI, LO,
            // RI and RO take slots 0 to 3, and every other code shares slot 4.
            switch(menuGrp.toUpperCase()) {
                case "LI":
                    menuGrpIndex = 0;
                break;
                case "LO":
                    menuGrpIndex = 1;
                break;
                case "RI":
                    if(isInoutGrp) menuGrpIndex = 0; else menuGrpIndex = 2;
                break;
                case "RO":
                    if(isInoutGrp) menuGrpIndex = 1; else menuGrpIndex = 3;
                break;
                default:
                    if(isInoutGrp) menuGrpIndex = 2; else menuGrpIndex = 4;
            }

            // A column constraint is added only on a slot's first item, so the constraint count
            // equals the number of slots in use.
            if(cols[menuGrpIndex] == false) {
                ColumnConstraints columnConstraint = new ColumnConstraints(50, Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
                columnConstraint.setHgrow(Priority.SOMETIMES);
                grpMenu.getColumnConstraints().add(columnConstraint);

                cols[menuGrpIndex] = true;
            }

            ++rows[menuGrpIndex];
            // A row constraint is added only when a group reaches a row index no group has used
            // yet. For LI, LI, LO: the first LI takes row 0 (one row added), the second LI takes
            // row 1 (a second row added), and LO takes row 0 with nothing added.
            if(maxRow <= rows[menuGrpIndex]) {
                RowConstraints rowConstraint = new RowConstraints(30, Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
                rowConstraint.setVgrow(Priority.SOMETIMES);
                grpMenu.getRowConstraints().add(rowConstraint);
                ++maxRow;
            }

            // The column is the group slot for now; it is narrowed once all groups are known.
            GridPane.setConstraints(button, menuGrpIndex, rows[menuGrpIndex]);
            grpMenu.getChildren().add(button);

            menuButtons.add(button);
        }

        // Slots of groups with no item are passed over, whatever order the groups come in. For
        // example, with only "LO" and "RO" items, LO gets column 0 and RO gets column 1, not 1 and 3.
        for(Button button : menuButtons) {
            int col = 0;
            for(int i = 0; i < GridPane.getColumnIndex(button); i++) if(cols[i]) ++col;
            GridPane.setColumnIndex(button, col);
        }

        // Handlers are installed before the single-program check below, because fire() relies on
        // them.
        setInitButtons(menuButtons);

        // 메뉴가 하나일 경우 바로 실행
        if(menuButtons.size() == 1) {
            // A window keyed by the program ID, found with the "btn" prefix removed, is reused and
            // shown. Otherwise fire() runs the action handler just installed, which opens the
            // program.
            Button directExecProgram = menuButtons.get(0);

            // 이미 창이 생성되어 있다면 해당 창 표시
            ChildWindow window = WindowManager.getInstance().getWindow(directExecProgram.getId().replace("btn", ""));
            if(window == null) {
                directExecProgram.fire();
            } else {
                window.show();
            }

        }
    }

    public void setInitButtons(List<Button> buttons) {
        // One handler is shared by all buttons; the event source tells which program to open.
        EventHandler<ActionEvent> event =
        new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e)
            {
                showProgram((Button)e.getSource());
            }
        };

        for(Button button : buttons) {
            button.setOnAction(event);
        }
    }

    public void setVisibleProgramMenu(boolean visible) {
        vbxMenu.setVisible(visible);
    }

    public void showProgram(Button target) {
        // The program ID is recovered by removing "btn" from the button ID. The program's MENU_ID
        // is passed on as P_RESOURCE_ID.
        Map<String, Object> rowData = OblafenApp.getProgramInfo(target.getId().replace("btn", ""));
        OblafenApp.showProgram(OblafenApp.toMap(
            OblafenApp.toEntry("P_PROGRAM_ID", rowData.get("PROGRAM_ID")),
            OblafenApp.toEntry("P_PROGRAM_NM", rowData.get("PROGRAM_NM")),
            OblafenApp.toEntry("P_RESOURCE_ID", rowData.get("MENU_ID"))
        ));
    }

    public void showChangeUserPwdPopup() {
        // The popup loads from the "framework" prefix; onWindowResult reacts when a window of type
        // ChangeUserPwdPopup reports a result.
        OblafenApp.showPopupProgram(OblafenApp.toMap(
            OblafenApp.toEntry("P_PROGRAM_ID", "ChangeUserPwdPopup"),
            OblafenApp.toEntry("P_PROGRAM_NM", "사용자 비밀번호 변경"),
            OblafenApp.toEntry("P_URL_PREFIX", "framework")
        ));
    }

    public void onWindowResult(String windowType, String resultType, Map<String, Object> resultData) {
        logger.debug("onWindowResult: "+windowType+", "+resultType+", "+(resultData == null ? "null" : resultData.toString()));

        // A logout is scheduled only for the password popup, and only when CHANGE_PWD_YN or
        // ERROR_CHANGE_PWD_YN in the user info is "Y". resultType and resultData are only logged.
        if("ChangeUserPwdPopup".equals(windowType) && ("Y".equals(OblafenApp.getUserInfo("CHANGE_PWD_YN")) || "Y".equals(OblafenApp.getUserInfo("ERROR_CHANGE_PWD_YN")))) {
            // The logout runs after the delay read from the TIMEOUT_SHOW_PROGRAM global property
            // rather than immediately.
            OblafenApp.delayRunSafe(new Runnable() {
                @Override
                public void run() {
                    setLogout();
                }
            }, GlobalProperties.getInteger("TIMEOUT_SHOW_PROGRAM"));
        }
    }
}
