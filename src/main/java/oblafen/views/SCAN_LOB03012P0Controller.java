/*
 * Collects scanned serial numbers for one item in an outbound box, inside a child window that
 * hands the result back to its caller. onShown copies the caller's argument map, fills the labels
 * and the last* key fields, and loads P_SERIAL_INFO into the grid, filtered to the current item's
 * rows that are not marked deleted. ENTER in edtScan runs onScanSerial, which checks a new serial
 * on the server, raises the inspect count and adds a "C" row; onDelete marks the selected row "D"
 * and lowers the count. onApply packs the rows and the count into close data. onShown uses
 * gdsMaster, which only grdMasterInitialize creates, and the running count is kept only in
 * lblInspectQty's text.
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

public class SCAN_LOB03012P0Controller extends OblafenControllerSupport {

  private static final Logger logger = LoggerFactory.getLogger(SCAN_LOB03012P0Controller.class);

  @FXML
  private GridPane tabMaster;
  @FXML
  private AnchorPane acpRoot;
  @FXML
  private Label lblDeliveryCdF;
  @FXML
  private Label lblItemNm;
  @FXML
  private Label lblBuDate;
  @FXML
  private Label lblBuNo;
  @FXML
  private Label lblOutboundDate;
  @FXML
  private Label lblOutboundNo;
  @FXML
  private Label lblEntryQty;
  @FXML
  private Label lblInspectQty;
  @FXML
  private Label lblRemark1;
  @FXML
  private TextField edtScan;
  @FXML
  private TableView<Map<String, Object>> grdMaster;
  /**
   * Wraps grdMaster; stays null until grdMasterInitialize runs, so onShown, onClear and the scan
   * path depend on initializeControls having run first.
   */
  private GridDataSet gdsMaster;
  @FXML
  private Button btnDelete;
  @FXML
  private Button btnSave;
  @FXML
  private Button btnCancel;

  /**
   * Key of the item being inspected, copied from parameters in onShown; these values build the
   * grid filter string, the server check query and every newly scanned row.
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
   * Copy of the caller's argument map; onShown clears it before refilling, so keys from an earlier
   * showing do not linger.
   */
  private Map<String, Object> parameters = new HashMap<String, Object>();

  /**
   * Together with lastHandlingKeyEvent, lets one ENTER or TAB press act only once until the key is
   * released or a different key is pressed.
   */
  private KeyCode lastKeyCode = KeyCode.UNDEFINED;
  private boolean lastHandlingKeyEvent = false;
  /**
   * Set from P_INSPECT_YN in onShown; only the exact value "Y" blocks scanning and count changes,
   * so a missing flag (null) behaves like "N".
   */
  private String lastInspectYn = "N";

  @Override
  public void onInitialize(FXMLLoader loader, Parent root) throws Exception {
    super.onInitialize(loader, root);
  }

  /**
   * 창이 표시될 때 호출된다. 전달받은 파라미터를 parameters에 담고 해당 component에 표시한다.
   *
   * @param event
   */
  public void onShown(ChildWindowEvent event) {
    logger.debug(logger.getName() + " shown...");

    Object[] args = getArguments();
    if(args != null) {
      // 공통변수 초기정보 설정
      this.parameters.clear();
      // args[0] is cast to a map without a check; an argument of any other type fails here with a
      // ClassCastException.
      this.parameters.putAll((Map<String, Object>) args[0]);

      OblafenApp.setValue(this.lblDeliveryCdF, OblafenApp.toDisplayCombo(this.parameters.get("P_DELIVERY_CD"), this.parameters.get("P_DELIVERY_NM")));
      OblafenApp.setValue(this.lblItemNm, this.parameters.get("P_ITEM_NM"));

      OblafenApp.setValue(this.lblBuDate, this.parameters.get("P_BU_DATE"));
      OblafenApp.setValue(this.lblBuNo, this.parameters.get("P_BU_NO"));
      OblafenApp.setValue(this.lblOutboundDate, this.parameters.get("P_OUTBOUND_DATE"));
      OblafenApp.setValue(this.lblOutboundNo, this.parameters.get("P_OUTBOUND_NO"));
      OblafenApp.setValue(this.lblEntryQty, this.parameters.get("P_ENTRY_QTY"));
      OblafenApp.setValue(this.lblInspectQty, this.parameters.get("P_INSPECT_QTY"));
      OblafenApp.setValue(this.lblRemark1, this.parameters.get("P_REMARK1"));

      // Kept in a field so onValidateScan and setCalcSummary can refuse edits without reading the
      // map again.
      this.lastInspectYn = (String) this.parameters.get("P_INSPECT_YN");

      this.lastCenterCd = (String) this.parameters.get("P_CENTER_CD");
      this.lastBuCd = (String) this.parameters.get("P_BU_CD");
      this.lastOutboundDate = (String) this.parameters.get("P_OUTBOUND_DATE");
      this.lastOutboundNo = (String) this.parameters.get("P_OUTBOUND_NO");
      this.lastBoxNo = (String) this.parameters.get("P_BOX_NO");
      this.lastBrandCd = (String) this.parameters.get("P_BRAND_CD");
      this.lastItemCd = (String) this.parameters.get("P_ITEM_CD");
      this.lastItemState = (String) this.parameters.get("P_ITEM_STATE");
      this.lastItemLot = (String) this.parameters.get("P_ITEM_LOT");

      if("Y".equals(this.parameters.get("P_INSPECT_YN"))) {
        // A finished inspection cannot be edited, so delete is disabled; onDelete also returns
        // early on the same flag.
        this.btnDelete.setDisable(true);
      }

      // Rows of other items may arrive in this list; they stay in the dataset and are only hidden
      // by the filter below.
      List<Map<String, Object>> resultSet = (List<Map<String, Object>>) this.parameters.get("P_SERIAL_INFO");
      if(resultSet != null && resultSet.size() != 0) {
        this.gdsMaster.addAll(resultSet);

        // 현재 품목에 해당하고 삭제되지 않은 행만 표시한다.
        String lastFilterVal = this.lastOutboundNo + this.lastBoxNo + this.lastBrandCd + this.lastItemCd + this.lastItemState + this.lastItemLot;
        // The row matches when its six key fields, joined as text, equal the joined last* values;
        // a null field joins as the text "null" on both sides, so a null ITEM_LOT in the
        // parameters still matches rows whose ITEM_LOT is null.
        this.gdsMaster.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
          @Override
          public Boolean call(Map<String, Object> param) {
            return lastFilterVal
                .equals((String) param.get("OUTBOUND_NO") + (String) param.get("BOX_NO") + (String) param.get("BRAND_CD") + (String) param.get("ITEM_CD")
                    + (String) param.get("ITEM_STATE") + (String) param.get("ITEM_LOT"))
                && !"D".equals(param.get("CRUD"));
          }
        });
        // Gives onDelete a selected row to work on right after the window opens.
        this.gdsMaster.select(0);
      }
    }

    // Runs even when no arguments were passed, leaving the scan field empty and focused.
    this.setScanFocus();
  }

  /**
   * 프로그램 close 요청시 호출된다.
   *
   * @param event
   */
  @Override
  public void onCloseRequest(ChildWindowEvent event) {
    logger.debug(logger.getName() + " close request...");
  }

  /**
   * 프로그램 close시 호출된다.
   *
   * @param event
   */
  public void onClose(ChildWindowEvent event) {

  }

  public void initializeControls() {
    logger.debug(logger.getName() + " initialize...");

    // A filter rather than a handler, so pressed, typed and released events reach
    // edtScanOnKeyEventFilter before the text field acts on them.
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
        event.consume();
      }
    });

    this.btnSave.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        // Closes the window and returns the collected serials; btnCancel below closes it without
        // close parameters.
        onApply();
      }
    });

    this.btnCancel.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        OblafenApp.closeProgram(getProgramId());
      }
    });

    grdMasterInitialize();

    this.setScanFocus();
  }

  public void onClear(int clearType) {
    // Only the grid rows are emptied; the labels and the last* fields keep their values.
    this.gdsMaster.clear();
  }

  public void onInquiry() {

  }

  public void onDelete() {
    // Returns silently here; the button is already disabled for this case.
    if("Y".equals(this.parameters.get("P_INSPECT_YN"))) {
      return;
    }

    // Permission is read from the caller's program (P_PROGRAM_ID), not this one; only "N" blocks,
    // and any other value, including null, continues.
    if("N".equals(OblafenApp.getProgramInfo((String) this.parameters.get("P_PROGRAM_ID"), "EXE_LEVEL1"))) {
      OblafenApp.error("\ud574\ub2f9 \ud504\ub85c\uadf8\ub7a8\uc758 \uc800\uc7a5\uad8c\ud55c\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.");
      return;
    }

    // With no visible row selected there is nothing to delete.
    Map<String, Object> rowData = this.gdsMaster.getSelectedItem();
    // With no visible row selected there is nothing to delete.
    if(rowData == null) {
      return;
    }
    // The row is marked rather than removed, so it remains in the dataset and its "D" reaches the
    // caller through onApply.
    rowData.put("CRUD", "D");

    String lastFilterVal = this.lastOutboundNo + this.lastBoxNo + this.lastBrandCd + this.lastItemCd + this.lastItemState + this.lastItemLot;
    // Reapplying the same filter as onShown hides the row just marked "D".
    this.gdsMaster.setFilterCallback(new Callback<Map<String, Object>, Boolean>() {
      @Override
      public Boolean call(Map<String, Object> param) {
        return lastFilterVal
            .equals((String) param.get("OUTBOUND_NO") + (String) param.get("BOX_NO") + (String) param.get("BRAND_CD") + (String) param.get("ITEM_CD")
                + (String) param.get("ITEM_STATE") + (String) param.get("ITEM_LOT"))
            && !"D".equals(param.get("CRUD"));
      }
    });
    // Lowers the count by one with no lower bound, for example 3 becomes 2.
    if(!this.setCalcSummary(false)) {
      return;
    }

    // Moves the selection to the first remaining visible row so the next delete has a target.
    this.gdsMaster.select(0);
  }

  public void grdMasterInitialize() {
    this.gdsMaster = new GridDataSet(this.grdMaster);

    // Shows only the serial and its quantity; the key fields stored in each row are not displayed.
    this.gdsMaster.columnAddAll(//
        GridColumn.forTextColumn("ITEM_SERIAL", "\uc2dc\ub9ac\uc5bc\ubc88\ud638", 150d, Pos.CENTER), //
        GridColumn.forNumberColumn("CONFIRM_QTY", "\uc218\ub7c9", 70d, Pos.CENTER) //
    );
    this.gdsMaster.autoWidthColumnAddAll("ITEM_SERIAL");

    // Returns null for every row, so no row gets special styling.
    this.gdsMaster.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
      @Override
      public String call(Map<String, Object> rowData) {
        return null;
      }
    });
    this.gdsMaster.initialize();

    // The scroll event is handled with an empty body.
    this.grdMaster.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
      public void handle(Event event) {
      }
    });
  }

  public void edtScanOnKeyEventFilter(KeyEvent event) {
    KeyCode keyCode = event.getCode();

    if(event.getEventType() == KeyEvent.KEY_PRESSED) {
      // A different key clears the flag, so its first press is handled even if another key was
      // never released.
      if(!keyCode.equals(this.lastKeyCode)) {
        this.lastHandlingKeyEvent = false;
        this.lastKeyCode = keyCode;
      }

      // TAB is always consumed, so focus never leaves the scan field by Tab.
      if(KeyCode.TAB.equals(keyCode)) {
        if(this.lastHandlingKeyEvent) {
          event.consume();
          return;
        }
        this.lastHandlingKeyEvent = true;
        event.consume();
        return;
      }

      // Trace: first ENTER press sets the flag and scans; auto-repeated presses of the same key
      // find the flag set and are swallowed; KEY_RELEASED clears it so the next press scans again.
      if(KeyCode.ENTER.equals(keyCode)) {
        if(this.lastHandlingKeyEvent) {
          event.consume();
          return;
        }
        this.lastHandlingKeyEvent = true;
        event.consume();

        String scanVal = OblafenApp.getValue(this.edtScan);
        // An empty field does nothing, and the field is neither cleared nor refocused.
        if(OblafenApp.isNull(scanVal)) {
          return;
        }

        // 시리얼 바코드 입력
        this.onScanSerial(scanVal);

        return;
      }
    }

    if(event.getEventType() == KeyEvent.KEY_TYPED) {
      // Swallows the character a handled ENTER or TAB would type, keeping it out of the field
      // text.
      if(this.lastHandlingKeyEvent) {
        event.consume();
      }
    }

    if(event.getEventType() == KeyEvent.KEY_RELEASED) {
      if(this.lastHandlingKeyEvent) {
        event.consume();
      }

      // Cleared on every release so the next press of the same key is handled again.
      this.lastHandlingKeyEvent = false;
    }
  }

  public void onScanSerial(String scanVal) {
    logger.debug("onScanItem: " + scanVal);

    // Fails only when the inspection is already finished.
    if(!this.onValidateScan(false)) {
      this.setScanFocus();
      return;
    }

    // Searches ITEM_SERIAL for an exact match; -1 means the serial is not yet in the grid. A
    // repeated scan just selects the existing row, with no server call and no count change.
    int searchIndex = this.gdsMaster.searchAnyVal(OblafenApp.toMap( //
        OblafenApp.toEntry("searchKey", new String[] {"ITEM_SERIAL"}), //
        OblafenApp.toEntry("searchVal", new Object[] {scanVal}) //
    ));

    Map<String, Object> rowData = null;

    if(searchIndex == -1) {
      // 새로 스캔된 시리얼은 서버에서 유효성을 확인한다.
      HttpEntity requestParams = OblafenApp.toRequestParams( //
          OblafenApp.toEntry("P_QUERY_ID", "SCAN_COMMON.ITEM_SERIAL_CHECK"), //
          OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap( //
              OblafenApp.toEntry("P_CENTER_CD", this.lastCenterCd), //
              OblafenApp.toEntry("P_BU_CD", this.lastBuCd), //
              OblafenApp.toEntry("P_OUTBOUND_DATE", this.lastOutboundDate), //
              OblafenApp.toEntry("P_OUTBOUND_NO", this.lastOutboundNo), //
              OblafenApp.toEntry("P_BOX_NO", this.lastBoxNo), //
              OblafenApp.toEntry("P_BRAND_CD", this.lastBrandCd), //
              OblafenApp.toEntry("P_ITEM_CD", this.lastItemCd), //
              OblafenApp.toEntry("P_ITEM_SERIAL", scanVal)) //
          )); //
      // Sends the query id SCAN_COMMON.ITEM_SERIAL_CHECK with the item key and the serial; a
      // non-zero result code means the call failed.
      ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOB03010E0/getData.do", requestParams);
      if(resultVo.getResultCd() != 0) {
        OblafenApp.error(resultVo);
        this.setScanFocus();
        return;
      }

      Map<String, Object> resultMap = resultVo.getResultMap();

      String oMsg = (String) resultMap.get("O_MSG");
      // The server accepts a serial only with O_MSG exactly "OK"; any other text is shown to the
      // user as the error.
      if(!"OK".equals(oMsg)) {
        OblafenApp.error(oMsg);
        this.setScanFocus();
        return;
      }

      // 처리수량 계산 합계
      if(!this.setCalcSummary(true)) {
        // At the entry-quantity limit the row is not added, and unlike the earlier failures the
        // scanned text stays in the field.
        return;
      }

      // New rows carry the current item key so the filter keeps them visible, with quantity 1,
      // SERIAL_DATA_DIV "1" and CRUD "C" to mark them as created here.
      rowData = new HashMap<String, Object>();

      this.gdsMaster.beginUpdate();
      rowData.put("CENTER_CD", this.lastCenterCd);
      rowData.put("BU_CD", this.lastBuCd);
      rowData.put("OUTBOUND_DATE", this.lastOutboundDate);
      rowData.put("OUTBOUND_NO", this.lastOutboundNo);
      rowData.put("BOX_NO", this.lastBoxNo);
      rowData.put("ITEM_SERIAL", scanVal);
      rowData.put("SERIAL_DATA_DIV", "1");
      rowData.put("BRAND_CD", this.lastBrandCd);
      rowData.put("ITEM_CD", this.lastItemCd);
      rowData.put("ITEM_STATE", this.lastItemState);
      rowData.put("ITEM_LOT", this.lastItemLot);
      rowData.put("CONFIRM_QTY", 1);
      rowData.put("CRUD", "C");

      this.gdsMaster.add(rowData);
      this.gdsMaster.endUpdate();

      // Searched again because the new row's position in the grid is not known from add.
      int searchSerialIndex = this.gdsMaster.searchAnyVal(OblafenApp.toMap( //
          OblafenApp.toEntry("searchKey", new String[] {"ITEM_SERIAL"}), //
          OblafenApp.toEntry("searchVal", new Object[] {scanVal}) //
      ));

      this.gdsMaster.select(searchSerialIndex);
    } else {
      this.gdsMaster.select(searchIndex);
      // rowData is assigned but not used after this branch.
      rowData = this.gdsMaster.getSelectedItem();
    }

    this.setScanFocus();

  }

  /**
   * Clears the scan field and focuses it, ready for the next barcode.
   */
  public void setScanFocus() {
    OblafenApp.setValue(this.edtScan);
    OblafenApp.setFocus(this.edtScan);
  }

  public boolean onValidateScan(boolean isNumpad) {
    if("Y".equals(this.lastInspectYn)) {
      OblafenApp.error("\uac80\uc218\uc644\ub8cc \ucc98\ub9ac\ub41c \uc804\ud45c\uc785\ub2c8\ub2e4. \uc218\uc815\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
      return false;
    }

    return true;
  }

  /**
   * 검수수량을 증감한다. check가 true이면 등록수량 초과 여부를 확인한 후 증가시킨다.
   *
   * @param check
   */
  public boolean setCalcSummary(boolean check) {
    if("Y".equals(this.lastInspectYn)) {
      OblafenApp.error("\uac80\uc218\uc644\ub8cc \ucc98\ub9ac\ub41c \uc804\ud45c\uc785\ub2c8\ub2e4. \uc218\uc815\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
      return false;
    }

    // Both counts are parsed from label text, which is the only place the running total lives.
    // Example with check true: entry 5 and inspect 4 gives 5; entry 5 and inspect 5 shows an error
    // and leaves 5.
    int lastEntryQty = OblafenApp.toInt(OblafenApp.getValue(this.lblEntryQty));
    int lastInspectQty = OblafenApp.toInt(OblafenApp.getValue(this.lblInspectQty));

    if(check) {
      if(lastEntryQty <= lastInspectQty) {
        OblafenApp.error("\ub4f1\ub85d\uc218\ub7c9\uc744 \ucd08\uacfc\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
        return false;
      }

      OblafenApp.setValue(this.lblInspectQty, lastInspectQty + 1);
    } else {
      // Decrement without a check, so a count of 0 would become -1.
      OblafenApp.setValue(this.lblInspectQty, lastInspectQty - 1);
    }

    return true;
  }

  public void onApply() {
    Map<String, Object> closeParams = new HashMap<String, Object>();
    closeParams.put("P_CLOSE_ACTION", "OK");

    List<Map<String, Object>> detailSet = new ArrayList<>();

    // Copies each row into a new map of twelve fields plus CRUD, so the caller receives "C" for
    // new rows, "D" for deleted ones and whatever value loaded rows carried.
    int rowDetailCount = this.gdsMaster.getRowCount(true);
    for(int row = 0; row < rowDetailCount; row++) {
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

    // The total is taken from the label, not counted from the rows.
    int totConfirmQty = OblafenApp.toInt(OblafenApp.getValue(this.lblInspectQty));

    closeData.put("SERIAL_INFO", detailSet);
    closeData.put("QTY", totConfirmQty);


    closeParams.put("P_CLOSE_DATA", closeData);
    // P_WINDOW_TYPE is echoed back unchanged so the caller can tell which window returned.
    closeParams.put("P_WINDOW_TYPE", this.parameters.get("P_WINDOW_TYPE"));



    // P_CLOSE_ACTION "OK" tells the caller to apply P_CLOSE_DATA, which the cancel button never
    // sends.
    OblafenApp.closeProgram(this.getProgramId(), closeParams);
  }

}
