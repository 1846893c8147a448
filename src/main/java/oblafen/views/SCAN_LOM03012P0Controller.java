/*
 * Runs a popup that collects scanned item serials for one outbound line and hands them back to the
 * window that opened it. onShown copies the argument map into the labels and the last* key fields,
 * loads the given serial rows and installs a filter that shows only rows with the same six-field
 * key whose CRUD is not "D". Key presses in the scan field pass through edtScanOnKeyEventFilter,
 * which sends each ENTER to onScanSerial; that method selects a row already holding the serial, or
 * checks the serial with the server and appends a "C" row. setCalcSummary keeps the
 * inspect-quantity label in step with each add and delete, and onApply closes the window with the
 * rows and that label value. initializeControls must run before onShown, because gdsMaster is only
 * created in grdMasterInitialize.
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

public class SCAN_LOM03012P0Controller extends OblafenControllerSupport
{
	private static final Logger logger = LoggerFactory.getLogger(SCAN_LOM03012P0Controller.class);

	@FXML private GridPane tabMaster;
	@FXML private AnchorPane acpRoot;
	//@formatter:off
	@FXML private Label lblOrdererNm, lblItemNm
			  , lblBuDate, lblBuNo, lblOutboundDate, lblOutboundNo
			  , lblEntryQty, lblInspectQty, lblRemark1;
	@FXML private TextField edtScan;
	@FXML private TableView<Map<String, Object>> grdMaster;
	//@formatter:on
	private GridDataSet gdsMaster;
	@FXML private Button btnDelete, btnSave, btnCancel;


	/**
	 * Key of the outbound line being scanned, filled from the arguments in onShown; if a value is
	 * still null it enters the filter key as the text "null" through string concatenation.
	 */
	private String lastCenterCd      = null;
	private String lastBuCd          = null;
	private String lastOutboundDate  = null;
	private String lastOutboundNo    = null;
	private String lastBoxNo         = null;
	private String lastBrandCd       = null;
	private String lastItemCd        = null;
	private String lastItemState     = null;
	private String lastItemLot       = null;
	/**
	 * Full argument map, cleared and refilled on each onShown that has arguments; onDelete and
	 * onApply read it later.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	/**
	 * Debounce state for the scan field: the last pressed key code, and whether that key's press
	 * has already been acted on since its last release.
	 */
	private KeyCode lastKeyCode = KeyCode.UNDEFINED;
	private boolean lastHandlingKeyEvent = false;
	/**
	 * Only "Y" blocks scanning and quantity changes; a missing P_INSPECT_YN sets this to null,
	 * which does not block.
	 */
	private String lastInspectYn = "N";

	/***********************************************************************
	* onInitialize()
	***********************************************************************/
	@Override
	public void onInitialize(FXMLLoader loader, Parent root) throws Exception
	{
		super.onInitialize(loader, root);
	}

	/***********************************************************************
	 * onShown()
	 **********************************************************************/
	@SuppressWarnings("unchecked")
	public void onShown(ChildWindowEvent event)
	{
		logger.debug(logger.getName() + " shown...");

		//-------------------------------------------------------------------
		// 인자값 설정하기
		//-------------------------------------------------------------------
		Object[] args = getArguments();

		if (args != null)
		{
			parameters.clear();
			// args[0] must be a Map, otherwise the cast throws; an empty array throws before any
			// label is set.
			parameters.putAll((Map<String, Object>) args[0]);
			OblafenApp.setValue(lblOrdererNm, OblafenApp.toDisplayCombo(parameters.get("P_ORDERER_NM"),parameters.get("P_SHIPPER_NM")));

			OblafenApp.setValue(lblItemNm, parameters.get("P_ITEM_NM"));
			OblafenApp.setValue(lblBuDate, parameters.get("P_BU_DATE"));
			OblafenApp.setValue(lblBuNo, parameters.get("P_BU_NO"));
			OblafenApp.setValue(lblOutboundDate, parameters.get("P_OUTBOUND_DATE"));
			OblafenApp.setValue(lblOutboundNo, parameters.get("P_OUTBOUND_NO"));
			OblafenApp.setValue(lblEntryQty, parameters.get("P_ENTRY_QTY"));
			OblafenApp.setValue(lblInspectQty, parameters.get("P_INSPECT_QTY"));
			OblafenApp.setValue(lblRemark1, parameters.get("P_REMARK1"));

			// Each of these casts throws ClassCastException if the argument value is not a String.
			lastInspectYn = (String)parameters.get("P_INSPECT_YN");
			lastCenterCd   = (String)parameters.get("P_CENTER_CD");
			lastBuCd       = (String)parameters.get("P_BU_CD");
			lastOutboundDate = (String)parameters.get("P_OUTBOUND_DATE");
			lastOutboundNo = (String)parameters.get("P_OUTBOUND_NO");
			lastBoxNo      = (String)parameters.get("P_BOX_NO");
			lastBrandCd    = (String)parameters.get("P_BRAND_CD");
			lastItemCd     = (String)parameters.get("P_ITEM_CD");
			lastItemState  = (String)parameters.get("P_ITEM_STATE");
			lastItemLot    = (String)parameters.get("P_ITEM_LOT");

			// Delete is also refused inside onDelete, so the button state is not the only guard.
			if("Y".equals(parameters.get("P_INSPECT_YN")))
			{
				btnDelete.setDisable(true);
			}

			// With no serial rows the grid stays empty, no filter is installed and no row is
			// selected.
			List<Map<String, Object>> resultSet = (List<Map<String, Object>>)parameters.get("P_SERIAL_INFO");
			if(resultSet == null || resultSet.size() == 0) {}
			else
			{
				gdsMaster.addAll(resultSet);

				// 원하지 않은 row를 보이지 않도록 필터링
				final String lastFilterVal = lastOutboundNo + lastBoxNo + lastBrandCd + lastItemCd + lastItemState + lastItemLot;
				gdsMaster.setFilterCallback
				(
					new Callback<Map<String, Object>, Boolean>()
					{
						@Override
						public Boolean call(Map<String, Object> param)
						{
							return (lastFilterVal.equals((String) param.get("OUTBOUND_NO") + (String) param.get("BOX_NO") + (String) param.get("BRAND_CD")+ (String) param.get("ITEM_CD")
									+ (String) param.get("ITEM_STATE") + (String) param.get("ITEM_LOT") ) && ("D".equals(param.get("CRUD")) == false));
						}
					}
				);
				gdsMaster.select(0);
			}
		}
		// Runs whether or not arguments were given, so the scan field always ends up focused.
		setScanFocus();
	}

	/***********************************************************************
	 * onCloseRequest()
	 **********************************************************************/
	@Override
	public void onCloseRequest(ChildWindowEvent event)
	{
		logger.debug(logger.getName() + " close request...");
	}

	/***********************************************************************
	 * onClose()
	 **********************************************************************/
	public void onClose(ChildWindowEvent event)
	{
	}


	/***********************************************************************
	 * initializeControls() - 컨트롤 초기화
	 **********************************************************************/
	public void initializeControls()
	{
		logger.debug(logger.getName() + " initialize...");

		// Handling EdtScan Event Filter
		edtScan.addEventFilter(KeyEvent.ANY, new EventHandler<KeyEvent>()
		{
			// Registered as a filter for every key event type, so presses reach
			// edtScanOnKeyEventFilter before the text field handles them.
			public void handle(final KeyEvent event)
			{
				edtScanOnKeyEventFilter(event);
			}
		});

		btnDelete.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				onDelete();
				event.consume();
			}
		});
		btnSave.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				// onApply closes the program with the collected data.
				onApply();
			}
		});
		btnCancel.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				// Closes without close parameters, so the caller gets no P_CLOSE_DATA from a
				// cancel.
				OblafenApp.closeProgram(getProgramId());
			}
		});
		//-------------------------------------------------------------------
		// 그리드 초기화
		//-------------------------------------------------------------------
		grdMasterInitialize();

		setScanFocus();
	}

	/***********************************************************************
	 * onClear(clearType) - 그리드 내용 지움
	 **********************************************************************/
	public void onClear(int clearType)
	{
		// Removes every row from the data set; the clear type is not consulted.
		gdsMaster.clear();
	}

	/***********************************************************************
	 * onInquiry() - 조회 (처리 없음)
	 **********************************************************************/
	public void onInquiry()
	{
	}

	/***********************************************************************
	 * onDelete() - 선택된 시리얼 삭제 표시
	 **********************************************************************/
	public void onDelete()
	{
		// Returns silently for a confirmed slip, with no error message, unlike the scan path.
		if("Y".equals(parameters.get("P_INSPECT_YN"))) // 검수확정 여부에 따른 삭제 여부 판단
		{
			return;
		}
		// Only an "N" permission value blocks; any other value, including null, lets the delete go
		// ahead.
		if("N".equals(OblafenApp.getProgramInfo((String) parameters.get("P_PROGRAM_ID"), "EXE_LEVEL1")))
		{
			OblafenApp.error("해당 프로그램의 저장권한이 없습니다.");
			return;
		}
		// With no row selected (an empty grid) there is nothing to delete.
		Map<String, Object> rowData = gdsMaster.getSelectedItem();
		if (rowData == null)
		{
			return;
		}
		// The row stays in the data set and is only marked "D"; the filter below then hides it.
		rowData.put("CRUD", "D");

		final String lastFilterVal = lastOutboundNo + lastBoxNo + lastBrandCd + lastItemCd + lastItemState + lastItemLot;
		// The same filter is set again after the mark so the visible rows are worked out anew
		// without the marked one.
		gdsMaster.setFilterCallback
		(
			new Callback<Map<String, Object>, Boolean>()
			{
				@Override
				public Boolean call(Map<String, Object> param)
				{
					// 원하지 않은 row를 보이지 않도록 hide 시킨다.
					return (lastFilterVal.equals((String) param.get("OUTBOUND_NO") + (String) param.get("BOX_NO") + (String) param.get("BRAND_CD")+ (String) param.get("ITEM_CD")
							+ (String) param.get("ITEM_STATE") + (String) param.get("ITEM_LOT") ) && ("D".equals(param.get("CRUD")) == false));
				}
			}
		);

		// Lowers the inspect count by one; the "D" mark is already set, so a false result leaves
		// it in place.
		if(setCalcSummary(false) == false)
		{
			return;
		}
		gdsMaster.select(0);
	}

	/***********************************************************************
	 * grdMasterInitialize()
	 **********************************************************************/
	public void grdMasterInitialize()
	{
        // Created here, so onShown, onClear and onDelete depend on this having run first.
        gdsMaster = new GridDataSet(grdMaster);
        //@formatter:off
        gdsMaster.columnAddAll
        (
        		GridColumn.forTextColumn("ITEM_SERIAL"  , "시리얼번호"	, 150.0, Pos.CENTER), // 열 키, 열 이름, 열 너비, Alignment
                GridColumn.forNumberColumn("CONFIRM_QTY", "수량"     , 70.0, Pos.CENTER)
        );
        gdsMaster.autoWidthColumnAddAll("ITEM_SERIAL"); // 특정 열의 사이즈만 자동 조절
        //@formatter:on
        gdsMaster.setSpecialRowCallback(new Callback<Map<String, Object>, String>() // row 스타일 지정: 기본 스타일 사용
		{
			@Override
			public String call(Map<String,Object> params)
        	{
        		return null;
        	}
        });
        // Called after the columns and row callback are set, which initialize needs to have in
        // place.
        gdsMaster.initialize();

		//-------------------------------------------------------------------
		// 그리드 스크롤 이벤트 (처리 없음)
		//-------------------------------------------------------------------
		grdMaster.addEventHandler
		(
			GridDataSet.GRID_SCROLL,
			new EventHandler<Event>()
			{
				@Override
				public void handle(final Event event)
				{
				}
			}
		);
	}

	/***********************************************************************
	 * edtScanOnKeyEventFilter()
	 **********************************************************************/
	public void edtScanOnKeyEventFilter(KeyEvent event)
	{
		KeyCode keyCode = event.getCode();
		String scanVal;

		// Example with a scanner: the ENTER press differs from the last code, so the flag resets,
		// the scan runs and the flag becomes true; auto-repeat ENTER presses are then consumed
		// until KEY_RELEASED clears the flag.
		if(event.getEventType() == KeyEvent.KEY_PRESSED)
		{
			// A different key resets the flag, so pressing another key ends the suppression of the
			// previous one.
			if(keyCode.equals(lastKeyCode) == false)
			{
				lastHandlingKeyEvent = false;
				lastKeyCode = keyCode;
			}
			// TAB is always consumed, so focus never leaves the scan field by TAB.
			if(KeyCode.TAB.equals(keyCode))
			{
				if(lastHandlingKeyEvent)
				{
					event.consume();
					return;
				}
				lastHandlingKeyEvent = true;

				event.consume();
				return;
			}
			else if(KeyCode.ENTER.equals(keyCode))
			{
				if(lastHandlingKeyEvent)
				{
					event.consume();
					return;
				}
				lastHandlingKeyEvent = true;

				event.consume();

				// An empty field does nothing, but the flag stays set until the key is released.
				scanVal = OblafenApp.getValue(edtScan);
				if(OblafenApp.isNull(scanVal))
				{
					return;
				}

				onScanSerial(scanVal);
				return;
			}
		}
		// Typed characters that follow a handled press are swallowed while the key is still down.
		if(event.getEventType() == KeyEvent.KEY_TYPED)
		{
			// 연속입력을 방지하기 위해 소멸처리 한다.
			if(lastHandlingKeyEvent)
			{
				event.consume();
			}
		}
		if(event.getEventType() == KeyEvent.KEY_RELEASED)
		{
			if(lastHandlingKeyEvent)
			{
				event.consume();
			}
			// Every release clears the flag, re-arming TAB and ENTER for the next press.
			lastHandlingKeyEvent = false;
		}
	}

	/***********************************************************************
	 * onScanSerial()
	 **********************************************************************/
	public void onScanSerial(String scanVal)
	{
		logger.debug("onScanItem: " + scanVal);

		// Validation checks only lastInspectYn here.
		if(this.onValidateScan(false) == false)
		{
			setScanFocus();
			return;
		}

		// Looks for a row whose ITEM_SERIAL equals the scan; -1 means no row has it.
		int searchIndex = gdsMaster.searchAnyVal(OblafenApp.toMap(OblafenApp.toEntry("searchKey", new String[] {"ITEM_SERIAL"}), OblafenApp.toEntry("searchVal", new Object[] {scanVal})));

		Map<String, Object> rowData = null;
		// New serial: server duplicate check, then quantity check and label increment, then the
		// row is added.
		if(searchIndex == -1)
		{
		  	// 시리얼 중복여부 판단
			HttpEntity requestParams = OblafenApp.toRequestParams
											   (
													OblafenApp.toEntry("P_QUERY_ID"    , "SCAN_COMMON.ITEM_SERIAL_CHECK")
													  , OblafenApp.toEntry("P_QUERY_PARAMS", OblafenApp.toMap
													  														 (
																													OblafenApp.toEntry("P_CENTER_CD", lastCenterCd)
																											  	  , OblafenApp.toEntry("P_BU_CD"    , lastBuCd)
																											  	  , OblafenApp.toEntry("P_OUTBOUND_DATE", lastOutboundDate)
																											  	  , OblafenApp.toEntry("P_OUTBOUND_NO", lastOutboundNo)
																					    								  , OblafenApp.toEntry("P_BOX_NO"   , lastBoxNo)
																					    								  , OblafenApp.toEntry("P_BRAND_CD" , lastBrandCd)
																											  	  , OblafenApp.toEntry("P_ITEM_CD"  , lastItemCd)
																											  	  , OblafenApp.toEntry("P_ITEM_SERIAL", scanVal)
																											      )
													   )
										   );
			// A nonzero result code shows the result as an error; otherwise O_MSG must be exactly
			// "OK", and any other text, including null, is shown as the error.
			ResultVo resultVo = OblafenApp.serviceCall("/SCAN_LOM03010E0/getData.do", requestParams);

			if(resultVo.getResultCd() != 0)
			{
				OblafenApp.error(resultVo);
				setScanFocus();
				return;
			}
			Map<String, Object> resultMap = resultVo.getResultMap();
			String oMsg = (String) resultMap.get("O_MSG");
			if(("OK".equals(oMsg)) == false)
			{
				OblafenApp.error(oMsg);
				setScanFocus();
				return;
			}

			// Refused when inspect quantity has reached entry quantity; a false result returns
			// without refocusing the scan field.
			if(this.setCalcSummary(true) == false)
			{
				return;
			}

			rowData = new HashMap<String, Object>();

			// The add is bracketed by beginUpdate and endUpdate.
			gdsMaster.beginUpdate();
	        
			rowData.put("CENTER_CD", lastCenterCd);
	        rowData.put("BU_CD", lastBuCd);
			rowData.put("OUTBOUND_DATE", lastOutboundDate);
			rowData.put("OUTBOUND_NO", lastOutboundNo);
			rowData.put("BOX_NO", lastBoxNo);
			rowData.put("ITEM_SERIAL", scanVal);
			rowData.put("SERIAL_DATA_DIV", "1");
			rowData.put("BRAND_CD", lastBrandCd);
			rowData.put("ITEM_CD", lastItemCd);
			rowData.put("ITEM_STATE", lastItemState);
			rowData.put("ITEM_LOT", lastItemLot);
	        // The new row carries the key of the current line, so the filter keeps it visible.
	        rowData.put("CONFIRM_QTY", 1); // 시리얼 1개당 수량 1
			// "C" marks a row created in this popup, next to the loaded rows and "D" rows.
			rowData.put("CRUD", "C");

			gdsMaster.add(rowData);

	        gdsMaster.endUpdate();

	        // The index is searched again after the add rather than taken as the last position.
	        final int searchSerialIndex = gdsMaster.searchAnyVal(OblafenApp.toMap(OblafenApp.toEntry("searchKey", new String[] {"ITEM_SERIAL"}), OblafenApp.toEntry("searchVal", new Object[] {scanVal})));
			gdsMaster.select(searchSerialIndex);
		}
		else
		{
			// A serial already in the grid is only selected; no server call and no count change.
			gdsMaster.select(searchIndex);
			rowData = gdsMaster.getSelectedItem();
		}

		setScanFocus();
	}

	/***********************************************************************
	 * setScanFocus()
	 **********************************************************************/
	public void setScanFocus()
	{
		// Called after each scan outcome except a failed quantity check, so the next scan lands in
		// this field.
		OblafenApp.setValue(edtScan);
		OblafenApp.setFocus(edtScan);
	}

	/***********************************************************************
	 * onValidateScan()
	 **********************************************************************/
	public boolean onValidateScan(boolean isNumpad)
	{
		// The same confirmed-slip message is shown by setCalcSummary.
		if("Y".equals(lastInspectYn))
		{
			OblafenApp.error("검수완료 처리된 전표입니다. 수정할 수 없습니다.");
			return false;
		}
		return true;
	}

	/***********************************************************************
	 * setCalcSummary()
	 **********************************************************************/
	public boolean setCalcSummary(boolean check)
	{
		if("Y".equals(lastInspectYn))
		{
			OblafenApp.error("검수완료 처리된 전표입니다. 수정할 수 없습니다.");
			return false;
		}

		// The quantities live only in the label text; both are parsed from it on every call, and
		// onApply reads the same label.
		int lastEntryQty = OblafenApp.toInt( OblafenApp.getValue(lblEntryQty) );   // 전표수량
		int lastInspectQty = OblafenApp.toInt( OblafenApp.getValue(lblInspectQty) ); // 검수수량

		if(check)
		{
			// Example: entry 5 with inspect 5 is refused; inspect 4 becomes 5.
			if(lastEntryQty <= lastInspectQty) // 검수수량이 전표수량에 도달하면 추가 불가
			{
				OblafenApp.error("등록수량을 초과할 수 없습니다.");
				return false;
			}
			OblafenApp.setValue(lblInspectQty, lastInspectQty + 1);
		} else
		{
			// The delete path subtracts one without comparing against entry quantity.
			OblafenApp.setValue(lblInspectQty, lastInspectQty - 1);
		}
		return true;
	}

	/***********************************************************************
	 * 적용
	 **********************************************************************/
	public void onApply()
	{
        Map<String, Object> closeParams = new HashMap<String, Object>();
        // "OK" tells the caller the popup was applied rather than cancelled.
        closeParams.put("P_CLOSE_ACTION", "OK");

		// 마스터 그리드 내용 셋팅
		List<Map<String, Object>> detailSet = new ArrayList<Map<String, Object>>();
		// Each row is copied field by field into a new map, so the caller gets thirteen keys per
		// row and not the grid's own maps.
		int rowDetailCount = gdsMaster.getRowCount(true);
		Map<String, Object> rowDatas;
		for (int row = 0; row < rowDetailCount; row++)
		{
			rowDatas = gdsMaster.getRow(row, true);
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

		// The total comes from the label, not from summing CONFIRM_QTY over the rows.
		int totConfirmQty = OblafenApp.toInt(OblafenApp.getValue(lblInspectQty)); // 라벨 텍스트 -> 총합 적용

		closeData.put("SERIAL_INFO", detailSet);
		closeData.put("QTY", totConfirmQty);

		closeParams.put("P_CLOSE_DATA", closeData);
		// The window type from the arguments is passed back unchanged.
		closeParams.put("P_WINDOW_TYPE",parameters.get("P_WINDOW_TYPE"));
		
		OblafenApp.closeProgram(getProgramId(), closeParams);
	}
}
