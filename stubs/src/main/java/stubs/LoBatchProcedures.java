package stubs;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small replacement for the real server (which can't be had): the batch (TOTAL mode), shortage and
 * order-cancel procedures of the SCAN_LOF03010E0 and SCAN_LOM03010E0 screens, and the TDAS label
 * query of SCAN_LOF03010E0. Tables: schema-lo.sql.
 */
public class LoBatchProcedures {
	private static final String KEY = "CENTER_CD = :CENTER_CD AND BU_CD = :BU_CD AND OUTBOUND_DATE = :OUTBOUND_DATE AND OUTBOUND_NO = :OUTBOUND_NO";
	private static final String BOX_KEY = KEY + " AND BOX_NO = :BOX_NO";
	private static final String LINE_KEY = " AND BRAND_CD = :BRAND_CD AND ITEM_CD = :ITEM_CD AND ITEM_STATE = :ITEM_STATE AND ITEM_LOT = :ITEM_LOT";

	/**
	 * Whole-batch inspection: P_CHECKED_VALUE lists boxes as "BU;OUTBOUND_NO;BOX_NO;BRAND;ITEM;STATE;LOT;QTY"
	 * (SCAN_LOF03010E0) or without the BU, which is then P_BU_CD (SCAN_LOM03010E0), joined by ",";
	 * slips of P_CENTER_CD and P_OUTBOUND_DATE. Each box gets the quantity and is completed (with a
	 * waybill in waybill mode); slips with nothing left to inspect become inspected.
	 */
	public static Answer callLOScanBoxTotalInspection(Call call) throws SQLException {
		String userId = call.str("P_USER_ID");
		String checked = call.str("P_CHECKED_VALUE");
		if (checked == null || checked.isBlank()) return Answer.error("일괄검수할 박스 정보가 없습니다.");
		Map<Map<String, Object>, Map<String, Object>> slips = new LinkedHashMap<>();
		Map<Map<String, Object>, Map<String, Object>> boxes = new LinkedHashMap<>();
		for (String entry : checked.split(",")) {
			String[] v = entry.split(";", -1);
			if (v.length != 8 && v.length != 7) return Answer.error("일괄검수 박스 정보가 올바르지 않습니다. [" + entry + "]");
			int i = v.length - 7;
			Map<String, Object> order = new HashMap<>();
			order.put("CENTER_CD", call.str("P_CENTER_CD"));
			order.put("BU_CD", i == 1 ? v[0] : call.str("P_BU_CD"));
			order.put("OUTBOUND_DATE", LoProcedures.date(call.str("P_OUTBOUND_DATE")));
			order.put("OUTBOUND_NO", v[i]);
			if (!slips.containsKey(order)) {
				Map<String, Object> slip = slip(call, order);
				String refused = refusal(slip, order);
				if (refused != null) return Answer.error(refused);
				slips.put(order, slip);
			}
			Map<String, Object> line = new HashMap<>(order);
			line.put("BOX_NO", LoProcedures.toInt(v[i + 1], 0));
			line.put("BRAND_CD", v[i + 2]);
			line.put("ITEM_CD", v[i + 3]);
			line.put("ITEM_STATE", v[i + 4]);
			line.put("ITEM_LOT", "null".equals(v[i + 5]) ? "" : v[i + 5]);
			line.put("CONFIRM_QTY", LoProcedures.toInt(v[i + 6], 0));
			Map<String, Object> entryQty = call.first("SELECT ENTRY_QTY, (SELECT COALESCE(SUM(B.CONFIRM_QTY), 0) FROM LO_BOX_LINE B"
					+ " WHERE B.CENTER_CD = L.CENTER_CD AND B.BU_CD = L.BU_CD AND B.OUTBOUND_DATE = L.OUTBOUND_DATE AND B.OUTBOUND_NO = L.OUTBOUND_NO"
					+ " AND B.BRAND_CD = L.BRAND_CD AND B.ITEM_CD = L.ITEM_CD AND B.ITEM_STATE = L.ITEM_STATE AND B.ITEM_LOT = L.ITEM_LOT) AS BOXED_QTY"
					+ " FROM LO_OUTBOUND_LINE L WHERE " + KEY + LINE_KEY, line);
			if (entryQty == null) return Answer.error("출고전표에 없는 상품입니다. [" + v[i] + ", " + v[i + 3] + "]");
			if (LoProcedures.toInt(entryQty.get("BOXED_QTY"), 0) + LoProcedures.toInt(v[i + 6], 0) > LoProcedures.toInt(entryQty.get("ENTRY_QTY"), 0))
				return Answer.error("등록수량을 초과해서 검수할 수 없습니다. [" + v[i] + ", " + v[i + 3] + "]");
			Map<String, Object> box = new HashMap<>(order);
			box.put("BOX_NO", line.get("BOX_NO"));
			if (call.first("SELECT 1 AS X FROM LO_BOX WHERE " + BOX_KEY + " AND BOXING_YN = 'Y'", box) != null)
				return Answer.error("이미 박스완료된 박스입니다. [" + v[i] + ", " + v[i + 1] + "]");
			LoProcedures.openBox(call, box, userId);
			if (call.update("UPDATE LO_BOX_LINE SET CONFIRM_QTY = CONFIRM_QTY + :CONFIRM_QTY WHERE " + BOX_KEY + LINE_KEY, line) == 0)
				call.update("INSERT INTO LO_BOX_LINE (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, BOX_NO, BRAND_CD, ITEM_CD, ITEM_STATE, ITEM_LOT, CONFIRM_QTY)"
						+ " VALUES (:CENTER_CD, :BU_CD, :OUTBOUND_DATE, :OUTBOUND_NO, :BOX_NO, :BRAND_CD, :ITEM_CD, :ITEM_STATE, :ITEM_LOT, :CONFIRM_QTY)", line);
			boxes.put(box, slips.get(order));
		}
		for (Map.Entry<Map<String, Object>, Map<String, Object>> box : boxes.entrySet()) {
			call.update("UPDATE LO_BOX SET BOXING_YN = 'Y' WHERE " + BOX_KEY, box.getKey());
			if ("2".equals(box.getValue().get("CAR_DIV_ATTR01_CD"))) LoProcedures.giveWaybill(call, box.getKey());
		}
		for (Map<String, Object> key : slips.keySet()) {
			Map<String, Object> order = new HashMap<>(key);
			order.put("USER_ID", userId);
			call.update("UPDATE LO_OUTBOUND SET INSPECT_YN = 'Y', OUTBOUND_STATE = '30', INSPECT_USER_ID = :USER_ID,"
					+ " INSPECT_DATETIME = CURRENT_TIMESTAMP WHERE " + KEY
					+ " AND NOT EXISTS (SELECT 1 FROM LO_OUTBOUND_LINE_V L WHERE L.CENTER_CD = :CENTER_CD AND L.BU_CD = :BU_CD"
					+ " AND L.OUTBOUND_DATE = :OUTBOUND_DATE AND L.OUTBOUND_NO = :OUTBOUND_NO AND (L.REMAIN_QTY > 0 OR L.INSPECT_QTY > 0))", order);
		}
		return Answer.ok("OK", Map.of(), null);
	}

	/**
	 * Shortage processing: what is not yet in a box is cut from the slip (each line's entry
	 * quantity becomes the quantity in its boxes) and the slip is no longer short.
	 */
	public static Answer callLOShortageRework(Call call) throws SQLException {
		Map<String, Object> order = LoProcedures.key(call.fields);
		Map<String, Object> slip = slip(call, order);
		String refused = refusal(slip, order);
		if (refused != null) return Answer.error(refused);
		if (call.first("SELECT 1 AS X FROM LO_OUTBOUND_LINE_V WHERE " + KEY + " AND REMAIN_QTY > 0", order) == null)
			return Answer.error("미검수 상품이 존재하지 않습니다. 결품 처리할 수 없습니다. [" + order.get("OUTBOUND_NO") + "]");
		call.update("UPDATE LO_OUTBOUND_LINE L SET ENTRY_QTY = (SELECT V.CONFIRM_QTY + V.INSPECT_QTY FROM LO_OUTBOUND_LINE_V V"
				+ " WHERE V.CENTER_CD = L.CENTER_CD AND V.BU_CD = L.BU_CD AND V.OUTBOUND_DATE = L.OUTBOUND_DATE AND V.OUTBOUND_NO = L.OUTBOUND_NO"
				+ " AND V.LINE_NO = L.LINE_NO) WHERE " + KEY, order);
		call.update("UPDATE LO_OUTBOUND SET SHORTAGE_YN = 'N' WHERE " + KEY, order);
		return Answer.ok("OK", Map.of(), null);
	}

	/**
	 * Order cancel of a cancelled, uninspected slip: its boxes, lines in boxes and serials are
	 * dropped, its waybills freed, and it goes to state '90'.
	 */
	public static Answer callLOOrderCancel(Call call) throws SQLException {
		Map<String, Object> order = LoProcedures.key(call.fields);
		Map<String, Object> slip = slip(call, order);
		if (slip == null) return Answer.error("존재하지 않는 출고전표입니다. [" + order.get("OUTBOUND_NO") + "]");
		if (!"Y".equals(slip.get("CANCEL_YN"))) return Answer.error("주문취소된 오더가 아닙니다. [" + order.get("OUTBOUND_NO") + "]");
		if ("Y".equals(slip.get("INSPECT_YN"))) return Answer.error("이미 검수완료된 전표입니다. [" + order.get("OUTBOUND_NO") + "]");
		call.update("DELETE FROM LO_BOX_SERIAL WHERE " + KEY, order);
		call.update("DELETE FROM LO_BOX_LINE WHERE " + KEY, order);
		call.update("DELETE FROM LO_BOX WHERE " + KEY, order);
		call.update("UPDATE LO_WAYBILL SET BOX_NO = NULL WHERE " + KEY, order);
		call.update("UPDATE LO_OUTBOUND SET OUTBOUND_STATE = '90' WHERE " + KEY, order);
		return Answer.ok("OK", Map.of(), null);
	}

	/** SCAN_LOF03010E0.LO_SCAN_TDAS_LABEL: as SCAN_LOB03010E0's (the slip sorted complete is inspected). */
	public static List<Map<String, Object>> SCAN_LOF03010E0__LO_SCAN_TDAS_LABEL(Call call, Map<String, Object> params) throws SQLException {
		return LoProcedures.SCAN_LOB03010E0__LO_SCAN_TDAS_LABEL(call, params);
	}

	private static Map<String, Object> slip(Call call, Map<String, Object> order) throws SQLException {
		return call.first("SELECT * FROM LO_OUTBOUND_V WHERE " + KEY, order);
	}

	private static String refusal(Map<String, Object> slip, Map<String, Object> order) {
		if (slip == null) return "존재하지 않는 출고전표입니다. [" + order.get("OUTBOUND_NO") + "]";
		if ("Y".equals(slip.get("CANCEL_YN"))) return "주문취소된 전표입니다. [" + order.get("OUTBOUND_NO") + "]";
		if ("Y".equals(slip.get("INSPECT_YN"))) return "이미 검수완료된 전표입니다. [" + order.get("OUTBOUND_NO") + "]";
		return null;
	}
}
