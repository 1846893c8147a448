/*
 * Shows one outbound order's boxes, items and serial numbers in three tabs, and lets the user
 * correct inspected quantities, delete or merge boxes, and print waybill labels or a transaction
 * statement. onShown copies the caller's map into parameters, fills the header labels, enables or
 * hides buttons by policy and inspection flags, and then calls onInquiry, which fills nine grids
 * through nine queries to one getDataSet endpoint. In each tab, selecting a master row installs a
 * filter on the detail grid, and selecting a detail row filters the serial grid below it. Edits on
 * the T2 and T3 detail grids are checked against entry quantities and flag rows "U" for onSave.
 * Each successful save, delete or merge reloads everything through onInquiry.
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
 * The nine GridDataSet fields wrap the nine FXML tables one to one. Each is created only in its
 * grd...Initialize method, all of which initializeControls calls, so every method that touches a
 * data set depends on initializeControls having run first.
 */
public class SCAN_LOM03011P0Controller extends OblafenControllerSupport {
    private static final Logger logger  = LoggerFactory.getLogger(SCAN_LOM03011P0Controller.class);
    @FXML private AnchorPane         acpRoot;
    @FXML private Label              lblBuDate;
    @FXML private Label              lblBuNo;
    @FXML private Label              lblOutboundDate;
    @FXML private Label              lblOutboundNo;
    @FXML private Label              lblOrdererNm;
    @FXML private Label              lblShipperNm;
    @FXML private Label              lblRemark1;
    @FXML private TabPane            tabMaster;
    @FXML private Tab                tsT1;
    @FXML private TableView<Map<String, Object>> grdT1Master;
    /**
     * Boxes of the order in tab T1, with a CHECK_YN column; the rows checked here drive box
     * delete, box merge and multi-box label printing.
     */
    private GridDataSet              gdsT1Master;
    @FXML private TableView<Map<String, Object>> grdT1Detail;
    /**
     * Items packed in the box selected in gdsT1Master; grdT1MasterOnScroll filters it by BOX_NO.
     */
    private GridDataSet              gdsT1Detail;
    @FXML private TableView<Map<String, Object>> grdT1Sub;
    /**
     * Serial numbers of the T1 detail row selected above it, filtered on the box, brand, item,
     * state and lot key.
     */
    private GridDataSet              gdsT1Sub;
    @FXML private Tab                tsT2;
    @FXML private TableView<Map<String, Object>> grdT2Master;
    /**
     * Items of the order with their ENTRY_QTY and a CONFIRM_QTY that grdT2DetailOnCellChange keeps
     * equal to the sum over all boxes.
     */
    private GridDataSet              gdsT2Master;
    @FXML private TableView<Map<String, Object>> grdT2Detail;
    /**
     * Per-box quantities of the item selected in gdsT2Master; its CONFIRM_QTY column is the one
     * edited and saved with saveType 1.
     */
    private GridDataSet              gdsT2Detail;
    @FXML private TableView<Map<String, Object>> grdT2Sub;
    private GridDataSet              gdsT2Sub;
    @FXML private Button             btnT2Save;
    @FXML private Tab                tsT3;
    @FXML private TableView<Map<String, Object>> grdT3Master;
    /**
     * Boxes of the order again, here used to filter gdsT3Detail by box and, through the selected
     * row, to decide whether T3 edits are allowed.
     */
    private GridDataSet              gdsT3Master;
    @FXML private TableView<Map<String, Object>> grdT3Detail;
    /**
     * Items of the box selected in gdsT3Master, carrying ENTRY_QTY, INSPECT_QTY, OTHER_BOX_QTY and
     * an editable CONFIRM_QTY that is saved with saveType 2.
     */
    private GridDataSet              gdsT3Detail;
    @FXML private TableView<Map<String, Object>> grdT3Sub;
    private GridDataSet              gdsT3Sub;
    @FXML private Button             btnT3Save;
    @FXML private Button             btnBoxDelete;
    @FXML private Button             btnBoxMerge;
    @FXML private Button             btnPrintWBLabel;
    @FXML private Button             btnPrintLOSpec;
    @FXML private Button             btnCancel;
    /**
     * Car division code taken from the caller; onPrintWBLabel prints report-based labels for "2",
     * ship-receipt labels for "3", and nothing for any other value.
     */
    private String                   lastCarDivAttr01Cd = null;
    /**
     * Waybill form code; in the "3" path "1910" selects printWB03Label and "1920" selects
     * printWB04Label.
     */
    private String                   lastWbFormDiv      = null;
    /**
     * Delivery method code; in the "2" path C1 or C2 selects LABEL_LOM06 and printWB01Label, B1 or
     * B2 selects LABEL_LOM04 and printWB02Label.
     */
    private String                   lastHdcDiv         = null;
    /**
     * Ship receipt number passed as the only print parameter in the "3" label path; a null value
     * stops that path before printing.
     */
    private String                   lastShipRcpNo      = null;
    /**
     * Copy of the caller's argument map. Every query, save and print reads its order keys, policy
     * flags (LO630, LO460, LO450), P_INSPECT_YN, P_PROGRAM_ID and P_REPORT_INFO from here, so it
     * must be filled before any of them run.
     */
    private Map<String, Object>      parameters         = new HashMap<String, Object>();

    @Override
    public void onInitialize(FXMLLoader loader, Parent root) throws Exception {
        // Adds nothing to the framework's own setup; controls and grids are built in
        // initializeControls instead.
        super.onInitialize(loader, root);
    }

    /**
     * Without arguments only the focus moves, and parameters and the last* fields keep whatever an
     * earlier showing left in them. The first argument must be a Map, or the cast throws before
     * anything is loaded.
     */
    public void onShown(ChildWindowEvent event) {
        logger.debug(logger.getName() + " shown...");
        final Object[] args = getArguments();
        if (args != null) {
            // Clearing before putAll keeps keys from a previous showing from leaking into this
            // order's queries and policy checks.
            parameters.clear();
            parameters.putAll((Map<String, Object>) args[0]);
            //Main에서 클릭한 row에 대한 마스터 정보
            OblafenApp.setValue(lblBuDate       , parameters.get("P_BU_DATE"));
            OblafenApp.setValue(lblBuNo         , parameters.get("P_BU_NO"));
            OblafenApp.setValue(lblOutboundDate , parameters.get("P_OUTBOUND_DATE"));
            OblafenApp.setValue(lblOutboundNo   , parameters.get("P_OUTBOUND_NO"));
            OblafenApp.setValue(lblOrdererNm    , parameters.get("P_ORDERER_NM"));
            OblafenApp.setValue(lblShipperNm    , parameters.get("P_SHIPER_NM"));
            OblafenApp.setValue(lblRemark1      , parameters.get("P_REMARK1"));            
            // The four print selectors are cached in fields so the print Runnables can read them
            // later without going back to the map.
            lastCarDivAttr01Cd = (String) parameters.get("P_CAR_DIV_ATTR01_CD");
            lastWbFormDiv      = (String) parameters.get("P_WB_FORM_DIV");
            lastHdcDiv         = (String) parameters.get("P_HDC_DIV"); //센터지정 배송수단
            lastShipRcpNo      = (String) parameters.get("P_SHIP_RCP_NO");            
            
            //출력 정책이 아니면 운송장, 거래명세서 출력 버튼을 숨김
            if (!"Y".equals(parameters.get("P_POLICY_LO630"))) {
                // With LO630 off both print buttons are hidden; LO460 below can only hide the
                // statement button further, never show it again.
                btnPrintWBLabel.setVisible(false);
                btnPrintLOSpec.setVisible(false);
            }
            
            //거래명세서 출력여부
            if (!"Y".equals(parameters.get("P_POLICY_LO460"))) {
                btnPrintLOSpec.setVisible(false);
            }
            
            // Example: LO630 "Y", LO460 "N", P_INSPECT_YN "Y" leaves the label button visible and
            // enabled, hides the statement button, and disables delete, merge and both saves.
            // Before inspection the statement button is disabled instead, matching the first guard
            // in onPrintLOSpec.
            if ("Y".equals(parameters.get("P_INSPECT_YN"))) {
                btnBoxDelete.setDisable(true);
                btnBoxMerge.setDisable(true);
                btnT2Save.setDisable(true);
                btnT3Save.setDisable(true);
            } else {
                btnPrintLOSpec.setDisable(true);
            }
            
            // Loads only when arguments arrived, since every query key comes from parameters.
            onInquiry(); //모든 데이터를 조회 처리함
        }
        // Runs on every showing, with or without arguments.
        OblafenApp.setFocus(grdT1Master);
    }

    @Override
    public void onCloseRequest(ChildWindowEvent event) {
        // Only logs; no state is saved or released when the window is asked to close.
        logger.debug(logger.getName() + " close request...");
        //프로그램 닫힘시 공통 처리되는 기능
        //없음
    }
    
    public void onClose(ChildWindowEvent event) { }

    /**
     * Buttons are wired here and the nine grids are built in master, detail, sub order for each
     * tab. Handlers other than Cancel consume their action event after running; Cancel closes the
     * program by its id.
     */
    public void initializeControls() {
        logger.debug(logger.getName() + " initialize...");
        
        //컨트롤별 이벤트 추가
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                OblafenApp.closeProgram(getProgramId());
            }
        });
        btnBoxDelete.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                onBoxDelete();
                event.consume();
            }
        });
        btnBoxMerge.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                onBoxMerge();
                event.consume();
            }
        });
        btnPrintWBLabel.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                onPrintWBLabel();
                event.consume();
            }
        });
        btnPrintLOSpec.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                onPrintLOSpec();
                event.consume();
            }
        });
        btnT2Save.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                // saveType 1 targets the T2 detail grid and 2 the T3 detail grid; onSave ignores
                // any other number.
                onSave(1);
                event.consume();
            }
        });
        btnT3Save.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent event) {
                onSave(2);
                event.consume();
            }
        });
        
        // The master and detail scroll handlers registered here refer to data sets created by the
        // later calls in this list; they only read those fields when an event fires.
        grdT1MasterInitialize();
        grdT1DetailInitialize();
        grdT1SubInitialize();
        grdT2MasterInitialize();
        grdT2DetailInitialize();
        grdT2SubInitialize();
        grdT3MasterInitialize();
        grdT3DetailInitialize();
        grdT3SubInitialize();
    }
    
    
    /**
     * result를 모두 clear 처리한다.
     * 
     * @param  clearType
     */
    public void onClear(int clearType) {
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
    
    /*
     * 이 프로그램은 화면 초기화시 조회기능을 수행하도록 별도의 onShown 메서드에서 호출하셔서 처리하셔야 합니다.
     * 그러나, 재조회에 대한 요청이 있을 수 있으므로 전체를 조회하는 기능을 별도로 제공해 놓습니다.
     */
    /**
     * 현재 검색조건에 대해 조회기능을 수행한다.
     */
    public void onInquiry() {
        this.onClear();
        
        // These four keys identify the order for all nine queries; they come from parameters, not
        // from any grid row.
        String     centerCd     = (String  ) parameters.get("P_CENTER_CD");
        String     buCd         = (String  ) parameters.get("P_BU_CD");
        String     outboundDate = (String  ) parameters.get("P_OUTBOUND_DATE");
        String     outboundNo   = (String  ) parameters.get("P_OUTBOUND_NO");
        
        HttpEntity requestParams;
        ResultVo   resultVo;
        List<Map<String, Object>> resultSet;
        
        //T1
        requestParams = OblafenApp.toRequestParams(
            OblafenApp.toEntry("P_QUERY_ID"    , "SCAN_LOM03010E0.RS_P1_T1_MASTER")
          , OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
              OblafenApp.toEntry("P_CENTER_CD"    , centerCd)
            , OblafenApp.toEntry("P_BU_CD"        , buCd)
            , OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
            , OblafenApp.toEntry("P_OUTBOUND_NO"  , outboundNo)
        ))  
      );
      // Every query goes to the same getDataSet endpoint and differs only by P_QUERY_ID. A nonzero
      // result code shows the error and returns, so no later query is sent and the grids after the
      // failing one stay unfilled.
      resultVo  = OblafenApp.serviceCall("/SCAN_LOM03010E0/getDataSet.do", requestParams);
      if (resultVo.getResultCd() != 0) {
          OblafenApp.error(resultVo);
          return;
      } else {
          resultSet = resultVo.getResultSet();
          // A null or empty result set adds nothing and is not treated as an error.
          if (resultSet != null && resultSet.size() > 0) {
              gdsT1Master.addAll(resultSet);
          }
      }
      
      requestParams = OblafenApp.toRequestParams(
          OblafenApp.toEntry("P_QUERY_ID"    , "SCAN_LOM03010E0.RS_P1_T1_DETAIL")
        , OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
            OblafenApp.toEntry("P_CENTER_CD"    , centerCd)
          , OblafenApp.toEntry("P_BU_CD"        , buCd)
          , OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
          , OblafenApp.toEntry("P_OUTBOUND_NO"  , outboundNo)
        ))  
    );
    // Same keys, T1 detail query: item rows for all boxes, later narrowed per box by the filter
    // from grdT1MasterOnScroll.
    resultVo  = OblafenApp.serviceCall("/SCAN_LOM03010E0/getDataSet.do", requestParams);
    if (resultVo.getResultCd() != 0) {
        OblafenApp.error(resultVo);
        return;
    } else {
        resultSet = resultVo.getResultSet();
        if (resultSet != null && resultSet.size() > 0) {
            gdsT1Detail.addAll(resultSet);
        }
    }
          
    requestParams = OblafenApp.toRequestParams(
        OblafenApp.toEntry("P_QUERY_ID"    , "SCAN_LOM03010E0.RS_P1_T1_SUB")
      , OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
          OblafenApp.toEntry("P_CENTER_CD"    , centerCd)
        , OblafenApp.toEntry("P_BU_CD"        , buCd)
        , OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
        , OblafenApp.toEntry("P_OUTBOUND_NO"  , outboundNo)
      ))          
    );
    
    // T1 serial rows for every box and item, later narrowed by the composite key filter from
    // grdT1DetailOnScroll.
    resultVo  = OblafenApp.serviceCall("/SCAN_LOM03010E0/getDataSet.do", requestParams);
    if (resultVo.getResultCd() != 0) {
        OblafenApp.error(resultVo);
        return;
    } else {
        resultSet = resultVo.getResultSet();
        if (resultSet != null && resultSet.size() > 0) {
            gdsT1Sub.addAll(resultSet);
        }
    }
    // Selection of the first box is made only after the detail and serial sets of the tab are
    // filled, since the filters built in the OnScroll methods read the selected master row and act
    // on those sets.
    gdsT1Master.select(0);
      
    //T2
    requestParams = OblafenApp.toRequestParams(
      OblafenApp.toEntry("P_QUERY_ID"    , "SCAN_LOM03010E0.RS_P1_T2_MASTER")
    , OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
        OblafenApp.toEntry("P_CENTER_CD"    , centerCd)
      , OblafenApp.toEntry("P_BU_CD"        , buCd)
      , OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
      , OblafenApp.toEntry("P_OUTBOUND_NO"  , outboundNo)
      ))  
    );
    // T2 repeats the T1 pattern with its own query ids: items as master, per-box quantities as
    // detail, serials as sub.
    resultVo  = OblafenApp.serviceCall("/SCAN_LOM03010E0/getDataSet.do", requestParams);
    if (resultVo.getResultCd() != 0) {
        OblafenApp.error(resultVo);
        return;
    } else {
        resultSet = resultVo.getResultSet();
        if (resultSet != null && resultSet.size() > 0) {
            gdsT2Master.addAll(resultSet);
        }
    }
    
    requestParams = OblafenApp.toRequestParams(
      OblafenApp.toEntry("P_QUERY_ID"    , "SCAN_LOM03010E0.RS_P1_T2_DETAIL")
    , OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
        OblafenApp.toEntry("P_CENTER_CD"    , centerCd)
      , OblafenApp.toEntry("P_BU_CD"        , buCd)
      , OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
      , OblafenApp.toEntry("P_OUTBOUND_NO"  , outboundNo)
    ))  
    );
    resultVo  = OblafenApp.serviceCall("/SCAN_LOM03010E0/getDataSet.do", requestParams);
    if (resultVo.getResultCd() != 0) {
        OblafenApp.error(resultVo);
        return;
    } else {
        resultSet = resultVo.getResultSet();
        if (resultSet != null && resultSet.size() > 0) {
            gdsT2Detail.addAll(resultSet);
        }
    }
        
    requestParams = OblafenApp.toRequestParams(
      OblafenApp.toEntry("P_QUERY_ID"    , "SCAN_LOM03010E0.RS_P1_T2_SUB")
    , OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
        OblafenApp.toEntry("P_CENTER_CD"    , centerCd)
      , OblafenApp.toEntry("P_BU_CD"        , buCd)
      , OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
      , OblafenApp.toEntry("P_OUTBOUND_NO"  , outboundNo)
      ))          
    );
    resultVo  = OblafenApp.serviceCall("/SCAN_LOM03010E0/getDataSet.do", requestParams);
    if (resultVo.getResultCd() != 0) {
        OblafenApp.error(resultVo);
        return;
    } else {
        resultSet = resultVo.getResultSet();
        if (resultSet != null && resultSet.size() > 0) {
            gdsT2Sub.addAll(resultSet);
        }
    }
    // As in T1, the first item is selected only after the T2 detail and serial sets are filled.
    gdsT2Master.select(0);
    
    //T3
    requestParams = OblafenApp.toRequestParams(
      OblafenApp.toEntry("P_QUERY_ID"    , "SCAN_LOM03010E0.RS_P1_T3_MASTER")
    , OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
        OblafenApp.toEntry("P_CENTER_CD"    , centerCd)
      , OblafenApp.toEntry("P_BU_CD"        , buCd)
      , OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
      , OblafenApp.toEntry("P_OUTBOUND_NO"  , outboundNo)
      ))  
    );
    // T3 loads boxes as master, items per box as detail and serials as sub, again stopping at the
    // first failing call.
    resultVo  = OblafenApp.serviceCall("/SCAN_LOM03010E0/getDataSet.do", requestParams);
    if (resultVo.getResultCd() != 0) {
        OblafenApp.error(resultVo);
        return;
    } else {
        resultSet = resultVo.getResultSet();
        if (resultSet != null && resultSet.size() > 0) {
            gdsT3Master.addAll(resultSet);
        }
    }
    
    requestParams = OblafenApp.toRequestParams(
      OblafenApp.toEntry("P_QUERY_ID"    , "SCAN_LOM03010E0.RS_P1_T3_DETAIL")
    , OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
        OblafenApp.toEntry("P_CENTER_CD"    , centerCd)
      , OblafenApp.toEntry("P_BU_CD"        , buCd)
      , OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
      , OblafenApp.toEntry("P_OUTBOUND_NO"  , outboundNo)
      ))  
    );
    resultVo  = OblafenApp.serviceCall("/SCAN_LOM03010E0/getDataSet.do", requestParams);
    if (resultVo.getResultCd() != 0) {
        OblafenApp.error(resultVo);
        return;
    } else {
        resultSet = resultVo.getResultSet();
        if (resultSet != null && resultSet.size() > 0) {
            gdsT3Detail.addAll(resultSet);
        }
    }
      
    requestParams = OblafenApp.toRequestParams(
      OblafenApp.toEntry("P_QUERY_ID"    , "SCAN_LOM03010E0.RS_P1_T3_SUB")
    , OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap(
        OblafenApp.toEntry("P_CENTER_CD"    , centerCd)
      , OblafenApp.toEntry("P_BU_CD"        , buCd)
      , OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
      , OblafenApp.toEntry("P_OUTBOUND_NO"  , outboundNo)
      ))          
    );
    resultVo  = OblafenApp.serviceCall("/SCAN_LOM03010E0/getDataSet.do", requestParams);
    if (resultVo.getResultCd() != 0) {
        OblafenApp.error(resultVo);
        return;
    } else {
        resultSet = resultVo.getResultSet();
        if (resultSet != null && resultSet.size() > 0) {
            gdsT3Sub.addAll(resultSet);
        }
    }
    // Last step of a full load; if any earlier query failed, this selection is never reached.
    gdsT3Master.select(0);
    }
        
    /**
     * 수정된 데이터에 한하여, 저장 처리를 수행한다.
     * 
     * @param  saveType
     */
    public void onSave(int saveType) {
        // After inspection nothing is saved and no message is shown, mirroring the disabled save
        // buttons.
        if ("Y".equals(parameters.get("P_INSPECT_YN"))) {
            return;
        }
        // Only an explicit "N" for EXE_LEVEL1 blocks saving; any other value, including null, lets
        // the save go on.
        if ("N".equals(OblafenApp.getProgramInfo((String  ) parameters.get("P_PROGRAM_ID"), "EXE_LEVEL1"))) {
            OblafenApp.error("해당 프로그램의 저장권한이 없습니다.");
            return;
        }
        
        GridDataSet targetGDS;
        // The same save path serves both tabs; only the detail set read below changes.
        if (saveType == 1) targetGDS = gdsT2Detail;
        else if (saveType == 2) targetGDS = gdsT3Detail;
        else return;
        
        // An empty grid returns silently, before the edited-row check that would show a message.
        int rowCount = targetGDS.getRowCount();
        if (rowCount == 0) {
            return;
        }
        
        Map<String, Object> saveData;
        Map<String, Object> rowData;
        List<Map<String, Object>> saveSet = new ArrayList<Map<String, Object>>();
        for (int row = 0; row < rowCount; row++) {
            rowData = targetGDS.getRow(row);
            // Only rows the cell-change handlers flagged "U" are sent. Example: five detail rows
            // with two edited produce a saveSet of two maps, each keyed by order, box, brand,
            // item, state and lot plus the new CONFIRM_QTY.
            if ("U".equals(rowData.get("CRUD"))) {
                saveData = new HashMap<String, Object>();
                saveData.put("P_CENTER_CD"           , rowData.get("CENTER_CD"));
                saveData.put("P_BU_CD"               , rowData.get("BU_CD"));
                saveData.put("P_OUTBOUND_DATE"       , rowData.get("OUTBOUND_DATE"));
                saveData.put("P_OUTBOUND_NO"         , rowData.get("OUTBOUND_NO"));
                saveData.put("P_BOX_NO"              , rowData.get("BOX_NO"));
                saveData.put("P_BRAND_CD"            , rowData.get("BRAND_CD"));
                saveData.put("P_ITEM_CD"             , rowData.get("ITEM_CD"));
                saveData.put("P_ITEM_STATE"          , rowData.get("ITEM_STATE"));
                saveData.put("P_ITEM_LOT"            , rowData.get("ITEM_LOT"));
                saveData.put("P_CONFIRM_QTY"         , rowData.get("CONFIRM_QTY"));
                saveData.put("P_SAVE_TYPE"           , "P");
                saveSet.add(saveData);
            }    
        }
        // Rows exist but none was edited, so the user is told to edit first and no call is made.
        if (saveSet.size() == 0) {
            OblafenApp.error("수정 후 저장 처리하십시오.");
            return;
        }
           
        //데이터 저장로직 추가(macro: callLOScanPopBoxSave)
        HttpEntity requestParams;
        ResultVo resultVo;
           
        // The master map carries empty key fields and the user id; the rows to update are
        // identified only by the keys inside P_DS_DETAIL.
        requestParams = OblafenApp.toRequestParams(
            OblafenApp.toEntry("P_DS_MASTER", OblafenApp.toMap(
                OblafenApp.toEntry("P_CENTER_CD"          , "")
              , OblafenApp.toEntry("P_BU_CD"              , "")
              , OblafenApp.toEntry("P_OUTBOUND_DATE"      , "")
              , OblafenApp.toEntry("P_OUTBOUND_NO"        , "")
              , OblafenApp.toEntry("P_BOX_NO"             , "")
              , OblafenApp.toEntry("P_CARRIER_CD"         , "")
              , OblafenApp.toEntry("P_USER_ID"            , OblafenApp.getUserInfo("USER_ID"))
            ))
          , OblafenApp.toEntry("P_DS_DETAIL"              , saveSet)
          , OblafenApp.toEntry("P_COMPLETE_YN"            , "N")
          , OblafenApp.toEntry("P_ORDER_TYPE"             , parameters.get("P_ORDER_TYPE"))
          , OblafenApp.toEntry("P_SAVE_TYPE"              , "T2")
        );
        // One call saves all edited rows together; P_COMPLETE_YN "N" is sent with every save from
        // this window.
        resultVo = OblafenApp.serviceCall("/SCAN_LOM03010E0/callLOScanPopBoxSave.do", requestParams);
        if (resultVo.getResultCd() != 0) {
            OblafenApp.error(resultVo);
            return;
        } else {                
            OblafenApp.error("정상 저장 처리되었습니다.");
            // Reloading replaces the edited rows with server values, so their "U" flags are
            // dropped and a second save sends nothing until new edits are made.
            onInquiry();
        }
    }
        
    /**
     * 선택된 박스를 삭제 처리한다.
     */
    public void onBoxDelete() {
        // Checks run in a fixed order: inspected, no boxes, delete permission (EXE_LEVEL2),
        // nothing checked, then the confirmation dialog; each failing check stops before any row
        // is read.
        if ("Y".equals(parameters.get("P_INSPECT_YN"))) {
            return;
        }
         
        int rowCount = gdsT1Master.getRowCount();
        if (rowCount == 0) {
            return;
        }
         
        if ("N".equals(OblafenApp.getProgramInfo((String  ) parameters.get("P_PROGRAM_ID"), "EXE_LEVEL2"))) {
            OblafenApp.error("해당 프로그램의 삭제권한이 없습니다.");
            return;
        }
         
        // searchRows returns the indexes of rows whose CHECK_YN is "Y"; those indexes are used
        // with getRow below.
        List<Integer> checkedRows = gdsT1Master.searchRows(OblafenApp.toMap(  
            OblafenApp.toEntry("searchKey", new String[] { "CHECK_YN" })
            , OblafenApp.toEntry("searchVal", new Object[] { "Y" })
        ));
        // rowCount is reused from here on to hold the number of checked boxes, not the grid size.
        rowCount = checkedRows.size();
        if (rowCount == 0) {
            OblafenApp.error("삭제 처리할 박스를 선택하십시오.");
            return;
        }
         
        if (OblafenApp.confirm("선택한 박스를 삭제 처리하시겠습니까?") != ButtonType.YES) {
            return;
        }
         
        Map<String, Object> rowData;
        Map<String, Object> saveData;
        List<Map<String, Object>> saveSet = new ArrayList<Map<String, Object>>();
        // Each checked box becomes a map of its five key fields; no item or quantity data is sent
        // for a delete.
        for (int i = 0; i < rowCount; i++) {
            rowData = gdsT1Master.getRow(checkedRows.get(i));
            saveData = new HashMap<String, Object>();
            saveData.put("P_CENTER_CD"           , rowData.get("CENTER_CD"));
            saveData.put("P_BU_CD"               , rowData.get("BU_CD"));
            saveData.put("P_OUTBOUND_DATE"       , rowData.get("OUTBOUND_DATE"));
            saveData.put("P_OUTBOUND_NO"         , rowData.get("OUTBOUND_NO"));
            saveData.put("P_BOX_NO"              , rowData.get("BOX_NO"));
            saveSet.add(saveData);
        }
         
        //데이터 저장로직 추가(macro: callLOScanBoxDelete)
        HttpEntity requestParams;
        ResultVo resultVo;
         
        // All checked boxes go out in one call, with the user id beside the list rather than
        // inside each row.
        requestParams = OblafenApp.toRequestParams(
            OblafenApp.toEntry("P_DS_MASTER"      , saveSet)
          , OblafenApp.toEntry("P_USER_ID"        , OblafenApp.getUserInfo("USER_ID"))
        );
        resultVo  = OblafenApp.serviceCall("/SCAN_LOM03010E0/callLOScanBoxDelete.do", requestParams);
        if (resultVo.getResultCd() != 0) {
            OblafenApp.error(resultVo);
            return;
        } else {
            // The reload shows the order as the server left it after the delete.
            onInquiry();
        }
    }

    /**
     * 선택된 두개의 박스를 병합 처리한다.(박스번호가 작은 쪽에 모든 내용을 병합처리한다.)
     */
    public void onBoxMerge() {
        // Same order of checks as onBoxDelete, but merging needs the save right (EXE_LEVEL1)
        // instead of the delete right.
        if ("Y".equals(parameters.get("P_INSPECT_YN"))) {
            return;
        }
        if (gdsT1Master.getRowCount() == 0) {
            return;
        }

        if ("N".equals(OblafenApp.getProgramInfo((String)parameters.get("P_PROGRAM_ID"), "EXE_LEVEL1"))) {
            OblafenApp.error("해당 프로그램의 저장권한이 없습니다.");
            return;
        }

        List<Integer> checkedRows = gdsT1Master.searchRows(OblafenApp.toMap(
            OblafenApp.toEntry("searchKey", new String[] {"CHECK_YN"})
         ,  OblafenApp.toEntry("searchVal", new Object[] {"Y"})
        ));
        // Exactly two checked boxes are required; one or three checked boxes both get the same
        // message.
        if (checkedRows.size() != 2) {
            OblafenApp.error("병합 처리할 2개의 박스번호를 선택하십시오.");
            return;
        }

        Map<String, Object> firstRowData  = gdsT1Master.getRow(checkedRows.get(0));
        Map<String, Object> secondRowData = gdsT1Master.getRow(checkedRows.get(1));
        // Both boxes must be finished (BOXING_YN "Y"); otherwise the else branch shows a message
        // and the confirmation is never asked.
        if ("Y".equals(firstRowData.get("BOXING_YN")) && "Y".equals(secondRowData.get("BOXING_YN"))) { //박스완료만 병합가능함
            if (OblafenApp.confirm("선택한 박스를 병합 처리하시겠습니까?") != ButtonType.YES) {
                return;
            }
            
            // The smaller box number always becomes the target. Example: checked boxes 7 and 3
            // give P_BOX_NO_TO 3 and P_BOX_NO_FROM 7, whichever of the two was checked first;
            // equal numbers give both fields the same value.
            int firstBoxNo = OblafenApp.toInt(firstRowData.get("BOX_NO"));
            int secondBoxNo = OblafenApp.toInt(secondRowData.get("BOX_NO"));
            int toBoxNo, fromBoxNo;
            if (firstBoxNo > secondBoxNo) {
                toBoxNo = secondBoxNo;
                fromBoxNo = firstBoxNo;
            } else {
                toBoxNo = firstBoxNo;
                fromBoxNo = secondBoxNo;
            }

            HttpEntity requestParams;
            ResultVo   resultVo;

            // The order keys are taken from the first checked row only; the second row supplies
            // just its box number.
            requestParams = OblafenApp.toRequestParams(
                OblafenApp.toEntry("P_CENTER_CD"                    , firstRowData.get("CENTER_CD"))
                , OblafenApp.toEntry("P_BU_CD"                        , firstRowData.get("BU_CD"))
                , OblafenApp.toEntry("P_OUTBOUND_DATE"                , firstRowData.get("OUTBOUND_DATE"))
                , OblafenApp.toEntry("P_OUTBOUND_NO"                  , firstRowData.get("OUTBOUND_NO"))
                , OblafenApp.toEntry("P_BOX_NO_TO"                    , toBoxNo)
                , OblafenApp.toEntry("P_BOX_NO_FROM"                  , fromBoxNo)
                , OblafenApp.toEntry("P_USER_ID"                      , OblafenApp.getUserInfo("USER_ID"))
            );
            resultVo  = OblafenApp.serviceCall("/SCAN_LOM03010E0/callLOScanBoxMerge.do", requestParams);
            if (resultVo.getResultCd() != 0) {
                OblafenApp.error(resultVo);
                return;
            } else {
                onInquiry();
            }
        } else {
            OblafenApp.error("박스완료되지 않은 박스는 병합 처리할 수 없습니다.");
        }
    }
        
    /**
     * 선택된 운송장을 출력한다.
     */
    public void onPrintWBLabel() {
        // Does nothing when LO630 is off, matching the hidden button from onShown.
        if (!"Y".equals(parameters.get("P_POLICY_LO630"))) {
            return;
        }
        
        //출력 대상 key값 목록
        List<String> printSet = new ArrayList<String>();
        // The current tab decides where keys come from: T1 takes every checked and finished box,
        // T2 the selected detail row, and T3 (any other index) the selected master box. Each key
        // is "OUTBOUND_DATE;OUTBOUND_NO;BOX_NO", which the count update below splits again.
        int tabIndex = tabMaster.getSelectionModel().getSelectedIndex();
        if (tabIndex == 0) { //T1: 체크된 박스 -> 한번에 여러건 출력 가능
            // A box is collected only when both CHECK_YN and BOXING_YN are "Y", so checked boxes
            // that are still open are skipped silently.
            List<Integer> checkedRows = gdsT1Master.searchRows(OblafenApp.toMap(
                OblafenApp.toEntry("searchKey", new String[] { "CHECK_YN", "BOXING_YN" })
              , OblafenApp.toEntry("searchVal", new Object[] { "Y", "Y" })
            ));
            for (int i : checkedRows) {
                Map<String, Object> rowData = gdsT1Master.getRow(i);
                printSet.add(rowData.get("OUTBOUND_DATE") + ";" + rowData.get("OUTBOUND_NO") + ";" + rowData.get("BOX_NO"));
            }
        } else if (tabIndex == 1) { //T2: detail 선택시 단일 출력 가능
            Map<String, Object> rowData = gdsT2Detail.getSelectedItem();
            // No selection or an unfinished box leaves printSet empty and leads to the message
            // below.
            if (rowData != null && "Y".equals(rowData.get("BOXING_YN"))) {
                printSet.add(rowData.get("OUTBOUND_DATE") + ";" + rowData.get("OUTBOUND_NO") + ";" + rowData.get("BOX_NO"));
            }
        } else { //T3: master 선택시 단일 출력 가능
            Map<String, Object> rowData = gdsT3Master.getSelectedItem();
            if (rowData != null && "Y".equals(rowData.get("BOXING_YN"))) {
                printSet.add(rowData.get("OUTBOUND_DATE") + ";" + rowData.get("OUTBOUND_NO") + ";" + rowData.get("BOX_NO"));
            }
        }
        // Reached with an empty list when nothing printable is selected in the current tab; no
        // print is started.
        if (printSet.size() == 0) {
            OblafenApp.error("택배송장 출력 가능한 박스번호[박스완료된 박스번호]를 선택하십시오.");
            return;
        }
            
        // The title bar message is hidden by the callback handed to delayRunSafe once the print
        // Runnable finishes.
        OblafenApp.showTitleBarMessage("출력 중 입니다...");

        // Copied into final locals because the anonymous Runnables below capture them.
        final String centerCd = (String) parameters.get("P_CENTER_CD");
        final String buCd     = (String) parameters.get("P_BU_CD");
        final String policyLO450 = (String) parameters.get("P_POLICY_LO450");
            
        // Car division "2" prints through a configured report and then bumps the print count of
        // each box; "3" prints from the ship receipt number without any count update.
        if ("2".equals(lastCarDivAttr01Cd)) {
            OblafenApp.delayRunSafe(new Runnable() {
                @Override
                public void run() {
                    //1. 운송장라벨 출력로직 추가
                    //C1/C2 -> LABEL_LOM06, B1/B2 -> LABEL_LOM04
                    String reportCd = null;
                    // A delivery method other than C1, C2, B1 or B2 leaves reportCd null, so no
                    // report is looked up under a known code.
                    if ("C1".equals(lastHdcDiv) || "C2".equals(lastHdcDiv)) {
                        reportCd = "LABEL_LOM06";
                    } else if ("B1".equals(lastHdcDiv) || "B2".equals(lastHdcDiv)) {
                        reportCd = "LABEL_LOM04";
                    }
                      
                    Map<String, Object> printParams;
                    // P_REPORT_INFO is expected to hold a map from report code to report settings;
                    // a missing entry for the code gets the configuration message and nothing
                    // prints.
                    Map<String, Object> reportInfo = (Map<String, Object>) ((Map<String, Object>) parameters.get("P_REPORT_INFO")).get(reportCd);
                    if (reportInfo == null) {
                        OblafenApp.error("택배송장 출력을 위한 레포트 정보가 존재하지 않습니다.\n\nWMS에서 출력 레포트 정보를 설정하십시오.");
                        return;
                    }
                          
                    printParams = new HashMap<String, Object>();
                    printParams.put("P_REPORT_FILE", reportInfo.get("REPORT_DOC_URL"));
                    printParams.put("P_REPORT_TITLE_NM", reportInfo.get("REPORT_TITLE_NM"));
                    printParams.put("P_QUERY_ID", reportInfo.get("REPORT_QUERY_ID"));
                    printParams.put("P_QUERY_PARAMS", OblafenApp.toMap(
                            OblafenApp.toEntry("P_CENTER_CD", centerCd)
                          , OblafenApp.toEntry("P_BU_CD", buCd)
                          , OblafenApp.toEntry("P_POLICY_LO450", policyLO450)
                        ));
                    printParams.put("P_INTERNAL_QUERY_YN" , reportInfo.get("INTERNAL_QUERY_YN"));
                    // All keys travel as one comma-joined string. Example: boxes 1 and 2 of order
                    // A with number 10 give "A;10;1,A;10;2".
                    printParams.put("P_CHECKED_VALUE", String.join(",", printSet));
                          
                    if ("C1".equals(lastHdcDiv) || "C2".equals(lastHdcDiv)) {
                        // A print call that returns false stops the Runnable before the count
                        // update, so counts rise only after a print the PrintManager reports as
                        // done.
                        if (!PrintManager.getInstance().printWB01Label(printParams)) { 
                            return;
                        }
                    } else if ("B1".equals(lastHdcDiv) || "B2".equals(lastHdcDiv)) {
                        if (!PrintManager.getInstance().printWB02Label(printParams)) {
                            return;
                        }
                    }
                      
                    //2. 운송장 출력횟수 업데이트 처리(macro: callLOSetWbNoPrintCntUpdate)
                    HttpEntity requestParams;
                    ResultVo resultVo;
                    // One update call is made per printed box; a failing call shows the error and
                    // is logged, but the loop goes on with the remaining boxes.
                    for (int i = 0; i < printSet.size(); i++) {
                        // Index 0 is the outbound date, 1 the outbound number and 2 the box
                        // number, in the order the keys were built above.
                        String[] updateKeyInfo = printSet.get(i).split(";"); //key value: OUTBOUND_DATE;OUTBOUND_NO;BOX_NO
                        requestParams = OblafenApp.toRequestParams(
                            OblafenApp.toEntry("P_CENTER_CD"           , centerCd)
                          , OblafenApp.toEntry("P_BU_CD"               , buCd)
                          , OblafenApp.toEntry("P_OUTBOUND_DATE"       , updateKeyInfo[0])
                          , OblafenApp.toEntry("P_OUTBOUND_NO"         , updateKeyInfo[1])
                          , OblafenApp.toEntry("P_BOX_NO"              , updateKeyInfo[2])
                          , OblafenApp.toEntry("P_USER_ID"             , OblafenApp.getUserInfo("USER_ID"))
                        );
                        resultVo = OblafenApp.serviceCall("/SCAN_LOM03010E0/callLOSetWbNoPrintCntUpdate.do", requestParams);
                        if (resultVo.getResultCd() != 0) {
                            OblafenApp.error(resultVo);
                            logger.error("callLOSetWbNoPrintCntUpdate Error: " + String.join(",", centerCd, buCd, updateKeyInfo[0], updateKeyInfo[1], updateKeyInfo[2]));
                        }
                    }
                }
            }, OblafenApp.getHideTitleBarMessageCallback());
        } else if ("3".equals(lastCarDivAttr01Cd)) {
            // Both the ship receipt number and the form code are needed to print in this path; if
            // either is missing the method returns without printing.
            if (OblafenApp.isNull(lastShipRcpNo) || OblafenApp.isNull(lastWbFormDiv)) { //출력 key 없음
                return;
            }
            OblafenApp.delayRunSafe(new Runnable() {
                @Override
                public void run() {
                    final Map<String, Object> printParams = new HashMap<String, Object>();
                    printParams.put("P_SHIP_RCP_NO", lastShipRcpNo);
                          
                    // 1910 -> WB03Label, 1920 -> WB04Label
                    if ("1910".equals(lastWbFormDiv)) {
                        if (!PrintManager.getInstance().printWB03Label(printParams)){
                            return;
                        }
                    } else if ("1920".equals(lastWbFormDiv)) {
                        if (!PrintManager.getInstance().printWB04Label(printParams)) {
                            return;
                        }
                    }
                }
            }, OblafenApp.getHideTitleBarMessageCallback());
          }

    }
        
    /**
     * 선택된 거래명세서를 출력한다.
     */
    public void onPrintLOSpec() {
        // Printable only after inspection, which is also when onShown leaves the button enabled.
        if (!"Y".equals(parameters.get("P_INSPECT_YN"))) {
            return;
        }
        if (!"Y".equals(parameters.get("P_POLICY_LO630"))) {
            return;
        }
        // When LO460 is off the user may still print after confirming, unlike onShown, which hides
        // the button in that case.
        if (!"Y".equals(parameters.get("P_POLICY_LO460"))) { //정책값 N -> 메시지 처리
            if (OblafenApp.confirm("정책에 의해 거래명세서를 출력하지 않는 사업부입니다.\n\n거래명세서를 출력하시겠습니까?") != ButtonType.YES) {
                return;
            }
        }
                
        OblafenApp.showTitleBarMessage("출력 중 입니다...");
            
        // Captured as finals for the Runnable; the statement is printed per business unit,
        // outbound date and outbound number, with no box selection involved.
        final String centerCd              = (String) parameters.get("P_CENTER_CD");
        final String buCd                  = (String) parameters.get("P_BU_CD"); 
        final String outboundDate          = (String) parameters.get("P_OUTBOUND_DATE");
        final String outboundNo            = (String) parameters.get("P_OUTBOUND_NO");
        final String policyLO450           = (String) parameters.get("P_POLICY_LO450");
            
        OblafenApp.delayRunSafe(new Runnable() {
            @Override
            public void run() {
                //1. 거래명세서 출력로직 추가(사업부/출고일자/출고번호 단위로 출력)
                Map<String, Object> printParams;
                // The statement always uses the SPEC_LOM01 report settings; without them the
                // configuration message is shown and nothing prints.
                Map<String, Object> reportInfo = (Map<String, Object>) ((Map<String, Object>) parameters.get("P_REPORT_INFO")).get("SPEC_LOM01");
                if (reportInfo == null) {
                    OblafenApp.error("거래명세서 출력을 위한 레포트 정보가 존재하지 않습니다.\n\nWMS에서 출력 레포트 정보를 설정하십시오.");
                    return;
                }

                printParams = new HashMap<String, Object>();
                printParams.put("P_REPORT_FILE", reportInfo.get("REPORT_DOC_URL"));
                printParams.put("P_REPORT_TITLE_NM", reportInfo.get("REPORT_TITLE_NM"));
                printParams.put("P_QUERY_ID", reportInfo.get("REPORT_QUERY_ID"));
                printParams.put("P_QUERY_PARAMS", OblafenApp.toMap(
                          OblafenApp.toEntry("P_CENTER_CD", centerCd)
                        , OblafenApp.toEntry("P_BU_CD", buCd)
                        , OblafenApp.toEntry("P_OUTBOUND_DATE", outboundDate)
                        , OblafenApp.toEntry("P_POLICY_LO450", policyLO450)
                    ));
                printParams.put("P_INTERNAL_QUERY_YN" , reportInfo.get("INTERNAL_QUERY_YN"));
                // Unlike the label path, the checked value is the single outbound number rather
                // than a list of box keys.
                printParams.put("P_CHECKED_VALUE", outboundNo);
                // The boolean result of printLOSpec is not checked, and no print count is updated
                // for statements.
                PrintManager.getInstance().printLOSpec(printParams);
            }
        }, OblafenApp.getHideTitleBarMessageCallback());          
    }

    
    /**
     * Builds the T1 box grid: row number, check box, box number and finished flag.
     * autoWidthColumnAddAll receives the column excluded from automatic width; the special-row
     * callback returns null for every row.
     */
    public void grdT1MasterInitialize() {
        gdsT1Master = new GridDataSet(grdT1Master);        
        gdsT1Master.columnAddAll(
          GridColumn.forNumberColumn("id"       , "No"        , false, 60)
        , GridColumn.forCheckBoxColumn("CHECK_YN", "선택", 30, true, true)
        , GridColumn.forTextColumn("BOX_NO"     , "박스번호" , 80, Pos.CENTER)
        , GridColumn.forCheckBoxColumn("BOXING_YN", "박스완료", 70)
        );
        gdsT1Master.autoWidthColumnAddAll( //예외처리할 column을 제외한 나머지의 unit width를 계산해서 순서대로 적용처리함   
            "BOX_NO"
        );
        gdsT1Master.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
            @Override
            public String call(Map<String, Object> rowData) {
                return null;
            }
        });
        // The framework initialize runs before the scroll handler is attached; per the note,
        // handlers must go on the TableView, not on the data set.
        gdsT1Master.initialize(); //gdsT1Master.addEventHandler, gdsT1Master.addEventFilter 사용금지
          
        // Each scroll event passes the currently selected box to grdT1MasterOnScroll, which
        // re-filters the T1 item grid.
        grdT1Master.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                grdT1MasterOnScroll(gdsT1Master.getSelectedItem());
            }
        });
        // The edit start and commit handlers on this grid are empty, so no box-level edit rule or
        // CRUD flag is applied here.
        grdT1Master.addEventHandler(
          GridCellEditEvent.editStartEvent()
        , new EventHandler<GridCellEditEvent<Map<String, Object>, Object>>() {
            @Override
            public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
            }
        });
        grdT1Master.addEventHandler(
              GridCellEditEvent.editCommitEvent()
            , new EventHandler<GridCellEditEvent<Map<String, Object>, Object>>() {
                @Override
                public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
                }
        });
        grdT1Master.setEditable(true); 
    }
    
    /**
     * With no selected box every item row is hidden; as the note says, filtered-out rows are
     * hidden and their indexes are not returned.
     */
    public void grdT1MasterOnScroll(Map<String, Object> rowData) {
        if (rowData == null) {
            gdsT1Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
                @Override
                public Boolean call(Map<String, Object> param) {
                    return false; //filter callback이 false를 리턴하면, gridTable에 hide 처리됨, index return 안됨, 주의!!!
                }
            });
            return;
        }

        // Box numbers are compared as ints through toInt on both sides. Example: selected box 3
        // shows only item rows whose BOX_NO converts to 3.
        final int lastFilterVal = OblafenApp.toInt(rowData.get("BOX_NO"));
          
        gdsT1Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
            @Override
            public Boolean call(Map<String, Object> param) { 
                return (lastFilterVal == OblafenApp.toInt(param.get("BOX_NO")));
            }
        });
          
        // After the filter changes, the first visible item is selected so the serial grid below
        // follows the new box.
        gdsT1Detail.select(0);
    }

      public void grdT1DetailInitialize() {
        gdsT1Detail = new GridDataSet(grdT1Detail);        
        // Item columns of the selected box; nothing in this grid is editable.
        gdsT1Detail.columnAddAll(
          GridColumn.forNumberColumn("id"            , "No"        , false, 60)
        , GridColumn.forTextColumn("ITEM_CD"         , "상품코드" , 100)
        , GridColumn.forTextColumn("ITEM_NM"         , "상품명"   , 150)
        , GridColumn.forTextColumn("ITEM_SPEC"       , "규격"     , 80)
        , GridColumn.forTextColumn("BRAND_NM"        , "브랜드명" , 100)
        , GridColumn.forNumberColumn("CONFIRM_QTY"   , "검수수량" , 80)
        );
        gdsT1Detail.autoWidthColumnAddAll( //예외처리할 column을 제외한 나머지의 unit width를 계산해서 순서대로 적용처리함   
            "BRAND_NM"         
        );
        gdsT1Detail.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
            @Override
            public String call(Map<String, Object> rowData) {
                return null;
            }
        });
        gdsT1Detail.initialize(); //gdsT1Detail.addEventHandler, gdsT1Detail.addEventFilter 사용금지
          
        grdT1Detail.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                grdT1DetailOnScroll(gdsT1Detail.getSelectedItem());
            }
        });
    }
    
    /**
     * With no selected item every serial row is hidden, in the same way as the master-level
     * filter.
     */
    public void grdT1DetailOnScroll(Map<String, Object> rowData) {
        if (rowData == null) {
            gdsT1Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
                @Override
                public Boolean call(Map<String, Object> param) {
                    return false; //filter callback이 false를 리턴하면, gridTable에 hide 처리됨, index return 안됨, 주의!!!
                }
            });
            return;
        }

        // The key is the plain concatenation of five fields with no separator. Example: box "1",
        // brand "B", item "I", state "S", lot "L" give "1BISL"; a null field contributes the text
        // "null" on both sides of the comparison.
        final String lastFilterVal = (String) rowData.get("BOX_NO") + (String) rowData.get("BRAND_CD") + (String) rowData.get("ITEM_CD") + (String) rowData.get("ITEM_STATE") + (String) rowData.get("ITEM_LOT");
          
        gdsT1Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
            @Override
            public Boolean call(Map<String, Object> param) { 
                return lastFilterVal.equals((String) param.get("BOX_NO") + (String) param.get("BRAND_CD") + (String) param.get("ITEM_CD") + (String) param.get("ITEM_STATE") + (String) param.get("ITEM_LOT"));
            }
        });

        // Selects the first serial shown for the current item.
        gdsT1Sub.select(0);
    }

    public void grdT1SubInitialize() {
        gdsT1Sub = new GridDataSet(grdT1Sub);        
        gdsT1Sub.columnAddAll(
          GridColumn.forNumberColumn("id"            , "No"          , false, 60)
        , GridColumn.forTextColumn("ITEM_SERIAL"     , "일련번호"   , 100, Pos.CENTER)
        );
        gdsT1Sub.autoWidthColumnAddAll( //예외처리할 column을 제외한 나머지의 unit width를 계산해서 순서대로 적용처리함   
            "ITEM_SERIAL"         
        );
        gdsT1Sub.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
            @Override
            public String call(Map<String, Object> rowData) {
                return null;
            }
        });
        gdsT1Sub.initialize(); //gdsT1Sub.addEventHandler, gdsT1Sub.addEventFilter 사용금지
          
        grdT1Sub.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                grdT1SubOnScroll(gdsT1Sub.getSelectedItem());
            }
        });
        
        // At this point the serial grid is still empty, since onInquiry has not yet filled it.
        gdsT1Sub.select(0);
    }
    
    /**
     * Serial rows have nothing below them to filter, so selection here triggers no work.
     */
    public void grdT1SubOnScroll(Map<String, Object> rowData) {
    }
    
    

    public void grdT2MasterInitialize() {
        gdsT2Master = new GridDataSet(grdT2Master);        
        // T2 master is per item, not per box; ENTRY_QTY is the limit and CONFIRM_QTY the running
        // total kept by grdT2DetailOnCellChange.
        gdsT2Master.columnAddAll(
          GridColumn.forNumberColumn("id"            , "No"        , false, 60)
        , GridColumn.forTextColumn("ITEM_CD"         , "상품코드" , 100)
        , GridColumn.forTextColumn("ITEM_NM"         , "상품명"   , 150)
        , GridColumn.forTextColumn("ITEM_SPEC"       , "규격"     , 80)
        , GridColumn.forTextColumn("BRAND_NM"        , "브랜드명" , 100)
        , GridColumn.forNumberColumn("ENTRY_QTY"     , "등록수량" , 80)
        , GridColumn.forNumberColumn("CONFIRM_QTY"   , "검수수량" , 80)
        );
        gdsT2Master.autoWidthColumnAddAll( //예외처리할 column을 제외한 나머지의 unit width를 계산해서 순서대로 적용처리함   
            "BRAND_NM"
        );
        gdsT2Master.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
            @Override
            public String call(Map<String, Object> rowData) {
                return null;
            }
        });
        gdsT2Master.initialize(); //gdsT2Master.addEventHandler, gdsT2Master.addEventFilter 사용금지
          
        grdT2Master.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                grdT2MasterOnScroll(gdsT2Master.getSelectedItem());
            }
        });
    }
    
    /**
     * With no selected item every box row of T2 detail is hidden.
     */
    public void grdT2MasterOnScroll(Map<String, Object> rowData) {
        if (rowData == null) {
            gdsT2Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
                @Override
                public Boolean call(Map<String, Object> param) {
                    return false; //filter callback이 false를 리턴하면, gridTable에 hide 처리됨, index return 안됨, 주의!!!
                }
            });
            return;
        }

        // The T2 detail filter key has no box number, so the selected item's rows in every box
        // stay visible. Example: brand "B", item "I", state "S", lot "L" match key "BISL".
        final String lastFilterVal = (String) rowData.get("BRAND_CD") + (String) rowData.get("ITEM_CD") + (String) rowData.get("ITEM_STATE") + (String) rowData.get("ITEM_LOT");
          
        gdsT2Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
            @Override
            public Boolean call(Map<String, Object> param) { 
                return lastFilterVal.equals((String) param.get("BRAND_CD") + (String) param.get("ITEM_CD") + (String) param.get("ITEM_STATE") + (String) param.get("ITEM_LOT"));
            }
        });
          
        // The first box row of the item is selected, which in turn narrows the serial grid.
        gdsT2Detail.select(0);
    }
    
    public void grdT2DetailInitialize() {
        gdsT2Detail = new GridDataSet(grdT2Detail);        
        // ORG_CONFIRM_QTY is display-only; the fourth argument true on CONFIRM_QTY is the flag the
        // file's own note marks as editable.
        gdsT2Detail.columnAddAll(
          GridColumn.forNumberColumn("id"            , "No"           , false, 60)
        , GridColumn.forTextColumn("BOX_NO"          , "박스번호"    , 80, Pos.CENTER)
        , GridColumn.forNumberColumn("ORG_CONFIRM_QTY"  , "기검수수량"  , 80)
        , GridColumn.forNumberColumn("CONFIRM_QTY"   , "검수수량"    , 80, true) //수정가능
        , GridColumn.forCheckBoxColumn("BOXING_YN"   , "박스완료"  , 70)
        );
        gdsT2Detail.autoWidthColumnAddAll( //예외처리할 column을 제외한 나머지의 unit width를 계산해서 순서대로 적용처리함   
            "BOX_NO"
        );
        gdsT2Detail.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
            @Override
            public String call(Map<String, Object> rowData) {
                return null;
            }
        });
        gdsT2Detail.initialize(); //gdsT2Detail.addEventHandler, gdsT2Detail.addEventFilter 사용금지
          
        grdT2Detail.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                grdT2DetailOnScroll(gdsT2Detail.getSelectedItem());
            }
        });
          
        // Consuming the start event is how a refused edit is signalled; the rule itself lives in
        // grdT2DetailOnBeforeEditCell.
        grdT2Detail.addEventHandler(
            GridCellEditEvent.editStartEvent()
          , new EventHandler<GridCellEditEvent<Map<String, Object>, Object>>() {
              @Override
              public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
                  if (!grdT2DetailOnBeforeEditCell(event)) event.consume();
              }
        });
          
        // Each commit goes to grdT2DetailOnCellChange, which validates quantities and flags the
        // row for saving.
        grdT2Detail.addEventHandler(
            GridCellEditEvent.editCommitEvent()
          , new EventHandler<GridCellEditEvent<Map<String, Object>, Object>>() {
          @Override
          public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
              grdT2DetailOnCellChange(event);
          }
        });
          
        grdT2Detail.setEditable(true);
    }
    
    public void grdT2DetailOnScroll(Map<String, Object> rowData) {
        if (rowData == null) {
            gdsT2Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
                @Override
                public Boolean call(Map<String, Object> param) {
                    return false; //filter callback이 false를 리턴하면, gridTable에 hide 처리됨, index return 안됨, 주의!!!
                }
            });
            return;
        }

        // Same five-field key as in T1, so the serial grid shows only serials of this box and
        // item.
        final String lastFilterVal = (String) rowData.get("BOX_NO") + (String) rowData.get("BRAND_CD") + (String) rowData.get("ITEM_CD") + (String) rowData.get("ITEM_STATE") + (String) rowData.get("ITEM_LOT");
          
        gdsT2Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
            @Override
            public Boolean call(Map<String, Object> param) { 
                return lastFilterVal.equals((String) param.get("BOX_NO") + (String) param.get("BRAND_CD") + (String) param.get("ITEM_CD") + (String) param.get("ITEM_STATE") + (String) param.get("ITEM_LOT"));
            }
        });

        gdsT2Sub.select(0);
    }
    
    /**
     * Applies to every editable cell of the row: editing is refused after inspection, and
     * otherwise allowed only on finished boxes whose SERIAL_DIV is "1". An unfinished box or any
     * other SERIAL_DIV refuses the edit.
     */
    public boolean grdT2DetailOnBeforeEditCell(GridCellEditEvent<Map<String, Object>, Object> event) {
        //검수완료 전이고, 박스완료된 row 중 SERIAL_DIV가 1인 경우만 편집 가능함.
        if ("Y".equals(parameters.get("P_INSPECT_YN"))) {
            return false;
        }

        if ("Y".equals(event.getRowValue().get("BOXING_YN")) && "1".equals(event.getRowValue().get("SERIAL_DIV"))) {
            return true;
        }
        return false;
    }
    
    /**
     * Validation runs only for CONFIRM_QTY; a commit on any other column skips to the CRUD
     * flagging at the end.
     */
    public void grdT2DetailOnCellChange(GridCellEditEvent<Map<String, Object>, Object> event) {
        Map<String, Object> rowData = event.getRowValue();
        int rowIndex = event.getTablePosition().getRow();
        logger.debug("DATA INFO: " + event.getColumnName() + ", " + rowIndex + ", " + rowData.toString());

        //1) 검수수량 수정인 경우, 상품별 검수수량 합계 -> gdsT2Master
        if ("CONFIRM_QTY".equals(event.getColumnName())) {
            // A negative value consumes the commit, shows a message, and reopens the same cell
            // through gdsT2Detail.edit so the user can retype it.
            int newConfirmQty = OblafenApp.toInt(event.getNewValue());
            if (newConfirmQty < 0) { //음수 저장불가함.
                event.consume();
                OblafenApp.error("[" + OblafenApp.toDisplayCombo(rowData.get("ITEM_CD"), rowData.get("ITEM_NM")) + "]" + "의 검수수량이 0보다 작을 수 없습니다.");
                gdsT2Detail.edit(rowIndex, event.getTableColumn());
                return;
            }
            // The selected master row is the item being edited, because the detail grid is
            // filtered to that item's rows.
            int masterRowIndex = gdsT2Master.getSelectedIndex(); //gdsT2Master.getRow(masterRowIndex, true) 사용금지(filtered row)
            Map<String, Object> masterRowData = gdsT2Master.getRow(masterRowIndex);
            int totEntryQty = OblafenApp.toInt(masterRowData.get("ENTRY_QTY"));
            // The sum covers detail rows of the same brand, item, state and lot. Example:
            // ENTRY_QTY 10 with box quantities 4 and 7 sums to 11 and is refused; 4 and 6 sums to
            // 10 and is accepted.
            int sumConfirmQty = gdsT2Detail.sumVal(OblafenApp.toMap(
                OblafenApp.toEntry("searchKey", new String[] { "BRAND_CD", "ITEM_CD", "ITEM_STATE", "ITEM_LOT" })
                , OblafenApp.toEntry("searchVal", new Object[] { rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), rowData.get("ITEM_STATE"), rowData.get("ITEM_LOT") })
                , OblafenApp.toEntry("sumKey", new String[] { "CONFIRM_QTY" })
            ));
            if (totEntryQty < sumConfirmQty) { //등록수량 초과
                event.consume();
                OblafenApp.error("[" + OblafenApp.toDisplayCombo(rowData.get("ITEM_CD"), rowData.get("ITEM_NM")) + "]" + "의 검수수량이 등록수량을 초과했습니다.");
                gdsT2Detail.edit(rowIndex, event.getTableColumn());
                return;
            }
            //검수수량 추가 -> gdsT2Master row data 변경
            masterRowData.put("CONFIRM_QTY", sumConfirmQty);
            gdsT2Master.setRow(masterRowIndex, masterRowData);
        }
        
        // Only rows read from the server ("R") are switched to "U"; any other flag is left as it
        // is, and onSave sends only "U" rows.
        if ("R".equals(rowData.get("CRUD"))) {
            rowData.put("CRUD", "U");
        }
        // Writes the changed row back so the grid shows the new values.
        gdsT2Detail.setRow(rowIndex, rowData);
    }
    
    public void grdT2SubInitialize() {
        gdsT2Sub = new GridDataSet(grdT2Sub);
        // Serial grid of T2, laid out the same as the T1 serial grid.
        gdsT2Sub.columnAddAll(
          GridColumn.forNumberColumn("id"            , "No"          , false, 60)
        , GridColumn.forTextColumn("ITEM_SERIAL"     , "일련번호"   , 100, Pos.CENTER)
        );
        gdsT2Sub.autoWidthColumnAddAll( //예외처리할 column을 제외한 나머지의 unit width를 계산해서 순서대로 적용처리함   
            "ITEM_SERIAL"
        );
        gdsT2Sub.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
            @Override
            public String call(Map<String, Object> rowData) {
                return null;
            }
        });
        gdsT2Sub.initialize(); //gdsT2Sub.addEventHandler, gdsT2Sub.addEventFilter 사용금지
          
        grdT2Sub.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                grdT2SubOnScroll(gdsT2Sub.getSelectedItem());
            }
        });

        gdsT2Sub.select(0);
    }

    /**
     * Serial rows have nothing below them to filter, so selection here triggers no work.
     */
    public void grdT2SubOnScroll(Map<String, Object> rowData) {
    }



    public void grdT3MasterInitialize() {
        gdsT3Master = new GridDataSet(grdT3Master);        
        // Box list for T3; unlike T1 it has no check column, so T3 actions work on the single
        // selected box.
        gdsT3Master.columnAddAll(
            GridColumn.forNumberColumn("id"      , "No"        , false, 60)
          , GridColumn.forTextColumn("BOX_NO"        , "박스번호" , 80, Pos.CENTER)
          , GridColumn.forCheckBoxColumn("BOXING_YN"  , "박스완료", 70)
        );
        gdsT3Master.autoWidthColumnAddAll( //예외처리할 column을 제외한 나머지의 unit width를 계산해서 순서대로 적용처리함   
            "BOX_NO"
        );
        gdsT3Master.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
            @Override
            public String call(Map<String, Object> rowData) {
                return null;
            }
        });
        gdsT3Master.initialize(); //gdsT3Master.addEventHandler, gdsT3Master.addEventFilter 사용금지
          
        grdT3Master.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                grdT3MasterOnScroll(gdsT3Master.getSelectedItem());
            }
        });
    }
    
    /**
     * With no selected box every T3 item row is hidden.
     */
    public void grdT3MasterOnScroll(Map<String, Object> rowData) {
        if (rowData == null) {
            gdsT3Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
                @Override
                public Boolean call(Map<String, Object> param) {
                    return false; //filter callback이 false를 리턴하면, gridTable에 hide 처리됨, index return 안됨, 주의!!!
                }
            });
            return;
        }

        // Same integer box comparison as in T1; items of other boxes stay loaded but hidden.
        final int lastFilterVal = OblafenApp.toInt(rowData.get("BOX_NO"));
          
        gdsT3Detail.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
            @Override
            public Boolean call(Map<String, Object> param) { 
                return (lastFilterVal == OblafenApp.toInt(param.get("BOX_NO")));
            }
        });
          
        // The first item of the new box is selected so the serial grid follows it.
        gdsT3Detail.select(0);
    }
    
    public void grdT3DetailInitialize() {
        gdsT3Detail = new GridDataSet(grdT3Detail);        
        // OTHER_BOX_QTY and INSPECT_QTY are display columns that grdT3DetailOnCellChange keeps in
        // step across boxes; only CONFIRM_QTY is editable.
        gdsT3Detail.columnAddAll(
          GridColumn.forNumberColumn("id"         , "No"           , false, 60)
        , GridColumn.forTextColumn("ITEM_CD"      , "상품코드"   , 100)
        , GridColumn.forTextColumn("ITEM_NM"      , "상품명"     , 150)
        , GridColumn.forTextColumn("ITEM_SPEC"    , "규격"       , 80)
        , GridColumn.forTextColumn("BRAND_NM"     , "브랜드명"   , 100)
        , GridColumn.forNumberColumn("ENTRY_QTY"     , "등록수량" , 80)
        , GridColumn.forNumberColumn("INSPECT_QTY"   , "총검수수량" , 80)
        , GridColumn.forNumberColumn("OTHER_BOX_QTY" , "타박스수량" , 90)
        , GridColumn.forNumberColumn("CONFIRM_QTY"   , "검수수량"    , 80, true) //수정가능
        );
        gdsT3Detail.autoWidthColumnAddAll( //예외처리할 column을 제외한 나머지의 unit width를 계산해서 순서대로 적용처리함   
            "BRAND_NM"
        );
        gdsT3Detail.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
            @Override
            public String call(Map<String, Object> rowData) {
                return null;
            }
        });
        gdsT3Detail.initialize(); //gdsT3Detail.addEventHandler, gdsT3Detail.addEventFilter 사용금지
          
        grdT3Detail.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                grdT3DetailOnScroll(gdsT3Detail.getSelectedItem());
            }
        });
          
        // As in T2, a false result from the rule method consumes the start event and refuses the
        // edit.
        grdT3Detail.addEventHandler(
              GridCellEditEvent.editStartEvent()
            , new EventHandler<GridCellEditEvent<Map<String, Object>, Object>>() {
                @Override
                public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
                    if (!grdT3DetailOnBeforeEditCell(event)) event.consume();
                }
        });
        
        // Every commit goes to grdT3DetailOnCellChange for checking and cross-row updates.
        grdT3Detail.addEventHandler(
            GridCellEditEvent.editCommitEvent()
          , new EventHandler<GridCellEditEvent<Map<String, Object>, Object>>() {
          @Override
          public void handle(GridCellEditEvent<Map<String, Object>, Object> event) {
              grdT3DetailOnCellChange(event);
          }
        });

        //closeRequest 이벤트에서 grdT3Detail.removeEventHandler, grdT3Detail.removeEventFilter 사용금지
          
        grdT3Detail.setEditable(true); 
    }
    
    public void grdT3DetailOnScroll(Map<String, Object> rowData) {
        if (rowData == null) {
            gdsT3Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
                @Override
                public Boolean call(Map<String, Object> param) {
                    return false; //filter callback이 false를 리턴하면, gridTable에 hide 처리됨, index return 안됨, 주의!!!
                }
            });
            return;
        }

        // Same five-field key as the other serial filters.
        final String lastFilterVal = (String) rowData.get("BOX_NO") + (String) rowData.get("BRAND_CD") + (String) rowData.get("ITEM_CD") + (String) rowData.get("ITEM_STATE") + (String) rowData.get("ITEM_LOT");
          
        gdsT3Sub.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
            @Override
            public Boolean call(Map<String, Object> param) { 
                return lastFilterVal.equals((String) param.get("BOX_NO") + (String) param.get("BRAND_CD") + (String) param.get("ITEM_CD") + (String) param.get("ITEM_STATE") + (String) param.get("ITEM_LOT"));
            }
        });
          
        gdsT3Sub.select(0);
    }
    
    /**
     * After inspection no T3 edit is allowed.
     */
    public boolean grdT3DetailOnBeforeEditCell(GridCellEditEvent<Map<String, Object>, Object> event) {
        if ("Y".equals(parameters.get("P_INSPECT_YN"))) {
            return false;
        }
        
        //선택된 박스가 박스완료되었고, SERIAL_DIV가 1인 경우만 편집 가능함.
        if ("Y".equals(gdsT3Master.getSelectedItem().get("BOXING_YN")) && "1".equals(gdsT3Detail.getSelectedItem().get("SERIAL_DIV"))) {
            return true;
        }
        return false;
    }
    
    /**
     * Validation and cross-row updates run only for CONFIRM_QTY; any column change still flags the
     * row for saving.
     */
    public void grdT3DetailOnCellChange(GridCellEditEvent<Map<String, Object>, Object> event) {
        Map<String, Object> rowData = event.getRowValue();
        int rowIndex = event.getTablePosition().getRow();
        logger.debug("DATA INFO: " + event.getColumnName() + ", " + rowIndex + ", " + rowData.toString());

        //1) 검수수량 수정인 경우, 다른 row에 대한 총검수수량, 타박스수량 수정필요
        if ("CONFIRM_QTY".equals(event.getColumnName())) {
            // A negative value is refused and the same cell is reopened through grdT3Detail.edit.
            int newConfirmQty = OblafenApp.toInt(event.getNewValue());
            if (newConfirmQty < 0) { //음수 저장불가함.
                event.consume();
                OblafenApp.error("[" + OblafenApp.toDisplayCombo(rowData.get("ITEM_CD"), rowData.get("ITEM_NM")) + "]" + "의 검수수량이 0보다 작을 수 없습니다.");
                grdT3Detail.edit(rowIndex, event.getTableColumn());
                return;
            }
            
            // Unlike T2, the entry quantity limit is read from the edited detail row itself, not
            // from a master row. The sum covers the item in every box, not only the one shown.
            int totEntryQty = OblafenApp.toInt(rowData.get("ENTRY_QTY"));
            int sumConfirmQty = gdsT3Detail.sumVal(OblafenApp.toMap(
                OblafenApp.toEntry("searchKey", new String[] { "BRAND_CD", "ITEM_CD", "ITEM_STATE", "ITEM_LOT" })
                , OblafenApp.toEntry("searchVal", new Object[] { rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), rowData.get("ITEM_STATE"), rowData.get("ITEM_LOT") })
                , OblafenApp.toEntry("sumKey", new String[] { "CONFIRM_QTY" })
                , OblafenApp.toEntry("ignoreFiltered", true)
            ));
            // Refused edits consume the commit, so none of the INSPECT_QTY or OTHER_BOX_QTY
            // updates below run.
            if (totEntryQty < sumConfirmQty) { //등록수량 초과
                event.consume();
                OblafenApp.error("[" + OblafenApp.toDisplayCombo(rowData.get("ITEM_CD"), rowData.get("ITEM_NM")) + "]" + "의 검수수량이 등록수량을 초과했습니다.");
                grdT3Detail.edit(rowIndex, event.getTableColumn());
                return;
            }
            
            //filter와 무관하게 같은 상품의 모든 row를 조정함
            final int differQty = newConfirmQty - OblafenApp.toInt(event.getOldValue());
            final int totInspectQty = OblafenApp.toInt(rowData.get("INSPECT_QTY")) + differQty;
            logger.debug("QTY INFO: old -> " + event.getOldValue() + ", new -> " + event.getNewValue() + ", differ -> " + differQty);

            // The search ignores the box filter so rows of the item in boxes that are hidden right
            // now are updated too.
            final List<Integer> searchRows = gdsT3Detail.searchRows(OblafenApp.toMap(  
                OblafenApp.toEntry("searchKey", new String[] { "BRAND_CD", "ITEM_CD", "ITEM_STATE", "ITEM_LOT" })
              , OblafenApp.toEntry("searchVal", new Object[] { rowData.get("BRAND_CD"), rowData.get("ITEM_CD"), rowData.get("ITEM_STATE"), rowData.get("ITEM_LOT") })
              , OblafenApp.toEntry("ignoreFiltered", true)
            ));

            int searchCount = searchRows.size();
            for (int i = 0; i < searchCount; i++) {
                // The indexes come from a search with ignoreFiltered and are read back with the
                // matching true flag. These rows are changed in place only: they keep their CRUD
                // flag, so onSave sends just the rows the user edited.
                Map<String, Object> modifyRowData = gdsT3Detail.getRow(searchRows.get(i), true);
                modifyRowData.put("INSPECT_QTY", totInspectQty);
                // The row's own id marks the box being edited; only the other boxes have their
                // OTHER_BOX_QTY shifted.
                if (!rowData.get("id").equals(modifyRowData.get("id"))) { //자기박스말고, 다른박스 수량만 조정함.
                    modifyRowData.put("OTHER_BOX_QTY", OblafenApp.toInt(modifyRowData.get("OTHER_BOX_QTY")) + differQty);
                }
            }
        }
        
        // As in T2, a server row ("R") becomes "U" so onSave picks it up.
        if ("R".equals(rowData.get("CRUD"))) {
            rowData.put("CRUD", "U");
        }
        // Writes the edited row back to refresh its cells.
        gdsT3Detail.setRow(rowIndex, rowData);
    }
    
    public void grdT3SubInitialize() {
        gdsT3Sub = new GridDataSet(grdT3Sub);
        // Serial grid of T3, laid out the same as the other serial grids.
        gdsT3Sub.columnAddAll(
          GridColumn.forNumberColumn("id"         , "No"          , false, 60)
        , GridColumn.forTextColumn("ITEM_SERIAL"  , "일련번호"   , 100, Pos.CENTER)
        );
        gdsT3Sub.autoWidthColumnAddAll( //예외처리할 column을 제외한 나머지의 unit width를 계산해서 순서대로 적용처리함   
            "ITEM_SERIAL"
        );
        gdsT3Sub.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
            @Override
            public String call(Map<String, Object> rowData) {
                return null;
            }
        });
        gdsT3Sub.initialize(); //gdsT3Sub.addEventHandler, gdsT3Sub.addEventFilter 사용금지
          
        grdT3Sub.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                grdT3SubOnScroll(gdsT3Sub.getSelectedItem());
            }
        });
        
        gdsT3Sub.select(0); 
    }
    
    /**
     * Serial rows have nothing below them to filter, so selection here triggers no work.
     */
    public void grdT3SubOnScroll(Map<String, Object> rowData) {
    }
        
}
