/*
 * Runs a reusable row-picker popup whose contents come from a parameter map and hosting
 * ChildWindow passed as opening arguments. initializeControls must run before onShown, since only
 * the non-reinitialize grid setup creates gdsMaster. onShown reloads the shared parameters map,
 * rebuilds the grid columns, then fills the rows either from preloaded P_QUERY_DATA or by calling
 * the service at P_REQUEST_URL with P_QUERY_ID and P_QUERY_PARAMS. Choosing a row, or cancelling,
 * closes the popup through OblafenApp.closeProgram with P_CLOSE_ACTION, P_CLOSE_DATA and the
 * echoed P_WINDOW_TYPE.
 */
package oblafen.framework.views;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import oblafen.framework.controls.grid.GridColumn;
import oblafen.framework.controls.grid.GridDataSet;
import oblafen.framework.controls.window.ChildWindow;
import oblafen.framework.controls.window.ChildWindowEvent;
import oblafen.framework.support.OblafenApp;
import oblafen.framework.support.OblafenControllerSupport;
import oblafen.framework.vo.ResultVo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//공통 - 데이터 선택 팝업: 그리드에 표시할 컬럼 정의 [P_GRID_COLUMNS] 및 조회 서비스 아이디 [P_QUERY_ID] 전달이 필요함.
//[P_GRID_COLUMNS, P_QUERY_ID, P_WINDOW_TITLE, P_REQUEST_URL, P_QUERY_PARAMS, P_QUERY_SEARCH_PARAM]
public class CommonPopupController extends OblafenControllerSupport {
	private static final Logger logger = LoggerFactory.getLogger(CommonPopupController.class);
	
	@FXML private AnchorPane acpRoot;
	@FXML private TextField edtSearchVal;
	@FXML private Button btnInquiry;
	@FXML private Label lblMasterTitle;
	@FXML private TableView<Map<String, Object>> grdMaster;
	private GridDataSet gdsMaster;
	@FXML private Button btnOk;
	@FXML private Button btnCancel;
	
	/**
	 * Holds the current opening parameters; every handler reads it. putAll copies only the
	 * entries, so nested values such as the P_QUERY_PARAMS map stay the caller's objects.
	 */
	private Map<String, Object> parameters = new HashMap<>();
	
	@Override
	public void onInitialize(FXMLLoader loader, Parent root) throws Exception {
		super.onInitialize(loader, root);
	}

	public void onShown(ChildWindowEvent event) {
		logger.debug(logger.getName() + " shown...");
		Object[] args = getArguments();
		if (args != null) {
			parameters.clear();
			// args[0] must be the parameter map and args[1] the hosting ChildWindow, or these
			// casts fail.
			parameters.putAll((Map<String, Object>)args[0]);
			ChildWindow commonPopup = (ChildWindow)args[1];
			
			String title = OblafenApp.nullTo(parameters.get("P_WINDOW_TITLE"), "");
			// Adds the search suffix only when the title lacks it, so a title that already
			// contains it is not doubled.
			commonPopup.setWindowTitle(title.contains("검색") ? title : title + " 검색");
			OblafenApp.setValue(lblMasterTitle, title);
			grdMasterInitialize(true);
			String searchParam = (String)parameters.get("P_QUERY_SEARCH_PARAM");
			// Typing is allowed only with a search parameter name, because without it onInquiry
			// never sends the typed value.
			edtSearchVal.setEditable(searchParam != null);
			
			List<Map<String, Object>> queryData = (List<Map<String, Object>>)parameters.get("P_QUERY_DATA");
			// Preloaded rows skip the service call.
			if (queryData != null) {
				gdsMaster.clear();
				gdsMaster.addAll(queryData);
				gdsMaster.select(0);
				
				Map<String, ?> queryParams = (Map<String, ?>)parameters.get("P_QUERY_PARAMS");
				// Refills the box with the value the caller searched with, looked up under the
				// search parameter name; P_QUERY_PARAMS must be non-null on this path.
				OblafenApp.setValue(edtSearchVal, queryParams.get(parameters.get("P_QUERY_SEARCH_PARAM")));
				OblafenApp.setFocus(edtSearchVal);
			} else {
				OblafenApp.setValue(edtSearchVal);
				if ("Y".equals(parameters.get("P_AUTO_INQUERY"))) {
					//자동 조회인 경우: 검색 파라미터가 없고 전체 조회가 허용되면 조회하지 않고 포커스만 이동함.
					if (parameters.get("P_QUERY_SEARCH_PARAM") == null && "Y".equals(parameters.get("P_QUERY_CAN_ALL"))) {
						OblafenApp.setFocus(edtSearchVal);
						return;
					}
					// May only show an alert when the box is empty and P_QUERY_CAN_ALL is not "Y".
					onInquiry();
				} else {
					OblafenApp.setFocus(edtSearchVal);
				}
			}
		}
	}

	@Override
	public void onCloseRequest(ChildWindowEvent event) {
		logger.debug(logger.getName() + " close request...");
	}

	public void initializeControls() {
		logger.debug(logger.getName() + " initialize...");
		//검색 조건 영역
		btnCancel.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				Map<String, Object> closeParams = new HashMap<>();
				closeParams.put("P_WINDOW_TYPE", parameters.get("P_WINDOW_TYPE"));
				// Cancel reports CANCEL after preloaded rows and NOTHING otherwise, so the caller
				// can tell the two cases apart.
				if (parameters.get("P_QUERY_DATA") != null) {
					closeParams.put("P_CLOSE_ACTION", "CANCEL");
				} else {
					closeParams.put("P_CLOSE_ACTION", "NOTHING");
				}
				
				closeParams.put("P_CLOSE_DATA", null);
				OblafenApp.closeProgram("CommonPopup", closeParams);
			}
		});
		
		btnInquiry.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				onInquiry();
			}
		});

		btnOk.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				onApply();
			}
		});
		
		edtSearchVal.setOnKeyReleased(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) {
				if (KeyCode.ENTER.equals(event.getCode())) {
					onInquiry();
				}
			}
		});
		
		//조회 결과 영역
		grdMasterInitialize(false);
	}

	public void grdMasterInitialize(boolean reinitialize) {
		// The first call creates the dataset and attaches the double-click handler once; later
		// calls with true reuse both.
		if (! reinitialize) {
			gdsMaster = new GridDataSet(grdMaster);
			
			grdMaster.setOnMouseClicked(new EventHandler<MouseEvent>() {
				public void handle(MouseEvent event) {
					if (MouseButton.PRIMARY.equals(event.getButton())) {
						if (event.getClickCount() > 1) {
							// A double-click on an empty grid is ignored rather than closing with
							// no row.
							if (gdsMaster.getRowCount() == 0) {
								return;
							}
							onApply();
						}
					}
				}
			});
		}

		// Null on the first call from initializeControls, because parameters is still empty then,
		// so only initialize runs.
		GridColumn[] columns = (GridColumn[])parameters.get("P_GRID_COLUMNS");
		if (columns != null) {
			gdsMaster.columnAddAll(columns);
			
			int colCount = columns.length;
			// Every column is registered for automatic width by its field name.
			String[] autoWidthCols = new String[colCount];
			for (int i=0; i<colCount; i++) {
				autoWidthCols[i] = columns[i].getField();
			}
			gdsMaster.autoWidthColumnAddAll(autoWidthCols);
		}
		
		gdsMaster.initialize(reinitialize);
	}
	
	public void onInquiry() {
		String searchVal = OblafenApp.getValue(edtSearchVal);
		// An empty box becomes the "%" wildcard; for example, empty input with P_QUERY_CAN_ALL
		// absent gives "%" and the alert below with no service call.
		if (OblafenApp.isNull(searchVal)) {searchVal = "%";}
		if ("%".equals(searchVal) && ! "Y".equals(parameters.get("P_QUERY_CAN_ALL"))) {
			OblafenApp.alert("검색 값을 입력해야 조회할 수 있습니다.");
			OblafenApp.setFocus(edtSearchVal);
			return;
		}
			
		String searchParam = (String)parameters.get("P_QUERY_SEARCH_PARAM");
		Map<String, Object> queryParams = (Map<String, Object>)parameters.get("P_QUERY_PARAMS");
		if (searchParam != null) {
			// Writes into the caller's P_QUERY_PARAMS map, so the last search value stays in it.
			queryParams.put(searchParam, searchVal);
		}
		
		ResultVo resultVo = OblafenApp.serviceCall((String)parameters.get("P_REQUEST_URL"),
				OblafenApp.toEntry("P_QUERY_ID", parameters.get("P_QUERY_ID")),
				OblafenApp.toEntry("P_QUERY_PARAMS", queryParams));
		// Any non-zero result code is a failure and leaves the grid's current rows untouched.
		if (resultVo.getResultCd() != 0) {
			OblafenApp.error(resultVo);
			return;
		}
		
		// Cleared before the empty check so a search with no results leaves an empty grid.
		gdsMaster.clear();
		List<Map<String, Object>> resultSet = resultVo.getResultSet();
		if (resultSet == null || resultSet.size() == 0) {
			OblafenApp.alert("조건에 맞는 데이터가 존재하지 않습니다.");
			OblafenApp.setFocus(edtSearchVal);
			return;
		}
		gdsMaster.addAll(resultSet);
		
		// Preselecting the first row lets OK return it without a click.
		gdsMaster.select(0);
		OblafenApp.setFocus(edtSearchVal);
	}

	public void onApply() {
		Map<String, Object> closeParams = new HashMap<>();
		Map<String, Object> rowData = gdsMaster.getSelectedItem();
		// With no selected row the popup closes as CANCEL with null data.
		if (rowData == null) {
			closeParams.put("P_CLOSE_ACTION", "CANCEL");
			closeParams.put("P_CLOSE_DATA", null);
		} else {
			closeParams.put("P_CLOSE_ACTION", "OK");
			closeParams.put("P_CLOSE_DATA", rowData);
		}
		
		closeParams.put("P_WINDOW_TYPE", parameters.get("P_WINDOW_TYPE"));
		OblafenApp.closeProgram("CommonPopup", closeParams);
	}
}
