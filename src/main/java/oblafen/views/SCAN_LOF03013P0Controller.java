/*
 * Lets the operator pick one outbound record in a popup and hands it back to the window that
 * opened it. onShown reads the opener's parameter map, sets the center label, date, batch and
 * search mode, fills the batch combo and runs an inquiry. It then selects the row whose SHELF_NO
 * matches the passed next shelf number. An inquiry fills the master grid from a service call, and
 * each grid scroll event on the master loads that row's detail lines. Changing the date, batch or
 * search mode clears both grids; onApply closes the program and returns the selected row together
 * with the search mode.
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
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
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

/**
 * 화면 프로그램 Controller - SCAN_LOF03013P0 : (스캔)출고처리 팝업
 */
public class SCAN_LOF03013P0Controller extends OblafenControllerSupport {
    private static final Logger logger = LoggerFactory.getLogger(SCAN_LOF03013P0Controller.class);

    @FXML
    private AnchorPane acpRoot; // Main AnchorPane
    @FXML
    private Label lblQCenterCdF; // 센터코드
    @FXML
    private Label lblQBuCdF; // 사업부
    // 조회 조건
    @FXML
    private Label lblQShelfNo; // 수령자/DAS번호
    @FXML
    private DatePicker dtpQOutboundDate; // 출고일자
    @FXML
    private ComboBox<String> cboQOutboundBatch; // 출고차수
    @FXML
    private TextField txtQShelfNo; // 수령자/DAS번호 입력
    @FXML
    private RadioButton rgbQSearchDiv1; // 수령자
    @FXML
    private RadioButton rgbQSearchDiv2; // DAS번호
    // 출고정보
    @FXML
    private TableView<Map<String, Object>> grdMaster; // 출고정보
    /**
     * Created in grdMasterInitialize, so initializeControls must have run before onShown,
     * onInquiry or any handler touches it; it holds the rows shown in grdMaster.
     */
    private GridDataSet gdsMaster;
    // 출고상세정보
    @FXML
    private TableView<Map<String, Object>> grdDetail; // 출고상세정보
    /**
     * Created in grdDetailInitialize and refilled each time the master grid scrolls to another
     * row.
     */
    private GridDataSet gdsDetail;
    // 적용
    @FXML
    private Button btnSearch; // 조회
    @FXML
    private Button btnSave; // 적용
    @FXML
    private Button btnCancel; // 닫기

    // 화면파라미터
    private Map<String, Object> parameters = new HashMap<>();
    // 최종조회 센터/출고일/출고차수
    private String lastCenterCd = null;
    /**
     * Written in onShown and by setOutboundBatchCombo from the date picker, and sent as the date
     * of the batch combo query.
     */
    private String lastOutboundDate = null;
    /**
     * Overwritten from the combo on every batch change and at the start of each inquiry, and sent
     * as P_OUTBOUND_BATCH in the master query; an empty value stops the inquiry with a message.
     */
    private String lastOutboundBatch = null;

    /** Oblafen ChildWindow Method */

    /**
     * 화면 초기화 override
     * @param fxmlLoader
     * @param root
     * @throws Exception
     */
    @Override
    public void onInitialize(FXMLLoader fxmlLoader, Parent root) throws Exception {
        // No screen-specific setup here; controls and handlers are wired in initializeControls.
        super.onInitialize(fxmlLoader, root);
    }

    /**
     * shown Override
     * @param event
     */
    public void onShown(ChildWindowEvent event) {
        logger.debug(logger.getName() + " shown...");

        // Both stay null when no arguments were passed, which leads to receiver mode and no row
        // preselection below.
        String nextShelfNo = null;
        String dasBatchYn = null;

        // Only args[0] is read, and it must be the opener's Map, otherwise the cast throws
        // ClassCastException.
        Object[] args = getArguments();
        if (args != null) {
            // The parameters field is reused across showings, so it is cleared first to keep keys
            // from an earlier call from lingering.
            parameters.clear();
            parameters.putAll( (Map<String, Object>) args[0] );

            // 화면전달 파라미터 처리
            // 센터코드
            OblafenApp.setValue(lblQCenterCdF, OblafenApp.toDisplayCombo( parameters.get("P_CENTER_CD"), parameters.get("P_CENTER_NM")));
            // The business unit is fixed to all units here; the queries below send an empty or "%"
            // BU code instead of a chosen one.
            OblafenApp.setValue(lblQBuCdF, "* - 전체사업부");
            // The center is taken only from the parameters and is later sent as P_CENTER_CD in the
            // master query.
            lastCenterCd = (String) parameters.get("P_CENTER_CD");
            // 출고일자 파라미터가 있는 경우 적용
            if (! "".equals( OblafenApp.nullTo(parameters.get("P_OUTBOUND_DATE"), "")) ) {
                // Only a non-empty passed date replaces the login date set in initializeControls;
                // if it changes the picker value, the date listener also reloads the batch combo
                // and clears the grids.
                OblafenApp.setValue(dtpQOutboundDate, parameters.get("P_OUTBOUND_DATE"));
            }
            // 조회용 출고일
            lastOutboundDate = OblafenApp.getValue(dtpQOutboundDate);
            // 출고차수
            lastOutboundBatch = (String) parameters.get("P_OUTBOUND_BATCH");
            // 다음선반번호
            nextShelfNo = (String) parameters.get("P_NEXT_SHELF_NO");
            // DAS번호 구분
            dasBatchYn = (String) parameters.get("P_DAS_BATCH_YN");
        }

        // 수령자/ DAS번호 구분
        if ("Y".equals(dasBatchYn) ) {
            rgbQSearchDiv2.setSelected(true);
            OblafenApp.setValue(lblQShelfNo, "DAS번호");
            txtQShelfNo.getStyleClass().add("edtScannable");
        } else {
            rgbQSearchDiv1.setSelected(true);
            OblafenApp.setValue(lblQShelfNo, "수령자");
            txtQShelfNo.getStyleClass().add("edtNormal");
        }
        // 출고차수 콤보 add
        setOutboundBatchCombo();

        // Without a passed batch the first combo entry is chosen by index; otherwise the passed
        // batch value is selected.
        if (parameters.get("P_OUTBOUND_BATCH") == null) {
            OblafenApp.setValue(cboQOutboundBatch, 0);
        } else {
            OblafenApp.setValue(cboQOutboundBatch, parameters.get("P_OUTBOUND_BATCH"));
        }

        // 화면조회
        onInquiry();
        // 초기 선반번호에 출고정보 setting
        OblafenApp.setValue(txtQShelfNo, nextShelfNo);
        // searchVal returns -1 when no row has that SHELF_NO, in which case the first row selected
        // by onInquiry stays selected.
        if (OblafenApp.isNotNull(nextShelfNo)) {
            int searchIndex = gdsMaster.searchVal(OblafenApp.toMap(
                OblafenApp.toEntry("searchKey", new String[] {"SHELF_NO"}),
                OblafenApp.toEntry("searchVal", new Object[] {nextShelfNo})
                ));
            if (searchIndex > -1) {
                gdsMaster.select(searchIndex);
            }
        }
        // Focus goes to the field so the next scan or keystroke lands there.
        OblafenApp.setFocus(txtQShelfNo);
    }

    /**
     * 종료요청
     * @param event
     */
    @Override
    public void onCloseRequest(ChildWindowEvent event) {
        logger.debug(logger.getName() + " close request...");
    }

    /**
     * 종료시
     * @param event
     */
    public void onClose(ChildWindowEvent event) {
    }

    /**
     * 화면컨트롤 초기화
     */
    public void initializeControls() {
        logger.debug(logger.getName() + " initialize...");

        // 초기화
        OblafenApp.setInit(dtpQOutboundDate);
        // 조회일자 = 로긴일자 설정
        OblafenApp.setValue(dtpQOutboundDate, OblafenApp.getUserInfo("LOGIN_DATE"));

        // grdMaster Initialize
        grdMasterInitialize();
        // grdDetail Initialize
        grdDetailInitialize();

        // [이벤트등록]
        // 출고일자 변경시
        dtpQOutboundDate.valueProperty().addListener(new ChangeListener<LocalDate>() {
            @Override
            public void changed(ObservableValue<? extends LocalDate> observable, LocalDate oldValue, LocalDate newValue) {
                // 출고차수 콤보 add
                setOutboundBatchCombo();
                // 출고차수 선택
                OblafenApp.setValue(cboQOutboundBatch, 0);
                // CLEAR
                onClear();
            }
        });

        // 출고차수 변경시
        cboQOutboundBatch.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // The grids are cleared so results for the previous batch are not left on screen
                // under the new one.
                lastOutboundBatch = OblafenApp.getValue(cboQOutboundBatch);
                onClear();
            }
        });

        // 조회구분 rgrQSearchDiv 변경
        EventHandler<ActionEvent> searchDivAction = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onClear();
                setOutboundBatchCombo();
                // scannable 스타일 처리(1-수령자, 2-DAS번호 scan)
                txtQShelfNo.getStyleClass().removeAll("edtScannable", "edtNormal");
                if (rgbQSearchDiv2.isSelected()) {
                    OblafenApp.setValue(lblQShelfNo, "DAS번호");
                    txtQShelfNo.getStyleClass().add("edtScannable");
                }
                else {
                    OblafenApp.setValue(lblQShelfNo, "수령자");
                    txtQShelfNo.getStyleClass().add("edtNormal");
                }
                OblafenApp.setValue(txtQShelfNo);
            }
        };
        rgbQSearchDiv1.setOnAction(searchDivAction);
        rgbQSearchDiv2.setOnAction(searchDivAction);

        // DAS번호 KEYIN or SCAN 후 ENTER 시 해당 행 선택
        // 수령자 검색 후 Enter 시 조회
        txtQShelfNo.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (KeyCode.ENTER.equals( event.getCode() ) ) {
                    // Consumed so the Enter key event goes no further once handled here.
                    event.consume();
                    // DAS번호: 선반번호가 같은 행 선택
                    if (rgbQSearchDiv2.isSelected()) {
                        String shelfNo = OblafenApp.getValue(txtQShelfNo);
                        int searchIndex = gdsMaster.searchVal(OblafenApp.toMap(
                            OblafenApp.toEntry("searchKey", new String[] {"SHELF_NO"}),
                            OblafenApp.toEntry("searchVal", new Object[] {shelfNo})
                            ));
                        // With no matching shelf the current selection is left as it is.
                        if (searchIndex > -1) {
                            gdsMaster.select(searchIndex);
                        }
                    } else {
                        // 수령자명이 KEYIN or SCAN 일때만 onKeyPressed를 통해 조회한다. 나머지는 버튼클릭으로 조회한다.
                        onInquiry();
                    }
                }
            }
        });

        // 조회
        btnSearch.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onInquiry();
            }
        });

        // 닫기
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Closes without close parameters; only onApply returns data to the opener.
                OblafenApp.closeProgram( getProgramId() );
            }
        });

        // 적용
        btnSave.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Apply needs a selected master row; without this check onApply would close with a
                // CANCEL action instead of showing a message.
                if (gdsMaster.getSelectedItem() == null) {
                    OblafenApp.error("출고정보를 선택하세요.");
                    return;
                }
                onApply();
            }
        });
    }

    /**
     * CLEAR
     * @param clearType
     */
    public void onClear(int clearType) {
        // Empties both grids whatever clearType is.
        gdsMaster.clear();
        gdsDetail.clear();
    }

    /**
     * 조회
     */
    public void onInquiry() {
        // Clearing first means a failed check or a service error leaves both grids empty.
        onClear();
        // 조회조건
        String outboundDate = OblafenApp.getValue(dtpQOutboundDate);
        // Read from the combo again because the user may have changed it since the last inquiry.
        lastOutboundBatch = OblafenApp.getValue(cboQOutboundBatch);
        // 조회구분에 따라 DAS번호 또는 수령자명으로 조회
        String shelfNo = (rgbQSearchDiv2.isSelected()) ? OblafenApp.getValue(txtQShelfNo) : "";
        String shipperNm = (rgbQSearchDiv1.isSelected()) ? OblafenApp.getValue(txtQShelfNo) : "";

        // 필드 필수 체크
        if (OblafenApp.isNull(outboundDate)) {
            OblafenApp.error("츨고일자를 입력하십시오.");
            OblafenApp.setFocus(dtpQOutboundDate);
            return;
        } else if (OblafenApp.isNull(lastOutboundBatch)) {
            OblafenApp.error("출고차수를 선택하십시오.");
            OblafenApp.setFocus(cboQOutboundBatch);
            return;
        }

        // 조회구분
        String dasBatchYn = (rgbQSearchDiv2.isSelected()) ? "Y" : "N";

        // The master query goes by center, date, batch and mode, with an empty BU code and, in DAS
        // mode, an empty receiver name.
        HttpEntity requestParams = OblafenApp.toRequestParams(
            OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_P3_MASTER"),
            OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
                OblafenApp.toEntry("P_CENTER_CD", lastCenterCd),
                OblafenApp.toEntry("P_BU_CD", ""),
                OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate),
                OblafenApp.toEntry("P_OUTBOUND_BATCH", lastOutboundBatch),
                OblafenApp.toEntry("P_SHIPPER_NM", shipperNm),
                OblafenApp.toEntry("P_DAS_BATCH_YN", dasBatchYn)
                ))
            );
        // 조회 호출
        ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", requestParams);
        // A non-zero result code is a failure: the error is shown and the master grid stays empty.
        if (resultVo.getResultCd() != 0) {
            OblafenApp.error(resultVo);
            return;
        }
        List<Map<String, Object>> resultSet = resultVo.getResultSet();
        // A null or empty result set leaves the master grid empty.
        if (resultSet != null && resultSet.size() > 0) {
            gdsMaster.addAll(resultSet);
        }
        // 화면 FIRST SCROLL
        gdsMaster.select(0);

        // 조회건이 한개이고 조회조건(DAS번호)가 있다면 [적용]시킨다.
        if (OblafenApp.isNotNull(shelfNo)) {
            if (resultSet != null && resultSet.size() == 1) {
                Map<String, Object> rowData = gdsMaster.getSelectedItem();
                if (shelfNo.equals( rowData.get("SHELF_NO") ) ) {
                    onApply();
                }
            }
        }
    }

    /**
     * grdMaster Initialize
     */
    public void grdMasterInitialize() {
        // Columns are added before initialize is called on the dataset.
        gdsMaster = new GridDataSet(grdMaster);
        gdsMaster.columnAddAll(
            GridColumn.forNumberColumn("id", "No", false, 60),
            GridColumn.forTextColumn("BU_CD", "사업부", 70),
            GridColumn.forTextColumn("OUTBOUND_DATE", "출고일자", 90, Pos.CENTER),
            GridColumn.forTextColumn("OUTBOUND_NO", "출고번호", 70, Pos.CENTER),
            GridColumn.forTextColumn("SHELF_NO", "선반번호", 80, Pos.CENTER),
            GridColumn.forTextColumn("OUTBOUND_BATCH", "출고차수", 70, Pos.CENTER),
            GridColumn.forTextColumn("INOUT_NM", "출고구분", 80),
            GridColumn.forTextColumn("ORDERER_NM", "주문자명", 70),
            GridColumn.forTextColumn("SHIPPER_NM", "수령자명", 70),
            GridColumn.forTextColumn("BU_DATE", "전표일자", 90, Pos.CENTER),
            GridColumn.forTextColumn("BU_NO", "전표번호", 120),
            GridColumn.forTextColumn("SO_DATE", "주문일자", 90, Pos.CENTER),
            GridColumn.forTextColumn("SO_NO", "주문번호", 120),
            GridColumn.forTextColumn("REMARK1", "비고", 120)
        );

        // 가변컬럼 설정
        gdsMaster.autoWidthColumnAddAll("REMARK1");

        // Grid Special Class 설정
        gdsMaster.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
            @Override public String call(Map<String, Object> rowData) {
                if ("Y".equals( rowData.get("INSPECT_YN") ) ) {
                    return "stySpecial";
                }
                return null;
            }
        });

        // grdMaster Initialize
        gdsMaster.initialize();

        // 화면연계용 Method
        // --------------------------------------------------------------------------------------------------------
        // SCROLL 이벤트 Customize Handler
        grdMaster.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
            public void handle(Event event) {
                grdMasterOnScroll(gdsMaster.getSelectedItem());
            }
        });

        // SCROLL DOUBLE CLICK 이벤트 Customize Handler
        grdMaster.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {
                // 더블클릭 체크
                if (MouseButton.PRIMARY.equals( event.getButton() ) ) {
                    // A click count above one means double and triple primary clicks both apply;
                    // an empty grid is ignored.
                    if (event.getClickCount() > 1) {
                        // 선택값이 없으면 RETURN
                        if (gdsMaster.getRowCount() == 0) return;
                        // 적용버튼
                        onApply();
                    }
                }
            }
        });
    }

    /**
     * grdMaster grdMasterOnScroll 처리
     * @param rowData
     */
    public void grdMasterOnScroll(Map<String, Object> rowData) {
        // 상세조회
        // CLEAR
        gdsDetail.clear();
        // 선택된 값이 없으면 RETURN
        if (gdsMaster.getRowCount() == 0) return;

        // Details are keyed by CENTER_CD, BU_CD, OUTBOUND_DATE and OUTBOUND_NO of the master row,
        // so the master query has to return CENTER_CD even though it is not a displayed column.
        HttpEntity requestParams = OblafenApp.toRequestParams(
            OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_P3_DETAIL"),
            OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
                OblafenApp.toEntry("P_CENTER_CD", rowData.get("CENTER_CD")),
                OblafenApp.toEntry("P_BU_CD", rowData.get("BU_CD")),
                OblafenApp.toEntry("P_OUTBOUND_DATE", rowData.get("OUTBOUND_DATE")),
                OblafenApp.toEntry("P_OUTBOUND_NO", rowData.get("OUTBOUND_NO"))
                ))
            );
        // 조회 호출
        ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOF03010E0/getDataSet.do", requestParams);
        // On failure the error is shown and the detail grid, already cleared above, stays empty.
        if (resultVo.getResultCd() != 0) {
            OblafenApp.error(resultVo);
            return;
        }
        List<Map<String, Object>> resultSet = resultVo.getResultSet();
        if (resultSet != null && resultSet.size() > 0) {
            gdsDetail.addAll(resultSet);
        }
        // 화면 FIRST SCROLL
        gdsDetail.select(0);
    }

    /**
     * grdDetail Initialize
     */
    public void grdDetailInitialize() {
        // Detail rows get no special styling, since the callback below returns null for every row.
        gdsDetail = new GridDataSet(grdDetail);
        gdsDetail.columnAddAll(
            GridColumn.forNumberColumn("id", "No", false, 60),
            GridColumn.forTextColumn("LINE_NO", "순번", 16, Pos.CENTER_RIGHT),
            GridColumn.forTextColumn("ITEM_CD", "상품코드", 150),
            GridColumn.forTextColumn("ITEM_NM", "상품명", 90),
            GridColumn.forTextColumn("ITEM_SPEC", "규격", 80),
            GridColumn.forNumberColumn("ENTRY_QTY", "등록수량", 70)
        );

        // 가변컬럼 설정
        gdsDetail.autoWidthColumnAddAll("ITEM_NM");

        // Grid Special Class 설정
        gdsDetail.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
            @Override public String call(Map<String, Object> rowData) {
                return null;
            }
        });

        // grdDetail Initialize
        gdsDetail.initialize();

        // 화면연계용 Method
        // --------------------------------------------------------------------------------------------------------
        // SCROLL 이벤트 Customize Handler
        grdDetail.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
            public void handle(Event event) {
                // Passes the selected detail row to grdDetailOnScroll, which does nothing with it.
                grdDetailOnScroll(gdsDetail.getSelectedItem());
            }
        });

        // FIRST SCROLL
        gdsDetail.select(0);
    }

    /**
     * grdDetail grdDetailOnScroll 처리
     * @param rowData
     */
    public void grdDetailOnScroll(Map<String, Object> rowData) {

    }

    /**
     * BATCH 콤보 값 setting
     */
    public void setOutboundBatchCombo() {
        // The batch list depends on the date and the mode, so both are read fresh each time the
        // combo is filled.
        lastOutboundDate = OblafenApp.getValue(dtpQOutboundDate);
        String dasBatchYn = (rgbQSearchDiv2.isSelected()) ? "Y" : "N";

        // The combo is filled from the RS_P3_SUB query for all business units, with BATCH_CD as
        // the value and BATCH_NM as the label; the addAll option is true only in receiver mode.
        OblafenApp.setInit(cboQOutboundBatch,
            "/SCAN_LOF03010E0/getDataSet.do",
            OblafenApp.toMap(
                OblafenApp.toEntry("P_QUERY_ID", "SCAN_LOF03010E0.RS_P3_SUB"),
                OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
                    OblafenApp.toEntry("P_CENTER_CD", parameters.get("P_CENTER_CD") ),
                    OblafenApp.toEntry("P_BU_CD", "%"),
                    OblafenApp.toEntry("P_OUTBOUND_DATE", lastOutboundDate),
                    OblafenApp.toEntry("P_DAS_BATCH_YN", dasBatchYn)
                    ))
                ),
            OblafenApp.toMap(
                OblafenApp.toEntry("codeField","BATCH_CD"), OblafenApp.toEntry("nameField","BATCH_NM"), OblafenApp.toEntry("addAll", rgbQSearchDiv1.isSelected())
                ));
        // unselected Index Selected
        OblafenApp.setValue(cboQOutboundBatch, 0);
    }

    /**
     * 적용
     */
    public void onApply() {
        // The opener receives P_CLOSE_ACTION OK with the row in P_CLOSE_DATA, or CANCEL with null
        // when nothing is selected, and in both cases P_WINDOW_TYPE echoed from the opening
        // parameters.
        Map<String, Object> closeParams = new HashMap<String, Object>();
        Map<String, Object> rowData = gdsMaster.getSelectedItem();
        // 조회구분
        String dasBatchYn = (rgbQSearchDiv2.isSelected()) ? "Y" : "N";

        if (rowData == null) {
            closeParams.put("P_CLOSE_ACTION", "CANCEL");
            closeParams.put("P_CLOSE_DATA", null);
        } else {
            // 조회구분 파라미터 추가
            rowData.put("DAS_BATCH_YN", dasBatchYn);
            closeParams.put("P_CLOSE_ACTION", "OK");
            closeParams.put("P_CLOSE_DATA", rowData);
        }
        // Set WINDOW_TYPE
        closeParams.put("P_WINDOW_TYPE", parameters.get("P_WINDOW_TYPE") );
        // Window Return Param With Close
        OblafenApp.closeProgram( getProgramId(), closeParams );
    }
}
