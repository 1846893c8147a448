/*
 * Exercises CctvManager, which reads one CCTV setting row from CS_SPEC_CCTV in init and sends
 * waybill head and body lines over TCP to the listener whose port that row names. The tests run in
 * a fixed order because the first one relies on the init done at log in, before any restoreSetting
 * has run. After each test the row is rebuilt with the listener's port and init runs again, so the
 * next test starts from the seed setting. The BeforeEach hook empties the listener, so each test
 * counts only its own messages and connections.
 */
package oblafen;

import static oblafen.framework.support.OblafenApp.toEntry;
import static oblafen.framework.support.OblafenApp.toMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import oblafen.framework.support.CctvManager;
import stubs.CctvListener;

/** Issue 6: CCTV recording; CctvManager against the setting row and the recorder stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CctvTest extends ProgramTestSupport {
	/**
	 * The parameters sendWBBody is given; the outbound date is today's, so it names one of the
	 * current day's slips.
	 */
	private static final Map<String, Object> SLIP = toMap(toEntry("P_CENTER_CD", "W01"), toEntry("P_BU_CD", "B01"),
		toEntry("P_OUTBOUND_DATE", LocalDate.now().toString()), toEntry("P_OUTBOUND_NO", "000102"));
	/**
	 * The body lines expected for SLIP, one per barcode row, already in sorted order so they can
	 * be compared with sorted received messages.
	 */
	private static final List<String> SLIP_BODY = List.of("BC|600000000102|이수령|8800000000011", "BC|600000000102|이수령|8800000000059");

	/**
	 * Taken once per test instance from the shared server; its port is what restoreSetting writes
	 * into the setting row.
	 */
	private final CctvListener cctv = server.cctv();

	@BeforeEach
	void loggedIn() throws Exception {
		// Logs in only while the user-id field is still shown, so later tests reuse the session;
		// the wait makes sure the log in (and the init it runs) has finished.
		if (robot.lookup("#edtUserId").tryQuery().isPresent()) {
			login("admin", "admin1234");
			waitUntil(() -> robot.lookup("#edtUserId").tryQuery().isEmpty());
		}
		cctv.clear();
	}

	/** Puts the seed setting row back and reads it again. */
	@AfterEach
	void restoreSetting() throws Exception {
		// Deleting first leaves exactly one row even after a test has changed or removed it.
		sql("DELETE FROM CS_SPEC_CCTV");
		// Both formats end in CR LF and carry the tokens that are replaced per message; the seed
		// has sending on and one connection per message, which the later tests switch off and on.
		sql("INSERT INTO CS_SPEC_CCTV VALUES ('*', '127.0.0.1', ?, 'WB|{WB_NO}|{SHIPPER_NM}' || CHAR(13) || CHAR(10),"
			+ " 'BC|{WB_NO}|{SHIPPER_NM}|{ITEM_BAR_CD}' || CHAR(13) || CHAR(10), '{WB_NO}', '{SHIPPER_NM}', '{ITEM_BAR_CD}', 'Y', 'N')", cctv.port());
		// CctvManager works from what init last read, so every change to the row is followed by
		// init.
		assertEquals("OK", fx(CctvManager::init));
	}

	@Test
	@Order(1)
	void theHeadArrivesWithBothTokensReplacedAfterLogIn() throws Exception {
		// no init() here: the one run at log in is what the screens rely on
		assertEquals("OK", fx(() -> CctvManager.sendWBHead("612345678901", "홍길동")));
		// await(n, ms) waits up to ms for n messages in total and gives false on timeout.
		assertTrue(cctv.await(1, 5000));
		// Null arguments come out as the literal (NULL) text in place of each token.
		assertEquals("OK", fx(() -> CctvManager.sendWBHead(null, null)));
		assertTrue(cctv.await(2, 5000));
		assertEquals(List.of("WB|612345678901|홍길동", "WB|(NULL)|(NULL)"), cctv.messages());
		// Each head send opens its own connection: two sends, two connections.
		assertEquals(2, cctv.connections());
	}

	@Test
	@Order(2)
	void initAnswersOkWithTheRowAndEachMissingFieldsMessage() throws Exception {
		assertEquals("OK", fx(CctvManager::init));

		// Each pair is a column set to null and the message init must return for it.
		String[][] fields = {
			{ "SERVER_IP", "CCTV 접속 IP 정보가 없습니다. 확인 후 작업하십시오." },
			{ "SERVER_PORT", "CCTV 접속 PORT 정보가 없습니다. 확인 후 작업하십시오." },
			{ "FORMAT_HEAD", "CCTV 송신양식(운송장) 정보가 없습니다. 확인 후 작업하십시오." },
			{ "FORMAT_BODY", "CCTV 송신양식(바코드) 정보가 없습니다. 확인 후 작업하십시오." },
			{ "FORMAT_WB_NO", "CCTV 송신양식(운송장번호) 정보가 없습니다. 확인 후 작업하십시오." },
			{ "FORMAT_SHIPPER_NM", "CCTV 송신양식(수령자명) 정보가 없습니다. 확인 후 작업하십시오." },
			{ "FORMAT_ITEM_BAR_CD", "CCTV 송신양식(바코드) 정보가 없습니다. 확인 후 작업하십시오." } };
		for (String[] field : fields) {
			// Rebuilding the full row first leaves only this one column missing; otherwise earlier
			// nulls would remain and the first missing field's message would come back.
			restoreSetting();
			sql("UPDATE CS_SPEC_CCTV SET " + field[0] + " = NULL");
			// The column name is the failure message, so a mismatch names the field.
			assertEquals(field[1], fx(CctvManager::init), field[0]);
		}

		sql("DELETE FROM CS_SPEC_CCTV");
		// With no row at all, init gives a read-failure message instead of a field message.
		assertEquals("CCTV 접속정보를 읽지 못했습니다. 확인 후 작업하십시오.", fx(CctvManager::init));
	}

	@Test
	@Order(3)
	void theBodySendsOneMessagePerRowOnItsOwnConnectionOrAllOnOne() throws Exception {
		// The seed row has MULTIPLE_WRITE_YN off: one connection per body row, two here.
		assertEquals("OK", fx(() -> CctvManager.sendWBBody(SLIP)));
		assertTrue(cctv.await(SLIP_BODY.size(), 5000));
		// connections are read in parallel: their messages may land in any order
		assertEquals(SLIP_BODY, cctv.messages().stream().sorted().toList());
		assertEquals(SLIP_BODY.size(), cctv.connections());

		sql("UPDATE CS_SPEC_CCTV SET MULTIPLE_WRITE_YN = 'Y'");
		// init again so the manager sees the new flag, then clear so only this send is counted.
		assertEquals("OK", fx(CctvManager::init));
		cctv.clear();
		assertEquals("OK", fx(() -> CctvManager.sendWBBody(SLIP)));
		assertTrue(cctv.await(SLIP_BODY.size(), 5000));
		// On one connection the rows arrive in slip order, so the list is compared unsorted.
		assertEquals(SLIP_BODY, cctv.messages());
		assertEquals(1, cctv.connections());
	}

	@Test
	@Order(4)
	void unknownSlipIfOffAndListenerDown() throws Exception {
		// A copy, so the shared SLIP keeps its outbound number.
		Map<String, Object> unknown = new HashMap<>(SLIP);
		unknown.put("P_OUTBOUND_NO", "999999");
		// An unknown slip is refused before anything is sent.
		assertEquals("존재하지 않는 출고전표입니다. 확인 후 작업하십시오.", fx(() -> CctvManager.sendWBBody(unknown)));

		// With IF_YN off both sends answer OK without connecting: no message within a second and
		// no connection.
		sql("UPDATE CS_SPEC_CCTV SET IF_YN = 'N'");
		assertEquals("OK", fx(CctvManager::init));
		assertEquals("OK", fx(() -> CctvManager.sendWBHead("612345678901", "홍길동")));
		assertEquals("OK", fx(() -> CctvManager.sendWBBody(SLIP)));
		assertFalse(cctv.await(1, 1000));
		assertEquals(0, cctv.connections());

		// The recorder down: nothing listens on port 1 (a port the recorder stand-in freed could be
		// taken by the client's own outgoing socket, which would then connect to itself).
		sql("UPDATE CS_SPEC_CCTV SET IF_YN = 'Y', SERVER_PORT = 1");
		assertEquals("OK", fx(CctvManager::init));
		String down = fx(() -> CctvManager.sendWBHead("612345678901", "홍길동"));
		// Only the prefix is checked, since the rest is the socket error text.
		assertTrue(down.startsWith("CCTV 검수정보 기록 오류: CCTV 접속 오류: "), down);
		// The body send fails with the same message as the head.
		assertEquals(down, fx(() -> CctvManager.sendWBBody(SLIP)));
	}
}
