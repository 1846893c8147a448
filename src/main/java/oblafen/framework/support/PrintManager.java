/*
 * Sends report print jobs. Each public printXxx method maps a fixed report type to a printer set
 * name and a printer name taken from ConfigurationManager. It writes both into the caller's
 * parameter map and hands that map to the private print(Map). That method checks the printer, asks
 * the server for the rendered report bytes using the body built by getReportParams, and prints
 * them through the inherited PrintSupport print call with orientation, scaling and
 * reverse-landscape options. Failures are shown to the user through OblafenApp.error and come back
 * as false.
 */
package oblafen.framework.support;

import java.util.Map;

import javax.print.PrintService;

import oblafen.framework.config.GlobalProperties;
import oblafen.framework.print.PrintSupport;
import oblafen.framework.vo.ResultVo;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.pdfbox.printing.Orientation;
import org.apache.pdfbox.printing.Scaling;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 프린트 관리 객체
 * 
 */
public class PrintManager extends PrintSupport {
	private static final Logger logger = LoggerFactory.getLogger(PrintManager.class);
	
	/**
	 * Single shared instance, created on the first getInstance call; the synchronized getter keeps
	 * concurrent first calls from building two.
	 */
	private static PrintManager instance;
	
	/**
	 * 객체생성
	 * @return
	 */
	public static synchronized PrintManager getInstance() {
		if (instance == null) {
			instance = new PrintManager();
		}
		return instance;
	}
	
	/**
	 * 서버인쇄를 위한 글로벌값을 설정한다.
	 * 주의: 필수파라미터들은 이 함수에서 설정된다. 개별 프로그램에서 이 값들을 재설정하면 안된다.
	 * @param params
	 * @return
	 */
	public HttpEntity getReportParams(Map<String, Object> params) {
		// The required keys go in first and params is copied over them afterwards, so any key the
		// caller supplies replaces its default. For example, P_PRINT_COPY of 2 in params replaces
		// the default 1, and the user ID, name and client IP come from the logged-in user info
		// unless overridden.
		Map<String, Object> reportParams = OblafenApp.newMap();
		
		// 필수파라미터 설정
		reportParams.put("P_REPORT_FILE", "");				//RPT파일경로
		reportParams.put("P_QUERY_ID", "");					//쿼리ID
		reportParams.put("P_QUERY_PARAMS", "");				//쿼리파라미터 (파라미터리스트 또는 쿼리파라미터가 있어야 한다. 없을 경우 빈값을 넘겨야 한다.)
		reportParams.put("P_CHECKED_VALUE", "");			//선택된값
		reportParams.put("P_INTERNAL_QUERY_YN", "N");
		reportParams.put("P_PRINT_COPY", 1);				//출력매수
		reportParams.put("P_USER_ID", OblafenApp.getUserInfo("USER_ID"));			//사용자ID
		reportParams.put("P_USER_NM", OblafenApp.getUserInfo("USER_NM"));			//사용자명
		reportParams.put("P_CLIENT_IP", OblafenApp.getUserInfo("CLIENT_IP"));		//클라이언트IP
		
		// 리포트관련 파라미터를 넘겨준다. (개별 프로그램에서 오버라이드됨)
		if (params != null && !params.isEmpty()) {
			reportParams.putAll(params);
		}
		
		// Multipart형태로 넘겨야 하는지
		String requestType = OblafenApp.nullTo(params == null ? null : params.get("P_REQUEST_TYPE"), "P");
		// The request type is read from params, with "P" as the fallback given to nullTo. "P", in
		// any case, wraps the whole merged map as JSON in one multipart text part named
		// P_REPORT_PARAMS. Any other value, such as the "B" set for the WB_03 and WB_04 labels,
		// sends the map as ordinary request parameters via toRequestParams.
		if ("P".equalsIgnoreCase(requestType)) {
		    return MultipartEntityBuilder.create().addTextBody("P_REPORT_PARAMS", OblafenApp.toJson(reportParams), ContentType.APPLICATION_JSON).build();
		} else {
		    return OblafenApp.toRequestParams(reportParams);
		}
	}

	/**
	 * 포장지시서 프린트
	 * @param params
	 * @return
	 */
	public boolean printLISpec(Map<String, Object> params) {
		// Each printXxx wrapper only supplies its report type key; params must be non-null and
		// mutable because print(String, Map) writes printer keys into it.
		return print("LI_SPEC", params);
	}
	
	/**
	 * 검수지시서 프린트
	 * @param params
	 * @return
	 */
	public boolean printLOSpec(Map<String, Object> params) {
		return print("LO_SPEC", params);
	}

	/**
	 * 출고지시서 프린트
	 * @param params
	 * @return
	 */
	public boolean printRISpec(Map<String, Object> params) {
		return print("RI_SPEC", params);
	}
	
	/**
	 * 배송확인서 프린트
	 * @param params
	 * @return
	 */
	public boolean printROSpec(Map<String, Object> params) {
		return print("RO_SPEC", params);
	}
	
	/**
	 * 배송지라벨 프린트
	 * @param params
	 * @return
	 */
	public boolean printPackingLabel(Map<String, Object> params) {
		return print("PACKING_LABEL", params);
	}
	
	/**
	 * 팔레트라벨 프린트
	 * @param params
	 * @return
	 */
	public boolean printPalletLabel(Map<String, Object> params) {
		return print("PALLET_LABEL", params);
	}
	
	/**
	 * 배송라벨 프린트
	 * @param params
	 * @return
	 */
	public boolean printShipLabel(Map<String, Object> params) {
		return print("SHIP_LABEL", params);
	}
	
	/**
	 * 운송장(01) 프린트
	 * @param params
	 * @return
	 */
	public boolean printWB01Label(Map<String, Object> params) {
		return print("WB_01_LABEL", params);
	}
	
	/**
	 * 운송장(02) 프린트
	 * @param params
	 * @return
	 */
	public boolean printWB02Label(Map<String, Object> params) {
		return print("WB_02_LABEL", params);
	}
	
	/**
	 * 운송장(05) 프린트
	 * @param params
	 * @return
	 */
	public boolean printWB03Label(Map<String, Object> params) {
		return print("WB_03_LABEL", params);
	}
	
	/**
	 * 운송장(06) 프린트
	 * @param params
	 * @return
	 */
	public boolean printWB04Label(Map<String, Object> params) {
		return print("WB_04_LABEL", params);
	}
	
	/**
	 * 리포트 프린트
	 * @param type
	 * @param params
	 * @return
	 */
	private boolean print(String type, Map<String, Object> params) {
		// These defaults stay when type matches no case, so the set name "[NULL]" and an empty
		// printer name are then written into params.
		String printerSetName = "[NULL]";
		String printerName = "";

		ConfigurationManager cm = ConfigurationManager.getInstance();
		switch (type) {
		case "LI_SPEC":			//포장지시서
			printerSetName = cm.getNameLISpec();
			printerName = cm.getPrinterLISpec();
			break;
		case "LO_SPEC":			//검수지시서
			printerSetName = cm.getNameLOSpec();
			printerName = cm.getPrinterLOSpec();
			break;
		case "RI_SPEC":			//출고지시서
			printerSetName = cm.getNameRISpec();
			printerName = cm.getPrinterRISpec();
			break;
		case "RO_SPEC":			//배송확인서
			printerSetName = cm.getNameROSpec();
			printerName = cm.getPrinterROSpec();
			break;
		case "PACKING_LABEL":	//배송지라벨
            printerSetName = cm.getNamePackingLabel();
            printerName = cm.getPrinterPackingLabel();
            break;
		case "PALLET_LABEL":	//팔레트라벨
		    printerSetName = cm.getNamePalletLabel();
		    printerName = cm.getPrinterPalletLabel();
		    break;
		case "SHIP_LABEL":		//배송라벨
		    printerSetName = cm.getNameShipLabel();
            printerName = cm.getPrinterShipLabel();
            break;
		case "WB_01_LABEL":		//운송장(01)
            printerSetName = cm.getNameWB01Label();
            printerName = cm.getPrinterWB01Label();
            break;
		case "WB_02_LABEL":		//운송장(02)
            printerSetName = cm.getNameWB02Label();
            printerName = cm.getPrinterWB02Label();
            break;
		case "WB_03_LABEL":		//운송장(05)
            printerSetName = cm.getNameWB03Label();
            printerName = cm.getPrinterWB03Label();
            // Only the two waybill types add a download URL and request type "B". This sends
            // print(Map) to that URL instead of the default report URL and makes getReportParams
            // send form parameters instead of multipart JSON.
            params.put("P_REQUEST_URL", "/SCAN_COMMON/downloadWbPDF.do");
            params.put("P_REQUEST_TYPE", "B");
            break;
		case "WB_04_LABEL":		//운송장(06)
            printerSetName = cm.getNameWB04Label();
            printerName = cm.getPrinterWB04Label();
            params.put("P_REQUEST_URL", "/SCAN_COMMON/downloadWbPDF.do");
            params.put("P_REQUEST_TYPE", "B");
            break;
		}

		params.put("P_PRINTER_SET_NM", printerSetName);							//프린터설정명
		// The job name joins the set name and the user ID with an underscore, e.g. set name "A"
		// and user "u1" give "A_u1"; these keys overwrite any caller values under the same names.
		params.put("P_PRINT_JOB_NM", printerSetName + "_" + OblafenApp.getUserInfo("USER_ID"));				//인쇄잡명
		params.put("P_PRINTER_NM", printerName);								//프린터명
		
		return print(params);
	}
	
	
	
	/**
	 * 리포트 프린트
	 * 
	 * 서버에서 리포트결과를 받아 지정된 프린터로 출력한다.
	 * @param params
	 */
	private boolean print(Map<String, Object> params) {
		logger.debug("PRINT : " + (params == null ? "null" : params.toString()));
		
		String printerSetName = (String)params.get("P_PRINTER_SET_NM");
		String printerName = (String)params.get("P_PRINTER_NM");
		// Requests go to /report.do unless P_REQUEST_URL was set, as the waybill cases do.
		String requestUrl = OblafenApp.nullTo(params.get("P_REQUEST_URL"), "/report.do");
		
		if (OblafenApp.isNull(printerName)) {
			OblafenApp.error(printerSetName + " 프린터가 지정되지 않았습니다.\n\n환경설정에서 [" + printerSetName + "] 프린터를 지정하십시오.");
			return false;
		}
		
		// The printer checks run before the server call, so no report is requested when the
		// printer name is unset or has no matching print service.
		PrintService printService = getPrintService(printerName);
		if (printService == null) {
			OblafenApp.error("프린터명: " + printerName + "\n\n" +
				"출력 프린터명에 대한 프린터 서비스를 검색할 수 없습니다.\n해당 프린터가 정상 설치되어 있는지 확인하십시오.");
			return false;
		}
		
		// 서버로부터 리포트결과를 가져온다.
		ResultVo resultVo = OblafenApp.serviceCall(requestUrl, this.getReportParams(params));
		// A non-zero result code from the server means failure; the ResultVo is shown as the error
		// and nothing is printed.
		if (resultVo.getResultCd() != 0) {
			OblafenApp.error(resultVo);
			return false;
		}

		// 프린트 형식 컨트롤
		String jobName = (String)params.get("P_PRINT_JOB_NM");
		// P_ORIENTATION and P_SCALING are optional but must hold pdfbox Orientation and Scaling
		// values, since they are cast directly; when absent they default to AUTO and SCALE_TO_FIT.
		Orientation orientation = (Orientation)params.get("P_ORIENTATION");
		if (orientation == null) {
			orientation = Orientation.AUTO;
		}
		Scaling scaling = (Scaling)params.get("P_SCALING");
		if (scaling == null) {
			scaling = Scaling.SCALE_TO_FIT;
		}
		
		String reverseLandscapeYn = (String)params.get("P_REVERSE_LANDSCAPE_YN");
		if (reverseLandscapeYn == null) {
			// Without an explicit P_REVERSE_LANDSCAPE_YN, the USE_REVERSE_LANDSCAPE global
			// property decides, defaulting to false and so to "N"; only "Y", in any case, turns
			// the option on.
			reverseLandscapeYn = GlobalProperties.getBoolean("USE_REVERSE_LANDSCAPE", false) ? "Y" : "N";
		}
		
		String oMsg = print(
				jobName,
				resultVo.getResultBytes(),
				printService,
				orientation,
				scaling,
				"Y".equalsIgnoreCase(reverseLandscapeYn));

		// The inherited print call returns a message string; only exactly "OK" counts as success,
		// and any other text is shown to the user as the error.
		if (!"OK".equals(oMsg)) {
			OblafenApp.error(oMsg);
			return false;
		}
		return true;
	}
}
