package stubs;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.http.Context;

/**
 * Small replacement for the real server (which can't be had): one request as the handlers see it:
 * its path, its form fields (a Map, List or array field is JSON text), the session's user and a
 * database connection whose work is committed when the answer is OK and rolled back otherwise.
 */
public class Call {
	private static final ObjectMapper JSON = new ObjectMapper();
	public final StubServer server;
	public final Context ctx;
	/** The path without the last part: "WC", "SCAN_LOB03010E0", or "" for /report.do. */
	public final String prefix;
	/** The last part of the path, e.g. "login.do". */
	public final String name;
	public final Map<String, String> fields = new LinkedHashMap<>();
	private final Connection con;

	Call(StubServer server, Context ctx, Connection con) {
		this.server = server;
		this.ctx = ctx;
		this.con = con;
		String path = ctx.path();
		int slash = path.lastIndexOf('/');
		this.prefix = path.substring(0, slash).replaceAll("^/+", "");
		this.name = path.substring(slash + 1);
		ctx.formParamMap().forEach((k, v) -> fields.put(k, v.isEmpty() ? null : v.get(0)));
	}

	public Connection con() {
		return con;
	}

	/** The field's text, or null. */
	public String str(String key) {
		return fields.get(key);
	}

	/** The field's text as a JSON object (an empty map when missing or blank). */
	public Map<String, Object> map(String key) {
		return toMap(fields.get(key));
	}

	/** The field's text as a JSON array of objects (an empty list when missing or blank). */
	public List<Map<String, Object>> list(String key) {
		String text = fields.get(key);
		if (text == null || text.isBlank()) return new ArrayList<>();
		try {
			return JSON.readValue(text, new TypeReference<List<Map<String, Object>>>() { });
		} catch (IOException e) {
			throw new IllegalArgumentException(key + " is not a JSON list: " + e.getMessage());
		}
	}

	/** P_QUERY_PARAMS as a map. */
	public Map<String, Object> params() {
		return map("P_QUERY_PARAMS");
	}

	/** A JSON object given as text, or a Map as is (an empty map for null, blank or anything else). */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(Object value) {
		if (value instanceof Map) return new LinkedHashMap<>((Map<String, Object>) value);
		if (!(value instanceof String) || ((String) value).isBlank()) return new LinkedHashMap<>();
		try {
			return JSON.readValue((String) value, new TypeReference<LinkedHashMap<String, Object>>() { });
		} catch (IOException e) {
			throw new IllegalArgumentException("not a JSON map: " + e.getMessage());
		}
	}

	/** The user map of this session (as /WC/login.do answered it), or null. */
	public Map<String, Object> user() {
		return server.sessionUser(ctx.cookie(StubServer.SESSION_COOKIE));
	}

	/** Runs a kept query id (SQL from the query files, or a Java query of a procedure class). */
	public List<Map<String, Object>> query(String queryId, Map<String, ?> params) throws Exception {
		return server.query(this, queryId, params);
	}

	/** Runs SQL with :NAME parameters on this request's connection. */
	public List<Map<String, Object>> select(String sql, Map<String, ?> params) throws SQLException {
		return Queries.run(con, sql, params);
	}

	/** The first row of select, or null. */
	public Map<String, Object> first(String sql, Map<String, ?> params) throws SQLException {
		List<Map<String, Object>> rows = select(sql, params);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** Runs an INSERT/UPDATE/DELETE with :NAME parameters; answers the row count. */
	public int update(String sql, Map<String, ?> params) throws SQLException {
		return Queries.update(con, sql, params);
	}
}
