/*
 * Drives a popup showing the scan inspection detail of one outbound order in three tabs: boxes
 * with their products and serial numbers, products with the boxes that hold them, and boxes with
 * editable per-product quantities. From it the user can delete or merge boxes, save edited
 * quantities, and print waybill labels or a statement. Everything keys off the parameter map
 * copied in onShown. That method fills the header labels, caches carrier and waybill fields, sets
 * button visibility and enablement from the policy and inspect flags, and then calls onInquiry,
 * which fills nine grid data sets through nine queries. Each master grid's scroll handler sets a
 * filter on its detail set, and each detail handler filters its sub set, so the rows shown lower
 * down follow the selection above. Cell edits in the second and third tabs are checked against the
 * registered quantity and mark rows "U", onSave posts only those rows, and each successful write
 * reruns onInquiry.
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
 * SCAN_LOF03011P0
 * 스캔패널검수상세 팝업
 *
 */
public class SCAN_LOF03011P0Controller extends OblafenControllerSupport {

	private static final Logger logger = LoggerFactory.getLogger(SCAN_LOF03011P0Controller.class);
	
	// -----------------------------------------------------------------------------------------------------------------
	// -- Component : Variables
	// -----------------------------------------------------------------------------------------------------------------
	@FXML
	private AnchorPane acpRoot;
	
	@FXML
	private Label lblBuDate;
	
	@FXML
	private Label lblBuNo;
	
	@FXML
	private Label lblOutboundDate;
	
	@FXML
	private Label lblOutboundNo;
	
	@FXML
	private Label lblOrdererNm;
	
	@FXML
	private Label lblShipperNm;
	
	@FXML
	private Label lblRemark1;
	
	@FXML
	private TabPane tabMaster;
	
	@FXML
	private Tab tsT1;
	
	@FXML
	private TableView<Map<String, Object>> grdT1Master;
	
	/**
	 * Wraps grdT1Master for row data, selection, searching and filtering. It is created in
	 * grdT1MasterInitialize, so initializeControls must have run before onClear, onInquiry or any
	 * handler touches a gds field, or they would see null.
	 */
	private GridDataSet gdsT1Master;
	
	@FXML
	private TableView<Map<String, Object>> grdT1Detail;
	
	private GridDataSet gdsT1Detail;
	
	@FXML
	private TableView<Map<String, Object>> grdT1Sub;
	
	private GridDataSet gdsT1Sub;
	
	@FXML
	private Tab tsT2;
	
	@FXML
	private TableView<Map<String, Object>> grdT2Master;
	
	private GridDataSet gdsT2Master;
	
	@FXML
	private TableView<Map<String, Object>> grdT2Detail;
	
	private GridDataSet gdsT2Detail;
	
	@FXML
	private TableView<Map<String, Object>> grdT2Sub;
	
	private GridDataSet gdsT2Sub;
	
	@FXML
	private Button btnT2Save;
	
	@FXML
	private Tab tsT3;
	
	@FXML
	private TableView<Map<String, Object>> grdT3Master;
	
	private GridDataSet gdsT3Master;
	
	@FXML
	private TableView<Map<String, Object>> grdT3Detail;
	
	private GridDataSet gdsT3Detail;
	
	@FXML
	private TableView<Map<String, Object>> grdT3Sub;
	
	private GridDataSet gdsT3Sub;
	
	@FXML
	private Button btnT3Save;
	
	@FXML
	private Button btnBoxDelete;
	
	@FXML
	private Button btnBoxMerge;
	
	@FXML
	private Button btnPrintWBLabel;
	
	@FXML
	private Button btnPrintLOSpec;
	
	@FXML
	private Button btnCancel;
	
	/**
	 * Cached from P_CAR_DIV_ATTR01_CD in onShown. In onPrintWBLabel, "2" prints the label report
	 * chosen by lastHdcDiv, "3" prints the carrier waybill chosen by lastWbFormDiv, and any other
	 * value prints nothing.
	 */
	private String lastCarDivAttr01Cd = null;
	/**
	 * "1910" selects printWB03Label and "1920" selects printWB04Label. When OblafenApp.isNull
	 * reports this or lastShipRcpNo as empty, the carrier branch stops before printing.
	 */
	private String lastWbFormDiv = null;
	/**
	 * C1 or C2 picks report LABEL_LOF06 and printWB01Label; B1 or B2 picks report LABEL_LOF04 and
	 * printWB02Label.
	 */
	private String lastHdcDiv = null;
	/**
	 * The only value handed to the carrier waybill print, under the key P_SHIP_RCP_NO.
	 */
	private String lastShipRcpNo = null;
	
	/** 호출 시 전달된 parameters */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	
	// -----------------------------------------------------------------------------------------------------------------
	// -- Override : 기본동작
	// -----------------------------------------------------------------------------------------------------------------
	/** on initialize */
	@Override
	public void onInitialize(FXMLLoader loader, Parent root) throws Exception {
		// No controls are built here. Grid set-up and button handlers live in initializeControls.
		super.onInitialize(loader, root);
	}

	/** on shown */
	public void onShown(ChildWindowEvent event) {
		logger.debug(logger.getName() + " shown...");
		
		// Controller 실행 시 전달된 argument 처리
		Object[] args = this.getArguments();
		
		// Without arguments the parameter map keeps its earlier contents, no query runs and the
		// grids keep whatever they held; only the focus call at the end still happens.
		if(args != null){
			// argument가 있는 경우 parameter-map에 저장
			parameters.clear();
			// args[0] must be a Map, otherwise the cast fails with ClassCastException. Its entries
			// are copied into this popup's own map, so adding or removing keys in the caller's map
			// later does not change what this popup sees.
			parameters.putAll( (Map<String, Object>) args[0] );
			
			// Each header value is written to its label through OblafenApp.setValue; a key missing
			// from the map gives a null value.
			OblafenApp.setValue( lblBuDate, parameters.get("P_BU_DATE") );
			OblafenApp.setValue( lblBuNo, parameters.get("P_BU_NO") );
			OblafenApp.setValue( lblOutboundDate, parameters.get("P_OUTBOUND_DATE") );
			OblafenApp.setValue( lblOutboundNo, parameters.get("P_OUTBOUND_NO") );
			OblafenApp.setValue( lblOrdererNm, parameters.get("P_ORDERER_NM") );
			OblafenApp.setValue( lblShipperNm, parameters.get("P_SHIPER_NM") );
			OblafenApp.setValue( lblRemark1, parameters.get("P_REMARK1") );
			
			// These casts need String values. A non-String under any of these keys throws
			// ClassCastException here, before onInquiry can run.
			lastCarDivAttr01Cd = (String) parameters.get("P_CAR_DIV_ATTR01_CD");
			lastWbFormDiv = (String) parameters.get("P_WB_FORM_DIV");
			lastHdcDiv = (String) parameters.get("P_HDC_DIV");
			lastShipRcpNo = (String) parameters.get("P_SHIP_RCP_NO");
			
			// 정책사항 적용부분 - 출력 관련
			if( ! "Y".equals( parameters.get( "P_POLICY_LO630" ) ) ){
				// LO630 정책이 아닌 경우 출력 버튼들을 숨긴다.
				btnPrintWBLabel.setVisible(false);
				// The statement button is hidden here too, so with LO630 off it stays hidden
				// whatever LO460 says.
				btnPrintLOSpec.setVisible(false);
			}
			
			// Any value other than "Y", including a missing key, counts as off. Combined with the
			// check above, the statement button is visible only when both P_POLICY_LO630 and
			// P_POLICY_LO460 are "Y".
			if( ! "Y".equals( parameters.get( "P_POLICY_LO460" ) ) ){
				// LO460 정책이 아닌 경우 거래명세서 출력 버튼을 숨긴다.
				btnPrintLOSpec.setVisible(false);
			}

			// 검수 모드인 경우 일부 컨트롤을 비활성화시킨다.
			if( "Y".equals( parameters.get( "P_INSPECT_YN" ) )){
				// 박스삭제, 박스병합, 저장 들을 비활성화시킨다.
				btnBoxDelete.setDisable(true);
				// Disabling only blocks the buttons. onBoxDelete, onBoxMerge and onSave each
				// repeat the P_INSPECT_YN check and return early, so calling them directly is
				// blocked as well.
				btnBoxMerge.setDisable(true);
				
				btnT2Save.setDisable(true);
				btnT3Save.setDisable(true);
				
			} else {
				// 검수 모드가 아닌 경우 거래명세서 출력을 비활성화시킨다.
				btnPrintLOSpec.setDisable(true);
			}
			
			// Runs last so the queries see the parameters just stored; its results fill all nine
			// data sets.
			this.onInquiry();
		}
		
		// grdT1Master is the box grid of the first tab, which is the tab shown first.
		OblafenApp.setFocus(grdT1Master);
	}

	/** on closeRequest */
	@Override
	public void onCloseRequest(ChildWindowEvent event) {
		logger.debug(logger.getName() + " close request...");
	}

	/** on close */
	public void onClose(ChildWindowEvent event) {
	}

	// -----------------------------------------------------------------------------------------------------------------
	// -- Component : Initialize
	// -----------------------------------------------------------------------------------------------------------------
	/** initialize for controls */
	public void initializeControls() {
		logger.debug(logger.getName() + " initialize...");
		
		// 버튼 객체들에 대한 이벤트 초기화 처리
		btnCancel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Closes this popup through the framework by its program id, whatever has been
				// edited; edits not yet saved are not sent.
				OblafenApp.closeProgram( getProgramId() );
			}
		});
		
		btnBoxDelete.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				onBoxDelete();
				// Consuming stops the action event from reaching any further handlers once the
				// work is done.
				event.consume();
			}
		});
		
		btnBoxMerge.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				onBoxMerge();
				event.consume();
			}
		});

		btnPrintWBLabel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				onPrintWBLabel();
				event.consume();
			}
		});
		
		btnPrintLOSpec.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				onPrintLOSpec();
				event.consume();
			}
		});
		
		btnT2Save.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// 1 selects the second tab's box-per-product rows (gdsT2Detail), and 2 selects the
				// third tab's product-per-box rows (gdsT3Detail).
				onSave( 1 );
				event.consume();
			}
		});
		
		btnT3Save.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				onSave( 2 );
				event.consume();
			}
		});

		// Each initializer assigns its GridDataSet field and installs its handlers. The scroll
		// handlers of master and detail grids refer to the data set one level down, which the
		// following call assigns.
		grdT1MasterInitialize();	// 박스 그리드
		grdT1DetailInitialize();	// 상품 그리드
		grdT1SubInitialize();		// 일련번호 그리드
		
		grdT2MasterInitialize();	// 상품 그리드
		grdT2DetailInitialize();	// 박스 그리드
		grdT2SubInitialize();		// 일련번호 그리드
		
		grdT3MasterInitialize();	// 박스 그리드
		grdT3DetailInitialize();	// 상품 그리드
		grdT3SubInitialize();		// 일련번호 그리드
	}

	/** on clear */
	public void onClear(int clearType) {
		// Empties all nine sets; clearType is not read.
		gdsT1Master.clear();
		gdsT1Detail.clear();
		gdsT1Sub.clear();
		
		gdsT2Master.clear();
		gdsT2Detail.clear();
		gdsT2Sub.clear();
		
		gdsT3Master.clear();
		gdsT3Detail.clear();
		gdsT3Sub.clear();
	}
	
	/** on inquiry */
	public void onInquiry() {
		// Clears before loading, so the rows loaded here are not added after rows from an earlier
		// load, for example one made before a save, delete or merge.
		this.onClear();
		
		// 1. 박스별 상품, 일련번호 조회
		// -- 1.1. 조회조건 셋팅
		String centerCd = (String) parameters.get("P_CENTER_CD");
		// The same four key values drive all nine queries and are sent as they are, null included.
		String buCd = (String) parameters.get("P_BU_CD");
		String outboundDate = (String) parameters.get("P_OUTBOUND_DATE");
		String outboundNo = (String) parameters.get("P_OUTBOUND_NO");
		
		// Each request names a server-side query id plus its parameters. All nine requests go to
		// the same getDataSet.do endpoint and differ only in the query id.
		HttpEntity requestParams = OblafenApp.toRequestParams(
				OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_P1_T1_MASTER")
				, OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
						OblafenApp.toEntry("P_CENTER_CD", centerCd)
						, OblafenApp.toEntry("P_BU_CD", buCd)
						, OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
						, OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
				))
		);
		
		// -- 1.2. 서비스 호출
		ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", requestParams);
		
		// -- 1.3. 결과반영
		if (resultVo.getResultCd() != 0) {
			// 에러처리
			OblafenApp.error(resultVo);
			// A non-zero result code shows the error and stops. Data sets filled by earlier steps
			// keep their rows, and later ones stay as the clear call left them.
			return;
		}
		
		List<Map<String, Object>> resultSet = resultVo.getResultSet();
		
		// A null or empty result set leaves the data set empty instead of failing.
		if (resultSet != null && resultSet.size() > 0) {
			gdsT1Master.addAll(resultSet);
		}
		
		// -- 1.4. 조회조건 셋팅
		requestParams = OblafenApp.toRequestParams(
				OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_P1_T1_DETAIL")
				, OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
						OblafenApp.toEntry("P_CENTER_CD", centerCd)
						, OblafenApp.toEntry("P_BU_CD", buCd)
						, OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
						, OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
				))
		);
		
		// -- 1.5. 서비스 호출
		resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", requestParams);
		
		// -- 1.6. 결과반영
		if (resultVo.getResultCd() != 0) {
			// 에러처리
			OblafenApp.error(resultVo);
			return;
		}
		
		resultSet = resultVo.getResultSet();
		
		if (resultSet != null && resultSet.size() > 0) {
			gdsT1Detail.addAll(resultSet);
		}
		
		// -- 1.7. 조회조건 셋팅
		requestParams = OblafenApp.toRequestParams(
				OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_P1_T1_SUB")
				, OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
						OblafenApp.toEntry("P_CENTER_CD", centerCd)
						, OblafenApp.toEntry("P_BU_CD", buCd)
						, OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
						, OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
				))
		);
		
		// -- 1.8. 서비스 호출
		resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", requestParams);
		
		// -- 1.9. 결과반영
		if (resultVo.getResultCd() != 0) {
			// 에러처리
			OblafenApp.error(resultVo);
			return;
		}
		
		resultSet = resultVo.getResultSet();
		
		if (resultSet != null && resultSet.size() > 0) {
			gdsT1Sub.addAll(resultSet);
		}
		
		// The detail and sub sets hold every row of the order. Which of them show is decided by
		// the filters that grdT1MasterOnScroll and grdT1DetailOnScroll build from the selected
		// row; this line selects the first box.
		gdsT1Master.select(0);
		
		
		// 2. 상품별 박스 검수정보 조회
		// -- 2.1. 조회조건 셋팅 - Master
		requestParams = OblafenApp.toRequestParams(
				OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_P1_T2_MASTER")
				, OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
						OblafenApp.toEntry("P_CENTER_CD", centerCd)
						, OblafenApp.toEntry("P_BU_CD", buCd)
						, OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
						, OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
				))
		);

		// -- 2.2. 서비스 호출
		resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", requestParams);

		// -- 2.3. 결과반영
		if (resultVo.getResultCd() != 0) {
			// 에러처리
			OblafenApp.error(resultVo);
			return;
		}
		
		resultSet = resultVo.getResultSet();
		
		if (resultSet != null && resultSet.size() > 0) {
			gdsT2Master.addAll(resultSet);
		}
		
		// -- 2.4. 조회조건 셋팅 - Detail
		requestParams = OblafenApp.toRequestParams(
				OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_P1_T2_DETAIL")
				, OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
						OblafenApp.toEntry("P_CENTER_CD", centerCd)
						, OblafenApp.toEntry("P_BU_CD", buCd)
						, OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
						, OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
				))
		);
		
		// -- 2.5. 서비스 호출
		resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", requestParams);
		
		// -- 2.6. 결과반영
		if (resultVo.getResultCd() != 0) {
			// 에러처리
			OblafenApp.error(resultVo);
			return;
		}
		
		resultSet = resultVo.getResultSet();
		
		if (resultSet != null && resultSet.size() > 0) {
			gdsT2Detail.addAll(resultSet);
		}
		
		// -- 2.7. 조회조건 셋팅 - Sub
		requestParams = OblafenApp.toRequestParams(
				OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_P1_T2_SUB")
				, OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
						OblafenApp.toEntry("P_CENTER_CD", centerCd)
						, OblafenApp.toEntry("P_BU_CD", buCd)
						, OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
						, OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
				))
		);
		
		// -- 2.8. 서비스 호출
		resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", requestParams);
		
		// -- 2.9. 결과반영
		if (resultVo.getResultCd() != 0) {
			// 에러처리
			OblafenApp.error(resultVo);
			return;
		}
		
		resultSet = resultVo.getResultSet();
		
		if (resultSet != null && resultSet.size() > 0) {
			gdsT2Sub.addAll(resultSet);
		}
		
		// The second tab is product-first: the product grid's selection filters the box grid by
		// brand, item, state and lot.
		gdsT2Master.select(0);

		
		// 3. 박스별 검수상품 검수정보 조회
		// -- 3.1. 조회조건 셋팅 - Master
		requestParams = OblafenApp.toRequestParams(
				OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_P1_T3_MASTER")
				, OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
						OblafenApp.toEntry("P_CENTER_CD", centerCd)
						, OblafenApp.toEntry("P_BU_CD", buCd)
						, OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
						, OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
				))
		);
		
		// -- 3.2. 서비스 호출
		resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", requestParams);
		
		// -- 3.3. 결과반영
		if (resultVo.getResultCd() != 0) {
			// 에러처리
			OblafenApp.error(resultVo);
			return;
		}
		
		resultSet = resultVo.getResultSet();
		
		if (resultSet != null && resultSet.size() > 0) {
			gdsT3Master.addAll(resultSet);
		}
		
		// -- 3.4. 조회조건 셋팅 - Detail
		requestParams = OblafenApp.toRequestParams(
				OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_P1_T3_DETAIL")
				, OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
						OblafenApp.toEntry("P_CENTER_CD", centerCd)
						, OblafenApp.toEntry("P_BU_CD", buCd)
						, OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
						, OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
				))
		);
		
		// -- 3.5. 서비스 호출
		resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", requestParams);
		
		// -- 3.6. 결과반영
		if (resultVo.getResultCd() != 0) {
			// 에러처리
			OblafenApp.error(resultVo);
			return;
		}
		
		resultSet = resultVo.getResultSet();
		
		if (resultSet != null && resultSet.size() > 0) {
			gdsT3Detail.addAll(resultSet);
		}
		
		// -- 3.7. 조회조건 셋팅 - Sub
		requestParams = OblafenApp.toRequestParams(
				OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_P1_T3_SUB")
				, OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
						OblafenApp.toEntry("P_CENTER_CD", centerCd)
						, OblafenApp.toEntry("P_BU_CD", buCd)
						, OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
						, OblafenApp.toEntry("P_OUTBOUND_NO", outboundNo)
				))
		);
		
		// -- 3.8. 서비스 호출
		resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", requestParams);
		
		// -- 3.9. 결과반영
		if (resultVo.getResultCd() != 0) {
			// 에러처리
			OblafenApp.error(resultVo);
			return;
		}
		
		resultSet = resultVo.getResultSet();
		
		if (resultSet != null && resultSet.size() > 0) {
			gdsT3Sub.addAll(resultSet);
		}
		
		// The third tab is box-first again, like the first, but its product rows carry editable
		// quantities that feed onSave(2).
		gdsT3Master.select(0);
	}

	/** on save */
	public void onSave(int saveType) {
		// 검수 모드인 경우 처리하지 않는다.
		if( "Y".equals(parameters.get( "P_INSPECT_YN" ))) return;
		
		// 권한이 정상적이지 않은 경우는 저장 하지 않는다.
		if("N".equals(OblafenApp.getProgramInfo((String) parameters.get("P_PROGRAM_ID"), "EXE_LEVEL1"))){
			// Only the value "N" blocks. A null or any other value from getProgramInfo lets the
			// save go on.
			OblafenApp.error("해당 프로그램의 저장권한이 없습니다.");
			return;
		}
		
		GridDataSet targetGDS;
		
		// Any other saveType returns silently; the two save buttons only ever pass 1 or 2.
		if( saveType == 1 ){
			// 두번째 탭의 박스별 검수수량
			targetGDS = gdsT2Detail;
		} else if( saveType == 2 ){
			// 세번째 탭의 상품별 검수수량
			targetGDS = gdsT3Detail;
		} else {
			// 잘못된 저장 요청
			return;
		}
		
		int rowCount = targetGDS.getRowCount();
		
		if( rowCount == 0 ){
			// 저장할 대상이 없는경우는 처리하지 않는다.
			return;
		}
		
		// Collects one entry per row whose CRUD is "U", as set by the cell-change handlers when an
		// "R" row is edited. Untouched rows are left out.
		List<Map<String, Object>> saveSet = new ArrayList<>();
		Map<String, Object> rowData;
		Map<String, Object> saveData;
		
		for(int row = 0; row < rowCount; row++){
			rowData = targetGDS.getRow( row );
			
			// Rows whose CRUD is "R", or any value other than "U", are skipped.
			if("U".equals(rowData.get("CRUD"))){
				// 수정대상에 대해서 항목을 셋팅한다.
				saveData = new HashMap<>();
				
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
				// Each detail entry carries save type "P"; the request as a whole carries "T2"
				// below, whichever tab is being saved.
				saveData.put("P_SAVE_TYPE", "P");
				
				saveSet.add(saveData);
			}
		}
		
		// 수정된대상이 존재하지 않는 경우 처리하지 않는다.
		if( saveSet.size() == 0 ){
			// Reached when no row is marked "U". A row edited and then set back to its loaded
			// value keeps its "U" mark, so it is still sent.
			OblafenApp.error("수정 후 저장 처리하십시오.");
			return;
		}
		
		// P_DS_MASTER carries empty key values plus the user id. The rows to update travel in
		// P_DS_DETAIL with their own keys, and P_COMPLETE_YN is "N".
		HttpEntity requestParams = OblafenApp.toRequestParams(
				OblafenApp.toEntry("P_DS_MASTER", OblafenApp.toMap(
						OblafenApp.toEntry("P_CENTER_CD", "")
						, OblafenApp.toEntry("P_BU_CD", "")
						, OblafenApp.toEntry("P_OUTBOUND_DATE", "")
						, OblafenApp.toEntry("P_OUTBOUND_NO", "")
						, OblafenApp.toEntry("P_BOX_NO", "")
						, OblafenApp.toEntry("P_CARRIER_CD", "")
						, OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
				))
				, OblafenApp.toEntry("P_DS_DETAIL", saveSet)
				, OblafenApp.toEntry("P_COMPLETE_YN", "N")
				, OblafenApp.toEntry("P_ORDER_TYPE", parameters.get("P_ORDER_TYPE"))
				, OblafenApp.toEntry("P_SAVE_TYPE", "T2")
		);
		
		ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/callLOScanPopBoxSave.do", requestParams);
		
		if (resultVo.getResultCd() != 0) {
			// 에러처리
			OblafenApp.error(resultVo);
			return;
		}
		
		// On success a notice is shown first, and then onInquiry replaces every grid's rows with
		// freshly loaded ones.
		OblafenApp.error("정상 저장 처리되었습니다.");
		
		// 저장 후 항상 재조회 처리를 수행한다.
		this.onInquiry();
	}
	
	/** on boxDelete */
	public void onBoxDelete() {
		// 검수 모드인 경우 처리하지 않는다.
		if( "Y".equals(parameters.get( "P_INSPECT_YN" ))) return;
		
		// An empty box grid returns without any message, before the permission check.
		int rowCount = gdsT1Master.getRowCount();
		
		if(rowCount == 0){
			// 선택할 행이 없는 경우 처리하지 않는다.
			return;
		}
		
		// 권한이 정상적이지 않은 경우는 처리하지 않는다.
		if("N".equals(OblafenApp.getProgramInfo((String) parameters.get("P_PROGRAM_ID"), "EXE_LEVEL2"))){
			OblafenApp.error("해당 프로그램의 삭제권한이 없습니다.");
			return;
		}
		
		// searchRows returns the indexes of rows whose CHECK_YN is "Y", that is, the boxes ticked
		// in the first tab's select column.
		List<Integer> checkedRows = gdsT1Master.searchRows( OblafenApp.toMap(
				OblafenApp.toEntry("searchKey", new String[] {"CHECK_YN"})
				, OblafenApp.toEntry("searchVal", new Object[] {"Y"})
		));
		
		// rowCount is reused here to hold the number of ticked boxes.
		rowCount = checkedRows.size();
		
		if(rowCount == 0){
			// 삭제 처리할 대상이 선택되어 있지 않은 경우는 처리하지 않는다.
			OblafenApp.error("삭제 처리할 박스를 선택하십시오.");
			return;
		}
		
		// 사용자 확인용 메시지 처리
		if(OblafenApp.confirm("선택한 박스를 삭제 처리하시겠습니까?") != ButtonType.YES) return;
		
		int i;
		Map<String, Object> rowData;
		List<Map<String, Object>> saveSet = new ArrayList<>();
		
		for(i = 0; i < rowCount; i ++){
			// The indexes come from searchRows on the same data set, and getRow turns each one
			// back into its row map.
			rowData = gdsT1Master.getRow(checkedRows.get(i));

			Map<String, Object> saveData = new HashMap<>();
				
			saveData.put("P_CENTER_CD", rowData.get("CENTER_CD"));
			saveData.put("P_BU_CD", rowData.get("BU_CD"));
			saveData.put("P_OUTBOUND_DATE", rowData.get("OUTBOUND_DATE"));
			saveData.put("P_OUTBOUND_NO", rowData.get("OUTBOUND_NO"));
			saveData.put("P_BOX_NO", rowData.get("BOX_NO"));
			
			saveSet.add(saveData);
		}
		
		// One request deletes all ticked boxes. Each entry holds only the four order keys and the
		// box number, and the user id is sent once for the whole request.
		HttpEntity requestParams = OblafenApp.toRequestParams(
				OblafenApp.toEntry("P_DS_MASTER", saveSet)
				, OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
		);
		
		// On success no message is shown; onInquiry reloads so the deleted boxes disappear from
		// all three tabs.
		ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/callLOScanBoxDelete.do", requestParams);
		
		if (resultVo.getResultCd() != 0) {
			// 에러처리
			OblafenApp.error(resultVo);
			return;
		}
		
		// 정상 처리 되었다면 메시지는 별도로 표시하지 않고 재조회 처리를 수행한다.
		this.onInquiry();
	}

	/** on boxMerge */
	public void onBoxMerge() {
		// 검수 모드인 경우 처리하지 않는다.
		if( "Y".equals(parameters.get( "P_INSPECT_YN" ))) return;
		
		int rowCount = gdsT1Master.getRowCount();
		
		if(rowCount == 0){
			// 선택할 행이 없는 경우 처리하지 않는다.
			return;
		}
		
		// 권한이 정상적이지 않은 경우는 처리하지 않는다.
		if("N".equals(OblafenApp.getProgramInfo((String) parameters.get("P_PROGRAM_ID"), "EXE_LEVEL1"))){
			OblafenApp.error("해당 프로그램의 저장권한이 없습니다.");
			return;
		}
		
		// Same CHECK_YN search as box delete, but the merge needs exactly two ticked rows and is
		// checked with the save permission level.
		List<Integer> checkedRows = gdsT1Master.searchRows( OblafenApp.toMap(
				OblafenApp.toEntry("searchKey", new String[] {"CHECK_YN"})
				, OblafenApp.toEntry("searchVal", new Object[] {"Y"})
		));
		
		rowCount = checkedRows.size();
		
		// Example: one ticked box, or three, both give this message and stop.
		if(rowCount != 2){
			// 병합은 정확히 2개의 row가 선택되어야 한다.
			OblafenApp.error("병합 처리할 2개의 박스번호를 선택하십시오.");
			return;
		}
		
		// The order of the two rows does not matter, since the lower box number is chosen below.
		Map<String, Object> rowData1 = gdsT1Master.getRow(checkedRows.get(0));
		Map<String, Object> rowData2 = gdsT1Master.getRow(checkedRows.get(1));
		
		// '박스완료' 체크가 양쪽에 모두 체크되어있는 경우만 머지 수행
		if("Y".equals(rowData1.get("BOXING_YN")) && "Y".equals(rowData2.get("BOXING_YN"))){

			// 사용자 확인용 메시지 처리
			if(OblafenApp.confirm("선택한 박스를 병합 처리하시겠습니까?") != ButtonType.YES) return;
			
			int boxNoTo, boxNoFrom;
			
			// 박스번호가 낮은것으로 박스번호를 통합하도록 한다.
			int boxNo1 = OblafenApp.toInt( rowData1.get("BOX_NO") );
			int boxNo2 = OblafenApp.toInt( rowData2.get("BOX_NO") );
			
			// Example: boxes 7 and 3 give boxNoTo 3 and boxNoFrom 7. Equal numbers fall to the
			// else branch and give the same value for both.
			if(boxNo1 > boxNo2){
				boxNoTo = boxNo2;
				boxNoFrom = boxNo1;
			} else {
				boxNoTo = boxNo1;
				boxNoFrom = boxNo2;
			}
			
			// The order keys come from the first ticked row only; both rows come from the same
			// order, since onInquiry loads by the popup's order keys.
			HttpEntity requestParams = OblafenApp.toRequestParams(
					OblafenApp.toEntry("P_CENTER_CD", rowData1.get("CENTER_CD"))
					, OblafenApp.toEntry("P_BU_CD", rowData1.get("BU_CD"))
					, OblafenApp.toEntry("P_OUTBOUND_DATE", rowData1.get("OUTBOUND_DATE"))
					, OblafenApp.toEntry("P_OUTBOUND_NO", rowData1.get("OUTBOUND_NO"))
					, OblafenApp.toEntry("P_BOX_NO_TO", boxNoTo)
					, OblafenApp.toEntry("P_BOX_NO_FROM", boxNoFrom)
					, OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
			);
			
			ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/callLOScanBoxMerge.do", requestParams);
			
			if (resultVo.getResultCd() != 0) {
				// 에러처리
				OblafenApp.error(resultVo);
				return;
			}
			
			// 정상 처리 되었다면 메시지는 별도로 표시하지 않고 재조회 처리를 수행한다.
			this.onInquiry();
			
		} else {
			OblafenApp.error("박스완료되지 않은 박스는 병합 처리할 수 없습니다.");
		}
	}
	
	/** on printWBLabel */
	public void onPrintWBLabel() {
		// 정책처리가 필요한 경우가 아닌경우는 진행하지 않는다.
		if( ! "Y".equals( parameters.get( "P_POLICY_LO630" ) ) ) return;
		
		// Each entry has the form "BU_CD;OUTBOUND_DATE;OUTBOUND_NO;BOX_NO", and the count-update
		// loop below splits it back on ";".
		List<String> printSet = new ArrayList<>();
		
		// Which boxes are printed depends on the open tab: index 0 is the first tab, 1 the second,
		// and any other index the third.
		int tabIndex = tabMaster.getSelectionModel().getSelectedIndex();
		
		if( tabIndex == 0 ){
			// 첫번째 탭인 경우 체크된 박스완료 박스를 대상으로 처리
			List<Integer> checkedRows = gdsT1Master.searchRows( OblafenApp.toMap(
					OblafenApp.toEntry("searchKey", new String[] {"CHECK_YN", "BOXING_YN"})
					, OblafenApp.toEntry("searchVal", new Object[] {"Y", "Y"})
			));
			
			Map<String, Object> rowData;
			// Both CHECK_YN and BOXING_YN must be "Y"; ticked boxes that are not yet complete are
			// skipped without notice.
			for(int i : checkedRows){
				rowData = gdsT1Master.getRow( i );
				
				printSet.add( rowData.get("BU_CD") + ";" + rowData.get("OUTBOUND_DATE") + ";" + rowData.get("OUTBOUND_NO") + ";" + rowData.get("BOX_NO") );
			}
			
		} else if( tabIndex == 1 ){
			// 두번째 탭인 경우 선택된 한건만 처리
			Map<String, Object> rowData = gdsT2Detail.getSelectedItem();
			
			// In the second tab the selected box row of the current product comes from
			// gdsT2Detail; no selection, or a box not yet complete, adds nothing.
			if( rowData != null && "Y".equals(rowData.get("BOXING_YN")) ){
				// 단건으로 처리
				printSet.add( rowData.get("BU_CD") + ";" + rowData.get("OUTBOUND_DATE") + ";" + rowData.get("OUTBOUND_NO") + ";" + rowData.get("BOX_NO") );
			}
			
		} else {
			// 세번째 탭인 경우 선택된 한건만 처리
			Map<String, Object> rowData = gdsT3Master.getSelectedItem();
			
			if( rowData != null && "Y".equals(rowData.get("BOXING_YN")) ){
				// 단건으로 처리
				printSet.add( rowData.get("BU_CD") + ";" + rowData.get("OUTBOUND_DATE") + ";" + rowData.get("OUTBOUND_NO") + ";" + rowData.get("BOX_NO") );
			}
		}
		
		// Example: in the first tab, two ticked boxes of which one is complete give one entry; if
		// neither is complete, this message is shown.
		if( printSet.size() == 0 ){
			// 인쇄 처리할 내용이 없는 경우 처리하지 않는다.
			OblafenApp.error("택배송장 출력 가능한 박스번호[박스완료된 박스번호]를 선택하십시오.");
			return;
		}
		
		// 인쇄 처리
		OblafenApp.showTitleBarMessage("출력 중 입니다...");
		
		// Read into locals because the runnables below capture them, so they must stay effectively
		// final.
		String centerCd = (String) parameters.get("P_CENTER_CD");
		String buCd = (String) parameters.get("P_BU_CD");
		String policyLO450 =  (String) parameters.get("P_POLICY_LO450");
		
		if( "2".equals( lastCarDivAttr01Cd ) ){
			// delayRunSafe runs the printing later, with the hide-message callback as its second
			// argument. The runnable reads printSet and the cached last fields as they are at the
			// moment it runs.
			OblafenApp.delayRunSafe( new Runnable() {
				@Override
				public void run() {
					String reportCd = null;
					Map<String, Object> reportInfo;
					Map<String, Object> printParams;
					
					// reportCd stays null for any lastHdcDiv outside these four codes.
					if( "C1".equals( lastHdcDiv ) || "C2".equals( lastHdcDiv ) ){
						reportCd = "LABEL_LOF06";
					} else if( "B1".equals( lastHdcDiv ) || "B2".equals( lastHdcDiv ) ){
						reportCd = "LABEL_LOF04";
					}
					
					// Report 정보가 존재하는 경우만 처리한다.
					reportInfo = (Map<String, Object>) ((Map<String, Object>) parameters.get("P_REPORT_INFO")).get(reportCd);

					// Report details are looked up by code in the P_REPORT_INFO map passed in the
					// arguments. A missing entry shows this message and prints nothing.
					if(reportInfo == null){
						OblafenApp.error("택배송장 출력을 위한 레포트 정보가 존재하지 않습니다.\n\nWMS에서 출력 레포트 정보를 설정하십시오.");
						return;
					}
					
					// 레포트 출력을 위한 파라메터 등을 구성한다.
					printParams = new HashMap<String, Object>();
					
					// The report file, title, query id and internal-query flag all come from the
					// stored report details. Only center, business unit and the LO450 policy go in
					// as query parameters.
					printParams.put("P_REPORT_FILE", reportInfo.get("REPORT_DOC_URL")); // 리포트 파일
					printParams.put("P_REPORT_TITLE_NM", reportInfo.get("REPORT_TITLE_NM")); // 리포트 타이틀표시용 이름
					printParams.put("P_QUERY_ID", reportInfo.get("REPORT_QUERY_ID")); // Report Query ID
					printParams.put("P_QUERY_PARAMS", OblafenApp.toMap(
							OblafenApp.toEntry("P_CENTER_CD", centerCd)
							, OblafenApp.toEntry("P_BU_CD", buCd)
							, OblafenApp.toEntry("P_POLICY_LO450", policyLO450)
					));
					printParams.put("P_INTERNAL_QUERY_YN", reportInfo.get("INTERNAL_QUERY_YN")); // 리포트용 쿼리수행방식
					
					// Example: boxes 1 and 2 of one order give "BU;DATE;NO;1,BU;DATE;NO;2", with
					// each part holding that row's field value.
					printParams.put("P_CHECKED_VALUE", String.join(",", printSet));
					
					// A false return from the print manager stops here, so print counts are
					// updated only after the label print succeeded.
					if( ( "C1".equals( lastHdcDiv ) || "C2".equals( lastHdcDiv ) ) && ! PrintManager.getInstance().printWB01Label(printParams) ){
						// 출력 실패 시 이후 처리를 하지 않는다.
						return;
					}
					
					if( ( "B1".equals( lastHdcDiv ) || "B2".equals( lastHdcDiv ) ) && ! PrintManager.getInstance().printWB02Label(printParams) ){
						// 출력 실패 시 이후 처리를 하지 않는다.
						return;
					}
					
					// 정상적으로 처리된 경우 리포팅 횟수를 모두 업데이트한다.
					int i;
					HttpEntity requestParams;
					ResultVo resultVo;
					String[] updateKeyInfo;
					
					// Sends one update request per printed box. A failure is shown and logged, but
					// the loop goes on with the next box.
					for(i = 0; i < printSet.size(); i ++){
						// BU_CD;OUTBOUND_DATE;OUTBOUND_NO;BOX_NO
						updateKeyInfo = printSet.get(i).split(";");
						
						// updateKeyInfo[0], the BU_CD part, is not sent; the business unit comes
						// from the popup parameters, while date, number and box come from the
						// split entry.
						requestParams = OblafenApp.toRequestParams(
								OblafenApp.toEntry("P_CENTER_CD", centerCd)
								, OblafenApp.toEntry("P_BU_CD", buCd)
								, OblafenApp.toEntry("P_OUTBOUND_DATE", updateKeyInfo[1])
								, OblafenApp.toEntry("P_OUTBOUND_NO", updateKeyInfo[2])
								, OblafenApp.toEntry("P_BOX_NO", updateKeyInfo[3])
								, OblafenApp.toEntry("P_USER_ID", OblafenApp.getUserInfo("USER_ID"))
						);
						
						resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/callLOSetWbNoPrintCntUpdate.do", requestParams);
						
						if (resultVo.getResultCd() != 0) {
							// 에러처리
							OblafenApp.error(resultVo);
							logger.error("callLOSetWbNoPrintCntUpdate Error: " + String.join(",", centerCd, buCd, updateKeyInfo[1], updateKeyInfo[2], updateKeyInfo[3]) );
						}
					}
				}
			}, OblafenApp.getHideTitleBarMessageCallback() );
			
		} else if( "3".equals( lastCarDivAttr01Cd ) ){
			// 운송사 송장 출력은 접수번호와 송장양식이 있는 경우만 처리한다.
			if( OblafenApp.isNull( lastShipRcpNo ) || OblafenApp.isNull( lastWbFormDiv ) ){
				// Nothing is scheduled on this path, so the hide-message callback runs directly to
				// remove the title-bar message shown above.
				OblafenApp.getHideTitleBarMessageCallback().run();
				return;
			}
			
			OblafenApp.delayRunSafe( new Runnable() {
				@Override
				public void run() {
					Map<String, Object> printParams;
					
					// 레포트 출력을 위한 파라메터 등을 구성한다.
					printParams = new HashMap<String, Object>();
					// Only the receipt number is passed; no report info is looked up for carrier
					// waybills.
					printParams.put("P_SHIP_RCP_NO", lastShipRcpNo);

					// 송장양식에 따라 송장발행 처리
					if( "1910".equals( lastWbFormDiv ) ){
						PrintManager.getInstance().printWB03Label(printParams);
						
					} else if( "1920".equals( lastWbFormDiv ) ){
						PrintManager.getInstance().printWB04Label(printParams);
					}
				}
			}, OblafenApp.getHideTitleBarMessageCallback() );
		} else {
			// A carrier division other than "2" or "3" prints nothing, but the title-bar message
			// is still hidden.
			OblafenApp.getHideTitleBarMessageCallback().run();
		}
	}

	/** on printLOSpec */
	public void onPrintLOSpec() {
		// 검수모드이면서 LO630 정책인 경우만 진행하게한다.
		if( ! "Y".equals( parameters.get( "P_INSPECT_YN" ) ) ) return;
		// Together with the P_INSPECT_YN check this matches onShown, which disables the button
		// outside inspect mode and hides it without LO630.
		if( ! "Y".equals( parameters.get( "P_POLICY_LO630" ) ) ) return;
		
		// 거래명세서 발행 정책이 아닌 경우는 사용자 확인 후 처리한다.
		if( ! "Y".equals( parameters.get( "P_POLICY_LO460" ) ) ) {
			// Only when LO460 is not "Y" is the user asked; any answer but YES cancels before the
			// title-bar message is shown.
			if( OblafenApp.confirm("정책에 의해 거래명세서를 출력하지 않는 사업부입니다.\n\n거래명세서를 출력하시겠습니까?") != ButtonType.YES ) return;
		}
		
		OblafenApp.showTitleBarMessage("출력 중 입니다...");
		
		String centerCd = (String) parameters.get("P_CENTER_CD");
		String buCd = (String) parameters.get("P_BU_CD");
		String outboundDate = (String) parameters.get("P_OUTBOUND_DATE");
		String outboundNo = (String) parameters.get("P_OUTBOUND_NO");
		String policyLO450 =  (String) parameters.get("P_POLICY_LO450");
		
		// Same deferred pattern as waybill printing; the hide-message callback is handed over so
		// the message is cleared afterwards.
		OblafenApp.delayRunSafe( new Runnable() {
			@Override
			public void run() {
				// Report 정보가 존재하는 경우만 처리한다.
				Map<String, Object> reportInfo = (Map<String, Object>) ((Map<String, Object>) parameters.get("P_REPORT_INFO")).get("SPEC_LOM01");
 
				// Report code SPEC_LOM01 must be present in P_REPORT_INFO, otherwise this message
				// is shown and nothing prints.
				if(reportInfo == null){
					OblafenApp.error("거래명세서 출력을 위한 레포트 정보가 존재하지 않습니다.\n\nWMS에서 출력 레포트 정보를 설정하십시오.");
					return;
				}
				
				// 레포트 출력을 위한 파라메터 등을 구성한다.
				Map<String, Object> printParams = new HashMap<>();
				
				printParams.put("P_REPORT_FILE", reportInfo.get("REPORT_DOC_URL")); // 리포트 파일
				printParams.put("P_REPORT_TITLE_NM", reportInfo.get("REPORT_TITLE_NM")); // 리포트 타이틀표시용 이름
				printParams.put("P_QUERY_ID", reportInfo.get("REPORT_QUERY_ID")); // Report Query ID
				printParams.put("P_QUERY_PARAMS", OblafenApp.toMap(
						OblafenApp.toEntry("P_CENTER_CD", centerCd)
						, OblafenApp.toEntry("P_BU_CD", buCd)
						, OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
						, OblafenApp.toEntry("P_POLICY_LO450", policyLO450)
				));
				printParams.put("P_INTERNAL_QUERY_YN", reportInfo.get("INTERNAL_QUERY_YN")); // 리포트용 쿼리수행방식
				
				// The statement covers the whole order: the outbound number is the checked value,
				// whereas waybill printing passes box entries.
				printParams.put("P_CHECKED_VALUE", outboundNo);
				
				PrintManager.getInstance().printLOSpec(printParams);
			}
		}, OblafenApp.getHideTitleBarMessageCallback() );
	}

	/** on grdT1MasterInitialize */
	public void grdT1MasterInitialize() {
		// Binds the data set to its TableView. Columns and callbacks are set before initialize()
		// and the event handlers after it.
		gdsT1Master = new GridDataSet( grdT1Master );

		// CHECK_YN is the tick column read by delete, merge and waybill printing; BOXING_YN marks
		// whether a box is complete.
		gdsT1Master.columnAddAll(
				GridColumn.forNumberColumn("id", "No", false, 60)
				, GridColumn.forCheckBoxColumn("CHECK_YN", "선택", 30, true, true)
				, GridColumn.forTextColumn("BOX_NO", "박스번호", 80, Pos.CENTER)
				, GridColumn.forCheckBoxColumn("BOXING_YN", "박스완료", 70)
		);
		
		gdsT1Master.autoWidthColumnAddAll("BOX_NO");
		
		gdsT1Master.setSpecialRowCallback( new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		
		gdsT1Master.initialize();

		// Grid(Master)에서 포커스 이동시
		grdT1Master.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				// GRID_SCROLL hands over the current selection, null when there is none, so moving
				// through boxes refilters the product grid.
				grdT1MasterOnScroll( gdsT1Master.getSelectedItem() );
			}
		});

		// Grid-Cell 편집시작
		grdT1Master.addEventHandler(GridCellEditEvent.editStartEvent(), new EventHandler<GridCellEditEvent<Map<String, Object>,Object>>() {
			@Override
			public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
			}
		});

		// 수정완료
		grdT1Master.addEventHandler(GridCellEditEvent.editCommitEvent(), new EventHandler<GridCellEditEvent<Map<String, Object>,Object>>() {
			@Override
			public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
			}
		});
		
		grdT1Master.setEditable(true);
	}
	
	/** on grdT1MasterOnScroll */
	public void grdT1MasterOnScroll(Map<String, Object> rowData) {
		// With no box selected, the product grid shows no rows at all rather than every product of
		// the order.
		if(rowData == null){
			gdsT1Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					return false;
				}
			});
			
			return;
		}
		
		// Row가 선택된 경우
		int lastFilterVal = OblafenApp.toInt( rowData.get("BOX_NO") );
		
		// BOX_NO is converted with OblafenApp.toInt on both sides, so the comparison does not
		// depend on how each side stores it. lastFilterVal is captured by the callback and must
		// stay effectively final.
		gdsT1Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> param) {
				return (lastFilterVal == OblafenApp.toInt( param.get("BOX_NO") ));
			}
		});
		
		// Selects the first row of the filtered product set.
		gdsT1Detail.select( 0 );
	}
	
	/** on grdT1DetailInitialize */
	public void grdT1DetailInitialize() {
		gdsT1Detail = new GridDataSet( grdT1Detail );

		gdsT1Detail.columnAddAll(
				GridColumn.forNumberColumn("id", "No", false, 60)
				, GridColumn.forTextColumn("ITEM_CD", "상품코드", 100)
				, GridColumn.forTextColumn("ITEM_NM", "상품명", 150)
				, GridColumn.forTextColumn("ITEM_SPEC", "규격", 80)
				, GridColumn.forTextColumn("BRAND_NM", "브랜드명", 100)
				, GridColumn.forNumberColumn("CONFIRM_QTY", "검수수량", 80)
		);
		
		gdsT1Detail.autoWidthColumnAddAll("BRAND_NM");
		
		gdsT1Detail.setSpecialRowCallback( new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		
		gdsT1Detail.initialize();

		// Grid(Detail)에서 포커스 이동시
		grdT1Detail.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				// Moving through products refilters the serial grid through grdT1DetailOnScroll.
				grdT1DetailOnScroll( gdsT1Detail.getSelectedItem() );
			}
		});
	}

	/** on grdT1DetailOnScroll */
	public void grdT1DetailOnScroll(Map<String, Object> rowData) {
		// With no product selected, the serial grid shows nothing.
		if(rowData == null){
			gdsT1Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					return false;
				}
			});
			
			return;
		}
		
		// Row가 선택된 경우
		String lastFilterVal = (String) rowData.get("BOX_NO") + (String) rowData.get("BRAND_CD") + (String) rowData.get("ITEM_CD") + (String) rowData.get("ITEM_STATE") + (String) rowData.get("ITEM_LOT");
		
		// The key is the plain concatenation of box, brand, item, state and lot; a null part
		// becomes the text "null" on both sides. Example: box "1", brand "A", item "X", state "N"
		// and lot "L1" give "1AXNL1". The casts need String values here, unlike the int compare in
		// grdT1MasterOnScroll.
		gdsT1Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> param) {
				return lastFilterVal.equals( (String) param.get("BOX_NO") + (String) param.get("BRAND_CD") + (String) param.get("ITEM_CD") + (String) param.get("ITEM_STATE") + (String) param.get("ITEM_LOT") );
			}
		});
		
		gdsT1Sub.select( 0 );
	}
	
	/** on grdT1SubInitialize */
	public void grdT1SubInitialize() {
		gdsT1Sub = new GridDataSet( grdT1Sub );

		gdsT1Sub.columnAddAll(
				GridColumn.forNumberColumn("id", "No", false, 60)
				, GridColumn.forTextColumn("ITEM_SERIAL", "일련번호", 100, Pos.CENTER)
		);
		
		gdsT1Sub.autoWidthColumnAddAll("ITEM_SERIAL");
		
		gdsT1Sub.setSpecialRowCallback( new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		
		gdsT1Sub.initialize();

		// Grid(Sub)에서 포커스 이동시
		grdT1Sub.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT1SubOnScroll( gdsT1Sub.getSelectedItem() );
			}
		});
		
		// This selection happens while the set is still empty at start-up; the serial grid's own
		// scroll handler does nothing.
		gdsT1Sub.select( 0 );
	}
	
	/** on grdT1SubOnScroll */
	public void grdT1SubOnScroll(Map<String, Object> rowData) {
		
	}
	
	/** on grdT2MasterInitialize */
	public void grdT2MasterInitialize() {
		gdsT2Master = new GridDataSet( grdT2Master );

		// ENTRY_QTY is the registered quantity that edits in the box grid below are checked
		// against. CONFIRM_QTY is rewritten by grdT2DetailOnCellChange with the sum over the
		// product's boxes.
		gdsT2Master.columnAddAll(
				GridColumn.forNumberColumn("id", "No", false, 60)
				, GridColumn.forTextColumn("ITEM_CD", "상품코드", 100)
				, GridColumn.forTextColumn("ITEM_NM", "상품명", 150)
				, GridColumn.forTextColumn("ITEM_SPEC", "규격", 80)
				, GridColumn.forTextColumn("BRAND_NM", "브랜드명", 100)
				, GridColumn.forNumberColumn("ENTRY_QTY", "등록수량", 80)
				, GridColumn.forNumberColumn("CONFIRM_QTY", "검수수량", 80)
		);
		
		gdsT2Master.autoWidthColumnAddAll("BRAND_NM");
		
		gdsT2Master.setSpecialRowCallback( new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		
		gdsT2Master.initialize();

		// Grid에서 포커스 이동시
		grdT2Master.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT2MasterOnScroll( gdsT2Master.getSelectedItem() );
			}
		});
	}
	
	/** on grdT2MasterOnScroll */
	public void grdT2MasterOnScroll(Map<String, Object> rowData) {
		if(rowData == null){
			gdsT2Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					return false;
				}
			});
			
			return;
		}
		
		// Filters the box grid on the product's four keys without a box number, so every box
		// holding the product shows. Example: brand "A", item "X", state "N" and lot "L1" give
		// "AXNL1".
		String lastFilterVal = (String) rowData.get("BRAND_CD") + (String) rowData.get("ITEM_CD") + (String) rowData.get("ITEM_STATE") + (String) rowData.get("ITEM_LOT");
		
		gdsT2Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> param) {
				return lastFilterVal.equals( (String) param.get("BRAND_CD") + (String) param.get("ITEM_CD") + (String) param.get("ITEM_STATE") + (String) param.get("ITEM_LOT") );
			}
		});
		
		gdsT2Detail.select( 0 );
	}
	
	/** on grdT2DetailInitialize */
	public void grdT2DetailInitialize() {
		gdsT2Detail = new GridDataSet( grdT2Detail );

		// The BOXING_YN and SERIAL_DIV values of these rows decide, in
		// grdT2DetailOnBeforeEditCell, whether a cell may be edited.
		gdsT2Detail.columnAddAll(
				GridColumn.forNumberColumn("id", "No", false, 60)
				, GridColumn.forTextColumn("BOX_NO", "박스번호", 80, Pos.CENTER)
				, GridColumn.forNumberColumn("ORG_CONFIRM_QTY", "기검수수량", 80)
				, GridColumn.forNumberColumn("CONFIRM_QTY", "검수수량", 80, true)
				, GridColumn.forCheckBoxColumn("BOXING_YN", "박스완료", 70)
		);
		
		gdsT2Detail.autoWidthColumnAddAll("BOX_NO");
		
		gdsT2Detail.setSpecialRowCallback( new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		
		gdsT2Detail.initialize();
		
		// Grid(Detail)에서 포커스 이동시
		grdT2Detail.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT2DetailOnScroll( gdsT2Detail.getSelectedItem() );
			}
		});
		
		// Grid-Cell 편집시작, 편집 불가인 경우 이벤트를 소멸시킨다.
		grdT2Detail.addEventHandler(GridCellEditEvent.editStartEvent(), new EventHandler<GridCellEditEvent<Map<String, Object>,Object>>() {
			@Override
			public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
				// Consuming the edit-start event is how a refused edit is blocked, so the cell
				// stays read-only.
				if ( ! grdT2DetailOnBeforeEditCell( event ) ) {
					event.consume();
				}
			}
		});

		// 수정완료
		grdT2Detail.addEventHandler(GridCellEditEvent.editCommitEvent(), new EventHandler<GridCellEditEvent<Map<String, Object>,Object>>() {
			@Override
			public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
				// Each commit goes through validation, which may refuse the value and reopen the
				// cell for another try.
				grdT2DetailOnCellChange( event );
			}
		});
		
		grdT2Detail.setEditable(true);
	}

	/** on grdT2DetailOnScroll */
	public void grdT2DetailOnScroll(Map<String, Object> rowData) {
		if(rowData == null){
			gdsT2Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					return false;
				}
			});
			
			return;
		}
		
		// Row가 선택된 경우
		String lastFilterVal = (String) rowData.get("BOX_NO") + (String) rowData.get("BRAND_CD") + (String) rowData.get("ITEM_CD") + (String) rowData.get("ITEM_STATE") + (String) rowData.get("ITEM_LOT");
		
		// Same five-part key as the first tab's serial filter, built from the selected box row.
		gdsT2Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> param) {
				return lastFilterVal.equals( (String) param.get("BOX_NO") + (String) param.get("BRAND_CD") + (String) param.get("ITEM_CD") + (String) param.get("ITEM_STATE") + (String) param.get("ITEM_LOT") );
			}
		});
		
		gdsT2Sub.select( 0 );
	}
	
	/** on grdT2DetailOnBeforeEditCell */
	public boolean grdT2DetailOnBeforeEditCell(GridCellEditEvent<Map<String, Object>, Object> event) {
		// 수정 가능 처리여부를 반환 >> : Row가 변경되지는 않음.
		
		// 검수 모드가 아니면서 박스완료되어 있는 경우만 수정 가능하도록 처리한다.
		if( ! "Y".equals( parameters.get( "P_INSPECT_YN" ) ) ){
			if( "Y".equals( event.getRowValue().get("BOXING_YN") ) ){
				// SERIAL_DIV must be exactly the string "1". The event's own row is checked here,
				// not the grid selection.
				if( "1".equals( event.getRowValue().get("SERIAL_DIV") ) ){
					// 일련번호구분이 1인 경우만 처리한다.
					return true;
				}
			}
		}
		
		return false;
	}
	
	/** on grdT2DetailOnCellChange */
	public void grdT2DetailOnCellChange(GridCellEditEvent<Map<String, Object>, Object> event) {
		Map<String, Object> rowData = event.getRowValue();
		// The row index comes from the table position of the edit and is used both to write the
		// row back and to reopen the cell.
		int rowIndex = event.getTablePosition().getRow();
		
		logger.debug("DATA INFO: " + event.getColumnName() + ", " + rowIndex +", "+ rowData.toString());

		// Other columns skip the quantity checks and only get the CRUD mark below.
		if( "CONFIRM_QTY".equals( event.getColumnName() ) ){
			// 검수수량에 대해서만 체크하도록 처리
			
			int newConfirmQty = OblafenApp.toInt( event.getNewValue() );
			
			// 0미만 처리 불가
			if(newConfirmQty < 0){
				// Consuming marks the commit as refused, and the cell is reopened for editing at
				// the same row.
				event.consume();
				
				OblafenApp.error("["+ OblafenApp.toDisplayCombo(rowData.get("ITEM_CD"), rowData.get("ITEM_NM")) +"]의 검수수량이 0보다 작을 수 없습니다.");
				
				gdsT2Detail.edit( rowIndex, event.getTableColumn() );
				return;
			}
			
			// The product row selected in the master grid is the one the filtered box rows belong
			// to, so its ENTRY_QTY is the limit.
			int masterRowIndex = gdsT2Master.getSelectedIndex();
			Map<String, Object> masterRowData = gdsT2Master.getRow(masterRowIndex);
			
			// 등록수량 보다 큰 경우는 처리하지 않는다.
			int totEntryQty = OblafenApp.toInt( masterRowData.get("ENTRY_QTY") );

			// 총 검수수량 계산처리
			int sumConfirmQty = gdsT2Detail.sumVal( OblafenApp.toMap(
					OblafenApp.toEntry("searchKey", new String[] {"BRAND_CD", "ITEM_CD", "ITEM_STATE", "ITEM_LOT"})
					, OblafenApp.toEntry("searchVal", new Object[] {rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), rowData.get("ITEM_STATE"), rowData.get("ITEM_LOT")})
					, OblafenApp.toEntry("sumKey", new String[] {"CONFIRM_QTY"})
			) );
			
			// The check is strict: with ENTRY_QTY 10, a sum of 12 is refused while a sum of
			// exactly 10 passes.
			if( totEntryQty < sumConfirmQty ){
				// 검수수량이 등록수량을 초과한 경우 에러처리
				event.consume();
				
				OblafenApp.error("["+ OblafenApp.toDisplayCombo(rowData.get("ITEM_CD"), rowData.get("ITEM_NM")) +"]의 검수수량이 등록수량을 초과했습니다.");
				
				gdsT2Detail.edit( rowIndex, event.getTableColumn() );
				return;
			}
			
			// 총 검수수량을 Master에 반영
			masterRowData.put("CONFIRM_QTY", sumConfirmQty);
			
			// On success the product row's CONFIRM_QTY becomes the summed value, so the master
			// grid shows the total over boxes.
			gdsT2Master.setRow(masterRowIndex, masterRowData);
		}
		
		// 현재 호출된 Row가 수정되었다면 CRUD값 설정
		if("R".equals(rowData.get("CRUD"))){
			// Only "R" rows become "U"; onSave sends just the "U" rows.
			rowData.put("CRUD", "U");
		}
		
		// Writes the row back so the grid shows the new CRUD mark and value.
		gdsT2Detail.setRow( rowIndex, rowData );
	}
	
	/** on grdT2SubInitialize */
	public void grdT2SubInitialize() {
		gdsT2Sub = new GridDataSet( grdT2Sub );

		gdsT2Sub.columnAddAll(
				GridColumn.forNumberColumn("id", "No", false, 60)
				, GridColumn.forTextColumn("ITEM_SERIAL", "일련번호", 100, Pos.CENTER)
		);
		
		gdsT2Sub.autoWidthColumnAddAll("ITEM_SERIAL");
		
		gdsT2Sub.setSpecialRowCallback( new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		
		gdsT2Sub.initialize();

		// Grid(Sub)에서 포커스 이동시
		grdT2Sub.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT2SubOnScroll( gdsT2Sub.getSelectedItem() );
			}
		});
		
		gdsT2Sub.select( 0 );
	}
	
	/** on grdT2SubOnScroll */
	public void grdT2SubOnScroll(Map<String, Object> rowData) {
		
	}
	
	/** on grdT3MasterInitialize */
	public void grdT3MasterInitialize() {
		gdsT3Master = new GridDataSet( grdT3Master );

		gdsT3Master.columnAddAll(
				GridColumn.forNumberColumn("id", "No", false, 60)
				, GridColumn.forTextColumn("BOX_NO", "박스번호", 80, Pos.CENTER)
				, GridColumn.forCheckBoxColumn("BOXING_YN", "박스완료", 70)
		);
		
		gdsT3Master.autoWidthColumnAddAll("BOX_NO");
		
		gdsT3Master.setSpecialRowCallback( new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		
		gdsT3Master.initialize();

		// Grid에서 포커스 이동시
		grdT3Master.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT3MasterOnScroll( gdsT3Master.getSelectedItem() );
			}
		});
	}

	/** on grdT3MasterOnScroll */
	public void grdT3MasterOnScroll(Map<String, Object> rowData) {
		if(rowData == null){
			gdsT3Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					return false;
				}
			});
			
			return;
		}
		
		// Row가 선택된 경우
		int lastFilterVal = OblafenApp.toInt( rowData.get("BOX_NO") );
		
		// Same int comparison of BOX_NO as in the first tab, narrowing the product grid to the
		// selected box.
		gdsT3Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> param) {
				return (lastFilterVal == OblafenApp.toInt( param.get("BOX_NO") ));
			}
		});
		
		gdsT3Detail.select( 0 );
	}
	
	/** on grdT3DetailInitialize */
	public void grdT3DetailInitialize() {
		gdsT3Detail = new GridDataSet( grdT3Detail );

		// INSPECT_QTY and OTHER_BOX_QTY are kept in step by grdT3DetailOnCellChange when
		// CONFIRM_QTY is edited.
		gdsT3Detail.columnAddAll(
				GridColumn.forNumberColumn("id", "No", false, 60)
				, GridColumn.forTextColumn("ITEM_CD", "상품코드", 100)
				, GridColumn.forTextColumn("ITEM_NM", "상품명", 150)
				, GridColumn.forTextColumn("ITEM_SPEC", "규격", 80)
				, GridColumn.forTextColumn("BRAND_NM", "브랜드명", 100)
				, GridColumn.forNumberColumn("ENTRY_QTY", "등록수량", 80)
				, GridColumn.forNumberColumn("INSPECT_QTY", "총검수수량", 80)
				, GridColumn.forNumberColumn("OTHER_BOX_QTY", "타박스수량", 90)
				, GridColumn.forNumberColumn("CONFIRM_QTY", "검수수량", 80, true)
		);
		
		gdsT3Detail.autoWidthColumnAddAll("BRAND_NM");
		
		gdsT3Detail.setSpecialRowCallback( new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		
		gdsT3Detail.initialize();
		
		// Grid(Detail)에서 포커스 이동시
		grdT3Detail.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT3DetailOnScroll( gdsT3Detail.getSelectedItem() );
			}
		});
		
		// Grid-Cell 편집시작, 편집 불가인 경우 이벤트를 소멸시킨다.
		grdT3Detail.addEventHandler(GridCellEditEvent.editStartEvent(), new EventHandler<GridCellEditEvent<Map<String, Object>,Object>>() {
			@Override
			public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
				// A refused edit is blocked by consuming the edit-start event, as in the second
				// tab.
				if ( ! grdT3DetailOnBeforeEditCell( event ) ) {
					event.consume();
				}
			}
		});

		// 수정완료
		grdT3Detail.addEventHandler(GridCellEditEvent.editCommitEvent(), new EventHandler<GridCellEditEvent<Map<String, Object>,Object>>() {
			@Override
			public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
				grdT3DetailOnCellChange( event );
			}
		});
		
		grdT3Detail.setEditable(true);
	}

	/** on grdT3DetailOnScroll */
	public void grdT3DetailOnScroll(Map<String, Object> rowData) {
		if(rowData == null){
			gdsT3Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
				@Override
				public Boolean call(Map<String, Object> param) {
					return false;
				}
			});
			
			return;
		}
		
		// Row가 선택된 경우
		String lastFilterVal = (String) rowData.get("BOX_NO") + (String) rowData.get("BRAND_CD") + (String) rowData.get("ITEM_CD") + (String) rowData.get("ITEM_STATE") + (String) rowData.get("ITEM_LOT");
		
		// Same five-part key as the other serial filters, built from the selected product row of
		// the box.
		gdsT3Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> param) {
				return lastFilterVal.equals( (String) param.get("BOX_NO") + (String) param.get("BRAND_CD") + (String) param.get("ITEM_CD") + (String) param.get("ITEM_STATE") + (String) param.get("ITEM_LOT") );
			}
		});
		
		gdsT3Sub.select( 0 );
	}
	
	/** on grdT3DetailOnBeforeEditCell */
	public boolean grdT3DetailOnBeforeEditCell(GridCellEditEvent<Map<String, Object>, Object> event) {
		// 수정 가능 처리여부를 반환
		if( ! "Y".equals( parameters.get( "P_INSPECT_YN" ) ) ){
			// 박스완료여부가 체크된 박스만 처리 가능하다.
			if( "Y".equals( gdsT3Master.getSelectedItem().get("BOXING_YN") ) ){
				// 일련번호구분이 1인 경우만 처리하도록 한다.
				if( "1".equals( gdsT3Detail.getSelectedItem().get("SERIAL_DIV") ) ){
					// Unlike the second tab, these checks read the selected box in gdsT3Master and
					// the selected product row in gdsT3Detail, not the edited row from the event.
					return true;
				}
			}
		}
		
		return false;
	}
	
	/** on grdT3DetailOnCellChange */
	public void grdT3DetailOnCellChange(GridCellEditEvent<Map<String, Object>, Object> event) {
		Map<String, Object> rowData = event.getRowValue();
		int rowIndex = event.getTablePosition().getRow();
		
		logger.debug("DATA INFO: " + event.getColumnName() + ", " + rowIndex +", "+ rowData.toString());

		if( "CONFIRM_QTY".equals( event.getColumnName() ) ){
			// 검수수량에 대해서만 체크하도록 처리
			
			// 0미만 처리 불가
			int newConfirmQty = OblafenApp.toInt( event.getNewValue() );
			
			if(newConfirmQty < 0){
				event.consume();
				
				OblafenApp.error("["+ OblafenApp.toDisplayCombo(rowData.get("ITEM_CD"), rowData.get("ITEM_NM")) +"]의 검수수량이 0보다 작을 수 없습니다.");
				
				// The cell is reopened through the TableView here, while the second tab reopens it
				// through its data set.
				grdT3Detail.edit( rowIndex, event.getTableColumn() );
				return;
			}
			
			// 등록수량 보다 큰 경우는 처리하지 않는다.
			int totEntryQty = OblafenApp.toInt( rowData.get("ENTRY_QTY") );

			// 총 검수수량 계산처리 (the box filter hides the item's rows in the other boxes)
			int sumConfirmQty = gdsT3Detail.sumVal( OblafenApp.toMap(
					OblafenApp.toEntry("searchKey", new String[] {"BRAND_CD", "ITEM_CD", "ITEM_STATE", "ITEM_LOT"})
					, OblafenApp.toEntry("searchVal", new Object[] {rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), rowData.get("ITEM_STATE"), rowData.get("ITEM_LOT")})
					, OblafenApp.toEntry("sumKey", new String[] {"CONFIRM_QTY"})
					, OblafenApp.toEntry("ignoreFiltered", true)
			) );
			
			// The limit is the row's own ENTRY_QTY, the same on every box row of the product; a
			// sum equal to it passes.
			if( totEntryQty < sumConfirmQty ){
				// 검수수량이 등록수량을 초과한 경우 에러처리
				event.consume();
				
				OblafenApp.error("["+ OblafenApp.toDisplayCombo(rowData.get("ITEM_CD"), rowData.get("ITEM_NM")) +"]의 검수수량이 등록수량을 초과했습니다.");
				
				grdT3Detail.edit( rowIndex, event.getTableColumn() );
				return;
			}
			
			// 수정된 검수수량값과 기존의 수량값의 차이를 계산
			int differQty = newConfirmQty - OblafenApp.toInt( event.getOldValue() );
			
			// 반영대상 총검수수량을 계산
			int totInspectQty = OblafenApp.toInt( rowData.get("INSPECT_QTY") ) + differQty;
			
			// differQty comes from the event's old value, so the totals move by the change rather
			// than being recomputed from all boxes.
			logger.debug("QTY INFO: old -> " + event.getOldValue() + ", new -> " + event.getNewValue() + ", differ -> " + differQty);
			
			// 같은 상품대상에 대해서 총검수수량 재계산처리를 수행하도록 한다.
			// 주의 !!! : 등록수량은 동일함.
			List<Integer> searchRows = gdsT3Detail.searchRows( OblafenApp.toMap(
					OblafenApp.toEntry("searchKey", new String[] {"BRAND_CD", "ITEM_CD", "ITEM_STATE", "ITEM_LOT"})
					, OblafenApp.toEntry("searchVal", new Object[] {rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), rowData.get("ITEM_STATE"), rowData.get("ITEM_LOT")})
					, OblafenApp.toEntry("ignoreFiltered", true)
			) );
			
			int searchCount = searchRows.size();
			Map<String, Object> modifyRowData;
			
			for(int i = 0; i < searchCount; i++){
				// Example: CONFIRM_QTY edited from 2 to 5 gives differQty 3. With INSPECT_QTY 7,
				// every row of the product gets 10, and rows in other boxes get OTHER_BOX_QTY
				// raised by 3.
				modifyRowData = gdsT3Detail.getRow( searchRows.get(i), true );
				
				// 총검수수량 반영
				modifyRowData.put("INSPECT_QTY", totInspectQty);
				
				// 현재 변경 Row가 아닌 경우는 타박스수량에 대해서 추가 반영하도록 한다.
				if(!rowData.get("id").equals( modifyRowData.get("id") )){
					// Rows are told apart by "id", so only the edited row keeps its OTHER_BOX_QTY,
					// since its own quantity is not another box's.
					modifyRowData.put("OTHER_BOX_QTY", OblafenApp.toInt( modifyRowData.get("OTHER_BOX_QTY") ) + differQty);
				}
			}
		}
		
		// 현재 호출된 Row가 수정되었다면 CRUD값 설정
		if("R".equals(rowData.get("CRUD"))){
			// Only "R" rows become "U", which is what onSave(2) looks for.
			rowData.put("CRUD", "U");
		}
		
		// Writes the edited row back at its table position so the grid shows the new quantity and
		// mark.
		gdsT3Detail.setRow( rowIndex, rowData );
	}
	
	/** on grdT3SubInitialize */
	public void grdT3SubInitialize() {
		gdsT3Sub = new GridDataSet( grdT3Sub );

		gdsT3Sub.columnAddAll(
				GridColumn.forNumberColumn("id", "No", false, 60)
				, GridColumn.forTextColumn("ITEM_SERIAL", "일련번호", 100, Pos.CENTER)
		);
		
		gdsT3Sub.autoWidthColumnAddAll("ITEM_SERIAL");
		
		gdsT3Sub.setSpecialRowCallback( new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		
		gdsT3Sub.initialize();

		// Grid(Sub)에서 포커스 이동시
		grdT3Sub.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdT3SubOnScroll( gdsT3Sub.getSelectedItem() );
			}
		});
		
		// As in the other tabs, this selection runs on an empty set at start-up, and the serial
		// grid's scroll handler does nothing.
		gdsT3Sub.select( 0 );
	}
	
	/** on grdT3SubOnScroll */
	public void grdT3SubOnScroll(Map<String, Object> rowData) {
		
	}

}
