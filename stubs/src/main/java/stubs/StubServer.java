package stubs;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.javalin.Javalin;
import io.javalin.http.Context;

/**
 * Small replacement for the real server (which can't be had): an HTTP server on 127.0.0.1 speaking
 * the client's protocol (POST form fields, JSON answers or bytes) over an in-memory H2 database,
 * with the CCTV recorder stand-in (CctvListener).
 * <ul>
 * <li>{@code <prefix>/getDataSet.do} / {@code getData.do}: the query id P_QUERY_ID with P_QUERY_PARAMS,
 * rows or the first row.</li>
 * <li>{@code <prefix>/call<Name>.do}: the method {@code public static Answer call<Name>(Call)} of a
 * procedure class, run in a transaction.</li>
 * <li>the fixed endpoints of {@link #ENDPOINTS}.</li>
 * </ul>
 * Later parts add their files and classes to the lists below, one line each.
 */
public class StubServer {
	/** Schema and seed data, run in this order at start. */
	static final List<String> SQL_FILES = List.of(
		"stubs/schema.sql",
		"stubs/data.sql",
		"stubs/schema-lo.sql",
		"stubs/data-lo.sql",
		"stubs/data-lof.sql",
		"stubs/data-lom.sql");
	/** Query files: SQL blocks headed by a line "-- <QUERY_ID>". */
	static final List<String> QUERY_FILES = List.of(
		"stubs/queries/WC.sql",
		"stubs/queries/SCAN_COMMON.sql",
		"stubs/queries/REPORT.sql",
		"stubs/queries/SCAN_COMMON_LO.sql",
		"stubs/queries/SCAN_LOB03010E0.sql",
		"stubs/queries/SCAN_LOF03010E0.sql",
		"stubs/queries/SCAN_LOM03010E0.sql",
		"stubs/queries/BOX_POPUP.sql");
	/**
	 * Procedure classes. {@code public static Answer callName(Call)} serves {@code <any prefix>/callName.do};
	 * {@code public static List<Map<String, Object>> A__B(Call, Map<String, Object>)} serves the query
	 * id "A.B" (a query that needs Java, e.g. one that updates), before the SQL of the query files.
	 */
	static final List<Class<?>> PROCEDURE_CLASSES = List.of(LoProcedures.class, LoBatchProcedures.class, LoPopupProcedures.class);
	/** Endpoints with a fixed path. */
	static final Map<String, Endpoint> ENDPOINTS = Map.ofEntries(
		Map.entry("/WC/login.do", Services::login),
		Map.entry("/WC/logout.do", Services::logout),
		Map.entry("/WC/getSessionUserInfo.do", Services::getSessionUserInfo),
		Map.entry("/WC/getServerStatus.do", Services::getServerStatus),
		Map.entry("/WC/changeUserPassword.do", Services::changeUserPassword),
		Map.entry("/SCAN_COMMON/downloadProgram.do", Services::downloadProgram),
		Map.entry("/report.do", Reports::report),
		Map.entry("/SCAN_COMMON/downloadWbPDF.do", Reports::downloadWbPDF));

	static final String SESSION_COOKIE = "STUBSESSIONID";
	private static final AtomicInteger INSTANCES = new AtomicInteger();
	private static final ObjectMapper JSON = new ObjectMapper();

	public interface Endpoint {
		Answer handle(Call call) throws Exception;
	}

	private final JdbcDataSource db = new JdbcDataSource();
	private final Connection keep;
	private final Queries queries = new Queries();
	private final Map<String, Method> procedures = new HashMap<>();
	private final Map<String, Method> javaQueries = new HashMap<>();
	private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
	private final CctvListener cctv;
	private final Javalin app;

	public static StubServer start(int port) {
		try {
			return new StubServer(port);
		} catch (Exception e) {
			throw new IllegalStateException("The replacement server did not start: " + e, e);
		}
	}

	private StubServer(int port) throws Exception {
		db.setURL("jdbc:h2:mem:stub" + ProcessHandle.current().pid() + "_" + INSTANCES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
		keep = db.getConnection();
		for (String file : SQL_FILES) {
			try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream(file)) {
				if (in == null) throw new IllegalStateException("missing " + file);
				RunScript.execute(keep, new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		}
		for (String file : QUERY_FILES) queries.load(file);
		for (Class<?> c : PROCEDURE_CLASSES) {
			for (Method m : c.getMethods()) {
				if (!Modifier.isStatic(m.getModifiers())) continue;
				Class<?>[] types = m.getParameterTypes();
				if (m.getName().startsWith("call") && types.length == 1 && types[0] == Call.class) procedures.put(m.getName(), m);
				else if (m.getName().contains("__") && types.length == 2 && types[0] == Call.class) javaQueries.put(m.getName().replace("__", "."), m);
			}
		}
		cctv = CctvListener.start(Integer.getInteger("stub.cctv.port", 0));
		try (PreparedStatement setting = keep.prepareStatement("UPDATE CS_SPEC_CCTV SET SERVER_IP = '127.0.0.1', SERVER_PORT = ?")) {
			setting.setInt(1, cctv.port());
			setting.executeUpdate();
		}
		app = Javalin.create(config -> config.showJavalinBanner = false);
		app.post("/*", this::handle);
		app.start("127.0.0.1", port);
	}

	public int port() {
		return app.port();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	/** A new connection to this instance's database (auto-commit); the caller closes it. */
	public Connection connection() {
		try {
			return db.getConnection();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public CctvListener cctv() {
		return cctv;
	}

	public void stop() {
		app.stop();
		cctv.stop();
		try {
			keep.createStatement().execute("SHUTDOWN");
			keep.close();
		} catch (SQLException e) {
			// already closed
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer server = start(Integer.getInteger("stub.port", 9075));
		System.out.println("Replacement server: " + server.url() + " (CCTV stand-in: 127.0.0.1:" + server.cctv().port() + ")");
		new CountDownLatch(1).await();
	}

	Map<String, Object> sessionUser(String token) {
		return token == null ? null : sessions.get(token);
	}

	/** Starts a session for the user map; sets its cookie. */
	void login(Call call, Map<String, Object> user) {
		String old = call.ctx.cookie(SESSION_COOKIE);
		if (old != null) sessions.remove(old);
		String token = UUID.randomUUID().toString();
		sessions.put(token, user);
		call.ctx.cookie(SESSION_COOKIE, token);
	}

	void logout(Call call) {
		String token = call.ctx.cookie(SESSION_COOKIE);
		if (token != null) sessions.remove(token);
		call.ctx.removeCookie(SESSION_COOKIE);
	}

	boolean hasQuery(String queryId) {
		return javaQueries.containsKey(queryId) || queries.has(queryId);
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> query(Call call, String queryId, Map<String, ?> params) throws Exception {
		Method m = javaQueries.get(queryId);
		if (m != null) return (List<Map<String, Object>>) invoke(m, call, params);
		if (!queries.has(queryId)) throw new IllegalArgumentException("Unknown query id: " + queryId);
		return Queries.run(call.con(), queries.get(queryId), params);
	}

	private void handle(Context ctx) {
		Answer answer;
		try (Connection con = db.getConnection()) {
			con.setAutoCommit(false);
			try {
				answer = dispatch(new Call(this, ctx, con));
			} catch (Exception e) {
				answer = Answer.error(message(e));
			}
			if (answer.code == 0) con.commit();
			else con.rollback();
		} catch (Exception e) {
			answer = Answer.error(message(e));
		}
		if (answer.code != 0) System.err.println("[stub] " + ctx.path() + ": " + answer.msg);
		if (answer.bytes != null) {
			ctx.contentType(answer.type).result(answer.bytes);
			return;
		}
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("RESULT_CD", answer.code);
		body.put("RESULT_MSG", answer.msg);
		body.put("RESULT_MAP", answer.map == null ? Map.of() : answer.map);
		body.put("RESULT_SET", answer.set == null ? List.of() : answer.set);
		try {
			ctx.contentType("application/json; charset=UTF-8").result(JSON.writeValueAsString(body));
		} catch (Exception e) {
			ctx.contentType("application/json; charset=UTF-8").result("{\"RESULT_CD\":-1,\"RESULT_MSG\":\"JSON error\"}");
		}
	}

	private Answer dispatch(Call call) throws Exception {
		Endpoint endpoint = ENDPOINTS.get(call.ctx.path());
		if (endpoint != null) return endpoint.handle(call);
		String queryId = call.str("P_QUERY_ID");
		if ("getDataSet.do".equals(call.name)) {
			return Answer.rows(query(call, queryId, call.params()));
		}
		if ("getData.do".equals(call.name)) {
			List<Map<String, Object>> rows = query(call, queryId, call.params());
			return Answer.map(rows.isEmpty() ? new LinkedHashMap<>() : rows.get(0));
		}
		if (call.name.startsWith("call") && call.name.endsWith(".do")) {
			Method m = procedures.get(call.name.substring(0, call.name.length() - 3));
			if (m == null) return Answer.error("Unknown procedure: " + call.ctx.path());
			return (Answer) invoke(m, call);
		}
		return Answer.error("Unknown service: " + call.ctx.path());
	}

	private static Object invoke(Method m, Object... args) throws Exception {
		try {
			return m.invoke(null, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception cause) throw cause;
			throw e;
		}
	}

	private static String message(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}
}
