/*
 * Runs a barcode-driven outbound inspection screen. A scanned slip, TD label or invoice number
 * opens either one order (keyed by outbound number) or a total batch (keyed by outbound batch),
 * and the master grid fills from the server. Item scans or numpad keys then raise each row's
 * INSPECT_QTY until boxes are saved or completed and the inspection is confirmed. Every key in the
 * scan field passes through edtScanOnKeyEventFilter, which sorts the text by length, dash count
 * and prefix and hands it to onScanOrder, onScanFnButton, onScanNumpadKey or onScanItem. The last*
 * fields hold the open order's keys and flags: onClear resets them, onScanOrder or the slip list
 * result sets them, and onInquiry, grdMasterOnScroll and the save, confirm and print methods read
 * them. Work that ends a step runs through delayRunSafe and usually finishes with onReinquiry.
 */
package oblafen.views;

import static oblafen.framework.support.OblafenApp.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import oblafen.framework.config.GlobalProperties;
import oblafen.framework.controls.grid.GridColumn;
import oblafen.framework.controls.grid.GridDataSet;
import oblafen.framework.controls.window.ChildWindowEvent;
import oblafen.framework.support.CctvManager;
import oblafen.framework.support.ConfigurationManager;
import oblafen.framework.support.OblafenApp;
import oblafen.framework.support.OblafenControllerSupport;
import oblafen.framework.support.PrintManager;
import oblafen.framework.vo.ResultVo;

import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCAN_LOM03010E0Controller extends OblafenControllerSupport {
    private static final Logger logger = LoggerFactory.getLogger(SCAN_LOM03010E0Controller.class);

    @FXML private AnchorPane acpRoot;
    @FXML private GridPane grpCondition;
    @FXML private ComboBox<String> cboQCenterCd;
    @FXML private TableView<Map<String, Object>> grdMaster;
    /**
     * Wraps grdMaster; each row is a map keyed by column names. A row whose CRUD is "U" holds
     * scanned quantity (INSPECT_QTY) that onSave has not yet sent, and the close request, box
     * manage and total-mode one-item checks all search for that marker. Rows are only appended,
     * after onClear has emptied the set.
     */
    private GridDataSet gdsMaster;
    @FXML private TableView<Map<String, Object>> grdDetail;
    /**
     * Wraps grdDetail and holds the serial rows of the current box (ITEM_SERIAL, SERIAL_DATA_DIV,
     * CONFIRM_QTY, CRUD). It is filled by the RS_DETAIL query in onInquiry or replaced by the
     * serial popup's SERIAL_INFO. onSave and onSerialManage read it through the getRowCount(true)
     * and getRow(row, true) variants.
     */
    private GridDataSet gdsDetail;
    @FXML private Label btnInspectionInfo;
    @FXML private VBox vbxInspectionInfo;
    @FXML private TextField edtScan;
    @FXML private Label lblOrderType;
    @FXML private HBox hbxScanDiv;
    @FXML private RadioButton rgbScanDiv1;
    @FXML private RadioButton rgbScanDiv2;
    @FXML private VBox vbxOrderInfo;
    @FXML private Label lblOrderInfo;
    @FXML private GridPane grpOrderInfo;
    @FXML private Label lblBuCd;
    @FXML private Label lblBuNm;
    @FXML private Label lblCarDivD;
    @FXML private Label lblCarrierNm;
    @FXML private Label lblOrdererNm;
    @FXML private Label lblShipperNm;
    @FXML private Label lblBuDate;
    @FXML private Label lblBuNo;
    @FXML private Label lblOutboundDate;
    @FXML private Label lblOutboundNo;
    @FXML private Label lblMallMsg;
    @FXML private Label lblOrdererMsg;
    @FXML private Label lblBoxSizeNm;
    @FXML private Label lblRemark1;
    @FXML private VBox vbxBoxInfo;
    @FXML private Label lblBoxNo;
    @FXML private VBox vbxItemInfo;
    @FXML private GridPane grpItemInfo;
    @FXML private Label lblItemInfo;
    @FXML private Label lblItemCd;
    @FXML private Label lblItemNm;
    @FXML private Label lblItemSpec;
    @FXML private Label lblItemState;
    @FXML private Label lblItemLot;
    @FXML private Label lblQtyInBox;
    @FXML private Label lblEntryQty;
    @FXML private Label lblConfirmQty;
    @FXML private Label lblRemainQty;
    @FXML private Label lblInspectQty;
    @FXML private ProgressBar pbInspectRate;
    @FXML private Label lblInspectRate;
    @FXML private Label btnSerialManage;
    @FXML private Label btnBoxSave;
    @FXML private Label btnBoxComplete;
    @FXML private Label btnBoxManage;
    @FXML private Label btnFWScanConfirm;
    @FXML private Label btnBWScanConfirm;
    @FXML private Label btnShortageRework;
    @FXML private Label btnInit;
    @FXML private Label btnShowOutList;

    /**
     * Listener on the scene height, created at most once by addSceneHeightChangeListener; the null
     * check there keeps repeated onShown calls from registering a second copy.
     */
    private ChangeListener<Number> sceneHeightChangeListener;
    /**
     * Number of grpOrderInfo rows shown when the scene is taller than 702. It is also the starting
     * value of orderInfoVisibleRows and the count at which setOrderInfoTooltip drops its tooltip.
     */
    private final int ORDER_INFO_MAX_ROWS = 8;
    private final int ORDER_TYPE_ORDER = 1;             // 주문(O)
    private final int ORDER_TYPE_TOTAL = 2;             // 일괄(T)
    /**
     * Sent as P_INOUT_GRP when an unrecognised scan is looked up as an invoice number in
     * edtScanOnKeyEventFilter.
     */
    private final String INOUT_GRP_B2C = "DM";
    /**
     * lastScanDiv records how the open order was reached: a slip barcode (default), a TD label, or
     * an invoice number that the server resolved. Only onSave reads it, to skip label printing for
     * an invoice-number scan on box 1 of a car-division "2" order.
     */
    private final int SCAN_DIV_DEFAULT = 0;             // 기본
    private final int SCAN_DIV_TDAS = 1;                // TDAS
    private final int SCAN_DIV_WBNO = 2;                // 송장번호
    /**
     * Separator inside scanned barcodes. Slip barcodes must contain exactly three of it and
     * function barcodes exactly one. onScanOrder splits on it to get center, BU, date and number.
     */
    private final String BARCD_DATA_DIV = "-";          // DataDivider
    /**
     * Box number assumed when a row has no BOX_NO. It is also the box number used in the label key
     * printed after a completed TD label lookup.
     */
    private final int C_DEF_BOX_NO = 1;
    /**
     * Shared empty row passed to setOrderInfoValue and setItemInfoValue to blank their labels.
     * Those methods only read from it, and it must stay empty, or a cleared screen would show its
     * values.
     */
    private final Map<String, Object> EMPTY_ROW_DATA = new HashMap<>();
    /**
     * Last key pressed in the scan field. A press of a different key clears lastHandlingKeyEvent,
     * so the new key can be acted on.
     */
    private KeyCode lastKeyCode = KeyCode.UNDEFINED;
    /**
     * True from the handled KEY_PRESSED of Enter, Tab or numpad + - / until its KEY_RELEASED.
     * While it is set, further presses of the same key and all KEY_TYPED events are consumed, so a
     * held key runs its action once and its character never reaches the field.
     */
    private boolean lastHandlingKeyEvent = false;
    /**
     * Set when the slip list popup returns an order with DAS_BATCH_YN "Y"; after a successful
     * inspection confirm, onFWScanConfirm then reopens the slip list. onScanOrder clears it, so a
     * directly scanned slip does not reopen the list.
     */
    private boolean openedDasPopUp = false;
    /**
     * Font size currently written to lblBoxNo's inline style. It starts at 0, so the first
     * adjustBoxNoFontSize call always applies a size.
     */
    private int boxNoFontSize = 0;
    /**
     * Rows of grpOrderInfo currently visible: 1 to 5 or ORDER_INFO_MAX_ROWS. The scene height
     * listener compares its new count against this value and adds or removes grid row constraints
     * by the difference.
     */
    private int orderInfoVisibleRows = ORDER_INFO_MAX_ROWS;
    // 정책 설정 정보
    private Map<String, Object> policyValInfo = new HashMap<>();
    // 프로그램 레포트 정보
    private Map<String, Object> programReportInfo = null;
    // 오더 오픈 여부
    private BooleanProperty openedOrder = new SimpleBooleanProperty(false);
    // 라스트 정보
    private String lastCenterCd = null;
    /**
     * The last* fields sit next to policyValInfo (policy code to value), programReportInfo (report
     * code to report info map) and openedOrder, which turns true once a master query returns rows.
     * onScanOrder or the slip list result fills the keys, onInquiry and grdMasterOnScroll update
     * the flags from returned rows, and onClear resets them. lastBuCd also scopes the policy
     * lookup, which sends "%" while it is null, and the report lookup.
     */
    private String lastBuCd = null;
    private String lastOutboundDate = null;
    /**
     * lastPopOutboundDate and lastPopOutboundBatch remember what was last chosen in the slip list
     * popup, and onShowOutList hands them back to it. onClear(0) resets the batch but keeps this
     * date.
     */
    private String lastPopOutboundDate = null;
    private String lastOutboundNo = null;
    private String lastOutboundBatch = null;
    private String lastPopOutboundBatch = null;
    private String lastCarrierCd = null;
    private String lastBrandCd = null;
    private String lastItemCd = null;
    private String lastItemState = null;
    private String lastItemLot = null;
    private String lastSerialItemDiv = null;
    /**
     * Y/N flags of the open order, each starting at "N". The checks use "Y".equals or "N".equals,
     * so a null left by setItemInfoValue for a row without that column matches neither.
     */
    private String lastInspectYn = "N";
    private String lastCancelYn = "N";
    private String lastShortageYn = "N";
    /**
     * Set to "Y" only by a new slip scan or a slip list selection. Every onClear resets it to "N",
     * including the onClear(1) in onReinquiry. As a result, only the onInquiry that directly
     * follows the scan sends CCTV start data and does the LO621 printing.
     */
    private String lastFirstYn = "N";
    private int lastScanDiv = SCAN_DIV_DEFAULT;
    /**
     * 0 until the first onClear(0) or order scan sets a real order type.
     */
    private int lastOrderType = 0;
    private String lastCarDivAttr01Cd = null;
    private String lastWbFormDiv = null;
    private String lastShipRcpNo = null;
    private String lastHdcDiv = null;
    private String lastHdcCustCd = null;
    private String lastNextShelfNo = null;
    private String lastDasBatchYn = null;
    /**
     * Totals over all master rows: entry, already confirmed, scanned but unsaved (inspect), and
     * remaining quantities. setCalcSummary rebuilds them, and setCalcSummary(int) shifts the
     * inspect and remaining sums by a delta. In order mode a lastSumRemainQty of 0 triggers
     * automatic box completion and is required by onFWScanConfirm.
     */
    private int lastSumEntryQty = 0;
    private int lastSumConfirmQty = 0;
    private int lastSumInspectQty = 0;
    private int lastSumRemainQty = 0;
    // 기타
    private boolean policy621Done = false;
    /**
     * policy621Done (just above) is set by the TD label lookup when the server reports
     * O_COMPLETE_YN "Y", and onInquiry clears it once it has printed for it. saveDone turns true
     * only after callLOScanBoxSave succeeds; while it is false, onSave's follow-up runnable does
     * nothing.
     */
    private boolean saveDone = false;
    /**
     * When true at the end of a successful box save, the follow-up runnable runs onFWScanConfirm
     * and resets it. The automatic completion paths (numpad, item scan, serial popup) set it just
     * before onBoxComplete. Each of those paths first sets it false, so an earlier value cannot
     * carry over.
     */
    private boolean doScanConfirm = false;

    @Override
    public void onInitialize(FXMLLoader fxmlLoader, Parent root) throws Exception {
        super.onInitialize(fxmlLoader, root);
    }

    // 프로그램 보여질 때
    public void onShown(ChildWindowEvent event) {
        // By the time the window is shown, acpRoot belongs to a scene, which
        // addSceneHeightChangeListener needs for acpRoot.getScene(). Focus then goes to the scan
        // field so the first barcode lands there.
        logger.debug(logger.getName() + " shown...");

        // OrderInfo 창 높이 변경 감지
        addSceneHeightChangeListener();

        // 포커스 설정
        setScanFocus();
    }

    // 닫기 요청됨
    @Override
    public void onCloseRequest(ChildWindowEvent event) {
        logger.debug(logger.getName() + " close request...");

        // 검수 작업 중이면 닫기 전 경고
        if (isWorking() && gdsMaster.searchVal(toMap(toEntry("searchKey", new String[] { "CRUD" }), toEntry("searchVal", new Object[] { "U" }))) > -1) {
            // The question is asked only when an order is being worked and at least one master row
            // has CRUD "U", that is, scanned quantity not yet saved. Any answer other than YES
            // consumes the event and returns focus to the scan field. Closing with nothing unsaved
            // proceeds without asking.
            if (confirm("검수 중인 데이터가 있습니다. 종료하시겠습니까?") != ButtonType.YES) {
                setScanFocus();
                event.consume();
            }
        }
    }

    // 닫혀질 때
    public void onClose(ChildWindowEvent event) {
        // OrderInfo 창 높이 변경 감지 제거
        removeSceneHeightChangeListener();
    }

    // 창 활성화 될 때
    @Override
    public void onWindowActivate() {
        // Each activation, for example after a popup closes, puts focus back on the scan field so
        // the scanner keeps feeding it.
        logger.debug(logger.getName() + " activate...");

        // 포커스 설정
        setScanFocus();
    }

    // Fn 키 누를 때
    @Override
    public void onWindowKeyReleased(KeyEvent event) {
        // Maps function keys to on-screen buttons: F1 init, F2 slip list, F5 box save, F6 serial,
        // F7 box manage, F8 box complete, F9 confirm, F10 cancel confirm, F11 shortage rework. Any
        // other key leaves fnButton null and nothing happens.
        Label fnButton = null;

        if (KeyCode.F1.equals(event.getCode())) {
            // 초기화
            fnButton = btnInit;
        } else if (KeyCode.F2.equals(event.getCode())) {
            // 전표조회 버튼
            fnButton = btnShowOutList;
        } else if (KeyCode.F5.equals(event.getCode())) {
            // 박스 저장 버튼
            fnButton = btnBoxSave;
        } else if (KeyCode.F6.equals(event.getCode())) {
            // 시리얼 버튼
            fnButton = btnSerialManage;
        } else if (KeyCode.F7.equals(event.getCode())) {
            // 박스 관리 버튼
            fnButton = btnBoxManage;
        } else if (KeyCode.F8.equals(event.getCode())) {
            // 박스 완료 버튼
            fnButton = btnBoxComplete;
        } else if (KeyCode.F9.equals(event.getCode())) {
            // 검수완료 버튼
            doScanConfirm = true;
            // doScanConfirm is raised before the click. The button's own click handler sets it
            // again and lowers it after onFWScanConfirm returns.
            fnButton = btnFWScanConfirm;
        } else if (KeyCode.F10.equals(event.getCode())) {
            // 검수취소 버튼
            fnButton = btnBWScanConfirm;
        } else if (KeyCode.F11.equals(event.getCode())) {
            // 결품재작업 버튼
            fnButton = btnShortageRework;
        }

        if (fnButton == null) {
            return;
        }

        // The synthetic MOUSE_CLICKED is fired only at an enabled button, so a function key obeys
        // the same enable state as a mouse click. The button's setOnMouseClicked handler does the
        // actual work.
        if (!fnButton.isDisable()) {
            // 버튼 클릭 이벤트 호출
            Event.fireEvent(fnButton, new MouseEvent(
                    MouseEvent.MOUSE_CLICKED, 0d, 0d, 0d, 0d, MouseButton.PRIMARY,
                    1, true, true, true, true, true, true, true,
                    true, true, true, null));
        }
    }

    // 컨트롤 초기화 메서드
    public void initializeControls() {
        // The grids are created before anything reads gdsMaster or gdsDetail. Policy values are
        // loaded before the printer check, which reads LO460.
        logger.debug(logger.getName() + " initialize...");

        // 물류센터 콤보박스 설정
        setInit(cboQCenterCd,
                "/SCAN_LOM03010E0/getDataSet.do",
                toMap(
                        toEntry("P_QUERY_ID", "WC.POP_CSUSERCENTER"),
                        toEntry("P_QUERY_PARAMS", toMap(
                                toEntry("P_USER_ID", getUserInfo("USER_ID")),
                                toEntry("P_CENTER_CD", "%")))),
                toMap(
                        toEntry("codeField", "CENTER_CD"),
                        toEntry("nameField", "CENTER_NM")));

        // The value is set before the listener below exists, so this first choice does not trigger
        // a policy reload; the explicit setPolicyValInfo call near the end of this method covers
        // it.
        OblafenApp.setValue(cboQCenterCd, getUserInfo("CENTER_CD"));
        // Listener
        cboQCenterCd.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // 정책 설정 정보 조회
                setPolicyValInfo();

                // 포커스 설정
                setScanFocus();
            }
        });

        // 스캔 구분이 1번이 선택 되면 edtScan.requestFocus() 하기 위해
        EventHandler<ActionEvent> scanDivAction = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // 포커스 설정
                setScanFocus();
            }
        };
        // Only the first scan-division radio gets this handler; the second gets none here.
        rgbScanDiv1.setOnAction(scanDivAction);

        grdMasterInitialize();

        grdDetailInitialize();

        // An event filter sees every key event before the text field handles it. This lets
        // edtScanOnKeyEventFilter consume Enter, Tab and numpad + - / before they edit the text.
        edtScan.addEventFilter(KeyEvent.ANY, new EventHandler<KeyEvent>() {
            public void handle(KeyEvent event) {
                edtScanOnKeyEventFilter(event);
            }
        });

        // Clicking the label toggles the inspection detail panel. Consuming the click keeps it
        // from reaching parent nodes.
        btnInspectionInfo.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                setVisibleInspectionInfo(!vbxInspectionInfo.isVisible());
                event.consume();
            }
        });

        // 276 and 302 are the same caps the scene height listener restores when all
        // ORDER_INFO_MAX_ROWS rows are visible.
        vbxOrderInfo.setMaxHeight(276d);
        vbxItemInfo.setMaxHeight(302d);
        // Each height change of the box number label recomputes its font size from the new height;
        // passing 0 means the size is derived.
        lblBoxNo.heightProperty().addListener(new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                adjustBoxNoFontSize(newValue, 0);
            }
        });

        // While an order is open, the center combo row and the scan-division radios are disabled
        // through binding, so center and mode cannot change mid-order. Because these disable
        // properties are bound, calling setDisable on these two nodes elsewhere would throw.
        grpCondition.disableProperty().bind(openedOrder);
        hbxScanDiv.disableProperty().bind(openedOrder);

        // 전표조회
        btnShowOutList.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                onShowOutList();
                event.consume();
            }
        });

        // 시리얼 관리
        btnSerialManage.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                onSerialManage();
                event.consume();
            }
        });

        // 박스 저장
        btnBoxSave.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                onBoxSave();
                event.consume();
            }
        });

        // 박스 완료
        btnBoxComplete.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                onBoxComplete();
                event.consume();
            }
        });

        // 박스 관리
        btnBoxManage.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                onBoxManage();
                event.consume();
            }
        });

        // 검수완료: 정상
        btnFWScanConfirm.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                // The flag is true only while this handler runs.
                doScanConfirm = true;
                onFWScanConfirm();
                doScanConfirm = false;
                event.consume();
            }
        });

        // 검수취소
        btnBWScanConfirm.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                onBWScanConfirm();
                event.consume();
            }
        });

        // 결품 재작업
        btnShortageRework.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                onShortageRework();
                event.consume();
            }
        });

        // 화면 초기화
        btnInit.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                // The click is consumed first, whatever the dialog outcome. With work in progress,
                // any answer other than YES keeps the order and restores focus.
                event.consume();
                if (isWorking() && confirm("현재 검수 작업 중 입니다.\n\n초기화 하시겠습니까?") != ButtonType.YES) {
                    setScanFocus();
                    return;
                }
                onClear(0);
            }
        });

        // 정책 설정 정보 조회
        setPolicyValInfo();

        // 프린터 사용여부 설정값 체크
        ConfigurationManager cm = ConfigurationManager.getInstance();
        // Each printer type enabled in GlobalProperties needs a configured printer, and the spec
        // printer is required only when policy LO460 is "Y". One missing printer is enough to
        // disable the scan field and the slip list button and show W023.
        if ((GlobalProperties.getBoolean("USE_PRINTER_WB_01_LABEL", false) && isNull(cm.getPrinterWB01Label())) ||
                (GlobalProperties.getBoolean("USE_PRINTER_WB_02_LABEL", false) && isNull(cm.getPrinterWB02Label())) ||
                (GlobalProperties.getBoolean("USE_PRINTER_WB_03_LABEL", false) && isNull(cm.getPrinterWB03Label())) ||
                (GlobalProperties.getBoolean("USE_PRINTER_WB_04_LABEL", false) && isNull(cm.getPrinterWB04Label())) ||
                ("Y".equals(policyValInfo.get("LO460")) && GlobalProperties.getBoolean("USE_PRINTER_LO_SPEC", false) && isNull(ConfigurationManager.getInstance().getPrinterLOSpec()))) {
            edtScan.setDisable(true);
            btnShowOutList.setDisable(true);
            error("자동출력 프린터가 설정되지 않았습니다.\n\n환경설정에서 프린터를 먼저 설정하십시오.[W023]");
        }
    }

    // 클리어 메서드
    public void onClear(int clearType) {
        // clearType 0 is a full reset that also forgets the order keys, order type and scan mode;
        // it is used for a new scan or init. Any other value (onReinquiry passes 1) keeps the
        // keys, so onInquiry can reload the same order.
        if (clearType == 0) {
            lastCenterCd = null;
            lastBuCd = null;
            lastOutboundDate = null;
            lastOutboundNo = null;
            lastOutboundBatch = null;
            lastPopOutboundBatch = null;
            lastOrderType = ORDER_TYPE_ORDER;
            lastScanDiv = SCAN_DIV_DEFAULT;
            lastNextShelfNo = null;
            lastDasBatchYn = null;

            // A full reset restores the layout shown before any scan: scan-division radios shown,
            // total-mode item counts hidden and the ORDERER_NM column hidden.
            setValue(lblOrderType, "-----");
            setVisibleScanDiv(true);

            lblItemInfo.setVisible(false);
            gdsMaster.getColumn("ORDERER_NM").setVisible(false);
            gdsMaster.adjustColumnWidth();
        }

        // Setting openedOrder to false re-enables the bound condition grid and scan-division box.
        openedOrder.set(false);
        lastItemCd = null;
        lastItemState = null;
        lastItemLot = null;
        lastBrandCd = null;
        lastCarrierCd = null;
        lastCarDivAttr01Cd = null;
        lastWbFormDiv = null;
        lastHdcCustCd = null;
        lastHdcDiv = null;
        lastShipRcpNo = null;
        lastSerialItemDiv = null;
        lastInspectYn = "N";
        lastCancelYn = "N";
        lastShortageYn = "N";
        lastFirstYn = "N";
        lastSumEntryQty = 0;
        lastSumConfirmQty = 0;
        lastSumInspectQty = 0;
        lastSumRemainQty = 0;

        gdsMaster.clear();
        gdsDetail.clear();
        // Blanking the order labels with EMPTY_ROW_DATA also nulls the carrier and item fields it
        // copies. It triggers setPolicyValInfo and setProgramReportInfo, so every clear costs two
        // server lookups. setItemInfoValue then sets lastCancelYn and lastShortageYn to null,
        // replacing the "N" assigned above.
        setOrderInfoValue(EMPTY_ROW_DATA);
        setBoxNoStyle("stySummary");
        setValue(lblBoxNo, "검수대기");
        setItemInfoValue(EMPTY_ROW_DATA);
        pbInspectRate.setProgress(0);
        setValue(lblInspectRate, "0 / 0 [ 0%]");
        btnBoxComplete.setDisable(true);
        btnSerialManage.setDisable(true);
        btnBoxSave.setDisable(true);
        btnBoxManage.setDisable(true);
        btnFWScanConfirm.setDisable(true);
        btnBWScanConfirm.setDisable(true);
        btnShortageRework.setDisable(true);
        // All action buttons end disabled and the scan field enabled; onInquiry enables buttons
        // again according to the loaded order's state.
        edtScan.setDisable(false);

        setScanFocus();
    }

    // 조회 메서드
    public void onInquiry() {
        // Loads the open order from the last* keys and sets button and label states. Callers must
        // run onClear first because rows are appended, not replaced. In order mode the first
        // returned row carries the order-level data. In total mode rows belong to different
        // orders, and grdMasterOnScroll takes over for the selected row.
        logger.debug("OrderInfo: " + lastCenterCd + ", " + lastBuCd + ", " + lastOutboundDate + ", "
                + lastOutboundNo + ", " + lastOutboundBatch);

        HttpEntity requestParams;
        ResultVo resultVo;

        if (ORDER_TYPE_ORDER == lastOrderType) {
            // 출고번호 체크
            if (isNull(lastOutboundNo)) {
                error("출고번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오.[W001]");
                setScanFocus();
                return;
            }

            // Order mode needs center, BU, outbound date and outbound number; a missing outbound
            // number has already stopped with W001 above.
            requestParams = toRequestParams(
                    toEntry("P_QUERY_ID", "SCAN_LOM03010E0.RS_MASTER_ORDER"),
                    toEntry("P_QUERY_PARAMS", toMap(
                            toEntry("P_CENTER_CD", lastCenterCd),
                            toEntry("P_BU_CD", lastBuCd),
                            toEntry("P_OUTBOUND_DATE", lastOutboundDate),
                            toEntry("P_OUTBOUND_NO", lastOutboundNo))));
            resultVo = serviceCall("/SCAN_LOM03010E0/getDataSet.do", requestParams);
            if (resultVo.getResultCd() != 0) {
                error(resultVo);
                setScanFocus();
                return;
            }

            List<Map<String, Object>> resultSet = resultVo.getResultSet();
            if (resultSet == null || resultSet.size() == 0) {
                error("존재하지 않는 출고전표입니다. 확인 후 작업하십시오.[W002]");
                setScanFocus();
                return;
            }

            // Rows are appended and openedOrder turns true, which disables the condition controls
            // through their bindings.
            gdsMaster.addAll(resultSet);
            openedOrder.set(true);

            // The first row supplies the order-level values: carrier, HDC and flags.
            // setOrderInfoValue also reloads policies and report info for lastBuCd.
            Map<String, Object> rowData = resultSet.get(0);
            setOrderInfoValue(rowData);
            gdsMaster.select(0);
            setCalcSummary();
            // The flags are read from the first row after setOrderInfoValue, which has already
            // copied CAR_DIV_ATTR01_CD and WB_FORM_DIV.
            lastInspectYn = (String) rowData.get("INSPECT_YN");
            lastCancelYn = (String) rowData.get("CANCEL_YN");
            lastShortageYn = (String) rowData.get("SHORTAGE_YN");
            lastCarDivAttr01Cd = (String) rowData.get("CAR_DIV_ATTR01_CD");
            lastWbFormDiv = (String) rowData.get("WB_FORM_DIV");

            // A cancelled order disables every action. If it was not yet inspected, onOrderCancel
            // reports the cancellation to the server. Returning here skips the detail query and
            // the report-info checks at the end.
            if ("Y".equals(lastCancelYn)) {
                btnSerialManage.setDisable(true);
                btnBoxSave.setDisable(true);
                btnBoxComplete.setDisable(true);
                btnBoxManage.setDisable(true);
                btnFWScanConfirm.setDisable(true);
                btnBWScanConfirm.setDisable(true);
                btnShortageRework.setDisable(true);
                setBoxNoStyle("styError");
                setValue(lblBoxNo, "주문취소");
                error("주문취소된 전표입니다.[W003]");
                if ("N".equals(lastInspectYn)) {
                    // 주문 취소
                    onOrderCancel();
                }
                return;
            } else if ("Y".equals(lastShortageYn)) {
                // A shortage order allows only shortage rework and disables the scan field until
                // the next clear; it also returns before the report checks.
                btnBoxSave.setDisable(true);
                btnSerialManage.setDisable(true);
                btnBoxComplete.setDisable(true);
                btnBoxManage.setDisable(true);
                btnFWScanConfirm.setDisable(true);
                btnBWScanConfirm.setDisable(true);
                btnShortageRework.setDisable(false);
                edtScan.setDisable(true);
                setBoxNoStyle("styError");
                setValue(lblBoxNo, "결품발생");
                error("결품발생된 전표입니다.[W004]");
                return;
            }

            // 첫번 째 조회인 경우 CCTV Start 정보 전송
            // 송장 출력 (첫번 째 조회이고, "검수대기", LO621이면)
            if ("Y".equals(lastFirstYn)) {
                // On the first inquiry after a scan, CCTV start data is sent unless the order is
                // already inspected; a TD label lookup that reported completion (policy621Done)
                // sends it anyway. With LO621 "1" and that completion, box 1's labels and the spec
                // print and CCTV end data go out at once. The flag is then cleared so later
                // reloads do not print again.
                if (!"Y".equals(lastInspectYn) || policy621Done) {
                    sendCCTVStartInfo(rowData);

                    if ("1".equals(policyValInfo.get("LO621")) && policy621Done) {
                        List<String> printSetLabel = new ArrayList<String>();
                        List<String> printSetSpec = new ArrayList<String>();
                        // Label print keys have the form date;outbound no;box no, which
                        // onPrintDomesticWBLabel splits on ";" for its print-count update. Here
                        // the box is C_DEF_BOX_NO.
                        printSetLabel.add(lastOutboundDate + ";" + lastOutboundNo + ";" + C_DEF_BOX_NO);
                        onPrintDomesticWBLabel(printSetLabel);
                        onPrintOverseasWBLabel(printSetLabel);
                        printSetSpec.add(lastOutboundNo);
                        onPrintLOSpec(printSetSpec);

                        //CCTV End 정보 전송
                        sendCCTVEndInfo();
                        policy621Done = false;
                    }
                }
            }

            // BOX_NO defaults to C_DEF_BOX_NO when absent. For an inspected order the label shows
            // BOX_NO minus one; for example, BOX_NO 4 shows [3].
            int boxNo = toInt(rowData.get("BOX_NO"), C_DEF_BOX_NO);
            // An inspected order allows only box management and inspection cancel.
            if ("Y".equals(lastInspectYn)) {
                btnBoxSave.setDisable(true);
                btnSerialManage.setDisable(true);
                btnBoxComplete.setDisable(true);
                btnBoxManage.setDisable(false);
                btnFWScanConfirm.setDisable(true);
                btnBWScanConfirm.setDisable(false);
                btnShortageRework.setDisable(true);
                setBoxNoStyle("stySpecial");
                setValue(lblBoxNo, "검수완료[" + (boxNo - 1) + "]");
                return;
            }

            // 박스 상세내역 조회
            requestParams = toRequestParams(
                    toEntry("P_QUERY_ID", "SCAN_LOM03010E0.RS_DETAIL"),
                    toEntry("P_QUERY_PARAMS", toMap(
                            toEntry("P_CENTER_CD", lastCenterCd),
                            toEntry("P_BU_CD", lastBuCd),
                            toEntry("P_OUTBOUND_DATE", lastOutboundDate),
                            toEntry("P_OUTBOUND_NO", lastOutboundNo),
                            toEntry("P_BOX_NO", boxNo))));
            // The detail query loads serial rows for the current box only. A failure returns with
            // the master already loaded, before the button states below are set.
            resultVo = serviceCall("/SCAN_LOM03010E0/getDataSet.do", requestParams);
            if (resultVo.getResultCd() != 0) {
                error(resultVo);
                return;
            }

            List<Map<String, Object>> resultDetailSet = resultVo.getResultSet();
            // An empty or null detail result leaves gdsDetail empty without an error.
            if (resultDetailSet != null && resultDetailSet.size() > 0) {
                gdsDetail.addAll(resultDetailSet);
            }

            // In the open state the label shows the numeric box number, which onSave reads back as
            // the box to save. Box save is off once BOXING_YN is "Y". Shortage rework is on unless
            // SHORTAGE_YN is exactly "N", so a null value enables it.
            setBoxNoStyle(null);
            setValue(lblBoxNo, boxNo);
            btnBoxSave.setDisable("Y".equals(rowData.get("BOXING_YN")));
            btnBoxComplete.setDisable(false);
            btnBoxManage.setDisable(false);
            btnFWScanConfirm.setDisable(false);
            btnBWScanConfirm.setDisable(true);
            btnShortageRework.setDisable("N".equals(rowData.get("SHORTAGE_YN")));
            setScanFocus();
        } else {
            // 출고차수 체크
            if (isNull(lastOutboundBatch)) {
                // Total mode keys on the outbound batch instead of the outbound number. No detail
                // query runs, because the selected row decides the current order.
                error("출고차수를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오.[W005]");
                setScanFocus();
                return;
            }
            requestParams = toRequestParams(
                    toEntry("P_QUERY_ID", "SCAN_LOM03010E0.RS_MASTER_TOTAL"),
                    toEntry("P_QUERY_PARAMS", toMap(
                            toEntry("P_CENTER_CD", lastCenterCd),
                            toEntry("P_BU_CD", lastBuCd),
                            toEntry("P_OUTBOUND_DATE", lastOutboundDate),
                            toEntry("P_OUTBOUND_BATCH", lastOutboundBatch))));
            resultVo = serviceCall("/SCAN_LOM03010E0/getDataSet.do", requestParams);
            if (resultVo.getResultCd() != 0) {
                error(resultVo);
                setScanFocus();
                return;
            }

            List<Map<String, Object>> resultSet = resultVo.getResultSet();
            if (resultSet == null || resultSet.size() == 0) {
                error("존재하지 않는 출고차수입니다. 확인 후 작업하십시오.[W006]");
                setScanFocus();
                return;
            }

            gdsMaster.addAll(resultSet);
            openedOrder.set(true);

            // Row 0 is selected and all rows are summed. The serial button follows
            // lastSerialItemDiv as last set from a row.
            gdsMaster.select(0);
            setCalcSummary();
            btnSerialManage.setDisable(!"1".equals(nullTo(lastSerialItemDiv, "")));
            setScanFocus();
        }

        // Reached by the order-mode open state and by total mode. Policies and report info are
        // reloaded. Both label reports must exist, and the spec report too when LO460 is "Y". A
        // missing one shows W034, W036 or W042 but leaves the order open.
        setPolicyValInfo();
        setProgramReportInfo();

        if (programReportInfo.get("LABEL_LOM06") == null) {
            error("택배송장 레포트 정보가 존재하지 않습니다.\n\nWMS에서 프로그램 레포트 정보를 먼저 설정하십시오.[W034]");
            setScanFocus();
            return;
        } else if (programReportInfo.get("LABEL_LOM04") == null) {
            error("택배송장 레포트 정보가 존재하지 않습니다.\n\nWMS에서 프로그램 레포트 정보를 먼저 설정하십시오.[W036]");
            setScanFocus();
            return;
        } else if ("Y".equals(policyValInfo.get("LO460")) && programReportInfo.get("SPEC_LOM01") == null) {
            error("거래명세서 레포트 정보가 존재하지 않습니다.\n\nWMS에서 프로그램 레포트 정보를 먼저 설정하십시오.[W042]");
            setScanFocus();
            return;
        }
    }

    // 재조회 메서드
    public void onReinquiry() {
        // Reloads the open order while keeping the user's place. The selected row's OUTBOUND_NO,
        // BRAND_CD and ITEM_CD are captured before onClear(1) empties the grid. After onInquiry,
        // the row with the same three values is selected again. With no selection it simply
        // reloads.
        Map<String, Object> rowData = gdsMaster.getSelectedItem();
        if (rowData == null) {
            // 선택된 데이터가 없으면 바로 재조회
            onClear(1);
            onInquiry();
            return;
        }

        String[] lastKeys = new String[] { "OUTBOUND_NO", "BRAND_CD", "ITEM_CD" };
        Object[] lastVals = new Object[] { rowData.get("OUTBOUND_NO"), rowData.get("BRAND_CD"), rowData.get("ITEM_CD") };

        onClear(1);
        onInquiry();

        // 재조회 후 라스트 데이터 자동 선택
        int searchIndex = gdsMaster.searchVal(toMap(
                toEntry("searchKey", lastKeys),
                toEntry("searchVal", lastVals)));
        // If no row matches, for instance because the reload returned nothing, the default
        // selection made by onInquiry stays.
        if (searchIndex > -1) {
            gdsMaster.select(searchIndex);
        }
    }

    /**
     * saveType 1 is box save (P_COMPLETE_YN "N") and 2 is box complete ("Y"). The order-open and
     * row checks run at once. The rest runs in the first runnable handed to delayRunSafe, behind a
     * progress dialog. The second runnable hides the dialog and, after a successful save, runs a
     * pending inspection confirm and reloads.
     */
    public void onSave(int saveType) {
        if (!openedOrder.get()) {
            setScanFocus();
            return;
        }

        int rowCount = gdsMaster.getRowCount();
        if (rowCount == 0) {
            setScanFocus();
            return;
        }

        String saveTypeName = saveType == 1 ? "박스저장" : "박스완료";
        showProgressDialog(saveTypeName + " 처리 중 입니다. 잠시만 기다리십시오.");
        delayRunSafe(new Runnable() {
            public void run() {
                if (isNull(lastOutboundNo)) {
                    error("출고번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오.[W007]");
                    hideProgressDialog();
                    setScanFocus();
                    return;
                }

                // The box number is read back from lblBoxNo, which onInquiry and grdMasterOnScroll
                // set to the numeric BOX_NO in the open state.
                String lastBoxNo = getValue(lblBoxNo);
                if (isNull(lastBoxNo)) {
                    error("박스번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오.[W008]");
                    hideProgressDialog();
                    setScanFocus();
                    return;
                }

                // Reset before any check, so a rejected or failed save leaves the follow-up
                // runnable inactive.
                saveDone = false;
                List<Map<String, Object>> saveSet = new ArrayList<>();
                List<Map<String, Object>> saveDetailSet = new ArrayList<>();

                if (lastOrderType == ORDER_TYPE_ORDER) {
                    // In order mode, box complete needs some unsaved scanned quantity across the
                    // whole order (lastSumInspectQty above 0). Box save is checked later, through
                    // an empty saveSet.
                    if (saveType == 2 && lastSumInspectQty == 0) {
                        error("검수 후 " + saveTypeName + " 처리하십시오.[W009]");
                        hideProgressDialog();
                        setScanFocus();
                        return;
                    }

                    // Every row marked CRUD "U" is sent. Each carries its scanned INSPECT_QTY as
                    // P_CONFIRM_QTY, with P_SAVE_TYPE "I".
                    for (int row = 0; row < rowCount; row++) {
                        Map<String, Object> rowData = gdsMaster.getRow(row);
                        if ("U".equals(rowData.get("CRUD"))) {
                            Map<String, Object> saveData = new HashMap<String, Object>();
                            saveData.put("P_CENTER_CD", rowData.get("CENTER_CD"));
                            saveData.put("P_BU_CD", rowData.get("BU_CD"));
                            saveData.put("P_OUTBOUND_DATE", rowData.get("OUTBOUND_DATE"));
                            saveData.put("P_OUTBOUND_NO", rowData.get("OUTBOUND_NO"));
                            saveData.put("P_BOX_NO", rowData.get("BOX_NO"));
                            saveData.put("P_BRAND_CD", rowData.get("BRAND_CD"));
                            saveData.put("P_ITEM_CD", rowData.get("ITEM_CD"));
                            saveData.put("P_ITEM_STATE", rowData.get("ITEM_STATE"));
                            saveData.put("P_ITEM_LOT", rowData.get("ITEM_LOT"));
                            saveData.put("P_CONFIRM_QTY", rowData.get("INSPECT_QTY"));
                            saveData.put("P_SAVE_TYPE", "I");
                            saveSet.add(saveData);
                        }
                    }

                    // All serial rows of the box except those marked "D" go into P_DS_SUB,
                    // together with the current user id.
                    int rowDetailCount = gdsDetail.getRowCount(true);
                    for (int row = 0; row < rowDetailCount; row++) {
                        Map<String, Object> rowData = gdsDetail.getRow(row, true);
                        if (!"D".equals(rowData.get("CRUD"))) {
                            Map<String, Object> saveDetailData = new HashMap<String, Object>();
                            saveDetailData.put("P_CENTER_CD", rowData.get("CENTER_CD"));
                            saveDetailData.put("P_BU_CD", rowData.get("BU_CD"));
                            saveDetailData.put("P_OUTBOUND_DATE", rowData.get("OUTBOUND_DATE"));
                            saveDetailData.put("P_OUTBOUND_NO", rowData.get("OUTBOUND_NO"));
                            saveDetailData.put("P_BOX_NO", rowData.get("BOX_NO"));
                            saveDetailData.put("P_ITEM_SERIAL", rowData.get("ITEM_SERIAL"));
                            saveDetailData.put("P_SERIAL_DATA_DIV", rowData.get("SERIAL_DATA_DIV"));
                            saveDetailData.put("P_BRAND_CD", rowData.get("BRAND_CD"));
                            saveDetailData.put("P_ITEM_CD", rowData.get("ITEM_CD"));
                            saveDetailData.put("P_CONFIRM_QTY", rowData.get("CONFIRM_QTY"));
                            saveDetailData.put("P_USER_ID", getUserInfo("USER_ID"));
                            saveDetailSet.add(saveDetailData);
                        }
                    }
                } else {
                    // Total mode saves only the selected row, since each row there is a separate
                    // order.
                    Map<String, Object> rowData = gdsMaster.getSelectedItem();
                    if (rowData == null) {
                        error("처리할 상품 선택 후 " + saveTypeName + " 처리하십시오.[W010]");
                        hideProgressDialog();
                        setScanFocus();
                        return;
                    }

                    int inspectQty = toInt(rowData.get("INSPECT_QTY"));
                    // saveSet is still empty at this point, so for both save types this rejects a
                    // selected row with no scanned quantity.
                    if (inspectQty == 0 && saveSet.size() == 0) {
                        error("검수 후 " + saveTypeName + " 처리하십시오.[W011]");
                        hideProgressDialog();
                        setScanFocus();
                        return;
                    }

                    // A row without CRUD "U" adds nothing to saveSet; for box save that ends in
                    // W012 below.
                    if ("U".equals(rowData.get("CRUD"))) {
                        Map<String, Object> saveData = new HashMap<String, Object>();
                        saveData.put("P_CENTER_CD", rowData.get("CENTER_CD"));
                        saveData.put("P_BU_CD", rowData.get("BU_CD"));
                        saveData.put("P_OUTBOUND_DATE", rowData.get("OUTBOUND_DATE"));
                        saveData.put("P_OUTBOUND_NO", rowData.get("OUTBOUND_NO"));
                        saveData.put("P_BOX_NO", rowData.get("BOX_NO"));
                        saveData.put("P_BRAND_CD", rowData.get("BRAND_CD"));
                        saveData.put("P_ITEM_CD", rowData.get("ITEM_CD"));
                        saveData.put("P_ITEM_STATE", rowData.get("ITEM_STATE"));
                        saveData.put("P_ITEM_LOT", rowData.get("ITEM_LOT"));
                        saveData.put("P_CONFIRM_QTY", inspectQty);
                        saveData.put("P_SAVE_TYPE", "I");
                        saveSet.add(saveData);
                    }

                    int rowDetailCount = gdsDetail.getRowCount(true);
                    for (int row = 0; row < rowDetailCount; row++) {
                        rowData = gdsDetail.getRow(row, true);
                        if (!"D".equals(rowData.get("CRUD"))) {
                            Map<String, Object> saveDetailData = new HashMap<String, Object>();
                            saveDetailData.put("P_CENTER_CD", rowData.get("CENTER_CD"));
                            saveDetailData.put("P_BU_CD", rowData.get("BU_CD"));
                            saveDetailData.put("P_OUTBOUND_DATE", rowData.get("OUTBOUND_DATE"));
                            saveDetailData.put("P_OUTBOUND_NO", rowData.get("OUTBOUND_NO"));
                            saveDetailData.put("P_BOX_NO", rowData.get("BOX_NO"));
                            saveDetailData.put("P_ITEM_SERIAL", rowData.get("ITEM_SERIAL"));
                            saveDetailData.put("P_SERIAL_DATA_DIV", rowData.get("SERIAL_DATA_DIV"));
                            saveDetailData.put("P_BRAND_CD", rowData.get("BRAND_CD"));
                            saveDetailData.put("P_ITEM_CD", rowData.get("ITEM_CD"));
                            saveDetailData.put("P_CONFIRM_QTY", rowData.get("CONFIRM_QTY"));
                            saveDetailData.put("P_USER_ID", getUserInfo("USER_ID"));
                            saveDetailSet.add(saveDetailData);
                        }
                    }
                }

                // Box save requires at least one changed row. Box complete may continue, since its
                // own checks already ran.
                if (saveType == 1 && saveSet.size() == 0) {
                    error("검수 후 " + saveTypeName + " 처리하십시오.[W012]");
                    hideProgressDialog();
                    setScanFocus();
                    return;
                }

                // P_DS_MASTER carries the order keys, box number, carrier and HDC values from the
                // last* fields. P_DS_DETAIL carries the item quantities and P_DS_SUB the serials,
                // with P_SAVE_TYPE "T2" for the whole request.
                HttpEntity requestParams = toRequestParams(
                        toEntry("P_DS_MASTER", toMap(
                                toEntry("P_CENTER_CD", lastCenterCd),
                                toEntry("P_BU_CD", lastBuCd),
                                toEntry("P_OUTBOUND_DATE", lastOutboundDate),
                                toEntry("P_OUTBOUND_NO", lastOutboundNo),
                                toEntry("P_BOX_NO", lastBoxNo),
                                toEntry("P_CARRIER_CD", lastCarrierCd),
                                toEntry("P_HDC_CUST_CD", lastHdcCustCd),
                                toEntry("P_HDC_DIV", lastHdcDiv),
                                toEntry("P_USER_ID", getUserInfo("USER_ID")))),
                        toEntry("P_DS_DETAIL", saveSet),
                        toEntry("P_DS_SUB", saveDetailSet),
                        toEntry("P_COMPLETE_YN", saveType == 1 ? "N" : "Y"),
                        toEntry("P_ORDER_TYPE", lastOrderType),
                        toEntry("P_SAVE_TYPE", "T2"));
                // A non-zero result code hides the progress dialog and stops with saveDone still
                // false.
                ResultVo resultVo = serviceCall("/SCAN_LOM03010E0/callLOScanBoxSave.do", requestParams);
                if (resultVo.getResultCd() != 0) {
                    hideProgressDialog();
                    error(resultVo);
                    setScanFocus();
                    return;
                }

                saveDone = true;
                // 박스 완료인 경우 레포트 출력
                if (saveType == 2) {
                    // Labels print only on box complete. They are skipped when the order was
                    // opened by an invoice-number scan, the box is 1 and CAR_DIV_ATTR01_CD is "2";
                    // box 2 of the same order still prints. Each print method applies its own
                    // policy and car-division checks.
                    if (!(lastScanDiv == SCAN_DIV_WBNO && toInt(lastBoxNo) == 1 && "2".equals(lastCarDivAttr01Cd))) {
                        List<String> printSet = new ArrayList<String>();
                        printSet.add(lastOutboundDate + ";" + lastOutboundNo + ";" + lastBoxNo);
                        onPrintDomesticWBLabel(printSet);
                        onPrintOverseasWBLabel(printSet);
                    }
                }

                // 재조회
                onReinquiry();
                setScanFocus();
            }
        }, new Runnable() {
            public void run() {
                hideProgressDialog();
                if (!saveDone) {
                    return;
                }
                // A pending confirm runs only after a successful save, and doScanConfirm is then
                // cleared so later saves do not confirm. The order is reloaded again afterwards.
                if (doScanConfirm && saveDone) {
                    onFWScanConfirm();
                    doScanConfirm = false;
                }
                onReinquiry();
                setScanFocus();
            }
        });
    }

    // 국내송장 출력 메서드
    public void onPrintDomesticWBLabel(List<String> printSet) {
        // Prints domestic waybill labels for entries of the form date;outbound no;box no. It does
        // nothing unless LO630 is "Y" and CAR_DIV_ATTR01_CD is "2". Center, BU and LO450 are
        // copied into final locals before the deferred run, so a clear in the meantime cannot
        // change them.
        if (printSet == null || printSet.size() == 0) {
            return;
        }

        if (!("Y".equals(policyValInfo.get("LO630")))) {
            return;
        }

        // 국내 택배일 경우만
        if (!("2".equals(lastCarDivAttr01Cd))) {
            return;
        }

        showTitleBarMessage("출력 중 입니다...");
        final String centerCd = lastCenterCd;
        final String buCd = lastBuCd;
        final String policyLO450 = (String) policyValInfo.get("LO450");
        delayRunSafe(new Runnable() { public void run() {
            // HDC_DIV C1 or C2 uses report LABEL_LOM06 and printer WB01; B1 or B2 uses LABEL_LOM04
            // and printer WB02. These are the only values that select a report. lastHdcDiv is read
            // when the runnable runs, not copied like the other values.
            String reportCd = null;
            Map<String, Object> reportInfo;

            // HDC 구분에 따라 레포트 지정
            if ("C1".equals(lastHdcDiv) || "C2".equals(lastHdcDiv)) {
                reportCd = "LABEL_LOM06";
            } else if ("B1".equals(lastHdcDiv) || "B2".equals(lastHdcDiv)) {
                reportCd = "LABEL_LOM04";
            }

            // No report info for the chosen code ends with W013 and no print.
            reportInfo = (Map<String, Object>) programReportInfo.get(reportCd);
            if (reportInfo == null) {
                error("택배송장 출력을 위한 레포트 정보가 존재하지 않습니다.\n\nWMS에서 출력 레포트 정보를 설정하십시오.[W013]");
                return;
            }

            Map<String, Object> printParams = new HashMap<String, Object>();
            printParams.put("P_REPORT_FILE", reportInfo.get("REPORT_DOC_URL"));
            printParams.put("P_REPORT_TITLE_NM", reportInfo.get("REPORT_TITLE_NM"));
            printParams.put("P_QUERY_ID", reportInfo.get("REPORT_QUERY_ID"));
            printParams.put("P_QUERY_PARAMS", toMap(
                    toEntry("P_CENTER_CD", centerCd),
                    toEntry("P_BU_CD", buCd),
                    toEntry("P_POLICY_LO450", policyLO450)));
            printParams.put("P_INTERNAL_QUERY_YN", reportInfo.get("INTERNAL_QUERY_YN"));
            // All entries are joined with commas; for example, D;N;1 and D;N;2 become D;N;1,D;N;2.
            // The report query receives them as P_CHECKED_VALUE.
            printParams.put("P_CHECKED_VALUE", String.join(",", printSet));

            // A print call returning false stops before any print count is updated.
            if ("C1".equals(lastHdcDiv) || "C2".equals(lastHdcDiv)) {
                if (!PrintManager.getInstance().printWB01Label(printParams)) {
                    return;
                }
            } else if ("B1".equals(lastHdcDiv) || "B2".equals(lastHdcDiv)) {
                if (!PrintManager.getInstance().printWB02Label(printParams)) {
                    return;
                }
            }
            // 국내송장 출력 건수를 업데이트
            for (int i = 0; i < printSet.size(); i++) {
                // Each entry is split back into date, outbound number and box number to update
                // that box's print count. A failed update is shown and logged, and the loop goes
                // on with the next entry.
                String[] updateKeyInfo = printSet.get(i).split(";");
                HttpEntity requestParams = toRequestParams(
                        toEntry("P_CENTER_CD", centerCd),
                        toEntry("P_BU_CD", buCd),
                        toEntry("P_OUTBOUND_DATE", updateKeyInfo[0]),
                        toEntry("P_OUTBOUND_NO", updateKeyInfo[1]),
                        toEntry("P_BOX_NO", updateKeyInfo[2]),
                        toEntry("P_USER_ID", getUserInfo("USER_ID")));
                ResultVo resultVo = serviceCall("/SCAN_LOM03010E0/callLOSetWbNoPrintCntUpdate.do", requestParams);
                if (resultVo.getResultCd() != 0) {
                    error(resultVo);
                    logger.error("callLOSetWbNoPrintCntUpdate Error: " + String.join(",", centerCd, buCd, updateKeyInfo[0], updateKeyInfo[1], updateKeyInfo[2]));
                }
            }
        }}, getHideTitleBarMessageCallback());
    }

    // 해외송장 출력 메서드
    public void onPrintOverseasWBLabel(List<String> printSet) {
        // Prints overseas labels when LO630 is "Y", CAR_DIV_ATTR01_CD is "3", and both a ship
        // receipt number and a waybill form are known. printSet is only checked for emptiness; the
        // printers receive P_SHIP_RCP_NO.
        if (printSet == null || printSet.size() == 0) {
            return;
        }

        if (!("Y".equals(policyValInfo.get("LO630")))) {
            return;
        }

        // 해외 운송장 일경우만
        if (!("3".equals(lastCarDivAttr01Cd))) {
            return;
        }

        if (isNull(lastShipRcpNo) || isNull(lastWbFormDiv)) {
            return;
        }

        showTitleBarMessage("출력 중 입니다...");
        delayRunSafe(new Runnable() { public void run() {
            Map<String, Object> printParams = new HashMap<String, Object>();
            printParams.put("P_SHIP_RCP_NO", lastShipRcpNo);

            // WB_FORM_DIV 1910 prints on WB03 and carrier 1920 on WB04. Both may apply, and a
            // failed WB03 print skips the WB04 one.
            if ("1910".equals(lastWbFormDiv)) {
                if (!PrintManager.getInstance().printWB03Label(printParams)) {
                    return;
                }
            }

            if ("1920".equals(lastCarrierCd)) {
                if (!PrintManager.getInstance().printWB04Label(printParams)) {
                    return;
                }
            }
        }}, getHideTitleBarMessageCallback());
    }

    // 거래명세서 출력 메서드
    public void onPrintLOSpec(List<String> printSet) {
        // Prints the spec report (SPEC_LOM01) for a list of outbound numbers when both LO630 and
        // LO460 are "Y". As in the domestic label print, center, BU, date and LO450 are frozen
        // before the deferred run.
        if (printSet == null || printSet.size() == 0) {
            return;
        }

        if (!("Y".equals(policyValInfo.get("LO630")))) {
            return;
        }

        if (!("Y".equals(policyValInfo.get("LO460")))) {
            return;
        }

        showTitleBarMessage("출력 중 입니다...");
        final String centerCd = lastCenterCd;
        final String buCd = lastBuCd;
        final String outboundDate = lastOutboundDate;
        final String policyLO450 = (String) policyValInfo.get("LO450");
        delayRunSafe(new Runnable() { public void run() {
            Map<String, Object> reportInfo = (Map<String, Object>) programReportInfo.get("SPEC_LOM01");
            if (reportInfo == null) {
                error("거래명세서 출력을 위한 레포트 정보가 존재하지 않습니다.\n\nWMS에서 출력 레포트 정보를 설정하십시오.[W014]");
                return;
            }

            Map<String, Object> printParams = new HashMap<String, Object>();
            printParams.put("P_REPORT_FILE", reportInfo.get("REPORT_DOC_URL"));
            printParams.put("P_REPORT_TITLE_NM", reportInfo.get("REPORT_TITLE_NM"));
            printParams.put("P_QUERY_ID", reportInfo.get("REPORT_QUERY_ID"));
            printParams.put("P_QUERY_PARAMS", toMap(
                    toEntry("P_CENTER_CD", centerCd),
                    toEntry("P_BU_CD", buCd),
                    toEntry("P_OUTBOUND_DATE", outboundDate),
                    toEntry("P_POLICY_LO450", policyLO450)));
            printParams.put("P_INTERNAL_QUERY_YN", reportInfo.get("INTERNAL_QUERY_YN"));
            // Outbound numbers are comma-joined into P_CHECKED_VALUE; total-mode bulk inspection
            // passes one per processed row.
            printParams.put("P_CHECKED_VALUE", String.join(",", printSet));

            PrintManager.getInstance().printLOSpec(printParams);
        }}, getHideTitleBarMessageCallback());
    }

    // 자식창 결과 수신 메서드
    public void onWindowResult(String windowType, String resultType, Map<String, Object> resultData) {
        // Handles popup results by window type. Box management always reloads. Serial management
        // and the slip list act only on "OK", in a runnable passed to delayRunSafe with 200.
        logger.debug("onWindowResult: " + windowType + ", " + resultType + ", " + (resultData == null ? "null" : resultData.toString()));

        if ("SCAN_LOM03011P0".equals(windowType)) {
            // 박스관리
            onReinquiry();
            setScanFocus();
        } else if ("SCAN_LOM03012P0".equals(windowType)) {
            // 시리얼관리
            if ("OK".equals(resultType)) {
                // 200ms 지연 후 실행
                delayRunSafe(new Runnable() { public void run() {
                    // Serial results apply only while the order is not inspected. gdsDetail is
                    // replaced by SERIAL_INFO and filtered to the current item key, leaving out
                    // rows marked "D".
                    if ("N".equals(lastInspectYn)) {
                        gdsDetail.clear();
                        List<Map<String, Object>> resultSet = (List<Map<String, Object>>) resultData.get("SERIAL_INFO");
                        gdsDetail.addAll(resultSet);

                        // The key concatenates outbound number, brand, item, state and lot. A null
                        // part becomes the text "null" on both sides, so nulls still match each
                        // other.
                        final String lastFilterVal = lastOutboundNo + lastBrandCd + lastItemCd + lastItemState + lastItemLot;

                        gdsDetail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
                            @Override
                            public Boolean call(Map<String, Object> param) {
                                return (lastFilterVal.equals((String) param.get("OUTBOUND_NO") + (String) param.get("BRAND_CD") + (String) param.get("ITEM_CD") + (String) param.get("ITEM_STATE") + (String) param.get("ITEM_LOT")) && !"D".equals(param.get("CRUD")));
                            }
                        });
                        // Sums CONFIRM_QTY with empty search keys; lblRemainQty then shows
                        // ENTRY_QTY minus this serial total.
                        int sumSerialQty = gdsDetail.sumVal(toMap(toEntry("searchKey", new String[] { }), toEntry("searchVal", new Object[] { }), toEntry("sumKey", new String[] { "CONFIRM_QTY" })));

                        int rowIndex = gdsMaster.getSelectedIndex();
                        Map<String, Object> rowData = gdsMaster.getSelectedItem();
                        int entryQty = toInt(rowData.get("ENTRY_QTY"));
                        int confirmQty = toInt(rowData.get("CONFIRM_QTY"));

                        // QTY is the popup's total scanned quantity for the item. Example with
                        // ENTRY 10 and CONFIRM 3: QTY 5 gives INSPECT 2 and REMAIN 5. QTY 2, below
                        // CONFIRM, lowers CONFIRM to 2 and gives INSPECT 0 and REMAIN 8.
                        int totInspectQty = toInt(resultData.get("QTY"));
                        if (totInspectQty < confirmQty) {
                            rowData.put("CONFIRM_QTY", totInspectQty);
                            rowData.put("INSPECT_QTY", 0);
                            rowData.put("REMAIN_QTY", entryQty - totInspectQty);
                        } else {
                            rowData.put("INSPECT_QTY", totInspectQty - confirmQty);
                            rowData.put("REMAIN_QTY", entryQty - totInspectQty);
                        }

                        // Marking the row "U" makes onSave include it, and the close, box-manage
                        // and total-mode checks see it as unsaved.
                        rowData.put("CRUD", "U");
                        setValue(lblRemainQty, entryQty - sumSerialQty); // 총 잔량 표시
                        setValue(lblInspectQty, rowData.get("INSPECT_QTY")); // 현 검수 수량
                        gdsMaster.setRow(rowIndex, rowData);
                        // The full recompute is used, not the delta overload, because CONFIRM_QTY
                        // may have changed too.
                        setCalcSummary();

                        doScanConfirm = false;
                        // Order mode completes the box automatically when the whole order has
                        // nothing left; total mode does so when this row's ENTRY_QTY equals QTY.
                        // doScanConfirm makes the save follow-up confirm the inspection.
                        if (lastOrderType == ORDER_TYPE_ORDER) {
                            if (lastSumRemainQty == 0) {
                                // 스캔 완료
                                doScanConfirm = true;
                                onBoxComplete();
                            }
                        } else {
                            if (entryQty - totInspectQty == 0) {
                                // 스캔 완료
                                doScanConfirm = true;
                                onBoxComplete();
                                return;
                            }
                        }
                    }
                }}, 200);
            }
            // Focus returns at once; the delayed runnable applies the serial result later.
            setScanFocus();
        } else if ("SCAN_LOM03013P0".equals(windowType)) {
            // 전표조회
            if ("OK".equals(resultType)) {
                // 200ms 지연 후 실행
                delayRunSafe(new Runnable() { public void run() {
                    // Selecting a slip while working asks first, and only a NO answer keeps the
                    // current order.
                    if (isWorking() && confirm("현재 검수 작업 중 입니다.\n\n선택한 전표를 조회하시겠습니까?") == ButtonType.NO) {
                        setScanFocus();
                        return;
                    }
                    // After a full clear, the keys come from the popup row, and the order is
                    // treated as order mode opened by slip barcode. lastFirstYn "Y" lets onInquiry
                    // send CCTV start data.
                    onClear(0);

                    lastCenterCd = (String) resultData.get("CENTER_CD");
                    lastBuCd = (String) resultData.get("BU_CD");
                    lastOutboundDate = (String) resultData.get("OUTBOUND_DATE");
                    lastOutboundNo = (String) resultData.get("OUTBOUND_NO");
                    lastPopOutboundBatch = (String) resultData.get("OUTBOUND_BATCH");
                    lastNextShelfNo = (String) resultData.get("NEXT_SHELF_NO");
                    lastDasBatchYn = (String) resultData.get("DAS_BATCH_YN");
                    // The date is remembered, with the batch above, so the next slip list opens on
                    // them.
                    lastPopOutboundDate = lastOutboundDate;
                    lastOrderType = ORDER_TYPE_ORDER;
                    lastScanDiv = SCAN_DIV_DEFAULT;
                    lastFirstYn = "Y";

                    setValue(lblOrderType, "ORDER");
                    setVisibleScanDiv(false);
                    onInquiry();

                    // openedDasPopUp is set after onInquiry, so it applies to the confirm of this
                    // order.
                    if ("Y".equals(lastDasBatchYn)) {
                        openedDasPopUp = true;
                    }
                }}, 200);
            } else {
                setScanFocus();
            }
        }
    }

    // grdMaster 초기화 메서드
    @SuppressWarnings("unchecked")
    public void grdMasterInitialize() {
        // 그리드 설정
        gdsMaster = new GridDataSet(grdMaster);
        // Column keys match the row map keys returned by the master queries. ORDERER_NM starts
        // hidden, and onScanOrder shows it in total mode.
        gdsMaster.columnAddAll(
                GridColumn.forNumberColumn("id", "No", false, 60d),
                GridColumn.forTextColumn("ITEM_BAR_CD", "상품바코드", 120d),
                GridColumn.forTextColumn("ITEM_CD", "상품코드", 120d),
                GridColumn.forTextColumn("ITEM_NM", "상품명", 180d),
                GridColumn.forTextColumn("BRAND_NM", "브랜드명", 100d),
                GridColumn.forTextColumn("ORDERER_NM", "주문자", false, 100d),
                GridColumn.forTextColumn("ITEM_SPEC", "규격", 80d),
                GridColumn.forTextColumn("ITEM_STATE_D", "상품상태", 80d),
                GridColumn.forTextColumn("ITEM_LOT", "LOT번호", 80d),
                GridColumn.forNumberColumn("QTY_IN_BOX", "박스입수", 75d),
                GridColumn.forNumberColumn("ENTRY_BOX", "등록BOX", 70d),
                GridColumn.forNumberColumn("ENTRY_EA", "등록EA", 70d),
                GridColumn.forNumberColumn("ENTRY_QTY", "등록수량", 75d),
                GridColumn.forNumberColumn("CONFIRM_QTY", "기검수수량", 80d),
                GridColumn.forNumberColumn("REMAIN_QTY", "미검수수량", 80d),
                GridColumn.forNumberColumn("INSPECT_QTY", "현검수수량", 80d));
        // ITEM_NM takes the remaining width.
        gdsMaster.autoWidthColumnAddAll("ITEM_NM");
        // Row style: inspected rows (INSPECT_YN "Y") use stySpecial; otherwise rows with
        // REMAIN_QTY 0 use styEqual; all others get no extra style.
        gdsMaster.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
            @Override
            public String call(Map<String, Object> rowData) {
                if ("Y".equals(rowData.get("INSPECT_YN"))) {
                    return "stySpecial";
                } else if (toInt(rowData.get("REMAIN_QTY")) == 0) {
                    return "styEqual";
                }
                return null;
            }
        });
        gdsMaster.initialize();
        // GRID_SCROLL events pass the selected row to grdMasterOnScroll, which updates the labels
        // and, in total mode, the current order.
        grdMaster.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler() {
            public void handle(Event event) {
                grdMasterOnScroll(gdsMaster.getSelectedItem());
            }
        });
        // Clicking an empty grid returns focus to the scan field; with rows present the handler
        // does nothing.
        grdMaster.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                if (gdsMaster.getRowCount() == 0) {
                    setScanFocus();
                }
            }
        });
    }

    // grdMaster 값 변경 이벤트 메서드
    public void grdMasterOnScroll(Map<String, Object> rowData) {
        // 그리드 값 변경 후 처리
        // [주의] rowData null 무조건 체크 필요
        try {
            // Callers may pass null when nothing is selected; the finally block still restores
            // scan focus.
            if (rowData == null) {
                return;
            }

            // In order mode all rows share one order, so only the item labels change.
            if (lastOrderType == ORDER_TYPE_ORDER) {
                setItemInfoValue(rowData);
                return;
            }

            // In total mode each row is its own order. The order and item labels, lastOutboundNo
            // and the flags follow the selected row, and saves, confirms and prints then use them.
            setOrderInfoValue(rowData);
            setItemInfoValue(rowData);

            lastOutboundNo = (String) rowData.get("OUTBOUND_NO");
            lastInspectYn = (String) rowData.get("INSPECT_YN");
            lastCancelYn = (String) rowData.get("CANCEL_YN");
            lastShortageYn = (String) rowData.get("SHORTAGE_YN");

            // ITEM_ORDER_CNT, ITEM_BOX_CNT and ITEM_ENTRY_QTY are item-level counts, shown in the
            // label that onScanOrder made visible for total mode.
            setValue(lblItemInfo, "주문건수: " + toInt(rowData.get("ITEM_ORDER_CNT")) + ", 검수박스수: "
                    + toInt(rowData.get("ITEM_BOX_CNT")) + ", 총등록수량: " + toInt(rowData.get("ITEM_ENTRY_QTY")));

            // Button states follow the same cases as onInquiry. Cancelled disables everything,
            // inspected allows box manage and cancel, shortage allows only rework, and otherwise
            // the open state applies.
            if ("Y".equals(lastCancelYn)) {
                btnSerialManage.setDisable(true);
                btnBoxSave.setDisable(true);
                btnBoxComplete.setDisable(true);
                btnBoxManage.setDisable(true);
                btnFWScanConfirm.setDisable(true);
                btnBWScanConfirm.setDisable(true);
                btnShortageRework.setDisable(true);
                setBoxNoStyle("styError");
                setValue(lblBoxNo, "주문취소");
                error("주문취소된 전표입니다.[W015]");
                return;
            }

            // Same box number handling as onInquiry: the default is C_DEF_BOX_NO, and the
            // inspected label shows BOX_NO minus one.
            int boxNo = toInt(rowData.get("BOX_NO"), C_DEF_BOX_NO);
            if ("Y".equals(lastInspectYn)) {
                btnBoxSave.setDisable(true);
                btnBoxComplete.setDisable(true);
                btnBoxManage.setDisable(false);
                btnFWScanConfirm.setDisable(true);
                btnBWScanConfirm.setDisable(false);
                btnShortageRework.setDisable(true);
                setBoxNoStyle("stySpecial");
                setValue(lblBoxNo, "검수완료[" + (boxNo - 1) + "]");
                return;
            }

            if (!("Y".equals(lastShortageYn))) {
                setBoxNoStyle(null);
                setValue(lblBoxNo, boxNo);
                btnBoxSave.setDisable("Y".equals(rowData.get("BOXING_YN")));
                btnBoxComplete.setDisable(false);
                btnBoxManage.setDisable(false);
                btnFWScanConfirm.setDisable(false);
                btnBWScanConfirm.setDisable(true);
                btnShortageRework.setDisable("N".equals(rowData.get("SHORTAGE_YN")));
            } else {
                btnBoxSave.setDisable(true);
                btnSerialManage.setDisable(true);
                btnBoxComplete.setDisable(true);
                btnBoxManage.setDisable(true);
                btnFWScanConfirm.setDisable(true);
                btnBWScanConfirm.setDisable(true);
                btnShortageRework.setDisable(false);
                setBoxNoStyle("styError");
                setValue(lblBoxNo, "결품발생");
                error("결품발생된 전표입니다.[W004]");
            }
        } finally {
            // Runs on every path, including the null return.
            setScanFocus();
        }
    }

    // grdDetail 초기화 메서드
    @SuppressWarnings("unchecked")
    public void grdDetailInitialize() {
        // 그리드 설정
        gdsDetail = new GridDataSet(grdDetail);
        // Only a No column is shown; the serial fields live in the row maps for onSave and
        // onSerialManage.
        gdsDetail.columnAddAll(
                GridColumn.forNumberColumn("id", "No", false, 60d));
        gdsDetail.autoWidthColumnAddAll("id");
        gdsDetail.initialize();
    }

    // OrderInfo 창 사이즈 감지
    public void addSceneHeightChangeListener() {
        // Guards against attaching a second listener if the window is shown again.
        if (sceneHeightChangeListener != null) {
            return;
        }

        sceneHeightChangeListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // Maps scene height to visible order-info rows: up to 594 shows 1, up to 621 shows
                // 2, up to 647 shows 3, up to 675 shows 4, up to 702 shows 5, and taller shows all
                // 8. No height yields 6 or 7. Example: 650 gives 4.
                int newHeight = newValue.intValue();
                int newVisibleRows = 0;

                List<Node> nodes = null;

                if (newHeight <= 594) {
                    newVisibleRows = 1;
                } else if (newHeight <= 621) {
                    newVisibleRows = 2;
                } else if (newHeight <= 647) {
                    newVisibleRows = 3;
                } else if (newHeight <= 675) {
                    newVisibleRows = 4;
                } else if (newHeight <= 702) {
                    newVisibleRows = 5;
                } else {
                    newVisibleRows = ORDER_INFO_MAX_ROWS;
                }

                // Nothing changes while the height stays within the same band.
                if (newVisibleRows == orderInfoVisibleRows) {
                    return;
                }

                if (newVisibleRows > orderInfoVisibleRows) {
                    // 행의 갯수가 증가 된 경우
                    int[] rowIndexes = new int[newVisibleRows - orderInfoVisibleRows];
                    // Row indexes from the old count up to the new one are shown. For example,
                    // going from 3 to 5 shows rows 3 and 4 and adds two row constraints with a
                    // minimum height of 22.
                    for (int rowIndex = orderInfoVisibleRows; rowIndex < newVisibleRows; rowIndex++) {
                        rowIndexes[rowIndex - orderInfoVisibleRows] = rowIndex;
                    }

                    // getGridPaneRowNodes collects the grid's children in those rows. Visible and
                    // managed are set together, so the rows also take layout space again.
                    nodes = getGridPaneRowNodes(grpOrderInfo, rowIndexes);
                    for (Node node : nodes) {
                        node.setVisible(true);
                        node.setManaged(true);
                    }

                    // The same RowConstraints instance is added once per new row.
                    RowConstraints rowConstraints = new RowConstraints(22d, -1d, -1d);
                    rowConstraints.setVgrow(Priority.SOMETIMES);

                    for (int row = 0, rowCount = rowIndexes.length; row < rowCount; row++) {
                        grpOrderInfo.getRowConstraints().add(rowConstraints);
                    }

                    orderInfoVisibleRows = newVisibleRows;
                    // Only at the full 8 rows are the panel heights capped again and the box
                    // number font derived from the label height.
                    if (newVisibleRows == ORDER_INFO_MAX_ROWS) {
                        // 최대 갯수인 경우: 박스 정보, 상품 정보 최대 높이 설정
                        vbxOrderInfo.setMaxHeight(276d);
                        vbxItemInfo.setMaxHeight(302d);

                        adjustBoxNoFontSize(null, 0);
                    }
                    setOrderInfoTooltip();
                } else if (newVisibleRows < orderInfoVisibleRows) {
                    // 행의 갯수가 감소 된 경우
                    int[] rowIndexes = new int[orderInfoVisibleRows - newVisibleRows];
                    // When the count goes down, rows from the new count up to the old one are
                    // hidden and unmanaged; for example, 8 to 2 hides rows 2 through 7. Trailing
                    // constraints are then removed until only the new count remains.
                    for (int rowIndex = newVisibleRows; rowIndex < orderInfoVisibleRows; rowIndex++) {
                        rowIndexes[rowIndex - newVisibleRows] = rowIndex;
                    }

                    nodes = getGridPaneRowNodes(grpOrderInfo, rowIndexes);
                    for (Node node : nodes) {
                        node.setVisible(false);
                        node.setManaged(false);
                    }

                    while (grpOrderInfo.getRowConstraints().size() > newVisibleRows) {
                        grpOrderInfo.getRowConstraints().remove(grpOrderInfo.getRowConstraints().size() - 1);
                    }

                    orderInfoVisibleRows = newVisibleRows;

                    // 최대 사이즈 해제: 박스 정보, 상품 정보 창이 축소되도록
                    vbxOrderInfo.setMaxHeight(Double.NEGATIVE_INFINITY);
                    // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so each panel's max height
                    // becomes its preferred height instead of the fixed cap.
                    vbxItemInfo.setMaxHeight(Double.NEGATIVE_INFINITY);

                    // A positive size skips the height-based choice, so the box number uses 20pt
                    // while rows are hidden.
                    adjustBoxNoFontSize(null, 20);
                    setOrderInfoTooltip();
                }
            }
        };
        // Listening on the scene's height ties the layout to the window size; acpRoot must already
        // be in a scene at this point.
        acpRoot.getScene().heightProperty().addListener(sceneHeightChangeListener);
    }

    // OrderInfo 창 사이즈 감지 해제
    public void removeSceneHeightChangeListener() {
        if (sceneHeightChangeListener == null) {
            return;
        }
        // Detaches the listener when the window closes.
        acpRoot.getScene().heightProperty().removeListener(sceneHeightChangeListener);
    }

    // OrderInfo Tooltip 설정
    public void setOrderInfoTooltip() {
        Tooltip tooltip = lblOrderInfo.getTooltip();
        // With all rows visible, the tooltip is removed and the title has no marker.
        if (orderInfoVisibleRows == ORDER_INFO_MAX_ROWS) {
            if (tooltip != null) {
                lblOrderInfo.setTooltip(null);
            }
            setValue(lblOrderInfo, "출고전표 정보");
            return;
        }

        // An existing tooltip is reused, so its style class is added only once.
        if (tooltip == null) {
            tooltip = new Tooltip();
            tooltip.getStyleClass().add("styTooltip");
        }

        StringBuffer tipText = new StringBuffer();
        tipText.append("출고전표 추가정보").append("\n");
        // Each threshold adds the fields of a row that is hidden at the current count: under 2
        // rows adds BU, under 3 adds car division and carrier, and so on. Example: with 3 visible
        // rows the tip lists order date and number, outbound date and number, mall message,
        // delivery message and remark.
        if (orderInfoVisibleRows < 2) {
            tipText.append("\n").append("사업부   : ").append(toDisplayCombo(getValue(lblBuCd), getValue(lblBuNm)));
        }
        if (orderInfoVisibleRows < 3) {
            tipText.append("\n").append("차량구분   : ").append(getValue(lblCarDivD));
            tipText.append("\n").append("운송사명   : ").append(getValue(lblCarrierNm));
        }
        if (orderInfoVisibleRows < 4) {
            tipText.append("\n").append("주문일자   : ").append(getValue(lblBuDate));
            tipText.append("\n").append("주문번호   : ").append(getValue(lblBuNo));
        }
        if (orderInfoVisibleRows < 5) {
            tipText.append("\n").append("출고일자   : ").append(getValue(lblOutboundDate));
            tipText.append("\n").append("출고번호   : ").append(getValue(lblOutboundNo));
        }
        if (orderInfoVisibleRows < 6) {
            tipText.append("\n").append("몰메시지   : ").append(getValue(lblMallMsg));
        }
        if (orderInfoVisibleRows < 7) {
            tipText.append("\n").append("배송메시지 : ").append(getValue(lblOrdererMsg));
        }
        if (orderInfoVisibleRows < 8) {
            tipText.append("\n").append("비고       : ").append(getValue(lblRemark1));
        }

        tooltip.setText(tipText.toString());

        // The title gains a ▼ marker whenever a tooltip is attached.
        setValue(lblOrderInfo, "출고전표 정보 ▼");
        lblOrderInfo.setTooltip(tooltip);
    }

    public void adjustBoxNoFontSize(Number nodeHeight, int newFontSize) {
        // A newFontSize of 0 or below means the size is derived from the height: up to 50 gives
        // 20, up to 80 gives 30, up to 100 gives 40, up to 120 gives 46, up to 140 gives 52, and
        // anything larger gives 58. Example: a label 90 high gets 40.
        if (newFontSize <= 0) {
            // A null height means the label's current height is used, as the scene listener does.
            int newHeight = nodeHeight == null ? (int) lblBoxNo.getHeight() : nodeHeight.intValue();
            if (newHeight <= 50) {
                newFontSize = 20;
            } else if (newHeight <= 80) {
                newFontSize = 30;
            } else if (newHeight <= 100) {
                newFontSize = 40;
            } else if (newHeight <= 120) {
                newFontSize = 46;
            } else if (newHeight <= 140) {
                newFontSize = 52;
            } else {
                newFontSize = 58;
            }
        }

        // The style is rewritten only when the size changes. setStyle replaces the whole inline
        // style, so the font weight is restated with it.
        if (boxNoFontSize != newFontSize) {
            lblBoxNo.setStyle("-fx-font-size: " + newFontSize + "pt; -fx-font-weight: bold;");
            boxNoFontSize = newFontSize;
        }
    }

    // edtScan 이벤트 필터 메서드
    public void edtScanOnKeyEventFilter(KeyEvent event) {
        // Runs for every key event of the scan field. On Enter the text is sorted in order: length
        // 16 to 33 with three dashes and prefix OP, TP or TD opens an order; up to 12 characters
        // with prefix FN and one dash is a function code; otherwise, when no order is being
        // worked, it is tried as an invoice number; finally it is handled as an item barcode.
        KeyCode keyCode = event.getCode();

        if (event.getEventType() == KeyEvent.KEY_PRESSED) {
            // A different key resets the handled flag, so pressing Enter right after a numpad key
            // is still acted on.
            if (!keyCode.equals(lastKeyCode)) {
                lastHandlingKeyEvent = false;
                lastKeyCode = keyCode;
            }

            // Tab is swallowed so focus never leaves the scan field; it has no other action.
            if (KeyCode.TAB.equals(keyCode)) {
                if (lastHandlingKeyEvent) {
                    event.consume();
                    return;
                }
                lastHandlingKeyEvent = true;
                event.consume();
            } else if (KeyCode.ADD.equals(keyCode) || KeyCode.SUBTRACT.equals(keyCode) || KeyCode.DIVIDE.equals(keyCode)) {
                // The field text is the quantity for the numpad action; for example, typing 3 and
                // pressing + adds 3. The + itself never enters the field because its KEY_TYPED is
                // consumed.
                if (lastHandlingKeyEvent) {
                    event.consume();
                    return;
                }
                lastHandlingKeyEvent = true;
                event.consume();

                String scanVal = getValue(edtScan);
                onScanNumpadKey(scanVal, keyCode);
            } else if (KeyCode.ENTER.equals(keyCode)) {
                if (lastHandlingKeyEvent) {
                    event.consume();
                    return;
                }
                lastHandlingKeyEvent = true;
                event.consume();

                String scanVal = getValue(edtScan);
                // Enter on an empty field does nothing more; the flag stays set, so its release is
                // consumed.
                if (isNull(scanVal)) {
                    return;
                }

                int scanLen = scanVal.length();
                int countMatches = 0;

                // Slip barcodes need a length of 16 to 33 inclusive and exactly three dashes. Text
                // outside that range, or with another dash count, falls through to the later
                // checks even if it starts with OP.
                if (scanLen >= 16 && scanLen <= 33) {
                    countMatches = OblafenApp.countMatches(scanVal, BARCD_DATA_DIV);
                    if (countMatches == 3) {
                        if (scanVal.startsWith("OP")) {
                            onScanOrder(scanVal, ORDER_TYPE_ORDER, SCAN_DIV_DEFAULT);
                            return;
                        } else if (scanVal.startsWith("TP")) {
                            onScanOrder(scanVal, ORDER_TYPE_TOTAL, SCAN_DIV_DEFAULT);
                            return;
                        } else if (scanVal.startsWith("TD")) {
                            // TDAS 라벨인 경우 정책 LO621 확인 후 완료 여부 조회
                            if ("1".equals(policyValInfo.get("LO621"))) {
                                // With LO621 "1", a TD label is first checked on the server.
                                // O_COMPLETE_YN "Y" marks it complete, so onInquiry prints and
                                // closes at once, and a non-OK O_MSG stops the scan. With other
                                // LO621 values the label opens as a normal order.
                                policy621Done = false;
                                HttpEntity requestParams = toRequestParams(
                                        toEntry("P_QUERY_ID", "SCAN_LOM03010E0.LO_SCAN_TDAS_LABEL"),
                                        toEntry("P_QUERY_PARAMS", toMap(
                                                toEntry("P_CENTER_CD", getValue(cboQCenterCd)),
                                                toEntry("P_TDAS_LABEL", scanVal),
                                                toEntry("P_USER_ID", getUserInfo("USER_ID")))));
                                ResultVo resultVo = serviceCall("/SCAN_LOM03010E0/getData.do", requestParams);
                                if (resultVo.getResultCd() != 0) {
                                    hideProgressDialog();
                                    error(resultVo);
                                    setScanFocus();
                                    return;
                                }
                                Map<String, Object> resultMap = resultVo.getResultMap();
                                String oCompleteYn = (String) resultMap.get("O_COMPLETE_YN");
                                String oMsg = (String) resultMap.get("O_MSG");

                                if (!("OK".equals(oMsg))) {
                                    error(oMsg);
                                    return;
                                }
                                if ("Y".equals(oCompleteYn)) {
                                    policy621Done = true;
                                } else {
                                    policy621Done = false;
                                }
                            }
                            // onScanOrder parses the TD label like an OP slip, as order mode with
                            // SCAN_DIV_TDAS.
                            onScanOrder(scanVal, ORDER_TYPE_ORDER, SCAN_DIV_TDAS);
                            return;
                        }
                    }
                }

                // Example: FN-SAVE is 7 characters with one dash and counts as a function code.
                // FN-FWCONFIRM and FN-BWCONFIRM are exactly 12, the longest length accepted here.
                if (scanLen <= 12) {
                    if (scanVal.startsWith("FN") && OblafenApp.countMatches(scanVal, BARCD_DATA_DIV) == 1) {
                        onScanFnButton(scanVal);
                        return;
                    }
                }

                // Unknown text is tried as an invoice number only when no order is being worked;
                // during work it goes straight to item handling. GET_WB_INFO returns
                // O_ORDER_BAR_CD, a slip barcode that onScanOrder parses after its two-letter
                // prefix, and the order is marked as reached by invoice number.
                if (!isWorking()) {
                    HttpEntity requestParams = toRequestParams(
                            toEntry("P_QUERY_ID", "SCAN_COMMON.GET_WB_INFO"),
                            toEntry("P_QUERY_PARAMS", toMap(
                                    toEntry("P_CENTER_CD", getValue(cboQCenterCd)),
                                    toEntry("P_INOUT_GRP", INOUT_GRP_B2C),
                                    toEntry("P_WB_NO", scanVal),
                                    toEntry("P_USER_ID", getUserInfo("USER_ID")))));
                    ResultVo resultVo = serviceCall("/SCAN_LOM03010E0/getData.do", requestParams);

                    if (resultVo.getResultCd() != 0) {
                        error(resultVo);
                        setScanFocus();
                        return;
                    }

                    Map<String, Object> resultMap = resultVo.getResultMap();

                    String oMsg = (String) resultMap.get("O_MSG");
                    if (!("OK".equals(oMsg))) {
                        error(oMsg);
                        setScanFocus();
                        return;
                    }

                    // Without a slip barcode in the result, the text is handled as an item
                    // barcode, where onValidateScan rejects it because no order is open.
                    if (isNotNull(resultMap.get("O_ORDER_BAR_CD"))) {
                        scanVal = (String) resultMap.get("O_ORDER_BAR_CD");
                        onScanOrder(scanVal, ORDER_TYPE_ORDER, SCAN_DIV_WBNO);
                        return;
                    }
                }
                onScanItem(scanVal);
            }
        }
        // KEY_TYPED is consumed while the key is handled, so the Enter or numpad character is not
        // inserted into the field.
        if (event.getEventType() == KeyEvent.KEY_TYPED) {
            if (lastHandlingKeyEvent) {
                event.consume();
            }
        }
        // Release ends the handled state, so the next press of any key can act again.
        if (event.getEventType() == KeyEvent.KEY_RELEASED) {
            if (lastHandlingKeyEvent) {
                event.consume();
            }
            lastHandlingKeyEvent = false;
        }
    }

    //  박스저장 메서드
    public void onBoxSave() {
        // A save right (EXE_LEVEL1) of "N" blocks; any other value, including none, allows the
        // save.
        if ("N".equals(getProgramInfo(getProgramId(), "EXE_LEVEL1"))) {
            error("해당 프로그램의 저장권한이 없습니다.[W017]");
            return;
        }

        onSave(1);
    }

    // 박스완료 메서드
    public void onBoxComplete() {
        if ("N".equals(getProgramInfo(getProgramId(), "EXE_LEVEL1"))) {
            error("해당 프로그램의 저장권한이 없습니다.[W018]");
            return;
        }
        // Overseas orders (CAR_DIV_ATTR01_CD "3") must go in one box. Order mode requires the
        // order's remaining total to be 0; total mode requires the selected row's REMAIN_QTY to be
        // 0. Example: 2 units still unscanned gives W007.
        if (lastOrderType == ORDER_TYPE_ORDER && "3".equals(lastCarDivAttr01Cd) && lastSumRemainQty > 0) {
            error("해외택배는 박스분할이 불가능합니다.[W007]");
            setScanFocus();
            return;
        }
        if (lastOrderType == ORDER_TYPE_TOTAL && "3".equals(lastCarDivAttr01Cd)) {
            Map<String, Object> rowData = gdsMaster.getSelectedItem();
            int checkQty = toInt(rowData.get("REMAIN_QTY"));
            if (checkQty > 0) {
                error("해외택배는 박스분할이 불가능합니다.[W007]");
                setScanFocus();
                return;
            }
        }
        onSave(2);
    }

    // 시리얼관리 메서드
    public void onSerialManage() {
        // Opens the serial popup for the selected item. It passes every serial row of the box with
        // its CRUD mark, plus the item's total scanned quantity. The popup answers through
        // onWindowResult with SCAN_LOM03012P0.
        if (!openedOrder.get()) {
            return;
        }

        int rowCount = gdsMaster.getRowCount();
        if (rowCount == 0) {
            return;
        }

        String lastBoxNo = getValue(lblBoxNo);

        List<Map<String, Object>> detailSet = new ArrayList<Map<String, Object>>();
        int rowDetailCount = gdsDetail.getRowCount(true);
        Map<String, Object> rowData = gdsMaster.getSelectedItem();
        int confirmQty = toInt(rowData.get("CONFIRM_QTY"));
        int inspectQty = toInt(rowData.get("INSPECT_QTY"));
        // The total so far is confirmed plus unsaved; for example, CONFIRM_QTY 3 and INSPECT_QTY 2
        // send P_INSPECT_QTY 5.
        int totQty = confirmQty + inspectQty;

        for (int row = 0; row < rowDetailCount; row++) {
            Map<String, Object> rowDatas = gdsDetail.getRow(row, true);
            Map<String, Object> serialData = new HashMap<String, Object>();
            serialData.put("CENTER_CD", lastCenterCd);
            serialData.put("BU_CD", lastBuCd);
            serialData.put("OUTBOUND_DATE", rowDatas.get("OUTBOUND_DATE"));
            serialData.put("OUTBOUND_NO", rowDatas.get("OUTBOUND_NO"));
            serialData.put("BOX_NO", rowDatas.get("BOX_NO"));
            serialData.put("BRAND_CD", rowDatas.get("BRAND_CD"));
            serialData.put("ITEM_CD", rowDatas.get("ITEM_CD"));
            serialData.put("ITEM_STATE", rowDatas.get("ITEM_STATE"));
            serialData.put("ITEM_LOT", rowDatas.get("ITEM_LOT"));
            serialData.put("SERIAL_DATA_DIV", rowDatas.get("SERIAL_DATA_DIV"));
            serialData.put("ITEM_SERIAL", rowDatas.get("ITEM_SERIAL"));
            serialData.put("CONFIRM_QTY", rowDatas.get("CONFIRM_QTY"));
            serialData.put("CRUD", rowDatas.get("CRUD"));
            detailSet.add(serialData);
        }

        Map<String, Object> callParams = new HashMap<>();
        callParams.put("P_CENTER_CD", lastCenterCd);
        callParams.put("P_BU_CD", lastBuCd);
        callParams.put("P_OUTBOUND_DATE", lastOutboundDate);
        callParams.put("P_OUTBOUND_NO", lastOutboundNo);
        // P_ORDER_TYPE is always the order type here, in both modes.
        callParams.put("P_ORDER_TYPE", ORDER_TYPE_ORDER);
        callParams.put("P_INSPECT_YN", lastInspectYn);
        callParams.put("P_BU_DATE", getValue(lblBuDate));
        callParams.put("P_BU_NO", getValue(lblBuNo));
        callParams.put("P_ORDERER_NM", getValue(lblOrdererNm));
        callParams.put("P_SHIPPER_NM", getValue(lblShipperNm));
        callParams.put("P_BOX_NO", lastBoxNo);
        callParams.put("P_BRAND_CD", lastBrandCd);
        callParams.put("P_ITEM_CD", getValue(lblItemCd));
        callParams.put("P_ITEM_NM", getValue(lblItemNm));
        callParams.put("P_ITEM_STATE", lastItemState);
        callParams.put("P_ITEM_LOT", getValue(lblItemLot));
        callParams.put("P_ENTRY_QTY", getValue(lblEntryQty));
        callParams.put("P_INSPECT_QTY", totQty);
        callParams.put("P_REMARK1", getValue(lblRemark1));
        callParams.put("P_PROGRAM_ID", getProgramId());
        callParams.put("P_SERIAL_INFO", detailSet);

        showPopupProgram(toMap(
                toEntry("P_PROGRAM_ID", "SCAN_LOM03012P0"),
                toEntry("P_PROGRAM_NM", "시리얼관리"),
                toEntry("P_ARGUMENTS", new Object[] { callParams })));
    }

    // 박스관리 메서드
    public void onBoxManage() {
        // Box management is refused while any master row has unsaved scans. Its popup result
        // always triggers onReinquiry.
        if (!openedOrder.get()) {
            return;
        }

        int rowCount = gdsMaster.getRowCount();
        if (rowCount == 0) {
            return;
        }

        int searchIndex = gdsMaster.searchVal(toMap(
                toEntry("searchKey", new String[] { "CRUD" }),
                toEntry("searchVal", new Object[] { "U" })));
        if (searchIndex > -1) {
            error("검수 작업 중입니다. 박스저장 또는 박스완료 후 처리하십시오.[W019]");
            return;
        }

        Map<String, Object> callParams = new HashMap<>();
        callParams.put("P_CENTER_CD", lastCenterCd);
        callParams.put("P_BU_CD", lastBuCd);
        callParams.put("P_OUTBOUND_DATE", lastOutboundDate);
        callParams.put("P_OUTBOUND_NO", lastOutboundNo);
        callParams.put("P_POLICY_LO450", policyValInfo.get("LO450"));
        callParams.put("P_POLICY_LO460", policyValInfo.get("LO460"));
        callParams.put("P_POLICY_LO630", policyValInfo.get("LO630"));
        callParams.put("P_ORDER_TYPE", lastOrderType);
        callParams.put("P_INSPECT_YN", lastInspectYn);
        callParams.put("P_BU_DATE", getValue(lblBuDate));
        callParams.put("P_BU_NO", getValue(lblBuNo));
        callParams.put("P_ORDERER_NM", getValue(lblOrdererNm));
        callParams.put("P_SHIPER_NM", getValue(lblShipperNm));
        callParams.put("P_CAR_DIV_ATTR01_CD", lastCarDivAttr01Cd);
        callParams.put("P_WB_FORM_DIV", lastWbFormDiv);
        callParams.put("P_HDC_DIV", lastHdcDiv);
        callParams.put("P_SHIP_RCP_NO", lastShipRcpNo);
        callParams.put("P_REMARK1", getValue(lblRemark1));
        callParams.put("P_PROGRAM_ID", getProgramId());
        callParams.put("P_REPORT_INFO", programReportInfo);

        showPopupProgram(toMap(
                toEntry("P_PROGRAM_ID", "SCAN_LOM03011P0"),
                toEntry("P_PROGRAM_NM", "박스관리"),
                toEntry("P_ARGUMENTS", new Object[] { callParams })));
    }

    // 전표조회 메서드
    public void onShowOutList() {
        // Requires a selected center. The remembered slip list date, batch, next shelf and DAS
        // flag are passed so the popup reopens on them. The chosen slip comes back through
        // onWindowResult with SCAN_LOM03013P0.
        Map<String, Object> callParams = new HashMap<>();

        String centerCd = getValue(cboQCenterCd);
        if (isNull(centerCd)) {
            error("물류센터를 선택하십시오.[W020]");
            setScanFocus();
            return;
        }

        callParams.put("P_CENTER_CD", centerCd);
        callParams.put("P_CENTER_NM", getValue(cboQCenterCd, "N"));
        callParams.put("P_OUTBOUND_DATE", lastPopOutboundDate);
        callParams.put("P_OUTBOUND_BATCH", lastPopOutboundBatch);
        callParams.put("P_NEXT_SHELF_NO", lastNextShelfNo);
        callParams.put("P_DAS_BATCH_YN", lastDasBatchYn);

        showPopupProgram(toMap(
                toEntry("P_PROGRAM_ID", "SCAN_LOM03013P0"),
                toEntry("P_PROGRAM_NM", "전표조회"),
                toEntry("P_ARGUMENTS", new Object[] { callParams })));
    }

    // 검수완료 메서드
    public void onFWScanConfirm() {
        // Confirms the whole inspection: of the open order in order mode, or of the selected row's
        // order in total mode. It needs the confirm right (EXE_LEVEL3). Inside the deferred run it
        // requires no unsaved scanned quantity and nothing remaining, so box complete must already
        // have saved every scan.
        if (!openedOrder.get()) {
            setScanFocus();
            return;
        }

        int rowCount = gdsMaster.getRowCount();
        if (rowCount == 0) {
            setScanFocus();
            return;
        }

        if ("N".equals(getProgramInfo(getProgramId(), "EXE_LEVEL3"))) {
            error("해당 프로그램의 확정권한이 없습니다.[W021]");
            return;
        }

        showProgressDialog("검수완료 처리 중 입니다. 잠시만 기다리십시오.");
        delayRunSafe(new Runnable() {
            public void run() {
                if (isNull(lastOutboundNo)) {
                    error("출고번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오.[W022]");
                    setScanFocus();
                    return;
                }

                if (lastOrderType == ORDER_TYPE_ORDER) {
                    if ("Y".equals(lastInspectYn)) {
                        error("이미 검수완료된 전표입니다.[W023]");
                        setScanFocus();
                        return;
                    }
                    // Any unsaved INSPECT_QTY (W024) or remaining quantity (W025) blocks. For
                    // example, totals of entry 10, confirmed 8 and inspect 2 stop at W024 until
                    // box complete saves them.
                    if (lastSumInspectQty > 0) {
                        error("박스완료하지 않은 검수내역이 존재합니다.\n\n박스완료 후 검수완료 처리하십시오.[W024]");
                        setScanFocus();
                        return;
                    }
                    if (lastSumRemainQty > 0) {
                        error("미검수 상품이 존재합니다.\n\n검수완료 처리할 수 없습니다.[W025]");
                        setScanFocus();
                        return;
                    }
                } else {
                    // Total mode checks only the selected row, whose order lastOutboundNo points
                    // at through grdMasterOnScroll.
                    Map<String, Object> rowData = gdsMaster.getSelectedItem();
                    if (rowData == null) {
                        error("처리할 상품 선택 후 검수완료 처리하십시오.[W026]");
                        setScanFocus();
                        return;
                    }

                    if ("Y".equals(rowData.get("INSPECT_YN"))) {
                        error("이미 검수완료된 전표입니다.[W027]");
                        setScanFocus();
                        return;
                    }

                    int checkQty = toInt(rowData.get("INSPECT_QTY"));
                    if (checkQty > 0) {
                        error("박스완료하지 않은 검수내역이 존재합니다.\n\n박스완료 후 검수완료 처리하십시오.[W028]");
                        setScanFocus();
                        return;
                    }

                    checkQty = toInt(rowData.get("REMAIN_QTY"));
                    if (checkQty > 0) {
                        error("미검수 상품이 존재합니다.\n\n검수완료 처리할 수 없습니다.[W029]");
                        setScanFocus();
                        return;
                    }
                }

                HttpEntity requestParams = toRequestParams(
                        toEntry("P_CENTER_CD", lastCenterCd),
                        toEntry("P_BU_CD", lastBuCd),
                        toEntry("P_OUTBOUND_DATE", lastOutboundDate),
                        toEntry("P_OUTBOUND_NO", lastOutboundNo),
                        toEntry("P_USER_ID", getUserInfo("USER_ID")));
                ResultVo resultVo = serviceCall("/SCAN_LOM03010E0/callLOFWScanConfirm.do", requestParams);
                if (resultVo.getResultCd() != 0) {
                    hideProgressDialog();
                    error(resultVo);
                    setScanFocus();
                    return;
                }

                // 검수완료 후처리: CCTV 전송, 거래명세서 출력, 전표조회 화면 열기
                playFinishSound();
                // After a successful confirm: finish sound, CCTV end data, spec print for
                // lastOutboundNo and a reload. The slip list opens again if this order came from a
                // DAS batch selection.
                sendCCTVEndInfo();

                List<String> receiptPrintSet = new ArrayList<String>();
                receiptPrintSet.add(lastOutboundNo);

                //거래명세서 출력
                onPrintLOSpec(receiptPrintSet);

                // 재조회
                onReinquiry();
                setScanFocus();

                // 전표조회 열어주기
                if (openedDasPopUp) {
                    onShowOutList();
                }
            }
        }, getHideProgressDialogCallback());
    }

    // 검수취소 메서드
    public void onBWScanConfirm() {
        // Cancels a completed inspection. It needs the cancel right (EXE_LEVEL4), an answer other
        // than NO, and a lastInspectYn that is not "N".
        if (!openedOrder.get()) {
            setScanFocus();
            return;
        }

        int rowCount = gdsMaster.getRowCount();
        if (rowCount == 0) {
            setScanFocus();
            return;
        }

        if ("N".equals(getProgramInfo(getProgramId(), "EXE_LEVEL4"))) {
            error("해당 프로그램의 취소권한이 없습니다.[W030]");
            return;
        }

        if (confirm("검수취소 처리하시겠습니까?") == ButtonType.NO) {
            setScanFocus();
            return;
        }

        showProgressDialog("검수취소 처리 중 입니다. 잠시만 기다리십시오.");
        delayRunSafe(new Runnable() {
            public void run() {
                if (isNull(lastOutboundNo)) {
                    error("출고번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오.[W031]");
                    setScanFocus();
                    return;
                }
                // In total mode lastInspectYn comes from the selected row.
                if ("N".equals(lastInspectYn)) {
                    error("검수완료 처리되지 않은 전표입니다.[W032]");
                    setScanFocus();
                    return;
                }

                HttpEntity requestParams = toRequestParams(
                        toEntry("P_CENTER_CD", lastCenterCd),
                        toEntry("P_BU_CD", lastBuCd),
                        toEntry("P_OUTBOUND_DATE", lastOutboundDate),
                        toEntry("P_OUTBOUND_NO", lastOutboundNo),
                        toEntry("P_USER_ID", getUserInfo("USER_ID")));
                ResultVo resultVo = serviceCall("/SCAN_LOM03010E0/callLOBWScanConfirm.do", requestParams);
                if (resultVo.getResultCd() != 0) {
                    hideProgressDialog();
                    error(resultVo);
                    setScanFocus();
                    return;
                }

                onReinquiry();
                setScanFocus();
            }
        }, getHideProgressDialogCallback());
    }

    // 결품재작업 메서드
    public void onShortageRework() {
        // Reworks a shortage. It needs the confirm right (EXE_LEVEL3), an order not yet inspected
        // and some remaining quantity. After the server call the screen is fully cleared rather
        // than reloaded.
        if (!openedOrder.get()) {
            setScanFocus();
            return;
        }

        int rowCount = gdsMaster.getRowCount();
        if (rowCount == 0) {
            setScanFocus();
            return;
        }

        if ("N".equals(getProgramInfo(getProgramId(), "EXE_LEVEL3"))) {
            error("해당 프로그램의 확정권한이 없습니다.[W016]");
            return;
        }

        showProgressDialog("결품 처리 중 입니다. 잠시만 기다리십시오.");
        delayRunSafe(new Runnable() {
            public void run() {
                if (isNull(lastOutboundNo)) {
                    error("출고번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오.[W017]");
                    setScanFocus();
                    return;
                }
                if ("Y".equals(lastInspectYn)) {
                    error("이미 검수완료된 전표입니다.[W018]");
                    setScanFocus();
                    return;
                }
                if (lastSumRemainQty == 0) {
                    error("미검수 상품이 존재하지 않습니다.\n\n결품 처리할 수 없습니다.");
                    setScanFocus();
                    return;
                }

                HttpEntity requestParams = toRequestParams(
                        toEntry("P_CENTER_CD", lastCenterCd),
                        toEntry("P_BU_CD", lastBuCd),
                        toEntry("P_OUTBOUND_DATE", lastOutboundDate),
                        toEntry("P_OUTBOUND_NO", lastOutboundNo),
                        toEntry("P_USER_ID", getUserInfo("USER_ID")));
                ResultVo resultVo = serviceCall("/SCAN_LOM03010E0/callLOShortageRework.do", requestParams);
                if (resultVo.getResultCd() != 0) {
                    hideProgressDialog();
                    error(resultVo);
                    setScanFocus();
                    return;
                }

                // 초기화
                onClear(0);
                setScanFocus();
            }
        }, getHideProgressDialogCallback());
    }

    // 주문취소 메서드
    public void onOrderCancel() {
        // onInquiry calls this for a cancelled order that is not inspected. The deferred run
        // requires lastCancelYn not to be "N" and sends callLOOrderCancel. The screen is not
        // reloaded, so the cancelled state stays shown.
        if (!openedOrder.get()) {
            setScanFocus();
            return;
        }

        int rowCount = gdsMaster.getRowCount();
        if (rowCount == 0) {
            setScanFocus();
            return;
        }

        showProgressDialog("주문취소 처리 중 입니다. 잠시만 기다리십시오.");
        delayRunSafe(new Runnable() {
            public void run() {
                if ("N".equals(lastCancelYn)) {
                    error("주문취소된 오더가 아닙니다.\n\n주문취소 처리할 수 없습니다.");
                    setScanFocus();
                    return;
                }

                HttpEntity requestParams = toRequestParams(
                        toEntry("P_CENTER_CD", lastCenterCd),
                        toEntry("P_BU_CD", lastBuCd),
                        toEntry("P_OUTBOUND_DATE", lastOutboundDate),
                        toEntry("P_OUTBOUND_NO", lastOutboundNo),
                        toEntry("P_USER_ID", getUserInfo("USER_ID")));
                ResultVo resultVo = serviceCall("/SCAN_LOM03010E0/callLOOrderCancel.do", requestParams);
                if (resultVo.getResultCd() != 0) {
                    hideProgressDialog();
                    error(resultVo);
                    setScanFocus();
                    return;
                }

                setScanFocus();
            }
        }, getHideProgressDialogCallback());
    }

    // 오더바코드 스캔 처리 메서드
    public void onScanOrder(String scanVal, int orderType, int scanDiv) {
        // Opens an order from a slip barcode. It asks before replacing work in progress (only NO
        // aborts) and clears fully. It then parses the text after the two-letter prefix into
        // center, BU, date and number, and runs onInquiry.
        ConfigurationManager cm = ConfigurationManager.getInstance();
        logger.debug("onScanOrder: " + scanVal + ", " + orderType + ", " + scanDiv + ", " + cm.getPrinterWB01Label() + ", " + cm.getPrinterWB02Label() + ", " + cm.getPrinterWB03Label() + ", " + cm.getPrinterWB04Label() + ", " + cm.getPrinterLOSpec());

        if (isWorking() && confirm("현재 검수 작업 중 입니다.\n\n스캔한 전표를 조회하시겠습니까?") == ButtonType.NO) {
            setScanFocus();
            return;
        }

        openedDasPopUp = false;
        // The clear happens before the center check, so a slip from another center still leaves
        // the screen empty.
        onClear(0);

        // 전표정보 파싱
        String[] orderInfo = scanVal.substring(2).split(BARCD_DATA_DIV);

        // 물류센터 체크
        String centerCd = getValue(cboQCenterCd);
        // The scanned center must equal the combo's center; for example, combo C1 with slip center
        // C2 stops with W043.
        if (!orderInfo[0].equals(centerCd)) {
            error("현재물류센터: " + centerCd + "\n스캔물류센터: " + orderInfo[0]
                    + "\n\n작업중인 물류센터의 전표가 아닙니다. 확인 후 작업하십시오.[W043]");
            setScanFocus();
            return;
        }

        lastCenterCd = orderInfo[0];
        lastBuCd = orderInfo[1];
        // The date part is parsed by toLocalDate and reformatted by OblafenApp.toString before it
        // is used in queries.
        lastOutboundDate = OblafenApp.toString(toLocalDate(orderInfo[2]));
        lastOrderType = orderType;
        lastFirstYn = "Y";
        lastScanDiv = scanDiv;

        // Order mode takes the fourth part as the outbound number and hides the scan-division
        // choice. Total mode takes it as the outbound batch, shows the radios, resets the item
        // count label and shows the ORDERER_NM column.
        if (ORDER_TYPE_ORDER == lastOrderType) {
            // 주문 단위 처리
            lastOutboundNo = orderInfo[3];
            lastOutboundBatch = null;
            setValue(lblOrderType, "ORDER");
            setVisibleScanDiv(false);
        } else {
            // 출고차수 단위 처리
            lastOutboundNo = null;
            lastOutboundBatch = orderInfo[3];
            setValue(lblOrderType, "TOTAL");
            setVisibleScanDiv(true);
            setValue(lblItemInfo, "주문건수: 0, 검수박스수: 0, 총등록수량: 0");
            lblItemInfo.setVisible(true);
            gdsMaster.getColumn("ORDERER_NM").setVisible(true);
            gdsMaster.adjustColumnWidth();
        }

        onInquiry();
        setScanFocus();
    }

    // 기능버튼 바코드 스캔 처리 메서드
    public void onScanFnButton(String scanVal) {
        // Codes are compared ignoring case, so fn-save works like FN-SAVE, and unknown FN codes
        // show W044. Each action runs its own permission and state checks.
        logger.debug("onScanFnButton: " + scanVal);

        if ("FN-SAVE".equalsIgnoreCase(scanVal)) {
            // 박스저장
            onBoxSave();
        } else if ("FN-COMPLETE".equalsIgnoreCase(scanVal)) {
            // 박스완료
            onBoxComplete();
        } else if ("FN-FWCONFIRM".equalsIgnoreCase(scanVal)) {
            // 검수완료(정상)
            onFWScanConfirm();
        } else if ("FN-BWCONFIRM".equalsIgnoreCase(scanVal)) {
            // 검수취소
            onBWScanConfirm();
        } else if ("FN-MANAGE".equalsIgnoreCase(scanVal)) {
            // 박스관리
            onBoxManage();
        } else if ("FN-INIT".equalsIgnoreCase(scanVal)) {
            // 초기화
            if (isWorking() && confirm("현재 검수 작업 중 입니다.\n\n초기화 하시겠습니까?") != ButtonType.YES) {
                setScanFocus();
                return;
            }
            onClear(0);
        } else {
            error("기능 버튼 바코드가 아닙니다.\n\n다시 스캔하십시오.[W044]");
            setScanFocus();
        }
    }

    // 펑션키(+-/) 처리 메서드
    public void onScanNumpadKey(String scanVal, KeyCode keyCode) {
        // Applies a typed quantity to the selected row. Example with ENTRY 10, CONFIRM 3 and
        // INSPECT 2: 4 then + gives INSPECT 6 and REMAIN 1. 6 then + would exceed the entry
        // (3+2+6=11) and is rejected, and 3 then - would go below 0 and is rejected. 5 then / sets
        // INSPECT 5 and REMAIN 2, and / on an empty field sets INSPECT 7 and REMAIN 0.
        logger.debug("onScanNumpadKey: " + keyCode + ", " + scanVal);

        if (!(onValidateScan(true))) {
            setScanFocus();
            return;
        }

        // With the first scan-division radio in total mode, quantities come only from item scans.
        if (lastOrderType == ORDER_TYPE_TOTAL && rgbScanDiv1.isSelected()) {
            error("일괄검수에서는 검수수량을 입력할 수 없습니다. 상품을 스캔하십시오.[W045]");
            setScanFocus();
            return;
        }

        int rowIndex = gdsMaster.getSelectedIndex();
        Map<String, Object> rowData = gdsMaster.getSelectedItem();
        if (rowData == null) {
            error("상품이 선택되지 않았습니다.\n\n상품 선택 또는 스캔 후 입력하십시오.[W046]");
            setScanFocus();
            return;
        }

        // 선택한 데이터가 시리얼상품인 경우 단수량 입력은 불가능하게하기 위해
        if ("1".equals(rowData.get("SERIAL_DIV"))) {
            // Serial items are counted only through the serial popup.
            error("시리얼 상품은 수량 입력 불가합니다.[W047]");
            setScanFocus();
            return;
        }

        // With the second radio in total mode, only one row may carry unsaved scans. If another
        // row has CRUD "U", that row is selected instead and W048 is shown.
        if (lastOrderType == ORDER_TYPE_TOTAL && rgbScanDiv2.isSelected()) {
            int inspectIndex = gdsMaster.searchVal(toMap(toEntry("searchKey", new String[] { "CRUD" }), toEntry("searchVal", new Object[] { "U" })));
            if (inspectIndex != -1 && rowIndex != inspectIndex) {
                rowData = gdsMaster.getRow(inspectIndex);
                error("상품 : " + rowData.get("ITEM_CD") + " - " + rowData.get("ITEM_NM")
                        + "\n\n현재 검수하고 있는 상품과 다른 상품입니다.\n현재 검수하고 있는 상품 작업 후 처리하십시오.[W048]");
                gdsMaster.select(inspectIndex);
                return;
            }
        }

        // -1 marks text that is not a number; only the divide key accepts an empty field.
        int applyQty = toInt(scanVal, -1);
        int entryQty = 0;
        int confirmQty = 0;
        int inspectQty = 0;
        int newInspectQty = 0;
        int newRemainQty = 0;

        if (KeyCode.DIVIDE.equals(keyCode)) {
            if (isNotNull(scanVal)) {
                if (applyQty == -1) {
                    error("검수수량을 정확히 입력하십시오.[W049]");
                    setScanFocus();
                    return;
                }

                entryQty = toInt(rowData.get("ENTRY_QTY"));
                confirmQty = toInt(rowData.get("CONFIRM_QTY"));
                inspectQty = toInt(rowData.get("INSPECT_QTY"));
                // For /, the limit is what is left after the confirmed quantity; the current
                // INSPECT_QTY is ignored because / replaces it.
                newRemainQty = (entryQty - confirmQty);

                if (applyQty > newRemainQty) {
                    error("등록수량을 초과해서 검수할 수 없습니다.\n\n수량을 다시 입력하십시오.[W050]");
                    setScanFocus();
                    return;
                }

                newInspectQty = applyQty;
                newRemainQty = entryQty - (confirmQty + newInspectQty);
            } else {
                // 남은 수량만큼 일괄처리
                entryQty = toInt(rowData.get("ENTRY_QTY"));
                confirmQty = toInt(rowData.get("CONFIRM_QTY"));
                inspectQty = toInt(rowData.get("INSPECT_QTY"));
                // An empty / fills the row, so INSPECT becomes entry minus confirmed; 0 there
                // means nothing is left (W051).
                newInspectQty = entryQty - confirmQty;

                if (newInspectQty == 0) {
                    error("이미 검수가 완료된 상품입니다.[W051]");
                    setScanFocus();
                    return;
                }

                newRemainQty = 0;
            }
        } else {
            if (applyQty == -1) {
                error("검수수량을 정확히 입력하십시오.[W052]");
                setScanFocus();
                return;
            }

            entryQty = toInt(rowData.get("ENTRY_QTY"));
            confirmQty = toInt(rowData.get("CONFIRM_QTY"));
            inspectQty = toInt(rowData.get("INSPECT_QTY"));
            if (KeyCode.SUBTRACT.equals(keyCode)) {
                if (0 > inspectQty - applyQty) {
                    error("검수수량이 0보다 작을 수 없습니다.\n\n수량을 다시 입력하십시오.[W053]");
                    setScanFocus();
                    return;
                }
                newInspectQty = inspectQty - applyQty;
            } else {
                if (entryQty < confirmQty + inspectQty + applyQty) {
                    error("등록수량을 초과해서 검수할 수 없습니다.\n\n수량을 다시 입력하십시오.[W054]");
                    setScanFocus();
                    return;
                }
                newInspectQty = inspectQty + applyQty;
            }

            newRemainQty = entryQty - (confirmQty + newInspectQty);
        }

        // The row is marked "U" and written back. setCalcSummary(int) receives only the change;
        // for example, INSPECT going from 2 to 6 passes 4.
        rowData.put("INSPECT_QTY", newInspectQty);
        rowData.put("REMAIN_QTY", newRemainQty);
        rowData.put("CRUD", "U");
        gdsMaster.setRow(rowIndex, rowData);
        setCalcSummary(newInspectQty - inspectQty);

        setValue(lblRemainQty, newRemainQty);
        setValue(lblInspectQty, newInspectQty);

        // Automatic completion happens in order mode when the whole order has nothing left, and in
        // total mode when this row reaches 0. Box complete then runs, and its save follow-up
        // confirms the inspection.
        doScanConfirm = false;
        if (lastOrderType == ORDER_TYPE_ORDER) {
            if (lastSumRemainQty == 0) {
                doScanConfirm = true;
                onBoxComplete();
                return;
            }
        } else {
            if (newRemainQty == 0) {
                doScanConfirm = true;
                onBoxComplete();
                return;
            }
        }
        setScanFocus();
    }

    // 상품정보 스캔 처리 메서드
    public void onScanItem(String scanVal) {
        // Handles an item barcode. It validates, finds the row, then either bulk-inspects (total
        // mode with the first radio) or adds one scan unit to the row.
        logger.debug("onScanItem: " + scanVal);

        if (!(onValidateScan(false))) {
            setScanFocus();
            return;
        }

        // A local match on item code, item barcode, box barcode or case barcode is tried first.
        int searchIndex = gdsMaster.searchAnyVal(toMap(
                toEntry("searchKey", new String[] { "ITEM_CD", "ITEM_BAR_CD", "BOX_BAR_CD", "CASE_BAR_CD" }),
                toEntry("searchVal", new Object[] { scanVal, scanVal, scanVal, scanVal })));

        Map<String, Object> rowData = null;
        // The server resolves unknown codes to BRAND_CD and ITEM_CD. The returned barcodes are
        // stored on the row, so the next scan of them matches locally. An item not in the order
        // gives W055.
        if (searchIndex == -1) {
            // 그리드에 해당 상품이 없는 경우 바코드로 상품 정보 조회
            HttpEntity requestParams = toRequestParams(
                    toEntry("P_QUERY_ID", "SCAN_COMMON.GET_ITEM_INFO"),
                    toEntry("P_QUERY_PARAMS", toMap(
                            toEntry("P_CENTER_CD", lastCenterCd),
                            toEntry("P_BU_CD", lastBuCd),
                            toEntry("P_OUTBOUND_DATE", lastOutboundDate),
                            toEntry("P_OUTBOUND_NO", lastOutboundNo),
                            toEntry("P_ITEM_BAR_CD", scanVal))));
            ResultVo resultVo = serviceCall("/SCAN_LOM03010E0/getData.do", requestParams);
            if (resultVo.getResultCd() != 0) {
                error(resultVo);
                setScanFocus();
                return;
            }
            Map<String, Object> resultMap = resultVo.getResultMap();
            String oMsg = (String) resultMap.get("O_MSG");
            if (!("OK".equals(oMsg))) {
                error(oMsg);
                setScanFocus();
                return;
            }

            searchIndex = gdsMaster.searchVal(toMap(
                    toEntry("searchKey", new String[] { "BRAND_CD", "ITEM_CD" }),
                    toEntry("searchVal", new Object[] { resultMap.get("O_BRAND_CD"), resultMap.get("O_ITEM_CD") })));
            if (searchIndex == -1) {
                error("출고 작업 대상이 아닌 상품입니다.[W055]");
                setScanFocus();
                return;
            }

            gdsMaster.select(searchIndex);
            rowData = gdsMaster.getSelectedItem();
            rowData.put("ITEM_BAR_CD", resultMap.get("O_ITEM_BAR_CD"));
            rowData.put("BOX_BAR_CD", resultMap.get("O_BOX_BAR_CD"));
            rowData.put("CASE_BAR_CD", resultMap.get("O_CASE_BAR_CD"));
        } else {
            gdsMaster.select(searchIndex);
            rowData = gdsMaster.getSelectedItem();
        }

        // Bulk inspection for total mode with the first radio: one scan inspects every open row of
        // that brand and item at once.
        if (lastOrderType == ORDER_TYPE_TOTAL && rgbScanDiv1.isSelected()) {
            // Any row of the item with unsaved INSPECT_QTY blocks the bulk run (W056) and is
            // selected.
            searchIndex = gdsMaster.searchVal(toMap(
                    toEntry("searchKey", new String[] { "BRAND_CD", "ITEM_CD", "INSPECT_QTY" }),
                    toEntry("searchVal", new Object[] { rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), new Callback<Object, Boolean>() {
                        @Override
                        public Boolean call(Object param) {
                            return ((int) param) > 0;
                        }
                    }
                    })));
            if (searchIndex > -1) {
                error("박스완료되지 않은 주문이 존재합니다.\n\n박스완료 후 일괄검수 처리하십시오.[W056]");
                gdsMaster.select(searchIndex);
                return;
            }

            // The rows taken are those of the item that are not inspected, not cancelled, and
            // still have REMAIN_QTY above 0.
            List<Integer> searchRows = gdsMaster.searchRows(toMap(
                    toEntry("searchKey", new String[] { "BRAND_CD", "ITEM_CD", "INSPECT_YN", "CANCEL_YN", "REMAIN_QTY" }),
                    toEntry("searchVal", new Object[] { rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), "N", "N", new Callback<Object, Boolean>() {
                        @Override
                        public Boolean call(Object param) {
                            return ((int) param) > 0;
                        }
                    }
                    })));
            int searchCount = searchRows.size();
            if (searchCount == 0) {
                error("검수가 완료된 상품입니다. 다른 상품을 스캔하십시오.[W057]");
                setScanFocus();
                return;
            }

            // Bulk inspection saves and confirms in one step, so it needs both the save right
            // (EXE_LEVEL1) and the confirm right (EXE_LEVEL3).
            if ("N".equals(getProgramInfo(getProgramId(), "EXE_LEVEL1")) || "N".equals(getProgramInfo(getProgramId(), "EXE_LEVEL3"))) {
                error("해당 프로그램의 저장 또는 확정권한이 없습니다.[W058]");
                return;
            }

            StringBuffer checkedValue = new StringBuffer();
            List<String> receiptPrintSet = new ArrayList<String>();
            for (int i = 0; i < searchCount; i++) {
                Map<String, Object> searchData = gdsMaster.getRow(searchRows.get(i));
                String outboundNo = (String) searchData.get("OUTBOUND_NO");
                // Box numbering starts at the row's BOX_NO, or at C_DEF_BOX_NO if it is absent.
                int boxNo = toInt(searchData.get("BOX_NO"), C_DEF_BOX_NO);
                int remainQty = toInt(searchData.get("REMAIN_QTY"));
                int qtyInBox = Math.max(toInt(searchData.get("QTY_IN_BOX"), 1), 1);

                // Each order's remaining quantity is split into boxes of QTY_IN_BOX, and each box
                // gets the next box number. For example, remaining 25 with 10 per box starting at
                // box 1 gives boxes 1:10, 2:10, 3:5. A missing or zero QTY_IN_BOX counts as 1 per
                // box.
                while (remainQty > 0) {
                    int applyQty = 0;
                    if (remainQty >= qtyInBox) {
                        applyQty = qtyInBox;
                        remainQty -= qtyInBox;
                    } else {
                        applyQty = remainQty;
                        remainQty = 0;
                    }
                    // Each entry is outboundNo;boxNo;brand;item;state;lot;qty with a leading
                    // comma, which is stripped after the loop.
                    checkedValue.append(",").append(outboundNo).append(";").append(boxNo)
                            .append(";").append(searchData.get("BRAND_CD")).append(";").append(searchData.get("ITEM_CD"))
                            .append(";").append(searchData.get("ITEM_STATE")).append(";").append(searchData.get("ITEM_LOT"))
                            .append(";").append(applyQty);
                    boxNo++;
                }
                // One outbound number per processed row is collected for the spec print.
                receiptPrintSet.add(outboundNo);
            }

            if (checkedValue.length() == 0) {
                error("검수가 완료된 상품입니다. 다른 상품을 스캔하십시오.[W059]");
                setScanFocus();
                return;
            }

            checkedValue.delete(0, 1);

            // There is no per-row request; the whole list travels in P_CHECKED_VALUE to
            // callLOScanBoxTotalInspection.
            HttpEntity requestParams = toRequestParams(
                    toEntry("P_CENTER_CD", lastCenterCd),
                    toEntry("P_BU_CD", lastBuCd),
                    toEntry("P_OUTBOUND_DATE", lastOutboundDate),
                    toEntry("P_CARRIER_CD", lastCarrierCd),
                    toEntry("P_HDC_CUST_CD", lastHdcCustCd),
                    toEntry("P_HDC_DIV", lastHdcDiv),
                    toEntry("P_USER_ID", getUserInfo("USER_ID")),
                    toEntry("P_CHECKED_VALUE", checkedValue.toString()));
            ResultVo resultVo = serviceCall("/SCAN_LOM03010E0/callLOScanBoxTotalInspection.do", requestParams);
            if (resultVo.getResultCd() != 0) {
                hideProgressDialog();
                error(resultVo);
                setScanFocus();
                return;
            }

            // 일괄검수가 완료되었으므로 CCTV Stop 정보 전송
            sendCCTVEndInfo();

            //거래명세서 출력
            onPrintLOSpec(receiptPrintSet);

            // 재조회
            onReinquiry();
            setScanFocus();
        } else {
            // A single scan in total mode keeps the one-row-in-progress rule. Scanning an item
            // other than the row with unsaved scans selects that row and shows W060.
            if (lastOrderType == ORDER_TYPE_TOTAL) {
                int inspectIndex = gdsMaster.searchVal(toMap(toEntry("searchKey", new String[] { "CRUD" }), toEntry("searchVal", new Object[] { "U" })));
                if (inspectIndex != -1 && searchIndex != inspectIndex) {
                    rowData = gdsMaster.getRow(inspectIndex);
                    error("상품 : " + rowData.get("ITEM_CD") + " - " + rowData.get("ITEM_NM")
                            + "\n\n현재 검수하고 있는 상품과 다른 상품입니다.\n현재 검수하고 있는 상품을 스캔하십시오.[W060]");
                    gdsMaster.select(inspectIndex);
                    return;
                }
            }

            String inspectYn = (String) rowData.get("INSPECT_YN");
            String cancelYn = (String) rowData.get("CANCEL_YN");
            int remainQty = toInt(rowData.get("REMAIN_QTY"));
            // A finished, inspected or cancelled row is swapped for another open row of the same
            // brand and item, such as another order for it. If none is left, W061 is shown.
            if (remainQty == 0 || "Y".equals(inspectYn) || "Y".equals(cancelYn)) {
                // 검수가 완료된 상품은 다른상품 조회
                searchIndex = gdsMaster.searchVal(toMap(
                        toEntry("searchKey", new String[] { "BRAND_CD", "ITEM_CD", "INSPECT_YN", "CANCEL_YN", "REMAIN_QTY" }),
                        toEntry("searchVal", new Object[] { rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), "N", "N", new Callback<Object, Boolean>() {
                            @Override
                            public Boolean call(Object param) {
                                return ((int) param) > 0;
                            }
                        }
                        })));
                if (searchIndex == -1) {
                    error("검수가 완료된 상품입니다. 다른 상품을 스캔하십시오.[W061]");
                    setScanFocus();
                    return;
                }
                gdsMaster.select(searchIndex);
                rowData = gdsMaster.getSelectedItem();
            }

            String serialDiv = (String) rowData.get("SERIAL_DIV");
            // Serial items open the serial popup instead of counting; the popup result updates the
            // quantities.
            if ("1".equals(serialDiv)) {
                // 시리얼 관리인 경우 시리얼관리 자동 오픈
                onSerialManage();
            } else {
                // 박스 입수 수량 적용여부
                int applyQty = 1;
                // With LO470 "2", a case or box barcode counts QTY_IN_CASE or QTY_IN_BOX units;
                // otherwise every scan counts 1. Example: a box barcode with QTY_IN_BOX 12 on a
                // row with ENTRY 20, CONFIRM 0 and INSPECT 10 is rejected (22 > 20).
                if ("2".equals(policyValInfo.get("LO470"))) {
                    if (scanVal.equals(rowData.get("CASE_BAR_CD"))) {
                        applyQty = toInt(rowData.get("QTY_IN_CASE"));
                    } else if (scanVal.equals(rowData.get("BOX_BAR_CD"))) {
                        applyQty = toInt(rowData.get("QTY_IN_BOX"));
                    }
                }

                int entryQty = toInt(rowData.get("ENTRY_QTY"));
                int confirmQty = toInt(rowData.get("CONFIRM_QTY"));
                int inspectQty = toInt(rowData.get("INSPECT_QTY"));
                if (entryQty < confirmQty + inspectQty + applyQty) {
                    error("등록수량을 초과해서 검수할 수 없습니다.\n\n수량을 다시 입력하십시오.[W062]");
                    setScanFocus();
                    return;
                }

                int newInspectQty = inspectQty + applyQty;
                int newRemainQty = entryQty - (confirmQty + newInspectQty);

                rowData.put("INSPECT_QTY", newInspectQty);
                rowData.put("REMAIN_QTY", newRemainQty);
                rowData.put("CRUD", "U");
                // searchIndex here is the row chosen above, possibly the swapped one, and the
                // total moves by applyQty.
                gdsMaster.setRow(searchIndex, rowData);
                setCalcSummary(newInspectQty - inspectQty);

                setValue(lblRemainQty, newRemainQty);
                setValue(lblInspectQty, newInspectQty);

                // Same automatic completion rule as numpad input.
                doScanConfirm = false;
                if (lastOrderType == ORDER_TYPE_ORDER) {
                    if (lastSumRemainQty == 0) {
                        doScanConfirm = true;
                        onBoxComplete();
                        return;
                    }
                } else {
                    if (newRemainQty == 0) {
                        doScanConfirm = true;
                        onBoxComplete();
                        return;
                    }
                }
            }
            setScanFocus();
        }
    }

    /**
     * Returns false after showing the reason. An open order with rows is required. The order-level
     * inspected and cancelled flags block order mode and total-mode numpad input, while total-mode
     * item scans check each row later in onScanItem. LO420 "N" forbids numpad entry.
     */
    public boolean onValidateScan(boolean isNumpad) {
        // 명세서 검수 작업 유효성 체크 메서드
        if (!openedOrder.get() || gdsMaster.getRowCount() == 0) {
            error("현재 검수 중이 아닙니다.\n\n전표를 먼저 스캔하십시오.[W063]");
            return false;
        } else if (lastOrderType == ORDER_TYPE_ORDER || (lastOrderType == ORDER_TYPE_TOTAL && isNumpad)) {
            if ("Y".equals(lastInspectYn)) {
                error("검수완료 처리된 전표입니다. 수정할 수 없습니다.[W064]");
                return false;
            } else if ("Y".equals(lastCancelYn)) {
                error("취소 처리된 전표입니다. 검수할 수 없습니다.[W065]");
                return false;
            }
        }

        if (isNumpad && "N".equals(policyValInfo.get("LO420"))) {
            error("정책에 의해 검수수량을 직접 입력할 수 없습니다.\n\n스캔을 통해 검수 처리하십시오.[W067]");
            return false;
        }
        return true;
    }

    /**
     * True when an order is open with rows and, in order mode, is neither inspected nor cancelled,
     * or in total mode still has a row with INSPECT_YN "N". Callers use it to ask before clearing,
     * closing or opening another order.
     */
    public boolean isWorking() {
        // 명세서 검수 작업 여부 체크 메서드 (true: 작업 중, false: 작업 아님)
        if (openedOrder.get() && gdsMaster.getRowCount() > 0) {
            if (lastOrderType == ORDER_TYPE_ORDER) {
                if ("N".equals(lastInspectYn) && "N".equals(lastCancelYn)) {
                    return true;
                }
            } else {
                int searchIndex = gdsMaster.searchAnyVal(toMap(
                        toEntry("searchKey", new String[] { "INSPECT_YN" }),
                        toEntry("searchVal", new Object[] { "N" })));
                if (searchIndex != -1) {
                    return true;
                }
            }
        }
        return false;
    }

    // 정책값 설정 메서드
    public void setPolicyValInfo() {
        // The six policy codes are removed first, so a failed query leaves them absent rather than
        // keeping the previous center's values; every check here then reads an absent code as not
        // matching its value.
        String[] arrPolicyCd = new String[] { "LO420", "LO450", "LO460", "LO470", "LO621", "LO630" };

        for (String policyCd : arrPolicyCd) {
            policyValInfo.remove(policyCd);
        }

        // The query is scoped by the combo's center and lastBuCd, with "%" while no BU is known,
        // and asks for all six codes as one comma-separated list.
        ResultVo resultVo = serviceCall("/SCAN_LOM03010E0/getDataSet.do",
                toEntry("P_QUERY_ID", "WC.GET_POLICY_VAL"),
                toEntry("P_QUERY_PARAMS", toMap(
                        toEntry("P_CENTER_CD", getValue(cboQCenterCd)),
                        toEntry("P_BU_CD", nullTo(lastBuCd, "%")),
                        toEntry("P_POLICY_CD", String.join(",", arrPolicyCd)))));

        if (resultVo.getResultCd() != 0) {
            error(resultVo);
            setScanFocus();
            return;
        }

        List<Map<String, Object>> resultSet = resultVo.getResultSet();
        for (int row = 0, rowCount = resultSet.size(); row < rowCount; row++) {
            Map<String, Object> rowData = resultSet.get(row);
            String policyCd = (String) rowData.get("POLICY_CD");
            String policyVal = (String) rowData.get("POLICY_VAL");

            // Codes the server does not return stay absent.
            policyValInfo.put(policyCd, policyVal);
        }
        logger.info("POLICY INFO -> " + policyValInfo.toString());
    }

    // 프로그램 레포트 정보 메서드
    public void setProgramReportInfo() {
        // 레포트 정보 조회
        programReportInfo = getProgramReportInfo(
                toMap(
                        toEntry("P_PROGRAM_ID", getProgramInfo(getProgramId(), "PROGRAM_ID")),
                        toEntry("P_BU_CD", lastBuCd)));

        // getProgramReportInfo returns report entries plus O_RESULT_MSG. A non-OK message is
        // shown, but the entries are kept, and the message key is removed so only report codes
        // remain.
        String oMsg = (String) programReportInfo.get("O_RESULT_MSG");
        if (!("OK".equals(oMsg))) {
            error(oMsg);
        }
        programReportInfo.remove("O_RESULT_MSG");
    }

    public void setScanFocus() {
        // Called at the end of most paths so the next barcode goes to the field; setValue is
        // called with no value before focusing.
        setValue(edtScan);
        setFocus(edtScan);
    }

    public void setVisibleScanDiv(boolean visible) {
        // Managed follows visible, so the hidden box takes no layout space.
        hbxScanDiv.setVisible(visible);
        hbxScanDiv.setManaged(visible);
    }

    public void setVisibleInspectionInfo(boolean visible) {
        vbxInspectionInfo.setVisible(visible);
        vbxInspectionInfo.setManaged(visible);
        // The label gets stySelected and a < arrow while the panel is shown, and a > arrow while
        // it is hidden.
        if (visible) {
            btnInspectionInfo.getStyleClass().add("stySelected");
            setValue(btnInspectionInfo, "검수 상세정보 <");
        } else {
            btnInspectionInfo.getStyleClass().remove("stySelected");
            setValue(btnInspectionInfo, "검수 상세정보 >");
        }
    }

    public void setOrderInfoValue(Map<String, Object> rowData) {
        // A null row is treated as an empty row.
        if (rowData == null) {
            rowData = new HashMap<String, Object>();
        }

        // Copies the order-level routing fields (carrier, HDC, ship receipt, waybill form) and the
        // item key into last* fields. BU_CD is only displayed, not copied, so lastBuCd must
        // already be set. The method ends by reloading policies and report info, two server
        // lookups per call.
        lastCarDivAttr01Cd = (String) rowData.get("CAR_DIV_ATTR01_CD");
        lastWbFormDiv = (String) rowData.get("WB_FORM_DIV");
        lastCarrierCd = (String) rowData.get("CARRIER_CD");
        lastHdcCustCd = (String) rowData.get("HDC_CUST_CD");
        lastHdcDiv = (String) rowData.get("HDC_DIV");
        lastShipRcpNo = (String) rowData.get("SHIP_RCP_NO");
        lastBrandCd = (String) rowData.get("BRAND_CD");
        lastItemCd = (String) rowData.get("ITEM_CD");
        lastSerialItemDiv = (String) rowData.get("SERIAL_DIV");

        setValue(lblBuCd, rowData.get("BU_CD"));
        setValue(lblBuNm, rowData.get("BU_NM"));
        setValue(lblCarDivD, rowData.get("CAR_DIV_D"));
        setValue(lblCarrierNm, rowData.get("CARRIER_NM"));
        setValue(lblOrdererNm, rowData.get("ORDERER_NM"));
        setValue(lblBuDate, rowData.get("BU_DATE"));
        setValue(lblBuNo, rowData.get("BU_NO"));
        setValue(lblOutboundDate, rowData.get("OUTBOUND_DATE"));
        setValue(lblOutboundNo, rowData.get("OUTBOUND_NO"));
        setValue(lblMallMsg, rowData.get("MALL_MSG"));
        setValue(lblOrdererMsg, rowData.get("ORDERER_MSG"));
        setValue(lblShipperNm, rowData.get("SHIPPER_NM"));
        setValue(lblBoxSizeNm, rowData.get("BOX_SIZE_NM"));
        setValue(lblRemark1, rowData.get("REMARK1"));
        setOrderInfoTooltip();

        setPolicyValInfo();
        setProgramReportInfo();
    }

    public void setItemInfoValue(Map<String, Object> rowData) {
        if (rowData == null) {
            rowData = new HashMap<String, Object>();
        }

        // The item row also sets lastCancelYn and lastShortageYn, so a row without those columns
        // leaves them null.
        lastCancelYn = (String) rowData.get("CANCEL_YN");
        lastShortageYn = (String) rowData.get("SHORTAGE_YN");
        lastBrandCd = (String) rowData.get("BRAND_CD");
        lastItemCd = (String) rowData.get("ITEM_CD");
        lastItemState = (String) rowData.get("ITEM_STATE");
        lastItemLot = (String) rowData.get("ITEM_LOT");
        lastSerialItemDiv = (String) rowData.get("SERIAL_DIV");

        setValue(lblItemCd, rowData.get("ITEM_CD"));
        setValue(lblItemNm, rowData.get("ITEM_NM"));
        setValue(lblItemSpec, rowData.get("ITEM_SPEC"));
        setValue(lblItemState, rowData.get("ITEM_STATE_D"));
        setValue(lblItemLot, rowData.get("ITEM_LOT"));
        setValue(lblQtyInBox, rowData.get("QTY_IN_BOX"));
        setValue(lblEntryQty, rowData.get("ENTRY_QTY"));
        setValue(lblConfirmQty, rowData.get("CONFIRM_QTY"));
        setValue(lblRemainQty, rowData.get("REMAIN_QTY"));
        setValue(lblInspectQty, rowData.get("INSPECT_QTY"));
        // 시리얼 상품여부 확인후 시리얼관리 버튼 설정
        btnSerialManage.setDisable(!("1".equals(nullTo(lastSerialItemDiv, ""))));
    }

    /**
     * Full recompute of the entry, confirmed and scanned sums over all rows. Example: rows (entry
     * 10, confirmed 3, scanned 2) and (5, 0, 1) give 6 of 15 done and 9 remaining, with label 6 /
     * 15 [ 40.0%] and progress 0.4. With no entry quantity, the remaining sum stays 0.
     */
    public void setCalcSummary() {
        lastSumEntryQty = 0;
        lastSumConfirmQty = 0;
        lastSumInspectQty = 0;
        lastSumRemainQty = 0;
        int rowCount = gdsMaster.getRowCount();
        for (int row = 0; row < rowCount; row++) {
            lastSumEntryQty += toInt(gdsMaster.getRow(row).get("ENTRY_QTY"));
            lastSumConfirmQty += toInt(gdsMaster.getRow(row).get("CONFIRM_QTY"));
            lastSumInspectQty += toInt(gdsMaster.getRow(row).get("INSPECT_QTY"));
        }

        if (lastSumEntryQty == 0) {
            setValue(lblInspectRate, "0 / 0 [ 0%]");
            pbInspectRate.setProgress(0);
        } else {
            lastSumRemainQty = lastSumEntryQty - (lastSumConfirmQty + lastSumInspectQty);
            int totInspectQty = lastSumConfirmQty + lastSumInspectQty;
            double totInspectRate = ((totInspectQty * 1d) / lastSumEntryQty);
            setValue(lblInspectRate, String.format("%d / %d [ %.1f%%]", totInspectQty, lastSumEntryQty, totInspectRate * 100d));
            pbInspectRate.setProgress(totInspectRate);
        }
    }

    /**
     * Incremental update after a scan changes one row by applyQty, using the entry and confirmed
     * sums from the last full recompute. Continuing the example above, applyQty 4 gives 10 / 15 [
     * 66.7%] with 5 remaining.
     */
    public void setCalcSummary(int applyQty) {
        lastSumInspectQty += applyQty;
        lastSumRemainQty = lastSumEntryQty - (lastSumConfirmQty + lastSumInspectQty);
        int totInspectQty = lastSumConfirmQty + lastSumInspectQty;
        double totInspectRate = ((totInspectQty * 1d) / lastSumEntryQty);
        setValue(lblInspectRate, String.format("%d / %d [ %.1f%%]", totInspectQty, lastSumEntryQty, totInspectRate * 100d));
        pbInspectRate.setProgress(totInspectRate);
    }

    public void setBoxNoStyle(String styleName) {
        // Only styError and stySpecial are removed first, so passing null leaves the label's other
        // style classes as they are.
        lblBoxNo.getStyleClass().removeAll("styError", "stySpecial");
        if (styleName != null) {
            lblBoxNo.getStyleClass().add(styleName);
        }
    }

    /**
     * Sends WB_NO with the shipper name. When the row has no WB_NO, it sends a key built as
     * center-bu-date-outbound no instead.
     */
    private void sendCCTVStartInfo(Map<String, Object> rowData) {
        CctvManager.sendWBHead(nullTo(rowData.get("WB_NO"), lastCenterCd + "-" + lastBuCd + "-" + lastOutboundDate + "-" + lastOutboundNo), (String) rowData.get("SHIPPER_NM"));
    }

    /**
     * Sends the open order's four keys. It is called after confirm, after bulk inspection and
     * after LO621 printing.
     */
    private void sendCCTVEndInfo() {
        CctvManager.sendWBBody(toMap(
                toEntry("P_CENTER_CD", lastCenterCd),
                toEntry("P_BU_CD", lastBuCd),
                toEntry("P_OUTBOUND_DATE", lastOutboundDate),
                toEntry("P_OUTBOUND_NO", lastOutboundNo)));
    }
}
