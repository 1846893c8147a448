/*
 * Runs an outbound inspection screen driven by one scan field. Each barcode is routed by prefix,
 * length and separator count to one of four paths: opening a single slip or a batch, running a
 * function-button command, looking up a waybill, or counting an item. onInquiry loads slip or
 * batch lines from server queries into gdsMaster, and serial rows into gdsDetail. Item scans and
 * numpad keys raise each line's INSPECT_QTY and mark it "U", while the lastSum* totals and the
 * last* slip fields carry the shared state. Box save and complete, forward and backward confirm,
 * shortage and cancel calls post to service endpoints and then reload. Labels and statements print
 * only when the policy codes in policyValInfo allow it.
 */
package oblafen.views;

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
import javafx.scene.layout.Region;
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

/**
 * Overrides the window hooks of OblafenControllerSupport (shown, close request, close, activate,
 * key release). Most handlers end in setScanFocus so the next barcode lands in edtScan.
 */
public class SCAN_LOF03010E0Controller extends OblafenControllerSupport {
	private static final Logger logger = LoggerFactory.getLogger(SCAN_LOF03010E0Controller.class);
	
	@FXML private AnchorPane acpRoot;
	@FXML private GridPane grpCondition;
	@FXML private ComboBox<String> cboQCenterCd;
	@FXML private TableView<Map<String, Object>> grdMaster;
	/**
	 * Wraps grdMaster and is built in grdMasterInitialize, which must run before onClear or any
	 * scan. Each row is a map keyed by column name. A "CRUD" value of "U" marks a line with
	 * inspection that has not been saved yet.
	 */
	private GridDataSet gdsMaster;
	@FXML private TableView<Map<String, Object>> grdDetail;
	/**
	 * Holds serial rows for the current slip. The save paths read it with the true flag of
	 * getRowCount/getRow, and the serial popup result installs a filter callback on it.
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
	 * Kept in a field so that addSceneHeightChangeListener can refuse to register a second copy
	 * and onClose can detach this exact instance.
	 */
	private ChangeListener<Number> sceneHeightChangeListener;
	/**
	 * Row count of grpOrderInfo when the window is tall enough. It is also the starting value of
	 * orderInfoVisibleRows and the point at which the tooltip is dropped.
	 */
	private final int ORDER_INFO_MAX_ROWS = 8;
	
	/**
	 * A single slip, opened by an "OP" or "TD" barcode, by a waybill, or from the list popup. The
	 * whole slip is inspected and completed together.
	 */
	private final int ORDER_TYPE_ORDER = 1;
	/**
	 * A batch opened by a "TP" barcode. Grid rows belong to different slips, so the selected row
	 * decides which slip is acted on.
	 */
	private final int ORDER_TYPE_TOTAL = 2;
	/**
	 * Sent as P_INOUT_GRP when a scanned value is tried as a waybill number.
	 */
	private final String INOUT_GRP_B2CF = "DF";
	private final int SCAN_DIV_DEFAULT = 0;
	private final int SCAN_DIV_TDAS = 1;
	/**
	 * Stored in lastScanDiv for slips opened through a waybill. On box complete, box 1 of a car
	 * division "2" slip opened this way skips the label print.
	 */
	private final int SCAN_DIV_WBNO = 2;
	/**
	 * Used when a row has no BOX_NO, and as the box part of the label key printed after a
	 * completed TDAS lookup.
	 */
	private final int C_DEF_BOX_NO = 1;
	/**
	 * Counted to recognise barcode shapes: slip barcodes need exactly three, FN barcodes exactly
	 * one. onScanOrder also splits on it.
	 */
	private final String BARCD_DATA_DIV = "-";
	/**
	 * Passed to setOrderInfoValue and setItemInfoValue so that every label and every derived last*
	 * field is read as null.
	 */
	private final Map<String, Object> EMPTY_ROW_DATA = new HashMap<>();
	
	/**
	 * Together with lastHandlingKeyEvent, this suppresses auto-repeat. A new key code resets the
	 * handled flag, and the same key held down is swallowed until it is released.
	 */
	private KeyCode lastKeyCode = KeyCode.UNDEFINED;
	private boolean lastHandlingKeyEvent = false;
	/**
	 * Set when a slip picked from the list popup has DAS_BATCH_YN "Y". After a successful forward
	 * confirm the list popup is reopened. onScanOrder clears it.
	 */
	private boolean openedDasPopUp = false;
	/**
	 * Starts at 0, so the first adjustBoxNoFontSize call always applies a style.
	 */
	private int boxNoFontSize = 0;
	private int orderInfoVisibleRows = ORDER_INFO_MAX_ROWS;

	/**
	 * Maps a policy code to its value string, refilled by setPolicyValInfo. In the shown code:
	 * LO420 "N" blocks numpad entry, LO460 "Y" requires the statement printer and report, LO470
	 * "2" makes case and box barcodes count their pack quantities, LO621 "1" enables the TDAS
	 * lookup, LO630 "Y" enables all printing, and LO450 is forwarded to report queries.
	 */
	private Map<String, Object> policyValInfo = new HashMap<>();
	/**
	 * Null until setProgramReportInfo runs. Afterwards it is keyed by report code (LABEL_LOF06,
	 * LABEL_LOF04, SPEC_LOM01), with a map of report settings as each value.
	 */
	private Map<String, Object> programReportInfo = null;
	
	/**
	 * True once onInquiry has loaded master rows, and false after onClear. Both the condition grid
	 * and the scan-division box bind their disabled state to it, so neither can change while a
	 * slip is open.
	 */
	private BooleanProperty openedOrder = new SimpleBooleanProperty(false);
	private String  lastCenterCd                   = null;
	private String  lastBuCd                       = null;
	private String  lastOutboundDate               = null;
	/**
	 * Set only from the list popup result. It is handed back as P_OUTBOUND_DATE when the popup is
	 * reopened, and onClear leaves it untouched.
	 */
	private String  lastPopOutboundDate            = null;
	private String  lastOutboundNo                 = null;
	private String  lastOutboundBatch              = null;
	/**
	 * Remembers the batch of the last slip picked from the list popup, for reopening it.
	 * onClear(0) empties it, but the popup handler sets it again right after clearing.
	 */
	private String  lastPopOutboundBatch           = null;
	private String  lastCarrierCd                  = null;
	private String  lastBrandCd                    = null;
	private String  lastItemCd                     = null;
	private String  lastItemState                  = null;
	private String  lastItemLot                    = null;
	private String  lastSerialItemDiv              = null;
	private String  lastInspectYn                  = "N";             // Y: 검수완료
	private String  lastCancelYn                   = "N";             // Y: 주문취소
	private String  lastShortageYn                 = "N";
	/**
	 * "Y" only on the first load after a scan or popup pick. onClear resets it in both modes, so a
	 * reload through onReinquiry skips the CCTV start message and the TDAS print step.
	 */
	private String  lastFirstYn                    = "N";
	private int     lastScanDiv                    = SCAN_DIV_DEFAULT;  //전표스캔구분(기본,TDAS,WBNO)
	/**
	 * Holds ORDER_TYPE_ORDER or ORDER_TYPE_TOTAL once a slip is open. The initial 0 matches
	 * neither, so onInquiry would take the batch branch.
	 */
	private int     lastOrderType                  = 0;
	private String  lastCarDivAttr01Cd             = null;           // 차량구분속성01코드 (2: 내수, 3: 외송)
	private String  lastWbFormDiv                  = null;           // 운송장형태구분
	private String  lastShipRcpNo                  = null;           // 출력용 운송장번호 Shipping Number
	private String  lastHdcDiv                     = null;           // 택배사구분
	private String  lastHdcCustCd                  = null;           // 택배 거래처코드
	private String  lastNextShelfNo                = null;
	private String  lastDasBatchYn                 = null;           // DAS 배치여부
	
	/**
	 * Slip-wide totals over gdsMaster. The remaining total always equals entry minus (confirm plus
	 * inspect), and it is left at 0 when the entry total is 0.
	 */
	private int lastSumEntryQty    = 0;
	private int lastSumConfirmQty  = 0;
	private int lastSumInspectQty  = 0;
	private int lastSumRemainQty   = 0;	
	
	/**
	 * Set when the TDAS lookup reports O_COMPLETE_YN "Y". onInquiry consumes it to print labels
	 * and a statement once, then clears it.
	 */
	private boolean policy621Done   = false;
	/**
	 * Cleared at the start of each onSave worker and set only after the save call succeeds. The
	 * second Runnable of onSave reads it to decide whether to chain or reload.
	 */
	private boolean saveDone        = false;   
	/**
	 * Raised by F9, the forward-confirm button and the auto-complete paths. When onSave's second
	 * Runnable sees it together with saveDone, it runs onFWScanConfirm and clears it.
	 */
	private boolean doScanConfirm   = false;    
	
	@Override
	public void onInitialize(FXMLLoader loader, Parent root) throws Exception {
		super.onInitialize(loader, root);
	}

	/**
	 * addSceneHeightChangeListener reads acpRoot.getScene(), so it runs at show time. Its null
	 * check makes repeated show events harmless.
	 */
	public void onShown(ChildWindowEvent event) {
		logger.debug(logger.getName() + " shown...");
		
		addSceneHeightChangeListener();
		setScanFocus();
	}

	@Override
	public void onCloseRequest(ChildWindowEvent event) {
		logger.debug(logger.getName() + " close request...");
		
		// The prompt only appears when work is open and at least one master row is marked "U".
		// Consuming the event keeps the window open.
		if (isWorking() 
				&& gdsMaster.searchVal(OblafenApp.toMap(
						OblafenApp.toEntry("searchKey", new String[] { "CRUD" }),
						OblafenApp.toEntry("searchVal", new Object[] { "U" })
						)) > -1) {
			// 검수 중 일 때 종료 요청 발생 시 confirm
			if (OblafenApp.confirm("검수 중인 데이터가 있습니다. 종료하시겠습니까?") != ButtonType.YES) {
				setScanFocus();
				event.consume();
			}
		}
	}

	public void onClose(ChildWindowEvent event) {
		removeSceneHeightChangeListener();
	}

	@Override
	public void onWindowActivate() {
		logger.debug(logger.getName() + " activate...");
		
		setScanFocus();
	}

	@Override
	public void onWindowKeyReleased(KeyEvent event) {
		// Maps F1, F2 and F5 to F11 onto the on-screen labels. All real work stays in the click
		// handlers wired in initializeControls.
		Label fnButton = null;
		
		if (KeyCode.F1.equals(event.getCode())) {
			// F1
			fnButton = btnInit;
		} else if (KeyCode.F2.equals(event.getCode())) {
			// F2
			fnButton = btnShowOutList;
		} else if (KeyCode.F5.equals(event.getCode())) {
			// F5
			fnButton = btnBoxSave;
		} else if (KeyCode.F6.equals(event.getCode())) {
			// F6
			fnButton = btnSerialManage;
		} else if (KeyCode.F7.equals(event.getCode())) {
			// F7
			fnButton = btnBoxManage;
		} else if (KeyCode.F8.equals(event.getCode())) {
			// F8
			fnButton = btnBoxComplete;
		} else if (KeyCode.F9.equals(event.getCode())) {
			// F9
			doScanConfirm = true;
			fnButton = btnFWScanConfirm;
		} else if (KeyCode.F10.equals(event.getCode())) {
			// F10
			fnButton = btnBWScanConfirm;
		} else if (KeyCode.F11.equals(event.getCode())) {
			// F11
			fnButton = btnShortageRework;
		}
		
		if (fnButton == null) {
			return;
		}
		
		// A disabled label is skipped, so function keys obey the same enable rules as mouse
		// clicks.
		if (!fnButton.isDisable()) {
			// A synthetic primary single click is fired at the label. The handlers only call their
			// on* method and consume the event, so the coordinates and modifier flags are never
			// read.
			Event.fireEvent(fnButton, new MouseEvent(
					MouseEvent.MOUSE_CLICKED, 
					0, 0, 0, 0, 
					MouseButton.PRIMARY, 
					1, 
					true, true, true, true, true, true, true, true, true, true, 
					null));
		}
	}

	/**
	 * Call order matters: the center combo and its listener come first, then both grids (later
	 * code depends on gdsMaster and gdsDetail), then key and button wiring, policy loading and the
	 * printer check.
	 */
	public void initializeControls() {
		logger.debug(logger.getName() + " initialize...");
		
		OblafenApp.setInit(cboQCenterCd
				, "/SCAN_LOF03010E0/getDataSet.do"
				, OblafenApp.toMap(
						OblafenApp.toEntry("P_QUERY_ID", "WC.POP_CSUSERCENTER"),
						OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
								OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID")),
								OblafenApp.toEntry("P_CENTER_CD", "%")
								))
						)
				, OblafenApp.toMap(
						OblafenApp.toEntry("codeField", "CENTER_CD"),
						OblafenApp.toEntry("nameField", "CENTER_NM")
						)
				);
		// Preselects the user's own center. Slip barcodes must carry this center code, or
		// onScanOrder rejects them.
		OblafenApp.setValue(cboQCenterCd, OblafenApp.getUserInfo("CENTER_CD"));
		// Policy values are fetched per center, so a center change reloads them.
		cboQCenterCd.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				setPolicyValInfo();
				setScanFocus();
			}
		});
		
		EventHandler<ActionEvent> scanDivAction = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				setScanFocus();
			}
		};
		// Only rgbScanDiv1 gets this handler. Choosing it just returns focus to the scan field.
		rgbScanDiv1.setOnAction(scanDivAction);

		grdMasterInitialize();
		grdDetailInitialize();
		
		// An event filter runs before the TextField's own key handling. This lets
		// edtScanOnKeyEventFilter consume Enter, Tab and the numpad operators before they edit the
		// text.
		edtScan.addEventFilter(KeyEvent.ANY, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				edtScanOnKeyEventFilter(event);
			}
		});
		
		btnInspectionInfo.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				setVisibleInspectionInfo(!vbxInspectionInfo.isVisible());
				event.consume();
			}
		});
		
		// These maximum heights are the same values restored when the window grows back to
		// ORDER_INFO_MAX_ROWS visible rows.
		vbxOrderInfo.setMaxHeight(276.0);
		vbxItemInfo.setMaxHeight(302.0);
		// Passing 0 as the font size makes adjustBoxNoFontSize pick a size from the new label
		// height.
		lblBoxNo.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable,
					Number oldValue, Number newValue) {
				adjustBoxNoFontSize(newValue, 0);
			}
		});

		// The bindings make openedOrder the only thing that enables or disables these areas.
		// Calling setDisable on them directly would throw while they are bound.
		grpCondition.disableProperty().bind(openedOrder);
		hbxScanDiv.disableProperty().bind(openedOrder);

		btnShowOutList.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				onShowOutList();
				event.consume();
			}
		});
		
		btnSerialManage.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				onSerialManage();
				event.consume();
			}
		});
		
		btnBoxSave.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				onBoxSave();
				event.consume();
			}
		});
		
		btnBoxComplete.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				onBoxComplete();
				event.consume();
			}
		});
		
		btnBoxManage.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				onBoxManage();
				event.consume();
			}
		});
		
		// doScanConfirm is raised only for the duration of onFWScanConfirm and cleared when it
		// returns.
		btnFWScanConfirm.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Flag for Confirm
				doScanConfirm = true;
				
				// F/W Scan Confirm
				onFWScanConfirm();
				
				doScanConfirm = false;
				event.consume();
			}
		});
		
		btnBWScanConfirm.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// B/W Scan Confirm
				onBWScanConfirm();
				
				event.consume();
			}
		});
		
		btnShortageRework.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Shortage Rework
				onShortageRework();
				
				event.consume();
			}
		});
		
		// The event is consumed before the prompt so the click does not propagate if
		// initialisation is refused.
		btnInit.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				event.consume();
				// 초기화
				if (isWorking()) {
					// 검수작업 중 일때 초기화 요청 시 confirm
					if (OblafenApp.confirm("현재 검수 작업 중 입니다.\n\n초기화 하시겠습니까?") != ButtonType.YES) {
						setScanFocus();
						return;
					}
				}
				onClear(0);
			}
		});

		// 정책 조회
		setPolicyValInfo();

		// Every label printer switched on in GlobalProperties needs a configured printer. The
		// statement printer is required only when LO460 is "Y". On failure, scanning and the list
		// popup are disabled until onClear enables the scan field again.
		ConfigurationManager cm = ConfigurationManager.getInstance();
		if (
				   GlobalProperties.getBoolean("USE_PRINTER_WB_01_LABEL", false) && OblafenApp.isNull(cm.getPrinterWB01Label())
				|| GlobalProperties.getBoolean("USE_PRINTER_WB_02_LABEL", false) && OblafenApp.isNull(cm.getPrinterWB02Label())
				|| GlobalProperties.getBoolean("USE_PRINTER_WB_03_LABEL", false) && OblafenApp.isNull(cm.getPrinterWB03Label())
				|| GlobalProperties.getBoolean("USE_PRINTER_WB_04_LABEL", false) && OblafenApp.isNull(cm.getPrinterWB04Label())
				|| "Y".equals(policyValInfo.get("LO460")) && GlobalProperties.getBoolean("USE_PRINTER_LO_SPEC", false) && OblafenApp.isNull(ConfigurationManager.getInstance().getPrinterLOSpec())
				) {
			edtScan.setDisable(true);
			btnShowOutList.setDisable(true);
			
			OblafenApp.error("자동출력 프린터가 설정되지 않았습니다.\n\n환경설정에서 프린터를 먼저 설정하십시오."
					+ "[W023]"
					);
			return;
		}
	}

	/**
	 * clearType 0 is a full reset that also forgets the slip keys, order type, scan division and
	 * popup batch. Any other value keeps center, BU, date, number and batch, so onInquiry can
	 * reload the same slip; onReinquiry passes 1. Both modes reset item fields, flags, totals,
	 * both grids, the panels and the action buttons.
	 */
	public void onClear(int clearType) {
		if (clearType == 0) {
			lastCenterCd                   = null;
			lastBuCd                       = null;
			lastOutboundDate               = null;
			lastOutboundNo                 = null;
			lastOutboundBatch              = null;
			lastPopOutboundBatch           = null;
			lastOrderType                  = ORDER_TYPE_ORDER;
			lastScanDiv                    = SCAN_DIV_DEFAULT;
			lastNextShelfNo                = null;
			lastDasBatchYn                 = null;
		
			// Only a full reset restores the batch-mode layout: the scan-division box is shown
			// again, and the item summary and ORDERER_NM column are hidden.
			OblafenApp.setValue(lblOrderType, "-----");
			setVisibleScanDiv(true);
			lblItemInfo.setVisible(false);
			gdsMaster.getColumn("ORDERER_NM").setVisible(false);
			gdsMaster.adjustColumnWidth();
		}
		openedOrder.set(false);
		lastItemCd                     = null;
		lastItemState                  = null;
		lastItemLot                    = null;
		lastBrandCd                    = null;
		lastCarrierCd                  = null;
		lastCarDivAttr01Cd             = null;
		lastWbFormDiv                  = null;
		lastHdcCustCd                  = null;
		lastHdcDiv                     = null;
		lastShipRcpNo                  = null;
		lastSerialItemDiv              = null;
		lastInspectYn                  = "N";
		lastCancelYn                   = "N";
		lastShortageYn                 = "N";
		lastFirstYn                    = "N";
		
		lastSumEntryQty   = 0;
		lastSumConfirmQty = 0;
		lastSumInspectQty = 0;
		lastSumRemainQty  = 0;
		
		gdsMaster.clear();
		gdsDetail.clear();
		
		// setOrderInfoValue ends by calling setPolicyValInfo and setProgramReportInfo, so every
		// clear also makes those server calls.
		setOrderInfoValue(EMPTY_ROW_DATA);
		setBoxNoStyle("stySummary");
		OblafenApp.setValue(lblBoxNo, "검수대기");
		setItemInfoValue(EMPTY_ROW_DATA);
		pbInspectRate.setProgress(0.0);
		OblafenApp.setValue(lblInspectRate, "0 / 0 [ 0%]");

		// All action buttons start disabled. onInquiry or grdMasterOnScroll enables the ones that
		// fit the loaded slip's status.
		btnBoxComplete.setDisable(true);
		btnSerialManage.setDisable(true);
		btnBoxSave.setDisable(true);
		btnBoxManage.setDisable(true);
		btnFWScanConfirm.setDisable(true);
		btnBWScanConfirm.setDisable(true);
		btnShortageRework.setDisable(true);

		// Scanning is re-enabled here, which undoes the printer check and the shortage branch of
		// grdMasterOnScroll.
		edtScan.setDisable(false);
		setScanFocus();
	}

	/**
	 * Loads the slip or batch identified by the last* keys. The single-slip branch checks status
	 * in a fixed order: cancelled, shortage, first-load CCTV and TDAS printing, already inspected,
	 * then detail load. Both branches end by refreshing policies and report info, unless a status
	 * check returned earlier.
	 */
	public void onInquiry() {
		
		logger.debug("OrderInfo: " + lastCenterCd + ", " + lastBuCd + ", " + lastOutboundDate + ", " + lastOutboundNo + ", " + lastOutboundBatch);
		
		HttpEntity requestParams = null;
		ResultVo resultVo        = null;
		if (ORDER_TYPE_ORDER == lastOrderType) {
			// 출고전표전법 체크 ----------------------------------->	
			if (OblafenApp.isNull(lastOutboundNo)) {
				OblafenApp.error("출고번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오."
						+ "[W001]"
						);
				setScanFocus();
				return;
			}
			
			// 출고전표 조회
			requestParams = OblafenApp.toRequestParams(
					OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_MASTER_ORDER"),
					OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
							OblafenApp.toEntry("P_CENTER_CD", lastCenterCd),
							OblafenApp.toEntry("P_BU_CD", lastBuCd),
							OblafenApp.toEntry("P_OUTBOUND_DATE", lastOutboundDate),
							OblafenApp.toEntry("P_OUTBOUND_NO", lastOutboundNo)
					        ))
					);
			resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", requestParams);
			if (resultVo.getResultCd() != 0) {
				OblafenApp.error(resultVo);
				setScanFocus();
				return;
			}
			
			List<Map<String, Object>> resultSet = resultVo.getResultSet();
			if (resultSet == null || resultSet.size() == 0) {
				OblafenApp.error("존재하지 않는 출고전표입니다. 확인 후 작업하십시오." + "[W002]");
				setScanFocus();
				return;
			}
			// openedOrder is set only after rows arrive, so an empty or failed query leaves the
			// screen closed.
			gdsMaster.addAll(resultSet);
			openedOrder.set(true);
			
			// Master 조회 정상
			Map<String, Object> rowData = resultSet.get(0);
			// Row 0 supplies the slip-level data. All rows of an order query share one slip, so
			// any row would give the same header.
			setOrderInfoValue(rowData);
			
			gdsMaster.select(0);
			setCalcSummary();
			
			lastInspectYn      = (String)rowData.get("INSPECT_YN");
			lastCancelYn  = (String)rowData.get("CANCEL_YN");
			lastShortageYn     = (String)rowData.get("SHORTAGE_YN");
			lastCarDivAttr01Cd = (String)rowData.get("CAR_DIV_ATTR01_CD");
			lastWbFormDiv      = (String)rowData.get("WB_FORM_DIV");
			// A cancelled slip locks every action, including shortage rework, and returns before
			// details or report checks are loaded.
			if ("Y".equals(lastCancelYn)) {
				btnSerialManage.setDisable(true);
				btnBoxSave.setDisable(true);
				btnBoxComplete.setDisable(true);
				btnBoxManage.setDisable(true);
				btnFWScanConfirm.setDisable(true);
				btnBWScanConfirm.setDisable(true);
				btnShortageRework.setDisable(true);
				
				setBoxNoStyle("styError");
				OblafenApp.setValue(lblBoxNo, "주문취소");
				OblafenApp.error("주문취소된 전표입니다." + "[W003]");
				return;
			}
			
			// A shortage slip keeps only shortage rework enabled, so onShortageRework is the only
			// way forward.
			if ("Y".equals(lastShortageYn)) {
				btnBoxSave.setDisable(true);
				btnSerialManage.setDisable(true);
				btnBoxComplete.setDisable(true);
				btnBoxManage.setDisable(true);
				btnFWScanConfirm.setDisable(true);
				btnBWScanConfirm.setDisable(true);
				btnShortageRework.setDisable(false);

				setBoxNoStyle("styError");
				OblafenApp.setValue(lblBoxNo, "결품발생");
				OblafenApp.error("결품발생된 전표입니다." + "[W004]");
				return;
			}
			
			// Runs on the first load only, and either when the TDAS lookup reported completion or
			// when the slip is not yet inspected. For example, a slip scanned fresh with
			// INSPECT_YN "Y" and policy621Done false skips both the CCTV start message and the
			// prints.
			if ("Y".equals(lastFirstYn) && (policy621Done || !"Y".equals(lastInspectYn))) {
				// CCTV 정보 전송
				sendCCTVStartInfo(rowData);
				
				// ★TDAS 정책(621) 사용여부에 따른 처리★
				if ("1".equals(policyValInfo.get("LO621")) && policy621Done) {
					// 국내운송장 출력
					List<String> printSetLabel = new ArrayList<>();
					List<String> printSetSpec  = new ArrayList<>();

					printSetLabel.add(lastBuCd + ";" + lastOutboundDate + ";" + lastOutboundNo + ";" + C_DEF_BOX_NO);
					onPrintDomesticWBLabel(printSetLabel);
					
					// 해외운송장 출력
					onPrintOverseasWBLabel(printSetLabel);

					// 거래명세서 출력
					printSetSpec.add(lastOutboundNo);
					onPrintLOSpec(printSetSpec);
					
					// CCTV 정보 전송
					sendCCTVEndInfo();

					// Cleared so that a later reload cannot print the same documents twice.
					policy621Done = false;
				}
			}

			// BOX_NO is the box currently being filled. A completed slip shows one less, so BOX_NO
			// 3 displays "검수완료[2]".
			int boxNo = OblafenApp.toInt(rowData.get("BOX_NO"), C_DEF_BOX_NO);
			// An inspected slip allows only box management and backward confirm. It returns before
			// the detail query and the report checks.
			if ("Y".equals(lastInspectYn)) {
				btnBoxSave.setDisable(true);
				btnSerialManage.setDisable(true);
				btnBoxComplete.setDisable(true);
				btnBoxManage.setDisable(false);
				btnFWScanConfirm.setDisable(true);
				btnBWScanConfirm.setDisable(false);
				btnShortageRework.setDisable(true);
				
				setBoxNoStyle("stySpecial");
				OblafenApp.setValue(lblBoxNo, "검수완료[" + (boxNo - 1) + "]");
				return;
			}
			
			// 검수내역 조회
			requestParams = OblafenApp.toRequestParams(
					OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_DETAIL"),
					OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
							OblafenApp.toEntry("P_CENTER_CD", lastCenterCd),
							OblafenApp.toEntry("P_BU_CD", lastBuCd),
							OblafenApp.toEntry("P_OUTBOUND_DATE", lastOutboundDate),
							OblafenApp.toEntry("P_OUTBOUND_NO", lastOutboundNo),
							OblafenApp.toEntry("P_BOX_NO", boxNo)
					        ))
					);
			resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", requestParams);
			if (resultVo.getResultCd() != 0) {
				OblafenApp.error(resultVo);
				return;
			}
			
			// Detail 조회 정상
			List<Map<String, Object>> resultDetailSet = resultVo.getResultSet();
			if (resultDetailSet != null && resultDetailSet.size() > 0) {
				gdsDetail.addAll(resultDetailSet);
			}
			
			setBoxNoStyle(null);
			OblafenApp.setValue(lblBoxNo, boxNo);
			// Box save is disabled once BOXING_YN is "Y". Shortage rework is disabled only when
			// SHORTAGE_YN is exactly "N", so a null value leaves it enabled.
			btnBoxSave.setDisable("Y".equals(rowData.get("BOXING_YN")));
			btnBoxComplete.setDisable(false);
			btnBoxManage.setDisable(false);
			btnFWScanConfirm.setDisable(false);
			btnBWScanConfirm.setDisable(true);
			btnShortageRework.setDisable("N".equals(rowData.get("SHORTAGE_YN")));
			
			setScanFocus();
		} else {
			// 출고차수전법 체크 ---------------------------------->
			if (OblafenApp.isNull(lastOutboundBatch)) {
				OblafenApp.error("출고차수를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오."
						+ "[W005]"
						);
				setScanFocus();
				return;
			}

			// 출고차수별 조회
			requestParams = OblafenApp.toRequestParams(
					OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_MASTER_TOTAL"),
					OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
							OblafenApp.toEntry("P_CENTER_CD"       , lastCenterCd      ),
							OblafenApp.toEntry("P_BU_CD"			 , ""					),
							OblafenApp.toEntry("P_OUTBOUND_DATE"   , lastOutboundDate  ),
							OblafenApp.toEntry("P_OUTBOUND_BATCH"  , lastOutboundBatch )
					        ))
					);
			resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", requestParams);
			if (resultVo.getResultCd() != 0) {
				OblafenApp.error(resultVo);
				setScanFocus();
				return;
			}
			
			List<Map<String, Object>> resultSet = resultVo.getResultSet();
			if (resultSet == null || resultSet.size() == 0) {
				OblafenApp.error("존재하지 않는 출고차수입니다. 확인 후 작업하십시오." + "[W006]");
				setScanFocus();
				return;
			}
			gdsMaster.addAll(resultSet);
			openedOrder.set(true);
			gdsMaster.select(0);
			setCalcSummary();
			
			// lastSerialItemDiv holds whatever setItemInfoValue or setOrderInfoValue last stored.
			// The serial button is enabled only when that value is "1".
			btnSerialManage.setDisable(!"1".equals(OblafenApp.nullTo(lastSerialItemDiv, "")));

			setScanFocus();
		}

		// Policies are fetched again now that lastBuCd may be known. setPolicyValInfo sends "%"
		// while it is null.
		setPolicyValInfo();
		setProgramReportInfo();
		
		// Both waybill report codes must be configured, even though one slip prints only one of
		// them depending on HDC_DIV.
		if (programReportInfo.get("LABEL_LOF06") == null) {
			OblafenApp.error("택배송장 레포트 정보가 존재하지 않습니다."
					+ "\n\nWMS에서 프로그램 레포트 정보를 먼저 설정하십시오." + "[W035]"
					);
			setScanFocus();
			return;
		}
		if (programReportInfo.get("LABEL_LOF04") == null) {
			OblafenApp.error("택배송장 레포트 정보가 존재하지 않습니다."
					+ "\n\nWMS에서 프로그램 레포트 정보를 먼저 설정하십시오." + "[W037]"
					);
			setScanFocus();
			return;
		}
		// The statement report is required only under LO460 "Y", matching the printer check in
		// initializeControls.
		if ("Y".equals(policyValInfo.get("LO460")) && programReportInfo.get("SPEC_LOM01") == null) {
			OblafenApp.error("거래명세서 레포트 정보가 존재하지 않습니다."
					+ "\n\nWMS에서 프로그램 레포트 정보를 먼저 설정하십시오." + "[W043]"
					);
			setScanFocus();
			return;
		}
	}
	
	/**
	 * Reloads the open slip or batch and puts the selection back on the same line. The line is
	 * matched by outbound number, brand and item, so a batch keeps the same order line selected.
	 * With nothing selected it just reloads.
	 */
	public void onReinquiry() {
		Map<String, Object> rowData = gdsMaster.getSelectedItem();
		if (rowData == null) {
			onClear(1);
			onInquiry();
		} else {
			String[] lastKeys = new String[] { "OUTBOUND_NO", "BRAND_CD", "ITEM_CD" };
			Object[] lastVals = new Object[] { rowData.get("OUTBOUND_NO"), rowData.get("BRAND_CD"), rowData.get("ITEM_CD") };
			onClear(1);
			onInquiry();
			
			int searchIndex = gdsMaster.searchVal(OblafenApp.toMap(
					OblafenApp.toEntry("searchKey", lastKeys),
					OblafenApp.toEntry("searchVal", lastVals)
					));
			if (searchIndex > -1) {
				gdsMaster.select(searchIndex);
			}
		}
	}
	
	/**
	 * saveType 1 is box save (P_COMPLETE_YN "N") and needs at least one line to send. saveType 2
	 * is box complete ("Y") and needs inspected quantity. Validation and the post run in the first
	 * Runnable through delayRunSafe. The second Runnable hides the dialog and, only after a
	 * success, chains forward confirm when doScanConfirm is set, then reloads.
	 */
	public void onSave(final int saveType) {
		if (!openedOrder.get()) {
			setScanFocus();
			return;
		}
		int rowCount = gdsMaster.getRowCount();
		if (rowCount == 0) {
			setScanFocus();
			return;
		}
		
		String saveTypeName = (saveType == 1 ? "박스저장" : "박스완료");
		OblafenApp.showProgressDialog(saveTypeName + " 처리 중 입니다. 잠시만 기다리십시오.");
		
		OblafenApp.delayRunSafe(
				new Runnable() {
					@Override
					public void run() {
						if (OblafenApp.isNull(lastOutboundNo)) {
							OblafenApp.error("출고번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오."
									+ "[W007]"
									);
							OblafenApp.hideProgressDialog();
							setScanFocus();
							return;
						}
						
						// The box number is read back from lblBoxNo, which onInquiry and
						// grdMasterOnScroll set to BOX_NO while a slip is workable.
						String lastBoxNo = OblafenApp.getValue(lblBoxNo);
						if (OblafenApp.isNull(lastBoxNo)) {
							OblafenApp.error("박스번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오."
									+ "[W008]"
									);
							OblafenApp.hideProgressDialog();
							setScanFocus();
							return;
						}
						
						// Reset before validation, so an early return here never lets the second
						// Runnable act on an earlier success.
						saveDone = false;
						
						Map<String, Object> rowData = null;
				    	Map<String, Object> saveData = null;
						HttpEntity requestParams = null;
						ResultVo resultVo = null;
						
						List<Map<String, Object>> saveSet        = new ArrayList<>();
						List<Map<String, Object>> saveDetailSet = new ArrayList<>();

						if (lastOrderType == ORDER_TYPE_ORDER) {
							// Order -------------------------------------------------->
							// "검수 후 (박스저장/박스완료) 처리하십시오."
							if (saveType == 2 && lastSumInspectQty == 0) {
								OblafenApp.error("검수 후 " + saveTypeName + " 처리하십시오." + "[W009]");
								OblafenApp.hideProgressDialog();
								setScanFocus();
								return;
							}
							
							// Only lines marked "U" are sent. P_CONFIRM_QTY carries INSPECT_QTY,
							// which is the quantity counted since the last save.
							for (int row = 0; row < rowCount; row++) {
								rowData = gdsMaster.getRow(row);
								if (!"U".equals(rowData.get("CRUD"))) {
									continue;
								}
								
								saveData = new HashMap<>();
								saveData.put("P_CENTER_CD"		, rowData.get("CENTER_CD"));
								saveData.put("P_BU_CD"			, rowData.get("BU_CD"));
								saveData.put("P_OUTBOUND_DATE"	, rowData.get("OUTBOUND_DATE"));
								saveData.put("P_OUTBOUND_NO"	, rowData.get("OUTBOUND_NO"));
								saveData.put("P_BOX_NO"			, rowData.get("BOX_NO"));
								saveData.put("P_BRAND_CD"		, rowData.get("BRAND_CD"));
								saveData.put("P_ITEM_CD"		, rowData.get("ITEM_CD"));
								saveData.put("P_ITEM_STATE"		, rowData.get("ITEM_STATE"));
								saveData.put("P_ITEM_LOT"		, rowData.get("ITEM_LOT"));
								saveData.put("P_CONFIRM_QTY"	, rowData.get("INSPECT_QTY"));
								saveData.put("P_SAVE_TYPE"	    , "I");
								saveSet.add(saveData);
							}
							
							// 시리얼관리 상세 저장데이터 생성
							int rowDetailCount = gdsDetail.getRowCount(true);
							for (int row = 0; row < rowDetailCount; row++) {
								rowData = gdsDetail.getRow(row, true);
								if ("D".equals(rowData.get("CRUD"))) {
									continue;
								}
								
						        Map<String, Object> saveDetailData = new HashMap<>();
						
								saveDetailData.put("P_CENTER_CD"		, rowData.get("CENTER_CD"));   
								saveDetailData.put("P_BU_CD"			, rowData.get("BU_CD"));
								saveDetailData.put("P_OUTBOUND_DATE"	, rowData.get("OUTBOUND_DATE"));
								saveDetailData.put("P_OUTBOUND_NO"		, rowData.get("OUTBOUND_NO"));
								saveDetailData.put("P_BOX_NO"			, rowData.get("BOX_NO"));
								saveDetailData.put("P_ITEM_SERIAL"		, rowData.get("ITEM_SERIAL"));
								saveDetailData.put("P_SERIAL_DATA_DIV"	, rowData.get("SERIAL_DATA_DIV"));
								saveDetailData.put("P_BRAND_CD"			, rowData.get("BRAND_CD"));
								saveDetailData.put("P_ITEM_CD"			, rowData.get("ITEM_CD"));
								saveDetailData.put("P_CONFIRM_QTY"		, rowData.get("CONFIRM_QTY"));
								saveDetailData.put("P_USER_ID"			, OblafenApp.getUserInfo("USER_ID"));
								saveDetailSet.add(saveDetailData);
							}
						} else {
							// Total :--------------------------------------------------------------
							rowData = gdsMaster.getSelectedItem();
							if (rowData == null) {
								OblafenApp.error("처리할 상품 선택 후 " + saveTypeName + " 처리하십시오." + "[W010]");
								OblafenApp.hideProgressDialog();
								setScanFocus();
								return;
							}
							
							int inspectQty = OblafenApp.toInt(rowData.get("INSPECT_QTY"));
							if (inspectQty == 0 && saveSet.size() == 0) {
								OblafenApp.error("검수 후 " + saveTypeName + " 처리하십시오." + "[W011]");
								OblafenApp.hideProgressDialog();
								setScanFocus();
								return;
							}
							
							// If the selected line is not "U", saveSet stays empty. Box save then
							// stops at W012, while box complete goes on with only the serial rows.
							if ("U".equals(rowData.get("CRUD"))) {
								// 선택된 행만 저장한다.
								saveData = new HashMap<>();
								saveData.put("P_CENTER_CD"		, rowData.get("CENTER_CD"));
								saveData.put("P_BU_CD"			, rowData.get("BU_CD"));
								saveData.put("P_OUTBOUND_DATE"	, rowData.get("OUTBOUND_DATE"));
								saveData.put("P_OUTBOUND_NO"	, rowData.get("OUTBOUND_NO"));
								saveData.put("P_BOX_NO"			, rowData.get("BOX_NO"));
								saveData.put("P_BRAND_CD"		, rowData.get("BRAND_CD"));
								saveData.put("P_ITEM_CD"		, rowData.get("ITEM_CD"));
								saveData.put("P_ITEM_STATE"		, rowData.get("ITEM_STATE"));
								saveData.put("P_ITEM_LOT"		, rowData.get("ITEM_LOT"));
								saveData.put("P_CONFIRM_QTY"	, inspectQty);
								saveData.put("P_SAVE_TYPE"	    , "I");
								saveSet.add(saveData);
							}
							
							// 시리얼관리 상세 저장데이터 생성
							int rowDetailCount = gdsDetail.getRowCount(true);
							for (int row = 0; row < rowDetailCount; row++) {
								rowData = gdsDetail.getRow(row, true);
								if ("D".equals(rowData.get("CRUD"))) {
									continue;
								}
								
						        Map<String, Object> saveDetailData = new HashMap<>();
						
								saveDetailData.put("P_CENTER_CD"		, rowData.get("CENTER_CD"));   
								saveDetailData.put("P_BU_CD"			, rowData.get("BU_CD"));
								saveDetailData.put("P_OUTBOUND_DATE"	, rowData.get("OUTBOUND_DATE"));
								saveDetailData.put("P_OUTBOUND_NO"		, rowData.get("OUTBOUND_NO"));
								saveDetailData.put("P_BOX_NO"			, rowData.get("BOX_NO"));
								saveDetailData.put("P_ITEM_SERIAL"		, rowData.get("ITEM_SERIAL"));
								saveDetailData.put("P_SERIAL_DATA_DIV"	, rowData.get("SERIAL_DATA_DIV"));
								saveDetailData.put("P_BRAND_CD"			, rowData.get("BRAND_CD"));
								saveDetailData.put("P_ITEM_CD"			, rowData.get("ITEM_CD"));
								saveDetailData.put("P_CONFIRM_QTY"		, rowData.get("CONFIRM_QTY"));
								saveDetailData.put("P_USER_ID"			, OblafenApp.getUserInfo("USER_ID"));
								saveDetailSet.add(saveDetailData);
							}
						}
						
						// This catches box save with nothing to send in either mode.
						if (saveType == 1 && saveSet.size() == 0) {
							OblafenApp.error("검수 후 " + saveTypeName + " 처리하십시오." + "[W012]");
							OblafenApp.hideProgressDialog();
							setScanFocus();
							return;
						}
						
						// The master block comes from the last* fields, the box number from the
						// label, and the carrier and courier codes from setOrderInfoValue.
						requestParams = OblafenApp.toRequestParams(
								OblafenApp.toEntry("P_DS_MASTER"				, OblafenApp.toMap(
										OblafenApp.toEntry("P_CENTER_CD"			, lastCenterCd),
										OblafenApp.toEntry("P_BU_CD"				, lastBuCd),
										OblafenApp.toEntry("P_OUTBOUND_DATE"		, lastOutboundDate),
										OblafenApp.toEntry("P_OUTBOUND_NO"		, lastOutboundNo),
										OblafenApp.toEntry("P_BOX_NO"				, lastBoxNo),
										OblafenApp.toEntry("P_CARRIER_CD"			, lastCarrierCd),
										OblafenApp.toEntry("P_HDC_CUST_CD"        , lastHdcCustCd),
										OblafenApp.toEntry("P_HDC_DIV"        	, lastHdcDiv),
										OblafenApp.toEntry("P_USER_ID"			, OblafenApp.getUserInfo("USER_ID"))
										)),
								OblafenApp.toEntry("P_DS_DETAIL"				, saveSet),
								OblafenApp.toEntry("P_DS_SUB"					, saveDetailSet),
								OblafenApp.toEntry("P_COMPLETE_YN"			, (saveType == 1 ? "N" : "Y")),
								OblafenApp.toEntry("P_ORDER_TYPE"				, lastOrderType),
			                    OblafenApp.toEntry("P_SAVE_TYPE"		        , "T2")
								);
						
						resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/callLOScanBoxSave.do", requestParams);
						if (resultVo.getResultCd() != 0) {
							OblafenApp.hideProgressDialog();
							OblafenApp.error(resultVo);
							setScanFocus();
							return;
						}

						saveDone = true;
						
						// The condition is false only when the slip was opened by waybill scan,
						// the box is 1 and the car division is "2". For example, a waybill scan at
						// box 2 still prints, and so does an "OP" scan at box 1. Each printer
						// method filters further by its own policy and car division.
						if (saveType == 2 
								&& (lastScanDiv != SCAN_DIV_WBNO 
										|| OblafenApp.toInt(lastBoxNo) != 1 
										|| (OblafenApp.toInt(lastBoxNo) == 1 
												&& !"2".equals(lastCarDivAttr01Cd)))
								) {
							List<String> printSet = new ArrayList<>();
							// Each key has the form "bu;date;no;box", which onPrintDomesticWBLabel
							// splits back on ";".
							printSet.add(lastBuCd + ";" + lastOutboundDate + ";" + lastOutboundNo + ";" + lastBoxNo);

							// 국내운송장 출력
							onPrintDomesticWBLabel(printSet);

							// 해외운송장 출력
							onPrintOverseasWBLabel(printSet);
						}
						
						onReinquiry();
						setScanFocus();
					}
				}, new Runnable() {
					@Override
					public void run() {
						OblafenApp.hideProgressDialog(); 
						
						if (!saveDone) {
							return;
						}
							
						// Only reached after a successful save. The chained confirm is the
						// automatic completion started by a full count or by F9.
						if (doScanConfirm && saveDone) {
							onFWScanConfirm();
							doScanConfirm = false;
						}
						
						onReinquiry();
						setScanFocus();
					}
				});
	}
	
	/**
	 * Prints courier labels only when LO630 is "Y" and the car division is "2". Center, BU and
	 * LO450 are copied into finals before deferral, so the query uses the values current at call
	 * time. lastHdcDiv is read inside the Runnable.
	 */
	public void onPrintDomesticWBLabel(final List<String> printSet) {
		if (printSet == null || printSet.size() == 0) {
			return;
		}
		if (!"Y".equals(policyValInfo.get("LO630"))) {
			return;
		}
		if (!"2".equals(lastCarDivAttr01Cd)) {
			return;
		}
		
		OblafenApp.showTitleBarMessage("출력 중 입니다...");
		
		// 매개변수 재지정하여 스레드 호출
		final String centerCd    = lastCenterCd;
		final String buCd        = lastBuCd;
		final String policyLO450 = (String)policyValInfo.get("LO450");
		
		OblafenApp.delayRunSafe(
				new Runnable() {
					@Override
					public void run() {
						// 출력
						String reportCd = null;

						// HDC_DIV C1 or C2 selects report LABEL_LOF06, printed on the WB01
						// printer. B1 or B2 selects LABEL_LOF04, printed on the WB02 printer. Any
						// other value leaves reportCd null.
						if ("C1".equals(lastHdcDiv) || "C2".equals(lastHdcDiv)) {
							reportCd = "LABEL_LOF06";
						} else if ("B1".equals(lastHdcDiv) || "B2".equals(lastHdcDiv)) {
							reportCd = "LABEL_LOF04";
						}
						
						Map<String, Object> reportInfo = (Map<String, Object>)programReportInfo.get(reportCd);
						if (reportInfo == null) {
							OblafenApp.error("택배송장 출력을 위한 레포트 정보가 존재하지 않습니다."
								+ "\n\nWMS에서 출력 레포트 정보를 설정하십시오."
								+ "[W013]"
								);
							return;
						}

						Map<String, Object> printParams = new HashMap<>();
						printParams.put("P_REPORT_FILE"   , reportInfo.get("REPORT_DOC_URL"));
						printParams.put("P_REPORT_TITLE_NM"   , reportInfo.get("REPORT_TITLE_NM"));
						printParams.put("P_QUERY_ID"      , reportInfo.get("REPORT_QUERY_ID"));
						printParams.put("P_QUERY_PARAMS"  , OblafenApp.toMap(
								OblafenApp.toEntry("P_CENTER_CD"      , centerCd),
								OblafenApp.toEntry("P_BU_CD"          , buCd),
								OblafenApp.toEntry("P_POLICY_LO450"   , policyLO450)
								));
						printParams.put("P_INTERNAL_QUERY_YN", reportInfo.get("INTERNAL_QUERY_YN"));
						// All label keys are joined with commas into one P_CHECKED_VALUE, so one
						// print call covers every box in the set.
						printParams.put("P_CHECKED_VALUE"   , String.join(",", printSet));

						// The print-count update runs only after the matching print call returns
						// true. Each guard passes automatically when its division family does not
						// apply. For C1, printWB01Label must succeed, and the B test is then
						// false.
						if (("C1".equals(lastHdcDiv) || "C2".equals(lastHdcDiv)) == false || PrintManager.getInstance().printWB01Label(printParams)) {
							if (("B1".equals(lastHdcDiv) || "B2".equals(lastHdcDiv)) == false || PrintManager.getInstance().printWB02Label(printParams)) {
								// 운송장 출력수 업데이트
								for (int i = 0; i < printSet.size(); i++) {
									// Index 1 is the date, 2 the slip number and 3 the box. Index
									// 0 (BU) is sent through buCd instead.
									String[] updateKeyInfo = printSet.get(i).split(";");

									HttpEntity requestParams = OblafenApp.toRequestParams(
						   	        		OblafenApp.toEntry("P_CENTER_CD"			, centerCd),
						   	                OblafenApp.toEntry("P_BU_CD"			    , buCd),
						   	        		OblafenApp.toEntry("P_OUTBOUND_DATE"		, updateKeyInfo[1]),
						   	        		OblafenApp.toEntry("P_OUTBOUND_NO"		, updateKeyInfo[2]),
						   	        		OblafenApp.toEntry("P_BOX_NO"			    , updateKeyInfo[3]),
						   	                OblafenApp.toEntry("P_USER_ID"            , OblafenApp.getUserInfo("USER_ID"))
											);
						   	        
						   	        ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/callLOSetWbNoPrintCntUpdate.do", requestParams);
						   	        if (resultVo.getResultCd() != 0) {
						   	        	OblafenApp.error(resultVo);
					
						   	        	logger.error("callLOSetWbNoPrintCntUpdate Error: " + String.join(",", centerCd, buCd, updateKeyInfo[0], updateKeyInfo[1], updateKeyInfo[2]));
						   	        }
								}
							}
						}
					}
				}, OblafenApp.getHideTitleBarMessageCallback()
				);
	}
	
	/**
	 * Prints overseas labels only when LO630 is "Y", the car division is "3", and both the ship
	 * receipt number and the waybill form division are known. Form 1910 goes to the WB03 printer
	 * and 1920 to the WB04 printer.
	 */
	public void onPrintOverseasWBLabel(final List<String> printSet) {
		if (printSet == null || printSet.size() == 0) {
			return;
		}
		if (!"Y".equals(policyValInfo.get("LO630"))) {
			return;
		}
		if (!"3".equals(lastCarDivAttr01Cd)) {
			return;
		}
		if (OblafenApp.isNull(lastShipRcpNo) || OblafenApp.isNull(lastWbFormDiv)) {
			return;
		}
		
		OblafenApp.showTitleBarMessage("출력 중 입니다...");
		OblafenApp.delayRunSafe(new Runnable() {
			@Override
			public void run() {
				// 출력
				Map<String, Object> printParams = new HashMap<>();
				printParams.put("P_SHIP_RCP_NO", lastShipRcpNo);
				
				if (!"1910".equals(lastWbFormDiv) || PrintManager.getInstance().printWB03Label(printParams)) {
					if (!"1920".equals(lastWbFormDiv) || PrintManager.getInstance().printWB04Label(printParams)) {
					}
				}
			}
		}, OblafenApp.getHideTitleBarMessageCallback());
	}
	
	/**
	 * Prints the statement when both LO630 and LO460 are "Y". printSet holds outbound numbers,
	 * joined with commas into P_CHECKED_VALUE. The outbound date is copied at call time, like
	 * center, BU and LO450.
	 */
	public void onPrintLOSpec(final List<String> printSet) {
		if (printSet == null || printSet.size() == 0) {
			return;
		}
		if (!"Y".equals(policyValInfo.get("LO630"))) {
			return;
		}
		if (!"Y".equals(policyValInfo.get("LO460"))) {
			return;
		}
		
		OblafenApp.showTitleBarMessage("출력 중 입니다...");
		
		// 매개변수 재지정하여 스레드 호출
		final String centerCd    = lastCenterCd;
		final String buCd        = lastBuCd;
		final String outboundDate = lastOutboundDate;
		final String policyLO450 = (String)policyValInfo.get("LO450");
		
		OblafenApp.delayRunSafe(
				new Runnable() {
					@Override
					public void run() {
						// 출력
						Map<String, Object> reportInfo = (Map<String, Object>)programReportInfo.get("SPEC_LOM01");
						if (reportInfo == null) {
							OblafenApp.error("거래명세서 출력을 위한 레포트 정보가 존재하지 않습니다."
								+ "\n\nWMS에서 출력 레포트 정보를 설정하십시오."
								+ "[W014]"
								);
							return;
						}
						
						Map<String, Object> printParams = new HashMap<>();
						printParams.put("P_REPORT_FILE"   , reportInfo.get("REPORT_DOC_URL"));
						printParams.put("P_REPORT_TITLE_NM"   , reportInfo.get("REPORT_TITLE_NM"));
						printParams.put("P_QUERY_ID"      , reportInfo.get("REPORT_QUERY_ID"));
						printParams.put("P_QUERY_PARAMS"  , OblafenApp.toMap(
								OblafenApp.toEntry("P_CENTER_CD"      , centerCd),
								OblafenApp.toEntry("P_BU_CD"          , buCd),
								OblafenApp.toEntry("P_OUTBOUND_DATE"  , outboundDate),
								OblafenApp.toEntry("P_POLICY_LO450"   , policyLO450)
								));
						printParams.put("P_INTERNAL_QUERY_YN", reportInfo.get("INTERNAL_QUERY_YN"));
						printParams.put("P_CHECKED_VALUE"   , String.join(",", printSet));

						PrintManager.getInstance().printLOSpec(printParams);
					}
				}, OblafenApp.getHideTitleBarMessageCallback()
				);
	}
	
	/**
	 * Receives popup results by program id. Box management always triggers a reload. Serial
	 * management on "OK" rebuilds the serial rows and the selected line's quantities. The slip
	 * list on "OK" opens the chosen slip as a single order.
	 */
	public void onWindowResult(String windowType, String resultType, Map<String, Object> resultData) {
		logger.debug("onWindowResult: " + windowType + ", " + resultType + ", " + (resultData == null ? "null" : resultData.toString()));
		
		if ("SCAN_LOF03011P0".equals(windowType)) {
			// 박스관리
			onReinquiry();
			setScanFocus();
		} else if ("SCAN_LOF03012P0".equals(windowType)) {
			// 시리얼관리
			if ("OK".equals(resultType)) {
				OblafenApp.delayRunSafe(new Runnable() {
					@Override
					public void run() {
					
						// Serial changes are applied only while the slip is not inspected.
						if ("N".equals(lastInspectYn)) {
							int rowIndex = 0;
							Map<String, Object> rowData = null;
							
							gdsDetail.clear();
							List<Map<String, Object>> resultSet = (List<Map<String, Object>>)resultData.get("SERIAL_INFO");
							gdsDetail.addAll(resultSet);
							
							// The filter shows only serial rows of the current item that are not
							// marked "D". Null parts concatenate as "null" on both sides, so they
							// still compare equal.
							final String lastFilterVal = lastOutboundNo + lastBrandCd + lastItemCd + lastItemState + lastItemLot;
							gdsDetail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
								@Override
								public Boolean call(Map<String, Object> param) {
									return (lastFilterVal.equals(
												(String)param.get("OUTBOUND_NO")
												+ (String)param.get("BRAND_CD")
												+ (String)param.get("ITEM_CD")
												+ (String)param.get("ITEM_STATE")
												+ (String)param.get("ITEM_LOT")
												)
											&& !"D".equals(param.get("CRUD")));
								}
							});
							
							// Master 잔량 수정
							int sumSerialQty = gdsDetail.sumVal(OblafenApp.toMap(
									OblafenApp.toEntry("searchKey", new String[] {  }),
									OblafenApp.toEntry("searchVal", new Object[] {  }),
									OblafenApp.toEntry("sumKey", new String[] { "CONFIRM_QTY" })
									));
				            
				            rowIndex = gdsMaster.getSelectedIndex();
				            rowData = gdsMaster.getSelectedItem();
							
				            int entryQty = OblafenApp.toInt(rowData.get("ENTRY_QTY"));
				            int confirmQty = OblafenApp.toInt(rowData.get("CONFIRM_QTY"));
				            int totInspectQty = OblafenApp.toInt(resultData.get("QTY"));
		                    
				            // QTY is the popup's total count. For example, with entry 10 and
				            // confirm 4: QTY 6 gives INSPECT 2 and REMAIN 4. QTY 3 (below confirm)
				            // gives CONFIRM 3, INSPECT 0 and REMAIN 7.
				            if (totInspectQty < confirmQty) {
				            	rowData.put("CONFIRM_QTY", totInspectQty);
				            	rowData.put("INSPECT_QTY", 0);
				            	rowData.put("REMAIN_QTY", entryQty - totInspectQty);
				            } else {
				            	rowData.put("INSPECT_QTY", totInspectQty - confirmQty);
				            	rowData.put("REMAIN_QTY", entryQty - totInspectQty);
				            }
		                    rowData.put("CRUD", "U");
		                    OblafenApp.setValue(lblRemainQty, entryQty - sumSerialQty);
		                    OblafenApp.setValue(lblInspectQty, rowData.get("INSPECT_QTY"));
				            gdsMaster.setRow(rowIndex, rowData);
				            
				            // 검수 수량 업데이트 처리
				            setCalcSummary();
				            
				            // "개별상품" 전표 수량 모두 검수 후 시리얼 관리 수정 시 자동 검수 완료 처리
				            doScanConfirm = false;
				            if (lastOrderType == ORDER_TYPE_ORDER) {
				            	if (lastSumRemainQty == 0) {
				            		doScanConfirm = true;
				            		onBoxComplete();
				            	}
				            } else /* "일괄상품" */ {
				            	if (entryQty - totInspectQty == 0) {
				            		doScanConfirm = true;
				            		onBoxComplete();
				            	}
				            }
						}
					}
				}, 200);
			}
			
			setScanFocus();
		} else if ("SCAN_LOF03013P0".equals(windowType)) {
			// 차수전표조회
			if ("OK".equals(resultType)) {
				OblafenApp.delayRunSafe(
						new Runnable() {
							@Override
							public void run() {
								// Only an explicit NO keeps the current work; any other answer
								// proceeds.
								if (isWorking() && OblafenApp.confirm("현재 검수 작업 중 입니다.\n\n선택한 전표를 조회하시겠습니까?") == ButtonType.NO) {
									setScanFocus();
									return;
								}
								
								onClear(0);
								
								// onClear(0) has already run, so these keys replace a blank state.
								// lastOutboundBatch stays null because the slip opens in
								// single-order mode.
								lastCenterCd                   = (String)resultData.get("CENTER_CD");
								lastBuCd                       = (String)resultData.get("BU_CD");
								lastOutboundDate               = (String)resultData.get("OUTBOUND_DATE");
								lastOutboundNo                 = (String)resultData.get("OUTBOUND_NO");
								lastPopOutboundBatch           = (String)resultData.get("OUTBOUND_BATCH");
								lastNextShelfNo                = (String)resultData.get("NEXT_SHELF_NO");
								lastDasBatchYn                 = (String)resultData.get("DAS_BATCH_YN");

								lastPopOutboundDate            = lastOutboundDate;
								lastOrderType                  = ORDER_TYPE_ORDER;
								lastScanDiv                    = SCAN_DIV_DEFAULT;
								lastFirstYn                    = "Y";

								OblafenApp.setValue(lblOrderType, "ORDER");
								setVisibleScanDiv(false);
								onInquiry();
								// Set after onInquiry so that the next successful forward confirm
								// reopens the list popup.
								if ("Y".equals(lastDasBatchYn)) {
									openedDasPopUp = true;
								}
							}
						}, 200);
			} else {
				setScanFocus();
			}
		}
	}
	
	public void grdMasterInitialize() {
		gdsMaster = new GridDataSet(grdMaster);
		gdsMaster.columnAddAll(
				GridColumn.forNumberColumn("id"             , "No"          , false, 60),
				GridColumn.forTextColumn("ITEM_BAR_CD"      , "상품바코드"  , 120),
                GridColumn.forTextColumn("ITEM_CD"		    , "상품코드"    , 120),
                GridColumn.forTextColumn("ITEM_NM"		    , "상품명"      , 180),
				GridColumn.forTextColumn("BRAND_NM"				, "브랜드명"    , 100),
				GridColumn.forTextColumn("ORDERER_NM"		, "주문자"      , false, 100),
				GridColumn.forTextColumn("ITEM_SPEC"		, "규격"        , 80),
				GridColumn.forTextColumn("ITEM_STATE_D"		, "상품상태"    , 80),
				GridColumn.forTextColumn("ITEM_LOT"			, "LOT번호"     , 80),
				GridColumn.forNumberColumn("QTY_IN_BOX"		, "박스입수"    , 75),
				GridColumn.forNumberColumn("ENTRY_BOX"   	, "등록BOX"     , 70),
				GridColumn.forNumberColumn("ENTRY_EA"   	, "등록EA"      , 70),
				GridColumn.forNumberColumn("ENTRY_QTY"   	, "등록수량"    , 75),
				GridColumn.forNumberColumn("CONFIRM_QTY"   	, "기검수수량"  , 80),
				GridColumn.forNumberColumn("REMAIN_QTY" 	, "미검수수량"  , 80),
				GridColumn.forNumberColumn("INSPECT_QTY" 	, "현검수수량"  , 80)
				);
		// ITEM_NM takes the spare width. ORDERER_NM starts hidden and is shown only in batch mode.
		gdsMaster.autoWidthColumnAddAll("ITEM_NM");
		// Inspected rows get stySpecial. Otherwise a REMAIN_QTY of 0 gets styEqual. Inspection
		// status wins when both apply.
		gdsMaster.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				// 스타일 처리
				if ("Y".equals(rowData.get("INSPECT_YN"))) {
					return "stySpecial";
				} else if (OblafenApp.toInt(rowData.get("REMAIN_QTY")) == 0) {
					return "styEqual";
				}
				return null;
			}
		});
		gdsMaster.initialize();

		// GRID_SCROLL comes from GridDataSet. This is how selection changes reach
		// grdMasterOnScroll and update the info panels.
		grdMaster.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				grdMasterOnScroll(gdsMaster.getSelectedItem());
			}
		});
		grdMaster.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (gdsMaster.getRowCount() == 0) {
					setScanFocus();
				}
			}
		});
	}
	
	/**
	 * In single-slip mode only the item panel follows the selection, because slip status came from
	 * onInquiry. In batch mode each row belongs to its own slip, so order info, slip keys, status
	 * flags and buttons follow the row. The checks run in the order cancelled, inspected,
	 * shortage, normal. The finally block returns focus on every path.
	 */
	public void grdMasterOnScroll(Map<String, Object> rowData) {
		try {
			if (rowData == null) {
				return;
			}
			
			if (lastOrderType == ORDER_TYPE_ORDER) {
				setItemInfoValue(rowData);
				return;
			}
			
			setOrderInfoValue(rowData);
			setItemInfoValue(rowData);
			
			lastBuCd 		   = (String)rowData.get("BU_CD");
			lastOutboundNo     = (String)rowData.get("OUTBOUND_NO");
			lastInspectYn      = (String)rowData.get("INSPECT_YN");
			lastCancelYn  = (String)rowData.get("CANCEL_YN");
			lastShortageYn     = (String)rowData.get("SHORTAGE_YN");
			// Only a slip with a shortage disables the scan field; every other row enables it again.
			edtScan.setDisable(false);
			
			// The item summary shows the row's order count, box count and total entry quantity.
			OblafenApp.setValue(lblItemInfo, "주문건수: " + OblafenApp.toInt(rowData.get("ITEM_ORDER_CNT")) 
					+ ", 검수박스수: " + OblafenApp.toInt(rowData.get("ITEM_BOX_CNT")) 
					+ ", 총등록수량: " + OblafenApp.toInt(rowData.get("ITEM_ENTRY_QTY"))
					);
			
			if ("Y".equals(lastCancelYn)) {
				btnBoxSave.setDisable(true);
				btnBoxComplete.setDisable(true);
				btnBoxManage.setDisable(true);
				btnFWScanConfirm.setDisable(true);
				btnBWScanConfirm.setDisable(true);
				
				setBoxNoStyle("styError");
				OblafenApp.setValue(lblBoxNo, "주문취소");
				OblafenApp.error("주문취소된 전표입니다.[W015]");
				
				// A cancelled line that is not yet inspected is posted to the cancel service at
				// once.
				if ("N".equals(lastInspectYn)) {
					onOrderCancel();
				}
				return;
			}
			
			// Same box-number rule as onInquiry: a completed slip shows BOX_NO minus 1.
			int boxNo = OblafenApp.toInt(rowData.get("BOX_NO"), C_DEF_BOX_NO);
			if ("Y".equals(lastInspectYn)) {
				btnBoxSave.setDisable(true);
				btnBoxComplete.setDisable(true);
				btnBoxManage.setDisable(false);
				btnFWScanConfirm.setDisable(true);
				btnBWScanConfirm.setDisable(false);
				
				setBoxNoStyle("stySpecial");
				OblafenApp.setValue(lblBoxNo, "검수완료[" + (boxNo - 1) + "]");
				return;
			}
			
			if ("Y".equals(lastShortageYn)) {
				btnBoxSave.setDisable(true);
				btnSerialManage.setDisable(true);
				btnBoxComplete.setDisable(true);
				btnBoxManage.setDisable(true);
				btnFWScanConfirm.setDisable(true);
				btnBWScanConfirm.setDisable(true);
				btnShortageRework.setDisable(false);
				edtScan.setDisable(true);

				setBoxNoStyle("styError");
				OblafenApp.setValue(lblBoxNo, "결품발생");
				OblafenApp.error("결품발생된 전표입니다." + "[W004]");
				return;
			}

			setBoxNoStyle(null);
			OblafenApp.setValue(lblBoxNo, boxNo);
			btnBoxSave.setDisable("Y".equals(rowData.get("BOXING_YN")));
			btnBoxComplete.setDisable(false);
			btnBoxManage.setDisable(false);
			btnFWScanConfirm.setDisable(false);
			btnBWScanConfirm.setDisable(true);
			btnShortageRework.setDisable("N".equals(rowData.get("SHORTAGE_YN")));
		} finally {
			setScanFocus();
		}
	}
	
	/**
	 * The detail grid defines only the id column. Serial fields live only in the row maps used by
	 * save and the serial popup.
	 */
	public void grdDetailInitialize() {
		gdsDetail = new GridDataSet(grdDetail);
		gdsDetail.columnAddAll(
				GridColumn.forNumberColumn("id", "No", false, 60)
				);
		gdsDetail.autoWidthColumnAddAll("id");
		gdsDetail.initialize();
	}
	
	/**
	 * Maps scene height to visible order-info rows: up to 594 gives 1, 621 gives 2, 647 gives 3,
	 * 675 gives 4, 702 gives 5, and anything taller gives ORDER_INFO_MAX_ROWS; 6 and 7 are never
	 * chosen. For example, height 640 gives 3. Rows are shown or hidden by GridPane index, with
	 * row constraints kept one per visible row.
	 */
	public void addSceneHeightChangeListener() {
		if (sceneHeightChangeListener != null) {
			return;
		}
		
		sceneHeightChangeListener = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				int newHeight      = newValue.intValue();
				int newVisibleRows = 0;
				List<Node> nodes   = null;
				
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
				if (newVisibleRows == orderInfoVisibleRows) {
					return;
				}
				
				if (newVisibleRows > orderInfoVisibleRows) {
					// 위젯 보이기
					int[] rowIndexes = new int[newVisibleRows - orderInfoVisibleRows];
					for (int rowIndex = orderInfoVisibleRows; rowIndex < newVisibleRows; rowIndex++) {
						rowIndexes[rowIndex - orderInfoVisibleRows] = rowIndex;
					}
					nodes = OblafenApp.getGridPaneRowNodes(grpOrderInfo, rowIndexes);
					for (Node node : nodes) {
						node.setVisible(true);
						// setManaged(true) lets the revealed nodes take layout space again.
						node.setManaged(true);
					}
					
					// RowConstraints 처리
					RowConstraints rowConstraints = new RowConstraints(22, Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
					rowConstraints.setVgrow(Priority.SOMETIMES);
					for (int row = 0, rowCount = rowIndexes.length; row < rowCount; row++) {
						grpOrderInfo.getRowConstraints().add(rowConstraints);
					}
					
					orderInfoVisibleRows = newVisibleRows;
					
					// Back at full rows, the maximum heights set in initializeControls are
					// restored and the box-number font is recomputed from the label height.
					if (newVisibleRows == ORDER_INFO_MAX_ROWS) {
						vbxOrderInfo.setMaxHeight(276.0);
						vbxItemInfo.setMaxHeight(302.0);
						adjustBoxNoFontSize(null, 0);
					}
					setOrderInfoTooltip();
				} else if (newVisibleRows < orderInfoVisibleRows) {
					// 위젯 감추기
					int[] rowIndexes = new int[orderInfoVisibleRows - newVisibleRows];
					for (int rowIndex = newVisibleRows; rowIndex < orderInfoVisibleRows; rowIndex++) {
						rowIndexes[rowIndex - newVisibleRows] = rowIndex;
					}
					nodes = OblafenApp.getGridPaneRowNodes(grpOrderInfo, rowIndexes);
					for (Node node : nodes) {
						node.setVisible(false);
						node.setManaged(false);
					}
					
					// RowConstraints 삭제
					while (grpOrderInfo.getRowConstraints().size() > newVisibleRows) {
						grpOrderInfo.getRowConstraints().remove(grpOrderInfo.getRowConstraints().size() - 1);
					}
					
					orderInfoVisibleRows = newVisibleRows;
					
					// 최대 높이를 선호 크기로 제한
					vbxOrderInfo.setMaxHeight(Region.USE_PREF_SIZE);
					vbxItemInfo.setMaxHeight(Region.USE_PREF_SIZE);
					adjustBoxNoFontSize(null, 20);
					setOrderInfoTooltip();
				}
			}
		};
		
		acpRoot.getScene().heightProperty().addListener(sceneHeightChangeListener);
	}
	
	public void removeSceneHeightChangeListener() {
		if (sceneHeightChangeListener == null) {
			return;
		}
		
		// Detaches the listener from acpRoot's current scene. Called from onClose.
		acpRoot.getScene().heightProperty().removeListener(sceneHeightChangeListener);
	}
	
	/**
	 * At full rows the tooltip is removed and the title is plain. Otherwise a tooltip lists the
	 * fields of every hidden row, and the title gets a ▼ marker. For example, 3 visible rows adds
	 * order date and number, outbound date and number, mall message, delivery message and remark.
	 */
	public void setOrderInfoTooltip() {
		Tooltip tooltip = lblOrderInfo.getTooltip();
		
		if (orderInfoVisibleRows == ORDER_INFO_MAX_ROWS) {
			if (tooltip != null) {
				lblOrderInfo.setTooltip(null);
			}
			OblafenApp.setValue(lblOrderInfo, "출고전표 정보");
			return;
		}
		
		// The existing tooltip is reused, and only its text is rebuilt on each call.
		if (tooltip == null) {
			tooltip = new Tooltip();
			tooltip.getStyleClass().add("styTooltip");
		}
		
		StringBuffer tipText = new StringBuffer();
		tipText.append("출고전표 추가정보").append("\n");
		
		if (orderInfoVisibleRows < 2) {
			tipText.append("\n").append("사업부   : ").append(OblafenApp.toDisplayCombo(OblafenApp.getValue(lblBuCd), OblafenApp.getValue(lblBuNm)));
		}
		if (orderInfoVisibleRows < 3) {
			tipText.append("\n").append("차량구분   : ").append(OblafenApp.getValue(lblCarDivD));
			tipText.append("\n").append("운송사명   : ").append(OblafenApp.getValue(lblCarrierNm));
		}
		if (orderInfoVisibleRows < 4) {
			tipText.append("\n").append("주문일자   : ").append(OblafenApp.getValue(lblBuDate));
			tipText.append("\n").append("주문번호   : ").append(OblafenApp.getValue(lblBuNo));
		}
		if (orderInfoVisibleRows < 5) {
			tipText.append("\n").append("출고일자   : ").append(OblafenApp.getValue(lblOutboundDate));
			tipText.append("\n").append("출고번호   : ").append(OblafenApp.getValue(lblOutboundNo));
		}
		if (orderInfoVisibleRows < 6) {
			tipText.append("\n").append("몰메시지   : ").append(OblafenApp.getValue(lblMallMsg));
		}
		if (orderInfoVisibleRows < 7) {
			tipText.append("\n").append("배송메시지 : ").append(OblafenApp.getValue(lblOrdererMsg));
		}
		if (orderInfoVisibleRows < 8) {
			tipText.append("\n").append("비고       : ").append(OblafenApp.getValue(lblRemark1));
		}
		
		tooltip.setText(tipText.toString());
		
		OblafenApp.setValue(lblOrderInfo, "출고전표 정보 ▼");
		lblOrderInfo.setTooltip(tooltip);
	}
	
	/**
	 * A newFontSize of 0 or less means the size is computed from the height; a null nodeHeight
	 * reads the label's current height. Heights up to 50, 80, 100, 120 and 140 map to 20, 30, 40,
	 * 46 and 52 pt, and anything taller to 58 pt. For example, 90 gives 40 pt.
	 */
	public void adjustBoxNoFontSize(Number nodeHeight, int newFontSize) {
		if (newFontSize <= 0) {
			int newHeight = (nodeHeight == null ? (int)lblBoxNo.getHeight() : nodeHeight.intValue());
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
		
		// The style is written only on change. setStyle replaces the whole inline style, so bold
		// is set again each time.
		if (boxNoFontSize != newFontSize) {
			lblBoxNo.setStyle("-fx-font-size: " + newFontSize + "pt; -fx-font-weight: bold;");
			boxNoFontSize = newFontSize;
		}
	}
	
	/**
	 * Filters every key event on edtScan. Tab, the numpad operators and Enter are handled on
	 * KEY_PRESSED and consumed. Later presses of the same key and all typed events are swallowed
	 * until KEY_RELEASED clears lastHandlingKeyEvent, so a held key or a scanner's Enter acts only
	 * once.
	 */
	public void edtScanOnKeyEventFilter(KeyEvent event) {
		KeyCode keyCode = event.getCode();

		if (event.getEventType() == KeyEvent.KEY_PRESSED) {
			if (!keyCode.equals(lastKeyCode)) {
				lastHandlingKeyEvent = false;
				lastKeyCode = keyCode;
			}

			// Tab is always swallowed, so focus never leaves the scan field.
			if (KeyCode.TAB.equals(keyCode)) {
				if (lastHandlingKeyEvent) {
					event.consume();
					return;
				}
				lastHandlingKeyEvent = true;
				event.consume();
				return;
			} else if (KeyCode.ADD.equals(keyCode) || KeyCode.SUBTRACT.equals(keyCode) || KeyCode.DIVIDE.equals(keyCode)) {
				if (lastHandlingKeyEvent) {
					event.consume();
					return;
				}
				lastHandlingKeyEvent = true;
				event.consume();
				String scanVal = OblafenApp.getValue(edtScan);
				onScanNumpadKey(scanVal, keyCode);
				return;
			} else if (KeyCode.ENTER.equals(keyCode)) {
				if (lastHandlingKeyEvent) {
					event.consume();
					return;
				}
				lastHandlingKeyEvent = true;
				event.consume();
				// 스캔 처리
				String scanVal = OblafenApp.getValue(edtScan);
				if (OblafenApp.isNull(scanVal)) {
					return;
				}
				int scanLen = scanVal.length();
				// 전표/TDAS스캔
				if (16 <= scanLen && scanLen <= 33 && OblafenApp.countMatches(scanVal, BARCD_DATA_DIV) == 3) {
					if (scanVal.startsWith("OP")) {
						onScanOrder(scanVal, ORDER_TYPE_ORDER, SCAN_DIV_DEFAULT);
						return;
					} else if (scanVal.startsWith("TP")) {
						onScanOrder(scanVal, ORDER_TYPE_TOTAL, SCAN_DIV_DEFAULT);
						return;
					} else if (scanVal.startsWith("TD")) {
						// TDAS송장 출력처리 정책(LO621) 적용
						if ("1".equals(policyValInfo.get("LO621"))) {
							policy621Done = false;
							
							HttpEntity requestParams = OblafenApp.toRequestParams(
									OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.LO_SCAN_TDAS_LABEL"),
									OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
											OblafenApp.toEntry("P_CENTER_CD", OblafenApp.getValue(cboQCenterCd)),
											OblafenApp.toEntry("P_TDAS_LABEL", scanVal),
											OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
											))
									);
							
							ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getData.do", requestParams);
							if (resultVo.getResultCd() != 0) {
								OblafenApp.hideProgressDialog();
								OblafenApp.error(resultVo);
								setScanFocus();
								return;
							}
							
							Map<String, Object> resultMap = resultVo.getResultMap();
							String oCompleteYn = (String)resultMap.get("O_COMPLETE_YN");
							String oMsg = (String)resultMap.get("O_MSG");
							
							if (!"OK".equals(oMsg)) {
								OblafenApp.error(oMsg);
								return;
							} else {
								if ("Y".equals(oCompleteYn)) {
									policy621Done = true;
								} else {
									policy621Done = false;
								}
							}
						}
					    onScanOrder(scanVal, ORDER_TYPE_ORDER, SCAN_DIV_TDAS);
						return;
					}
				}
				
				// Function barcodes are at most 12 characters, start with "FN" and contain one
				// "-", for example "FN-SAVE".
				if (scanLen <= 12 && scanVal.startsWith("FN") && OblafenApp.countMatches(scanVal, BARCD_DATA_DIV) == 1) {
					// 기능버튼 스캔
					onScanFnButton(scanVal);
					return;
				}
				
				// With no work in progress, any other value is first tried as a waybill number. A
				// returned O_ORDER_BAR_CD opens that slip in waybill mode. An "OK" result without
				// one falls through to the item scan.
				if (!isWorking()) {
					// 운송장 스캔
					HttpEntity requestParams = OblafenApp.toRequestParams(
							OblafenApp.toEntry("P_QUERY_ID", "SCAN_COMMON.GET_WB_INFO"),
							OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
									OblafenApp.toEntry("P_CENTER_CD", OblafenApp.getValue(cboQCenterCd)),
									OblafenApp.toEntry("P_INOUT_GRP", INOUT_GRP_B2CF),
									OblafenApp.toEntry("P_WB_NO"	  , scanVal),
									OblafenApp.toEntry("P_USER_ID"  , OblafenApp.getUserInfo("USER_ID"))
									))
							);
					
					ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getData.do", requestParams);
					if (resultVo.getResultCd() != 0) {
						OblafenApp.error(resultVo);
						setScanFocus();
						return;
					}
					
					Map<String, Object> resultMap = resultVo.getResultMap();
					String oMsg = (String)resultMap.get("O_MSG");
					
					if (!"OK".equals(oMsg)) {
						OblafenApp.error(oMsg);
						setScanFocus();
						return;
					} else {
						if (OblafenApp.isNotNull(resultMap.get("O_ORDER_BAR_CD"))) {
							scanVal = (String)resultMap.get("O_ORDER_BAR_CD");
							onScanOrder(scanVal, ORDER_TYPE_ORDER, SCAN_DIV_WBNO);
							return;
						}
					}
				}
				// 상품 스캔
				onScanItem(scanVal);
				return;
			}
		}

		// Typed events are consumed while a key is being handled, so Enter or an operator never
		// reaches the text.
		if (event.getEventType() == KeyEvent.KEY_TYPED && lastHandlingKeyEvent) {
			event.consume();
		}
		if (event.getEventType() == KeyEvent.KEY_RELEASED) {
			if (lastHandlingKeyEvent) {
				event.consume();
			}
			lastHandlingKeyEvent = false;
		}
	}
	
	public void onBoxSave() {
		// EXE_LEVEL1 "N" means no save permission. Only an explicit "N" blocks.
		if ("N".equals(OblafenApp.getProgramInfo(getProgramId(), "EXE_LEVEL1"))) {
			OblafenApp.error("해당 프로그램의 저장권한이 없습니다." + "[W017]");
			return;
		}
		
		onSave(1);
	}
	
	/**
	 * Overseas shipments (car division "3") cannot be split over boxes. A single slip must have no
	 * remainder at all, and in batch mode the selected line must have none.
	 */
	public void onBoxComplete() {
		if ("N".equals(OblafenApp.getProgramInfo(getProgramId(), "EXE_LEVEL1"))) {
			OblafenApp.error("해당 프로그램의 저장권한이 없습니다." + "[W018]");
			return;
		}
		if (lastOrderType == ORDER_TYPE_ORDER) {
			if ("3".equals(lastCarDivAttr01Cd) && lastSumRemainQty > 0) {
				OblafenApp.error("해외택배는 박스분할이 불가능합니다." + "[W007]");
				setScanFocus();
				return;
			}
		} else if (lastOrderType == ORDER_TYPE_TOTAL) {
			if ("3".equals(lastCarDivAttr01Cd)) {
				Map<String, Object> rowData = gdsMaster.getSelectedItem();
				int checkQty = OblafenApp.toInt(rowData.get("REMAIN_QTY"));
				if (checkQty > 0) {
					OblafenApp.error("해외택배는 박스분할이 불가능합니다." + "[W007]");
					setScanFocus();
					return;
				}
			}
		}
		onSave(2);
	}
	
	/**
	 * Opens the serial popup for the selected line. It passes every detail row with its CRUD flag
	 * and P_INSPECT_QTY as confirm plus inspect, for example 4 + 2 = 6. The order type is always
	 * sent as ORDER_TYPE_ORDER. The result returns through onWindowResult.
	 */
	public void onSerialManage() {
		if (!openedOrder.get() || gdsMaster.getRowCount() == 0) {
			return;
		}
		
		// Read from the label, as onSave does, so the popup works on the box shown on screen.
		final String lastBoxNo = OblafenApp.getValue(lblBoxNo);
		
		Map<String, Object> rowData = null;
		Map<String, Object> rowDatas = null;
    	Map<String, Object> serialData = null;
		
		List<Map<String, Object>> detailSet = new ArrayList<>();
		int rowDetailCount = gdsDetail.getRowCount(true);
		
        rowData = gdsMaster.getSelectedItem();
        int confirmQty = OblafenApp.toInt(rowData.get("CONFIRM_QTY"));
        int inspectQty = OblafenApp.toInt(rowData.get("INSPECT_QTY"));
        int totQty     = confirmQty + inspectQty;
		
		for (int row = 0; row < rowDetailCount; row++) {
		    rowDatas = gdsDetail.getRow(row, true);
			serialData = new HashMap<>();
			serialData.put("CENTER_CD"		    , lastCenterCd);
			serialData.put("BU_CD"			    , lastBuCd);
			serialData.put("OUTBOUND_DATE"	    , rowDatas.get("OUTBOUND_DATE"));
			serialData.put("OUTBOUND_NO"	    , rowDatas.get("OUTBOUND_NO"));
			serialData.put("BOX_NO"			    , rowDatas.get("BOX_NO"));
			serialData.put("BRAND_CD"		    , rowDatas.get("BRAND_CD"));
			serialData.put("ITEM_CD"	        , rowDatas.get("ITEM_CD"));
			serialData.put("ITEM_STATE"		    , rowDatas.get("ITEM_STATE"));
			serialData.put("ITEM_LOT"		    , rowDatas.get("ITEM_LOT"));
			serialData.put("SERIAL_DATA_DIV"    , rowDatas.get("SERIAL_DATA_DIV"));
			serialData.put("ITEM_SERIAL"		, rowDatas.get("ITEM_SERIAL"));
			serialData.put("CONFIRM_QTY"		, rowDatas.get("CONFIRM_QTY"));
			serialData.put("CRUD"		, rowDatas.get("CRUD"));
			
			detailSet.add(serialData);
		}

		Map<String, Object> callParams = new HashMap<>();
		callParams.put("P_CENTER_CD"         , lastCenterCd);
		callParams.put("P_BU_CD"             , lastBuCd);
		callParams.put("P_OUTBOUND_DATE"     , lastOutboundDate);
		callParams.put("P_OUTBOUND_NO"       , lastOutboundNo);
		callParams.put("P_ORDER_TYPE"        , ORDER_TYPE_ORDER);
		
		callParams.put("P_INSPECT_YN"        , lastInspectYn);
		callParams.put("P_BU_DATE"           , OblafenApp.getValue(lblBuDate     ));
		callParams.put("P_BU_NO"             , OblafenApp.getValue(lblBuNo       ));
		callParams.put("P_ORDERER_NM"        , OblafenApp.getValue(lblOrdererNm  ));
		callParams.put("P_SHIPPER_NM"        , OblafenApp.getValue(lblShipperNm  ));

		callParams.put("P_BOX_NO"            , lastBoxNo);
		callParams.put("P_BRAND_CD"          , lastBrandCd);
		callParams.put("P_ITEM_CD"           , OblafenApp.getValue(lblItemCd     ));
		callParams.put("P_ITEM_NM"           , OblafenApp.getValue(lblItemNm     ));
		callParams.put("P_ITEM_STATE"        , lastItemState);
		callParams.put("P_ITEM_LOT"          , OblafenApp.getValue(lblItemLot    ));
		callParams.put("P_ENTRY_QTY"         , OblafenApp.getValue(lblEntryQty   )); 
		callParams.put("P_INSPECT_QTY"       , totQty); 
		
		callParams.put("P_REMARK1"           , OblafenApp.getValue(lblRemark1    ));
		callParams.put("P_PROGRAM_ID" 		   , getProgramId());
		callParams.put("P_SERIAL_INFO"        , detailSet);
		
		// 시리얼관리 프로그램 호출
		OblafenApp.showPopupProgram(OblafenApp.toMap(
				OblafenApp.toEntry("P_PROGRAM_ID", "SCAN_LOF03012P0"),
				OblafenApp.toEntry("P_PROGRAM_NM", "시리얼관리"),
				OblafenApp.toEntry("P_ARGUMENTS", new Object[] { callParams })
				));
	}
	
	/**
	 * Refuses while any line is marked "U", so box changes never overlap unsaved counts. It passes
	 * the slip keys, three print policies, courier data and report info; the popup result only
	 * triggers a reload.
	 */
	public void onBoxManage() {
		if (!openedOrder.get() || gdsMaster.getRowCount() == 0) {
			return;
		}
		if (gdsMaster.searchVal(OblafenApp.toMap(
					OblafenApp.toEntry("searchKey", new String[] { "CRUD" }),
					OblafenApp.toEntry("searchVal", new Object[] { "U" })
					)) > -1) {
			OblafenApp.error("검수 작업 중입니다. 박스저장 또는 박스완료 후 처리하십시오."
					+ "[W019]"
					);
			return;
		}

		Map<String, Object> callParams = new HashMap<>();
		callParams.put("P_CENTER_CD"         , lastCenterCd);
		callParams.put("P_BU_CD"             , lastBuCd);
		callParams.put("P_OUTBOUND_DATE"     , lastOutboundDate);
		callParams.put("P_OUTBOUND_NO"       , lastOutboundNo);
		callParams.put("P_POLICY_LO450"      , policyValInfo.get("LO450"));
		callParams.put("P_POLICY_LO460"      , policyValInfo.get("LO460"));
		callParams.put("P_POLICY_LO630"      , policyValInfo.get("LO630"));
		callParams.put("P_ORDER_TYPE"        , lastOrderType);
		
		callParams.put("P_INSPECT_YN"        , lastInspectYn);
		callParams.put("P_BU_DATE"           , OblafenApp.getValue(lblBuDate     ));
		callParams.put("P_BU_NO"             , OblafenApp.getValue(lblBuNo       ));
		callParams.put("P_ORDERER_NM"        , OblafenApp.getValue(lblOrdererNm  ));
		callParams.put("P_SHIPER_NM"         , OblafenApp.getValue(lblShipperNm  ));
		callParams.put("P_CAR_DIV_ATTR01_CD" , lastCarDivAttr01Cd);
		callParams.put("P_WB_FORM_DIV"       , lastWbFormDiv);
		callParams.put("P_HDC_DIV"       	 , lastHdcDiv);
		callParams.put("P_SHIP_RCP_NO"       , lastShipRcpNo);
		callParams.put("P_REMARK1"           , OblafenApp.getValue(lblRemark1    ));
		
		callParams.put("P_PROGRAM_ID"	, getProgramId());
		callParams.put("P_REPORT_INFO", programReportInfo);
		// 박스관리 프로그램 호출
		OblafenApp.showPopupProgram(OblafenApp.toMap(
				OblafenApp.toEntry("P_PROGRAM_ID", "SCAN_LOF03011P0"),
				OblafenApp.toEntry("P_PROGRAM_NM", "박스관리"),
				OblafenApp.toEntry("P_ARGUMENTS", new Object[] { callParams })
				));
	}
	
	/**
	 * Needs a selected center. The last popup date, batch, shelf and DAS flag are passed back so
	 * the list can reopen where the operator left it.
	 */
	public void onShowOutList() {
		Map<String, Object> callParams = new HashMap<>();
		
		String centerCd = OblafenApp.getValue(cboQCenterCd);
		if (OblafenApp.isNull(centerCd)) {
			OblafenApp.error("물류센터를 선택하십시오."
					+ "[W020]"
					);
			setScanFocus();
			return;
		}
		
		callParams.put("P_CENTER_CD"            , centerCd);
		callParams.put("P_CENTER_NM"			, OblafenApp.getValue(cboQCenterCd, "N"));
		callParams.put("P_OUTBOUND_DATE"      	, lastPopOutboundDate);
		callParams.put("P_OUTBOUND_BATCH"      	, lastPopOutboundBatch);
		callParams.put("P_NEXT_SHELF_NO"      	, lastNextShelfNo);
		callParams.put("P_DAS_BATCH_YN"     	, lastDasBatchYn);
		
		// 전표조회 호출
		OblafenApp.showPopupProgram(OblafenApp.toMap(
				OblafenApp.toEntry("P_PROGRAM_ID", "SCAN_LOF03013P0"),
				OblafenApp.toEntry("P_PROGRAM_NM", "전표조회"),
				OblafenApp.toEntry("P_ARGUMENTS", new Object[] { callParams })
				));
		
	}
	
	/**
	 * Forward confirm needs EXE_LEVEL3. A single slip must not be inspected yet, must have no
	 * unsaved counts (lastSumInspectQty above 0 means box complete is still pending) and no
	 * remainder. In batch mode the selected line is checked the same way. Success plays a sound,
	 * sends CCTV end info, prints the statement, reloads, and reopens the list if openedDasPopUp
	 * is set.
	 */
	public void onFWScanConfirm() {
		if (!openedOrder.get()) {
			setScanFocus();
			return;
		}
		
		int rowCount = gdsMaster.getRowCount();
		if (rowCount == 0) {
			setScanFocus();
			return;
		}

		if ("N".equals(OblafenApp.getProgramInfo(getProgramId(), "EXE_LEVEL3"))) {
			OblafenApp.error("해당 프로그램의 확정권한이 없습니다." + "[W021]");
			return;
		}
		
		OblafenApp.showProgressDialog("검수완료 처리 중 입니다. 잠시만 기다리십시오.");
		OblafenApp.delayRunSafe(
				new Runnable() {
					@Override
					public void run() {
						if (OblafenApp.isNull(lastOutboundNo)) {
							OblafenApp.error("출고번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오."
									+ "[W022]"
									);
							setScanFocus();
							return;
						}
						
						Map<String, Object> rowData = null;

						if (lastOrderType == ORDER_TYPE_ORDER) {
							if ("Y".equals(lastInspectYn)) {
								OblafenApp.error("이미 검수완료된 전표입니다." + "[W023]");
								setScanFocus();
								return;
							}
							
							if (lastSumInspectQty > 0) {
								OblafenApp.error("박스완료하지 않은 검수내역이 존재합니다."
										+ "\n\n박스완료 후 검수완료 처리하십시오."
										+ "[W024]"
										);
								setScanFocus();
								return;
							}
							
							if (lastSumRemainQty > 0) {
								OblafenApp.error("미검수 상품이 존재합니다."
										+ "\n\n검수완료 처리할 수 없습니다." 
										+ "[W025]"
										);
								setScanFocus();
								return;
							}
						} else {
							rowData = gdsMaster.getSelectedItem();
							if (rowData == null) {
								OblafenApp.error("처리할 상품 선택 후 검수완료 처리하십시오." + "[W026]");
								setScanFocus();
								return;
							}
							
							if ("Y".equals(rowData.get("INSPECT_YN"))) {
								OblafenApp.error("이미 검수완료된 전표입니다." + "[W027]");
								setScanFocus();
								return;
							}
							
							int checkQty = OblafenApp.toInt(rowData.get("INSPECT_QTY"));
							if (checkQty > 0) {
								OblafenApp.error("박스완료하지 않은 검수내역이 존재합니다."
										+ "\n\n박스완료 후 검수완료 처리하십시오." 
										+ "[W028]"
										);
								setScanFocus();
								return;
							}
							checkQty = OblafenApp.toInt(rowData.get("REMAIN_QTY"));
							if (checkQty > 0) {
								OblafenApp.error("미검수 상품이 존재합니다."
										+ "\n\n검수완료 처리할 수 없습니다."
										+ "[W029]"
										);
								setScanFocus();
								return;
							}
						}
						HttpEntity requestParams = OblafenApp.toRequestParams(
								OblafenApp.toEntry("P_CENTER_CD"		, lastCenterCd),
								OblafenApp.toEntry("P_BU_CD"			, lastBuCd),
								OblafenApp.toEntry("P_OUTBOUND_DATE"	, lastOutboundDate),
								OblafenApp.toEntry("P_OUTBOUND_NO"	, lastOutboundNo),
								OblafenApp.toEntry("P_USER_ID"		, OblafenApp.getUserInfo("USER_ID"))
								);
		   	        
						ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/callLOFWScanConfirm.do", requestParams);
						if (resultVo.getResultCd() != 0) {
							OblafenApp.hideProgressDialog();
							OblafenApp.error(resultVo);
							setScanFocus();
							return;
						}

						// 완료 사운드
						OblafenApp.playFinishSound();

						sendCCTVEndInfo();
						
						List<String> printSet = new ArrayList<>();
						printSet.add(lastOutboundNo);

						// 거래명세서 출력
						onPrintLOSpec(printSet);

						onReinquiry();
						setScanFocus();
						
						if (openedDasPopUp) {
							onShowOutList();
						}

					}
				}, OblafenApp.getHideProgressDialogCallback()
				);
	}
	
	/**
	 * Backward confirm needs EXE_LEVEL4 and a YES-or-other answer, since only NO cancels. It
	 * refuses slips whose lastInspectYn is "N". In batch mode that flag comes from the selected
	 * row.
	 */
	public void onBWScanConfirm() {
		if (!openedOrder.get()) {
			setScanFocus();
			return;
		}

		int rowCount = gdsMaster.getRowCount();
		if (rowCount == 0) {
			setScanFocus();
			return;
		}
		
		if ("N".equals(OblafenApp.getProgramInfo(getProgramId(), "EXE_LEVEL4"))) {
			OblafenApp.error("해당 프로그램의 취소권한이 없습니다." + "[W030]");
			return;
		}

		if (OblafenApp.confirm("검수취소 처리하시겠습니까?") == ButtonType.NO) {
			setScanFocus();
			return;
		}

		OblafenApp.showProgressDialog("검수취소 처리 중 입니다. 잠시만 기다리십시오.");
		OblafenApp.delayRunSafe(
				new Runnable() {
					@Override
					public void run() {
						if (OblafenApp.isNull(lastOutboundNo)) {
							OblafenApp.error("출고번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오."
									+ "[W031]"
									);
							setScanFocus();
							return;
						}
						
						if ("N".equals(lastInspectYn)) {
							OblafenApp.error("검수완료 처리되지 않은 전표입니다." + "[W032]");
							setScanFocus();
							return;
						}

						HttpEntity requestParams = OblafenApp.toRequestParams(
								OblafenApp.toEntry("P_CENTER_CD"		, lastCenterCd),
								OblafenApp.toEntry("P_BU_CD"			, lastBuCd),
								OblafenApp.toEntry("P_OUTBOUND_DATE"	, lastOutboundDate),
								OblafenApp.toEntry("P_OUTBOUND_NO"	, lastOutboundNo),
								OblafenApp.toEntry("P_USER_ID"		, OblafenApp.getUserInfo("USER_ID"))
								);
		   	        
						ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/callLOBWScanConfirm.do", requestParams);
						if (resultVo.getResultCd() != 0) {
							OblafenApp.hideProgressDialog();
							OblafenApp.error(resultVo);
							setScanFocus();
							return;
						}
						
						onReinquiry();
						setScanFocus();
					}
				}, OblafenApp.getHideProgressDialogCallback()
				);
	}
	
	/**
	 * Shortage rework needs EXE_LEVEL3, a slip not yet inspected and a remainder above 0. After
	 * success the screen is fully cleared rather than reloaded.
	 */
	public void onShortageRework() {
		if (!openedOrder.get()) {
			setScanFocus();
			return;
		}

		int rowCount = gdsMaster.getRowCount();
		if (rowCount == 0) {
			setScanFocus();
			return;
		}

		if ("N".equals(OblafenApp.getProgramInfo(getProgramId(), "EXE_LEVEL3"))) {
			OblafenApp.error("해당 프로그램의 확정권한이 없습니다." + "[W016]");
			return;
		}
		
		OblafenApp.showProgressDialog("결품 처리 중 입니다. 잠시만 기다리십시오.");
		OblafenApp.delayRunSafe(
				new Runnable() {
					@Override
					public void run() {
						if (OblafenApp.isNull(lastOutboundNo)) {
							OblafenApp.error("출고번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오."
									+ "[W017]"
									);
							setScanFocus();
							return;
						}
						
						if ("Y".equals(lastInspectYn)) {
							OblafenApp.error("이미 검수완료된 전표입니다." + "[W018]");
							setScanFocus();
							return;
						}
						
						if (lastSumRemainQty == 0) {
							OblafenApp.error("미검수 상품이 존재하지 않습니다."
									+ "\n\n결품 처리할 수 없습니다.");
							setScanFocus();
							return;
						}
						
						HttpEntity requestParams = OblafenApp.toRequestParams(
								OblafenApp.toEntry("P_CENTER_CD", lastCenterCd),
								OblafenApp.toEntry("P_BU_CD", lastBuCd),
								OblafenApp.toEntry("P_OUTBOUND_DATE", lastOutboundDate),
								OblafenApp.toEntry("P_OUTBOUND_NO", lastOutboundNo),
								OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
								);
		   	        
						ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/callLOShortageRework.do", requestParams);
						if (resultVo.getResultCd() != 0) {
							OblafenApp.hideProgressDialog();
							OblafenApp.error(resultVo);
							setScanFocus();
							return;
						}
						
						onClear(0);
						setScanFocus();
					}
				}, OblafenApp.getHideProgressDialogCallback()
				);
	}
	
	/**
	 * Called from grdMasterOnScroll for a cancelled, uninspected batch line. The service is called
	 * only when lastCancelYn is not "N", and the grid is not reloaded afterwards.
	 */
	public void onOrderCancel() {
		if (!openedOrder.get()) {
			setScanFocus();
			return;
		}

		int rowCount = gdsMaster.getRowCount();
		if (rowCount == 0) {
			setScanFocus();
			return;
		}
		
		OblafenApp.showProgressDialog("주문취소 처리 중 입니다. 잠시만 기다리십시오.");
		OblafenApp.delayRunSafe(
				new Runnable() {
					@Override
					public void run() {
						if ("N".equals(lastCancelYn)) {
							OblafenApp.error("주문취소된 오더가 아닙니다."
									+ "\n\n주문취소 처리할 수 없습니다."
									);
							setScanFocus();
							return;
						}
						
						HttpEntity requestParams = OblafenApp.toRequestParams(
								OblafenApp.toEntry("P_CENTER_CD", lastCenterCd),
								OblafenApp.toEntry("P_BU_CD", lastBuCd),
								OblafenApp.toEntry("P_OUTBOUND_DATE", lastOutboundDate),
								OblafenApp.toEntry("P_OUTBOUND_NO", lastOutboundNo),
								OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
								);
		   	        
						ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/callLOOrderCancel.do", requestParams);
						if (resultVo.getResultCd() != 0) {
							OblafenApp.hideProgressDialog();
							OblafenApp.error(resultVo);
							setScanFocus();
							return;
						}
						
						setScanFocus();
					}
				}, OblafenApp.getHideProgressDialogCallback()
				);
	}
	
	public void onScanOrder(String scanVal, int orderType, int scanDiv) {
		// 프린터 설정 정보 
		ConfigurationManager cm = ConfigurationManager.getInstance();
		logger.debug("onScanOrder: "
				+ scanVal
				+ ", " + orderType
				+ ", " + scanDiv
				+ ", " + cm.getPrinterWB01Label()
				+ ", " + cm.getPrinterWB02Label()
				+ ", " + cm.getPrinterWB03Label()
				+ ", " + cm.getPrinterWB04Label()
				+ ", " + cm.getPrinterLOSpec()
				);
		
		// Only an explicit NO keeps the current work.
		if (isWorking() && OblafenApp.confirm("현재 검수 작업 중 입니다.\n\n스캔한 전표를 조회하시겠습니까?") == ButtonType.NO) {
			setScanFocus();
			return;
		}
		
		openedDasPopUp = false;
		
		// The screen is cleared before the center check, so a barcode from the wrong center still
		// leaves a blank screen.
		onClear(0);

		// The two-character prefix is dropped, and the rest splits on "-" into center, BU, date
		// and slip or batch number. The date part goes through toLocalDate and toString before it
		// is stored.
		String[] orderInfo = scanVal.substring(2).split(BARCD_DATA_DIV); // (센터코드)(사업부코드)(출고일자)(전표번호)
		
		String centerCd = OblafenApp.getValue(cboQCenterCd);
		if (!orderInfo[0].equals(centerCd)) {
			OblafenApp.error("현재물류센터: " + centerCd
					+ "\n스캔물류센터: " + orderInfo[0]
					+ "\n\n작업중인 물류센터의 전표가 아닙니다. 확인 후 작업하십시오."
					+ "[W033]"
					);
			setScanFocus();
			return;
		}
		
		lastCenterCd         = orderInfo[0];
		lastOutboundDate     = OblafenApp.toString(OblafenApp.toLocalDate(orderInfo[2]));
		
		lastOrderType        = orderType;
		lastFirstYn       = "Y";
		lastScanDiv          = scanDiv;
		// A single slip takes BU and slip number from the barcode. A batch keeps both null and
		// stores part 3 as the batch, then shows the batch-only summary and ORDERER_NM column.
		if (ORDER_TYPE_ORDER == lastOrderType) {
			lastBuCd             = orderInfo[1];
			lastOutboundNo       = orderInfo[3];
			lastOutboundBatch    = null;
			
			OblafenApp.setValue(lblOrderType, "ORDER");
			setVisibleScanDiv(false);
		} else {
			lastBuCd             = null;
			lastOutboundNo       = null;
			lastOutboundBatch    = orderInfo[3];
			
			OblafenApp.setValue(lblOrderType, "TOTAL");
			setVisibleScanDiv(true);
			OblafenApp.setValue(lblItemInfo, "주문건수: 0, 검수박스수: 0, 총등록수량: 0");
			lblItemInfo.setVisible(true);
			gdsMaster.getColumn("ORDERER_NM").setVisible(true);
			gdsMaster.adjustColumnWidth();
		}
		onInquiry();
		setScanFocus();
	}
	
	/**
	 * Codes are matched case-insensitively. FN-INIT asks for confirmation while work is open, just
	 * like F1.
	 */
	public void onScanFnButton(String scanVal) {
		// 기능버튼 바코드 처리
		logger.debug("onScanFnButton: " + scanVal);

		if ("FN-SAVE".equalsIgnoreCase(scanVal)) {
			// FN-SAVE: 박스저장
			onBoxSave();
		} else if ("FN-COMPLETE".equalsIgnoreCase(scanVal)) {
			// FN-COMPLETE: 박스완료
			onBoxComplete();
		} else if ("FN-FWCONFIRM".equalsIgnoreCase(scanVal)) {
			// FN-FWCONFIRM: F/W Scan Confirm
			onFWScanConfirm();
		} else if ("FN-BWCONFIRM".equalsIgnoreCase(scanVal)) {
			// FN-BWCONFIRM: B/W Scan Confirm
			onBWScanConfirm();
		} else if ("FN-MANAGE".equalsIgnoreCase(scanVal)) {
			// FN-MANAGE: 박스관리
			onBoxManage();
		} else if ("FN-INIT".equalsIgnoreCase(scanVal)) {
			// FN-INIT: 초기화
			if (isWorking()) {
				// 검수작업 중 일때 초기화 요청 시 confirm
				if (OblafenApp.confirm("현재 검수 작업 중 입니다.\n\n초기화 하시겠습니까?") != ButtonType.YES) {
					setScanFocus();
					return;
				}
			}
			onClear(0);
		} else {
			OblafenApp.error("기능 버튼 바코드가 아닙니다.\n\n다시 스캔하십시오."
					+ "[W044]"
					);
			setScanFocus();
		}
	}
	
	/**
	 * Applies a typed quantity to the selected line. "/" with a number sets the count, "/" with
	 * empty text counts the whole remainder, "+" adds and "-" subtracts. Batch mode refuses typed
	 * quantities under rgbScanDiv1, and serial items always refuse them.
	 */
	public void onScanNumpadKey(String scanVal, KeyCode keyCode) {
		
		logger.debug("onScanNumpadKey: " + keyCode + ", " + scanVal);
		
		if (!onValidateScan(true)) {
			setScanFocus();
			return;
		}
		if (lastOrderType == ORDER_TYPE_TOTAL && rgbScanDiv1.isSelected()) {
			OblafenApp.error("일괄검수에서는 검수수량을 입력할 수 없습니다. 상품을 스캔하십시오."
					+ "[W045]"
					);
			setScanFocus();
			return;
		}
		
		int rowIndex = gdsMaster.getSelectedIndex();
		Map<String, Object> rowData = gdsMaster.getSelectedItem();
		if (rowData == null) {
			OblafenApp.error("상품이 선택되지 않았습니다.\n\n상품 선택 또는 스캔 후 입력하십시오."
					+ "[W046]"
					);
			setScanFocus();
			return;
		}

		if ("1".equals(rowData.get("SERIAL_DIV"))) {
			OblafenApp.error("시리얼 상품은 수량 입력 불가합니다."
					+ "[W047]"
					);
			setScanFocus();
			return;
		}

		// Under rgbScanDiv2 a batch allows only one line in progress. Another "U" line is
		// reselected and an error is shown.
		if (lastOrderType == ORDER_TYPE_TOTAL && rgbScanDiv2.isSelected()) {
			int inspectIndex = gdsMaster.searchVal(
					OblafenApp.toMap(
							OblafenApp.toEntry("searchKey", new String[] { "CRUD" }),
							OblafenApp.toEntry("searchVal", new Object[] { "U" })
					)); 
			if (inspectIndex != -1 && rowIndex != inspectIndex) {
				rowData = gdsMaster.getRow(inspectIndex);
				OblafenApp.error("상품 : " + rowData.get("ITEM_CD") + " - " + rowData.get("ITEM_NM") 
						+ "\n\n현재 검수하고 있는 상품과 다른 상품입니다."
						+ "\n현재 검수하고 있는 상품 작업 후 처리하십시오."
						+ "[W048]"
						);
				gdsMaster.select(inspectIndex);
				return;
			}
		}

		// -1 marks text that is missing or not a number, and is rejected below.
		int applyQty   = OblafenApp.toInt(scanVal, -1);
		int entryQty   = 0;
		int confirmQty = 0;
		int inspectQty = 0;
		int newInspectQty = 0;
		int newRemainQty  = 0;

		if (KeyCode.DIVIDE.equals(keyCode)) {
			// 등록수량 나누기
			if (OblafenApp.isNotNull(scanVal)) {
				// 입력 수량
				if (applyQty == -1) {
					OblafenApp.error("검수수량을 정확히 입력하십시오."
							+ "[W049]"
							);
					setScanFocus();
					return;
				}
				entryQty   = OblafenApp.toInt(rowData.get("ENTRY_QTY"));
				confirmQty = OblafenApp.toInt(rowData.get("CONFIRM_QTY"));
				inspectQty = OblafenApp.toInt(rowData.get("INSPECT_QTY"));
				
				// Example: entry 10 and confirm 4 give a ceiling of 6. Typing 5 with "/" gives
				// INSPECT 5 and REMAIN 1, while 7 is refused.
				newRemainQty = entryQty - confirmQty;
				if (applyQty > newRemainQty) {
					// 최대수량 만 카운트함
					OblafenApp.error("등록수량을 초과해서 검수할 수 없습니다."
							+ "\n\n수량을 다시 입력하십시오."
							+ "[W050]"
							);
					setScanFocus();
					return;
				}
				newInspectQty = applyQty;
				newRemainQty  = entryQty - (confirmQty + newInspectQty);
			} else {
				// 잔량만큼 카운트함
				entryQty   = OblafenApp.toInt(rowData.get("ENTRY_QTY"));
				confirmQty = OblafenApp.toInt(rowData.get("CONFIRM_QTY"));
				inspectQty = OblafenApp.toInt(rowData.get("INSPECT_QTY"));
				
				// An empty "/" takes everything not yet confirmed. For example, entry 10 and
				// confirm 4 give INSPECT 6 and REMAIN 0.
				newInspectQty = entryQty - confirmQty;
				if (newInspectQty == 0) {
					OblafenApp.error("이미 검수가 완료된 상품입니다."
							+ "[W051]"
							);
					setScanFocus();
					return;
				}
				newRemainQty = 0;
			}
		} else {
			// 수량 지정
			if (applyQty == -1) {
				OblafenApp.error("검수수량을 정확히 입력하십시오."
						+ "[W052]"
						);
				setScanFocus();
				return;
			}
			
			entryQty   = OblafenApp.toInt(rowData.get("ENTRY_QTY"));
			confirmQty = OblafenApp.toInt(rowData.get("CONFIRM_QTY"));
			inspectQty = OblafenApp.toInt(rowData.get("INSPECT_QTY"));
			if (KeyCode.SUBTRACT.equals(keyCode)) {
				// 빼기
				if (0 > inspectQty - applyQty) {
					OblafenApp.error("검수수량이 0보다 작을 수 없습니다."
							+ "\n\n수량을 다시 입력하십시오."
							+ "[W053]"
							);
					setScanFocus();
					return;
				}
				newInspectQty = inspectQty - applyQty;
			} else {
				// 더하기
				if (entryQty < (confirmQty + inspectQty + applyQty)) {
					OblafenApp.error("등록수량을 초과해서 검수할 수 없습니다."
							+ "\n\n수량을 다시 입력하십시오."
							+ "[W054]"
							);
					setScanFocus();
					return;
				}
				newInspectQty = inspectQty + applyQty;
			}
			newRemainQty = entryQty - (confirmQty + newInspectQty);
		}
		
		rowData.put("INSPECT_QTY", newInspectQty);
		rowData.put("REMAIN_QTY", newRemainQty);
		rowData.put("CRUD", "U");
		
		gdsMaster.setRow(rowIndex, rowData);
		
		// 검수 수량 업데이트 처리
		setCalcSummary(newInspectQty - inspectQty);

		OblafenApp.setValue(lblRemainQty, newRemainQty);
		OblafenApp.setValue(lblInspectQty, newInspectQty);
		
		// "개별상품" 전표 수량 모두 검수 후 등록수량 처리 시 자동 검수 완료 처리
		doScanConfirm = false;
		if (lastOrderType == ORDER_TYPE_ORDER) {
        	if (lastSumRemainQty == 0) {
        		doScanConfirm = true;
        		onBoxComplete();
        		return;
        	}
        } else /* "일괄상품" */ {
        	if (newRemainQty == 0) {
        		doScanConfirm = true;
        		onBoxComplete();
        		return;
        	}
        }
		setScanFocus();
	}

	/**
	 * Finds the line by item code or by any of three barcodes. Unknown barcodes are resolved on
	 * the server to a brand and item, and that row then gets the barcodes copied in so the next
	 * scan matches locally. Batch mode under rgbScanDiv1 inspects every open line of the item in
	 * one call; otherwise one unit or pack is counted.
	 */
	public void onScanItem(String scanVal) {
		logger.debug("onScanItem: " + scanVal);
		
		if (!onValidateScan(false)) {
			setScanFocus();
			return;
		}
		
		int searchIndex = gdsMaster.searchAnyVal(OblafenApp.toMap(
				OblafenApp.toEntry("searchKey", new String[] { "ITEM_CD", "ITEM_BAR_CD", "BOX_BAR_CD", "CASE_BAR_CD" }),
				OblafenApp.toEntry("searchVal", new Object[] { scanVal, scanVal, scanVal, scanVal })
				));
		
		Map<String, Object> rowData = null;

		if (searchIndex == -1) {
			// 그리드에 없는 바코드는 상품마스터에서 상품 정보를 조회하여 확인
			HttpEntity requestParams = OblafenApp.toRequestParams(
					OblafenApp.toEntry("P_QUERY_ID", "SCAN_COMMON.GET_ITEM_INFO"),
					OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
							OblafenApp.toEntry("P_CENTER_CD"		, lastCenterCd),
							OblafenApp.toEntry("P_BU_CD"			, lastBuCd),
							OblafenApp.toEntry("P_OUTBOUND_DATE"	, lastOutboundDate),
							OblafenApp.toEntry("P_OUTBOUND_NO"	, lastOutboundNo),
							OblafenApp.toEntry("P_ITEM_BAR_CD"	, scanVal)
							))
					);
			
			ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getData.do", requestParams);
			if (resultVo.getResultCd() != 0) {
				OblafenApp.error(resultVo);
				setScanFocus();
				return;
			}
			
			Map<String, Object> resultMap = resultVo.getResultMap();
			String oMsg = (String)resultMap.get("O_MSG");
			
			if (!"OK".equals(oMsg)) {
				OblafenApp.error(oMsg);
				setScanFocus();
				return;
			}
			
			searchIndex = gdsMaster.searchVal(OblafenApp.toMap(
					OblafenApp.toEntry("searchKey", new String[] { "BRAND_CD", "ITEM_CD" }),
					OblafenApp.toEntry("searchVal", new Object[] { resultMap.get("O_BRAND_CD"), resultMap.get("O_ITEM_CD") })
					));
			
			if (searchIndex == -1) {
				OblafenApp.error("출고 작업 대상이 아닌 상품입니다."
						+ "[W055]"
						);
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
		if (lastOrderType == ORDER_TYPE_TOTAL && rgbScanDiv1.isSelected()) {
			// 박스분할(전체 검수)
			searchIndex = gdsMaster.searchVal(OblafenApp.toMap(
					OblafenApp.toEntry("searchKey", new String[] { "BRAND_CD", "ITEM_CD", "INSPECT_QTY" }),
					OblafenApp.toEntry("searchVal", new Object[] { rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), new Callback<Object, Boolean>() {
						@Override
						public Boolean call(Object param) {
							// The search passes each INSPECT_QTY to this callback as an Integer.
							return (((Integer)param).intValue() > 0);
						}
					} })
					));
			if (searchIndex > -1) {
				// 기존 검수수량이 존재하면 경고 표시
				OblafenApp.error("박스완료되지 않은 주문이 존재합니다."
						+ "\n\n박스완료 후 일괄검수 처리하십시오."
						+ "[W056]"
						);
				gdsMaster.select(searchIndex);
				return;
			}
			
			// Collects lines of this item that are not inspected, not cancelled and still have a
			// remainder. These are the lines the server call will box.
			List<Integer> searchRows = gdsMaster.searchRows(OblafenApp.toMap(
					OblafenApp.toEntry("searchKey", new String[] { "BRAND_CD", "ITEM_CD", "INSPECT_YN", "CANCEL_YN", "REMAIN_QTY" }),
					OblafenApp.toEntry("searchVal", new Object[] { rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), "N", "N", new Callback<Object, Boolean>() {
						@Override
						public Boolean call(Object param) {
							return (((Integer)param).intValue() > 0);
						}
					} })
					));
			
			int searchCount = searchRows.size();
			if (searchCount == 0) {
				OblafenApp.error("검수가 완료된 상품입니다. 다른 상품을 스캔하십시오."
						+ "[W057]"
						);
				setScanFocus();
				return;
			}
			
			// Bulk inspection saves and confirms in one step, so it needs both EXE_LEVEL1 and
			// EXE_LEVEL3.
			if ("N".equals(OblafenApp.getProgramInfo(getProgramId(), "EXE_LEVEL1")) 
					|| "N".equals(OblafenApp.getProgramInfo(getProgramId(), "EXE_LEVEL3"))) {
				OblafenApp.error("해당 프로그램의 저장 또는 확정권한이 없습니다." + "[W058]");
				return;
			}
			
			StringBuffer checkedValue = new StringBuffer();
			
			List<String> printSet = new ArrayList<>();

			for (int i = 0; i < searchCount; i++) {
				Map<String, Object> searchData = gdsMaster.getRow(searchRows.get(i));
				
		        String  buCd      = (String)searchData.get("BU_CD");
		        String  outboundNo = (String)searchData.get("OUTBOUND_NO");
		        int     boxNo      = OblafenApp.toInt(searchData.get("BOX_NO"), C_DEF_BOX_NO);
		        int     remainQty  = OblafenApp.toInt(searchData.get("REMAIN_QTY"));
		        int     applyQty   = 0;
		        int     qtyInBox   = Math.max(OblafenApp.toInt(searchData.get("QTY_IN_BOX"), 1), 1);

		        // The remainder is split into full boxes of QTY_IN_BOX, with the last box taking
		        // the rest, and box numbers increase from the row's BOX_NO. Example: remain 25,
		        // qtyInBox 10, box 1 gives 1:10, 2:10, 3:5. A missing or zero QTY_IN_BOX counts as
		        // 1 per box.
		        while (remainQty > 0) {
		            if (remainQty >= qtyInBox) {
		                applyQty = qtyInBox;
		                remainQty -= applyQty;
		            } else {
		                applyQty = remainQty;
		                remainQty = 0;
		            }
		            
					// Each box entry has the form "bu;no;box;brand;item;state;lot;qty". A leading
					// comma is added every time and the first one is cut off later.
					checkedValue.append(",").append(buCd)                        // 사업부
								.append(";").append(outboundNo)                   // 출고전표번호
								.append(";").append(boxNo)                       // 박스번호
								.append(";").append(searchData.get("BRAND_CD"))  // 브랜드코드
								.append(";").append(searchData.get("ITEM_CD"   ))    // 상품코드
								.append(";").append(searchData.get("ITEM_STATE"))  // 상품상태
								.append(";").append(searchData.get("ITEM_LOT"  ))    // LOT번호
								.append(";").append(applyQty);
		            
		            boxNo++;
		        }
		        // One outbound number is added per line, which is what onPrintLOSpec prints.
		        printSet.add(outboundNo);
			}
			if (checkedValue.length() == 0) {
				OblafenApp.error("검수가 완료된 상품입니다. 다른 상품을 스캔하십시오."
						+ "[W059]"
						);
				setScanFocus();
				return;
			}
			checkedValue.delete(0, 1);
			
			// 박스분할 처리
			HttpEntity requestParams = OblafenApp.toRequestParams(
					OblafenApp.toEntry("P_CENTER_CD"		, lastCenterCd),
					OblafenApp.toEntry("P_OUTBOUND_DATE"	, lastOutboundDate),
					OblafenApp.toEntry("P_CARRIER_CD"		, lastCarrierCd),
					OblafenApp.toEntry("P_USER_ID"		, OblafenApp.getUserInfo("USER_ID")),
					OblafenApp.toEntry("P_CHECKED_VALUE"	, checkedValue.toString())
					);
	        
	        ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/callLOScanBoxTotalInspection.do", requestParams);
			if (resultVo.getResultCd() != 0) {
				OblafenApp.hideProgressDialog();
				OblafenApp.error(resultVo);
				setScanFocus();
				return;
			}

			sendCCTVEndInfo();
			
			// 거래명세서 출력
			onPrintLOSpec(printSet);

			onReinquiry();
			setScanFocus();
		} else {
			// Outside bulk mode a batch still allows one line in progress. A scan for another item
			// reselects the busy line.
			if (lastOrderType == ORDER_TYPE_TOTAL) {
				int inspectIndex = gdsMaster.searchVal(OblafenApp.toMap(
						OblafenApp.toEntry("searchKey", new String[] { "CRUD" }),
						OblafenApp.toEntry("searchVal", new Object[] { "U" })
						));
				
				// "일괄검수"인 경우 하나의 상품만 처리됨
				if (inspectIndex != -1 && searchIndex != inspectIndex) {
					rowData = gdsMaster.getRow(inspectIndex);
					OblafenApp.error("상품 : " + rowData.get("ITEM_CD") + " - " + rowData.get("ITEM_NM")
							+ "\n\n현재 검수하고 있는 상품과 다른 상품입니다."
							+ "\n현재 검수하고 있는 상품을 스캔하십시오."
							+ "[W060]"
							);
					gdsMaster.select(inspectIndex);
					return;
				}
			}
			
			String inspectYn = (String)rowData.get("INSPECT_YN");
			String cancelYn  = (String)rowData.get("CANCEL_YN");
			int remainQty    = OblafenApp.toInt(rowData.get("REMAIN_QTY"));
			// A finished, inspected or cancelled line is swapped for the next line of the same
			// brand and item that still has a remainder.
			if (remainQty == 0 || "Y".equals(inspectYn) || "Y".equals(cancelYn)) {
				// 다음 상품 찾기
				searchIndex = gdsMaster.searchVal(OblafenApp.toMap(
						OblafenApp.toEntry("searchKey", new String[] { "BRAND_CD", "ITEM_CD", "INSPECT_YN", "CANCEL_YN", "REMAIN_QTY" }),
						OblafenApp.toEntry("searchVal", new Object[] { rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), "N", "N", new Callback<Object, Boolean>() {
							@Override
							public Boolean call(Object param) {
								return (((Integer)param).intValue() > 0);
							}
						} })
						));
				
				if (searchIndex == -1) {
					// 검수가 완료된 상품
					OblafenApp.error("검수가 완료된 상품입니다. 다른 상품을 스캔하십시오."
							+ "[W061]"
							);
					setScanFocus();
					return;
				}
				gdsMaster.select(searchIndex);
				rowData = gdsMaster.getSelectedItem();
			}
			
			String serialDiv = (String)rowData.get("SERIAL_DIV");
			// Serial items are counted through the serial popup instead of by the scan.
			if ("1".equals(serialDiv)) {
				// 시리얼관리 상품
				onSerialManage();
			} else {
				int applyQty   = 1;
				// 관리수량 단위
				if ("2".equals(policyValInfo.get("LO470"))) {
					// 케이스 바코드인 경우 케이스 입수를 카운트함
					if (scanVal.equals(rowData.get("CASE_BAR_CD"))) {
						applyQty = OblafenApp.toInt(rowData.get("QTY_IN_CASE"));
					} else if (scanVal.equals(rowData.get("BOX_BAR_CD"))) {
						applyQty = OblafenApp.toInt(rowData.get("QTY_IN_BOX"));
					}
		        }				
				int entryQty   = OblafenApp.toInt(rowData.get("ENTRY_QTY"));
				int confirmQty = OblafenApp.toInt(rowData.get("CONFIRM_QTY"));
				int inspectQty = OblafenApp.toInt(rowData.get("INSPECT_QTY"));
				// Example: entry 12, confirm 10, inspect 0 with a box of 12 would reach 22, so the
				// scan is refused.
				if (entryQty < (confirmQty + inspectQty + applyQty)) {
					OblafenApp.error("등록수량을 초과해서 검수할 수 없습니다."
							+ "\n\n수량을 다시 입력하십시오."
							+ "[W062]"
							);
					setScanFocus();
					return;
				}
				
				int newInspectQty = inspectQty + applyQty;
				int newRemainQty = entryQty - (confirmQty + newInspectQty);
				
				rowData.put("INSPECT_QTY", newInspectQty);
				rowData.put("REMAIN_QTY", newRemainQty);
				rowData.put("CRUD", "U");
				
				gdsMaster.setRow(searchIndex, rowData);
				
				// 검수 수량 업데이트 처리
				setCalcSummary(newInspectQty - inspectQty);

				OblafenApp.setValue(lblRemainQty, newRemainQty);
				OblafenApp.setValue(lblInspectQty, newInspectQty);
				
		        // "개별상품" 전표 수량 모두 검수 후 등록수량 처리 시 자동 검수 완료 처리
		        doScanConfirm = false;
		        if (lastOrderType == ORDER_TYPE_ORDER) {
	            	if (lastSumRemainQty == 0) {
	            		doScanConfirm = true;
	            		onBoxComplete();
	            		return;
	            	}
	            } else /* "일괄상품" */ {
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
	 * Common checks before counting. A slip must be open. A single slip always, and a batch for
	 * numpad input only, must be neither inspected nor cancelled. Numpad input is blocked when
	 * LO420 is exactly "N", so a missing policy allows it.
	 */
	public boolean onValidateScan(boolean isNumpad) {
		if (!openedOrder.get() || gdsMaster.getRowCount() == 0) {
			OblafenApp.error("현재 검수 중이 아닙니다.\n\n전표를 먼저 스캔하십시오."
					+ "[W063]"
					);
			return false;
		}
		
		// 검수작업 직접 수정 불가 처리, 스캔 이외 수정 불가 처리 : 수량만 수정 가능
		if (lastOrderType == ORDER_TYPE_ORDER || (lastOrderType == ORDER_TYPE_TOTAL && isNumpad)) {
			if ("Y".equals(lastInspectYn)) {
		        OblafenApp.error("검수완료 처리된 전표입니다. 수정할 수 없습니다."
		        		+ "[W064]"
		        		);
		        return false;
		        
		    } else if ("Y".equals(lastCancelYn)) {
		    	// 취소된 전표
		        OblafenApp.error("취소 처리된 전표입니다. 검수할 수 없습니다."
		        		+ "[W065]"
		        		);
		        return false;
		    }
		}
		
		// 검수수량 직접 입력 처리 : ('+', '-', '/' 키)
		if (isNumpad && "N".equals(policyValInfo.get("LO420"))) {
			// 검수수량 직접 입력 시 확인 처리
			OblafenApp.error("정책에 의해 검수수량을 직접 입력할 수 없습니다."
					+ "\n\n스캔을 통해 검수 처리하십시오."
					+ "[W067]"
					);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Drives the confirm prompts. A single slip is in progress while it is neither inspected nor
	 * cancelled. A batch is in progress while any row has INSPECT_YN "N".
	 */
	public boolean isWorking() {
		if (openedOrder.get() && gdsMaster.getRowCount() > 0) {
			if (lastOrderType == ORDER_TYPE_ORDER) {
				return ("N".equals(lastInspectYn) && "N".equals(lastCancelYn));
			} else {
				// 검수작업 중 전표가 있는지 확인
				int searchIndex = gdsMaster.searchAnyVal(OblafenApp.toMap(
						OblafenApp.toEntry("searchKey", new String[] { "INSPECT_YN" }),
						OblafenApp.toEntry("searchVal", new Object[] { "N" })
						));
				if (searchIndex != -1) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The six codes are removed first so that a failed or partial fetch leaves them absent rather
	 * than stale. BU falls back to "%" when no slip BU is known.
	 */
	public void setPolicyValInfo() {
		String[] arrPolicyCd = new String[] { "LO420", "LO450", "LO460", "LO470", "LO621", "LO630" };
		for (String policyCd : arrPolicyCd) {
			policyValInfo.remove(policyCd);
		}
		
		ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", 
				OblafenApp.toEntry("P_QUERY_ID", "WC.GET_POLICY_VAL"),
				OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
						OblafenApp.toEntry("P_CENTER_CD", OblafenApp.getValue(cboQCenterCd)),
						OblafenApp.toEntry("P_BU_CD", OblafenApp.nullTo(lastBuCd, "%")),
						OblafenApp.toEntry("P_POLICY_CD", String.join(",", arrPolicyCd))
				))
				);
		if (resultVo.getResultCd() != 0) {
			OblafenApp.error(resultVo);
			setScanFocus();
			return;
		}
		
		List<Map<String, Object>> resultSet = resultVo.getResultSet();
		int rowCount = resultSet.size();
		for (int row = 0; row < rowCount; row++) {
			Map<String, Object> rowData = resultSet.get(row);
			String policyCd  = (String)rowData.get("POLICY_CD");
			String policyVal = (String)rowData.get("POLICY_VAL");
			
			policyValInfo.put(policyCd, policyVal);
		}
		
		logger.info("POLICY INFO -> " + policyValInfo.toString());
	}
	
	/**
	 * Fetches report settings for this program. A message other than "OK" is shown, but the map is
	 * still kept. The message key is removed so that only report codes remain.
	 */
	public void setProgramReportInfo() {
		programReportInfo = OblafenApp.getProgramReportInfo(OblafenApp.toMap(
				OblafenApp.toEntry("P_PROGRAM_ID", OblafenApp.getProgramInfo(getProgramId(), "PROGRAM_ID"))
				));
		
		String oMsg = (String)programReportInfo.get("O_RESULT_MSG");
		if (!"OK".equals(oMsg)) {
			OblafenApp.error(oMsg);
			
		}
		programReportInfo.remove("O_RESULT_MSG");
	}
	
	/**
	 * Called after nearly every action and error, so the operator can scan again without touching
	 * the mouse.
	 */
	public void setScanFocus() {
		OblafenApp.setValue(edtScan);
		OblafenApp.setFocus(edtScan);
	}
	
	/**
	 * setManaged follows setVisible, so the hidden box takes no layout space.
	 */
	public void setVisibleScanDiv(boolean visible) {
		hbxScanDiv.setVisible(visible);
		hbxScanDiv.setManaged(visible);
	}

	public void setVisibleInspectionInfo(boolean visible) {
		vbxInspectionInfo.setVisible(visible);
		vbxInspectionInfo.setManaged(visible);
		if (visible) {
			btnInspectionInfo.getStyleClass().add("stySelected");
			OblafenApp.setValue(btnInspectionInfo, "검수 상세정보 <");
		} else {
			btnInspectionInfo.getStyleClass().remove("stySelected");
			OblafenApp.setValue(btnInspectionInfo, "검수 상세정보 >");
		}
	}
	
	/**
	 * A null row is treated as empty, which nulls the carrier, courier, form, serial and
	 * ship-receipt fields used by save and print. It ends with policy and report refreshes, so
	 * each call (including onClear and every batch row selection) makes those server calls.
	 */
	public void setOrderInfoValue(Map<String, Object> rowData) {
		if (rowData == null) {
			rowData = new HashMap<>();
		}
		
		lastCarDivAttr01Cd = (String)rowData.get("CAR_DIV_ATTR01_CD");
		lastWbFormDiv = (String)rowData.get("WB_FORM_DIV");
		lastCarrierCd = (String)rowData.get("CARRIER_CD");
		lastHdcCustCd = (String)rowData.get("HDC_CUST_CD");
		lastHdcDiv = (String)rowData.get("HDC_DIV");
		lastSerialItemDiv = (String)rowData.get("SERIAL_DIV");
		lastShipRcpNo = (String)rowData.get("SHIP_RCP_NO");
		
		OblafenApp.setValue(lblBuCd, rowData.get("BU_CD"));
		OblafenApp.setValue(lblBuNm, rowData.get("BU_NM"));
		OblafenApp.setValue(lblCarDivD, rowData.get("CAR_DIV_D"));
		OblafenApp.setValue(lblCarrierNm, rowData.get("CARRIER_NM"));
		OblafenApp.setValue(lblOrdererNm, rowData.get("ORDERER_NM"));
		OblafenApp.setValue(lblBuDate, rowData.get("BU_DATE"));
		OblafenApp.setValue(lblBuNo, rowData.get("BU_NO"));
		OblafenApp.setValue(lblOutboundDate, rowData.get("OUTBOUND_DATE"));
		OblafenApp.setValue(lblOutboundNo, rowData.get("OUTBOUND_NO"));
		OblafenApp.setValue(lblMallMsg, rowData.get("MALL_MSG"));
		OblafenApp.setValue(lblOrdererMsg, rowData.get("ORDERER_MSG"));
		OblafenApp.setValue(lblShipperNm, rowData.get("SHIPPER_NM"));
		OblafenApp.setValue(lblBoxSizeNm, rowData.get("BOX_SIZE_NM"));
		OblafenApp.setValue(lblRemark1, rowData.get("REMARK1"));
		
		setOrderInfoTooltip();
		setPolicyValInfo();
		setProgramReportInfo();
	}
	
	/**
	 * A null row is treated as empty. This fills the item panel and the item keys used by the
	 * serial filter. The serial button is enabled only when SERIAL_DIV is "1".
	 */
	public void setItemInfoValue(Map<String, Object> rowData) {
		if (rowData == null) {
			rowData = new HashMap<>();
		}
		
		lastBrandCd = (String)rowData.get("BRAND_CD");
		lastItemCd = (String)rowData.get("ITEM_CD");
		lastItemState = (String)rowData.get("ITEM_STATE");
		lastItemLot = (String)rowData.get("ITEM_LOT");
		lastSerialItemDiv = (String)rowData.get("SERIAL_DIV");
		
		OblafenApp.setValue(lblItemCd, rowData.get("ITEM_CD"));
		OblafenApp.setValue(lblItemNm, rowData.get("ITEM_NM"));
		OblafenApp.setValue(lblItemSpec, rowData.get("ITEM_SPEC"));
		OblafenApp.setValue(lblItemState, rowData.get("ITEM_STATE_D"));
		OblafenApp.setValue(lblItemLot, rowData.get("ITEM_LOT"));
		OblafenApp.setValue(lblQtyInBox, rowData.get("QTY_IN_BOX"));
		OblafenApp.setValue(lblEntryQty, rowData.get("ENTRY_QTY"));
		OblafenApp.setValue(lblConfirmQty, rowData.get("CONFIRM_QTY"));
		OblafenApp.setValue(lblRemainQty, rowData.get("REMAIN_QTY"));
		OblafenApp.setValue(lblInspectQty, rowData.get("INSPECT_QTY"));
		btnSerialManage.setDisable(!"1".equals(OblafenApp.nullTo(lastSerialItemDiv, "")));
	}
	
	/**
	 * Recomputes all totals from the grid. For example, entry 20, confirm 8 and inspect 3 give
	 * remainder 9, label "11 / 20 [ 55.0%]" and progress 0.55. With a zero entry total, the
	 * display resets and the remainder stays 0.
	 */
	public void setCalcSummary() {
		lastSumEntryQty   = 0;
		lastSumConfirmQty = 0;
		lastSumInspectQty = 0;
		lastSumRemainQty  = 0;
		
		double totInspectRate = 0.0;
        int totInspectQty     = 0;

        int rowCount = gdsMaster.getRowCount();
		for (int row = 0; row < rowCount; row++) {
			lastSumEntryQty   += OblafenApp.toInt(gdsMaster.getRow(row).get("ENTRY_QTY"));
			lastSumConfirmQty += OblafenApp.toInt(gdsMaster.getRow(row).get("CONFIRM_QTY"));
			lastSumInspectQty += OblafenApp.toInt(gdsMaster.getRow(row).get("INSPECT_QTY"));
        }
		if (lastSumEntryQty == 0) {
			OblafenApp.setValue(lblInspectRate, "0 / 0 [ 0%]");
			pbInspectRate.setProgress(0.0);
        } else {
        	lastSumRemainQty  = lastSumEntryQty - (lastSumConfirmQty + lastSumInspectQty); 
        	
        	totInspectQty = lastSumConfirmQty + lastSumInspectQty;
        	totInspectRate = (totInspectQty * 1.0d) / lastSumEntryQty;

            OblafenApp.setValue(lblInspectRate, String.format("%d / %d [ %.1f%%]", totInspectQty, lastSumEntryQty, totInspectRate * 100));
            pbInspectRate.setProgress(totInspectRate);
        }
	}
	
	/**
	 * Updates the totals by a change in inspected quantity, keeping the entry and confirm sums.
	 * Starting from the example above, +2 gives inspect 5, remainder 7 and "13 / 20 [ 65.0%]".
	 */
	public void setCalcSummary(int applyQty) {
		lastSumInspectQty += applyQty;
    	lastSumRemainQty   = lastSumEntryQty - (lastSumConfirmQty + lastSumInspectQty);
    	
    	double totInspectRate = 0.0;
        int totInspectQty     = 0;

    	totInspectQty = lastSumConfirmQty + lastSumInspectQty;
    	totInspectRate = (totInspectQty * 1.0d) / lastSumEntryQty;
    	
        OblafenApp.setValue(lblInspectRate, String.format("%d / %d [ %.1f%%]", totInspectQty, lastSumEntryQty, totInspectRate * 100));
        pbInspectRate.setProgress(totInspectRate);
	}
	
	public void setBoxNoStyle(String styleName) {
	    // Only the two status classes are removed, so a null style leaves the label with neither.
	    lblBoxNo.getStyleClass().removeAll("styError", "stySpecial");
	    if (styleName != null) {
	        lblBoxNo.getStyleClass().add(styleName);
	    }
	}
	
	/**
	 * The CCTV header uses the row's WB_NO, or the slip keys joined with "-" when WB_NO is null,
	 * together with the shipper name.
	 */
	private void sendCCTVStartInfo(Map<String, Object> rowData) {
		// PRINT 전표번호, 고객명
		CctvManager.sendWBHead(
				OblafenApp.nullTo(
						rowData.get("WB_NO"), 
						lastCenterCd + "-" + lastBuCd + "-" + lastOutboundDate + "-" + lastOutboundNo),
				(String)rowData.get("SHIPPER_NM"));
	}
	
	/**
	 * Sends the current slip keys when inspection finishes, after forward confirm, bulk inspection
	 * or TDAS printing.
	 */
	private void sendCCTVEndInfo() {
		// CCTV 정보 전송
		CctvManager.sendWBBody(OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD"		, lastCenterCd),
				OblafenApp.toEntry("P_BU_CD"			, lastBuCd),
				OblafenApp.toEntry("P_OUTBOUND_DATE"	, lastOutboundDate),
				OblafenApp.toEntry("P_OUTBOUND_NO"	, lastOutboundNo)
				));
	}
}
