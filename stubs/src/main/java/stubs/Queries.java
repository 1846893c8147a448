package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Small replacement for the real server (which can't be had): the SQL kept per query id, read
 * from query files (blocks headed by a line "-- <QUERY_ID>"), and run with named parameters
 * (:P_NAME) bound as JDBC parameters.
 */
public class Queries {
	private static final Pattern HEADER = Pattern.compile("--\\s*([A-Za-z0-9_]+\\.[A-Za-z0-9_]+)\\s*");
	private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final ObjectMapper JSON = new ObjectMapper();
	private final Map<String, String> sql = new HashMap<>();

	public void load(String resource) throws IOException {
		String text;
		try (InputStream in = Queries.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) throw new IOException("missing query file " + resource);
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String id = null;
		StringBuilder block = new StringBuilder();
		for (String line : text.split("\r?\n")) {
			Matcher m = HEADER.matcher(line.trim());
			if (m.matches()) {
				put(id, block);
				id = m.group(1);
				block.setLength(0);
			} else if (id != null) {
				block.append(line).append('\n');
			}
		}
		put(id, block);
	}

	private void put(String id, StringBuilder block) {
		if (id == null) return;
		if (sql.containsKey(id)) throw new IllegalStateException("query id kept twice: " + id);
		sql.put(id, block.toString().trim());
	}

	public boolean has(String id) {
		return sql.containsKey(id);
	}

	public String get(String id) {
		return sql.get(id);
	}

	/** Runs SQL with :NAME parameters taken from params (missing = NULL); rows of a query, or none. */
	public static List<Map<String, Object>> run(Connection con, String text, Map<String, ?> params) throws SQLException {
		try (PreparedStatement ps = prepare(con, text, params)) {
			List<Map<String, Object>> rows = new ArrayList<>();
			if (!ps.execute()) return rows;
			try (ResultSet rs = ps.getResultSet()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new LinkedHashMap<>();
					for (int col = 1; col <= md.getColumnCount(); col++) row.put(md.getColumnLabel(col), value(rs.getObject(col)));
					rows.add(row);
				}
			}
			return rows;
		}
	}

	/** Runs an INSERT, UPDATE or DELETE with :NAME parameters; answers the row count. */
	public static int update(Connection con, String text, Map<String, ?> params) throws SQLException {
		try (PreparedStatement ps = prepare(con, text, params)) {
			return ps.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection con, String text, Map<String, ?> params) throws SQLException {
		StringBuilder sql = new StringBuilder();
		List<Object> values = new ArrayList<>();
		int n = text.length();
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				int end = text.indexOf('\'', i + 1);
				if (end < 0) end = n - 1;
				sql.append(text, i, end + 1);
				i = end;
			} else if (c == '-' && i + 1 < n && text.charAt(i + 1) == '-') {
				int end = text.indexOf('\n', i);
				if (end < 0) end = n;
				i = end - 1;
			} else if (c == ':' && i + 1 < n && Character.isJavaIdentifierStart(text.charAt(i + 1)) && (i == 0 || text.charAt(i - 1) != ':')) {
				int end = i + 1;
				while (end < n && Character.isJavaIdentifierPart(text.charAt(end))) end++;
				values.add(params == null ? null : params.get(text.substring(i + 1, end)));
				sql.append('?');
				i = end - 1;
			} else {
				sql.append(c);
			}
		}
		PreparedStatement ps = con.prepareStatement(sql.toString());
		try {
			for (int i = 0; i < values.size(); i++) ps.setObject(i + 1, bindable(values.get(i)));
		} catch (SQLException | RuntimeException e) {
			ps.close();
			throw e;
		}
		return ps;
	}

	private static Object bindable(Object v) {
		if (v instanceof Map || v instanceof List) {
			try {
				return JSON.writeValueAsString(v);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
		}
		return v;
	}

	/** Integers as Integer, dates as yyyy-MM-dd text, times as yyyy-MM-dd HH:mm:ss text. */
	private static Object value(Object v) throws SQLException {
		if (v instanceof Long l && l == l.intValue()) return l.intValue();
		if (v instanceof Short || v instanceof Byte) return ((Number) v).intValue();
		if (v instanceof BigDecimal d && d.signum() == 0) return 0;
		if (v instanceof BigDecimal d && d.stripTrailingZeros().scale() <= 0 && d.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) return d.intValue();
		if (v instanceof java.sql.Date d) return d.toLocalDate().toString();
		if (v instanceof java.time.LocalDate d) return d.toString();
		if (v instanceof Timestamp t) return t.toLocalDateTime().format(DATETIME);
		if (v instanceof LocalDateTime t) return t.format(DATETIME);
		if (v instanceof Boolean b) return b ? "Y" : "N";
		if (v instanceof Clob c) return c.getSubString(1, (int) c.length());
		return v;
	}
}
