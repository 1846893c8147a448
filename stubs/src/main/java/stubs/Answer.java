package stubs;

import java.util.List;
import java.util.Map;

/**
 * Small replacement for the real server (which can't be had): what an endpoint answers. JSON
 * {RESULT_CD, RESULT_MSG, RESULT_MAP, RESULT_SET}, or bytes with a non-JSON content type.
 */
public class Answer {
	public final int code;
	public final String msg;
	public final Map<String, Object> map;
	public final List<Map<String, Object>> set;
	public final byte[] bytes;
	public final String type;

	private Answer(int code, String msg, Map<String, Object> map, List<Map<String, Object>> set, byte[] bytes, String type) {
		this.code = code;
		this.msg = msg;
		this.map = map;
		this.set = set;
		this.bytes = bytes;
		this.type = type;
	}

	public static Answer ok(String msg, Map<String, Object> map, List<Map<String, Object>> set) {
		return new Answer(0, msg, map, set, null, null);
	}

	public static Answer map(Map<String, Object> map) {
		return ok("OK", map, null);
	}

	public static Answer rows(List<Map<String, Object>> rows) {
		return ok("OK", null, rows);
	}

	/** A refusal: non-zero RESULT_CD with the message; the request's updates are rolled back. */
	public static Answer error(String msg) {
		return new Answer(-1, msg, null, null, null, null);
	}

	public static Answer bytes(byte[] bytes, String type) {
		return new Answer(0, "OK", null, null, bytes, type);
	}
}
