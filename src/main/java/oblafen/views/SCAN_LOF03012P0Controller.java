/*
 * A popup screen for scanning item serial numbers against one outbound line. onShown copies the
 * caller's argument map into parameters and the last* fields, fills the labels, loads any passed
 * serial rows into gdsMaster and filters the grid to rows that match this line's keys and are not
 * marked "D". A scan typed into edtScan goes through the key filter to onScanSerial, which checks
 * the serial with a server query, adds a "C" row and raises the inspect count label through
 * setCalcSummary. onDelete marks the selected row "D" and lowers that label, and onApply hands the
 * rows and the label count back to the caller. initializeControls must run before onShown, since
 * it creates gdsMaster.
 */
package oblafen.views;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

import oblafen.framework.controls.grid.GridColumn;
import oblafen.framework.controls.grid.GridDataSet;
import oblafen.framework.controls.window.ChildWindowEvent;
import oblafen.framework.support.OblafenApp;
import oblafen.framework.support.OblafenControllerSupport;
import oblafen.framework.vo.ResultVo;

import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SCAN_LOF03012P0Controller extends OblafenControllerSupport {
	private static final Logger logger = LoggerFactory.getLogger(SCAN_LOF03012P0Controller.class);
	@FXML private GridPane tabMaster;
	@FXML private AnchorPane acpRoot;
	@FXML private Label lblOrdererNm;
	@FXML private Label lblItemNm;
	@FXML private Label lblBuDate;
	@FXML private Label lblBuNo;
	@FXML private Label lblOutboundDate;
	@FXML private Label lblOutboundNo;
	@FXML private Label lblEntryQty;
	@FXML private Label lblInspectQty;
	@FXML private Label lblRemark1;
	@FXML private TextField edtScan;
	@FXML private TableView<Map<String, Object>> grdMaster;
	private GridDataSet gdsMaster;
	@FXML private Button btnDelete;
	@FXML private Button btnSave;
	@FXML private Button btnCancel;
	/**
	 * The last* fields hold the keys of the outbound line being scanned, copied from the arguments
	 * in onShown; they fill new rows, the server check and the grid filter key.
	 */
	private String lastCenterCd = null;
	private String lastBuCd = null;
	private String lastOutboundDate = null;
	private String lastOutboundNo = null;
	private String lastBoxNo = null;
	private String lastBrandCd = null;
	private String lastItemCd = null;
	private String lastItemState = null;
	private String lastItemLot = null;
	/**
	 * Copy of the caller's argument map; it is replaced only when arguments arrive, so an open
	 * without arguments keeps the earlier values.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	/**
	 * lastKeyCode and lastHandlingKeyEvent follow one key through its PRESSED, TYPED and RELEASED
	 * events, so a TAB or ENTER is acted on once per press.
	 */
	private KeyCode lastKeyCode = KeyCode.UNDEFINED;
	private boolean lastHandlingKeyEvent = false;
	/**
	 * "Y" means inspection is already done; onValidateScan and setCalcSummary refuse all changes
	 * in that case.
	 */
	private String lastInspectYn = "N";
	
	public SCAN_LOF03012P0Controller() {
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onInitialize(FXMLLoader loader, Parent root) throws Exception {
		super.onInitialize(loader, root);
		
	}
	
	@SuppressWarnings("unchecked")
	public void onShown(ChildWindowEvent event) {
		/*
		 * Arguments 가 제대로 넘어오지 않는 경우 기존 설정값을 유지하기 위해 전달된 경우에만 clear 후 추가 한다.
		 */
		logger.debug(logger.getName() + " shown...");
		Object[] args = this.getArguments();
		if (args != null) {
			/*
			 * 파라미터 설정
			 */
			this.parameters.clear();
			// The first argument is cast to a map without a check, so any other type throws
			// ClassCastException here.
			this.parameters.putAll((Map<String, Object>)args[0]);

			OblafenApp.setValue(lblOrdererNm, OblafenApp.toDisplayCombo(this.parameters.get("P_ORDERER_NM"), this.parameters.get("P_SHIPPER_NM")));
			OblafenApp.setValue(lblItemNm, this.parameters.get("P_ITEM_NM"));
			OblafenApp.setValue(lblBuDate, this.parameters.get("P_BU_DATE"));
			OblafenApp.setValue(lblBuNo, this.parameters.get("P_BU_NO"));
			OblafenApp.setValue(lblOutboundDate, this.parameters.get("P_OUTBOUND_DATE"));
			OblafenApp.setValue(lblOutboundNo, this.parameters.get("P_OUTBOUND_NO"));
			OblafenApp.setValue(lblEntryQty, this.parameters.get("P_ENTRY_QTY"));
			OblafenApp.setValue(lblInspectQty, this.parameters.get("P_INSPECT_QTY"));
			OblafenApp.setValue(lblRemark1, this.parameters.get("P_REMARK1"));
			// When P_INSPECT_YN is absent this becomes null, and every "Y".equals check then
			// treats the line as not inspected.
			lastInspectYn = (String)this.parameters.get("P_INSPECT_YN");
			lastCenterCd = (String)this.parameters.get("P_CENTER_CD");
			lastBuCd = (String)this.parameters.get("P_BU_CD");
			lastOutboundDate = (String)this.parameters.get("P_OUTBOUND_DATE");
			lastOutboundNo = (String)this.parameters.get("P_OUTBOUND_NO");
			lastBoxNo = (String)this.parameters.get("P_BOX_NO");
			lastBrandCd = (String)this.parameters.get("P_BRAND_CD");
			lastItemCd = (String)this.parameters.get("P_ITEM_CD");
			lastItemState = (String)this.parameters.get("P_ITEM_STATE");
			lastItemLot = (String)this.parameters.get("P_ITEM_LOT");
			if ("Y".equals(this.parameters.get("P_INSPECT_YN"))) {
				// Only the button is disabled; onDelete repeats the same check for calls that do
				// not come through the button.
				btnDelete.setDisable(true);
			}

			List<Map<String, Object>> resultSet = (List<Map<String, Object>>)this.parameters.get("P_SERIAL_INFO");
			if (resultSet != null && resultSet.size() != 0) {
				this.gdsMaster.addAll(resultSet);
				// The filter key joins six fields with no separator; a null field turns into the
				// text "null", so the key and row values are compared as strings built the same
				// way.
				final String lastFilterVal = lastOutboundNo + lastBoxNo + lastBrandCd + lastItemCd + lastItemState + lastItemLot;
				this.gdsMaster.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
					@Override
					public Boolean call(Map<String, Object> param) {
						// Rows marked "D" are hidden from the grid by this test but are not
						// removed from the data set.
						return lastFilterVal.equals((String)param.get("OUTBOUND_NO") + (String)param.get("BOX_NO") + (String)param.get("BRAND_CD") + (String)param.get("ITEM_CD") + (String)param.get("ITEM_STATE") + (String)param.get("ITEM_LOT"))  && !"D".equals(param.get("CRUD"));
					}
				});
				// Selects the first visible row after the filter is applied.
				this.gdsMaster.select(0);
			}
		}
		setScanFocus();
	}

	@Override
	public void onCloseRequest(ChildWindowEvent event) {
		logger.debug(logger.getName() + " close request...");
	}
	
	public void onClose(ChildWindowEvent event) {
		
	}
	
	public void initializeControls() {
		logger.debug(logger.getName() + " initialize...");
		// A filter on ANY sees every key event before the text field handles it, so TAB and ENTER
		// can be consumed before they move focus or change the text.
		this.edtScan.addEventFilter(KeyEvent.ANY, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				edtScanOnKeyEventFilter(event);
			}
		});
		this.btnDelete.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onDelete();
                // The event is consumed so the click goes no further once the delete has run.
                event.consume();
            }
        });
		btnSave.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				onApply();
			}
		});
		btnCancel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Cancel closes without close parameters, so the caller gets no P_CLOSE_DATA from
				// this path.
				OblafenApp.closeProgram(getProgramId());
			}
		});
		this.grdMasterInitialize();
		setScanFocus();
	}
	
	public void onClear(int clearType) {
		// clearType is not used; every call empties the whole grid.
		this.gdsMaster.clear();
	}
	
	public void onInquiry() {
	}
	
	public void onDelete() {
		if ("Y".equals(this.parameters.get("P_INSPECT_YN"))) {
			// An inspected line is left unchanged without showing any message.
			return;
		}
		/*
		 * 프로그램 권한 : 최소 수정권한 이상
		 */
		if ("N".equals(OblafenApp.getProgramInfo((String)this.parameters.get("P_PROGRAM_ID"), "EXE_LEVEL1"))) {
			// Shown when the program info for the caller's P_PROGRAM_ID has EXE_LEVEL1 set to "N".
			OblafenApp.error("해당 프로그램의 저장권한이 없습니다.");
			return;
		}	
		Map<String, Object> rowData = this.gdsMaster.getSelectedItem();
		if (rowData == null) {
			return;
		}
		// The row stays in the data set; the "D" mark is what lets the filter below hide it.
		rowData.put("CRUD", "D");
		final String lastFilterVal = lastOutboundNo + lastBoxNo + lastBrandCd + lastItemCd + lastItemState + lastItemLot;
		// The filter is set again so the grid re-evaluates the rows and drops the row just marked
		// "D".
		this.gdsMaster.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> param) {
				return lastFilterVal.equals((String)param.get("OUTBOUND_NO") + (String)param.get("BOX_NO") + (String)param.get("BRAND_CD") + (String)param.get("ITEM_CD") + (String)param.get("ITEM_STATE") + (String)param.get("ITEM_LOT")) && !"D".equals(param.get("CRUD"));
			}
		});
		// Passing false lowers the inspect label by one, for example from 3 to 2.
		if (!setCalcSummary(false)) return;
		this.gdsMaster.select(0);
	}
	
	public void grdMasterInitialize() {
		this.gdsMaster = new GridDataSet(grdMaster);
		// Two columns: the serial text and its confirmed quantity.
		this.gdsMaster.columnAddAll(GridColumn.forTextColumn("ITEM_SERIAL", "시리얼번호", 150, Pos.CENTER)
				, GridColumn.forNumberColumn("CONFIRM_QTY", "수량", 70, Pos.CENTER));
		this.gdsMaster.autoWidthColumnAddAll("ITEM_SERIAL");
		// The callback returns null for every row, so no row gets special styling.
		this.gdsMaster.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		this.gdsMaster.initialize();
		grdMaster.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				
			}
		});
	}
	
	public void edtScanOnKeyEventFilter(KeyEvent event) {
		KeyCode keyCode = event.getCode();
		if (event.getEventType() == KeyEvent.KEY_PRESSED) {
			// A different key resets the handled flag; auto-repeat PRESSED events of the same key
			// keep it set, so a held ENTER scans only once.
			if (!keyCode.equals(this.lastKeyCode)) {
				this.lastHandlingKeyEvent = false;
				this.lastKeyCode = keyCode;
			}
			// TAB is always consumed, so focus never leaves the scan field by TAB.
			if (KeyCode.TAB.equals(keyCode)) {
				if (this.lastHandlingKeyEvent) {
					event.consume();
					return;
				}
				this.lastHandlingKeyEvent = true;
				event.consume();
				return;
			}
			// ENTER runs the scan on its first PRESSED event; for example, a press sets the flag
			// and scans, a repeat is consumed, and the release clears the flag.
			if (KeyCode.ENTER.equals(keyCode)) {
				if (this.lastHandlingKeyEvent) {
					event.consume();
					return;
				}
				this.lastHandlingKeyEvent = true;
				event.consume();
				String scanVal = OblafenApp.getValue(this.edtScan);
				// An empty field ends the handling, but the flag stays set until the key is
				// released.
				if (OblafenApp.isNull(scanVal)) {
					return;
				}
				onScanSerial(scanVal);
				return;
			}
		}
		// The matching KEY_TYPED is dropped, so the ENTER or TAB character never reaches the
		// field.
		if (event.getEventType() == KeyEvent.KEY_TYPED && this.lastHandlingKeyEvent) {
			event.consume();
		}
		if (event.getEventType() == KeyEvent.KEY_RELEASED) {
			if (this.lastHandlingKeyEvent) {
				event.consume();
			}
			// Release clears the flag so the next press of the same key is handled again.
			this.lastHandlingKeyEvent = false;
		}
	}
	
	public void onScanSerial(String scanVal) {
		logger.debug("onScanItem: " + scanVal);
		// Scanning stops here when the line is already inspected.
		if (!onValidateScan(false)) {
			this.setScanFocus(); 
			return;
		}
		// searchAnyVal returns -1 when no row has this ITEM_SERIAL; any other value is the index
		// of the matching row.
		int searchIndex = this.gdsMaster.searchAnyVal(OblafenApp.toMap(OblafenApp.toEntry("searchKey", new String[]{"ITEM_SERIAL"}), OblafenApp.toEntry("searchVal", new Object[]{scanVal})));
		Map<String, Object> rowData = null;
		if (searchIndex == -1) {
			// A new serial is checked by the server with the line's keys before it can be added.
			HttpEntity requestParams = OblafenApp.toRequestParams(OblafenApp.toEntry("P_QUERY_ID", "SCAN_COMMON.ITEM_SERIAL_CHECK")
					, OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(OblafenApp.toEntry("P_CENTER_CD", lastCenterCd)
								, OblafenApp.toEntry("P_BU_CD", lastBuCd)
								, OblafenApp.toEntry("P_OUTBOUND_DATE", lastOutboundDate)
								, OblafenApp.toEntry("P_OUTBOUND_NO", lastOutboundNo)
								, OblafenApp.toEntry("P_BOX_NO", lastBoxNo)
								, OblafenApp.toEntry("P_BRAND_CD", lastBrandCd)
								, OblafenApp.toEntry("P_ITEM_CD", lastItemCd)
								, OblafenApp.toEntry("P_ITEM_SERIAL", scanVal)
								)));
			ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getData.do", requestParams);
			// A nonzero result code means the call itself failed.
			if (resultVo.getResultCd() != 0) {
				OblafenApp.error(resultVo);
				this.setScanFocus();
				return;
			}
			Map<String, Object> resultMap = resultVo.getResultMap();
			String oMsg = (String)resultMap.get("O_MSG");
			// The query reports its verdict in O_MSG, and any text other than "OK" is shown to the
			// user as the error.
			if (!"OK".equals(oMsg)) {
				OblafenApp.error(oMsg);
				this.setScanFocus();
				return;
			}
			// The count is checked and raised before the row is added; with entry 5 and inspect 5
			// the scan is refused, and with entry 5 and inspect 4 the label becomes 5.
			if (!setCalcSummary(true)) return;
			rowData = new HashMap<String, Object>();
			this.gdsMaster.beginUpdate();
			rowData.put("CENTER_CD", lastCenterCd);
			rowData.put("BU_CD", lastBuCd);
			rowData.put("OUTBOUND_DATE", lastOutboundDate);
			rowData.put("OUTBOUND_NO", lastOutboundNo);
			rowData.put("BOX_NO", lastBoxNo);
			rowData.put("ITEM_SERIAL", scanVal);
			// Each scanned serial becomes one row with CONFIRM_QTY 1 and SERIAL_DATA_DIV "1".
			rowData.put("SERIAL_DATA_DIV", "1");
			rowData.put("BRAND_CD", lastBrandCd);
			rowData.put("ITEM_CD", lastItemCd);
			rowData.put("ITEM_STATE", lastItemState);
			rowData.put("ITEM_LOT", lastItemLot);
			rowData.put("CONFIRM_QTY", 1);
			rowData.put("CRUD", "C");
			this.gdsMaster.add(rowData);
			this.gdsMaster.endUpdate();
			// The grid is searched again because add does not give back the new row's index.
			int searchSerialIndex = this.gdsMaster.searchAnyVal(OblafenApp.toMap(OblafenApp.toEntry("searchKey", new String[]{"ITEM_SERIAL"}), OblafenApp.toEntry("searchVal", new Object[]{scanVal})));
			this.gdsMaster.select(searchSerialIndex);
		} else {
			// A serial already in the grid is only selected: no server call and no change to the
			// count.
			this.gdsMaster.select(searchIndex);
			rowData = this.gdsMaster.getSelectedItem();
		}
		this.setScanFocus(); 
	}
	
	public void setScanFocus() {
		OblafenApp.setValue(this.edtScan);
		OblafenApp.setFocus(this.edtScan);
	}
	
	public boolean onValidateScan(boolean isNumpad) {
		if ("Y".equals(lastInspectYn)) {
			OblafenApp.error("검수완료 처리된 전표입니다. 수정할 수 없습니다.");
			return false;
		}
		return true;
	}
	
	public boolean setCalcSummary(boolean check) {
		if ("Y".equals(lastInspectYn)) {
			OblafenApp.error("검수완료 처리된 전표입니다. 수정할 수 없습니다.");
			return false;
		}
		// The labels hold the running totals, so the limit is read from what is on screen.
		int lastEntryQty = OblafenApp.toInt(OblafenApp.getValue(this.lblEntryQty));
		int lastInspectQty = OblafenApp.toInt(OblafenApp.getValue(this.lblInspectQty));
		if (check) {
			// Entry quantity is the upper limit; equal counts already refuse one more serial.
			if (lastEntryQty <= lastInspectQty) {
				OblafenApp.error("등록수량을 초과할 수 없습니다.");
				return false;
			}
			OblafenApp.setValue(this.lblInspectQty, lastInspectQty + 1);
		} else {
			OblafenApp.setValue(this.lblInspectQty, lastInspectQty - 1);
		}
		return true;
	}
	
	/* 
	 * 저장 버튼 클릭시 그리드 데이터를 팝업을 호출한 화면으로 전달
	 */
	public void onApply() {
		Map<String, Object> closeParams = new HashMap<String, Object>();
		// "OK" tells the caller that the window closed through Save.
		closeParams.put("P_CLOSE_ACTION", "OK");
		List<Map<String, Object>> detailSet = new ArrayList<Map<String, Object>>();
		/*
		 * 디테일 그리드 데이터 처리 로직
		 */
		int rowDetailCount = this.gdsMaster.getRowCount(true);
		// Each row is copied field by field, thirteen fields, into a new map, so the caller gets
		// its own maps rather than the grid's rows.
		for (int row = 0; row < rowDetailCount; row++) {
			Map<String, Object> rowDatas = this.gdsMaster.getRow(row, true);
			Map<String, Object> serialData = new HashMap<String, Object>();
			serialData.put("CENTER_CD", rowDatas.get("CENTER_CD"));
			serialData.put("BU_CD", rowDatas.get("BU_CD"));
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
		Map<String, Object> closeData = new HashMap<String, Object>();
		
		// The returned QTY comes from the inspect label, not from a sum over the rows.
		int totConfirmQty = OblafenApp.toInt(OblafenApp.getValue(this.lblInspectQty));
		closeData.put("SERIAL_INFO", detailSet);
		closeData.put("QTY", totConfirmQty);
		closeParams.put("P_CLOSE_DATA", closeData);
		// The caller's P_WINDOW_TYPE is passed back unchanged with the result.
		closeParams.put("P_WINDOW_TYPE", this.parameters.get("P_WINDOW_TYPE"));
		OblafenApp.closeProgram(getProgramId(), closeParams);
	}

}
