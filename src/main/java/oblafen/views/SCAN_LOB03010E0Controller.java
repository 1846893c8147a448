/*
 * Runs an outbound inspection screen. An order barcode, a waybill number or a pick from the
 * out-list popup loads one outbound order into the master grid. Item barcodes or numpad entries
 * then raise each row's INSPECT_QTY until the order is boxed and confirmed.
 * edtScanOnKeyEventFilter routes each key press to onScanOrder, onScanFnButton, onScanNumpadKey or
 * onScanItem, and all of these work on the shared last* fields and the gdsMaster and gdsDetail
 * datasets. onInquiry must run only after the order key fields are set. Save and confirm calls go
 * to the server and then reload through onReinquiry, while policyValInfo and programReportInfo
 * decide printing and several checks.
 */
package oblafen.views;

import static oblafen.framework.support.OblafenApp.toEntry;
import static oblafen.framework.support.OblafenApp.toMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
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
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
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
 * initializeControls creates gdsMaster and gdsDetail, which every other method reads, so it must
 * run before any scan, inquiry or clear. The remaining public handlers receive window and key
 * events and keep the screen in step with the open order.
 */
public class SCAN_LOB03010E0Controller extends OblafenControllerSupport {
	private final static Logger logger = LoggerFactory.getLogger(SCAN_LOB03010E0Controller.class);

	@FXML private AnchorPane acpRoot;

	@FXML private GridPane grpCondition;
	/**
	 * The center chosen here must match the center inside a scanned order barcode, and its value
	 * keys the policy, TD-label and waybill queries.
	 */
	@FXML private ComboBox<String> cboQCenterCd;
	@FXML private Label btnShowOutList; 

	/**
	 * Each master row map carries ENTRY_QTY, CONFIRM_QTY, INSPECT_QTY and REMAIN_QTY plus a CRUD
	 * flag. A value of "U" marks a row with inspection that has not been saved yet.
	 */
	@FXML private TableView<Map<String, Object>> grdMaster;
	/**
	 * Wraps grdMaster and is created in grdMasterInitialize; every quantity change goes through
	 * setRow on this dataset.
	 */
	private GridDataSet gdsMaster;
	/**
	 * Holds serial rows for the order. Which rows show depends on the filter callback that
	 * setItemInfoValue or the serial popup result installs.
	 */
	@FXML private TableView<Map<String, Object>> grdDetail;
	private GridDataSet gdsDetail;
	@FXML private Label btnInspectionInfo;
	@FXML private VBox vbxInspectionInfo;
	
	/**
	 * The only input for barcodes, function codes and numpad quantities; its key event filter, not
	 * a text listener, decides what each entry means.
	 */
	@FXML private TextField edtScan;

	@FXML private VBox vbxOrderInfo;
	@FXML private Label lblOrderInfo;
	@FXML private GridPane grpOrderInfo;
	@FXML private Label lblBuCd;
	@FXML private Label lblBuNm;
	@FXML private Label lblCarDivD;
	@FXML private Label lblCarrierNm;
	@FXML private Label lblDeliveryCd;
	@FXML private Label lblDeliveryNm;
	@FXML private Label lblRDeliveryCd;
	@FXML private Label lblRDeliveryNm;
	@FXML private Label lblBuDate;
	@FXML private Label lblBuNo;
	@FXML private Label lblOutboundDate;
	@FXML private Label lblOutboundNo;
	@FXML private Label lblInoutCdF;
	@FXML private Label lblRemark1;

	@FXML private VBox vbxBoxInfo;
	/**
	 * Shows either the current box number or a status text. onSave and onSerialManage read the box
	 * number back from this label, so it holds a plain number only while an open order is being
	 * inspected.
	 */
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
	/**
	 * Receives the fraction of (confirmed + inspected) over entered quantity computed in
	 * setCalcSummary.
	 */
	@FXML private ProgressBar pbInspectRate;
	@FXML private Label lblInspectRate;

	@FXML private Label btnSerialManage;
	@FXML private Label btnBoxSave;
	@FXML private Label btnBoxComplete;
	@FXML private Label btnBoxManage;
	@FXML private Label btnFWScanConfirm;
	@FXML private Label btnBWScanConfirm;
	@FXML private Label btnInit;

	/**
	 * Non-null once attached, which lets addSceneHeightChangeListener skip a second registration.
	 */
	private ChangeListener<Number> sceneHeightChangeListener;
	
	/**
	 * Row count of the order info grid with every row shown; tall scenes map straight to this
	 * count.
	 */
	private final int ORDER_INFO_MAX_ROWS = 8;
	/**
	 * Sent as P_ORDER_TYPE in the box save request and both edit popups.
	 */
	private final int ORDER_TYPE_ORDER = 1;
	/**
	 * Passed as P_INOUT_GRP when a digits-only scan is looked up as a waybill number.
	 */
	private final String INOUT_GRP_B2B = "D1";
	/**
	 * The three scan kinds are stored in lastScanDiv; onSave checks for SCAN_DIV_WBNO when
	 * deciding whether to print a waybill label.
	 */
	private final int SCAN_DIV_DEFAULT = 0;
	private final int SCAN_DIV_TDAS = 1;
	private final int SCAN_DIV_WBNO = 2;
	/**
	 * Separator inside scanned codes: order barcodes must contain exactly three of it and function
	 * barcodes exactly one.
	 */
	private final String BARCD_DATA_DIV = "-";
	/**
	 * Box number used when a row has no usable BOX_NO and in the first-open print key. onReinquiry
	 * also passes it to onClear, where any non-zero value means a partial clear.
	 */
	private final int C_DEF_BOX_NO = 1;

	/**
	 * Shared empty map handed to setOrderInfoValue and setItemInfoValue to blank the labels; both
	 * only read from it.
	 */
	private final Map<String, Object> EMPTY_ROW_DATA = new HashMap<String, Object>();
	
	/**
	 * Together with lastHandlingKeyEvent, remembers which key is held and whether its press was
	 * already handled. Auto-repeated presses and typed characters of that key are swallowed until
	 * release.
	 */
	private KeyCode lastKeyCode = KeyCode.UNDEFINED;
	private boolean lastHandlingKeyEvent = false;
	/**
	 * Last font size applied to lblBoxNo; 0 means none yet, so the first adjustBoxNoFontSize call
	 * always restyles.
	 */
	private int boxNoFontSize = 0;
	/**
	 * Number of order info rows now visible; the height listener compares each new target against
	 * it.
	 */
	private int orderInfoVisibleRows = ORDER_INFO_MAX_ROWS;

	/**
	 * Maps policy code to value as filled by setPolicyValInfo. A missing code reads as null, so
	 * every "Y".equals or "1".equals test on it is false.
	 */
	private Map<String, Object> policyValInfo = new HashMap<String, Object>();
	/**
	 * Stays null until the first onInquiry; print jobs and the box manage popup read it
	 * afterwards.
	 */
	private Map<String, Object> programReportInfo = null;
	/**
	 * True from a successful master load until the next onClear; bound to grpCondition's disable
	 * state.
	 */
	private BooleanProperty openedOrder = new SimpleBooleanProperty(false);
	
	/**
	 * The order key (center, business unit, outbound date and number, batch). It is set by
	 * onScanOrder or the out-list popup, and a partial clear keeps it so onInquiry can reload the
	 * same order.
	 */
	private String lastCenterCd = null;
	private String lastBuCd = null;
	private String lastOutboundDate = null;
	private String lastOutboundNo = null;
	private String lastPopOutboundBatch = null;
	private String lastBrandCd = null;
	/**
	 * Item keys copied from the selected master row by setItemInfoValue; they build detail filters
	 * and feed the serial popup.
	 */
	private String lastItemCd = null;
	private String lastItemState = null;
	private String lastItemLot = null;
	/**
	 * Carrier values come from the order's first row via setOrderInfoValue. lastCarDivAttr01Cd
	 * equal to "2" switches to the waybill label path and to automatic box completion.
	 */
	private String lastCarrierCd = null;
	private String lastHdcCustCd = null;
	private String lastSerialItemDiv = null;
	/**
	 * Starts as "N"; onInquiry overwrites it from the first master row, and isWorking and
	 * onValidateScan test it.
	 */
	private String lastInspectYn = "N";
	private String lastCancelYn = "N";
	/**
	 * Is "Y" only between a fresh order open and the onClear inside onReinquiry. It gates the CCTV
	 * start and LO620 printing steps in onInquiry.
	 */
	private String lastFirstYn = "N";
	private String lastHdcDiv = null;
	private String lastCarDivAttr01Cd = null;
	/**
	 * Taken from an "FN-BL..." barcode; box complete requires it unless the car div is "2".
	 */
	private String lastBoxSizeCd = null;
	private int lastScanDiv = SCAN_DIV_DEFAULT;
	/**
	 * Totals over all master rows; lastSumRemainQty reaching 0 triggers automatic completion for
	 * car div "2".
	 */
	private int lastSumEntryQty = 0;
	private int lastSumConfirmQty = 0;
	private int lastSumInspectQty = 0;
	private int lastSumRemainQty = 0;
	/**
	 * Set from the TD label check in the key filter. onInquiry reads it, prints on it and resets
	 * it.
	 */
	private boolean policy620Done = false;
	/**
	 * Cleared at the start of every onSave and set only after the server accepts. Callers test it
	 * right after onBoxComplete to decide whether to run onFWScanConfirm.
	 */
	private boolean saveDone = false;
	
	@Override
	public void onInitialize(FXMLLoader loader, Parent root) throws Exception {
		super.onInitialize(loader, root);
	}

	/**
	 * The height listener is attached here rather than in initializeControls because it needs
	 * acpRoot's scene.
	 */
	public void onShown(ChildWindowEvent event) {
		logger.debug(logger.getName() + " shown...");
		
		addSceneHeightChangeListener();
		setScanFocus();
	}

	@Override
	public void onCloseRequest(ChildWindowEvent event) {
		logger.debug(logger.getName() + " close request...");

		// The confirmation is asked only when an editable order is open and some row still has
		// CRUD "U". Consuming the event keeps the window open.
		if (this.isWorking()) {
			if (gdsMaster.searchVal(OblafenApp.toMap(
					toEntry("searchKey", new String[] {"CRUD"}),
					toEntry("searchVal", new Object[] {"U"}))) > -1) {
				ButtonType result = OblafenApp.confirm("검수 중인 데이터가 있습니다. 종료하시겠습니까?");
				if (result != ButtonType.YES) {
					setScanFocus();
					event.consume();
				}
			}
		}
	}
	
	/**
	 * Detaches the scene listener so the scene no longer calls back into this controller.
	 */
	public void onClose(ChildWindowEvent event) {
		removeSceneHeightChangeListener();
	}

	@Override
	public void onWindowActivate() {
		logger.debug(logger.getName() + " activate...");

		setScanFocus();
	}

	/**
	 * F1, F2 and F5 to F10 map to buttons; any other key leaves fnButton null and is ignored.
	 */
	@Override
	public void onWindowKeyReleased(KeyEvent ke) {
		Label fnButton = null;

		if (KeyCode.F1.equals(ke.getCode())) {
			fnButton = btnInit;
		}
		else if (KeyCode.F2.equals(ke.getCode())) {
			fnButton = btnShowOutList;
		}
		else if (KeyCode.F5.equals(ke.getCode())) {
			fnButton = btnBoxSave;
		}
		else if (KeyCode.F6.equals(ke.getCode())) {
			fnButton = btnSerialManage;
		}
		else if (KeyCode.F7.equals(ke.getCode())) {
			fnButton = btnBoxManage;
		}
		else if (KeyCode.F8.equals(ke.getCode())) {
			fnButton = btnBoxComplete;
		}
		else if (KeyCode.F9.equals(ke.getCode())) {
			fnButton = btnFWScanConfirm;
		}
		else if (KeyCode.F10.equals(ke.getCode())) {
			fnButton = btnBWScanConfirm;
		}
		
		if (fnButton == null) {
			return;
		}

		// A synthetic primary click is fired only at an enabled button. Keyboard shortcuts
		// therefore obey the same enable state that onClear and onInquiry set.
		if (!fnButton.isDisable()) {
		    Event.fireEvent(fnButton, new MouseEvent(MouseEvent.MOUSE_CLICKED,
		    	    0, 0, 0, 0, MouseButton.PRIMARY, 1, true, true, true, true,
		    	    true, true, true, true, true, true, null));
		}
	}

	/**
	 * Wires the controls in order: grids first, because handlers touch them, then
	 * setPolicyValInfo, whose LO460 value the printer check at the end reads.
	 */
	public void initializeControls() {
		logger.debug(logger.getName() + " initialize...");

		// The center list comes from query WC.POP_CSUSERCENTER for the logged-in user, with "%" as
		// the center filter.
		OblafenApp.setInit(cboQCenterCd, "/SCAN_LOB03010E0/getDataSet.do",
			toMap(
				toEntry("P_QUERY_ID", "WC.POP_CSUSERCENTER"),
				toEntry("P_QUERY_PARAMS",
					toMap(
						toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID")),
						toEntry("P_CENTER_CD", "%")
					)
				)
			),
			toMap(
				toEntry("codeField", "CENTER_CD"),
				toEntry("nameField", "CENTER_NM")
			)
		);
		
		// Preselects the user's own center before the change listener is attached, so this first
		// value does not trigger a second policy load.
		OblafenApp.setValue(cboQCenterCd, OblafenApp.getUserInfo("CENTER_CD"));

		// Policies are queried per center, so a center change reloads them; lastBuCd is null here,
		// so "%" is used for the business unit.
		cboQCenterCd.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable,
				String oldValue, String newValue) {
				
				SCAN_LOB03010E0Controller.this.setPolicyValInfo();
				SCAN_LOB03010E0Controller.this.setScanFocus();
			}
		});
		
		grdMasterInitialize();
		grdDetailInitialize();
		
		// An event filter sees key events before the text field does. That lets it consume Enter,
		// Tab and the numpad operators so they never reach the text.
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

		// These are the same fixed maximum heights that the height listener restores when all
		// order rows are visible again.
		vbxOrderInfo.setMaxHeight(276D);
		vbxItemInfo.setMaxHeight(302D);
		
		// The box label's font follows its height; passing 0 tells adjustBoxNoFontSize to derive
		// the size.
		lblBoxNo.heightProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable,
				Number oldValue, Number newValue) {
			
				adjustBoxNoFontSize(newValue, 0);
			}
		});
		
		// The condition area stays locked while an order is open and unlocks when onClear sets
		// openedOrder false.
		grpCondition.disableProperty().bind(openedOrder);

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

		btnFWScanConfirm.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				onFWScanConfirm();
				event.consume();
			}
		});

		btnBWScanConfirm.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				onBWScanConfirm();
				event.consume();
			}
		});

		btnShowOutList.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				onShowOutList();
				event.consume();
			}
		});

		// The event is consumed first. A working order needs a YES before the full onClear(0)
		// reset.
		btnInit.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				event.consume();

				if (SCAN_LOB03010E0Controller.this.isWorking()) {
					ButtonType result = OblafenApp.confirm("현재 검수 작업 중 입니다.\n\n초기화 하시겠습니까?");
					if (result != ButtonType.YES) {
						setScanFocus();
						return;
					}
				}

				onClear(0);
			}
		});
		
		setPolicyValInfo();

		ConfigurationManager cm = ConfigurationManager.getInstance();

		// Every printer kind that GlobalProperties marks as used must have a printer in
		// ConfigurationManager; the spec printer counts only when policy LO460 is "Y". If one is
		// missing, scanning and the out list stay disabled and W023 is shown.
		if ((GlobalProperties.getBoolean("USE_PRINTER_PACKING_LABEL", false) && OblafenApp.isNull(cm.getPrinterPackingLabel()))
				|| (GlobalProperties.getBoolean("USE_PRINTER_WB_01_LABEL", false) && OblafenApp.isNull(cm.getPrinterWB01Label()))
				|| (GlobalProperties.getBoolean("USE_PRINTER_WB_02_LABEL", false) && OblafenApp.isNull(cm.getPrinterWB02Label()))
				|| ("Y".equals(policyValInfo.get("LO460")) && (GlobalProperties.getBoolean("USE_PRINTER_LO_SPEC", false) && OblafenApp.isNull(cm.getPrinterLOSpec())))) {
			edtScan.setDisable(true);
			btnShowOutList.setDisable(true);
			OblafenApp.error("자동출력 프린터가 설정되지 않았습니다.\n\n환경설정에서 프린터를 먼저 설정하십시오.[W023]");
		}
	}
	
	/**
	 * clearType 0 also forgets the order key; any other value keeps center, business unit,
	 * outbound date, number, batch and scan div so onInquiry can reload. Both kinds reset item
	 * keys, flags, sums, grids, labels and buttons. Setting lastFirstYn back to "N" keeps a reload
	 * from repeating first-open steps.
	 */
	public void onClear(int clearType) {
		if (clearType == 0) {
			lastCenterCd = null;
			lastBuCd = null;
			lastOutboundDate = null;
			lastOutboundNo = null;
			lastPopOutboundBatch = null;
			lastScanDiv = SCAN_DIV_DEFAULT;
			// The item info caption is hidden only on a full clear.
			lblItemInfo.setVisible(false);
		}
		
		// Setting this false re-enables the condition area through the binding made in
		// initializeControls.
		openedOrder.set(false);
		lastItemCd = null;
		lastItemState = null;
		lastItemLot = null;
		lastBrandCd = null;
		lastCarrierCd = null;
		lastCarDivAttr01Cd = null;
		lastHdcCustCd = null;
		lastHdcDiv = null;
		lastSerialItemDiv = null;
		lastBoxSizeCd = null;
		lastInspectYn = "N";
		lastCancelYn = "N";
		lastFirstYn = "N";
		lastSumEntryQty = 0;
		lastSumConfirmQty = 0;
		lastSumInspectQty = 0;
		lastSumRemainQty = 0;

		gdsMaster.clear();
		gdsDetail.clear();

		// Blanking with the empty map also nulls lastCarDivAttr01Cd, lastCarrierCd, lastHdcCustCd
		// and lastHdcDiv, which setOrderInfoValue reads from that map.
		setOrderInfoValue(EMPTY_ROW_DATA);
		
		setBoxNoStyle("stySummary");
		OblafenApp.setValue(lblBoxNo, "검수대기");
		
		setItemInfoValue(EMPTY_ROW_DATA);
		
		pbInspectRate.setProgress(0D);
		OblafenApp.setValue(lblInspectRate, "0 / 0 [ 0%]");

		// All action buttons stay off until onInquiry decides which ones apply.
		btnBoxComplete.setDisable(true);
		btnSerialManage.setDisable(true);
		btnBoxSave.setDisable(true);
		btnBoxManage.setDisable(true);
		btnFWScanConfirm.setDisable(true);
		btnBWScanConfirm.setDisable(true);

		setScanFocus();
	}

	/**
	 * Loads the order named by the last* keys: master rows via RS_MASTER, then policies refreshed
	 * now that lastBuCd is known, then report settings checked. After the grid is filled,
	 * cancelled, already-inspected and open orders each get their own buttons and box label; only
	 * an open order loads its current box's detail via RS_DETAIL. Returns before the grid fill
	 * leave openedOrder false.
	 */
	public void onInquiry() {
		logger.debug("OrderInfo: " + lastCenterCd + ", " + lastBuCd + ", " + lastOutboundDate + ", " + lastOutboundNo);

		// Without an outbound number there is nothing to query.
		if (OblafenApp.isNull(lastOutboundNo)) {
			OblafenApp.error("출고번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오.[W001]");
			setScanFocus();

			return;
		}

		HttpEntity requestParams = OblafenApp.toRequestParams(
			toEntry("P_QUERY_ID", "SCAN_LOB03010E0.RS_MASTER"),
			toEntry("P_QUERY_PARAMS",
				toMap(
					toEntry("P_CENTER_CD", lastCenterCd),
					toEntry("P_BU_CD", lastBuCd),
					toEntry("P_OUTBOUND_DATE", lastOutboundDate),
					toEntry("P_OUTBOUND_NO", lastOutboundNo)
				)
			)
		);

		ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getDataSet.do", requestParams);
		if (resultVo.getResultCd() != 0) {
			OblafenApp.error(resultVo);
			setScanFocus();
			return;
		}

		List<Map<String,Object>> resultSet = resultVo.getResultSet();
		if (resultSet == null || resultSet.size() == 0) {
			OblafenApp.error("존재하지 않는 출고전표입니다. 확인 후 작업하십시오.[W002]");
			setScanFocus();
			return;
		}
		
		// POLICY DATA
		setPolicyValInfo();
		
		// REPORT DATA
		setProgramReportInfo();
		// setProgramReportInfo has just replaced programReportInfo. The three label codes are
		// always required, and SPEC_LOM01 only when LO460 is "Y", matching what the later print
		// jobs look up.
		if (programReportInfo.get("LABEL_LOB02") == null) {
			OblafenApp.error("박스라벨 레포트 정보가 존재하지 않습니다.\n\nWMS에서 프로그램 레포트 정보를 먼저 설정하십시오.[W024]");
			setScanFocus();
			return;
		}
		if (programReportInfo.get("LABEL_LOB06") == null) {
			OblafenApp.error("CJ대한통운 송장 정보가 존재하지 않습니다.\n\nWMS에서 프로그램 레포트 정보를 먼저 설정하십시오.[W026]");
			setScanFocus();
			return;
		}
		if (programReportInfo.get("LABEL_LOB04") == null) {
			OblafenApp.error("우체국 송장 정보가 존재하지 않습니다.\n\nWMS에서 프로그램 레포트 정보를 먼저 설정하십시오.[W028]");
			setScanFocus();
			return;
		}
		if ("Y".equals(policyValInfo.get("LO460"))) {
			if (programReportInfo.get("SPEC_LOM01") == null) {
				OblafenApp.error("거래명세서 레포트 정보가 존재하지 않습니다.\n\nWMS에서 프로그램 레포트 정보를 먼저 설정하십시오.[W030]");
				setScanFocus();
				return;
			}
		}

		// Rows are added before openedOrder turns true, so isWorking and the scan checks see a
		// filled grid as soon as the order counts as open.
		gdsMaster.addAll(resultSet);

		openedOrder.set(true);

		// Order-level values come from the first master row. setOrderInfoValue also sets
		// lastCarDivAttr01Cd and lastHdcDiv, which the first-open printing and the button setup
		// below depend on.
		Map<String, Object> rowData = resultSet.get(0);
		setOrderInfoValue(rowData);
		
		// Selecting row 0 fires the grid's own handling, and setCalcSummary then recomputes the
		// totals for the progress bar.
		gdsMaster.select(0);
		setCalcSummary();
		
		lastInspectYn = (String)rowData.get("INSPECT_YN");
		lastCancelYn = (String)rowData.get("CANCEL_YN");

		// A cancelled order disables every action button and shows a status text instead of a box
		// number; its detail is never loaded.
		if ("Y".equals(lastCancelYn)) {
			btnBoxSave.setDisable(true);
			btnSerialManage.setDisable(true);
			btnBoxComplete.setDisable(true);
			btnBoxManage.setDisable(true);
			btnFWScanConfirm.setDisable(true);
			btnBWScanConfirm.setDisable(true);
			
			setBoxNoStyle("styError");
			OblafenApp.setValue(lblBoxNo, "주문취소");
			
			OblafenApp.error("주문취소된 전표입니다.[W003]");
			return;
		}
		
		// Runs only on the first open after a scan or out-list pick. CCTV start is sent when the
		// order is not yet inspected, or when a TD scan reported completion through policy620Done.
		if ("Y".equals(lastFirstYn)) {
			if (policy620Done || !"Y".equals(lastInspectYn)) {
				sendCCTVStartInfo(rowData);
			}
			
			// With LO620 "1" and a completed TD label, this open prints box 1's label and the
			// spec, then sends CCTV end. The label is a packing label, or a waybill label for car
			// div "2". policy620Done is cleared so later opens do not print again.
			if ("1".equals(policyValInfo.get("LO620"))) {
				if (policy620Done) {
					final List<String> printSetLabel = new ArrayList<String>();
					final List<String> printSetSpec = new ArrayList<String>();
					
					// The print key has the form "date;no;box" with box 1; onPrintWBLabel and
					// onPrintPackingLabel split it on ";".
					printSetLabel.add(lastOutboundDate + ";" + lastOutboundNo + ";" + C_DEF_BOX_NO);
					
				    if (!"2".equals(lastCarDivAttr01Cd)) {
						this.onPrintPackingLabel(printSetLabel);
					}
				    else {
						this.onPrintWBLabel(printSetLabel);
					}
					
					printSetSpec.add(lastOutboundNo);
					this.onPrintLOSpec(printSetSpec);
					
					sendCCTVEndInfo();
					policy620Done = false;
				}
			}
		}

		// C_DEF_BOX_NO is the fallback for toInt. For an inspected order the label shows BOX_NO
		// minus one, so BOX_NO 4 appears as "[3]".
		int boxNo = OblafenApp.toInt(rowData.get("BOX_NO"), C_DEF_BOX_NO);
		// An inspected order leaves only box manage and backward (cancel) confirm enabled.
		if ("Y".equals(lastInspectYn)) {
			btnBoxSave.setDisable(true);
			btnSerialManage.setDisable(true);
			btnBoxComplete.setDisable(true);
			btnBoxManage.setDisable(false);
			btnFWScanConfirm.setDisable(true);
			btnBWScanConfirm.setDisable(false);

			setBoxNoStyle("stySpecial");
			OblafenApp.setValue(lblBoxNo, "검수완료[" + (boxNo - 1) + "]");
			return;
		}

		// Detail rows are fetched only for the box number just resolved.
		requestParams = OblafenApp.toRequestParams(
			toEntry("P_QUERY_ID", "SCAN_LOB03010E0.RS_DETAIL"),
			toEntry("P_QUERY_PARAMS",
				toMap(
					toEntry("P_CENTER_CD", lastCenterCd),
					toEntry("P_BU_CD", lastBuCd),
					toEntry("P_OUTBOUND_DATE", lastOutboundDate),
					toEntry("P_OUTBOUND_NO", lastOutboundNo),
					toEntry("P_BOX_NO", boxNo)
				)
			)
		);

		resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getDataSet.do", requestParams);
		if (resultVo.getResultCd() != 0) {
			OblafenApp.error(resultVo);
			return;
		}

		List<Map<String,Object>> resultDetailSet = resultVo.getResultSet();
		if (resultDetailSet != null && resultDetailSet.size() > 0) {
			gdsDetail.addAll(resultDetailSet);
		}

		// A null style removes the error and special classes, and the label then holds the plain
		// number that onSave and onSerialManage read back.
		setBoxNoStyle(null);
		OblafenApp.setValue(lblBoxNo, boxNo);
		setItemInfoValue(gdsMaster.getSelectedItem());

		// Box save is off once BOXING_YN is "Y"; the box complete button is enabled only for car
		// div "2".
		btnBoxSave.setDisable("Y".equals(rowData.get("BOXING_YN")));
		btnBoxComplete.setDisable(!"2".equals(lastCarDivAttr01Cd));
		btnBoxManage.setDisable(false);
		btnFWScanConfirm.setDisable(false);
		btnBWScanConfirm.setDisable(true);
		setScanFocus();
	}

	/**
	 * Reloads the current order while keeping the selected item. If nothing is selected, it simply
	 * reloads and leaves row 0 selected by onInquiry.
	 */
	public void onReinquiry() {
		Map<String, Object> rowData = gdsMaster.getSelectedItem();
		if (rowData == null) {
			this.onClear(C_DEF_BOX_NO);
			this.onInquiry();

			return;
		}

		// The selected row's key is captured first because onClear empties gdsMaster. After the
		// reload, the row with the same OUTBOUND_NO, BRAND_CD and ITEM_CD is reselected when
		// found.
		String[] lastKeys = {"OUTBOUND_NO", "BRAND_CD", "ITEM_CD"};
		Object[] lastVals = {
			rowData.get("OUTBOUND_NO"), rowData.get("BRAND_CD"), rowData.get("ITEM_CD")
		};

		// Passing C_DEF_BOX_NO (1) as clearType makes onClear keep the order key that onInquiry
		// needs.
		this.onClear(C_DEF_BOX_NO);
		this.onInquiry();

		int searchIndex = gdsMaster.searchVal(OblafenApp.toMap(
				toEntry("searchKey", lastKeys),
				toEntry("searchVal", lastVals)
		));
		if (searchIndex > -1) {
			gdsMaster.select(searchIndex);
		}
	}
	
	/**
	 * Opens the out-list popup SCAN_LOB03013P0. A center is required; the outbound date comes from
	 * the label and is empty after a full clear, and the last popup batch is passed back in. The
	 * popup's choice returns through onWindowResult.
	 */
	public void onShowOutList() {
		Map<String, Object> callParams = new HashMap<String, Object>();
		String centerCd = OblafenApp.getValue(cboQCenterCd);
		String outboundDate = OblafenApp.getValue(lblOutboundDate);
		
		if (OblafenApp.isNull(centerCd)) {
			OblafenApp.error("물류센터를 선택하십시오.[W005]");
			setScanFocus();

			return;
		}
		
		callParams.put("P_CENTER_CD", centerCd);
		callParams.put("P_CENTER_NM", OblafenApp.getValue(cboQCenterCd, "N"));
		callParams.put("P_OUTBOUND_DATE", outboundDate);
		callParams.put("P_OUTBOUND_BATCH", lastPopOutboundBatch);
		
		OblafenApp.showPopupProgram(toMap(
			toEntry("P_PROGRAM_ID", "SCAN_LOB03013P0"),
			toEntry("P_PROGRAM_NM", "출고전표조회"),
			toEntry("P_ARGUMENTS", new Object[] { callParams })
		));
	}
	
	/**
	 * saveType 1 is box save (P_COMPLETE_YN "N") and 2 is box complete ("Y"). Changed master rows
	 * go out as P_DS_DETAIL and serial rows as P_DS_SUB to callLOScanBoxSave.do, and saveDone
	 * reports success to callers.
	 */
	public void onSave(int saveType) {
		saveDone = false;
		
		if (!openedOrder.get()) {
			setScanFocus();
			return;
		}

		int rowCount = gdsMaster.getRowCount();
		if (rowCount == 0) {
			setScanFocus();
			return;
		}

		String saveTypeName = (saveType == 1) ? "박스저장" : "박스완료";
		String lastBoxNo;

		if (OblafenApp.isNull(lastOutboundNo)) {
			OblafenApp.error("출고번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오.[W006]");
			setScanFocus();
			return;
		}

		// The box number is read back from lblBoxNo and assigned inside the condition; a status
		// text there would be sent as is.
		if (OblafenApp.isNull(lastBoxNo = OblafenApp.getValue(lblBoxNo))) {
			OblafenApp.error("박스번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오.[W007]");
			setScanFocus();
			return;
		}

		// The progress dialog shown here has to be hidden on every later exit, which is why each
		// error branch below calls hideProgressDialog.
		OblafenApp.showProgressDialog(saveTypeName + " 처리 중 입니다. 잠시만 기다리십시오.");

		List<Map<String, Object>> saveSet = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> saveDetailSet = new ArrayList<Map<String, Object>>();
		Map<String, Object> rowData;
		
		// Box complete needs a box size unless the car div is "2", and some inspected quantity
		// must be pending. The else-if makes a missing size reported first.
		if (saveType == 2) {
			if (!"2".equals(lastCarDivAttr01Cd) && (OblafenApp.isNull(lastBoxSizeCd))) {
				OblafenApp.error("박스사이즈를 확인할 수 없습니다.\n\n박스사이즈 바코드를 다시 스캔하십시오.[W00X]");
				OblafenApp.hideProgressDialog();
				setScanFocus();
				return;
			}
			else if (lastSumInspectQty == 0) {
				OblafenApp.error("검수 후 "+ saveTypeName + " 처리하십시오.[W008]");
				OblafenApp.hideProgressDialog();
				setScanFocus();
				return;
			}
		}
		
		// Only rows flagged "U" are sent, and each row's INSPECT_QTY goes out as P_CONFIRM_QTY.
		for (int row=0; row < rowCount; row++) {
			rowData = gdsMaster.getRow(row);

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

		// Box save refuses when no row changed; box complete was already checked through
		// lastSumInspectQty.
		if (saveType == 1 && saveSet.size() == 0) {
			OblafenApp.error("검수 후 " + saveTypeName + " 처리하십시오.[W009]");
			OblafenApp.hideProgressDialog();
			setScanFocus();
			return;
		}

		// Every detail row returned by getRow(row, true) whose CRUD is not "D" is sent along with
		// the user id.
		int rowDetailCount = gdsDetail.getRowCount(true);
		for (int row=0; row < rowDetailCount; row++) {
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
				saveDetailData.put("P_USER_ID", OblafenApp.getUserInfo("USER_ID"));
	
				saveDetailSet.add(saveDetailData);
			}
		}

		// P_BOX_SIZE_CD falls back to an empty string when no box-size barcode was scanned.
		HttpEntity requestParams = OblafenApp.toRequestParams(
			toEntry("P_DS_MASTER", 
				toMap(
					toEntry("P_CENTER_CD", lastCenterCd),
					toEntry("P_BU_CD", lastBuCd),
					toEntry("P_OUTBOUND_DATE", lastOutboundDate),
					toEntry("P_OUTBOUND_NO", lastOutboundNo),
					toEntry("P_BOX_NO", lastBoxNo),
					toEntry("P_CARRIER_CD", lastCarrierCd),
					toEntry("P_HDC_CUST_CD", lastHdcCustCd),
					toEntry("P_HDC_DIV", lastHdcDiv),
					toEntry("P_BOX_SIZE_CD", OblafenApp.nullTo(lastBoxSizeCd, "")),
					toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
				)
			),
			toEntry("P_DS_DETAIL", saveSet),
			toEntry("P_DS_SUB", saveDetailSet),
			toEntry("P_COMPLETE_YN", (saveType == 1) ? "N" : "Y"),
			toEntry("P_ORDER_TYPE", ORDER_TYPE_ORDER),
			toEntry("P_SAVE_TYPE", "T2")
		);

		ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/callLOScanBoxSave.do", requestParams);
		if (resultVo.getResultCd() != 0) {
			OblafenApp.hideProgressDialog();
			OblafenApp.error(resultVo);
			setScanFocus();
			return;
		}

		// saveDone becomes true only here, after the server accepted the request.
		saveDone = true;
		OblafenApp.hideProgressDialog();

		// After box complete, non-"2" orders print a packing label. Car div "2" prints a waybill
		// label unless this is box 1 of an order opened by waybill number: box "1" with
		// SCAN_DIV_WBNO skips, box "2" prints.
		if (saveType == 2) {
			final List<String> printSet = new ArrayList<String>();
			printSet.add(lastOutboundDate + ";" + lastOutboundNo + ";" + lastBoxNo);
			
			if (!"2".equals(lastCarDivAttr01Cd)) {
				this.onPrintPackingLabel(printSet);
			}
			else if (lastScanDiv != SCAN_DIV_WBNO || OblafenApp.toInt(lastBoxNo) != 1) {
				this.onPrintWBLabel(printSet);
			}
		}
	
		// The reload brings CRUD flags, quantities and the next box number back from the server.
		this.onReinquiry();
		setScanFocus();
	}

	/**
	 * Prints waybill labels for "date;no;box" keys when LO630 is "Y", the car div is "2" and an
	 * hdc div is set. It then records a print count per key.
	 */
	public void onPrintWBLabel(final List<String> printSet) {
		if (printSet == null || (printSet != null && printSet.size() == 0)) {
			return;
		}
		
		// ACTIVATE POLICY FOR WB LABEL INQUIRY
		if (!"Y".equals(policyValInfo.get("LO630"))) {
			return;
		}
		
		// ONLY FOR CAR DIV ATTR "2" WITH A HDC DIV
		if (!"2".equals(lastCarDivAttr01Cd) || OblafenApp.isNull(lastHdcDiv)) {
			return;
		}
		
		OblafenApp.showTitleBarMessage("출력 중 입니다...");						
		// Order keys and LO450 are copied into finals now, so the deferred job uses the order
		// current at call time. lastHdcDiv and programReportInfo are read only when the job runs.
		final String centerCd = lastCenterCd;
		final String buCd = lastBuCd;
		final String outboundDate = lastOutboundDate;
		final String policyLO450 = (String)policyValInfo.get("LO450");
		
		OblafenApp.delayRunSafe(new Runnable() {
			@Override
			public void run() {
				String reportCd = null;
				// C1 or C2 selects LABEL_LOB06 and B1 or B2 selects LABEL_LOB04. Any other hdc div
				// leaves reportCd null before the lookup.
				if ("C1".equals(SCAN_LOB03010E0Controller.this.lastHdcDiv) || "C2".equals(SCAN_LOB03010E0Controller.this.lastHdcDiv)) {
				    reportCd = "LABEL_LOB06"; // C1, C2 CJ 대한통운
				}
				else if ("B1".equals(SCAN_LOB03010E0Controller.this.lastHdcDiv) || "B2".equals(SCAN_LOB03010E0Controller.this.lastHdcDiv)) {
					reportCd = "LABEL_LOB04"; // B1, B2 우체국
				}

				Map<String, Object> reportInfo = (Map<String, Object>)SCAN_LOB03010E0Controller.this.programReportInfo.get(reportCd);
				if (reportInfo == null) {
					OblafenApp.error("택배송장 출력을 위한 레포트 정보가 존재하지 않습니다.\n\nWMS에서 출력 레포트 정보를 설정하십시오.[W010]");
					return;
				}

				Map<String, Object> printParams = new HashMap<String, Object>();
				printParams.put("P_REPORT_FILE", reportInfo.get("REPORT_DOC_URL"));
				printParams.put("P_REPORT_TITLE_NM", reportInfo.get("REPORT_TITLE_NM"));
				printParams.put("P_QUERY_ID", reportInfo.get("REPORT_QUERY_ID"));
				printParams.put("P_QUERY_PARAMS",
						toMap(
								toEntry("P_CENTER_CD", centerCd),
								toEntry("P_BU_CD", buCd),
								toEntry("P_OUTBOUND_DATE", outboundDate),
								toEntry("P_POLICY_LO450", policyLO450)
						)
				);
				printParams.put("P_INTERNAL_QUERY_YN", reportInfo.get("INTERNAL_QUERY_YN"));
				// Keys are joined with commas, so "d;n;1" and "d;n;2" become "d;n;1,d;n;2".
				printParams.put("P_CHECKED_VALUE", String.join(",", printSet));
				
				// The printer method matches the hdc div; a false return ends the job before any
				// print count is updated.
				if (("C1".equals(SCAN_LOB03010E0Controller.this.lastHdcDiv) || "C2".equals(SCAN_LOB03010E0Controller.this.lastHdcDiv))) {
					if (!PrintManager.getInstance().printWB01Label(printParams)) {
						return;
					}
				}
				
				if (("B1".equals(SCAN_LOB03010E0Controller.this.lastHdcDiv) || "B2".equals(SCAN_LOB03010E0Controller.this.lastHdcDiv))) {
					if (!PrintManager.getInstance().printWB02Label(printParams)) {
						return;
					}
				}

				// Each key splits on ";" into date, number and box for the count update. A failed
				// update is shown and logged, and the loop goes on to the next key.
				for (int i = 0; i < printSet.size(); i++) {
					String[] updateKeyInfo = printSet.get(i).split(";");
					HttpEntity requestParams = OblafenApp.toRequestParams( 
						toEntry("P_CENTER_CD", centerCd),
						toEntry("P_BU_CD", buCd),
						toEntry("P_OUTBOUND_DATE", updateKeyInfo[0]),
						toEntry("P_OUTBOUND_NO", updateKeyInfo[1]),
						toEntry("P_BOX_NO", updateKeyInfo[2]),
						toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
					);
					
					ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/callLOSetWbNoPrintCntUpdate.do", requestParams);
			        if (resultVo.getResultCd() != 0) {
			            OblafenApp.error(resultVo);
			            logger.error("callLOSetWbNoPrintCntUpdate Error: " + String.join(",", centerCd, buCd, updateKeyInfo[0], updateKeyInfo[1], updateKeyInfo[2]));
					}
				}
			}
		}, OblafenApp.getHideTitleBarMessageCallback());
	}
	
	/**
	 * Prints the spec for the outbound numbers in printSet, only when LO630 and LO460 are both
	 * "Y".
	 */
	public void onPrintLOSpec(final List<String> printSet) {
		if (printSet == null || (printSet != null && printSet.size() == 0)) {
			return;
		}

		// ACTIVATE POLICY FOR LO SPEC INQUIRY
		if (!"Y".equals(policyValInfo.get("LO630"))) {
			return;
		}
		
		if (!"Y".equals(policyValInfo.get("LO460"))) {
			return;
		}
		
		// Car div "2" orders never get a spec printed here.
		if ("2".equals(lastCarDivAttr01Cd)) {
			return;
		}
		
		OblafenApp.showTitleBarMessage("출력 중 입니다...");						
		final String centerCd = lastCenterCd;
		final String buCd = lastBuCd;
		final String outboundDate = lastOutboundDate;
		final String policyLO450 = (String)policyValInfo.get("LO450");
		
		OblafenApp.delayRunSafe(new Runnable() {
			@Override
			public void run() {

				// SPEC_LOM01 is looked up when the job runs; W011 appears if it is missing at that
				// time.
				Map<String, Object> reportInfo = (Map<String, Object>)SCAN_LOB03010E0Controller.this.programReportInfo.get("SPEC_LOM01");
				if (reportInfo == null) {
					OblafenApp.error("거래명세서 출력을 위한 레포트 정보가 존재하지 않습니다.\n\nWMS에서 출력 레포트 정보를 설정하십시오.[W011]");
					return;
				}

				Map<String, Object> printParams = new HashMap<String, Object>();
				printParams.put("P_REPORT_FILE", reportInfo.get("REPORT_DOC_URL"));
				printParams.put("P_REPORT_TITLE_NM", reportInfo.get("REPORT_TITLE_NM"));
				printParams.put("P_QUERY_ID", reportInfo.get("REPORT_QUERY_ID"));
				printParams.put("P_QUERY_PARAMS",
						toMap(
								toEntry("P_CENTER_CD", centerCd),
								toEntry("P_BU_CD", buCd),
								toEntry("P_OUTBOUND_DATE", outboundDate),
								toEntry("P_POLICY_LO450", policyLO450)
						)
				);
				printParams.put("P_INTERNAL_QUERY_YN", reportInfo.get("INTERNAL_QUERY_YN"));
				printParams.put("P_CHECKED_VALUE", String.join(",", printSet));

				PrintManager.getInstance().printLOSpec(printParams);
			}
		}, OblafenApp.getHideTitleBarMessageCallback());
	}
	
	/**
	 * The box number is read from the first key "date;no;box" of printSet, not from the label,
	 * which a first open has cleared.
	 */
	public void onPrintPackingLabel(final List<String> printSet) {
		if (printSet == null || (printSet != null && printSet.size() == 0)) {
			return;
		}
		
		// ACTIVATE POLICY FOR PACKING LABEL INQUIRY
		if (!"Y".equals(policyValInfo.get("LO630"))) {
			return;
		}

		OblafenApp.showTitleBarMessage("출력 중 입니다...");
		final String centerCd = lastCenterCd;
		final String buCd = lastBuCd;
		final String outboundDate = lastOutboundDate;
		final String outboundNo = lastOutboundNo;
		final String boxNo = printSet.get(0).split(";")[2];

		OblafenApp.delayRunSafe(new Runnable() {
			@Override
			public void run() {
				// LABEL_LOB02 is the same report code that onInquiry requires before it opens any
				// order.
				Map<String, Object> reportInfo = (Map<String, Object>)SCAN_LOB03010E0Controller.this.programReportInfo.get("LABEL_LOB02");
				if (reportInfo == null) {
					OblafenApp.error("박스라벨 출력을 위한 레포트 정보가 존재하지 않습니다.\n\nWMS에서 출력 레포트 정보를 설정하십시오.[W012]");
					return;
				}

				Map<String, Object> printParams = new HashMap<String, Object>();
				printParams.put("P_REPORT_FILE", reportInfo.get("REPORT_DOC_URL"));
				printParams.put("P_REPORT_TITLE_NM", reportInfo.get("REPORT_TITLE_NM"));
				printParams.put("P_QUERY_ID", reportInfo.get("REPORT_QUERY_ID"));
				printParams.put("P_QUERY_PARAMS",
					toMap(
						toEntry("P_CENTER_CD", centerCd),
						toEntry("P_BU_CD", buCd),
						toEntry("P_OUTBOUND_DATE", outboundDate),
						toEntry("P_OUTBOUND_NO", outboundNo),
						toEntry("P_BOX_NO", boxNo)
					)
				);
				printParams.put("P_INTERNAL_QUERY_YN", reportInfo.get("INTERNAL_QUERY_YN"));
				printParams.put("P_CHECKED_VALUE", String.join(",", printSet));

				PrintManager.getInstance().printPackingLabel(printParams);
			}
		}, OblafenApp.getHideTitleBarMessageCallback());
	}
	
	/**
	 * Dispatches on the popup's program id: the box manage popup, the serial popup and the
	 * out-list popup.
	 */
	public void onWindowResult(String windowType, String resultType, Map<String, Object> resultData) {
		logger.debug("onWindowResult: " + windowType + ", " + resultType + ", " + ((resultData == null) ? "null" : resultData.toString()));

		// After box manage closes, the order is reloaded whatever the result type.
		if ("SCAN_LOB03011P0".equals(windowType)) {
			this.onReinquiry();
			setScanFocus();
		}
		else if ("SCAN_LOB03012P0".equals(windowType)) {
			// An OK from the serial popup is applied after a 200 ms delay, and only while the
			// order is not yet inspected.
			if ("OK".equals(resultType)) {
				OblafenApp.delayRunSafe(new Runnable() {
					@Override
					public void run() {
						if ("N".equals(lastInspectYn)) {
							gdsDetail.clear();
							
							// The popup's SERIAL_INFO replaces every detail row.
							List<Map<String, Object>> resultSet = (List<Map<String, Object>>)resultData.get("SERIAL_INFO");
							gdsDetail.addAll(resultSet);
							
							// Unlike the filter in setItemInfoValue, this key leaves out BOX_NO,
							// so serial rows of the item from any box match.
							final String lastFilterVal = lastOutboundNo + lastBrandCd + lastItemCd + lastItemState + lastItemLot;
							gdsDetail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
								public Boolean call(Map<String, Object> param) {
									return lastFilterVal.equals((String)param.get("OUTBOUND_NO") + 
													 (String)param.get("BRAND_CD") +
													 (String)param.get("ITEM_CD") +
													 (String)param.get("ITEM_STATE") +
													 (String)param.get("ITEM_LOT")) &&
											!"D".equals(param.get("CRUD"));
								}
							});

							// sumSerialQty totals CONFIRM_QTY with no search condition and is used
							// only for the remain label below.
							int sumSerialQty = gdsDetail.sumVal(toMap(
								toEntry("searchKey", new String[] {}),
								toEntry("searchVal", new Object[] {}),
								toEntry("sumKey", new String[] {"CONFIRM_QTY"})
							));

							int rowIndex = gdsMaster.getSelectedIndex();
							Map<String, Object> rowData = gdsMaster.getSelectedItem();
							int entryQty = OblafenApp.toInt(rowData.get("ENTRY_QTY"));
							int confirmQty = OblafenApp.toInt(rowData.get("CONFIRM_QTY"));

							// QTY is the popup's total for the item. Below CONFIRM_QTY, confirm is
							// lowered and inspect zeroed: entry 10, confirm 3, QTY 2 gives confirm
							// 2, inspect 0, remain 8. Otherwise inspect is QTY minus confirm: QTY
							// 5 gives inspect 2, remain 5.
							int totInspectQty = OblafenApp.toInt(resultData.get("QTY"));
							if (totInspectQty < confirmQty) {
								rowData.put("CONFIRM_QTY", totInspectQty);
								rowData.put("INSPECT_QTY", 0);
								rowData.put("REMAIN_QTY", entryQty - totInspectQty);
							}
							else {
								rowData.put("INSPECT_QTY", totInspectQty - confirmQty);
								rowData.put("REMAIN_QTY", entryQty - totInspectQty);
							}

							// Flagging the row "U" makes onSave send it and makes isWorking-based
							// prompts notice it.
							rowData.put("CRUD", "U");
							
							OblafenApp.setValue(lblRemainQty, entryQty - sumSerialQty);
							OblafenApp.setValue(lblInspectQty, rowData.get("INSPECT_QTY"));

							gdsMaster.setRow(rowIndex, rowData);
							
							// This is a full recount because CONFIRM_QTY may have changed, which
							// the delta form of setCalcSummary does not cover.
							setCalcSummary();

							// For car div "2", nothing remaining triggers box complete, and
							// forward confirm follows only if that save succeeded.
							if ("2".equals(lastCarDivAttr01Cd)) {
								if (lastSumRemainQty == 0) {
									onBoxComplete();
									
									if (saveDone) {
										onFWScanConfirm();
									}
								}
							}
						}
					}
				}, 200);
			}
			
			setScanFocus();
		}
		else if ("SCAN_LOB03013P0".equals(windowType)) {
			// An OK from the out list fully clears the screen, takes the order key from the popup,
			// marks a first open and runs onInquiry after 200 ms.
			if ("OK".equals(resultType)) {
				OblafenApp.delayRunSafe(new Runnable() {
					@Override
					public void run() {
						onClear(0);
						
						lastCenterCd = (String)resultData.get("CENTER_CD");
						lastBuCd = (String)resultData.get("BU_CD");
						lastOutboundDate = (String)resultData.get("OUTBOUND_DATE");
						lastOutboundNo = (String)resultData.get("OUTBOUND_NO");
						lastPopOutboundBatch = (String)resultData.get("OUTBOUND_BATCH");
						lastScanDiv = SCAN_DIV_DEFAULT;
						lastFirstYn = "Y";
						onInquiry();
					}
				}, 200);
			}
			else {
				setScanFocus();
			}
		}
	}

	/**
	 * Builds the master grid's columns; ITEM_NM absorbs spare width.
	 */
	public void grdMasterInitialize() {
        gdsMaster = new GridDataSet(grdMaster);

        gdsMaster.columnAddAll(
    		GridColumn.forNumberColumn("id", "No", false, 60),
	        GridColumn.forTextColumn("ITEM_BAR_CD", "상품바코드", 120),
	        GridColumn.forTextColumn("ITEM_CD", "상품코드", 120),
	        GridColumn.forTextColumn("ITEM_NM", "상품명", 120),
	        GridColumn.forTextColumn("BRAND_NM", "브랜드명", 100),
	        GridColumn.forTextColumn("ITEM_SPEC", "규격", 80),
	        GridColumn.forTextColumn("ITEM_STATE_D", "상품상태", 80),
	        GridColumn.forTextColumn("ITEM_LOT", "LOT번호", 80),
	        GridColumn.forNumberColumn("QTY_IN_BOX", "박스입수", 75),
	        GridColumn.forNumberColumn("ENTRY_BOX", "등록BOX", 70),
	        GridColumn.forNumberColumn("ENTRY_EA", "등록EA", 70),
			GridColumn.forNumberColumn("ENTRY_QTY", "등록수량", 75),
			GridColumn.forNumberColumn("CONFIRM_QTY", "기검수수량", 80),
			GridColumn.forNumberColumn("REMAIN_QTY", "미검수수량", 80),
			GridColumn.forNumberColumn("INSPECT_QTY", "현검수수량", 80)
        );

        gdsMaster.autoWidthColumnAddAll("ITEM_NM");
        
        // An inspected row is styled special, and otherwise a row with REMAIN_QTY 0 is styled
        // equal.
        gdsMaster.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				if ("Y".equals(rowData.get("INSPECT_YN"))) {
					return "stySpecial";
				}
				else if (OblafenApp.toInt(rowData.get("REMAIN_QTY")) == 0) {
					return "styEqual";
				}

				return null;
			}
		});

        gdsMaster.initialize();
        
		// Scrolling or selection events in the grid make the item panel follow the selected row.
		grdMaster.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				grdMasterOnScroll(gdsMaster.getSelectedItem());
			}
		});
		
        // A click on an empty grid only hands focus back to the scan field.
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
	 * The finally block returns focus to the scan field even when no row is selected.
	 */
	public void grdMasterOnScroll(Map<String, Object> rowData) {
		try {

			if (rowData == null) {
				return;
			}

			setItemInfoValue(rowData);
		}
		finally {
			setScanFocus();
		}
	}
	
	/**
	 * The detail grid shows only the "id" column; serial data lives in the row maps of gdsDetail.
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
	 * The guard prevents a second registration when the window is shown again.
	 */
	public void addSceneHeightChangeListener() {
		if (sceneHeightChangeListener != null) {
			return;
		}
		
		this.sceneHeightChangeListener = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable,
				Number oldValue, Number newValue) {
					
				int newHeight = newValue.intValue();
				int newVisibleRows = 0;
				List<Node> nodes = null;

				// Scene height picks the visible row count: 610 gives 2 rows, 700 gives 5, and
				// anything above 702 shows all 8. There is no 6 or 7 step.
				if (newHeight <= 594) {
					newVisibleRows = 1;
				}
				else if (newHeight <= 621) {
					newVisibleRows = 2;
				}
				else if (newHeight <= 647) {
					newVisibleRows = 3;
				}
				else if (newHeight <= 675) {
					newVisibleRows = 4;
				}
				else if (newHeight <= 702) {
					newVisibleRows = 5;
				}
				else {
					newVisibleRows = ORDER_INFO_MAX_ROWS;
				}
				
				// An unchanged count needs no layout work.
				if (newVisibleRows == orderInfoVisibleRows) {
					return;
				}

				// Growing shows rows from the current count up to the new one, so 3 to 5 shows
				// indexes 3 and 4 and adds two row constraints with a 22 px minimum.
				if (newVisibleRows > orderInfoVisibleRows) {
					int[] rowIndexes = new int[newVisibleRows - orderInfoVisibleRows];
					for (int rowIndex = orderInfoVisibleRows; rowIndex < newVisibleRows; rowIndex++) {
						rowIndexes[rowIndex - orderInfoVisibleRows] = rowIndex;
					}

					nodes = OblafenApp.getGridPaneRowNodes(grpOrderInfo, rowIndexes);
					for (Node node : nodes) {
						node.setVisible(true);
						node.setManaged(true);
					}
					
					RowConstraints rowConstraints = new RowConstraints(22D, -1D, -1D);
					rowConstraints.setVgrow(Priority.SOMETIMES);

					for (int row = 0, rowCount = rowIndexes.length; row < rowCount; row++) {
						grpOrderInfo.getRowConstraints().add(rowConstraints);
					}

					orderInfoVisibleRows = newVisibleRows;

					// Back at full size, the fixed max heights return and the font is derived
					// again from the label's height.
					if (newVisibleRows == ORDER_INFO_MAX_ROWS) {
						vbxOrderInfo.setMaxHeight(276D);
						vbxItemInfo.setMaxHeight(302D);

						adjustBoxNoFontSize(null, 0);
					}

					setOrderInfoTooltip();
				}
				else if (newVisibleRows < orderInfoVisibleRows) {
					int[] rowIndexes = new int[orderInfoVisibleRows - newVisibleRows];
					for (int rowIndex = newVisibleRows; rowIndex < orderInfoVisibleRows; rowIndex++) {
						rowIndexes[rowIndex - newVisibleRows] = rowIndex;
					}

					nodes = OblafenApp.getGridPaneRowNodes(grpOrderInfo, rowIndexes);
					for (Node node : nodes) {
						node.setVisible(false);
						node.setManaged(false);
					}

					while (grpOrderInfo.getRowConstraints().size() > newVisibleRows) {
						grpOrderInfo.getRowConstraints().remove(grpOrderInfo.getRowConstraints().size() - 1);
					}

					orderInfoVisibleRows = newVisibleRows;
					
					// With fewer rows, both boxes size to their preferred height and the box label
					// font is forced to 20 pt.
					vbxOrderInfo.setMaxHeight(Region.USE_PREF_SIZE);
					vbxItemInfo.setMaxHeight(Region.USE_PREF_SIZE);

					adjustBoxNoFontSize(null, 20);
					
					setOrderInfoTooltip();
				}
			}
		};

		// The listener watches the scene's height, not the pane's.
		acpRoot.getScene().heightProperty().addListener(sceneHeightChangeListener);	
	}
	
	/**
	 * Does nothing when no listener was attached.
	 */
	public void removeSceneHeightChangeListener() {
		if (sceneHeightChangeListener == null) {
			return;
		}
		
		acpRoot.getScene().heightProperty().removeListener(sceneHeightChangeListener);
	}

	/**
	 * Moves the content of hidden order rows into a tooltip on the section title.
	 */
	public void setOrderInfoTooltip() {
		Tooltip tooltip = lblOrderInfo.getTooltip();

		// With every row visible, the tooltip is removed and the plain title shown.
		if (orderInfoVisibleRows == ORDER_INFO_MAX_ROWS) {
			if (tooltip != null) {
				lblOrderInfo.setTooltip(null);
			}

			OblafenApp.setValue(lblOrderInfo, "출고전표 정보");
			return;
		}
		
		if (tooltip == null) {
			tooltip = new Tooltip();
			tooltip.getStyleClass().add("styTooltip");
		}
		
		StringBuffer tipText = new StringBuffer();
		tipText.append("출고전표 추가정보").append("\n");
		
		// Each block is added when the visible count is below its threshold, so with 3 visible
		// rows the blocks for thresholds 4 through 8 appear.
		if (orderInfoVisibleRows < 2) {
			tipText.append("\n").append("사업부   : ").append(OblafenApp.toDisplayCombo(OblafenApp.getValue(lblBuCd), OblafenApp.getValue(lblBuNm)));
		}

		if (orderInfoVisibleRows < 3) {
			tipText.append("\n").append("차량구분   : ").append(OblafenApp.getValue(lblCarDivD));
			tipText.append("\n").append("운송사명   : ").append(OblafenApp.getValue(lblCarrierNm));
		}
		
		if (orderInfoVisibleRows < 4) {
			tipText.append("\n").append("실배송처   : ").append(OblafenApp.toDisplayCombo(OblafenApp.getValue(lblRDeliveryCd), OblafenApp.getValue(lblRDeliveryNm)));
		}
		
		if (orderInfoVisibleRows < 5) {
			tipText.append("\n").append("전표일자   : ").append(OblafenApp.getValue(lblBuDate));
			tipText.append("\n").append("전표번호   : ").append(OblafenApp.getValue(lblBuNo));
		}

		if (orderInfoVisibleRows < 6) {
			tipText.append("\n").append("출고일자   : ").append(OblafenApp.getValue(lblOutboundDate));
			tipText.append("\n").append("출고번호   : ").append(OblafenApp.getValue(lblOutboundNo));
		}

		if (orderInfoVisibleRows < 7) {
			tipText.append("\n").append("출고구분   : ").append(OblafenApp.getValue(lblInoutCdF));
		}

		if (orderInfoVisibleRows < 8) {
			tipText.append("\n").append("비고       : ").append(OblafenApp.getValue(lblRemark1));
		}

		tooltip.setText(tipText.toString());

		// The title gains a marker whenever a tooltip carries hidden fields.
		OblafenApp.setValue(lblOrderInfo, "출고전표 정보 ▼");
		lblOrderInfo.setTooltip(tooltip);
	}
	
	/**
	 * A positive newFontSize is applied as given. Otherwise the size comes from nodeHeight, or
	 * from the label's current height when nodeHeight is null: 90 gives 40 pt, 130 gives 52 pt and
	 * above 140 gives 58 pt.
	 */
	public void adjustBoxNoFontSize(Number nodeHeight, int newFontSize) {
		if (newFontSize <= 0) {
			int newHeight = (nodeHeight == null) ? (int)lblBoxNo.getHeight() : nodeHeight.intValue();

			if (newHeight <= 50) {
				newFontSize = 20;
			}
			else if (newHeight <= 80) {
				newFontSize = 30;
			}
			else if (newHeight <= 100) {
				newFontSize = 40;
			}
			else if (newHeight <= 120) {
				newFontSize = 46;
			}
			else if (newHeight <= 140) {
				newFontSize = 52;
			}
			else {
				newFontSize = 58;
			}
		}
		
		// The label is restyled only when the size changes, and setStyle replaces its whole inline
		// style.
		if (boxNoFontSize != newFontSize) {
			lblBoxNo.setStyle("-fx-font-size: " + newFontSize + "pt; -fx-font-weight: bold;");
			boxNoFontSize = newFontSize;
		}
	}
	
	public void edtScanOnKeyEventFilter(KeyEvent event) {
		KeyCode keyCode = event.getCode();

		if (event.getEventType() == KeyEvent.KEY_PRESSED) {
			// A different key resets the handled flag, while the same key held down, as
			// auto-repeat, keeps it.
			if (!keyCode.equals(lastKeyCode)) {
				lastHandlingKeyEvent = false;
				lastKeyCode = keyCode;
			}

			// Tab is consumed so focus stays in the scan field.
			if (KeyCode.TAB.equals(keyCode)) {
				if (lastHandlingKeyEvent) {
					event.consume();
					return;
				}
				
				lastHandlingKeyEvent = true;
				event.consume();
				
				return;
			}
			else if (KeyCode.ADD.equals(keyCode)
						|| KeyCode.SUBTRACT.equals(keyCode)
						|| KeyCode.DIVIDE.equals(keyCode)) {

				// The numpad plus, minus and divide keys apply the field's text as a quantity
				// through onScanNumpadKey. They are consumed, so the operator is never typed.
				if (lastHandlingKeyEvent) {
					event.consume();
					return;
				}
				
				lastHandlingKeyEvent = true;
				event.consume();
				
				String scanVal = OblafenApp.getValue(edtScan);
				this.onScanNumpadKey(scanVal, keyCode);
				
				return;
			}
			else if (KeyCode.ENTER.equals(keyCode)) {
				if (lastHandlingKeyEvent) {
					event.consume();
					return;
				}
				
				// Enter is acted on once per press; repeats are consumed until the key is
				// released.
				lastHandlingKeyEvent = true;
				event.consume();
				
				String scanVal = OblafenApp.getValue(edtScan);
				// Empty input is ignored and the focus left where it is.
				if (OblafenApp.isNull(scanVal)) {
					return;
				}

				int scanLen = scanVal.length();
				// An order barcode is 22 to 33 characters with exactly three '-': "OP" opens
				// normally and "TD" opens a TD label. Other prefixes of this shape fall through to
				// onScanItem.
				if (scanLen >= 22 && scanLen <= 33 && OblafenApp.countMatches(scanVal, BARCD_DATA_DIV) == 3) {
					if (scanVal.startsWith("OP")) {
						this.onScanOrder(scanVal, SCAN_DIV_DEFAULT);
						return;
					}
					else if (scanVal.startsWith("TD")) {
						// With LO620 "1", the server checks the TD label first. An O_MSG other
						// than "OK" stops the scan, and O_COMPLETE_YN "Y" sets policy620Done for
						// onInquiry.
						if ("1".equals(policyValInfo.get("LO620"))) {
							policy620Done = false;
							
							HttpEntity requestParams = OblafenApp.toRequestParams(
								toEntry("P_QUERY_ID", "SCAN_LOB03010E0.LO_SCAN_TDAS_LABEL"),
								toEntry("P_QUERY_PARAMS",
									toMap(
										toEntry("P_CENTER_CD", OblafenApp.getValue(cboQCenterCd)),
										toEntry("P_TDAS_LABEL", scanVal),
										toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
									)
								)
							);
							ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getData.do", requestParams);
							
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
							}

							if ("Y".equals(oCompleteYn)) {
								policy620Done = true;
							}
							else {
								policy620Done = false;
							}
						}
						
						this.onScanOrder(scanVal, SCAN_DIV_TDAS);
						return;
					}
				}
				else if (scanLen <= 12 && scanVal.startsWith("FN")&& OblafenApp.countMatches(scanVal, BARCD_DATA_DIV) == 1) {
					// A function barcode is at most 12 characters, starts with "FN" and contains
					// one '-', such as "FN-SAVE".
					this.onScanFnButton(scanVal);
					return;
				}
				else if (scanVal.matches("[0-9]+") && !this.isWorking()) {
					// Digits entered while no order is being worked are tried as a waybill number.
					// A returned O_ORDER_BAR_CD opens that order with SCAN_DIV_WBNO; otherwise, or
					// while working, the value is treated as an item barcode.
					HttpEntity requestParams = OblafenApp.toRequestParams(
						toEntry("P_QUERY_ID", "SCAN_COMMON.GET_WB_INFO"),
						toEntry("P_QUERY_PARAMS",
							toMap(
								toEntry("P_CENTER_CD", OblafenApp.getValue(cboQCenterCd)),
								toEntry("P_INOUT_GRP", INOUT_GRP_B2B),
								toEntry("P_WB_NO", scanVal),
								toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
							)
						)
					);
					ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getData.do", requestParams);
					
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

					if (OblafenApp.isNotNull(resultMap.get("O_ORDER_BAR_CD"))) {
						scanVal = (String)resultMap.get("O_ORDER_BAR_CD");
						this.onScanOrder(scanVal, SCAN_DIV_WBNO);
						return;
					}
				}

				// Everything not matched above is treated as an item barcode.
				this.onScanItem(scanVal);
				return;
			}
		}
		else if (event.getEventType() == KeyEvent.KEY_TYPED) {
			// Characters typed by a handled press are swallowed so they never reach the text.
			if (lastHandlingKeyEvent) {
				event.consume();
			}
		}
		else if (event.getEventType() == KeyEvent.KEY_RELEASED) {
			if (lastHandlingKeyEvent) {
				event.consume();
			}
			
			// Release ends the handling, so the next press of any key counts again.
			lastHandlingKeyEvent = false;
		}
	}

	/**
	 * Only an EXE_LEVEL1 value of "N" blocks saving; any other value, including none, passes.
	 */
	public void onBoxSave() {
		if ("N".equals(OblafenApp.getProgramInfo(this.getProgramId(), "EXE_LEVEL1"))) {
			OblafenApp.error("해당 프로그램의 저장권한이 없습니다.[W013]");
			return;
		}

		this.onSave(1);
	}

	public void onBoxComplete() {
		if ("N".equals(OblafenApp.getProgramInfo(this.getProgramId(), "EXE_LEVEL1"))) {
			OblafenApp.error("해당 프로그램의 저장권한이 없습니다.[W014]");
			return;
		}

		this.onSave(2);
	}
	
	/**
	 * Opens the serial popup SCAN_LOB03012P0, only for an open order whose selected item has
	 * SERIAL_DIV "1". Its result returns through onWindowResult.
	 */
	public void onSerialManage() {
		if (!openedOrder.get() || gdsMaster.getRowCount() == 0) {
			return;
		}

		if (!"1".equals(lastSerialItemDiv)) {
			return;
		}

		String lastBoxNo = OblafenApp.getValue(lblBoxNo);
		
		List<Map<String, Object>> detailSet = new ArrayList<Map<String, Object>>();
		int rowDetailCount = gdsDetail.getRowCount(true);
		Map<String, Object> rowData = gdsMaster.getSelectedItem();
		// The popup gets confirm plus inspect as P_INSPECT_QTY, so confirm 3 with inspect 2 sends
		// 5.
		int confirmQty = OblafenApp.toInt(rowData.get("CONFIRM_QTY"));
		int inspectQty = OblafenApp.toInt(rowData.get("INSPECT_QTY"));
		int totQty = confirmQty + inspectQty;

		// Each detail row is copied with the controller's order key in place of the row's own.
		for (int row=0; row < rowDetailCount; row++) {
			Map<String, Object> rowDatas = gdsDetail.getRow(row, true);

			Map<String, Object> serialData = new HashMap<String, Object>();
			serialData.put("CENTER_CD", lastCenterCd);
			serialData.put("BU_CD", lastBuCd);
			serialData.put("OUTBOUND_DATE", lastOutboundDate);
			serialData.put("OUTBOUND_NO", lastOutboundNo);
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

		Map<String, Object> callParams = new HashMap<String, Object>();
		callParams.put("P_CENTER_CD", lastCenterCd);
		callParams.put("P_BU_CD", lastBuCd);
		callParams.put("P_OUTBOUND_DATE", lastOutboundDate);
		callParams.put("P_OUTBOUND_NO", lastOutboundNo);
		// 편집 작업시 필요한 데이터 전송
		callParams.put("P_ORDER_TYPE", ORDER_TYPE_ORDER);
		callParams.put("P_INSPECT_YN", lastInspectYn);
		callParams.put("P_BU_DATE", OblafenApp.getValue(lblBuDate));
		callParams.put("P_BU_NO", OblafenApp.getValue(lblBuNo));
		callParams.put("P_DELIVERY_CD", OblafenApp.getValue(lblDeliveryCd));
		callParams.put("P_DELIVERY_NM", OblafenApp.getValue(lblDeliveryNm));
		callParams.put("P_BOX_NO", lastBoxNo);
		callParams.put("P_BRAND_CD", lastBrandCd);
		callParams.put("P_ITEM_CD", OblafenApp.getValue(lblItemCd));
		callParams.put("P_ITEM_NM", OblafenApp.getValue(lblItemNm));
		callParams.put("P_ITEM_STATE", lastItemState);
		callParams.put("P_ITEM_LOT", OblafenApp.getValue(lblItemLot));
		callParams.put("P_ENTRY_QTY", OblafenApp.getValue(lblEntryQty));
		callParams.put("P_INSPECT_QTY", totQty);
		callParams.put("P_REMARK1", OblafenApp.getValue(lblRemark1));
		callParams.put("P_PROGRAM_ID", this.getProgramId());
		callParams.put("P_SERIAL_INFO", detailSet);

		OblafenApp.showPopupProgram(toMap(
			toEntry("P_PROGRAM_ID", "SCAN_LOB03012P0"),
			toEntry("P_PROGRAM_NM", "시리얼관리"),
			toEntry("P_ARGUMENTS", new Object[] { callParams })
		));
	}
	
	/**
	 * Opens the box manage popup SCAN_LOB03011P0 with the order key, policies, carrier values and
	 * report settings.
	 */
	public void onBoxManage() {
		if (!openedOrder.get() || gdsMaster.getRowCount() == 0) {
			return;
		}

		// Unsaved "U" rows block box management until a box save or box complete.
		if (gdsMaster.searchVal(OblafenApp.toMap(
			toEntry("searchKey", new String[] {"CRUD"}),
			toEntry("searchVal", new Object[] {"U"}))) > -1) {
			OblafenApp.error("검수 작업 중입니다. 박스저장 또는 박스완료 후 처리하십시오.[W015]");
			return;
		}

		Map<String, Object> callParams = new HashMap<String, Object>();
		callParams.put("P_CENTER_CD", lastCenterCd);
		callParams.put("P_BU_CD", lastBuCd);
		callParams.put("P_OUTBOUND_DATE", lastOutboundDate);
		callParams.put("P_OUTBOUND_NO", lastOutboundNo);
		// 정책 설정값 전송
		callParams.put("P_POLICY_LO450", policyValInfo.get("LO450"));
		callParams.put("P_POLICY_LO630", policyValInfo.get("LO630"));
		// 편집 작업시 필요한 데이터 전송
		callParams.put("P_ORDER_TYPE", ORDER_TYPE_ORDER);
		callParams.put("P_INSPECT_YN", lastInspectYn);
		callParams.put("P_BU_DATE", OblafenApp.getValue(lblBuDate));
		callParams.put("P_BU_NO", OblafenApp.getValue(lblBuNo));
		callParams.put("P_DELIVERY_CD", OblafenApp.getValue(lblDeliveryCd));
		callParams.put("P_DELIVERY_NM", OblafenApp.getValue(lblDeliveryNm));
		callParams.put("P_RDELIVERY_CD", OblafenApp.getValue(lblRDeliveryCd));
		callParams.put("P_RDELIVERY_NM", OblafenApp.getValue(lblRDeliveryNm));
		callParams.put("P_CAR_DIV_ATTR01_CD", lastCarDivAttr01Cd);
		callParams.put("P_HDC_DIV", lastHdcDiv);
		callParams.put("P_REMARK1", OblafenApp.getValue(lblRemark1));
		callParams.put("P_PROGRAM_ID", this.getProgramId());
		callParams.put("P_REPORT_INFO", programReportInfo);

		OblafenApp.showPopupProgram(toMap(
			toEntry("P_PROGRAM_ID", "SCAN_LOB03011P0"),
			toEntry("P_PROGRAM_NM", "박스관리"),
			toEntry("P_ARGUMENTS", new Object[] { callParams })
		));
	}

	/**
	 * Confirms inspection of the whole order. EXE_LEVEL3 must not be "N"; the work runs deferred,
	 * and the callback hides the progress dialog afterwards.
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

		if ("N".equals(OblafenApp.getProgramInfo(this.getProgramId(), "EXE_LEVEL3"))) {
			OblafenApp.error("해당 프로그램의 확정권한이 없습니다.[W016]");
			return;
		}

		OblafenApp.showProgressDialog("검수완료 처리 중 입니다. 잠시만 기다리십시오.");
		OblafenApp.delayRunSafe(new Runnable() {

			@Override
			public void run() {
				if (OblafenApp.isNull(lastOutboundNo)) {
					OblafenApp.error("출고번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오.[W017]");
					setScanFocus();
					return;
				}
				
				if ("Y".equals(lastInspectYn)) {
					OblafenApp.error("이미 검수완료된 전표입니다.[W018]");
					setScanFocus();
					return;
				}
				
				// All inspected quantity must already be boxed, meaning lastSumInspectQty is 0.
				if (lastSumInspectQty > 0) {
					OblafenApp.error("박스완료하지 않은 검수내역이 존재합니다.\n\n박스완료 후 검수완료 처리하십시오.[W019]");
					setScanFocus();
					return;
				}

				HttpEntity requestParams = OblafenApp.toRequestParams(
					toEntry("P_CENTER_CD", lastCenterCd),
					toEntry("P_BU_CD", lastBuCd),
					toEntry("P_OUTBOUND_DATE", lastOutboundDate),
					toEntry("P_OUTBOUND_NO", lastOutboundNo),
					toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
				);

				ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/callLOFWScanConfirm.do", requestParams);
				if (resultVo.getResultCd() != 0) {
					OblafenApp.hideProgressDialog();
					OblafenApp.error(resultVo);
					setScanFocus();
					return;
				}

				// On success, CCTV end is sent, the spec printed for this outbound number and the
				// order reloaded.
				sendCCTVEndInfo();
								
				final List<String> printSet = new ArrayList<String>();
				printSet.add(lastOutboundNo);
				
				SCAN_LOB03010E0Controller.this.onPrintLOSpec(printSet);

				onReinquiry();
				setScanFocus();
			}
		}, OblafenApp.getHideProgressDialogCallback());
	}

	/**
	 * Cancels a confirmed inspection. EXE_LEVEL4 must not be "N", and the server call runs
	 * deferred under a progress dialog.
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

		if ("N".equals(OblafenApp.getProgramInfo(this.getProgramId(), "EXE_LEVEL4"))) {
			OblafenApp.error("해당 프로그램의 취소권한이 없습니다.[W020]");
			return;
		}

		ButtonType result = OblafenApp.confirm("검수취소 처리하시겠습니까?");
		// Only an explicit NO aborts; any other dialog result goes ahead.
		if (result == ButtonType.NO) {
			setScanFocus();
			return;
		}
		
		OblafenApp.showProgressDialog("검수취소 처리 중 입니다. 잠시만 기다리십시오.");
		OblafenApp.delayRunSafe(new Runnable() {
			
			@Override
			public void run() {
				if (OblafenApp.isNull(lastOutboundNo)) {
					OblafenApp.error("출고번호를 확인할 수 없습니다.\n\n전표를 다시 스캔하십시오.[W021]");
					setScanFocus();
					return;
				}

				// Only an already-inspected order can be cancelled.
				if ("N".equals(lastInspectYn)) {
					OblafenApp.error("검수완료 처리되지 않은 전표입니다.[W022]");
					setScanFocus();
					return;
				}

				HttpEntity requestParams = OblafenApp.toRequestParams(
					toEntry("P_CENTER_CD", lastCenterCd),
					toEntry("P_BU_CD", lastBuCd),
					toEntry("P_OUTBOUND_DATE", lastOutboundDate),
					toEntry("P_OUTBOUND_NO", lastOutboundNo),
					toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
				);

				ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/callLOBWScanConfirm.do", requestParams);
				if (resultVo.getResultCd() != 0) {
					OblafenApp.hideProgressDialog();
					OblafenApp.error(resultVo);
					setScanFocus();
					return;
				}

				onReinquiry();
				setScanFocus();
			}
		}, OblafenApp.getHideProgressDialogCallback());	
	}
	
	/**
	 * Opens the order named by a scanned order barcode. scanDiv records how it was reached for
	 * later print decisions.
	 */
	public void onScanOrder(final String scanVal, int scanDiv) {
		ConfigurationManager cm = ConfigurationManager.getInstance();

		logger.debug("onScanOrder: " + scanVal + ", " + scanDiv + ", " +
			cm.getPrinterPackingLabel() + ", " + cm.getPrinterWB01Label() + ", " +
			cm.getPrinterWB02Label() + ", " + cm.getPrinterLOSpec());

		// An order being worked asks first, and NO keeps it untouched.
		if (this.isWorking()) {
			ButtonType result = OblafenApp.confirm("현재 검수 작업 중 입니다.\n\n스캔한 전표를 조회하시겠습니까?");
			if (result == ButtonType.NO) {
				setScanFocus();
				return;
			}
		}

		// The full clear happens before the center check, so a mismatch leaves an empty screen.
		this.onClear(0);

		// After dropping the two-letter prefix and splitting on '-', "OPA-B-C-D" gives
		// {"A","B","C","D"} as center, business unit, date and number.
		String[] orderInfo = scanVal.substring(2).split(BARCD_DATA_DIV);
		String centerCd = OblafenApp.getValue(cboQCenterCd);

		if (!orderInfo[0].equals(centerCd)) {
			OblafenApp.error("현재물류센터: " + centerCd + "\n스캔물류센터: " + orderInfo[0]
				+ "\n\n작업중인 물류센터의 전표가 아닙니다. 확인 후 작업하십시오.[W031]");
			setScanFocus();
			return;
		}

		lastCenterCd = orderInfo[0];
		lastBuCd = orderInfo[1];
		// The date part is parsed by toLocalDate and turned back into a string before use as a
		// query key.
		lastOutboundDate = OblafenApp.toString(OblafenApp.toLocalDate(orderInfo[2]));
		lastOutboundNo = orderInfo[3];
		// Marks a first open, which onInquiry uses for CCTV start and LO620 printing.
		lastFirstYn = "Y";
		lastScanDiv = scanDiv;
		this.onInquiry();
		
		setScanFocus();
	}
	
	/**
	 * Function barcode names are compared ignoring case.
	 */
	public void onScanFnButton(final String scanVal) {
		logger.debug("onScanFnButton: " + scanVal);
		
		if ("FN-SAVE".equalsIgnoreCase(scanVal)) {
			this.onBoxSave();
		}
		else if ("FN-COMPLETE".equalsIgnoreCase(scanVal)) {
			this.onBoxComplete();
		}
		else if ("FN-FWCONFIRM".equalsIgnoreCase(scanVal)) {
			this.onFWScanConfirm();
		}
		else if ("FN-BWCONFIRM".equalsIgnoreCase(scanVal)) {
			this.onBWScanConfirm();
		}
		else if ("FN-MANAGE".equalsIgnoreCase(scanVal)) {
			this.onBoxManage();
		}
		else if (OblafenApp.countMatches(scanVal, BARCD_DATA_DIV) == 1 && scanVal.split(BARCD_DATA_DIV)[1].startsWith("BL")) {
			// A box-size barcode such as "FN-BL3" has second part "BL3" and stores "3". Box
			// complete follows, and forward confirm runs when nothing remains and the save
			// succeeded.
			this.lastBoxSizeCd = scanVal.split(BARCD_DATA_DIV)[1].substring(2);
			this.onBoxComplete();
			
			if (lastSumRemainQty == 0 && saveDone) {
				onFWScanConfirm();
			}
		}
		else if ("FN-INIT".equalsIgnoreCase(scanVal)) {
			// FN-INIT behaves like the F1 init button, including the confirmation while working.
			if (this.isWorking()) {
				ButtonType result = OblafenApp.confirm("현재 검수 작업 중 입니다.\n\n초기화 하시겠습니까?");
				if (result != ButtonType.YES) {
					setScanFocus();
					return;
				}
			}

			this.onClear(0);
		}
		else {
			// Any other FN barcode is rejected with W032.
			OblafenApp.error("기능 버튼 바코드가 아닙니다.\n\n다시 스캔하십시오.[W032]");
			setScanFocus();
		}
	}

	/**
	 * Applies a typed quantity to the selected row: "+" adds, "-" subtracts, "/" replaces, and "/"
	 * with empty input takes the whole remainder. It is blocked for serial items and when LO420 is
	 * "N".
	 */
	public void onScanNumpadKey(final String scanVal, KeyCode keyCode) {
		logger.debug("onScanNumpadKey: " + keyCode + ", " + scanVal);
		
		if (!this.onValidateScan(true)) {
			setScanFocus();
			return;
		}

		int rowIndex = gdsMaster.getSelectedIndex();
		Map<String, Object> rowData = gdsMaster.getSelectedItem();
		if (rowData == null) {
			OblafenApp.error("상품이 선택되지 않았습니다.\n\n상품 선택 또는 스캔 후 입력하십시오.[W033]");
			setScanFocus();
			return;
		}
		
		//시리얼 상품은 키패드 수량입력 불가
		if("1".equals(rowData.get("SERIAL_DIV"))) {
			OblafenApp.error("시리얼 상품은 수량 입력 불가합니다[W034]");
			setScanFocus();
			return;
		}

		// toInt's fallback of -1 marks text that is not a number.
		int applyQty = OblafenApp.toInt(scanVal, -1);
		int entryQty = 0;
		int confirmQty = 0;
		int inspectQty = 0;
		int newInspectQty = 0;
		int newRemainQty = 0;

		// With entry 10 and confirm 3, "/" with "4" gives inspect 4 and remain 3, while "8"
		// exceeds 7 and fails with W036. An empty "/" gives inspect 7 and remain 0, or W037 when
		// nothing is left.
		if (KeyCode.DIVIDE.equals(keyCode)) {
			if (OblafenApp.isNotNull(scanVal)) {
				if (applyQty == -1) {
					OblafenApp.error("검수수량을 정확히 입력하십시오.[W035]");
					setScanFocus();
					return;
				}
				
				entryQty = OblafenApp.toInt(rowData.get("ENTRY_QTY"));
				confirmQty = OblafenApp.toInt(rowData.get("CONFIRM_QTY"));
				inspectQty = OblafenApp.toInt(rowData.get("INSPECT_QTY"));

				newRemainQty = entryQty - confirmQty;
				if (applyQty > newRemainQty) {
					OblafenApp.error("등록수량을 초과해서 검수할 수 없습니다.\n\n수량을 다시 입력하십시오.[W036]");
					setScanFocus();
					return;
				}
				
				newInspectQty = applyQty;
				newRemainQty = entryQty - (confirmQty + newInspectQty);
			}
			else {
				entryQty = OblafenApp.toInt(rowData.get("ENTRY_QTY"));
				confirmQty = OblafenApp.toInt(rowData.get("CONFIRM_QTY"));
				inspectQty = OblafenApp.toInt(rowData.get("INSPECT_QTY"));

				newInspectQty = entryQty - confirmQty;
				if (newInspectQty == 0) {
					OblafenApp.error("이미 검수가 완료된 상품입니다.[W037]");
					setScanFocus();
					return;
				}
				
				newRemainQty = 0;
			}
		}
		else {
			if (applyQty == -1) {
				OblafenApp.error("검수수량을 정확히 입력하십시오.[W038]");
				setScanFocus();
				return;
			}

			entryQty = OblafenApp.toInt(rowData.get("ENTRY_QTY"));
			confirmQty = OblafenApp.toInt(rowData.get("CONFIRM_QTY"));
			inspectQty = OblafenApp.toInt(rowData.get("INSPECT_QTY"));
			
			// With inspect 2, "-" with "3" would go below zero and fails with W039; "1" leaves 1.
			if (KeyCode.SUBTRACT.equals(keyCode)) {
				if (0 > (inspectQty - applyQty)) {
					OblafenApp.error("검수수량이 0보다 작을 수 없습니다.\n\n수량을 다시 입력하십시오.[W039]");
					setScanFocus();
					return;
				}

				newInspectQty = inspectQty - applyQty;
			}
			else {
				// With entry 10, confirm 3 and inspect 2, "+" with "5" reaches exactly 10 and is
				// allowed, giving inspect 7.
				if (entryQty < (confirmQty + inspectQty + applyQty)) {
					OblafenApp.error("등록수량을 초과해서 검수할 수 없습니다.\n\n수량을 다시 입력하십시오.[W040]");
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

		// Only the change is passed, so going from 2 to 7 adds 5 to lastSumInspectQty.
		setCalcSummary(newInspectQty - inspectQty);

		OblafenApp.setValue(lblRemainQty, newRemainQty);
		OblafenApp.setValue(lblInspectQty, newInspectQty);

		// For car div "2", nothing remaining completes the box and confirms the order if the save
		// succeeded, without refocusing here.
		if ("2".equals(lastCarDivAttr01Cd)) {
			if (lastSumRemainQty == 0) {
				onBoxComplete();

				if (saveDone) {
					onFWScanConfirm();
				}

				return;
			}
		}

		setScanFocus();
	}

	/**
	 * Counts one scan of an item barcode against the matching open row, or opens the serial popup
	 * for serial items.
	 */
	public void onScanItem(final String scanVal) {
		logger.debug("onScanItem: " + scanVal);

		if (!this.onValidateScan(false)) {
			setScanFocus();
			return;
		}
		
		// The scan may match ITEM_CD or any of the three barcode fields of a master row.
		int searchIndex = gdsMaster.searchAnyVal(OblafenApp.toMap(
			toEntry("searchKey", new String[] {"ITEM_CD", "ITEM_BAR_CD", "BOX_BAR_CD", "CASE_BAR_CD"}),
			toEntry("searchVal", new Object[] {scanVal, scanVal, scanVal, scanVal})
		));

		Map<String, Object> rowData = null;

		// When no row matches, the server resolves the barcode, and the row found by BRAND_CD and
		// ITEM_CD receives its barcodes so the next scan matches locally.
		if (searchIndex == -1) {
			HttpEntity requestParams = OblafenApp.toRequestParams(
				toEntry("P_QUERY_ID", "SCAN_COMMON.GET_ITEM_INFO"),
				toEntry("P_QUERY_PARAMS",
					toMap(
						toEntry("P_CENTER_CD", lastCenterCd),
						toEntry("P_BU_CD", lastBuCd),
						toEntry("P_OUTBOUND_DATE", lastOutboundDate),
						toEntry("P_OUTBOUND_NO", lastOutboundNo),
						toEntry("P_ITEM_BAR_CD", scanVal)
					)
				)
			);

			ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getData.do", requestParams);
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
					toEntry("searchKey", new String[] {"BRAND_CD", "ITEM_CD"}),
					toEntry("searchVal", new Object[] {resultMap.get("O_BRAND_CD"), resultMap.get("O_ITEM_CD")})
			));

			if (searchIndex == -1) {
				OblafenApp.error("출고 작업 대상이 아닌 상품입니다.[W041]");
				setScanFocus();
				return;
			}

			gdsMaster.select(searchIndex);
			rowData = gdsMaster.getSelectedItem();

			rowData.put("ITEM_BAR_CD", resultMap.get("O_ITEM_BAR_CD"));
			rowData.put("BOX_BAR_CD", resultMap.get("O_BOX_BAR_CD"));
			rowData.put("CASE_BAR_CD", resultMap.get("O_CASE_BAR_CD"));
		}
		else {
			gdsMaster.select(searchIndex);
			rowData = gdsMaster.getSelectedItem();
		}

		String serialDiv = (String)rowData.get("SERIAL_DIV");
		String inspectYn = (String)rowData.get("INSPECT_YN");
		String cancelYn = (String)rowData.get("CANCEL_YN");
		
		int remainQty = OblafenApp.toInt(rowData.get("REMAIN_QTY"));
		// When the matched row is finished, inspected or cancelled, another row of the same brand
		// and item with "N" flags and remaining quantity above 0 is looked for, such as a
		// different lot.
		if (remainQty == 0 || "Y".equals(inspectYn) || "Y".equals(cancelYn)) {
			searchIndex = gdsMaster.searchVal(OblafenApp.toMap(
					toEntry("searchKey",
						new String[] {"BRAND_CD", "ITEM_CD", "INSPECT_YN", "CANCEL_YN", "REMAIN_QTY"}),
					toEntry("searchVal",
						new Object[] {rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), "N", "N", new Callback<Object, Boolean>() {
							public Boolean call(Object param) {
								return ((Integer)param).intValue() > 0;
							}
						}})
			));

			if (searchIndex == -1) {
				OblafenApp.error("검수가 완료된 상품입니다. 다른 상품을 스캔하십시오.[W042]");
				setScanFocus();
				return;
			}
			
			gdsMaster.select(searchIndex);
			rowData = gdsMaster.getSelectedItem();
		}

		// serialDiv is read from the first matched row, before any switch to another row.
		if ("1".equals(serialDiv)) {
			onSerialManage();
		}
		else {
			int applyQty = 1;
			// With LO470 "2", a case or box barcode applies its pack quantity, so with QTY_IN_BOX
			// 12 a box barcode adds 12; any other barcode adds 1.
			if ("2".equals(policyValInfo.get("LO470"))) {
				if (scanVal.equals(rowData.get("CASE_BAR_CD"))) {
					applyQty = OblafenApp.toInt(rowData.get("QTY_IN_CASE"));
				}
				else if (scanVal.equals(rowData.get("BOX_BAR_CD"))) {
					applyQty = OblafenApp.toInt(rowData.get("QTY_IN_BOX"));
				}
			}

			int entryQty = OblafenApp.toInt(rowData.get("ENTRY_QTY"));
			int confirmQty = OblafenApp.toInt(rowData.get("CONFIRM_QTY"));
			int inspectQty = OblafenApp.toInt(rowData.get("INSPECT_QTY"));
		
			if (entryQty < (confirmQty + inspectQty + applyQty)) {
				OblafenApp.error("등록수량을 초과해서 검수할 수 없습니다.\n\n수량을 다시 입력하십시오.[W043]");
				setScanFocus();
				return;
			}
	
			int newInspectQty = inspectQty + applyQty;
			int newRemainQty = entryQty - (confirmQty + newInspectQty);
			
			rowData.put("INSPECT_QTY", newInspectQty);
			rowData.put("REMAIN_QTY", newRemainQty);
			rowData.put("CRUD", "U");
	
			gdsMaster.setRow(searchIndex, rowData);
	
			setCalcSummary(newInspectQty - inspectQty);
	
			OblafenApp.setValue(lblRemainQty, newRemainQty);
			OblafenApp.setValue(lblInspectQty, newInspectQty);
	
			if ("2".equals(lastCarDivAttr01Cd)) {
				if (lastSumRemainQty == 0) {
					onBoxComplete();

					if (saveDone) {
						onFWScanConfirm();
					}

					return;
				}
			}
		}

		setScanFocus();
	}
	
	/**
	 * Scans are allowed only on an open, non-empty, uninspected and uncancelled order. Numpad
	 * entry additionally needs LO420 not "N".
	 */
	public boolean onValidateScan(boolean isNumpad) {
		if (!openedOrder.get() || gdsMaster.getRowCount() == 0) {
			OblafenApp.error("현재 검수 중이 아닙니다.\n\n전표를 먼저 스캔하십시오.[W044]");
			return false;
		}

		if ("Y".equals(lastInspectYn)) {
			OblafenApp.error("검수완료 처리된 전표입니다. 수정할 수 없습니다.[W045]");
			return false;
		}
		
		if ("Y".equals(lastCancelYn)) {
			OblafenApp.error("취소 처리된 전표입니다. 검수할 수 없습니다.[W046]");
			return false;
		}
		
		if (isNumpad && "N".equals(policyValInfo.get("LO420"))) {
			OblafenApp.error("정책에 의해 검수수량을 직접 입력할 수 없습니다.\n\n스캔을 통해 검수 처리하십시오.[W048]");
			return false;
		}

		return true;
	}
	
	/**
	 * True only while an order is open, has rows, and is neither inspected nor cancelled.
	 */
	public boolean isWorking() {
		if (openedOrder.get()
				&& gdsMaster.getRowCount() > 0
				&& "N".equals(lastInspectYn) && "N".equals(lastCancelYn)) {
			return true;
		}
		
		return false;
	}

	/**
	 * Reloads the six policy values for the selected center, using "%" for the business unit until
	 * an order is open.
	 */
	public void setPolicyValInfo() {
		String[] arrPolicyCd = {"LO420", "LO450", "LO460", "LO470", "LO620", "LO630"};
		// Removing the codes first keeps a policy missing from the new result from keeping an old
		// value; after a failed call the six stay absent.
		for (String policyCd : arrPolicyCd) {
			policyValInfo.remove(policyCd);
		}
		
		ResultVo resultVo = OblafenApp.serviceCall(
			"/SCAN_LOB03010E0/getDataSet.do",
			toEntry("P_QUERY_ID", "WC.GET_POLICY_VAL"),
			toEntry("P_QUERY_PARAMS",
				OblafenApp.toMap(
					toEntry("P_CENTER_CD", OblafenApp.getValue(cboQCenterCd)),
					toEntry("P_BU_CD", OblafenApp.nullTo(lastBuCd, "%")),
					toEntry("P_POLICY_CD", String.join(",", arrPolicyCd))
				)
			)
		);
		
		if (resultVo.getResultCd() != 0) {
			OblafenApp.error(resultVo);
			setScanFocus();
			return;
		}

		List<Map<String, Object>> resultSet = resultVo.getResultSet();

		int rowCount = resultSet.size();
		for (int row=0; row < rowCount; row++) {
			Map<String, Object> rowData = resultSet.get(row);

			String policyCd = (String)rowData.get("POLICY_CD");
			String policyVal = (String)rowData.get("POLICY_VAL");
			
			policyValInfo.put(policyCd, policyVal);
		}

		logger.info("POLICY INFO: " + policyValInfo.toString());
	}
	
	/**
	 * Fetches report settings for this program and business unit. After O_RESULT_MSG is removed,
	 * every remaining key is a report code.
	 */
	public void setProgramReportInfo() {
		programReportInfo = OblafenApp.getProgramReportInfo(
			OblafenApp.toMap(
				toEntry("P_PROGRAM_ID", OblafenApp.getProgramInfo(this.getProgramId(), "PROGRAM_ID")),
				toEntry("P_BU_CD", lastBuCd)
			)
		);

		String oMsg = (String)programReportInfo.get("O_RESULT_MSG");
		if (!"OK".equals(oMsg)) {
			OblafenApp.error(oMsg);
		}
		
		// Even when the message is not "OK", the map is kept, and onInquiry then checks the
		// required codes itself.
		programReportInfo.remove("O_RESULT_MSG");
	}
	
	/**
	 * Nearly every path ends here, so the scanner's next input lands in edtScan.
	 */
	public void setScanFocus() {
		OblafenApp.setValue(edtScan);
		OblafenApp.setFocus(edtScan);
	}
	
	/**
	 * managed follows visible so the hidden pane takes no layout space.
	 */
	public void setVisibleInspectionInfo(boolean visible) {
		vbxInspectionInfo.setVisible(visible);
		vbxInspectionInfo.setManaged(visible);
		
		if (visible) {
			btnInspectionInfo.getStyleClass().add("stySelected");
			OblafenApp.setValue(btnInspectionInfo, "검수 상세정보 <");
		}
		else {
			btnInspectionInfo.getStyleClass().remove("stySelected");
			OblafenApp.setValue(btnInspectionInfo, "검수 상세정보 >");
		}
	}
	
	/**
	 * Fills the order labels and carrier fields from one row; a null row blanks them like the
	 * empty map does.
	 */
	public void setOrderInfoValue(Map<String, Object> rowData) {
		if (rowData == null) {
			rowData = new HashMap<>();
		}

		lastCarDivAttr01Cd = (String)rowData.get("CAR_DIV_ATTR01_CD");
		lastCarrierCd = (String)rowData.get("CARRIER_CD");
		lastHdcCustCd = (String)rowData.get("HDC_CUST_CD");
		lastHdcDiv = (String)rowData.get("HDC_DIV");
		
		OblafenApp.setValue(lblBuCd, rowData.get("BU_CD"));
		OblafenApp.setValue(lblBuNm, rowData.get("BU_NM"));
		OblafenApp.setValue(lblCarDivD, rowData.get("CAR_DIV_D"));
		OblafenApp.setValue(lblCarrierNm, rowData.get("CARRIER_NM"));
		OblafenApp.setValue(lblDeliveryCd, rowData.get("DELIVERY_CD"));
		OblafenApp.setValue(lblDeliveryNm, rowData.get("DELIVERY_NM"));
		OblafenApp.setValue(lblRDeliveryCd, rowData.get("RDELIVERY_CD"));
		OblafenApp.setValue(lblRDeliveryNm, rowData.get("RDELIVERY_NM"));
		OblafenApp.setValue(lblBuDate, rowData.get("BU_DATE"));
		OblafenApp.setValue(lblBuNo, rowData.get("BU_NO"));
		OblafenApp.setValue(lblOutboundDate, rowData.get("OUTBOUND_DATE"));
		OblafenApp.setValue(lblOutboundNo, rowData.get("OUTBOUND_NO"));
		OblafenApp.setValue(lblInoutCdF, rowData.get("INOUT_CD_F"));
		OblafenApp.setValue(lblRemark1, rowData.get("REMARK1"));
		
		this.setOrderInfoTooltip();
	}
	
	/**
	 * Fills the item panel and item keys from the selected row and narrows gdsDetail to that
	 * item's rows in the current box.
	 */
	public void setItemInfoValue(Map<String, Object> rowData) {
		if (rowData == null) {
			rowData = new HashMap<>();
		}

		lastBrandCd = (String)rowData.get("BRAND_CD");
		lastItemCd = (String)rowData.get("ITEM_CD");
		lastItemState = (String)rowData.get("ITEM_STATE");
		lastItemLot = (String)rowData.get("ITEM_LOT");
		lastSerialItemDiv = (String)rowData.get("SERIAL_DIV"); // 1: Serial Item, !1: Not serial Item
		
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

		String lastBoxNo = OblafenApp.getValue(lblBoxNo);
		
		// The serial button is enabled only for SERIAL_DIV "1"; null counts as not serial.
		btnSerialManage.setDisable(!"1".equals(OblafenApp.nullTo(lastSerialItemDiv, "")));

		// The key concatenates order, box from the label and item fields without separators. Java
		// writes a null field as "null" on both sides of the comparison.
		final String lastFilterVal = lastOutboundNo + lastBoxNo + 
			lastBrandCd + lastItemCd + lastItemState + lastItemLot;

		gdsDetail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> param) {
				return lastFilterVal.equals((String)param.get("OUTBOUND_NO") + 
												 (String)param.get("BOX_NO") +
												 (String)param.get("BRAND_CD") +
												 (String)param.get("ITEM_CD") +
												 (String)param.get("ITEM_STATE") +
												 (String)param.get("ITEM_LOT")) &&
						!"D".equals(param.get("CRUD"));
			}
		});
	}
	
	/**
	 * Recomputes all totals from every master row.
	 */
	public void setCalcSummary() {
		lastSumEntryQty = 0;
		lastSumConfirmQty = 0;
		lastSumInspectQty = 0;
		lastSumRemainQty = 0;

		int rowCount = gdsMaster.getRowCount();
		
		for (int row=0; row < rowCount; row++) {
			lastSumEntryQty += OblafenApp.toInt(gdsMaster.getRow(row).get("ENTRY_QTY"));
			lastSumConfirmQty += OblafenApp.toInt(gdsMaster.getRow(row).get("CONFIRM_QTY"));
			lastSumInspectQty += OblafenApp.toInt(gdsMaster.getRow(row).get("INSPECT_QTY"));
		}

		// A zero entry total skips the division and leaves lastSumRemainQty at 0.
		if (lastSumEntryQty == 0) {
			OblafenApp.setValue(lblInspectRate, "0 / 0 [ 0%]");
			pbInspectRate.setProgress(0D);
		}
		else {
			// Entry 20, confirm 5 and inspect 3 give a total of 8, remain 12, rate 0.4 and the
			// label "8 / 20 [ 40.0%]".
			lastSumRemainQty = lastSumEntryQty - (lastSumConfirmQty + lastSumInspectQty);

			int totInspectQty = lastSumConfirmQty + lastSumInspectQty;
			double totInspectRate = (totInspectQty * 1D) / lastSumEntryQty;

			OblafenApp.setValue(lblInspectRate, String.format("%d / %d [ %.1f%%]", totInspectQty, lastSumEntryQty, (totInspectRate * 100D)));
			pbInspectRate.setProgress(totInspectRate);
		}
	}
	
	/**
	 * Adjusts only the inspected total by applyQty and derives remain and rate from the kept entry
	 * and confirm totals.
	 */
	public void setCalcSummary(int applyQty) {
		lastSumInspectQty += applyQty;
		lastSumRemainQty = lastSumEntryQty - (lastSumConfirmQty + lastSumInspectQty);

		int totInspectQty = lastSumConfirmQty + lastSumInspectQty;
		double totInspectRate = (totInspectQty * 1D) / lastSumEntryQty;

		OblafenApp.setValue(lblInspectRate, String.format("%d / %d [ %.1f%%]", totInspectQty, lastSumEntryQty, (totInspectRate * 100D)));
		pbInspectRate.setProgress(totInspectRate);
	}
	
	/**
	 * The error and special classes are always removed before the new one is added.
	 */
	public void setBoxNoStyle(String styleName) {
		lblBoxNo.getStyleClass().removeAll("styError", "stySpecial");
		if (styleName != null) {
			lblBoxNo.getStyleClass().add(styleName);
		}
	}

	// CCTV용 송장 정보 전송

	private void sendCCTVStartInfo(Map<String, Object> rowData) {
		// Sends WB_NO to the CCTV feed, or the "center-bu-date-no" key when the row has none,
		// along with SHIPPER_NM.
		CctvManager.sendWBHead(OblafenApp.nullTo(rowData.get("WB_NO"), lastCenterCd + "-" + lastBuCd + "-" + lastOutboundDate + "-" + lastOutboundNo),
				(String)rowData.get("SHIPPER_NM"));
	}

	/**
	 * Sends the order key as the CCTV end record after printing or forward confirm.
	 */
	private void sendCCTVEndInfo() {
		CctvManager.sendWBBody(OblafenApp.toMap(
				toEntry("P_CENTER_CD", lastCenterCd),
				toEntry("P_BU_CD", lastBuCd),
				toEntry("P_OUTBOUND_DATE", lastOutboundDate),
				toEntry("P_OUTBOUND_NO", lastOutboundNo)
		));
	}

}
