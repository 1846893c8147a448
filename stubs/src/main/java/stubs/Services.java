package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small replacement for the real server (which can't be had): log in and out (kept in
 * CS_USER_LOGIN_HIST), the session's user, the server status, the password change and the program download.
 */
public class Services {

	/** P_USER_ID, P_USER_PWD: checks them, starts a session, answers the user map. */
	public static Answer login(Call call) throws Exception {
		Map<String, Object> user = call.first("SELECT U.*, C.CENTER_NM, B.BU_NM FROM CS_USER U"
				+ " JOIN CS_CENTER C ON C.CENTER_CD = U.CENTER_CD JOIN CS_BU B ON B.BU_CD = U.BU_CD"
				+ " WHERE U.USER_ID = :P_USER_ID", Map.of("P_USER_ID", nvl(call.str("P_USER_ID"))));
		if (user == null || !hash(nvl(call.str("P_USER_PWD"))).equals(user.get("USER_PWD"))) {
			return Answer.error("사용자ID 또는 비밀번호가 올바르지 않습니다.");
		}
		if (!"Y".equals(user.get("USE_YN"))) return Answer.error("사용이 중지된 사용자입니다.");

		LocalDate today = LocalDate.now();
		String lastDate = (String) user.get("PWD_LAST_DATE");
		int cycle = (Integer) user.get("CHANGE_PWD_CYCLE");
		LocalDate expiry = lastDate == null ? null : LocalDate.parse(lastDate).plusDays(cycle);
		boolean expired = expiry == null || !today.isBefore(expiry);
		boolean alert = !expired && !today.plusDays(7).isBefore(expiry);

		Map<String, Object> info = new LinkedHashMap<>();
		info.put("USER_ID", user.get("USER_ID"));
		info.put("USER_NM", user.get("USER_NM"));
		info.put("USER_PWD", user.get("USER_PWD"));
		info.put("CENTER_CD", user.get("CENTER_CD"));
		info.put("CENTER_NM", user.get("CENTER_NM"));
		info.put("BU_CD", user.get("BU_CD"));
		info.put("BU_NM", user.get("BU_NM"));
		info.put("LOGIN_DATE", today.toString());
		info.put("LOGIN_DATETIME", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		info.put("CLIENT_IP", call.ctx.ip());
		info.put("SCAN_INSPECTION_VERSION", System.getProperty("stub.version", "7.5.0"));
		info.put("CHANGE_PWD_YN", "Y".equals(user.get("CHANGE_PWD_YN")) || expired ? "Y" : "N");
		info.put("ERROR_CHANGE_PWD_YN", user.get("ERROR_CHANGE_PWD_YN"));
		info.put("CHANGE_PWD_ALERT_YN", alert ? "Y" : "N");
		info.put("CHANGE_PWD_DATE", expiry == null ? null : expiry.toString());
		info.put("CHANGE_PWD_CYCLE", cycle);
		info.put("PWD_LAST_DATE", lastDate);
		info.put("PWD_ERROR_MAX_CNT", user.get("PWD_ERROR_MAX_CNT"));
		info.put("USE_PASSWORD_CHANGE_RULES", user.get("USE_PASSWORD_CHANGE_RULES"));
		call.server.login(call, info);
		call.update("INSERT INTO CS_USER_LOGIN_HIST (USER_ID, LOGIN_DATETIME) VALUES (:P_USER_ID, CURRENT_TIMESTAMP)", Map.of("P_USER_ID", info.get("USER_ID")));
		return Answer.ok("OK", info, null);
	}

	/** Ends the session; the session user's open login rows get their logout time. */
	public static Answer logout(Call call) throws Exception {
		Map<String, Object> user = call.user();
		if (user != null) {
			call.update("UPDATE CS_USER_LOGIN_HIST SET LOGOUT_DATETIME = CURRENT_TIMESTAMP"
					+ " WHERE USER_ID = :P_USER_ID AND LOGOUT_DATETIME IS NULL", Map.of("P_USER_ID", user.get("USER_ID")));
		}
		call.server.logout(call);
		return Answer.ok("OK", null, null);
	}

	public static Answer getSessionUserInfo(Call call) {
		Map<String, Object> user = call.user();
		if (user == null) return Answer.error("로그인 정보가 없습니다. 다시 로그인하십시오.");
		return Answer.ok("OK", user, null);
	}

	public static Answer getServerStatus(Call call) {
		return Answer.ok("OK", Map.of("O_MSG", "OK"), null);
	}

	/**
	 * P_USER_ID, P_ORG_USER_PWD, P_NEW_USER_PWD, P_USE_PASSWORD_CHANGE_RULES: checks the current
	 * password and, with rules Y, the policies CS111-CS116; stores the new password.
	 */
	public static Answer changeUserPassword(Call call) throws Exception {
		String userId = nvl(call.str("P_USER_ID"));
		String orgPwd = nvl(call.str("P_ORG_USER_PWD"));
		String newPwd = nvl(call.str("P_NEW_USER_PWD"));
		Map<String, Object> user = call.first("SELECT USER_PWD FROM CS_USER WHERE USER_ID = :P_USER_ID", Map.of("P_USER_ID", userId));
		if (user == null) return Answer.error("존재하지 않는 사용자입니다.");
		if (!hash(orgPwd).equals(user.get("USER_PWD"))) return Answer.error("현재 비밀번호가 잘못되었습니다.");
		if (newPwd.isEmpty()) return Answer.error("변경 비밀번호를 입력하십시오.");
		if (newPwd.equals(orgPwd)) return Answer.error("현재 비밀번호와 변경 비밀번호가 같습니다.");
		if ("Y".equals(call.str("P_USE_PASSWORD_CHANGE_RULES"))) {
			String refusal = checkRules(call, userId, newPwd);
			if (refusal != null) return Answer.error(refusal);
		}
		Map<String, Object> params = Map.of("P_USER_ID", userId, "P_USER_PWD", hash(newPwd));
		call.update("UPDATE CS_USER SET USER_PWD = :P_USER_PWD, PWD_LAST_DATE = CURRENT_DATE, CHANGE_PWD_YN = 'N',"
				+ " ERROR_CHANGE_PWD_YN = 'N' WHERE USER_ID = :P_USER_ID", params);
		call.update("INSERT INTO CS_USER_PWD_HIST (USER_ID, USER_PWD) VALUES (:P_USER_ID, :P_USER_PWD)", params);
		return Answer.ok("비밀번호가 변경되었습니다.", Map.of("O_MSG", "OK"), null);
	}

	/** The rules as ChangeUserPwdPopup describes them; a policy value of -1 turns a rule off. */
	private static String checkRules(Call call, String userId, String pwd) throws Exception {
		Map<String, String> policy = new LinkedHashMap<>();
		for (Map<String, Object> row : call.query("WC.GET_POLICY_VAL",
				Map.of("P_CENTER_CD", "*", "P_BU_CD", "*", "P_POLICY_CD", "CS111,CS112,CS113,CS114,CS115,CS116"))) {
			policy.put((String) row.get("POLICY_CD"), (String) row.get("POLICY_VAL"));
		}
		int minLength = number(policy.get("CS111"));
		if (minLength > 0 && pwd.length() < minLength) return "비밀번호는 " + minLength + "자 이상이어야 합니다.";
		int kinds = number(policy.get("CS112"));
		if (kinds > 0) {
			int letters = pwd.matches(".*[A-Za-z].*") ? 1 : 0;
			int digits = pwd.matches(".*[0-9].*") ? 1 : 0;
			int specials = pwd.matches(".*[^A-Za-z0-9].*") ? 1 : 0;
			if (letters + digits + specials < kinds) return "비밀번호는 영문, 숫자, 특수문자 중 " + kinds + "가지 이상을 조합해야 합니다.";
		}
		int sequence = number(policy.get("CS113"));
		if (sequence > 1 && run(pwd.toLowerCase(), 1) >= sequence) return sequence + "자 이상 연속된 문자(abc, 123)는 사용할 수 없습니다.";
		int repeat = number(policy.get("CS114"));
		if (repeat > 1 && run(pwd, 0) >= repeat) return repeat + "자 이상 반복된 문자(aaa, 111)는 사용할 수 없습니다.";
		int reuse = number(policy.get("CS115"));
		if (reuse > 0) {
			List<Map<String, Object>> recent = call.select("SELECT USER_PWD FROM CS_USER_PWD_HIST WHERE USER_ID = :P_USER_ID"
					+ " ORDER BY HIST_SEQ DESC LIMIT :P_COUNT", Map.of("P_USER_ID", userId, "P_COUNT", reuse));
			for (Map<String, Object> row : recent) {
				if (hash(pwd).equals(row.get("USER_PWD"))) return "직전 " + reuse + "개의 비밀번호는 사용할 수 없습니다.";
			}
		}
		String other = policy.get("CS116");
		if (other != null && !"-1".equals(other)) {
			String lower = pwd.toLowerCase();
			if (lower.contains(userId.toLowerCase())) return "비밀번호에 사용자ID를 포함할 수 없습니다.";
			for (Map<String, Object> row : call.select("SELECT BAN_WORD FROM CS_PWD_BAN_WORD ORDER BY BAN_WORD", null)) {
				String word = (String) row.get("BAN_WORD");
				if (lower.contains(word.toLowerCase())) return "비밀번호에 금칙어[" + word + "]를 포함할 수 없습니다.";
			}
		}
		return null;
	}

	/** The longest run of characters each differing from the one before by step (1: abc, 0: aaa). */
	private static int run(String s, int step) {
		int longest = s.isEmpty() ? 0 : 1;
		int length = 1;
		for (int i = 1; i < s.length(); i++) {
			length = s.charAt(i) - s.charAt(i - 1) == step ? length + 1 : 1;
			longest = Math.max(longest, length);
		}
		return longest;
	}

	/** P_PROGRAM_FILE_NM: the file's bytes from the folder named by -Dstub.program.dir. */
	public static Answer downloadProgram(Call call) throws Exception {
		String name = nvl(call.str("P_PROGRAM_FILE_NM"));
		if (!name.matches("[A-Za-z0-9_][A-Za-z0-9._-]*")) return Answer.error("잘못된 프로그램 파일명입니다: " + name);
		String dir = System.getProperty("stub.program.dir");
		if (dir == null) return Answer.error("프로그램 파일 폴더가 설정되지 않았습니다(stub.program.dir).");
		File file = new File(dir, name);
		if (!file.isFile()) return Answer.error("존재하지 않는 프로그램 파일입니다: " + name);
		return Answer.bytes(Files.readAllBytes(file.toPath()), "application/octet-stream");
	}

	/** The stored form of a password: ENC(lower-case SHA-256 hex). */
	static String hash(String pwd) throws Exception {
		StringBuilder hex = new StringBuilder("ENC(");
		for (byte b : MessageDigest.getInstance("SHA-256").digest(pwd.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
		return hex.append(')').toString();
	}

	private static int number(String value) {
		try {
			return value == null ? -1 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String nvl(String value) {
		return value == null ? "" : value;
	}
}
