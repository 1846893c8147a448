package oblafen.views;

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
import oblafen.framework.support.CommonPopupManager;
import oblafen.framework.support.OblafenApp;
import oblafen.framework.support.OblafenControllerSupport;
import oblafen.framework.vo.ResultVo;

import org.apache.http.HttpEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Controller class for the program :	
 * SCAN_LOM03013P0.fxml
 */

public class SCAN_LOM03013P0Controller extends OblafenControllerSupport {
	
	private static final Logger logger = LoggerFactory.getLogger(SCAN_LOM03013P0Controller.class);
		
	// Tag ids of the form 
	@FXML private AnchorPane acpRoot;
	@FXML private Label lblQCenterCdF;
	@FXML private TextField txtQBuCd;
	@FXML private Button btnQBuCd;
	@FXML private TextField edtQBuNm;
	@FXML private Label lblQShelfNo;
	@FXML private DatePicker dtpQOutboundDate;
	@FXML private ComboBox<String> cboQOutboundBatch;
	@FXML private TextField txtQShelfNo;
	@FXML private RadioButton rgbQSearchDiv1;
	@FXML private RadioButton rgbQSearchDiv2;
	@FXML private TableView<Map<String,Object>> grdMaster;
	private GridDataSet gdsMaster;
	@FXML private TableView<Map<String,Object>> grdDetail;
	private GridDataSet gdsDetail;
	@FXML private Button btnSearch;
	@FXML private Button btnSave;
	@FXML private Button btnCancel;
	
	// Variable Declarations
	private Map<String,Object> parameters = new HashMap<String,Object>();
	private String lastCenterCd = null;
	private String lastBuCd = null;	
	private String lastOutboundDate = null;
	private String lastOutboundBatch = null;

	/**
	 * initializes the controller class and prepares the GUI components.
	 */
	@Override
	public void onInitialize(FXMLLoader loader, Parent root) throws Exception {
		super.onInitialize(loader, root);
	}
	
	/*
	 * This method is automatically called by framework when the screen is shown.
	 */
	public void onShown(ChildWindowEvent event) {
		logger.debug(logger.getName() + " shown...");
						
        // Get parameters for initial search
        String nextShelfNo = null;
        String dasBatchYn = null;
        Object[] args = getArguments();
    	// Arguments are present only when the screen is opened by a caller. Otherwise the previous
    	// parameters, center code and remembered values are kept from the last showing.
    	if (args.length != 0) {
    		parameters.clear();
    		parameters.putAll((Map<String,Object>)args[0]);
            OblafenApp.setValue(lblQCenterCdF, OblafenApp.toDisplayCombo( parameters.get("P_CENTER_CD"), parameters.get("P_CENTER_NM")));
            lastCenterCd = (String)parameters.get("P_CENTER_CD");
    		
    		// An empty or missing outbound date from the caller leaves the picker on its current
    		// value, which defaults to the login date set in initializeControls.
    		if (!"".equals(OblafenApp.nullTo(parameters.get("P_OUTBOUND_DATE"),""))) {
                OblafenApp.setValue(dtpQOutboundDate, parameters.get("P_OUTBOUND_DATE"));
            }
    		lastOutboundDate = OblafenApp.getValue(dtpQOutboundDate);
            lastOutboundBatch = (String)parameters.get("P_OUTBOUND_BATCH");

            nextShelfNo = (String)parameters.get("P_NEXT_SHELF_NO");
            dasBatchYn = (String)parameters.get("P_DAS_BATCH_YN");
    	}
		
        if (lastBuCd == null) {
            OblafenApp.setValue(txtQBuCd, OblafenApp.getUserInfo("BU_CD"));
        } else {
            OblafenApp.setValue(txtQBuCd, lastBuCd);
        }
        
    	// Only an explicit "Y" switches to DAS-number mode. A null or any other value falls back
    	// to recipient-name mode.
    	txtQShelfNo.getStyleClass().removeAll("edtScannable", "edtNormal");
    	if ("Y".equals(dasBatchYn)) {
	       rgbQSearchDiv2.setSelected(true);
           OblafenApp.setValue(lblQShelfNo, "DAS번호");
           txtQShelfNo.getStyleClass().add("edtScannable");
    	} else {
 	       rgbQSearchDiv1.setSelected(true);
           OblafenApp.setValue(lblQShelfNo, "수령자");
           txtQShelfNo.getStyleClass().add("edtNormal");
    	}

    	// Reloading the batch combo resets its value to index 0, so the last batch must be
    	// restored after the reload, not before it.
    	setOutboundBatchCombo();    	
        if (parameters.get("P_OUTBOUND_BATCH") == null) {
            // With no remembered batch, the first entry is chosen. In name mode the combo is
            // loaded with addAll, so that entry is presumably the all-batches choice.
            OblafenApp.setValue(cboQOutboundBatch, 0);
        } else {
            OblafenApp.setValue(cboQOutboundBatch, parameters.get("P_OUTBOUND_BATCH"));
        }        
        
        // The inquiry runs before the shelf field is filled, so this initial search does not
        // filter by nextShelfNo. The shelf number is used only afterwards to move the selection.
        onInquiry();  
        
        // move the selected line to the selected shelf no if there is one
        OblafenApp.setValue(txtQShelfNo, nextShelfNo);
        // The row is only selected here, not applied, even when exactly one row matches.
        if (OblafenApp.isNotNull(nextShelfNo)) {
    		int searchIndex = gdsMaster.searchVal(OblafenApp.toMap(
    			       OblafenApp.toEntry("searchKey",   new String[] {"SHELF_NO"})
    		          ,OblafenApp.toEntry("searchVal",   new Object[]  {nextShelfNo}) 
    		));
    		if (searchIndex > -1) gdsMaster.select(searchIndex);
        }
        
        // set focus to the shelf no.
        OblafenApp.setFocus(txtQShelfNo);
	}

	/*
	 * This method is automatically called by framework when the screen request to close.
	 */
	@Override
	public void onCloseRequest(ChildWindowEvent event) {
		logger.debug(logger.getName() + " close request...");
	}

	/*
	 * This method is automatically called by framework when the screen is closed.
	 */
	public void onClose(ChildWindowEvent event) {
		
	}
	
	/*
	 * This method is prepares controls after initializing of the component.
	 * Tasks performed : 	
	 * 1) Key Event (ENTER) handlers and value set on component	 
	 * 2) Event handlers on components
	 * 3) Grid initialization (columns definition, select, style...)
	 */
	public void initializeControls() {
		logger.debug(logger.getName() + " initialize...");
		
		// 1) Key Event (ENTER) handlers and value set on component
		OblafenApp.setValue(txtQBuCd, OblafenApp.getUserInfo("BU_CD")); // 사업부코드
		OblafenApp.setValue(edtQBuNm, OblafenApp.getUserInfo("BU_NM")); // 사업부명
		OblafenApp.setInit(dtpQOutboundDate); // 출고일자
		OblafenApp.setValue(dtpQOutboundDate, OblafenApp.getUserInfo("LOGIN_DATE"));
		
		// 3) Grid initialization (columns definition, select, style...)
		grdMasterInitialize();
		grdDetailInitialize();
		
        // event handler for business division changing
        txtQBuCd.textProperty().addListener(new ChangeListener<String>() {
			@Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
			    // Changing the business unit or the date changes which batches exist, so the combo
			    // is reloaded and reset and the stale grid results are cleared.
			    setOutboundBatchCombo();
			    OblafenApp.setValue(cboQOutboundBatch, 0);
			    onClear();
            }
        });
        
        // event handler for outbound date changing
        dtpQOutboundDate.valueProperty().addListener(new ChangeListener<java.time.LocalDate>() {
			@Override
            public void changed(ObservableValue<? extends java.time.LocalDate> observable, java.time.LocalDate oldValue, java.time.LocalDate newValue) {
			    setOutboundBatchCombo();
			    OblafenApp.setValue(cboQOutboundBatch, 0);
			    onClear();			     
            }
        });
        
        // event handler for outbound batch changing        
        cboQOutboundBatch.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // The chosen batch is kept for the inquiry. The combo reload on showing also
                // passes through here, so onShown restores the caller's batch from parameters.
                lastOutboundBatch = OblafenApp.getValue(cboQOutboundBatch);
                onClear();
            }
        });
        
        EventHandler<ActionEvent> searchDivAction = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            	// Switching mode changes the batch list, because addAll is applied only in name
            	// mode and the DAS flag is part of the query. It also changes what the text field
            	// means, so both the results and the field are reset.
            	onClear();
        	    setOutboundBatchCombo();
        		txtQShelfNo.getStyleClass().removeAll("edtScannable", "edtNormal");
        		if ( rgbQSearchDiv2.isSelected() ){
        		   OblafenApp.setValue(lblQShelfNo, "DAS번호");
        		   txtQShelfNo.getStyleClass().add("edtScannable");
        		} else {
          		   OblafenApp.setValue(lblQShelfNo, "수령자");
            	   txtQShelfNo.getStyleClass().add("edtNormal");
        		}
            	OblafenApp.setValue(txtQShelfNo);
            }
        };		
		rgbQSearchDiv1.setOnAction(searchDivAction);
		rgbQSearchDiv2.setOnAction(searchDivAction);

        // event handler for text field on enter key pressed
        txtQShelfNo.setOnKeyPressed(new EventHandler<KeyEvent>() {			
			@Override
			public void handle(KeyEvent event) {
				// The event is consumed so that ENTER does not also trigger a default button or
				// move focus. In DAS mode the search runs only over the rows already loaded, with
				// no server call, and a shelf number that is not found leaves the selection
				// unchanged.
				if (KeyCode.ENTER.equals(event.getCode())) {
					event.consume(); 
  				    if (rgbQSearchDiv2.isSelected()) {
  				    	// search by SHELF_NO
                    	String shelfNo = OblafenApp.getValue(txtQShelfNo);
            			int searchIndex = gdsMaster.searchVal(OblafenApp.toMap(
             			    OblafenApp.toEntry("searchKey",   new String[] {"SHELF_NO"})
             		       ,OblafenApp.toEntry("searchVal",   new Object[]  {shelfNo}) 
            			));
            			if (searchIndex > -1) {
            			  gdsMaster.select(searchIndex);
            			} 
           	    	} else {
           	    		// search by SHIPPER_NM
              		    onInquiry(); // apply search
   		    		}
				}
			}
		});
        
        // event handler for search button click        
		btnSearch.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
                onInquiry();
			}
		});
		
		// event handler for close button click
		btnCancel.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				OblafenApp.closeProgram(getProgramId());
			}
		});
		
		// event handler for apply button click
		btnSave.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (gdsMaster.getSelectedItem() == null) {
					OblafenApp.error("출고정보를 선택하세요.");
					return;
				}
				onApply(); // apply the selected row on gdsMaster to the caller screen				
			}
		});
		
		// event handler for business division changing
		Runnable changedBuCdHandler = new Runnable() {
			@Override 
			public void run() {
				Map<String, Object> params =new HashMap<String, Object>();
				Map<String, Object> queryParams = new HashMap<String, Object>();
				List<Map<String, Object>> resultSet =  null;	
				
				String buCd = OblafenApp.getValue(txtQBuCd);
				// An empty code skips the lookup, and the null result is handled as a cancel,
				// which clears the code and name fields.
				if (OblafenApp.isNotNull(buCd)) {
					queryParams.put("P_BU_CD", buCd);
					params.put("P_QUERY_PARAMS", queryParams);
					// Look up business units matching the entered code.
					resultSet = CommonPopupManager.getInstance().getUserBuInfo(params);
				}
				
				if (resultSet == null) {
					// Set popup window close result to parent window.
					onWindowResult("USERBU", "CANCEL", null);
				} else {
					// The message key is read from params, which only the popup manager can have
					// filled. The message is shown via delayRunSafe, likely so that it appears
					// outside the current event.
					if (resultSet.size() < 1) {
						// Show message if no data returned and set popup window close result to parent window.
						OblafenApp.delayRunSafe(new Runnable() {
							@Override 
							public void run() {
								OblafenApp.error((String)params.get("P_NO_DATA_MESSAGE"));								
								onWindowResult("USERBU", "CANCEL", null);
							}
						});
				    } else if (resultSet.size() == 1) {
						// If there is one data row, pass it to parent window immediately.
						onWindowResult("USERBU", "OK", resultSet.get(0));
					} else {
						params.put("P_QUERY_DATA", resultSet);
						// If mutiple rows are returned, show a popup containing these rows.
						CommonPopupManager.getInstance().showUserBuPopup(params);
					}                 
				}
			}
		};
		
		OblafenApp.setInit(txtQBuCd, changedBuCdHandler);
		
		// event handler for find button click
        btnQBuCd.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
               CommonPopupManager.getInstance().showUserBuPopup();
            }
        }); 

	}
	
	/*
	 * Clears the master and detail grids.
	 */
	public void onClear(int clearType) {
		gdsMaster.clear();
		gdsDetail.clear();		
	}
	
	/*
	 * This method is called when the search button is clicked.
	 */
	public void onInquiry() {
		onClear();
		
		// An empty business-unit field is sent as "%", which the query presumably treats as a
		// wildcard. The same fallback is used for the batch combo query.
		String buCd = OblafenApp.getValue(txtQBuCd, "%");
		String outboundDate = OblafenApp.getValue(dtpQOutboundDate);
		String shipperNm = "";		
		String shelfNo = "";	
		lastOutboundBatch = OblafenApp.getValue(cboQOutboundBatch);		
		if (rgbQSearchDiv2.isSelected()) {
			// search by SHELF_NO
			shelfNo  = OblafenApp.getValue(txtQShelfNo);
		} else if (rgbQSearchDiv1.isSelected()) {
			// search by SHIPPER_NM
			shipperNm = OblafenApp.getValue(txtQShelfNo);
		}
		
		// validation before calling service
		if (OblafenApp.isNull(outboundDate)) {
			OblafenApp.error("츨고일자를 입력하십시오.");
			OblafenApp.setFocus(dtpQOutboundDate);
			return;
		}
		if (OblafenApp.isNull(lastOutboundBatch)) {
			OblafenApp.error("출고차수를 선택하십시오.");
			OblafenApp.setFocus(cboQOutboundBatch);
			return;
		}
		String dasBatchYn = (rgbQSearchDiv2.isSelected())?"Y":"N";

		HttpEntity requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_QUERY_ID",      "SCAN_LOM03010E0.RS_P3_MASTER")
		   ,OblafenApp.toEntry("P_QUERY_PARAMS",  OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD",        lastCenterCd)  
			   ,OblafenApp.toEntry("P_BU_CD",            buCd)
			   ,OblafenApp.toEntry("P_OUTBOUND_DATE",    outboundDate)
			   ,OblafenApp.toEntry("P_OUTBOUND_BATCH",   lastOutboundBatch)
			   ,OblafenApp.toEntry("P_SHIPPER_NM",       shipperNm)
			   ,OblafenApp.toEntry("P_DAS_BATCH_YN",     dasBatchYn)
			))
		);
		
		// call related service
		ResultVo resultVo = OblafenApp.serviceCall(
 			 "/SCAN_LOM03010E0/getDataSet.do"
			,requestParams
		);
		
		// Any nonzero result code is treated as failure. The grids stay empty because they were
		// cleared at the start.
		if (resultVo.getResultCd() != 0) {
			OblafenApp.error(resultVo);		    
			return;
		}

		// Set resulted data to grid
		List<Map<String, Object>> resultSet = resultVo.getResultSet();		
		if (resultSet != null && resultSet.size() > 0) {
             gdsMaster.addAll(resultSet);
		}
		
		// move the selected line to the first line
		gdsMaster.select(0);
			
		// An exact shelf-number search that returns one row whose SHELF_NO matches the entered
		// value is applied at once and closes this screen. A shipper-name search never
		// auto-applies, because shelfNo stays empty in that mode.
		if (OblafenApp.isNotNull(shelfNo) && resultSet != null && resultSet.size()==1){
			Map<String,Object> rowData = gdsMaster.getSelectedItem();
			if (shelfNo.equals(rowData.get("SHELF_NO"))){
				onApply(); // apply the selected row on gdsMaster to the caller screen
			}
		}
	}

	/*
	 * This method is automatically called by other window to this window to send data.
	 */
    public void onWindowResult(String windowType, String resultType, Map<String, Object> resultData) {
        logger.debug("onWindowResult: " + windowType + ", " + resultType + ", " + ((resultData == null)?"null":resultData.toString()));		
        if ( "USERBU".equals(windowType) ) {
             if ( "OK".equals(resultType) ) {
                  // A selected business unit is remembered in lastBuCd so that it takes precedence
                  // over the login user's unit when the screen is shown again.
                  OblafenApp.setValue(txtQBuCd, resultData.get("BU_CD"));
                  OblafenApp.setValue(edtQBuNm, resultData.get("BU_NM"));
                  lastBuCd = (String)resultData.get("BU_CD");
                  OblafenApp.setFocus(txtQBuCd);
             } else if ( "CANCEL".equals(resultType) ) {
                  OblafenApp.setValue(txtQBuCd);
                  OblafenApp.setValue(edtQBuNm);
                  OblafenApp.setFocus(txtQBuCd);
             } else {
            	  OblafenApp.setFocus(txtQBuCd);
             }
        } 
    }
    
	/*
	 * Grid initialization (columns definition, select, style...)
	 */	
	// Master Grid Initialization
	public void grdMasterInitialize() {
		gdsMaster = new GridDataSet(grdMaster);

		gdsMaster.columnAddAll(
			 GridColumn.forNumberColumn("id",               "No",       false, 60.0)
			,GridColumn.forTextColumn("BU_CD",              "사업부",   70.0,  Pos.CENTER)
			,GridColumn.forTextColumn("BU_NM",              "사업부명", 90.0,  Pos.CENTER)
			,GridColumn.forTextColumn("OUTBOUND_DATE",      "출고일자", 90.0,  Pos.CENTER)
			,GridColumn.forTextColumn("OUTBOUND_NO",        "출고번호", 70.0,  Pos.CENTER)
			,GridColumn.forTextColumn("SHELF_NO",           "선반번호", 80.0,  Pos.CENTER)
			,GridColumn.forTextColumn("OUTBOUND_BATCH",     "출고차수", 70.0,  Pos.CENTER)
			,GridColumn.forTextColumn("INOUT_NM",           "출고구분", 80.0)
			,GridColumn.forTextColumn("ORDERER_NM",         "주문자명", 70.0)
			,GridColumn.forTextColumn("SHIPPER_NM",         "수령자명", 70.0)
			,GridColumn.forTextColumn("BU_DATE",            "전표일자", 90.0,  Pos.CENTER)
			,GridColumn.forTextColumn("BU_NO",              "전표번호",120.0)
			,GridColumn.forTextColumn("SO_DATE",            "주문일자", 90.0,  Pos.CENTER)
			,GridColumn.forTextColumn("SO_NO",              "주문번호",120.0)
			,GridColumn.forTextColumn("REMARK1",            "비고"    ,120.0)        	
		);
		gdsMaster.autoWidthColumnAddAll("REMARK1");
		gdsMaster.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
            @Override
            public String call(Map<String, Object> rowData) {
               // Rows with INSPECT_YN set to "Y" get the stySpecial style. Any other value,
               // including null, gets no special style.
               if ("Y".equals(rowData.get("INSPECT_YN"))) {                 
                  return "stySpecial";
               } else {
                  return null;
               }
            }
         });		
		gdsMaster.initialize();
		
		// register master grid on scroll event handler
		grdMaster.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
	         public void handle(Event event) {
	        	 grdMasterOnScroll(gdsMaster.getSelectedItem());
	         }
	    });
		
        // event handler for double click on grid 
		grdMaster.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (MouseButton.PRIMARY.equals(event.getButton())) {
					if (event.getClickCount() > 1) {
					    if (gdsMaster.getRowCount() == 0) {
	                        return;
	                    }
						onApply();
					}
				}
			}
		});	
	}
	
	// Master Grid on scroll
	public void grdMasterOnScroll(Map<String, Object> rowData) {
		gdsDetail.clear();
		
		// When the master grid is empty, the detail stays cleared and no server call is made,
		// which also avoids reading a null rowData.
		if (gdsMaster.getRowCount() == 0) {
            return;
        }
		
		HttpEntity requestParams = OblafenApp.toRequestParams(
			 OblafenApp.toEntry("P_QUERY_ID",      "SCAN_LOM03010E0.RS_P3_DETAIL")
			,OblafenApp.toEntry("P_QUERY_PARAMS",	 OblafenApp.toMap(
				OblafenApp.toEntry("P_CENTER_CD",  rowData.get("CENTER_CD"))
			   ,OblafenApp.toEntry("P_BU_CD",      rowData.get("BU_CD"))			   
			   ,OblafenApp.toEntry("P_OUTBOUND_DATE", rowData.get("OUTBOUND_DATE"))
			   ,OblafenApp.toEntry("P_OUTBOUND_NO",   rowData.get("OUTBOUND_NO"))
			))
		);
		
		// call related service
		ResultVo resultVo = OblafenApp.serviceCall(
		   "/SCAN_LOM03010E0/getDataSet.do"
		  ,requestParams
		);
		
		if (resultVo.getResultCd() != 0) {
			OblafenApp.error(resultVo);
			return;
		}
		
		// Set resulted data to grid
		List<Map<String, Object>> resultSet = resultVo.getResultSet();
		if (resultSet != null && resultSet.size() > 0) {
             gdsDetail.addAll(resultSet);
        }
		
		// move the selected line to the first line		
		gdsDetail.select(0);
	}
	
	// Detail Grid Initialization
    public void grdDetailInitialize() {
		gdsDetail = new GridDataSet(grdDetail);
		
		gdsDetail.columnAddAll(
			 GridColumn.forNumberColumn("id",           "No",           false, 60.0)
			,GridColumn.forTextColumn("LINE_NO",        "순번",         16.0, Pos.CENTER_RIGHT)     				
			,GridColumn.forTextColumn("ITEM_CD",        "상품코드",  150.0) 
			,GridColumn.forTextColumn("ITEM_NM",        "상품명",     90.0) 
			,GridColumn.forTextColumn("ITEM_SPEC",      "규격",       80.0)
			,GridColumn.forNumberColumn("ENTRY_QTY",    "등록수량",   70.0)			
			
		);
		gdsDetail.autoWidthColumnAddAll("ITEM_NM");
		gdsDetail.setSpecialRowCallback(new Callback<Map<String, Object>, String>() {
            @Override
            public String call(Map<String, Object> rowData) {
            	return null;
            }
        });
		gdsDetail.initialize();
		
		// register detail grid on scroll event handler
		grdDetail.addEventHandler(GridDataSet.GRID_SCROLL, new EventHandler<Event>() {
	         public void handle(Event event) {
	        	 grdDetailOnScroll(gdsDetail.getSelectedItem());
	         }
	    });
		
		// move the selected line to the first line
		gdsDetail.select(0);		
	}
	
    // grid on scroll event handler for detail grid
	public void grdDetailOnScroll(Map<String, Object> rowData) {
	
	}
	
	// set controls with begin values
    public void setOutboundBatchCombo() {
    	lastOutboundDate = OblafenApp.getValue(dtpQOutboundDate);
    	String dasBatchYn = (rgbQSearchDiv2.isSelected())?"Y":"N";
    	// The batch list depends on center, business unit, date and DAS mode. In name mode the
    	// list is loaded with addAll.
    	OblafenApp.setInit(cboQOutboundBatch, "/SCAN_LOM03010E0/getDataSet.do",
		OblafenApp.toMap(
	              OblafenApp.toEntry("P_QUERY_ID",      "SCAN_LOM03010E0.RS_P3_SUB")
		         ,OblafenApp.toEntry("P_QUERY_PARAMS",  OblafenApp.toMap(
						 OblafenApp.toEntry("P_CENTER_CD",      parameters.get("P_CENTER_CD"))
		                ,OblafenApp.toEntry("P_BU_CD",          OblafenApp.nullTo(OblafenApp.getValue(txtQBuCd),"%"))
		                ,OblafenApp.toEntry("P_OUTBOUND_DATE",  lastOutboundDate)
		                ,OblafenApp.toEntry("P_DAS_BATCH_YN",   dasBatchYn)
		         ))
		), 
		OblafenApp.toMap(
		        OblafenApp.toEntry("codeField", "BATCH_CD")
		       ,OblafenApp.toEntry("nameField", "BATCH_NM")
		       ,OblafenApp.toEntry("addAll",    rgbQSearchDiv1.isSelected())
		));
    	// The combo is always reset to the first entry, so callers that want a remembered batch
    	// must set it after this call.
    	OblafenApp.setValue(cboQOutboundBatch,0);
    }
    
    // send results to caller and close
    public void onApply() {
		Map<String, Object> rowData = gdsMaster.getSelectedItem();
		Map<String, Object> closeParams =  new HashMap<String, Object>();
    	String dasBatchYn = (rgbQSearchDiv2.isSelected())?"Y":"N";

		// This branch returns a CANCEL result to the caller instead of failing. Save blocks this
		// case, and a double click needs at least one row, but it can still be reached through the
		// auto-apply path.
		if (rowData == null) {
			closeParams.put("P_CLOSE_ACTION", "CANCEL");
			closeParams.put("P_CLOSE_DATA", null);
		} else {
    	    // The caller learns which search mode produced the row, because the flag is written
    	    // into the selected row's own map before it is returned. The grid's row map therefore
    	    // carries the extra key afterwards.
    	    rowData.put("DAS_BATCH_YN", dasBatchYn);
			closeParams.put("P_CLOSE_ACTION", "OK");
			closeParams.put("P_CLOSE_DATA", rowData);
		}
		// The caller's window type is passed back unchanged so that the caller can tell which
		// request this result answers.
		closeParams.put("P_WINDOW_TYPE", parameters.get("P_WINDOW_TYPE"));
		OblafenApp.closeProgram(getProgramId(), closeParams);
    }
}
