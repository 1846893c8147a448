/*
 * Sends inspection records to a CCTV server over plain TCP sockets. init reads the server address,
 * the message templates and two flags from one service-call row into static fields, and sets
 * initialized only after every required value passes its check. sendWBHead and sendWBBody refuse
 * to run before that, and return "OK" without sending when the interface flag is off. Each message
 * is a template whose placeholder tokens are replaced with row values. The messages are then
 * encoded and written either on one connection each or all on one shared connection. Every public
 * path reports its result as a string, "OK" or an error text, instead of throwing.
 */
package oblafen.framework.support;

import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;

import oblafen.framework.Consts;
import oblafen.framework.vo.ResultVo;

import org.apache.http.HttpEntity;

public class CctvManager {
	
	private static String SELECT_ID_GET_SPEC_CCTV	= "SCAN_COMMON.GET_SPEC_CCTV";
	private static String SELECT_ID_GET_CCTV_WB_BODY	= "SCAN_COMMON.GET_CCTV_WB_BODY";
	
	private static String SERVER_IP				= "";
	private static int    SERVER_PORT			= -1;
	private static String FORMAT_HEAD			= "";
	private static String FORMAT_BODY			= "";
	private static String FORMAT_WB_NO			= "";
	private static String FORMAT_SHIPPER_NM		= "";
	private static String FORMAT_ITEM_BAR_CD	= "";
	private static boolean MULTIPLE_WRITE_YN	= false;
	private static boolean IF_YN				= false;
	
	/**
	 * Set only on the last step of init, so a run that stops at any failed check leaves it false
	 * even though some fields were already overwritten.
	 */
	private static boolean initialized = false;
	
	public CctvManager() { }
	
	public static String init() {
		String result = "OK";
		
		// CCTV 관련 정보 읽어오기
		HttpEntity requestParams = OblafenApp.toRequestParams(
			OblafenApp.toEntry("P_QUERY_ID", SELECT_ID_GET_SPEC_CCTV)
		);
		ResultVo resultVo = OblafenApp.serviceCall("/SCAN_COMMON/getDataSet.do", requestParams);
		// A non-zero result code means the service call failed, and its message is passed back
		// unchanged as init's result.
		if (resultVo.getResultCd() != 0) return resultVo.getResultMsg();
		List<Map<String,Object>> resultSet = resultVo.getResultSet();
		if (resultSet == null || resultSet.size() == 0) return "CCTV 접속정보를 읽지 못했습니다. 확인 후 작업하십시오.";
		// 결과 변수에 할당
		Map<String,Object> rowData = resultSet.get(0);
		SERVER_IP = (String) rowData.get("SERVER_IP");
		if (OblafenApp.isNull(SERVER_IP)) return "CCTV 접속 IP 정보가 없습니다. 확인 후 작업하십시오.";
		SERVER_PORT = OblafenApp.toInt(rowData.get("SERVER_PORT"));
		if (OblafenApp.isNull(SERVER_PORT)) return "CCTV 접속 PORT 정보가 없습니다. 확인 후 작업하십시오.";
		FORMAT_HEAD = (String) rowData.get("FORMAT_HEAD");
		if (OblafenApp.isNull(FORMAT_HEAD)) return "CCTV 송신양식(운송장) 정보가 없습니다. 확인 후 작업하십시오.";
		FORMAT_BODY = (String) rowData.get("FORMAT_BODY");
		if (OblafenApp.isNull(FORMAT_BODY)) return "CCTV 송신양식(바코드) 정보가 없습니다. 확인 후 작업하십시오.";
		
		FORMAT_WB_NO = (String) rowData.get("FORMAT_WB_NO");
		if (OblafenApp.isNull(FORMAT_WB_NO)) return "CCTV 송신양식(운송장번호) 정보가 없습니다. 확인 후 작업하십시오.";
		FORMAT_SHIPPER_NM = (String) rowData.get("FORMAT_SHIPPER_NM");
		if (OblafenApp.isNull(FORMAT_SHIPPER_NM)) return "CCTV 송신양식(수령자명) 정보가 없습니다. 확인 후 작업하십시오.";
		FORMAT_ITEM_BAR_CD = (String) rowData.get("FORMAT_ITEM_BAR_CD");
		if (OblafenApp.isNull(FORMAT_ITEM_BAR_CD)) return "CCTV 송신양식(바코드) 정보가 없습니다. 확인 후 작업하십시오.";
		
		// Missing flags default to "N", so a row without IF_YN still initializes but turns every
		// later send into a no-op that returns "OK".
		IF_YN = "Y".equals(OblafenApp.nullTo(rowData.get("IF_YN"), "N"));
		MULTIPLE_WRITE_YN = "Y".equals(OblafenApp.nullTo(rowData.get("MULTIPLE_WRITE_YN"), "N"));
		
		initialized = true;
		return result;
	}
	
	private static Socket socketConnect(String serverIp, int serverPort) throws Exception {
		// 1000 ms bounds the connect attempt and each blocking read.
		int SOCKET_TIMEOUT     = 1000;
		int SOCKET_BUFFER_SIZE = 8192;
		Socket socket = null;
		try {
			SocketAddress remoteAddress = new InetSocketAddress(serverIp, serverPort);
			socket = new Socket();
			socket.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
			socket.setSendBufferSize(SOCKET_BUFFER_SIZE);
			socket.setSoTimeout(SOCKET_TIMEOUT);           // 읽기 대기 제한시간(ms)
			socket.setSoLinger(true, SOCKET_TIMEOUT);      // 종료 시 미전송 데이터 송신 대기
			socket.connect(remoteAddress, SOCKET_TIMEOUT); // 옵션 설정 후 접속
		} catch (Exception e) {
			// The half-made socket is closed and the cause is rewrapped, so callers see one
			// exception type whose message carries the original text.
			socketDisconnect(socket); socket = null;
			throw new RuntimeException("CCTV 접속 오류: " + e.getMessage());
		}
		return socket;
	}
	
	private static void socketDisconnect(Socket socket) {
		if (socket == null) return;
		// A socket whose connect failed is closed too, so its descriptor is released.
		OblafenApp.closeObject(socket);
	}
	
	private static String socketSend(BufferedOutputStream sendBuffer, String sendData) {
		String result = "OK";
		try {
			sendBuffer.write(getBytes(sendData));
			// The flush is required because a BufferedOutputStream holds up to 8192 bytes before
			// writing. Without it, a short message could stay unsent until close.
			sendBuffer.flush();
		} catch (Exception e) {
			result = "CCTV 검수정보 기록 오류: " + e.getMessage();
		}
		return result;
	}
	
	private static String socketSend(Socket socket, String sendData) {
		String result = "OK";
		BufferedOutputStream sendBuffer = null;
		try {
			sendBuffer = new BufferedOutputStream(socket.getOutputStream());
			result = socketSend(sendBuffer, sendData);
		} catch (Exception e) {
			result = "CCTV 검수정보 기록 오류: " + e.getMessage();
		} finally {
			// Closing this stream also closes the socket it came from, as Java sockets do, so the
			// later disconnect in sendSingle finds it already closed.
			OblafenApp.closeObject(sendBuffer);
		}
		return result;
	}
	
	private static byte[] getBytes(String message) {
		byte[] messageBytes;
		try {
			// If the charset is unsupported the message becomes zero bytes, so the write sends
			// nothing and still reports "OK".
			messageBytes = message.getBytes(Consts.KR_CHARSET);
		} catch (Exception e) {
			messageBytes = new byte[0];
		}
		return messageBytes;
	}
	
	// 운송장 송신
	public static String sendWBHead(String wbNo, String shipperNm) {
		String result = "OK";
		if (!initialized) return "CCTV 관련 정보(접속, 송신양식)가 세팅되지 않아 검수정보를 기록할 수 없습니다.";
		if (!IF_YN) return result;
		// String.replace swaps every literal occurrence. For example, a template "H|#W|#N" with
		// tokens "#W" and "#N", wbNo "123" and a null shipperNm gives "H|123|(NULL)".
		String sendData = FORMAT_HEAD.replace(FORMAT_WB_NO, OblafenApp.nullTo(wbNo, "(NULL)"))
			                         .replace(FORMAT_SHIPPER_NM, OblafenApp.nullTo(shipperNm, "(NULL)"));
		return sendSingle(sendData);
	}
	
	// 바코드 송신
	public static String sendWBBody(Map<String,Object> params) {
		String result = "OK";
		if (!initialized) return "CCTV 관련 정보(접속, 송신양식)가 세팅되지 않아 검수정보를 기록할 수 없습니다.";
		if (!IF_YN) return result;
		
		// 바코드스캔 후 송신 데이터 취득 (여러건)
		String queryId = (String) params.get("P_QUERY_ID");
		// A caller can choose another query through P_QUERY_ID, and the whole params map is
		// forwarded as that query's parameters.
		if (OblafenApp.isNull(queryId)) queryId = SELECT_ID_GET_CCTV_WB_BODY;
		ResultVo resultVo = OblafenApp.serviceCall(
			"/SCAN_COMMON/getDataSet.do",
			OblafenApp.toRequestParams(
				OblafenApp.toEntry("P_QUERY_ID", queryId), 
				OblafenApp.toEntry("P_QUERY_PARAMS", params)
			)
		);
		if (resultVo.getResultCd() != 0) return resultVo.getResultMsg();
		List<Map<String,Object>> resultSet = resultVo.getResultSet();
		if (resultSet == null || resultSet.size() == 0) return "존재하지 않는 출고전표입니다. 확인 후 작업하십시오.";
		
		// 양식목록 생성
		List<String> dsSendData = OblafenApp.newAnyList();
		Map<String,Object> rowData;
		String sendData;
		// Builds one message per result row, filling the same three tokens from that row's WB_NO,
		// SHIPPER_NM and ITEM_BAR_CD.
		for (int rIndex = 0, rCount = resultSet.size(); rIndex < rCount; rIndex++) {
			rowData = resultSet.get(rIndex);
			sendData = FORMAT_BODY.replace(FORMAT_WB_NO, OblafenApp.nullTo(rowData.get("WB_NO"), "(NULL)"))
				.replace(FORMAT_SHIPPER_NM, OblafenApp.nullTo(rowData.get("SHIPPER_NM"), "(NULL)"))
				.replace(FORMAT_ITEM_BAR_CD, OblafenApp.nullTo(rowData.get("ITEM_BAR_CD"), "(NULL)"));
			dsSendData.add(sendData);
		}
		
		// 생성된 양식목록 송신
		if (!MULTIPLE_WRITE_YN) {
			for (int rIndex = 0, rCount = dsSendData.size(); rIndex < rCount; rIndex++) {
				// Each row opens its own connection; every row is sent, and the first failure is
				// the one returned.
				String rowResult = sendSingle(dsSendData.get(rIndex));
				if ("OK".equals(result)) result = rowResult;
			}
		} else {
			// All rows share one connection, and sending stops at the first row that fails.
			result = sendMultiple(dsSendData);
		}
		return result;
	}
	
	/**
	 * Opens a fresh connection for one message, and the finally block closes it whether the send
	 * succeeded or not.
	 */
	private static String sendSingle(String sendData) {
		String result = "OK";
		Socket socket = null;
		try {
			socket = socketConnect(SERVER_IP, SERVER_PORT);
			result = socketSend(socket, sendData);
		} catch (Exception e) {
			result = "CCTV 검수정보 기록 오류: " + e.getMessage();
		} finally {
			socketDisconnect(socket);
		}
		return result;
	}
	
	private static String sendMultiple(List<String> dsSendData) {
		String result = "OK";
		Socket socket = null;
		BufferedOutputStream sendBuffer = null;
		try {
			socket = socketConnect(SERVER_IP, SERVER_PORT);
			sendBuffer = new BufferedOutputStream(socket.getOutputStream());
			String sendData;
			for (int rIndex = 0, rCount = dsSendData.size(); rIndex < rCount; rIndex++) {
				sendData = dsSendData.get(rIndex);
				result = socketSend(sendBuffer, sendData);
				// Returning from inside the try still runs the finally, so the stream and socket
				// are closed. With three rows where the second fails, the third is never sent and
				// the second row's error is returned.
				if (!"OK".equals(result)) return result;
			}
		} catch (Exception e) {
			result = "CCTV 검수정보 기록 오류: " + e.getMessage();
		} finally {
			// The buffer is closed first so that its close can flush any remaining bytes before
			// the socket is released.
			OblafenApp.closeObject(sendBuffer);
			socketDisconnect(socket);
		}
		return result;
	}
}
