package stubs;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small replacement for the real server (which can't be had): the box-management popups'
 * procedures (box save, delete and merge) of the three inspection screens, and their query ids
 * under the SCAN_LOF03010E0 and SCAN_LOM03010E0 prefixes (the SQL of queries/BOX_POPUP.sql).
 */
public class LoPopupProcedures {
	private static final String SLIP = "CENTER_CD = :P_CENTER_CD AND BU_CD = :P_BU_CD AND OUTBOUND_DATE = CAST(:P_OUTBOUND_DATE AS DATE)"
		+ " AND OUTBOUND_NO = :P_OUTBOUND_NO";
	private static final String BOX = SLIP + " AND BOX_NO = CAST(:P_BOX_NO AS INT)";

	/** Sets the quantity of each sent box line (P_DS_DETAIL: its keys and P_CONFIRM_QTY). */
	public static Answer callLOScanPopBoxSave(Call call) throws Exception {
		for (Map<String, Object> row : call.list("P_DS_DETAIL")) {
			int updated = call.update("UPDATE LO_BOX_LINE SET CONFIRM_QTY = :P_CONFIRM_QTY WHERE " + BOX
				+ " AND BRAND_CD = :P_BRAND_CD AND ITEM_CD = :P_ITEM_CD AND ITEM_STATE = :P_ITEM_STATE AND ITEM_LOT = :P_ITEM_LOT", row);
			if (updated == 0) return Answer.error("박스 상품 정보가 존재하지 않습니다. [" + row.get("P_BOX_NO") + ", " + row.get("P_ITEM_CD") + "]");
		}
		return Answer.ok("OK", null, null);
	}

	/** Deletes the boxes of P_DS_MASTER (a list of slip keys and P_BOX_NO) with their lines and serials. */
	public static Answer callLOScanBoxDelete(Call call) throws Exception {
		for (Map<String, Object> box : call.list("P_DS_MASTER")) {
			call.update("DELETE FROM LO_BOX_SERIAL WHERE " + BOX, box);
			call.update("DELETE FROM LO_BOX_LINE WHERE " + BOX, box);
			call.update("UPDATE LO_WAYBILL SET BOX_NO = NULL WHERE " + BOX, box);
			if (call.update("DELETE FROM LO_BOX WHERE " + BOX, box) == 0) return Answer.error("박스가 존재하지 않습니다. [" + box.get("P_BOX_NO") + "]");
		}
		return Answer.ok("OK", null, null);
	}

	/** Moves the lines and serials of box P_BOX_NO_FROM into P_BOX_NO_TO (both completed) and deletes FROM. */
	public static Answer callLOScanBoxMerge(Call call) throws Exception {
		Map<String, Object> p = new LinkedHashMap<>(call.fields);
		for (String key : new String[] { "P_BOX_NO_TO", "P_BOX_NO_FROM" }) {
			p.put("P_BOX_NO", p.get(key));
			if (call.first("SELECT 1 FROM LO_BOX WHERE " + BOX + " AND BOXING_YN = 'Y'", p) == null)
				return Answer.error("박스완료된 박스가 아닙니다. [" + p.get(key) + "]");
		}
		String from = SLIP + " AND BOX_NO = CAST(:P_BOX_NO_FROM AS INT)";
		call.update("MERGE INTO LO_BOX_LINE T USING (SELECT * FROM LO_BOX_LINE WHERE " + from + ") F"
			+ " ON T.CENTER_CD = F.CENTER_CD AND T.BU_CD = F.BU_CD AND T.OUTBOUND_DATE = F.OUTBOUND_DATE AND T.OUTBOUND_NO = F.OUTBOUND_NO"
			+ " AND T.BOX_NO = CAST(:P_BOX_NO_TO AS INT) AND T.BRAND_CD = F.BRAND_CD AND T.ITEM_CD = F.ITEM_CD"
			+ " AND T.ITEM_STATE = F.ITEM_STATE AND T.ITEM_LOT = F.ITEM_LOT"
			+ " WHEN MATCHED THEN UPDATE SET T.CONFIRM_QTY = T.CONFIRM_QTY + F.CONFIRM_QTY"
			+ " WHEN NOT MATCHED THEN INSERT (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, BOX_NO, BRAND_CD, ITEM_CD, ITEM_STATE, ITEM_LOT, CONFIRM_QTY)"
			+ " VALUES (F.CENTER_CD, F.BU_CD, F.OUTBOUND_DATE, F.OUTBOUND_NO, CAST(:P_BOX_NO_TO AS INT), F.BRAND_CD, F.ITEM_CD, F.ITEM_STATE,"
			+ " F.ITEM_LOT, F.CONFIRM_QTY)", p);
		call.update("DELETE FROM LO_BOX_LINE WHERE " + from, p);
		call.update("UPDATE LO_BOX_SERIAL SET BOX_NO = CAST(:P_BOX_NO_TO AS INT) WHERE " + from, p);
		call.update("UPDATE LO_WAYBILL SET BOX_NO = NULL WHERE " + from, p);
		call.update("DELETE FROM LO_BOX WHERE " + from, p);
		return Answer.ok("OK", null, null);
	}

	private static List<Map<String, Object>> lob(Call call, String id, Map<String, Object> params) throws Exception {
		return call.query("SCAN_LOB03010E0." + id, params);
	}

	public static List<Map<String, Object>> SCAN_LOF03010E0__RS_P1_T1_MASTER(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T1_MASTER", p); }
	public static List<Map<String, Object>> SCAN_LOF03010E0__RS_P1_T1_DETAIL(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T1_DETAIL", p); }
	public static List<Map<String, Object>> SCAN_LOF03010E0__RS_P1_T1_SUB(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T1_SUB", p); }
	public static List<Map<String, Object>> SCAN_LOF03010E0__RS_P1_T2_MASTER(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T2_MASTER", p); }
	public static List<Map<String, Object>> SCAN_LOF03010E0__RS_P1_T2_DETAIL(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T2_DETAIL", p); }
	public static List<Map<String, Object>> SCAN_LOF03010E0__RS_P1_T2_SUB(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T2_SUB", p); }
	public static List<Map<String, Object>> SCAN_LOF03010E0__RS_P1_T3_MASTER(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T3_MASTER", p); }
	public static List<Map<String, Object>> SCAN_LOF03010E0__RS_P1_T3_DETAIL(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T3_DETAIL", p); }
	public static List<Map<String, Object>> SCAN_LOF03010E0__RS_P1_T3_SUB(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T3_SUB", p); }

	public static List<Map<String, Object>> SCAN_LOM03010E0__RS_P1_T1_MASTER(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T1_MASTER", p); }
	public static List<Map<String, Object>> SCAN_LOM03010E0__RS_P1_T1_DETAIL(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T1_DETAIL", p); }
	public static List<Map<String, Object>> SCAN_LOM03010E0__RS_P1_T1_SUB(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T1_SUB", p); }
	public static List<Map<String, Object>> SCAN_LOM03010E0__RS_P1_T2_MASTER(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T2_MASTER", p); }
	public static List<Map<String, Object>> SCAN_LOM03010E0__RS_P1_T2_DETAIL(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T2_DETAIL", p); }
	public static List<Map<String, Object>> SCAN_LOM03010E0__RS_P1_T2_SUB(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T2_SUB", p); }
	public static List<Map<String, Object>> SCAN_LOM03010E0__RS_P1_T3_MASTER(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T3_MASTER", p); }
	public static List<Map<String, Object>> SCAN_LOM03010E0__RS_P1_T3_DETAIL(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T3_DETAIL", p); }
	public static List<Map<String, Object>> SCAN_LOM03010E0__RS_P1_T3_SUB(Call c, Map<String, Object> p) throws Exception { return lob(c, "RS_P1_T3_SUB", p); }
}
