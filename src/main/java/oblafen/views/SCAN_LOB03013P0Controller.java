/*
 * Lets the user look up outbound records for one center and hand a chosen record back to the
 * window that opened this screen. initializeControls builds both grids and wires listeners:
 * changing the business unit or date rebuilds the batch combo, and any filter change calls
 * onClear. onShown then copies the caller's arguments into parameters, fills the filters and runs
 * onInquiry at once. A GRID_SCROLL event on the master grid loads the selected record's lines into
 * the detail grid. Save or a double-click calls onApply, which closes the program with the
 * selected row or a CANCEL action.
 */
package oblafen.views;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.util.Callback;

import oblafen.framework.controls.grid.GridColumn;
import oblafen.framework.controls.grid.GridDataSet;
import oblafen.framework.controls.window.ChildWindowEvent;
import oblafen.framework.support.CommonPopupManager;
import oblafen.framework.support.OblafenApp;
import oblafen.framework.support.OblafenControllerSupport;
import oblafen.framework.vo.ResultVo;

import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 출고내역 조회
 */
public class SCAN_LOB03013P0Controller extends OblafenControllerSupport {
	private static final Logger logger = LoggerFactory.getLogger(SCAN_LOB03013P0Controller.class);
	
	@FXML
	private AnchorPane acpRoot;

	@FXML
	private Label lblQCenterCdF;
	
	@FXML
	private TextField txtQBuCd;
	@FXML
	private Button btnQBuCd;
	@FXML
	private TextField edtQBuNm;

	@FXML
	private DatePicker dtpQOutboundDate;
	@FXML
	private ComboBox<String> cboQOutboundBatch;

	@FXML
	private TextField txtQDeliveryCd;
	@FXML
	private TextField txtQDeliveryNm;

	@FXML
	private TableView<Map<String, Object>> grdMaster;
	private GridDataSet gdsMaster;
	
	@FXML
	private TableView<Map<String, Object>> grdDetail;
	private GridDataSet gdsDetail;

	@FXML
	private Button btnSearch;
	@FXML
	private Button btnSave;
	@FXML
	private Button btnCancel;
	
	/**
	 * Copy of the caller's argument map, refilled by each onShown that has arguments. P_CENTER_CD
	 * here feeds the batch combo query, and onApply sends P_WINDOW_TYPE back. It starts empty, so
	 * without arguments those lookups yield null.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	/**
	 * Center code sent by onInquiry. It is set only from P_CENTER_CD in onShown, so it stays null
	 * if the screen is shown without arguments.
	 */
	private String lastCenterCd = null;
	/**
	 * Set only when the business-unit lookup returns OK. A later onShown uses it instead of the
	 * user's default BU_CD, so a reopened screen keeps the last chosen unit.
	 */
	private String lastBuCd = null;
	/**
	 * Date as text, refreshed at the start of each setOutboundBatchCombo call and sent as that
	 * query's P_OUTBOUND_DATE.
	 */
	private String lastOutboundDate = null;
	private String lastOutboundBatch = null;
	
	@Override
	public void onInitialize(FXMLLoader loader, Parent root) throws Exception {
		super.onInitialize(loader, root); // 반드시 호출
	}
	
	public void onShown(ChildWindowEvent event) {
		logger.debug(logger.getName() + " shown...");
		
		Object[] args = getArguments(); // 화면 띄울 때 넘어온 파라미터를 가져옵니다.
		
		// Arguments are optional. Without them, parameters keeps its earlier contents and the
		// center label and lastCenterCd stay unchanged.
		if( args.length != 0 ) {
			parameters.clear();
			// The first argument must be a Map; any other type fails here with a
			// ClassCastException.
			parameters.putAll((Map<String, Object>)args[0]);
			
			OblafenApp.setValue(lblQCenterCdF, OblafenApp.toDisplayCombo(parameters.get("P_CENTER_CD"), parameters.get("P_CENTER_NM")));
			this.lastCenterCd = (String)parameters.get("P_CENTER_CD");

			// A missing or empty P_OUTBOUND_DATE leaves the picker at what it already holds, such
			// as the login date set by initializeControls, and lastOutboundDate records that
			// value.
			if(!"".equals(OblafenApp.nullTo(parameters.get("P_OUTBOUND_DATE"), ""))) {
				OblafenApp.setValue(dtpQOutboundDate, parameters.get("P_OUTBOUND_DATE")); 
			} 
			lastOutboundDate = OblafenApp.getValue(dtpQOutboundDate);
			lastOutboundBatch = (String)parameters.get("P_OUTBOUND_BATCH");
		}
		
		// When the text actually changes, setting txtQBuCd fires its text listener, which rebuilds
		// the batch combo and clears results.
		if( this.lastBuCd == null )
			OblafenApp.setValue(txtQBuCd, OblafenApp.getUserInfo("BU_CD"));
		else 
			OblafenApp.setValue(txtQBuCd, lastBuCd);
		
		// The combo is rebuilt explicitly because the text listener does not fire when the
		// business-unit text is unchanged, yet the center may have changed with the new
		// parameters.
		setOutboundBatchCombo();
		// Without a passed batch, index 0 selects the first entry of the rebuilt combo; otherwise
		// the caller's batch code is selected.
		if( parameters.get("P_OUTBOUND_BATCH") == null ) 
			OblafenApp.setValue(cboQOutboundBatch, 0);
		else 
			OblafenApp.setValue(cboQOutboundBatch, parameters.get("P_OUTBOUND_BATCH"));
		
		// 화면 진입하자마자 조회
		onInquiry();
		
		OblafenApp.setFocus(grdMaster);
	}
	
	// 화면 닫기 요청 시 발생
	@Override
	public void onCloseRequest(ChildWindowEvent event) {
		logger.debug(logger.getName() + " close request...");
	}
	
	// 화면을 닫을 때 발생 
	public void onClose(ChildWindowEvent event) {
		
	}
	
	/**
	 * Defaults come from the logged-in user's BU_CD, BU_NM and LOGIN_DATE. The grids are built
	 * before the listeners and handlers below, which call onClear and read gdsMaster.
	 */
	public void initializeControls() {
		logger.debug(logger.getName() + " initialize...");
		
		OblafenApp.setValue(txtQBuCd, OblafenApp.getUserInfo("BU_CD"));
		OblafenApp.setValue(edtQBuNm, OblafenApp.getUserInfo("BU_NM"));

		OblafenApp.setInit(dtpQOutboundDate);
		OblafenApp.setValue(dtpQOutboundDate, OblafenApp.getUserInfo("LOGIN_DATE"));
		
		grdMasterInitialize();
		grdDetailInitialize();

		// Fires for programmatic changes too, such as those made by onShown and onWindowResult. It
		// reloads the batch list for the new unit and drops the results already shown.
		txtQBuCd.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				setOutboundBatchCombo();
				OblafenApp.setValue(cboQOutboundBatch, 0);
				onClear();
			}
		});

		dtpQOutboundDate.valueProperty().addListener(new ChangeListener<LocalDate>() {
			@Override
            public void changed(ObservableValue<? extends LocalDate> observable, LocalDate oldValue, LocalDate newValue) {
				// 날짜가 바뀌면 배치 콤보를 초기화
				setOutboundBatchCombo();
				OblafenApp.setValue(cboQOutboundBatch, 0);
				onClear();
            }
		});

		// Remembers the chosen batch; onShown selects the batch passed in P_OUTBOUND_BATCH, after
		// this listener has run for the rebuilt combo.
		cboQOutboundBatch.valueProperty().addListener(new ChangeListener<String>() {
			@Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				lastOutboundBatch = OblafenApp.getValue(cboQOutboundBatch);
				onClear();
            }
		});

		// The delivery fields only filter the query, so editing them just clears stale results
		// until the user searches again.
		txtQDeliveryCd.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				onClear();
			}
		});

		txtQDeliveryNm.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				onClear();
			}
		});

		btnSearch.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				onInquiry();
			}
		});
		
		// Uses the one-argument closeProgram and passes no close parameters, unlike onApply.
		btnCancel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				OblafenApp.closeProgram(getProgramId());
			}
		});

		btnSave.setOnAction(new EventHandler<ActionEvent>() {
			@Override 
			public void handle(ActionEvent e) {
				// Save needs a selected master row. Without this check, onApply would close with
				// CANCEL and no message.
				if(gdsMaster.getSelectedItem() == null) {
					OblafenApp.error("출고정보를 선택하세요.");
					return;
				}
				onApply();
			}
		});

		// 사업부코드 변경되면 popup manager가 확인하여 리턴 
		Runnable changedBuCdHandler = new Runnable() {
			@Override
			public void run() {
				// Declared final because the deferred Runnable below reads it.
				final Map<String, Object> params = new HashMap<String, Object>();
				Map<String, Object> queryParams = new HashMap<String, Object>();
				List<Map<String, Object>> resultSet = null;
				
				String buCd = OblafenApp.getValue(txtQBuCd);
				
				// An empty code skips the lookup and leaves resultSet null, so the code and name
				// are blanked through the CANCEL path.
				if( OblafenApp.isNotNull(buCd) ) {
					queryParams.put("P_BU_CD", buCd);
					
					params.put("P_QUERY_PARAMS", queryParams);
					
					// 조회된 데이터
					resultSet = CommonPopupManager.getInstance().getUserBuInfo(params);
				}
				
				// Outcome by result: null means no lookup ran or it failed; zero rows shows
				// P_NO_DATA_MESSAGE and then cancels; one row is accepted directly; two or more
				// open the chooser popup with those rows as P_QUERY_DATA.
				if( resultSet == null ) {
					// resultSet이 null == 조회하지 않았거나 조회실패
					onWindowResult("USERBU", "CANCEL", null);
				} else if( resultSet.size() < 1 ) {
					// resultSet size가 0 == 조회는 성공했으나 1건도 없음
					OblafenApp.delayRunSafe( new Runnable() {
						@Override
						public void run() {
							OblafenApp.error((String)params.get("P_NO_DATA_MESSAGE"));
							
							onWindowResult("USERBU", "CANCEL", null);
						}
					});
				} else if( resultSet.size() == 1 ) {
					// resultSet size가 1건 == 조회 성공
					onWindowResult("USERBU", "OK", resultSet.get(0));
				} else {
					// 2건 이상 조회 - popup
					params.put("P_QUERY_DATA", resultSet);
					
					CommonPopupManager.getInstance().showUserBuPopup(params);
				}
			}
		};
		// Registers the lookup above as the change handler for the business-unit field.
		OblafenApp.setInit(txtQBuCd, changedBuCdHandler);
		
		btnQBuCd.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				CommonPopupManager.getInstance().showUserBuPopup();
			}
		});
	}
	
	/**
	 * Empties both grid data sets; clearType is not consulted.
	 */
	public void onClear( int clearType ) {
		// 화면 초기화
		gdsMaster.clear();
		gdsDetail.clear();
	}
	
	/**
	 * Each search first calls onClear. A missing outbound date stops the search with an error and
	 * puts focus on the picker. On a nonzero result code the error is shown and the grid stays
	 * empty; otherwise the rows are added.
	 */
	public void onInquiry(){
		onClear();
		
		// An empty business unit is sent as the wildcard %.
		String buCd = OblafenApp.getValue(txtQBuCd, "%");
		String outboundDate = OblafenApp.getValue(dtpQOutboundDate);
		String deliveryCd = OblafenApp.getValue(txtQDeliveryCd);
		String deliveryNm = OblafenApp.getValue(txtQDeliveryNm);
		final String outboundBatch = OblafenApp.getValue(cboQOutboundBatch);

		if(OblafenApp.isNull(outboundDate)) {
			OblafenApp.error("츨고일자를 입력하십시오.");
			OblafenApp.setFocus(dtpQOutboundDate);
			return;
		}
		
		HttpEntity requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOB03010E0.RS_P3_MASTER"),
			OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD", lastCenterCd),
				OblafenApp.toEntry("P_BU_CD", buCd),
				OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate),
				OblafenApp.toEntry("P_OUTBOUND_BATCH", outboundBatch),
				OblafenApp.toEntry("P_DELIVERY_CD", deliveryCd),
				OblafenApp.toEntry("P_DELIVERY_NM", deliveryNm),
				OblafenApp.toEntry("P_ONLINE_YN", "N")
			))
		);
		
		ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getDataSet.do", requestParams);
		
		if( resultVo.getResultCd() != 0 ) {
			OblafenApp.error(resultVo);
			return;
		}
		
		List<Map<String, Object>> resultSet = resultVo.getResultSet();
		
		if( resultSet != null && resultSet.size() > 0 ) {
			gdsMaster.addAll(resultSet);
		}
		
		// Runs even when nothing came back; grdMasterOnScroll returns early when the master grid
		// has no rows.
		gdsMaster.select(0);
	}
	
	/**
	 * Only USERBU results are handled. OK copies BU_CD and BU_NM into the filters and stores the
	 * code in lastBuCd; CANCEL blanks both fields; any other result only refocuses the code field.
	 * Writing txtQBuCd here also triggers its text listener.
	 */
	public void onWindowResult(String windowType, String resultType, Map<String, Object> resultData) {
		logger.debug("onWindowResult: " + windowType + ", " + resultType + ", " + (resultData == null ? "null" : resultData.toString()) );
		if( "USERBU".equals(windowType) ) { // 사업부 팝업 결과
			if( "OK".equals(resultType) ) {
				// The OK path dereferences resultData, so OK must come with a row.
				OblafenApp.setValue(txtQBuCd, resultData.get("BU_CD"));
				OblafenApp.setValue(edtQBuNm, resultData.get("BU_NM"));

				lastBuCd = (String)resultData.get("BU_CD");
				
				OblafenApp.setFocus(txtQBuCd);
			} else if( "CANCEL".equals(resultType) ) {
				OblafenApp.setValue(txtQBuCd);
				OblafenApp.setValue(edtQBuNm);
				
				OblafenApp.setFocus(txtQBuCd);
			} else {
				OblafenApp.setFocus(txtQBuCd);
			}
		}
	}
	
	/**
	 * Columns are added before gdsMaster.initialize. The row callback returns stySpecial for rows
	 * whose INSPECT_YN is Y and null for all others.
	 */
	public void grdMasterInitialize() {
		gdsMaster = new GridDataSet(grdMaster);
		gdsMaster.columnAddAll(
			GridColumn.forNumberColumn("id", "No", false, 60),
			GridColumn.forTextColumn("BU_CD", "사업부", 70, Pos.CENTER),
			GridColumn.forTextColumn("BU_NM", "사업부명", 90, Pos.CENTER),
			GridColumn.forTextColumn("OUTBOUND_DATE", "출고일자", 90, Pos.CENTER),
			GridColumn.forTextColumn("OUTBOUND_NO", "출고번호", 70, Pos.CENTER),
			GridColumn.forTextColumn("OUTBOUND_BATCH", "출고차수", 70, Pos.CENTER),
			GridColumn.forTextColumn("INOUT_NM", "출고구분", 80),
			GridColumn.forTextColumn("DELIVERY_CD", "배송처", 70),
			GridColumn.forTextColumn("DELIVERY_NM", "배송처명", 140),
			GridColumn.forTextColumn("RDELIVERY_CD", "실배송처", 70),
			GridColumn.forTextColumn("RDELIVERY_NM", "실배송처명", 140),
			GridColumn.forTextColumn("BU_DATE", "전표일자", 90, Pos.CENTER),
			GridColumn.forTextColumn("BU_NO", "전표번호", 120),
			GridColumn.forTextColumn("SO_DATE", "주문일자", 90, Pos.CENTER),
			GridColumn.forTextColumn("SO_NO", "주문번호", 120),
			GridColumn.forTextColumn("OUTBOUND_STATE_D", "진행상태", 80, Pos.CENTER),
			GridColumn.forTextColumn("INSPECT_YN", "검수여부", 70, Pos.CENTER),
			GridColumn.forTextColumn("REMARK1", "비고", 120)
		);
		
		gdsMaster.autoWidthColumnAddAll("REMARK1");
		
		gdsMaster.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				if( "Y".equals(rowData.get("INSPECT_YN")) ) {
					return "stySpecial";
				}
				
				return null;
			}
		});
		
		gdsMaster.initialize();
		
		// Reloads the detail grid for whichever master row is selected when the event fires.
		grdMaster.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdMasterOnScroll(gdsMaster.getSelectedItem());
			}
		});

		grdMaster.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Acts on a primary-button click with a count above one on a non-empty grid.
				// Unlike Save, it shows no error when no row is selected, so onApply then closes
				// with CANCEL.
				if (MouseButton.PRIMARY.equals(event.getButton()) && event.getClickCount() > 1) {
					if( gdsMaster.getRowCount() == 0 ) return;

					onApply();
			   	}
			}
		});
	}
	
	/**
	 * The detail key comes from the master row itself (CENTER_CD, BU_CD, OUTBOUND_DATE and
	 * OUTBOUND_NO), not from the filter fields. Clearing first means a failed or empty result
	 * leaves the detail grid blank.
	 */
	public void grdMasterOnScroll(Map<String, Object> rowData) {
		gdsDetail.clear();
		
		if( gdsMaster.getRowCount() == 0 ) return;
		
		HttpEntity requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOB03010E0.RS_P3_DETAIL"),
			OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD", rowData.get("CENTER_CD")),
				OblafenApp.toEntry("P_BU_CD", rowData.get("BU_CD")),
				OblafenApp.toEntry("P_OUTBOUND_DATE", rowData.get("OUTBOUND_DATE")),
				OblafenApp.toEntry("P_OUTBOUND_NO", rowData.get("OUTBOUND_NO"))
			))
		);
		
		ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getDataSet.do", requestParams);

		if( resultVo.getResultCd() != 0 ) {
			OblafenApp.error(resultVo);
			return;
		}

		List<Map<String, Object>> resultSet = resultVo.getResultSet();

		if( resultSet != null && resultSet.size() > 0 ) {
			gdsDetail.addAll(resultSet);
		}

		gdsDetail.select(0);
	}
	
	/**
	 * Built like the master grid, but the row callback always returns null, so no detail row gets
	 * a special style.
	 */
	public void grdDetailInitialize() {
		gdsDetail = new GridDataSet(grdDetail);
		gdsDetail.columnAddAll(
			GridColumn.forNumberColumn("id", "No", false, 60),
			GridColumn.forTextColumn("LINE_NO", "순번", 16, Pos.CENTER_RIGHT),
			GridColumn.forTextColumn("ITEM_CD", "상품코드", 120),
			GridColumn.forTextColumn("ITEM_NM", "상품명", 300),
			GridColumn.forTextColumn("ITEM_SPEC", "규격", 70),
			GridColumn.forNumberColumn("ENTRY_QTY", "등록수량", 70),
			GridColumn.forTextColumn("REMARK1", "비고", 70)
		);
		
		gdsDetail.autoWidthColumnAddAll("REMARK1");
		
		gdsDetail.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> rowData) {
				return null;
			}
		});
		
		gdsDetail.initialize();
		
		grdDetail.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
			public void handle(Event event) {
				grdDetailOnScroll(gdsDetail.getSelectedItem());
			}
		});
		
		// 첫번째 행 선택
		gdsDetail.select(0);
	}
	
	public void grdDetailOnScroll(Map<String, Object> rowData) {
		
	}

	/**
	 * Queries WC.POP_OUTBOUND_BATCH for the caller's center, the current business unit (% when
	 * empty) and the picker date, with P_OUTBOUND_DIV fixed at 1. The method ends by selecting
	 * index 0, so a caller that wants another batch must set it after this call, as onShown does.
	 */
	public void setOutboundBatchCombo() {
		lastOutboundDate = OblafenApp.getValue(dtpQOutboundDate);
		
		OblafenApp.setInit(cboQOutboundBatch, "/SCAN_LOB03010E0/getDataSet.do",
			OblafenApp.toMap(
				// P_QUERY_ID
				OblafenApp.toEntry("P_QUERY_ID", "WC.POP_OUTBOUND_BATCH"),

				// P_QUERY_PARAMS
				OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
					// 조회조건 parameter 값
					OblafenApp.toEntry("P_CENTER_CD", parameters.get("P_CENTER_CD")),
					OblafenApp.toEntry("P_BU_CD", OblafenApp.nullTo(OblafenApp.getValue(txtQBuCd), "%")),
					OblafenApp.toEntry("P_OUTBOUND_DATE", lastOutboundDate),
					OblafenApp.toEntry("P_OUTBOUND_DIV", "1")
				))
			),
		OblafenApp.toMap(
			OblafenApp.toEntry("codeField", "OUTBOUND_BATCH"),	// code필드
			OblafenApp.toEntry("nameField", "OUTBOUND_BATCH_D"),	// name 필드
			OblafenApp.toEntry("addAll", true)					// 전체 추가 여부
		));

		OblafenApp.setValue(cboQOutboundBatch, 0);
	}

	/**
	 * Close action is OK with the selected row as P_CLOSE_DATA, or CANCEL with null when nothing
	 * is selected. In both cases the caller's P_WINDOW_TYPE is passed back.
	 */
	public void onApply() {
		Map<String, Object> closeParams = new HashMap<String, Object>();
		
		Map<String, Object> rowData = gdsMaster.getSelectedItem();
		if( rowData == null ) {
			closeParams.put("P_CLOSE_ACTION", "CANCEL");
			closeParams.put("P_CLOSE_DATA", null);
		} else {
			closeParams.put("P_CLOSE_ACTION", "OK");
			closeParams.put("P_CLOSE_DATA", rowData);
		}
		
		closeParams.put("P_WINDOW_TYPE", parameters.get("P_WINDOW_TYPE"));
		
		OblafenApp.closeProgram(getProgramId(), closeParams);
	}
}
