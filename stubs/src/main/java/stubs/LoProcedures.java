package stubs;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small replacement for the real server (which can't be had): the outbound inspection procedures
 * (call*.do) shared by the three inspection screens (under /SCAN_LOB03010E0, /SCAN_LOF03010E0 and
 * /SCAN_LOM03010E0), and the TDAS label query of SCAN_LOB03010E0. Tables: schema-lo.sql.
 */
public class LoProcedures {
	private static final String KEY = "CENTER_CD = :CENTER_CD AND BU_CD = :BU_CD AND OUTBOUND_DATE = :OUTBOUND_DATE AND OUTBOUND_NO = :OUTBOUND_NO";
	private static final String BOX_KEY = KEY + " AND BOX_NO = :BOX_NO";

	/**
	 * Box save (P_COMPLETE_YN "N") or box complete ("Y") of the box P_DS_MASTER.P_BOX_NO: each
	 * P_DS_DETAIL row sets its line's quantity in its box (P_CONFIRM_QTY, 0 drops it); P_DS_SUB is
	 * the whole set of serials of the open boxes it names (serials missing from it are removed).
	 * Complete closes the box (BOXING_YN "Y", P_BOX_SIZE_CD) and gives it a waybill when the slip is
	 * in waybill mode (CAR_DIV_ATTR01_CD "2").
	 */
	public static Answer callLOScanBoxSave(Call call) throws SQLException {
		Map<String, Object> master = call.map("P_DS_MASTER");
		Map<String, Object> order = key(master);
		int boxNo = toInt(master.get("P_BOX_NO"), 1);
		String userId = text(master.get("P_USER_ID"));
		boolean complete = "Y".equals(call.str("P_COMPLETE_YN"));

		Map<String, Object> slip = slip(call, order);
		String refused = refusal(slip, order);
		if (refused != null) return Answer.error(refused);
		if (boxDone(call, order, boxNo)) return Answer.error("이미 박스완료된 박스입니다. [" + boxNo + "]");

		for (Map<String, Object> row : call.list("P_DS_DETAIL")) {
			Map<String, Object> line = key(row);
			int rowBox = toInt(row.get("P_BOX_NO"), boxNo);
			line.put("BOX_NO", rowBox);
			line.put("BRAND_CD", text(row.get("P_BRAND_CD")));
			line.put("ITEM_CD", text(row.get("P_ITEM_CD")));
			line.put("ITEM_STATE", text(row.get("P_ITEM_STATE")));
			line.put("ITEM_LOT", text(row.get("P_ITEM_LOT")) == null ? "" : text(row.get("P_ITEM_LOT")));
			int qty = toInt(row.get("P_CONFIRM_QTY"), 0);
			if (qty < 0) return Answer.error("검수수량이 0보다 작을 수 없습니다. [" + line.get("ITEM_CD") + "]");
			Map<String, Object> entry = call.first("SELECT ENTRY_QTY FROM LO_OUTBOUND_LINE WHERE " + KEY
					+ " AND BRAND_CD = :BRAND_CD AND ITEM_CD = :ITEM_CD AND ITEM_STATE = :ITEM_STATE AND ITEM_LOT = :ITEM_LOT", line);
			if (entry == null) return Answer.error("출고전표에 없는 상품입니다. [" + line.get("ITEM_CD") + "]");
			String rowRefused = order.equals(key(row)) ? null : refusal(slip(call, key(row)), key(row));
			if (rowRefused != null) return Answer.error(rowRefused);
			if (boxDone(call, line, rowBox)) return Answer.error("이미 박스완료된 박스입니다. [" + rowBox + "]");
			int other = toInt(call.first("SELECT COALESCE(SUM(CONFIRM_QTY), 0) AS QTY FROM LO_BOX_LINE WHERE " + KEY
					+ " AND BOX_NO <> :BOX_NO AND BRAND_CD = :BRAND_CD AND ITEM_CD = :ITEM_CD AND ITEM_STATE = :ITEM_STATE AND ITEM_LOT = :ITEM_LOT",
					line).get("QTY"), 0);
			if (other + qty > toInt(entry.get("ENTRY_QTY"), 0)) return Answer.error("등록수량을 초과해서 검수할 수 없습니다. [" + line.get("ITEM_CD") + "]");
			openBox(call, line, userId);
			call.update("DELETE FROM LO_BOX_LINE WHERE " + BOX_KEY
					+ " AND BRAND_CD = :BRAND_CD AND ITEM_CD = :ITEM_CD AND ITEM_STATE = :ITEM_STATE AND ITEM_LOT = :ITEM_LOT", line);
			line.put("CONFIRM_QTY", qty);
			if (qty > 0) call.update("INSERT INTO LO_BOX_LINE (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, BOX_NO, BRAND_CD, ITEM_CD, ITEM_STATE, ITEM_LOT, CONFIRM_QTY)"
					+ " VALUES (:CENTER_CD, :BU_CD, :OUTBOUND_DATE, :OUTBOUND_NO, :BOX_NO, :BRAND_CD, :ITEM_CD, :ITEM_STATE, :ITEM_LOT, :CONFIRM_QTY)", line);
		}

		// Serials: the open boxes named (the master's box and those of the rows) keep exactly the sent set.
		List<Map<String, Object>> serials = new ArrayList<>();
		List<Map<String, Object>> boxes = new ArrayList<>();
		Map<String, Object> masterBox = new HashMap<>(order);
		masterBox.put("BOX_NO", boxNo);
		boxes.add(masterBox);
		for (Map<String, Object> row : call.list("P_DS_SUB")) {
			Map<String, Object> serial = key(row);
			serial.put("BOX_NO", toInt(row.get("P_BOX_NO"), boxNo));
			serial.put("BRAND_CD", text(row.get("P_BRAND_CD")));
			serial.put("ITEM_CD", text(row.get("P_ITEM_CD")));
			serial.put("ITEM_SERIAL", text(row.get("P_ITEM_SERIAL")));
			serial.put("SERIAL_DATA_DIV", text(row.get("P_SERIAL_DATA_DIV")) == null ? "1" : text(row.get("P_SERIAL_DATA_DIV")));
			serial.put("CONFIRM_QTY", toInt(row.get("P_CONFIRM_QTY"), 1));
			if (boxDone(call, serial, toInt(serial.get("BOX_NO"), boxNo))) continue;
			Map<String, Object> box = new HashMap<>(key(row));
			box.put("BOX_NO", serial.get("BOX_NO"));
			if (!boxes.contains(box)) boxes.add(box);
			serials.add(serial);
		}
		for (Map<String, Object> box : boxes) call.update("DELETE FROM LO_BOX_SERIAL WHERE " + BOX_KEY, box);
		for (Map<String, Object> serial : serials) {
			// The client sends no state and lot: they come from the slip's line of the item.
			Map<String, Object> line = call.first("SELECT ITEM_STATE, ITEM_LOT FROM LO_OUTBOUND_LINE WHERE " + KEY
					+ " AND BRAND_CD = :BRAND_CD AND ITEM_CD = :ITEM_CD ORDER BY LINE_NO", serial);
			if (line == null) return Answer.error("출고전표에 없는 상품입니다. [" + serial.get("ITEM_CD") + "]");
			serial.putAll(line);
			if (call.first("SELECT 1 AS X FROM LO_BOX_SERIAL WHERE BRAND_CD = :BRAND_CD AND ITEM_CD = :ITEM_CD AND ITEM_SERIAL = :ITEM_SERIAL", serial) != null)
				return Answer.error("이미 출고검수된 시리얼번호입니다. [" + serial.get("ITEM_SERIAL") + "]");
			openBox(call, serial, userId);
			call.update("INSERT INTO LO_BOX_SERIAL (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, BOX_NO, BRAND_CD, ITEM_CD, ITEM_STATE, ITEM_LOT,"
					+ " ITEM_SERIAL, SERIAL_DATA_DIV, CONFIRM_QTY) VALUES (:CENTER_CD, :BU_CD, :OUTBOUND_DATE, :OUTBOUND_NO, :BOX_NO, :BRAND_CD,"
					+ " :ITEM_CD, :ITEM_STATE, :ITEM_LOT, :ITEM_SERIAL, :SERIAL_DATA_DIV, :CONFIRM_QTY)", serial);
		}

		// Open boxes left empty are dropped.
		for (Map<String, Object> box : boxes) {
			call.update("DELETE FROM LO_BOX B WHERE " + BOX_KEY + " AND B.BOXING_YN = 'N'"
					+ " AND NOT EXISTS (SELECT 1 FROM LO_BOX_LINE L WHERE L.CENTER_CD = B.CENTER_CD AND L.BU_CD = B.BU_CD"
					+ " AND L.OUTBOUND_DATE = B.OUTBOUND_DATE AND L.OUTBOUND_NO = B.OUTBOUND_NO AND L.BOX_NO = B.BOX_NO)"
					+ " AND NOT EXISTS (SELECT 1 FROM LO_BOX_SERIAL S WHERE S.CENTER_CD = B.CENTER_CD AND S.BU_CD = B.BU_CD"
					+ " AND S.OUTBOUND_DATE = B.OUTBOUND_DATE AND S.OUTBOUND_NO = B.OUTBOUND_NO AND S.BOX_NO = B.BOX_NO)", box);
		}

		if (complete) {
			if (call.first("SELECT 1 AS X FROM LO_BOX_LINE WHERE " + BOX_KEY + " AND CONFIRM_QTY > 0", masterBox) == null)
				return Answer.error("박스완료할 검수내역이 없습니다. [" + boxNo + "]");
			Map<String, Object> done = new HashMap<>(masterBox);
			done.put("BOX_SIZE_CD", text(master.get("P_BOX_SIZE_CD")) == null || text(master.get("P_BOX_SIZE_CD")).isEmpty() ? null : text(master.get("P_BOX_SIZE_CD")));
			call.update("UPDATE LO_BOX SET BOXING_YN = 'Y', BOX_SIZE_CD = :BOX_SIZE_CD WHERE " + BOX_KEY, done);
			if ("2".equals(slip.get("CAR_DIV_ATTR01_CD"))) giveWaybill(call, masterBox);
		}
		return Answer.ok("OK", Map.of(), null);
	}

	/** Inspection complete: refused when the slip is inspected or cancelled, has a box still open, or no completed box. */
	public static Answer callLOFWScanConfirm(Call call) throws SQLException {
		Map<String, Object> order = key(call.fields);
		Map<String, Object> slip = slip(call, order);
		String refused = refusal(slip, order);
		if (refused != null) return Answer.error(refused);
		if (call.first("SELECT 1 AS X FROM LO_BOX WHERE " + KEY + " AND BOXING_YN = 'N'", order) != null)
			return Answer.error("박스완료하지 않은 검수내역이 존재합니다. 박스완료 후 검수완료 처리하십시오.");
		if (call.first("SELECT 1 AS X FROM LO_BOX WHERE " + KEY + " AND BOXING_YN = 'Y'", order) == null)
			return Answer.error("박스완료된 검수내역이 없습니다. 검수 후 검수완료 처리하십시오.");
		order.put("USER_ID", call.str("P_USER_ID"));
		call.update("UPDATE LO_OUTBOUND SET INSPECT_YN = 'Y', OUTBOUND_STATE = '30', INSPECT_USER_ID = :USER_ID,"
				+ " INSPECT_DATETIME = CURRENT_TIMESTAMP WHERE " + KEY, order);
		return Answer.ok("OK", Map.of(), null);
	}

	/** Inspection cancel: the slip goes back in work (its boxes stay); refused unless inspected and not yet shipped. */
	public static Answer callLOBWScanConfirm(Call call) throws SQLException {
		Map<String, Object> order = key(call.fields);
		Map<String, Object> slip = slip(call, order);
		if (slip == null) return Answer.error("존재하지 않는 출고전표입니다. [" + order.get("OUTBOUND_NO") + "]");
		if (!"Y".equals(slip.get("INSPECT_YN"))) return Answer.error("검수완료 처리되지 않은 전표입니다. [" + order.get("OUTBOUND_NO") + "]");
		if ("40".equals(slip.get("OUTBOUND_STATE"))) return Answer.error("출고확정된 전표는 검수취소할 수 없습니다. [" + order.get("OUTBOUND_NO") + "]");
		call.update("UPDATE LO_OUTBOUND SET INSPECT_YN = 'N', OUTBOUND_STATE = '20', INSPECT_USER_ID = NULL, INSPECT_DATETIME = NULL WHERE " + KEY, order);
		return Answer.ok("OK", Map.of(), null);
	}

	/** Counts one more print of the waybill of the box P_BOX_NO. */
	public static Answer callLOSetWbNoPrintCntUpdate(Call call) throws SQLException {
		Map<String, Object> box = key(call.fields);
		box.put("BOX_NO", toInt(call.str("P_BOX_NO"), 1));
		if (call.update("UPDATE LO_WAYBILL SET PRINT_CNT = PRINT_CNT + 1 WHERE " + BOX_KEY, box) == 0)
			return Answer.error("송장번호가 존재하지 않습니다. [" + box.get("OUTBOUND_NO") + ", " + box.get("BOX_NO") + "]");
		return Answer.ok("OK", Map.of(), null);
	}

	/**
	 * SCAN_LOB03010E0.LO_SCAN_TDAS_LABEL: a TDAS label "TD<CENTER>-<BU>-<yyyymmdd>-<NO>" of a slip
	 * sorted complete on the DAS: what remains goes into the working box, which is completed, and the
	 * slip is inspected (O_COMPLETE_YN "Y"). An inspected slip answers "N".
	 */
	public static List<Map<String, Object>> SCAN_LOB03010E0__LO_SCAN_TDAS_LABEL(Call call, Map<String, Object> params) throws SQLException {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("O_COMPLETE_YN", "N");
		String label = text(params.get("P_TDAS_LABEL"));
		String[] keys = label == null || label.length() < 2 ? new String[0] : label.substring(2).split("-");
		if (keys.length != 4) return msg(answer, "TDAS 라벨이 아닙니다. [" + label + "]");
		if (!keys[0].equals(params.get("P_CENTER_CD"))) return msg(answer, "현재 센터의 TDAS 라벨이 아닙니다. [" + label + "]");
		Map<String, Object> order = new HashMap<>();
		order.put("CENTER_CD", keys[0]);
		order.put("BU_CD", keys[1]);
		order.put("OUTBOUND_DATE", date(keys[2]));
		order.put("OUTBOUND_NO", keys[3]);
		Map<String, Object> slip = slip(call, order);
		if (slip == null) return msg(answer, "존재하지 않는 출고전표입니다. [" + label + "]");
		if ("Y".equals(slip.get("INSPECT_YN"))) return msg(answer, "OK");
		String refused = refusal(slip, order);
		if (refused != null) return msg(answer, refused);

		Map<String, Object> box = new HashMap<>(order);
		box.put("BOX_NO", toInt(call.first("SELECT CUR_BOX_NO FROM LO_OUTBOUND_BOX_V WHERE " + KEY, order).get("CUR_BOX_NO"), 1));
		openBox(call, box, text(params.get("P_USER_ID")));
		call.update("DELETE FROM LO_BOX_LINE WHERE " + BOX_KEY, box);
		call.update("INSERT INTO LO_BOX_LINE (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, BOX_NO, BRAND_CD, ITEM_CD, ITEM_STATE, ITEM_LOT, CONFIRM_QTY)"
				+ " SELECT CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, :BOX_NO, BRAND_CD, ITEM_CD, ITEM_STATE, ITEM_LOT, ENTRY_QTY - CONFIRM_QTY"
				+ " FROM LO_OUTBOUND_LINE_V WHERE " + KEY + " AND ENTRY_QTY - CONFIRM_QTY > 0", box);
		call.update("UPDATE LO_BOX SET BOXING_YN = 'Y' WHERE " + BOX_KEY, box);
		if ("2".equals(slip.get("CAR_DIV_ATTR01_CD"))) giveWaybill(call, box);
		order.put("USER_ID", text(params.get("P_USER_ID")));
		call.update("UPDATE LO_OUTBOUND SET INSPECT_YN = 'Y', OUTBOUND_STATE = '30', INSPECT_USER_ID = :USER_ID,"
				+ " INSPECT_DATETIME = CURRENT_TIMESTAMP WHERE " + KEY, order);
		answer.put("O_COMPLETE_YN", "Y");
		return msg(answer, "OK");
	}

	/** SCAN_LOM03010E0.LO_SCAN_TDAS_LABEL: the same for the B2C screen. */
	public static List<Map<String, Object>> SCAN_LOM03010E0__LO_SCAN_TDAS_LABEL(Call call, Map<String, Object> params) throws SQLException {
		return SCAN_LOB03010E0__LO_SCAN_TDAS_LABEL(call, params);
	}

	private static List<Map<String, Object>> msg(Map<String, Object> answer, String msg) {
		answer.put("O_MSG", msg);
		return List.of(answer);
	}

	/** The slip row (LO_OUTBOUND_V) or null. */
	private static Map<String, Object> slip(Call call, Map<String, Object> order) throws SQLException {
		return call.first("SELECT * FROM LO_OUTBOUND_V WHERE " + KEY, order);
	}

	/** Why the slip can't be worked on, or null. */
	private static String refusal(Map<String, Object> slip, Map<String, Object> order) {
		if (slip == null) return "존재하지 않는 출고전표입니다. [" + order.get("OUTBOUND_NO") + "]";
		if ("Y".equals(slip.get("CANCEL_YN"))) return "주문취소된 전표입니다. [" + order.get("OUTBOUND_NO") + "]";
		if ("Y".equals(slip.get("INSPECT_YN"))) return "이미 검수완료된 전표입니다. [" + order.get("OUTBOUND_NO") + "]";
		return null;
	}

	private static boolean boxDone(Call call, Map<String, Object> order, int boxNo) throws SQLException {
		Map<String, Object> box = new HashMap<>(order);
		box.put("BOX_NO", boxNo);
		return call.first("SELECT 1 AS X FROM LO_BOX WHERE " + BOX_KEY + " AND BOXING_YN = 'Y'", box) != null;
	}

	/** Inserts the box (open) if it is not there. */
	static void openBox(Call call, Map<String, Object> box, String userId) throws SQLException {
		if (call.first("SELECT 1 AS X FROM LO_BOX WHERE " + BOX_KEY, box) != null) return;
		Map<String, Object> row = new HashMap<>(box);
		row.put("USER_ID", userId);
		call.update("INSERT INTO LO_BOX (CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, BOX_NO, BOXING_YN, REG_USER_ID)"
				+ " VALUES (:CENTER_CD, :BU_CD, :OUTBOUND_DATE, :OUTBOUND_NO, :BOX_NO, 'N', :USER_ID)", row);
	}

	/** Gives the box the slip's first waybill not yet on a box, or a new number. */
	static void giveWaybill(Call call, Map<String, Object> box) throws SQLException {
		if (call.first("SELECT 1 AS X FROM LO_WAYBILL WHERE " + BOX_KEY, box) != null) return;
		Map<String, Object> free = call.first("SELECT WB_NO FROM LO_WAYBILL WHERE " + KEY + " AND BOX_NO IS NULL ORDER BY WB_NO", box);
		Map<String, Object> row = new HashMap<>(box);
		if (free != null) {
			row.put("WB_NO", free.get("WB_NO"));
			call.update("UPDATE LO_WAYBILL SET BOX_NO = :BOX_NO WHERE WB_NO = :WB_NO", row);
			return;
		}
		Object next = call.first("SELECT CAST(COALESCE(MAX(CAST(WB_NO AS BIGINT)), 500000000000) + 1 AS VARCHAR) AS WB_NO FROM LO_WAYBILL"
				+ " WHERE REGEXP_LIKE(WB_NO, '^[0-9]{1,18}$')", Map.of()).get("WB_NO");
		row.put("WB_NO", next);
		call.update("INSERT INTO LO_WAYBILL (WB_NO, CENTER_CD, BU_CD, OUTBOUND_DATE, OUTBOUND_NO, BOX_NO)"
				+ " VALUES (:WB_NO, :CENTER_CD, :BU_CD, :OUTBOUND_DATE, :OUTBOUND_NO, :BOX_NO)", row);
		call.update("UPDATE LO_OUTBOUND SET WB_NO = COALESCE(WB_NO, :WB_NO) WHERE " + KEY, row);
	}

	/** The slip key of a P_* map (P_CENTER_CD, P_BU_CD, P_OUTBOUND_DATE, P_OUTBOUND_NO). */
	static Map<String, Object> key(Map<String, ?> p) {
		Map<String, Object> key = new HashMap<>();
		key.put("CENTER_CD", text(p.get("P_CENTER_CD")));
		key.put("BU_CD", text(p.get("P_BU_CD")));
		key.put("OUTBOUND_DATE", date(text(p.get("P_OUTBOUND_DATE"))));
		key.put("OUTBOUND_NO", text(p.get("P_OUTBOUND_NO")));
		return key;
	}

	/** yyyy-MM-dd or yyyyMMdd text as a date (null when blank or not a date). */
	static LocalDate date(String text) {
		if (text == null || text.isBlank()) return null;
		try {
			return text.length() == 8 ? LocalDate.parse(text, DateTimeFormatter.BASIC_ISO_DATE) : LocalDate.parse(text.substring(0, 10));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static String text(Object value) {
		return value == null ? null : value.toString();
	}

	static int toInt(Object value, int otherwise) {
		if (value instanceof Number n) return n.intValue();
		try {
			return value == null || value.toString().isBlank() ? otherwise : Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
