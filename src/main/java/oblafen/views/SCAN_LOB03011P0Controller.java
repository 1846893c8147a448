/*
 * Runs a popup that shows one outbound shipment's boxes, items and serial numbers on three tabs,
 * and lets the user adjust confirmed quantities, delete or merge boxes and print box labels.
 * onShown copies the window's first argument map into parameters, fills the header labels, hides
 * or disables buttons according to its flags and calls onInquiry. onInquiry clears all nine grid
 * datasets and reloads them with nine getDataSet queries that all use the same center, BU,
 * outbound date and outbound number. On each tab, the selected master row installs a filter on its
 * detail grid, and the selected detail row filters the sub grid, so only matching rows are
 * visible. Edits on the T2 and T3 detail grids mark rows "U" and onSave posts those rows; each
 * successful server change ends with onInquiry so the grids show server data again, and
 * initializeControls must run before onShown because it creates the datasets that onInquiry fills.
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
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.util.Callback;

import oblafen.framework.controls.grid.GridCellEditEvent;
import oblafen.framework.controls.grid.GridColumn;
import oblafen.framework.controls.grid.GridDataSet;
import oblafen.framework.controls.window.ChildWindowEvent;
import oblafen.framework.support.OblafenApp;
import oblafen.framework.support.OblafenControllerSupport;
import oblafen.framework.support.PrintManager;
import oblafen.framework.vo.ResultVo;

import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-window state lives in parameters and the two last* fields. Every action reads its keys and
 * flags from parameters when it runs, so a later onShown with new arguments changes what each
 * button acts on.
 */
public class SCAN_LOB03011P0Controller extends OblafenControllerSupport {

	// 로거 선언
	private static final Logger logger = LoggerFactory.getLogger(SCAN_LOB03011P0Controller.class);
	
	@FXML private AnchorPane acpRoot;
	
	/**
	 * Read-only header values; they are set only from parameters in onShown and nothing in this
	 * class reads them back.
	 */
	@FXML private Label lblDeliveryCdF, lblRDeliveryCdF, lblBuDate, lblBuNo, lblOutboundDate, lblOutboundNo, lblRemark1;
	/**
	 * The selected tab index decides which grid onPrintWBLabel reads: 0 is T1, 1 is T2, and any
	 * other value, including no selection, falls to T3.
	 */
	@FXML private TabPane tabMaster;
	
	/**
	 * T1 lists boxes with a check column in the master, the items of the selected box in the
	 * detail and their ITEM_SERIAL values in the sub grid.
	 */
	@FXML private Tab tsT1;
	@FXML private TableView<Map<String, Object>> grdT1Master;
	/**
	 * Created in grdT1MasterInitialize and null until initializeControls runs; box delete, box
	 * merge and T1 printing all read their checked rows from it.
	 */
	private GridDataSet gdsT1Master;
	@FXML private TableView<Map<String, Object>> grdT1Detail;
	private GridDataSet gdsT1Detail;
	@FXML private TableView<Map<String, Object>> grdT1Sub;
	private GridDataSet gdsT1Sub;
	
	/**
	 * T2 lists items with ENTRY_QTY and CONFIRM_QTY in the master, every box row of the selected
	 * item in the detail (its CONFIRM_QTY is editable) and the serials of the selected box row in
	 * the sub grid.
	 */
	@FXML private Tab tsT2;
	@FXML private TableView<Map<String, Object>> grdT2Master;
	private GridDataSet gdsT2Master;
	@FXML private TableView<Map<String, Object>> grdT2Detail;
	private GridDataSet gdsT2Detail;
	@FXML private TableView<Map<String, Object>> grdT2Sub;
	private GridDataSet gdsT2Sub;
	/**
	 * Disabled in onShown when P_INSPECT_YN is "Y"; onSave checks the same flag again, so
	 * disabling is not the only guard.
	 */
	@FXML private Button btnT2Save;
	
	/**
	 * T3 lists boxes in the master, the items of the selected box in the detail with INSPECT_QTY,
	 * OTHER_BOX_QTY and an editable CONFIRM_QTY, and serials in the sub grid.
	 */
	@FXML private Tab tsT3;
	@FXML private TableView<Map<String, Object>> grdT3Master;
	private GridDataSet gdsT3Master;
	@FXML private TableView<Map<String, Object>> grdT3Detail;
	private GridDataSet gdsT3Detail;
	@FXML private TableView<Map<String, Object>> grdT3Sub;
	private GridDataSet gdsT3Sub;
	@FXML private Button btnT3Save;
	
	@FXML private Button btnBoxDelete, btnBoxMerge, btnPrintWBLabel, btnCancel;
	
	/**
	 * Copied from parameters in onShown and read inside the print job. A car division of "2"
	 * combined with a delivery division of C1, C2, B1 or B2 selects the waybill reports; any other
	 * car division value, null included, selects the packing-label report.
	 */
	private String lastCarDivAttr01Cd = null, lastHdcDiv = null;
	
	/**
	 * Replaced on each onShown and read by every query, save and print, so it holds the one
	 * shipment this window works on.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();

	@Override
	public void onInitialize(FXMLLoader loader, Parent root) throws Exception {
		super.onInitialize(loader, root);
	}

	/**
	 * Does nothing but log and set focus when there are no arguments. Otherwise args[0] must be a
	 * Map; a non-map first argument makes the cast throw before any label is set.
	 */
	@SuppressWarnings("unchecked")
	public void onShown(ChildWindowEvent event) {
		logger.debug(logger.getName() + " shown...");
		Object[] args = getArguments();
		if (args != null) {
			// putAll alone would add to or overwrite the old map, so keys that are missing from
			// the new arguments would survive from an earlier showing without this clear.
			parameters.clear(); //초기화 처리
			parameters.putAll((Map<String, Object>)args[0]);
			
			OblafenApp.setValue(lblDeliveryCdF, OblafenApp.toDisplayCombo(parameters.get("P_DELIVERY_CD"), parameters.get("P_DELIVERY_NM")));
			OblafenApp.setValue(lblRDeliveryCdF, OblafenApp.toDisplayCombo(parameters.get("P_RDELIVERY_CD"), parameters.get("P_RDELIVERY_NM")));
			
			OblafenApp.setValue(lblBuDate, parameters.get("P_BU_DATE"));
			OblafenApp.setValue(lblBuNo, parameters.get("P_BU_NO"));
			OblafenApp.setValue(lblOutboundDate, parameters.get("P_OUTBOUND_DATE"));
			OblafenApp.setValue(lblOutboundNo, parameters.get("P_OUTBOUND_NO"));
			OblafenApp.setValue(lblRemark1, parameters.get("P_REMARK1"));
			
			//송장출력시 레포트 구분에 사용
			lastCarDivAttr01Cd = (String)parameters.get("P_CAR_DIV_ATTR01_CD");
			lastHdcDiv = (String)parameters.get("P_HDC_DIV");
			
			// Only the exact value "Y" keeps the print button; null or any other value hides it.
			// onPrintWBLabel repeats this test, so calling it directly is also blocked.
			if (!"Y".equals(parameters.get("P_POLICY_LO630"))) btnPrintWBLabel.setVisible(false);
			// Inspection mode makes the popup view-only: the four change buttons are disabled
			// here, each of their handlers returns early on the same flag, and the T2/T3
			// edit-start checks refuse edits.
			if ("Y".equals(parameters.get("P_INSPECT_YN"))) {
				btnBoxDelete.setDisable(true);
				btnBoxMerge.setDisable(true);
				btnT2Save.setDisable(true);
				btnT3Save.setDisable(true);
			}
			
			// Loads every grid and selects the first master row of each tab, so the detail and sub
			// filters are set before the user sees the window.
			onInquiry();
		}
		// Runs even when no arguments were given, so the T1 box grid always gets focus on show.
		OblafenApp.setFocus(grdT1Master);
	}

	@Override
	public void onCloseRequest(ChildWindowEvent event) {
		logger.debug(logger.getName() + " close request...");
	}
	
	public void onClose(ChildWindowEvent event) {
	}

	/**
	 * Wires the buttons and builds all nine datasets. It must run before onShown, because
	 * onInquiry and every handler dereference the gds fields that are assigned only here.
	 */
	@SuppressWarnings("restriction")
	public void initializeControls() {
		logger.debug(logger.getName() + " initialize...");
		
		// 취소 버튼
		btnCancel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Closes this popup by its own program id without saving; rows still marked "U"
				// are discarded.
				OblafenApp.closeProgram(getProgramId());
			}
		});
		
		// 박스삭제 버튼
		btnBoxDelete.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Consuming the action stops the event from travelling further once the handler
				// has run; the same pattern is used for every button below.
				onBoxDelete();
				event.consume();
			}
		});
		
		// 박스병합 버튼
		btnBoxMerge.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				onBoxMerge();
				event.consume();
			}
		});
		
		// 송장출력 버튼
		btnPrintWBLabel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				onPrintWBLabel();
				event.consume();
			}
		});
		
		// T2 저장 버튼
		btnT2Save.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The argument picks the dataset onSave collects from: 1 is the T2 detail grid.
				onSave(1);
				event.consume();
			}
		});
		
		// T3 저장 버튼
		btnT3Save.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// 2 makes onSave collect edited rows from the T3 detail grid.
				onSave(2);
				event.consume();
			}
		});
		
		// 그리드 초기화 실행
		grdT1MasterInitialize(); grdT1DetailInitialize(); grdT1SubInitialize();
		grdT2MasterInitialize(); grdT2DetailInitialize(); grdT2SubInitialize();
		grdT3MasterInitialize(); grdT3DetailInitialize(); grdT3SubInitialize();
	}

	/**
	 * clearType is not read: every call empties all nine datasets, masters, details and subs
	 * alike.
	 */
	public void onClear(int clearType) {
		gdsT1Master.clear(); gdsT1Detail.clear(); gdsT1Sub.clear();
		gdsT2Master.clear(); gdsT2Detail.clear(); gdsT2Sub.clear();
		gdsT3Master.clear(); gdsT3Detail.clear(); gdsT3Sub.clear();
	}

	/**
	 * Reloads the whole popup from the four keys held in parameters. Calls run in order T1, T2, T3
	 * and, within each tab, master, detail, sub; the first failing call shows its error and
	 * returns, so the grids loaded before it keep data and the later grids stay empty because they
	 * were cleared first.
	 */
	public void onInquiry() {
		// Clearing first is required because each load below appends with addAll; without it, a
		// reload after a save, delete or merge would duplicate rows.
		this.onClear();
		
		String centerCd = (String)parameters.get("P_CENTER_CD");
		String buCd = (String)parameters.get("P_BU_CD");
		String outboundDate = (String)parameters.get("P_OUTBOUND_DATE");
		String outboundNo = (String)parameters.get("P_OUTBOUND_NO");
		
		ResultVo resultVo; List<Map<String, Object>> resultSet;
		HttpEntity requestParams;
		
		// [T1] 마스터 조회
		requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOB03010E0.RS_P1_T1_MASTER"),
			OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD", centerCd),
				OblafenApp.toEntry("P_BU_CD", buCd),
				OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate),
				OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
			))
		);
		resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getDataSet.do", requestParams);
		// A nonzero result code is a failure; it shows the server's message and stops all later
		// queries.
		if (resultVo.getResultCd() != 0) { OblafenApp.error(resultVo); return; }
		resultSet = resultVo.getResultSet();
		// A null or empty result leaves the grid empty instead of failing, so a shipment with no
		// boxes still opens.
		if (resultSet != null && resultSet.size() > 0) gdsT1Master.addAll(resultSet);
		
		// [T1] 디테일 조회
		requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOB03010E0.RS_P1_T1_DETAIL"),
			OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD", centerCd),
				OblafenApp.toEntry("P_BU_CD", buCd),
				OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate),
				OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
			))
		);
		resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getDataSet.do", requestParams);
		if (resultVo.getResultCd() != 0) { OblafenApp.error(resultVo); return; }
		resultSet = resultVo.getResultSet();
		if (resultSet != null && resultSet.size() > 0) gdsT1Detail.addAll(resultSet);
		
		// [T1] 서브 조회
		requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOB03010E0.RS_P1_T1_SUB"),
			OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD", centerCd),
				OblafenApp.toEntry("P_BU_CD", buCd),
				OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate),
				OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
			))
		);
		resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getDataSet.do", requestParams);
		if (resultVo.getResultCd() != 0) { OblafenApp.error(resultVo); return; }
		resultSet = resultVo.getResultSet();
		if (resultSet != null && resultSet.size() > 0) gdsT1Sub.addAll(resultSet);		
		
		// The first box is selected only after T1 detail and sub rows are loaded, so any filtering
		// driven by that selection sees complete data.
		gdsT1Master.select(0);
		
		// [T2] 마스터 조회
		requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOB03010E0.RS_P1_T2_MASTER"),
			OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD", centerCd),
				OblafenApp.toEntry("P_BU_CD", buCd),
				OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate),
				OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
			))
		);
		resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getDataSet.do", requestParams);
		if (resultVo.getResultCd() != 0) { OblafenApp.error(resultVo); return; }
		resultSet = resultVo.getResultSet();
		if (resultSet != null && resultSet.size() > 0) gdsT2Master.addAll(resultSet);
		
		// [T2] 디테일 조회
		requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOB03010E0.RS_P1_T2_DETAIL"),
			OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD", centerCd),
				OblafenApp.toEntry("P_BU_CD", buCd),
				OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate),
				OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
			))
		);
		resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getDataSet.do", requestParams);
		if (resultVo.getResultCd() != 0) { OblafenApp.error(resultVo); return; }
		resultSet = resultVo.getResultSet();
		if (resultSet != null && resultSet.size() > 0) gdsT2Detail.addAll(resultSet);
		
		// [T2] 서브 조회
		requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOB03010E0.RS_P1_T2_SUB"),
			OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD", centerCd),
				OblafenApp.toEntry("P_BU_CD", buCd),
				OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate),
				OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
			))
		);
		resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getDataSet.do", requestParams);
		if (resultVo.getResultCd() != 0) { OblafenApp.error(resultVo); return; }
		resultSet = resultVo.getResultSet();
		if (resultSet != null && resultSet.size() > 0) gdsT2Sub.addAll(resultSet);		
		
		// Same step for T2, done after its detail and sub rows have arrived.
		gdsT2Master.select(0);
		
		// [T3] 마스터 조회
		requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOB03010E0.RS_P1_T3_MASTER"),
			OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD", centerCd),
				OblafenApp.toEntry("P_BU_CD", buCd),
				OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate),
				OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
			))
		);
		resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getDataSet.do", requestParams);
		if (resultVo.getResultCd() != 0) { OblafenApp.error(resultVo); return; }
		resultSet = resultVo.getResultSet();
		if (resultSet != null && resultSet.size() > 0) gdsT3Master.addAll(resultSet);
		
		// [T3] 디테일 조회
		requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOB03010E0.RS_P1_T3_DETAIL"),
			OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD", centerCd),
				OblafenApp.toEntry("P_BU_CD", buCd),
				OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate),
				OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
			))
		);
		resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getDataSet.do", requestParams);
		if (resultVo.getResultCd() != 0) { OblafenApp.error(resultVo); return; }
		resultSet = resultVo.getResultSet();
		if (resultSet != null && resultSet.size() > 0) gdsT3Detail.addAll(resultSet);
		
		// [T3] 서브 조회
		requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOB03010E0.RS_P1_T3_SUB"),
			OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD", centerCd),
				OblafenApp.toEntry("P_BU_CD", buCd),
				OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate),
				OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
			))
		);
		resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getDataSet.do", requestParams);
		if (resultVo.getResultCd() != 0) { OblafenApp.error(resultVo); return; }
		resultSet = resultVo.getResultSet();
		if (resultSet != null && resultSet.size() > 0) gdsT3Sub.addAll(resultSet);				
		
		// Same step for T3; on an empty master there is no row 0 to select.
		gdsT3Master.select(0);
	}

	/**
	 * Posts the rows of the T2 or T3 detail grid that cell edits marked "U". Guards run in order:
	 * inspection mode and an unknown saveType return silently; EXE_LEVEL1 equal to "N" shows a
	 * permission error (null or any other value allows the save); an empty dataset returns
	 * silently.
	 */
	public void onSave(int saveType) {
		if ("Y".equals(parameters.get("P_INSPECT_YN"))) return;
		if ("N".equals(OblafenApp.getProgramInfo((String)parameters.get("P_PROGRAM_ID"), "EXE_LEVEL1"))) { OblafenApp.error("해당 프로그램의 저장권한이 없습니다."); return; }
		GridDataSet targetGDS = null;
		if (saveType == 1) targetGDS = this.gdsT2Detail; //T2 디테일 처리
		else if (saveType == 2) targetGDS = this.gdsT3Detail; //T3 디테일 처리
		else return;
		int rowCount = targetGDS.getRowCount();
		if (rowCount == 0) return;
		
		Map<String, Object> rowData;
		List<Map<String, Object>> saveSet = new ArrayList<Map<String, Object>>();
		Map<String, Object> saveData;
		
		for (int row=0; row<rowCount; row++) {
			rowData = targetGDS.getRow(row);
			// Only rows promoted from "R" to "U" by the cell-change handlers are sent; rows never
			// edited are skipped.
			if (!"U".equals(rowData.get("CRUD"))) continue; //수정된 데이터만 처리
			
			// Each edited row becomes one detail map keyed by box, brand, item, state and lot plus
			// the new CONFIRM_QTY; for example, editing two box rows of one item sends two maps
			// that differ in P_BOX_NO and quantity.
			saveData = new HashMap<String, Object>();
			saveData.put("P_CENTER_CD", rowData.get("CENTER_CD"));
			saveData.put("P_BU_CD", rowData.get("BU_CD"));
			saveData.put("P_OUTBOUND_DATE", rowData.get("OUTBOUND_DATE"));
			saveData.put("P_OUTBOUND_NO", rowData.get("OUTBOUND_NO"));
			saveData.put("P_BOX_NO", rowData.get("BOX_NO"));
			saveData.put("P_BRAND_CD", rowData.get("BRAND_CD"));
			saveData.put("P_ITEM_CD", rowData.get("ITEM_CD"));
			saveData.put("P_ITEM_STATE", rowData.get("ITEM_STATE"));
			saveData.put("P_ITEM_LOT", rowData.get("ITEM_LOT"));
			saveData.put("P_CONFIRM_QTY", rowData.get("CONFIRM_QTY"));
			saveData.put("P_SAVE_TYPE", "P");
			saveSet.add(saveData);
		}
		// Reached when rows exist but none was edited; the user is told to edit before saving.
		if (saveSet.size() == 0) { OblafenApp.error("수정 후 저장 처리하십시오."); return; }
		
		// The master block carries blank keys and only the user id; the real keys travel in each
		// P_DS_DETAIL map built above.
		HttpEntity requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_DS_MASTER", OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD", ""),
				OblafenApp.toEntry("P_BU_CD", ""),
				OblafenApp.toEntry("P_OUTBOUND_DATE", ""),
				OblafenApp.toEntry("P_OUTBOUND_NO", ""),
				OblafenApp.toEntry("P_BOX_NO", ""),
				OblafenApp.toEntry("P_CARRIER_CD", ""),
				OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
			)),
			OblafenApp.toEntry("P_DS_DETAIL", saveSet),
			OblafenApp.toEntry("P_SAVE_TYPE", "T2")
		);

		ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/callLOScanPopBoxSave.do", requestParams);
		// On failure the progress dialog is hidden and the server message shown; the grids keep
		// their edits and "U" marks, so the user can press save again.
		if (resultVo.getResultCd() != 0) {
			OblafenApp.hideProgressDialog();
			OblafenApp.error(resultVo);
			return;
		}
		// After the message, onInquiry reloads all nine grids, so the saved rows are replaced by
		// server data and their "U" marks are gone.
		OblafenApp.error("정상 저장 처리되었습니다.");
		this.onInquiry();
	}
	
	/**
	 * Deletes every checked box of the T1 master in a single request. Checks run in order:
	 * inspection mode, empty grid, EXE_LEVEL2 equal to "N", no checked box, then confirmation;
	 * only the permission and selection checks show a message.
	 */
	public void onBoxDelete() {
		if ("Y".equals(parameters.get("P_INSPECT_YN"))) return;
		
		int rowCount = gdsT1Master.getRowCount();
		if (rowCount == 0) return;
		
		if ("N".equals(OblafenApp.getProgramInfo((String)parameters.get("P_PROGRAM_ID"), "EXE_LEVEL2"))) { OblafenApp.error("해당 프로그램의 삭제권한이 없습니다."); return; }
		
		// searchRows returns the indexes of rows whose CHECK_YN is "Y"; these indexes are used
		// with getRow in the loop below.
		List<Integer> checkedRows = gdsT1Master.searchRows(OblafenApp.toMap(
			OblafenApp.toEntry("searchKey", new String[]{"CHECK_YN"}),
			OblafenApp.toEntry("searchVal", new Object[]{"Y"})
		));
		rowCount = checkedRows.size();
		if (rowCount == 0) { OblafenApp.error("삭제 처리할 박스를 선택하십시오."); return; }
		
		// Only an explicit YES continues; NO or closing the dialog leaves everything untouched.
		if (OblafenApp.confirm("선택한 박스를 삭제 처리하시겠습니까?") != ButtonType.YES) return;
		
		Map<String, Object> rowData; Map<String, Object> saveData;
		List<Map<String, Object>> saveSet = new ArrayList<Map<String, Object>>();
		
		// One map per checked box; checking boxes 3 and 5 sends two maps that share the outbound
		// keys and differ only in P_BOX_NO.
		for (int i=0; i<rowCount; i++) {
			rowData = gdsT1Master.getRow(checkedRows.get(i));
			
			saveData = new HashMap<String, Object>();
			saveData.put("P_CENTER_CD", rowData.get("CENTER_CD"));
			saveData.put("P_BU_CD", rowData.get("BU_CD"));
			saveData.put("P_OUTBOUND_DATE", rowData.get("OUTBOUND_DATE"));
			saveData.put("P_OUTBOUND_NO", rowData.get("OUTBOUND_NO"));
			saveData.put("P_BOX_NO", rowData.get("BOX_NO"));
			saveSet.add(saveData);
		}		
		
		HttpEntity requestParams;
		
		requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_DS_MASTER", saveSet),
			OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
		);
		ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/callLOScanBoxDelete.do", requestParams);
		if (resultVo.getResultCd() != 0) {
			OblafenApp.hideProgressDialog();
			OblafenApp.error(resultVo);
			return;
		}
		
		// Reloads after a successful delete so the removed boxes, their items and their serials
		// disappear from all tabs.
		this.onInquiry();
	}
	
	/**
	 * Merges exactly two checked, completed boxes of the T1 master into the one with the lower
	 * number. The checks run before the confirmation, so the user is asked only when the request
	 * can be built.
	 */
	public void onBoxMerge() {
		if ("Y".equals(parameters.get("P_INSPECT_YN"))) return;
		if (gdsT1Master.getRowCount() == 0) return; //조회된 박스 데이터 없을 때 처리
		if ("N".equals(OblafenApp.getProgramInfo((String)parameters.get("P_PROGRAM_ID"), "EXE_LEVEL1"))) { OblafenApp.error("해당 프로그램의 저장권한이 없습니다."); return; }
		
		List<Integer> checkedRows = gdsT1Master.searchRows(OblafenApp.toMap(
			OblafenApp.toEntry("searchKey", new String[]{"CHECK_YN"}),
			OblafenApp.toEntry("searchVal", new Object[]{"Y"})
		));
		// Exactly two checks are required; one or three checked boxes produce the same message and
		// no request.
		if (checkedRows.size() != 2) { OblafenApp.error("병합 처리할 2개의 박스번호를 선택하십시오."); return; }
		
		Map<String, Object> firstRowData = gdsT1Master.getRow(checkedRows.get(0));
		Map<String, Object> secondRowData = gdsT1Master.getRow(checkedRows.get(1));
		// Both boxes must have BOXING_YN "Y"; if either one is incomplete the merge is refused.
		if (!"Y".equals(firstRowData.get("BOXING_YN")) || !"Y".equals(secondRowData.get("BOXING_YN"))) { OblafenApp.error("박스완료되지 않은 박스는 병합 처리할 수 없습니다."); return; }
		if (OblafenApp.confirm("선택한 박스를 병합 처리하시겠습니까?") != ButtonType.YES) return;
		
		//작은 박스번호를 병합 대상(TO)으로 처리
		int fromBoxNo, toBoxNo, firstBoxNo = OblafenApp.toInt(firstRowData.get("BOX_NO")), secondBoxNo = OblafenApp.toInt(secondRowData.get("BOX_NO"));
		if (firstBoxNo > secondBoxNo) { toBoxNo = secondBoxNo; fromBoxNo = firstBoxNo; }
		else { toBoxNo = firstBoxNo; fromBoxNo = secondBoxNo; }
		
		HttpEntity requestParams;
		
		// The outbound keys come from the first checked row only; the second row contributes just
		// its box number.
		requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_CENTER_CD", firstRowData.get("CENTER_CD")),
			OblafenApp.toEntry("P_BU_CD", firstRowData.get("BU_CD")),
			OblafenApp.toEntry("P_OUTBOUND_DATE", firstRowData.get("OUTBOUND_DATE")),
			OblafenApp.toEntry("P_OUTBOUND_NO", firstRowData.get("OUTBOUND_NO")),
			OblafenApp.toEntry("P_BOX_NO_TO", toBoxNo),
			OblafenApp.toEntry("P_BOX_NO_FROM", fromBoxNo),
			OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
		);
		ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/callLOScanBoxMerge.do", requestParams);
		if (resultVo.getResultCd() != 0) {
			OblafenApp.hideProgressDialog();
			OblafenApp.error(resultVo);
			return;
		}
		
		// Reloads after a successful merge so the source box and its moved items show under the
		// target box.
		this.onInquiry();
	}
	
	/**
	 * Collects printable boxes from the visible tab and hands the printing to a background job.
	 * Only boxes with BOXING_YN "Y" are included: on T1 every checked box, on T2 the selected
	 * detail row, on T3 the selected master row.
	 */
	public void onPrintWBLabel() {
		if (!"Y".equals(parameters.get("P_POLICY_LO630"))) return;
		
		// Each entry has the form date;number;box. The print-count update below splits it by
		// position, so the order of the three fields must stay the same.
		List<String> printSet = new ArrayList<String>(); //출력대상 데이터: 출고일자;출고번호;박스번호
		Map<String, Object> rowData; List<Integer> checkedRows;
		
		// Any index other than 0 or 1 takes the T3 branch, including -1 when no tab is selected.
		int tabIndex = tabMaster.getSelectionModel().getSelectedIndex();
		if (tabIndex == 0) { //T1
			// Both conditions must match, so a checked box that is not complete is dropped
			// silently; the message below appears only when nothing at all is left.
			checkedRows = gdsT1Master.searchRows(OblafenApp.toMap(
				OblafenApp.toEntry("searchKey", new String[]{"CHECK_YN", "BOXING_YN"}),
				OblafenApp.toEntry("searchVal", new Object[]{"Y", "Y"})
			));
			for (int i: checkedRows) {
				rowData = gdsT1Master.getRow(i);
				printSet.add(rowData.get("OUTBOUND_DATE")+";"+rowData.get("OUTBOUND_NO")+";"+rowData.get("BOX_NO"));
			}
		}
		else if (tabIndex == 1) { //T2
			// T2 prints a single box, the box of the selected detail row; with no selection
			// nothing is added.
			rowData = gdsT2Detail.getSelectedItem();
			if (rowData != null && "Y".equals(rowData.get("BOXING_YN"))) printSet.add(rowData.get("OUTBOUND_DATE")+";"+rowData.get("OUTBOUND_NO")+";"+rowData.get("BOX_NO")); 
		}
		else { //T3
			rowData = gdsT3Master.getSelectedItem();
			if (rowData != null && "Y".equals(rowData.get("BOXING_YN"))) printSet.add(rowData.get("OUTBOUND_DATE")+";"+rowData.get("OUTBOUND_NO")+";"+rowData.get("BOX_NO"));
		}
		
		// Reached when nothing checked or selected is a completed box.
		if (printSet.size() == 0) { OblafenApp.error("출력 가능한 박스번호[박스완료된 박스번호]를 선택하십시오."); return; }
		
		OblafenApp.showTitleBarMessage("출력 중 입니다...");
		
		// These values are read now into locals that the job below captures; lastCarDivAttr01Cd,
		// lastHdcDiv and P_REPORT_INFO are read from the fields when the job runs.
		String centerCd = (String)parameters.get("P_CENTER_CD");
		String buCd = (String)parameters.get("P_BU_CD");
		String outboundDate = (String)parameters.get("P_OUTBOUND_DATE");		
		String policyLO450 = (String)parameters.get("P_POLICY_LO450");
		
		// The job runs through delayRunSafe together with the callback that hides the title-bar
		// message set just above.
		OblafenApp.delayRunSafe(new Runnable() {
			@Override
			public void run() {
				// Report choice: car division not "2" (null included) gives LABEL_LOB02; "2" with
				// C1 or C2 gives LABEL_LOB06; "2" with B1 or B2 gives LABEL_LOB04; "2" with any
				// other delivery division leaves reportCd null.
				String reportCd = null;
				//차량구분/배송구분에 따라 출력 레포트 결정
				if (!"2".equals(lastCarDivAttr01Cd)) {
					reportCd = "LABEL_LOB02";
				}
				else {
					if ("C1".equals(lastHdcDiv) || "C2".equals(lastHdcDiv)) {
						reportCd = "LABEL_LOB06"; 
					}
					else if ("B1".equals(lastHdcDiv) || "B2".equals(lastHdcDiv)) {
						reportCd = "LABEL_LOB04";
					}
				}
				
				@SuppressWarnings("unchecked")
				Map<String, Object> reportInfo = (Map<String, Object>)((Map<String, Object>)parameters.get("P_REPORT_INFO")).get(reportCd);
				if (reportInfo == null) { OblafenApp.error("출력을 위한 레포트 정보가 존재하지 않습니다.\n\nWMS에서 출력 레포트 정보를 설정하십시오."); return; }
				
				Map<String, Object> printParams = new HashMap<String, Object>();
				printParams.put("P_REPORT_FILE", reportInfo.get("REPORT_DOC_URL"));
				printParams.put("P_REPORT_TITLE_NM", reportInfo.get("REPORT_TITLE_NM"));
				printParams.put("P_QUERY_ID", reportInfo.get("REPORT_QUERY_ID"));
				// The report query receives the shipment-level keys only; which boxes to print is
				// passed separately through P_CHECKED_VALUE.
				printParams.put("P_QUERY_PARAMS", OblafenApp.toMap(
					OblafenApp.toEntry("P_CENTER_CD", centerCd),
					OblafenApp.toEntry("P_BU_CD", buCd),
					OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate),
					OblafenApp.toEntry("P_POLICY_LO450", policyLO450)
				));
				printParams.put("P_INTERNAL_QUERY_YN", reportInfo.get("INTERNAL_QUERY_YN"));
				// Entries are joined with commas, so two boxes become "D;N;3,D;N;5", where D and N
				// are the outbound date and number of each box.
				printParams.put("P_CHECKED_VALUE", String.join(",", printSet));
				
				// Packing-label path for every car division other than "2": a false return from
				// the print call ends the job. For "2" this line does nothing and the waybill
				// branch below runs instead.
				if (!"2".equals(lastCarDivAttr01Cd) && !PrintManager.getInstance().printPackingLabel(printParams)) return; 				
				
				// Waybill path: a C division prints through printWB01Label and a B division
				// through printWB02Label, and a failed print ends the job before any count is
				// updated.
				if ("2".equals(lastCarDivAttr01Cd) && OblafenApp.isNotNull(lastHdcDiv)) {
					if ("C1".equals(lastHdcDiv) || "C2".equals(lastHdcDiv)) {
						if (!PrintManager.getInstance().printWB01Label(printParams)) return;
					}
					else if ("B1".equals(lastHdcDiv) || "B2".equals(lastHdcDiv)) {
						if (!PrintManager.getInstance().printWB02Label(printParams)) return;
					}
					
					//출력한 박스별 송장 출력횟수 갱신
					for (int i=0; i<printSet.size(); i++) {
						// For the entry "D;N;7", the parts are [D, N, 7], giving the outbound
						// date, outbound number and box number in that order.
						String[] updateKeyInfo = printSet.get(i).split(";");
						HttpEntity requestParams = OblafenApp.toRequestParams(
							OblafenApp.toEntry("P_CENTER_CD", centerCd),
							OblafenApp.toEntry("P_BU_CD", buCd),
							OblafenApp.toEntry("P_OUTBOUND_DATE", updateKeyInfo[0]),
							OblafenApp.toEntry("P_OUTBOUND_NO", updateKeyInfo[1]),
							OblafenApp.toEntry("P_BOX_NO", updateKeyInfo[2]),
							OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
						);
						ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/callLOSetWbNoPrintCntUpdate.do", requestParams);
						// A failed update shows the error and logs the keys of that box but does
						// not stop the loop, so the remaining boxes are still counted.
						if (resultVo.getResultCd() != 0) { 
							OblafenApp.error(resultVo); 
							logger.error("callLOSetWbNoPrintCntUpdate Error: " + String.join(",", centerCd, buCd, updateKeyInfo[0], updateKeyInfo[1], updateKeyInfo[2]));
						}
					}
				}
			}
		}, OblafenApp.getHideTitleBarMessageCallback());
	}
	
	/**
	 * Builds the T1 box grid with a check column; the grid is made editable so CHECK_YN can be
	 * toggled, which delete, merge and T1 printing read.
	 */
	public void grdT1MasterInitialize() {
		this.gdsT1Master = new GridDataSet(this.grdT1Master);
		this.gdsT1Master.columnAddAll(
			GridColumn.forNumberColumn("id", "No", false, 60),
			GridColumn.forCheckBoxColumn("CHECK_YN", "선택", 30, true, true),
			GridColumn.forTextColumn("BOX_NO", "박스번호", 80, Pos.CENTER),
			GridColumn.forCheckBoxColumn("BOXING_YN", "박스완료", 70)
		);
		this.gdsT1Master.autoWidthColumnAddAll("BOX_NO");
		this.gdsT1Master.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		this.gdsT1Master.initialize();
		// Passes the currently selected box (null when none) to grdT1MasterOnScroll, which points
		// the T1 detail filter at that box.
		this.grdT1Master.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT1MasterOnScroll(gdsT1Master.getSelectedItem());
			}
		});
		
		this.grdT1Master.addEventHandler(GridCellEditEvent.editStartEvent(), new EventHandler<GridCellEditEvent<Map<String, Object>, Object>>() {
			@Override
			public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
			}
		});
		this.grdT1Master.addEventHandler(GridCellEditEvent.editCommitEvent(), new EventHandler<GridCellEditEvent<Map<String, Object>, Object>>() {
			@Override
			public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
			}
		});
		this.grdT1Master.setEditable(true);
		
	}
	
	/**
	 * Filters the T1 detail rows to the selected box. With no selection, the filter rejects every
	 * row, so the detail grid shows nothing instead of all boxes' items.
	 */
	public void grdT1MasterOnScroll(Map<String, Object> rowData) {
		if (rowData == null) {
			this.gdsT1Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					return false;
				}
			});
		}
		else {
			//박스번호는 숫자로 비교
			final int lastFilterVal = OblafenApp.toInt(rowData.get("BOX_NO"));
			
			this.gdsT1Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					return lastFilterVal == OblafenApp.toInt(param.get("BOX_NO"));
				}
			});
			// Selecting the first visible item lets the detail grid's scroll handler filter the
			// serial grid in turn.
			this.gdsT1Detail.select(0);
		}		
	}
	
	/**
	 * Builds the read-only item grid for the selected box.
	 */
	public void grdT1DetailInitialize() {
		this.gdsT1Detail = new GridDataSet(this.grdT1Detail);
		this.gdsT1Detail.columnAddAll(
				GridColumn.forNumberColumn("id", "No", false, 60),
				GridColumn.forTextColumn("ITEM_CD", "상품코드", 100),
				GridColumn.forTextColumn("ITEM_NM", "상품명", 150),
				GridColumn.forTextColumn("ITEM_SPEC", "규격", 80),
				GridColumn.forTextColumn("BRAND_NM", "브랜드명", 100),
				GridColumn.forNumberColumn("CONFIRM_QTY", "검수수량", 80)
			);
			this.gdsT1Detail.autoWidthColumnAddAll("BRAND_NM");
			this.gdsT1Detail.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
				@Override
				public String call(Map<String, Object> rowData) {
					return null;
				}
			});
			this.gdsT1Detail.initialize();
			this.grdT1Detail.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
				public void handle(Event event) {
					// An index of -1 means nothing is selected; null is passed so the serial
					// filter hides every row.
					if (gdsT1Detail.getSelectedIndex() > -1) grdT1DetailOnScroll(gdsT1Detail.getSelectedItem());
					else grdT1DetailOnScroll(null);
				}
			});		
	}
	/**
	 * Filters serials to the selected item row by joining box, brand, item, state and lot into one
	 * key. A null field joins as the text "null", so a row with lot null matches only serial rows
	 * whose lot is also null; for example "1", "A", "X", "S" and null give "1AXSnull".
	 */
	public void grdT1DetailOnScroll(Map<String, Object> rowData) {
		if (rowData == null) {
			this.gdsT1Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					return false;
				}
			});
		}
		else {
			final String lastFilterVal = (String)rowData.get("BOX_NO") + (String)rowData.get("BRAND_CD") + (String)rowData.get("ITEM_CD") + 
			(String)rowData.get("ITEM_STATE") + (String)rowData.get("ITEM_LOT");
			
			this.gdsT1Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					String filterVal = (String)param.get("BOX_NO") + (String)param.get("BRAND_CD") + (String)param.get("ITEM_CD") + 
					(String)param.get("ITEM_STATE") + (String)param.get("ITEM_LOT");
					
					return lastFilterVal.equals(filterVal);
				}
			});
			// Moves the selection to the first matching serial.
			this.gdsT1Sub.select(0);
		}			
	}	
	
	/**
	 * Builds the serial grid; select(0) here runs while the dataset is still empty.
	 */
	public void grdT1SubInitialize() {
		this.gdsT1Sub = new GridDataSet(this.grdT1Sub);
		this.gdsT1Sub.columnAddAll(
			GridColumn.forNumberColumn("id", "No", false, 60),
			GridColumn.forTextColumn("ITEM_SERIAL", "일련번호", 100, Pos.CENTER)
		);
		this.gdsT1Sub.autoWidthColumnAddAll("ITEM_SERIAL");
		this.gdsT1Sub.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		this.gdsT1Sub.initialize();
		this.grdT1Sub.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT1SubOnScroll(gdsT1Sub.getSelectedItem());
			}
		});	
		
		this.gdsT1Sub.select(0);
	}
	public void grdT1SubOnScroll(Map<String, Object> rowData) {
	}
	
	/**
	 * Builds the T2 item grid; its CONFIRM_QTY column is rewritten by grdT2DetailOnCellChange with
	 * the sum over all box rows of the item.
	 */
	public void grdT2MasterInitialize() {
		this.gdsT2Master = new GridDataSet(this.grdT2Master);
		this.gdsT2Master.columnAddAll(
			GridColumn.forNumberColumn("id", "No", false, 60),
			GridColumn.forTextColumn("ITEM_CD", "상품코드", 100),
			GridColumn.forTextColumn("ITEM_NM", "상품명", 150),
			GridColumn.forTextColumn("ITEM_SPEC", "규격", 80),
			GridColumn.forTextColumn("BRAND_NM", "브랜드명", 100),
			GridColumn.forNumberColumn("ENTRY_QTY", "등록수량", 80),
			GridColumn.forNumberColumn("CONFIRM_QTY", "검수수량", 80)
		);
		this.gdsT2Master.autoWidthColumnAddAll("BRAND_NM");
		this.gdsT2Master.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		this.gdsT2Master.initialize();
		this.grdT2Master.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT2MasterOnScroll(gdsT2Master.getSelectedItem());
			}
		});		
	}
	
	/**
	 * Shows every box row of the selected item. The key has no BOX_NO, so rows of one item in
	 * several boxes all pass. With no selection, no detail row passes.
	 */
	public void grdT2MasterOnScroll(Map<String, Object> rowData) {
		if (rowData == null) {
			this.gdsT2Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					return false;
				}
			});
		}
		else {
			final String lastFilterVal = (String)rowData.get("BRAND_CD") + (String)rowData.get("ITEM_CD") + (String)rowData.get("ITEM_STATE") + 
				(String)rowData.get("ITEM_LOT");
			
			this.gdsT2Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					String filterVal = (String)param.get("BRAND_CD") + (String)param.get("ITEM_CD") + (String)param.get("ITEM_STATE") + 
						(String)param.get("ITEM_LOT");
					
					return lastFilterVal.equals(filterVal);
				}
			});
			this.gdsT2Detail.select(0);
		}		
	}	
	
	/**
	 * Builds the editable per-box grid of T2. Editing is gated by grdT2DetailOnBeforeEditCell and
	 * each commit goes through grdT2DetailOnCellChange.
	 */
	public void grdT2DetailInitialize() {
		this.gdsT2Detail = new GridDataSet(this.grdT2Detail);
		this.gdsT2Detail.columnAddAll(
			GridColumn.forNumberColumn("id", "No", false, 60),
			GridColumn.forTextColumn("BOX_NO", "박스번호", 80, Pos.CENTER),
			GridColumn.forNumberColumn("ORG_CONFIRM_QTY", "기검수수량", 80),
			GridColumn.forNumberColumn("CONFIRM_QTY", "검수수량", 80, true),
			GridColumn.forCheckBoxColumn("BOXING_YN", "박스완료", 70)
		);
		this.gdsT2Detail.autoWidthColumnAddAll("BOX_NO");
		this.gdsT2Detail.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		this.gdsT2Detail.initialize();
		this.grdT2Detail.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT2DetailOnScroll(gdsT2Detail.getSelectedItem());
			}
		});
		
		this.grdT2Detail.addEventHandler(GridCellEditEvent.editStartEvent(), new EventHandler<GridCellEditEvent<Map<String, Object>, Object>>() {
			@Override
			public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
				// Consuming the start event is how a refused edit is signalled; the check decides
				// per cell before any value changes.
				if (!grdT2DetailOnBeforeEditCell(event)) {event.consume();
			}
		}
		});
		this.grdT2Detail.addEventHandler(GridCellEditEvent.editCommitEvent(), new EventHandler<GridCellEditEvent<Map<String, Object>, Object>>() {
			@Override
			public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
				grdT2DetailOnCellChange(event);
			}
		});
		this.grdT2Detail.setEditable(true);
	}
	
	/**
	 * Same five-field serial filter as T1, applied to the selected T2 box row.
	 */
	public void grdT2DetailOnScroll(Map<String, Object> rowData) {
		if (rowData == null) {
			this.gdsT2Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					return false;
				}
			});
		}
		else {
			final String lastFilterVal = (String)rowData.get("BOX_NO") + (String)rowData.get("BRAND_CD") + (String)rowData.get("ITEM_CD") + 
				(String)rowData.get("ITEM_STATE") + (String)rowData.get("ITEM_LOT");
			
			this.gdsT2Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					String filterVal = (String)param.get("BOX_NO") + (String)param.get("BRAND_CD") + (String)param.get("ITEM_CD") + 
						(String)param.get("ITEM_STATE") + (String)param.get("ITEM_LOT");
					
					return lastFilterVal.equals(filterVal);
				}
			});
			this.gdsT2Sub.select(0);
		}
	}	
	
	/**
	 * Allows an edit only if the popup is not in inspection mode, the row's box is complete, its
	 * SERIAL_DIV is "1" and no serial row exists for the same box, brand and item. BOXING_YN and
	 * SERIAL_DIV are read from the edited row, while the serial lookup uses the selected row.
	 */
	public boolean grdT2DetailOnBeforeEditCell(GridCellEditEvent<Map<String, Object>, Object> event) {
		Map<String, Object> rowData = this.gdsT2Detail.getSelectedItem();
		if ("Y".equals(parameters.get("P_INSPECT_YN"))) return false;
		
		if (!"Y".equals(event.getRowValue().get("BOXING_YN"))) return false; //박스완료되지 않은 경우 수정 처리하지 않음
		if (!"1".equals(event.getRowValue().get("SERIAL_DIV"))) return false; //SERIAL_DIV가 1인 상품만 수정 가능
		
		// Matches on three keys only, so a serial for the same box, brand and item blocks the edit
		// whatever its state or lot; searchVal returns -1 when no row matches.
		int searchRowIndex = this.gdsT2Sub.searchVal(OblafenApp.toMap(
			OblafenApp.toEntry("searchKey", new String[]{"BOX_NO", "BRAND_CD", "ITEM_CD"}),
			OblafenApp.toEntry("searchVal", new Object[]{rowData.get("BOX_NO"), rowData.get("BRAND_CD"), rowData.get("ITEM_CD")})
		));
		if (searchRowIndex > -1) return false; //일련번호가 이미 등록된 경우 수정할 수 없음
		
		return true;
	}
	
	/**
	 * Checks a new confirmed quantity and keeps the selected T2 item row in step with it. A
	 * negative value or a total above the item's ENTRY_QTY consumes the event, shows a message and
	 * reopens the same cell for editing. An accepted value writes the summed total back to the
	 * master row and marks the edited row for saving.
	 */
	public void grdT2DetailOnCellChange(GridCellEditEvent<Map<String, Object>, Object> event) {
		Map<String, Object> rowData = event.getRowValue(); int rowIndex = event.getTablePosition().getRow();
		logger.debug("DATA INFO: " + event.getColumnName() + ", " + rowIndex + ", " + rowData.toString());
		
		if ("CONFIRM_QTY".equals(event.getColumnName())) { //검수수량 수정 처리
			int newConfirmQty = OblafenApp.toInt(event.getNewValue());
			if (newConfirmQty < 0) {
				event.consume();
				OblafenApp.error("[" + OblafenApp.toDisplayCombo(rowData.get("ITEM_CD"), rowData.get("ITEM_NM")) + "]의 검수수량이 0보다 작을 수 없습니다.");
				this.gdsT2Detail.edit(rowIndex, event.getTableColumn());
				return;
			}
			
			// The detail grid is filtered to the selected master item, so the selected master row
			// is the item that owns the edited box row.
			int masterRowIndex = this.gdsT2Master.getSelectedIndex(), totEntryQty;
			Map<String, Object> masterRowData = this.gdsT2Master.getRow(masterRowIndex);	
			totEntryQty = OblafenApp.toInt(masterRowData.get("ENTRY_QTY")); //기검수 수량은 제외 처리하지 않음
			
			//동일 상품의 검수수량 합계
			int sumConfirmQty = this.gdsT2Detail.sumVal(OblafenApp.toMap(
				OblafenApp.toEntry("searchKey", new String[]{"BRAND_CD", "ITEM_CD", "ITEM_STATE", "ITEM_LOT"}),
				OblafenApp.toEntry("searchVal", new Object[]{rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), rowData.get("ITEM_STATE"), rowData.get("ITEM_LOT")}),
				OblafenApp.toEntry("sumKey", new String[]{"CONFIRM_QTY"})
			));
			
			if (totEntryQty < sumConfirmQty) {
				event.consume();
				OblafenApp.error("[" + OblafenApp.toDisplayCombo(rowData.get("ITEM_CD"), rowData.get("ITEM_NM")) + "]의 검수수량이 등록수량을 초과했습니다.");
				this.gdsT2Detail.edit(rowIndex, event.getTableColumn());
				return;
			}
			masterRowData.put("CONFIRM_QTY", sumConfirmQty);
			this.gdsT2Master.setRow(masterRowIndex, masterRowData);
		}
		
		// Only rows loaded as "R" are promoted to "U". That mark is what onSave looks for, so a
		// row edited twice is still sent once.
		if ("R".equals(rowData.get("CRUD"))) rowData.put("CRUD", "U");
		// Writes the row back into the dataset so the grid shows the changed values and the new
		// mark.
		this.gdsT2Detail.setRow(rowIndex, rowData);
	}
	
	/**
	 * Builds the serial grid for the selected T2 box row.
	 */
	public void grdT2SubInitialize() {
		this.gdsT2Sub = new GridDataSet(this.grdT2Sub);
		this.gdsT2Sub.columnAddAll(
			GridColumn.forNumberColumn("id", "No", false, 60),
			GridColumn.forTextColumn("ITEM_SERIAL", "일련번호", 100, Pos.CENTER)
		);
		this.gdsT2Sub.autoWidthColumnAddAll("ITEM_SERIAL");
		this.gdsT2Sub.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		this.gdsT2Sub.initialize();
		this.grdT2Sub.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT2SubOnScroll(gdsT2Sub.getSelectedItem());
			}
		});		
		
		this.gdsT2Sub.select(0);
	}
	
	public void grdT2SubOnScroll(Map<String, Object> rowData) {
	}
	
	/**
	 * Builds the read-only T3 box grid. Its selected row's BOXING_YN decides whether T3 detail
	 * quantities may be edited.
	 */
	public void grdT3MasterInitialize() {
		this.gdsT3Master = new GridDataSet(this.grdT3Master);
		this.gdsT3Master.columnAddAll(
			GridColumn.forNumberColumn("id", "No", false, 60),
			GridColumn.forTextColumn("BOX_NO", "박스번호", 80, Pos.CENTER),
			GridColumn.forCheckBoxColumn("BOXING_YN", "박스완료", 70)
		);
		this.gdsT3Master.autoWidthColumnAddAll("BOX_NO");
		this.gdsT3Master.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {				
				return null;
			}
		});
		this.gdsT3Master.initialize();
		this.grdT3Master.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT3MasterOnScroll(gdsT3Master.getSelectedItem());
			}
		});		
	}
	
	/**
	 * Filters T3 detail to the selected box with the same numeric BOX_NO comparison as T1; with no
	 * box selected, every row is hidden.
	 */
	public void grdT3MasterOnScroll(Map<String, Object> rowData) {
		if (rowData == null) {
			this.gdsT3Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					return false;
				}
			});
		}
		else {
			//박스번호는 숫자로 비교
			final int lastFilterVal = OblafenApp.toInt(rowData.get("BOX_NO"));
			
			this.gdsT3Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					return lastFilterVal == OblafenApp.toInt(param.get("BOX_NO"));
				}
			});
			this.gdsT3Detail.select(0);
		}		
	}	
	
	/**
	 * Builds the editable T3 item grid. INSPECT_QTY and OTHER_BOX_QTY are kept in step across
	 * boxes by grdT3DetailOnCellChange.
	 */
	public void grdT3DetailInitialize() {
		this.gdsT3Detail = new GridDataSet(this.grdT3Detail);
		this.gdsT3Detail.columnAddAll(
			GridColumn.forNumberColumn("id", "No", false, 60),
			GridColumn.forTextColumn("ITEM_CD", "상품코드", 100),
			GridColumn.forTextColumn("ITEM_NM", "상품명", 150),
			GridColumn.forTextColumn("ITEM_SPEC", "규격", 80),
			GridColumn.forTextColumn("BRAND_NM", "브랜드명", 100),		
			GridColumn.forNumberColumn("ENTRY_QTY", "등록수량", 80),
			GridColumn.forNumberColumn("INSPECT_QTY", "총검수수량", 80),
			GridColumn.forNumberColumn("OTHER_BOX_QTY", "타박스수량", 90),
			GridColumn.forNumberColumn("CONFIRM_QTY", "검수수량", 80, true)
		);
		this.gdsT3Detail.autoWidthColumnAddAll("BRAND_NM");
		this.gdsT3Detail.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		this.gdsT3Detail.initialize();
		this.grdT3Detail.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT3DetailOnScroll(gdsT3Detail.getSelectedItem());
			}
		});
		
		this.grdT3Detail.addEventHandler(GridCellEditEvent.editStartEvent(), new EventHandler<GridCellEditEvent<Map<String, Object>, Object>>() {
			@Override
			public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
				if (!grdT3DetailOnBeforeEditCell(event)) {event.consume();
			}
		}
		});
		this.grdT3Detail.addEventHandler(GridCellEditEvent.editCommitEvent(), new EventHandler<GridCellEditEvent<Map<String, Object>, Object>>() {
			@Override
			public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
				grdT3DetailOnCellChange(event);
			}
		});
		this.grdT3Detail.setEditable(true);
	}
	
	/**
	 * Same five-field serial filter as the other tabs, applied to the selected T3 item row.
	 */
	public void grdT3DetailOnScroll(Map<String, Object> rowData) {
		if (rowData == null) {
			this.gdsT3Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					return false;
				}
			});
		}
		else {
			final String lastFilterVal = (String)rowData.get("BOX_NO") + (String)rowData.get("BRAND_CD") + (String)rowData.get("ITEM_CD") + 
			(String)rowData.get("ITEM_STATE") + (String)rowData.get("ITEM_LOT");
			
			this.gdsT3Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					String filterVal = (String)param.get("BOX_NO") + (String)param.get("BRAND_CD") + (String)param.get("ITEM_CD") + 
					(String)param.get("ITEM_STATE") + (String)param.get("ITEM_LOT");
					
					return lastFilterVal.equals(filterVal);
				}
			});
			this.gdsT3Sub.select(0);
		}		
	}	
	
	/**
	 * Same rules as the T2 check, but box completion comes from the selected T3 box and SERIAL_DIV
	 * from the selected item row, not from the edited row.
	 */
	public boolean grdT3DetailOnBeforeEditCell(GridCellEditEvent<Map<String, Object>, Object> event) {
		Map<String, Object> rowData = this.gdsT3Detail.getSelectedItem();
		if ("Y".equals(parameters.get("P_INSPECT_YN"))) return false;
		
		if (!"Y".equals(this.gdsT3Master.getSelectedItem().get("BOXING_YN"))) return false; //박스완료되지 않은 경우 수정 처리하지 않음
		
		if (!"1".equals(this.gdsT3Detail.getSelectedItem().get("SERIAL_DIV"))) return false; //SERIAL_DIV가 1인 상품만 수정 가능
		
		int searchRowIndex = this.gdsT3Sub.searchVal(OblafenApp.toMap(
			OblafenApp.toEntry("searchKey", new String[]{"BOX_NO", "BRAND_CD", "ITEM_CD"}),
			OblafenApp.toEntry("searchVal", new Object[]{rowData.get("BOX_NO"), rowData.get("BRAND_CD"), rowData.get("ITEM_CD")})
		));
		if (searchRowIndex > -1) return false; //일련번호가 이미 등록된 경우 수정할 수 없음
		
		return true;
	}
	
	/**
	 * Checks a new confirmed quantity against the row's own ENTRY_QTY, then spreads the change to
	 * every box row of the same item. All of those rows get the new INSPECT_QTY; every row except
	 * the edited one also shifts its OTHER_BOX_QTY by the same difference.
	 */
	public void grdT3DetailOnCellChange(GridCellEditEvent<Map<String, Object>, Object> event) {
		Map<String, Object> rowData = event.getRowValue(); int rowIndex = event.getTablePosition().getRow();
		logger.debug("DATA INFO: " + event.getColumnName() + ", " + rowIndex + ", " + rowData.toString());
		
		if ("CONFIRM_QTY".equals(event.getColumnName())) { //검수수량 수정 처리
			int newConfirmQty = OblafenApp.toInt(event.getNewValue());
			if (newConfirmQty < 0) {
				event.consume(); OblafenApp.error("[" + OblafenApp.toDisplayCombo(rowData.get("ITEM_CD"), rowData.get("ITEM_NM")) + "]의 검수수량이 0보다 작을 수 없습니다."); 
				this.grdT3Detail.edit(rowIndex, event.getTableColumn()); return;
			}
			
			// The limit is the edited row's ENTRY_QTY; the sum below covers the rows that
			// getRow-style lookups reach without the ignoreFiltered flag.
			int totEntryQty = OblafenApp.toInt(rowData.get("ENTRY_QTY")); //기검수 수량은 제외 처리하지 않음
			
			//동일 상품의 검수수량 합계
			int sumConfirmQty = this.gdsT3Detail.sumVal(OblafenApp.toMap(
				OblafenApp.toEntry("searchKey", new String[]{"BRAND_CD", "ITEM_CD", "ITEM_STATE", "ITEM_LOT"}),
				OblafenApp.toEntry("searchVal", new Object[]{rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), rowData.get("ITEM_STATE"), rowData.get("ITEM_LOT")}),
				OblafenApp.toEntry("sumKey", new String[]{"CONFIRM_QTY"})
			));
			
			if (totEntryQty < sumConfirmQty) {
				event.consume();
				OblafenApp.error("[" + OblafenApp.toDisplayCombo(rowData.get("ITEM_CD"), rowData.get("ITEM_NM")) + "]의 검수수량이 등록수량을 초과했습니다.");
				this.grdT3Detail.edit(rowIndex, event.getTableColumn());
				return;
			}
			
			// Example: box 1 changes from 3 to 5, so differQty is 2 and an INSPECT_QTY of 7
			// becomes 9. The item's row in box 2 gets INSPECT_QTY 9, and its OTHER_BOX_QTY goes
			// from 3 to 5.
			int differQty = newConfirmQty - OblafenApp.toInt(event.getOldValue());
			int totInspectQty = OblafenApp.toInt(rowData.get("INSPECT_QTY")) + differQty;
			logger.debug("QTY INFO: old -> " + event.getOldValue() + ", new -> " + event.getNewValue() + ", differ -> " + differQty);

			//필터와 무관하게 동일 상품의 모든 박스 행에 총검수수량/타박스수량 반영
			List<Integer> searchRows = this.gdsT3Detail.searchRows(
				OblafenApp.toMap(OblafenApp.toEntry("searchKey", new String[]{"BRAND_CD", "ITEM_CD", "ITEM_STATE","ITEM_LOT"}),
					OblafenApp.toEntry("searchVal", new Object[]{rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), rowData.get("ITEM_STATE"), rowData.get("ITEM_LOT")}),
					OblafenApp.toEntry("ignoreFiltered", true))
			);

			// Rows are read with getRow(row, true) so that box rows hidden by the current filter
			// are updated too, matching the ignoreFiltered search.
			int searchCount = searchRows.size(), row; Map<String, Object> modifyRowData;
			for (int i=0; i<searchCount; i++) {
				row = searchRows.get(i); modifyRowData = this.gdsT3Detail.getRow(row, true);
				modifyRowData.put("INSPECT_QTY", totInspectQty);
				// The edited row is recognised by its "id" value; it keeps its own OTHER_BOX_QTY,
				// since its change is not in another box.
				if (rowData.get("id").equals(modifyRowData.get("id"))) continue;
				modifyRowData.put("OTHER_BOX_QTY", OblafenApp.toInt(modifyRowData.get("OTHER_BOX_QTY")) + differQty);
			}
		}
				
		// Marks the row "U" for onSave; only the edited row is marked, while the other box rows
		// changed above keep their state.
		if ("R".equals(rowData.get("CRUD"))) rowData.put("CRUD", "U");
		this.gdsT3Detail.setRow(rowIndex, rowData);
	}
	
	/**
	 * Builds the serial grid for the selected T3 item row.
	 */
	public void grdT3SubInitialize() {
		this.gdsT3Sub = new GridDataSet(this.grdT3Sub);
		this.gdsT3Sub.columnAddAll(
			GridColumn.forNumberColumn("id", "No", false, 60),
			GridColumn.forTextColumn("ITEM_SERIAL", "일련번호", 100, Pos.CENTER)
		);
		this.gdsT3Sub.autoWidthColumnAddAll("ITEM_SERIAL");
		this.gdsT3Sub.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		this.gdsT3Sub.initialize();
		this.grdT3Sub.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT3SubOnScroll(gdsT3Sub.getSelectedItem());
			}
		});
				
		this.gdsT3Sub.select(0);
	}			
	public void grdT3SubOnScroll(Map<String, Object> rowData) {
	}
}
