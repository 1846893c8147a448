package oblafen.framework.support;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;

import oblafen.framework.controls.grid.GridColumn;
import oblafen.framework.controls.window.ChildWindow;
import oblafen.framework.controls.window.WindowManager;
import oblafen.framework.vo.ResultVo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 기준정보 관련 범용 팝업을 관리하는 클래스입니다.
 * 
 */
public class CommonPopupManager {
	
	private static final Logger logger = LoggerFactory.getLogger(CommonPopupManager.class);
	
	/**
	 * 공통 팝업의 식별자입니다.
	 */
	public static final String COMMONPOPUP_DIALOG_ID = "CommonPopup";
	
	/**
	 * 사업부 정보 조회용 범용팝업입니다.
	 */
	public static final String POPUP_USERBU = "USERBU";
										
	/**
	 * 운송사 정보 조회용 범용팝업입니다.
	 */
	public static final String POPUP_CARRIER = "CARRIER";
	
	/**
	 * 택배운송사 정보 조회용 범용팝업입니다.
	 */
	public static final String POPUP_WBBASE = "WBBASE";

	/**
	 * 데이터 조회 결과의 컬럼 Title 값에 대한 파라미터 키입니다.
	 */
	public static final String PK_COLUMN_TITLE = "P_COLUMN_TITLE";
	
	/**
	 * 데이터 조회 결과를 표시할 그리드의 Column 정보에 대한 파라미터 키입니다.
	 */
	public static final String PK_GRID_COLUMNS = "P_GRID_COLUMNS";
	
	/**
	 * 조회시 데이터 조회할 서비스 요청의 URL 정보에 대한 파라미터 키입니다.
	 */
	public static final String PK_REQUEST_URL = "P_REQUEST_URL";
	
	/**
	 * 조회시 사용될 데이터 쿼리별 파라미터 정보에 대한 파라미터 키입니다.
	 */
	public static final String PK_QUERY_DATA = "P_QUERY_DATA";

	/**
	 * 자동조회시 조회값으로 사용될 파라미터 정보에 대한 파라미터 키입니다.
	 */
	public static final String PK_QUERY_SEARCH_PARAM = "P_QUERY_SEARCH_PARAM";
	
	/**
	 * 조회 인터럽트 발생시 메시지 표시여부에 대한 파라미터 키입니다.
	 */
	public static final String PK_SHOW_ERROR_MESSAGE = "P_SHOW_ERROR_MESSAGE";

	/**
	 * 조회 데이터가 없을경우 표시할 메시지 정보에 대한 파라미터 키입니다.
	 */
	public static final String PK_NO_DATA_MESSAGE = "P_NO_DATA_MESSAGE";
	
	/**
	 * 조회 콤보박스의 '전체' 항목 추가 여부 값에 대한 파라미터 키입니다.
	 */
	public static final String PK_QUERY_CAN_ALL = "P_QUERY_CAN_ALL";
	
	/**
	 * 자동 조회처리 여부 값에 대한 파라미터 키입니다.
	 */
	public static final String PK_AUTO_INQUERY = "P_AUTO_INQUERY";
	
	private static CommonPopupManager instance = null;
	/**
	 * 공통 팝업 매니저의 인스턴스를 반환합니다.
	 * @return CommonPopupManager의 인스턴스
	 */
	public static synchronized CommonPopupManager getInstance() {
		if (instance == null) {
			instance = new CommonPopupManager();
		}
		return instance;
	}
	
	/**
	 * Loads the shared popup view, wires its controller and adds it to the window manager's
	 * container. The popup window is built from scratch on every call. Any exception from loading,
	 * casting the controller or showing the window is logged and swallowed, so the caller gets no
	 * popup and no error.
	 */
	private void createCommonPopup(Map<String, Object> params) {
		try {
			//Prepare FXML
			FXMLLoader loader = new FXMLLoader(this.getClass().getResource(OblafenApp.getResourceFullName("/views/CommonPopup.fxml", true)));
			Parent root = loader.load();
			
			//Prepare controller
			OblafenControllerSupport controller = loader.getController();
			// The controller has to be initialized with the loader and root before it receives
			// arguments or a parent window.
			controller.initialize(loader, root, true);
			
			//Prepare modal dialog
			ChildWindow commonPopup = new ChildWindow(COMMONPOPUP_DIALOG_ID, "공통팝업", root, true);
			// The window is kept hidden while it is configured and placed. It becomes visible only
			// at the showWindow call below.
			commonPopup.setVisible(false);
			commonPopup.setController(controller);
			commonPopup.setDisableAnimation(true);
			commonPopup.setDisableResize(true);
			commonPopup.setVisibleTitleBarButtons(false);
			
			// The argument order is part of the contract with the popup controller: index 0 is the
			// params map and index 1 is this window. The map is the caller's own instance, so
			// later changes to it remain visible to the controller.
			controller.setArguments(new Object[] {params,commonPopup});
			// The parent is whichever window is active at this moment. The popup is not yet in the
			// container here, so it cannot be picked up as its own parent.
			controller.setParentWindow(WindowManager.getInstance().getActiveWindow());
			
			//Display dialog
			WindowManager windowManager = WindowManager.getInstance();
			// The window must be added to the container before it is moved and shown, because
			// centering and display act on a window that is already attached.
			windowManager.getContainer().getChildren().add(commonPopup);
			windowManager.moveTo(commonPopup, ChildWindow.AlignPosition.CENTER);
			windowManager.showWindow(commonPopup);
			
		}catch(Exception e) {
			logger.error(OblafenApp.getErrorMessage("CommonPopupManager[createCommonPopup]", e));
		}
	}
	
	/**
	 * The server status check runs before any UI is built. On a nonzero result the error is shown
	 * and no popup is created.
	 */
	private void showCommonPopup(Map<String, Object> params) {
		
		ResultVo resultVo;
		
		/**
		 * 1. 서버 접속 상태를 확인한다.
		 */
		resultVo = OblafenApp.serviceCall("/WC/getServerStatus.do");
		// Any nonzero result code counts as failure; only 0 means the server is reachable.
		if (resultVo.getResultCd() != 0) {
			OblafenApp.error(resultVo);
			return;			
		}
		
		/**
		 * 2. 입력된 파리미터에 대한 공통 팝업 창을 생성한다.
		 */
		this.createCommonPopup(params);		
	}	
	
	/**
	 * 사업부 조회 팝업 창을 호출합니다.
	 * <p/>
	 */
	public void showUserBuPopup() {
		showUserBuPopup(POPUP_USERBU);
	}
	
	/**
	 * 사업부 조회 팝업 창을 호출합니다.
	 * <p/>
	 * 
	 * @param popupType
	 *            사용자 지정 범용 팝업의 이름
	 */
	public void showUserBuPopup(String popupType) {
		// A null popupType falls back to POPUP_USERBU. The window type is the only key set here;
		// the map overload fills in everything else.
		Map<String,Object> callParams=new HashMap<String,Object>();
		callParams.put("P_WINDOW_TYPE", OblafenApp.nullTo(popupType, POPUP_USERBU));
		showUserBuPopup(callParams);
	}
	
	/**
	 * 사업부 조회 팝업 창을 호출합니다.
	 * <p/>
	 * 
	 * @param params
	 *            팝업창 처리시 설정될 제어정보 값 <code>Map</code>
	 *            <p/>
	 *            <li>P_WINDOW_TYPE : 범용 팝업 창의 이름
	 *            <li>P_WINDOW_TITLE : 범용 팝업 창의 Title
	 *            <li>P_COLUMN_TITLE : 조회된 데이터의 그리드 컬럼에 표시될 Title 정보값
	 *            <li>P_GRID_COLUMNS : 조회된 데이터를 그리드 형태로 표시할 경우 그리드의 구조설정 객체
	 *            <li>P_REQUEST_URL : 조회로 사용할 서버 서비스의 요청 URL
	 *            <li>P_QUERY_ID : 조회실행시 사용하는 쿼리의 식별자
	 *            <li>P_QUERY_PARAMS : 조회 쿼리 실행시 전달될 파라미터 <code>Map</code>
	 *            <li>P_QUERY_SEARCH_PARAM : 자동조회시 조회값 처리에 사용할 조회전달 파라미터의 이름
	 *            <li>P_SHOW_ERROR_MESSAGE : 조회 인터럽트 발생시 메시지의 표시 여부 (Ignore/Show)
	 *            <li>P_NO_DATA_MESSAGE : 조회 결과 데이터가 없는 경우 팝업 창에 표시할 메시지
	 *            <li>P_QUERY_CAN_ALL : 조회 콤보박스의 '전체' 그룹 추가여부
	 *            <p/>
	 * @see CommonPopupManager#POPUP_USERBU
	 * @see CommonPopupManager#PK_COLUMN_TITLE
	 * @see CommonPopupManager#PK_GRID_COLUMNS
	 * @see CommonPopupManager#PK_REQUEST_URL
	 * @see CommonPopupManager#PK_QUERY_SEARCH_PARAM
	 * @see CommonPopupManager#PK_SHOW_ERROR_MESSAGE
	 * @see CommonPopupManager#PK_NO_DATA_MESSAGE
	 * @see CommonPopupManager#PK_QUERY_CAN_ALL
	 * @see CommonPopupManager#PK_AUTO_INQUERY
	 */
	public void showUserBuPopup(Map<String, Object> params) {	
		// Fills in defaults only for keys that are absent or null, so caller-supplied values
		// always win. The params map is changed in place, and nested P_QUERY_PARAMS gains the
		// default query keys. A null params throws NullPointerException.
		String[] columnTitle; 
		Map<String, Object> queryParams;
		
		if (params.get("P_WINDOW_TYPE") == null) {
			params.put("P_WINDOW_TYPE", POPUP_USERBU);			
		}		
		if (params.get("P_WINDOW_TITLE") == null) {
			params.put("P_WINDOW_TITLE", "사업부");			
		}		
		// A caller-supplied P_COLUMN_TITLE must be a String[] with at least two entries. Otherwise
		// the cast fails, or indexing fails when the default grid is built. The titles are read
		// only if P_GRID_COLUMNS is also absent.
		if (params.get(PK_COLUMN_TITLE) == null) {
			columnTitle = new String[] {"사업부", "사업부명"};
			params.put(PK_COLUMN_TITLE, columnTitle);
		}else {
			// The array is reused by reference, not copied.
			columnTitle = (String[])params.get(PK_COLUMN_TITLE);
		}
		if (params.get(PK_GRID_COLUMNS) == null) {
			params.put(PK_GRID_COLUMNS, new GridColumn[] { 
				GridColumn.forNumberColumn("id", "No", false, 60.0),
				GridColumn.forTextColumn("BU_CD", 	columnTitle[0], 80.0, Pos.CENTER),
				GridColumn.forTextColumn("BU_NM", 	columnTitle[1], 200.0)				
			});
		}
		if (params.get(PK_REQUEST_URL) == null) {
			params.put(PK_REQUEST_URL, "/WC/getDataSet.do");
		}
		if (params.get("P_QUERY_ID") == null) {
			params.put("P_QUERY_ID", "WC.POP_CSUSERBU");
		}
		if (params.get("P_QUERY_PARAMS") == null) {
			queryParams = new HashMap<String, Object>();
			params.put("P_QUERY_PARAMS", queryParams);
		}else {
			// A caller-supplied P_QUERY_PARAMS must be a mutable Map, because missing defaults are
			// put into it directly.
			queryParams = (Map<String, Object>)params.get("P_QUERY_PARAMS");
		}
		if (queryParams.get("P_USER_ID") == null) {
			queryParams.put("P_USER_ID", OblafenApp.getUserInfo("USER_ID"));	
		}
		if (queryParams.get("P_BU_CD") == null) {
			// "%" is used as the default for the code filters, for example P_BU_CD="%" and
			// P_CUST_CD="%". P_USER_ID defaults to the current user's USER_ID.
			queryParams.put("P_BU_CD", "%");	
		}
		if (queryParams.get("P_CUST_CD") == null) {
			queryParams.put("P_CUST_CD", "%");	
		}
		if (params.get(PK_QUERY_SEARCH_PARAM) == null) {
			params.put(PK_QUERY_SEARCH_PARAM, "P_BU_CD");
		}	
		if (params.get(PK_QUERY_CAN_ALL) == null) {
			params.put(PK_QUERY_CAN_ALL, "Y");
		}
		// Auto inquiry is always forced to "Y", even if the caller passed another value, unlike
		// the other keys which are only defaulted.
		params.put(PK_AUTO_INQUERY, "Y");
		
		showCommonPopup(params);	
	}	
	
	/**
	 * 사업부 정보를 조회하여 List에 담아 반환합니다.
	 * <p/>
	 * 
	 * @param params
	 *            조회처리 과정에 설정될 제어정보 값 <code>Map</code>
	 *            <p/>
	 *            <li>P_REQUEST_URL : 조회로 사용할 서버 서비스의 요청 URL
	 *            <li>P_QUERY_ID : 조회실행시 사용하는 쿼리의 식별자
	 *            <li>P_QUERY_PARAMS : 조회 쿼리 실행시 전달될 파라미터 <code>Map</code>
	 *            <li>P_SHOW_ERROR_MESSAGE : 조회 인터럽트 발생시 메시지의 표시 여부 (Ignore/Show)
	 *            <li>P_NO_DATA_MESSAGE : 조회 결과 데이터가 없는 경우 팝업 창에 표시할 메시지
	 *            <p/>
	 * @return 사업부 목록정보가 저장된 List객체
	 * 
	 * @see CommonPopupManager#PK_REQUEST_URL
	 * @see CommonPopupManager#PK_SHOW_ERROR_MESSAGE
	 * @see CommonPopupManager#PK_NO_DATA_MESSAGE
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getUserBuInfo(Map<String, Object> params) {
		// Never returns null. On a service failure or a null result set it returns an empty list,
		// and it shows an error only when P_SHOW_ERROR_MESSAGE is "Y". The defaults for the
		// request URL, query ID and query params must match showUserBuPopup so that the popup and
		// this lookup run the same query. P_NO_DATA_MESSAGE is only stored in params and is not
		// used in this method.
		List<Map<String, Object>> result = null;
		ResultVo resultVo;		
		Map<String, Object> queryParams;
		
		if (params.get(PK_REQUEST_URL) == null) {
			params.put(PK_REQUEST_URL, "/WC/getDataSet.do");
		}
		if (params.get("P_QUERY_ID") == null) {
			params.put("P_QUERY_ID", "WC.POP_CSUSERBU");
		}
		if (params.get("P_QUERY_PARAMS") == null) {
			queryParams = new HashMap<String, Object>();
			params.put("P_QUERY_PARAMS", queryParams);
		}else {
			queryParams = (Map<String, Object>)params.get("P_QUERY_PARAMS");
		}
		if (queryParams.get("P_USER_ID") == null) {
			queryParams.put("P_USER_ID", OblafenApp.getUserInfo("USER_ID"));	
		}
		if (queryParams.get("P_BU_CD") == null) {
			queryParams.put("P_BU_CD", "%");	
		}
		if (queryParams.get("P_CUST_CD") == null) {
			queryParams.put("P_CUST_CD", "%");	
		}		
		if (params.get(PK_SHOW_ERROR_MESSAGE) == null) {
			params.put(PK_SHOW_ERROR_MESSAGE, "Y");
		}		
		if (params.get(PK_NO_DATA_MESSAGE) == null) {
			params.put(PK_NO_DATA_MESSAGE, "해당 사용자에 등록되어 있지 않은 사업부입니다.");
		}

		// Only P_QUERY_ID and P_QUERY_PARAMS are sent to the service. Other keys in params are not
		// transmitted. A non-String P_REQUEST_URL fails the cast.
		resultVo = OblafenApp.serviceCall((String)params.get(PK_REQUEST_URL), OblafenApp.toEntry("P_QUERY_ID", params.get("P_QUERY_ID")), OblafenApp.toEntry("P_QUERY_PARAMS", params.get("P_QUERY_PARAMS")));
		if (resultVo.getResultCd() != 0) {
			// Any value other than exactly "Y", including "N" or "Ignore", suppresses the error
			// message.
			if ("Y".equals(params.get(CommonPopupManager.PK_SHOW_ERROR_MESSAGE))) {
				OblafenApp.error(resultVo);
			}else {
				//조용히 종료			
			}				
		}else {
			// The result set is assumed to be a List of row maps; a different type surfaces later
			// as a ClassCastException.
			result = resultVo.getResultSet();												
		}
		if (result == null) {
			result = new ArrayList<Map<String, Object>>();
		}
		return result;
	}

	/**
	 * 운송사 조회 팝업창을 호출합니다.
	 * <p/>
	 */
	public void showCarrierPopup() {
		showCarrierPopup(POPUP_CARRIER);
	}
	
	/** 운송사 조회 팝업 창을 호출합니다.
	 * <p/>
	 * 
	 * @param popupType
	 *            사용자 지정 범용 팝업의 이름
	 */
	public void showCarrierPopup(String popupType) {
		// A null popupType falls back to POPUP_CARRIER.
		Map<String,Object> callParams=new HashMap<String,Object>();
		callParams.put("P_WINDOW_TYPE", OblafenApp.nullTo(popupType, POPUP_CARRIER));
		showCarrierPopup(callParams);
	}
	
	/**
	 * 운송사 조회 팝업 창을 호출합니다.
	 * <p/>
	 * 
	 * @param params
	 *            팝업창 처리시 설정될 제어정보 값 <code>Map</code>
	 *            <p/>
	 *            <li>P_WINDOW_TYPE : 범용 팝업 창의 이름
	 *            <li>P_WINDOW_TITLE : 범용 팝업 창의 Title
	 *            <li>P_COLUMN_TITLE : 조회된 데이터의 그리드 컬럼에 표시될 Title 정보값
	 *            <li>P_GRID_COLUMNS : 조회된 데이터를 그리드 형태로 표시할 경우 그리드의 구조설정 객체
	 *            <li>P_REQUEST_URL : 조회로 사용할 서버 서비스의 요청 URL
	 *            <li>P_QUERY_ID : 조회실행시 사용하는 쿼리의 식별자
	 *            <li>P_QUERY_PARAMS : 조회 쿼리 실행시 전달될 파라미터 <code>Map</code>
	 *            <li>P_QUERY_SEARCH_PARAM : 자동조회시 조회값 처리에 사용할 조회전달 파라미터의 이름
	 *            <li>P_SHOW_ERROR_MESSAGE : 조회 인터럽트 발생시 메시지의 표시 여부 (Ignore/Show)
	 *            <li>P_NO_DATA_MESSAGE : 조회 결과 데이터가 없는 경우 팝업 창에 표시할 메시지
	 *            <li>P_QUERY_CAN_ALL : 조회 콤보박스의 '전체' 그룹 추가여부
	 *            <p/>
	 * @see CommonPopupManager#POPUP_CARRIER
	 * @see CommonPopupManager#PK_COLUMN_TITLE
	 * @see CommonPopupManager#PK_GRID_COLUMNS
	 * @see CommonPopupManager#PK_REQUEST_URL
	 * @see CommonPopupManager#PK_QUERY_SEARCH_PARAM
	 * @see CommonPopupManager#PK_SHOW_ERROR_MESSAGE
	 * @see CommonPopupManager#PK_NO_DATA_MESSAGE
	 * @see CommonPopupManager#PK_QUERY_CAN_ALL
	 * @see CommonPopupManager#PK_AUTO_INQUERY
	 */
	public void showCarrierPopup(Map<String, Object> params) {	
		// This follows the same defaulting rules as showUserBuPopup, with carrier keys. A custom
		// P_COLUMN_TITLE needs at least two entries.
		String[] columnTitle; 
		Map<String, Object> queryParams;
		
		if (params.get("P_WINDOW_TYPE") == null) {
			params.put("P_WINDOW_TYPE", POPUP_CARRIER);			
		}		
		if (params.get("P_WINDOW_TITLE") == null) {
			params.put("P_WINDOW_TITLE", "운송사");			
		}		
		if (params.get(PK_COLUMN_TITLE) == null) {
			columnTitle = new String[] {"운송사", "운송사명"};
			params.put(PK_COLUMN_TITLE, columnTitle);
		}else {
			columnTitle = (String[])params.get(PK_COLUMN_TITLE);
		}
		if (params.get(PK_GRID_COLUMNS) == null) {
			params.put(PK_GRID_COLUMNS, new GridColumn[] { 
				GridColumn.forNumberColumn("id", "No", false, 60.0),
				GridColumn.forTextColumn("CARRIER_CD", columnTitle[0], 80.0),
				GridColumn.forTextColumn("CARRIER_NM", columnTitle[1], 200.0)				
			});
		}
		if (params.get(PK_REQUEST_URL) == null) {
			params.put(PK_REQUEST_URL, "/WC/getDataSet.do");
		}
		if (params.get("P_QUERY_ID") == null) {
			params.put("P_QUERY_ID", "WC.POP_CMCARRIER");
		}
		if (params.get("P_QUERY_PARAMS") == null) {
			queryParams = new HashMap<String, Object>();
			params.put("P_QUERY_PARAMS", queryParams);
		}else {
			// The caller's map must be mutable, because default filters are added to it.
			queryParams = (Map<String, Object>)params.get("P_QUERY_PARAMS");
		}
		if (queryParams.get("P_CARRIER_CD") == null) {
			queryParams.put("P_CARRIER_CD", "%");	
		}
		if (queryParams.get("P_CARRIER_DIV") == null) {
			queryParams.put("P_CARRIER_DIV", "%");	
		}	
		if (queryParams.get("P_VIEW_DIV") == null) {
			// P_VIEW_DIV defaults to "2", while the code filters default to "%". Keep these the
			// same as in getCarrierInfo.
			queryParams.put("P_VIEW_DIV", "2");	
		}			
		if (params.get(PK_QUERY_SEARCH_PARAM) == null) {
			params.put(PK_QUERY_SEARCH_PARAM, "P_CARRIER_CD");
		}	
		if (params.get(PK_QUERY_CAN_ALL) == null) {
			params.put(PK_QUERY_CAN_ALL, "Y");
		}
		// As in the other popups, auto inquiry is always overwritten to "Y".
		params.put(PK_AUTO_INQUERY, "Y");
		
		showCommonPopup(params);	
	}
	
	/**
	 * 운송사 정보를 조회하여 List에 담아 반환합니다.
	 * <p/>
	 * 
	 * @param params
	 *            조회처리 과정에 설정될 제어정보 값 <code>Map</code>
	 *            <p/>
	 *            <li>P_REQUEST_URL : 조회로 사용할 서버 서비스의 요청 URL
	 *            <li>P_QUERY_ID : 조회실행시 사용하는 쿼리의 식별자
	 *            <li>P_QUERY_PARAMS : 조회 쿼리 실행시 전달될 파라미터 <code>Map</code>
	 *            <li>P_SHOW_ERROR_MESSAGE : 조회 인터럽트 발생시 메시지의 표시 여부 (Ignore/Show)
	 *            <li>P_NO_DATA_MESSAGE : 조회 결과 데이터가 없는 경우 팝업 창에 표시할 메시지
	 *            <p/>
	 * @return 운송사 목록정보가 저장된 List객체
	 * 
	 * @see CommonPopupManager#PK_REQUEST_URL
	 * @see CommonPopupManager#PK_SHOW_ERROR_MESSAGE
	 * @see CommonPopupManager#PK_NO_DATA_MESSAGE
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getCarrierInfo(Map<String, Object> params) {
		// This returns an empty list, never null, on failure. Its query defaults must stay in step
		// with showCarrierPopup.
		List<Map<String, Object>> result = null;
		ResultVo resultVo;		
		Map<String, Object> queryParams;
		
		if (params.get(PK_REQUEST_URL) == null) {
			params.put(PK_REQUEST_URL, "/WC/getDataSet.do");
		}
		if (params.get("P_QUERY_ID") == null) {
			params.put("P_QUERY_ID", "WC.POP_CMCARRIER");
		}
		if (params.get("P_QUERY_PARAMS") == null) {
			queryParams = new HashMap<String, Object>();
			params.put("P_QUERY_PARAMS", queryParams);
		}else {
			queryParams = (Map<String, Object>)params.get("P_QUERY_PARAMS");
		}
		if (queryParams.get("P_CARRIER_CD") == null) {
			queryParams.put("P_CARRIER_CD", "%");	
		}
		if (queryParams.get("P_CARRIER_DIV") == null) {
			queryParams.put("P_CARRIER_DIV", "%");	
		}	
		if (queryParams.get("P_VIEW_DIV") == null) {
			queryParams.put("P_VIEW_DIV", "2");	
		}				
		if (params.get(PK_SHOW_ERROR_MESSAGE) == null) {
			params.put(PK_SHOW_ERROR_MESSAGE, "Y");
		}		
		if (params.get(PK_NO_DATA_MESSAGE) == null) {
			params.put(PK_NO_DATA_MESSAGE, "등록되어 있지 않은 운송사입니다.");
		}

		// Only the query ID and query params are sent; the message keys stay local.
		resultVo = OblafenApp.serviceCall((String)params.get(PK_REQUEST_URL), OblafenApp.toEntry("P_QUERY_ID", params.get("P_QUERY_ID")), OblafenApp.toEntry("P_QUERY_PARAMS", params.get("P_QUERY_PARAMS")));
		if (resultVo.getResultCd() != 0) {
			if ("Y".equals(params.get(CommonPopupManager.PK_SHOW_ERROR_MESSAGE))) {
				OblafenApp.error(resultVo);
			}else {
				//조용히 종료			
			}				
		}else {
			result = resultVo.getResultSet();												
		}
		if (result == null) {
			result = new ArrayList<Map<String, Object>>();
		}
		return result;
	}	

	/**
	 * 택배운송사 조회 팝업 창을 호출합니다.
	 * <p/>
	 */
	public void showWbBasePopup() {
		showWbBasePopup(POPUP_WBBASE);
	}
	
	/**
	 * 택배운송사 조회 팝업 창을 호출합니다.
	 * <p/>
	 * 
	 * @param popupType
	 *            사용자 지정 범용 팝업의 이름
	 */
	public void showWbBasePopup(String popupType) {
		// A null popupType falls back to POPUP_WBBASE.
		Map<String,Object> callParams=new HashMap<String,Object>();
		callParams.put("P_WINDOW_TYPE", OblafenApp.nullTo(popupType, POPUP_WBBASE));
		showWbBasePopup(callParams);
	}
	
	/**
	 * 택배운송사 조회 팝업 창을 호출합니다.
	 * <p/>
	 * 
	 * @param params
	 *            팝업창 처리시 설정될 제어정보 값 <code>Map</code>
	 *            <p/>
	 *            <li>P_WINDOW_TYPE : 범용 팝업 창의 이름
	 *            <li>P_WINDOW_TITLE : 범용 팝업 창의 Title
	 *            <li>P_COLUMN_TITLE : 조회된 데이터의 그리드 컬럼에 표시될 Title 정보값
	 *            <li>P_GRID_COLUMNS : 조회된 데이터를 그리드 형태로 표시할 경우 그리드의 구조설정 객체
	 *            <li>P_REQUEST_URL : 조회로 사용할 서버 서비스의 요청 URL
	 *            <li>P_QUERY_ID : 조회실행시 사용하는 쿼리의 식별자
	 *            <li>P_QUERY_PARAMS : 조회 쿼리 실행시 전달될 파라미터 <code>Map</code>
	 *            <li>P_QUERY_SEARCH_PARAM : 자동조회시 조회값 처리에 사용할 조회전달 파라미터의 이름
	 *            <li>P_SHOW_ERROR_MESSAGE : 조회 인터럽트 발생시 메시지의 표시 여부 (Ignore/Show)
	 *            <li>P_NO_DATA_MESSAGE : 조회 결과 데이터가 없는 경우 팝업 창에 표시할 메시지
	 *            <li>P_QUERY_CAN_ALL : 조회 콤보박스의 '전체' 그룹 추가여부
	 *            <p/>
	 * @see CommonPopupManager#POPUP_WBBASE
	 * @see CommonPopupManager#PK_COLUMN_TITLE
	 * @see CommonPopupManager#PK_GRID_COLUMNS
	 * @see CommonPopupManager#PK_REQUEST_URL
	 * @see CommonPopupManager#PK_QUERY_SEARCH_PARAM
	 * @see CommonPopupManager#PK_SHOW_ERROR_MESSAGE
	 * @see CommonPopupManager#PK_NO_DATA_MESSAGE
	 * @see CommonPopupManager#PK_QUERY_CAN_ALL
	 * @see CommonPopupManager#PK_AUTO_INQUERY
	 */
	public void showWbBasePopup(Map<String, Object> params) {	
		// This follows the same defaulting rules as the other popups. The default grid reads three
		// titles, so a custom P_COLUMN_TITLE needs at least three entries when P_GRID_COLUMNS is
		// absent.
		String[] columnTitle; 
		Map<String, Object> queryParams;
		
		if (params.get("P_WINDOW_TYPE") == null) {
			params.put("P_WINDOW_TYPE", POPUP_WBBASE);			
		}		
		if (params.get("P_WINDOW_TITLE") == null) {
			params.put("P_WINDOW_TITLE", "택배운송사");			
		}		
		if (params.get(PK_COLUMN_TITLE) == null) {
			columnTitle = new String[] {"택배운송사", "운송사명", "택배사구분"};
			params.put(PK_COLUMN_TITLE, columnTitle);
		}else {
			columnTitle = (String[])params.get(PK_COLUMN_TITLE);
		}
		if (params.get(PK_GRID_COLUMNS) == null) {
			params.put(PK_GRID_COLUMNS, new GridColumn[] { 
				GridColumn.forNumberColumn("id", "No", false, 60.0),
				GridColumn.forTextColumn("CARRIER_CD", columnTitle[0], 80.0),
				GridColumn.forTextColumn("CARRIER_NM", columnTitle[1], 200.0),
				GridColumn.forTextColumn("HDC_DIV", columnTitle[2], 50.0)				
			});
		}
		if (params.get(PK_REQUEST_URL) == null) {
			params.put(PK_REQUEST_URL, "/WC/getDataSet.do");
		}
		if (params.get("P_QUERY_ID") == null) {
			params.put("P_QUERY_ID", "WC.POP_CMWBBASE");
		}
		if (params.get("P_QUERY_PARAMS") == null) {
			queryParams = new HashMap<String, Object>();
			params.put("P_QUERY_PARAMS", queryParams);
		}else {
			queryParams = (Map<String, Object>)params.get("P_QUERY_PARAMS");
		}
		if (queryParams.get("P_CARRIER_CD") == null) {
			queryParams.put("P_CARRIER_CD", "%");	
		}
		if (queryParams.get("P_CUST_CD") == null) {
			// P_CUST_CD defaults to "*" here rather than "%" as in the business-unit query. Keep
			// it consistent with getWbBaseInfo.
			queryParams.put("P_CUST_CD", "*");	
		}	
		if (queryParams.get("P_ATTR05_CD") == null) {
			queryParams.put("P_ATTR05_CD", "2");	
		}			
		if (params.get(PK_QUERY_SEARCH_PARAM) == null) {
			params.put(PK_QUERY_SEARCH_PARAM, "P_CARRIER_CD");
		}	
		if (params.get(PK_QUERY_CAN_ALL) == null) {
			params.put(PK_QUERY_CAN_ALL, "Y");
		}
		// Auto inquiry is always forced to "Y".
		params.put(PK_AUTO_INQUERY, "Y");
		
		showCommonPopup(params);	
	}
	
	/**
	 * 택배운송사 정보를 조회하여 List에 담아 반환합니다.
	 * <p/>
	 * 
	 * @param params
	 *            조회처리 과정에 설정될 제어정보 값 <code>Map</code>
	 *            <p/>
	 *            <li>P_REQUEST_URL : 조회로 사용할 서버 서비스의 요청 URL
	 *            <li>P_QUERY_ID : 조회실행시 사용하는 쿼리의 식별자
	 *            <li>P_QUERY_PARAMS : 조회 쿼리 실행시 전달될 파라미터 <code>Map</code>
	 *            <li>P_SHOW_ERROR_MESSAGE : 조회 인터럽트 발생시 메시지의 표시 여부 (Ignore/Show)
	 *            <li>P_NO_DATA_MESSAGE : 조회 결과 데이터가 없는 경우 팝업 창에 표시할 메시지
	 *            <p/>
	 * @return 택배운송사 목록정보가 저장된 List객체
	 * 
	 * @see CommonPopupManager#PK_REQUEST_URL
	 * @see CommonPopupManager#PK_SHOW_ERROR_MESSAGE
	 * @see CommonPopupManager#PK_NO_DATA_MESSAGE
	 */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> getWbBaseInfo(Map<String, Object> params) {
		// This returns an empty list, never null, on failure. Its query ID and filter defaults,
		// including P_CUST_CD "*" and P_ATTR05_CD "2", must match showWbBasePopup.
		List<Map<String, Object>> result = null;
		ResultVo resultVo;		
		Map<String, Object> queryParams;
		
		if (params.get(PK_REQUEST_URL) == null) {
			params.put(PK_REQUEST_URL, "/WC/getDataSet.do");
		}
		if (params.get("P_QUERY_ID") == null) {
			params.put("P_QUERY_ID", "WC.POP_CMWBBASE");
		}
		if (params.get("P_QUERY_PARAMS") == null) {
			queryParams = new HashMap<String, Object>();
			params.put("P_QUERY_PARAMS", queryParams);
		}else {
			queryParams = (Map<String, Object>)params.get("P_QUERY_PARAMS");
		}
		if (queryParams.get("P_CARRIER_CD") == null) {
			queryParams.put("P_CARRIER_CD", "%");	
		}
		if (queryParams.get("P_CUST_CD") == null) {
			queryParams.put("P_CUST_CD", "*");	
		}	
		if (queryParams.get("P_ATTR05_CD") == null) {
			queryParams.put("P_ATTR05_CD", "2");	
		}				
		if (params.get(PK_SHOW_ERROR_MESSAGE) == null) {
			params.put(PK_SHOW_ERROR_MESSAGE, "Y");
		}		
		if (params.get(PK_NO_DATA_MESSAGE) == null) {
			params.put(PK_NO_DATA_MESSAGE, "등록되어 있지 않은 운송사입니다.");
		}

		// Only P_QUERY_ID and P_QUERY_PARAMS reach the service.
		resultVo = OblafenApp.serviceCall((String)params.get(PK_REQUEST_URL), OblafenApp.toEntry("P_QUERY_ID", params.get("P_QUERY_ID")), OblafenApp.toEntry("P_QUERY_PARAMS", params.get("P_QUERY_PARAMS")));
		if (resultVo.getResultCd() != 0) {
			if ("Y".equals(params.get(CommonPopupManager.PK_SHOW_ERROR_MESSAGE))) {
				OblafenApp.error(resultVo);
			}else {
				//조용히 종료			
			}				
		}else {
			result = resultVo.getResultSet();												
		}
		if (result == null) {
			result = new ArrayList<Map<String, Object>>();
		}
		return result;
	}	
}
