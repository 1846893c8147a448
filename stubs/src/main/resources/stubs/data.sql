-- Small replacement for the real server (which can't be had): seed data.
-- Passwords are stored as ENC(<SHA-256 hex of the password>); the plain passwords are in the README.

INSERT INTO CS_CENTER (CENTER_CD, CENTER_NM) VALUES
	('W01', '제1물류센터'),
	('W02', '제2물류센터');

INSERT INTO CS_BU (BU_CD, BU_NM, CUST_CD) VALUES
	('B01', '패션사업부', 'K01'),
	('B02', '뷰티사업부', 'K01'),
	('B03', '리빙사업부', 'K02');

-- admin/admin1234, single/single1234, noprog/noprog1234, chgpwd/chgpwd1234, readonly/readonly1234
INSERT INTO CS_USER (USER_ID, USER_NM, USER_PWD, USER_EMAIL, CENTER_CD, BU_CD, CHANGE_PWD_YN, PWD_LAST_DATE) VALUES
	('admin', '관리자', 'ENC(ac9689e2272427085e35b9d3e3e8bed88cb3434828b43b86fc0596cad4c6e270)', 'admin@example.com', 'W01', 'B01', 'N', CURRENT_DATE),
	('single', '단일검수자', 'ENC(78b01a5f93f08860ddbd833df2454f0641a1ab5d2e786fb489e78762a1150066)', 'single@example.com', 'W01', 'B01', 'N', CURRENT_DATE),
	('noprog', '권한없음', 'ENC(4daaa7b8ddd39ceb3f3c60a21d06863785c4cb8de8d8ecd6ab6e73f8195d4db0)', 'noprog@example.com', 'W01', 'B01', 'N', CURRENT_DATE),
	('chgpwd', '비번변경', 'ENC(c8e5d653b0307e26c178ac1419db6a71074cfdc56f928d5a08656f4cda214d98)', 'chgpwd@example.com', 'W01', 'B01', 'Y', DATEADD(DAY, -100, CURRENT_DATE)),
	('readonly', '조회전용', 'ENC(2c9637210b24ca1f15b7c516b9109ca27d4893bdfaae9c678fbc25ec8d76c57f)', 'readonly@example.com', 'W01', 'B01', 'N', CURRENT_DATE);

INSERT INTO CS_USER_PWD_HIST (USER_ID, USER_PWD) SELECT USER_ID, USER_PWD FROM CS_USER;

INSERT INTO CS_PWD_BAN_WORD (BAN_WORD) VALUES ('password'), ('qwerty'), ('oblafen');

INSERT INTO CS_USER_CENTER (USER_ID, CENTER_CD) VALUES
	('admin', 'W01'), ('admin', 'W02'),
	('single', 'W01'), ('noprog', 'W01'), ('chgpwd', 'W01'), ('readonly', 'W01');

INSERT INTO CS_USER_BU (USER_ID, BU_CD) VALUES
	('admin', 'B01'), ('admin', 'B02'), ('admin', 'B03'),
	('single', 'B01'), ('noprog', 'B01'), ('chgpwd', 'B01'), ('readonly', 'B01'), ('readonly', 'B02');

INSERT INTO CS_PROGRAM (PROGRAM_ID, PROGRAM_NM, MENU_GRP, MENU_ID, SORT_SEQ) VALUES
	('SCAN_LOB03010E0', '출고검수(B2B)', 'LO', 'LO0301B', 1),
	('SCAN_LOF03010E0', '출고검수(B2C 합포장)', 'LO', 'LO0301F', 2),
	('SCAN_LOM03010E0', '출고검수(B2C)', 'LO', 'LO0301M', 3);

INSERT INTO CS_USER_PROGRAM (USER_ID, PROGRAM_ID) VALUES
	('admin', 'SCAN_LOB03010E0'), ('admin', 'SCAN_LOF03010E0'), ('admin', 'SCAN_LOM03010E0'),
	('single', 'SCAN_LOB03010E0'),
	('chgpwd', 'SCAN_LOB03010E0'), ('chgpwd', 'SCAN_LOF03010E0'), ('chgpwd', 'SCAN_LOM03010E0');

INSERT INTO CS_USER_PROGRAM (USER_ID, PROGRAM_ID, EXE_LEVEL1, EXE_LEVEL2, EXE_LEVEL3, EXE_LEVEL4) VALUES
	('readonly', 'SCAN_LOB03010E0', 'N', 'N', 'N', 'N'),
	('readonly', 'SCAN_LOF03010E0', 'N', 'N', 'N', 'N'),
	('readonly', 'SCAN_LOM03010E0', 'N', 'N', 'N', 'N');

-- Password rules (ChangeUserPwdPopup): -1 turns a rule off.
-- CS111 minimum length, CS112 kinds of characters (letters, digits, specials) needed,
-- CS113 run of ascending characters (abc, 123) refused from this length, CS114 run of one
-- repeated character (aaa, 111) refused from this length, CS115 number of previous passwords
-- that can't be used again, CS116 user id and banned words (CS_PWD_BAN_WORD) refused.
INSERT INTO CS_POLICY (CENTER_CD, BU_CD, POLICY_CD, POLICY_VAL, POLICY_NM) VALUES
	('*', '*', 'CS111', '8', '비밀번호 최소길이'),
	('*', '*', 'CS112', '2', '비밀번호 문자조합'),
	('*', '*', 'CS113', '3', '비밀번호 연속문자'),
	('*', '*', 'CS114', '3', '비밀번호 반복문자'),
	('*', '*', 'CS115', '2', '비밀번호 재사용'),
	('*', '*', 'CS116', 'Y', '비밀번호 기타');

-- Outbound inspection policies, the same for every center and BU unless a more specific row
-- (CENTER_CD and/or BU_CD set) is added.
INSERT INTO CS_POLICY (CENTER_CD, BU_CD, POLICY_CD, POLICY_VAL, POLICY_NM) VALUES
	('*', '*', 'LO420', 'Y', '수량 직접입력 허용'),
	('*', '*', 'LO450', '1', '송장 출력구분'),
	('*', '*', 'LO460', 'Y', '거래명세서 출력'),
	('*', '*', 'LO470', '2', '박스/케이스 바코드 입수 적용'),
	('*', '*', 'LO620', '1', 'TDAS 라벨 처리(B2B)'),
	('*', '*', 'LO621', '1', 'TDAS 라벨 처리(B2C)'),
	('*', '*', 'LO630', 'Y', '자동 출력');

INSERT INTO CM_CARRIER (CARRIER_CD, CARRIER_NM, CARRIER_DIV, USE_YN) VALUES
	('CJ01', 'CJ대한통운', '2', 'Y'),
	('EP01', '우체국택배', '2', 'Y'),
	('OWN01', '자차배송', '1', 'Y'),
	('EMS01', 'EMS해외특송', '3', 'Y'),
	('OLD01', '구택배사', '2', 'N');

INSERT INTO CM_WBBASE (CARRIER_CD, CUST_CD, HDC_DIV, ATTR05_CD) VALUES
	('CJ01', '*', 'C1', '2'),
	('EP01', '*', 'B1', '2'),
	('EMS01', '*', 'E1', '3');

-- Report definitions per program and BU ('*' = any BU). The query ids are kept in
-- queries/REPORT.sql (added with the outbound-slip data).
INSERT INTO CS_PROGRAM_REPORT (PROGRAM_ID, BU_CD, REPORT_CD, REPORT_DOC_URL, REPORT_TITLE_NM, REPORT_QUERY_ID) VALUES
	('SCAN_LOB03010E0', '*', 'LABEL_LOB02', '/LO/LABEL_LOB02.rpt', '출고박스라벨', 'REPORT.LABEL_LOB02'),
	('SCAN_LOB03010E0', '*', 'LABEL_LOB04', '/LO/LABEL_LOB04.rpt', '택배송장(우체국)', 'REPORT.LABEL_LOB04'),
	('SCAN_LOB03010E0', '*', 'LABEL_LOB06', '/LO/LABEL_LOB06.rpt', '택배송장(CJ대한통운)', 'REPORT.LABEL_LOB06'),
	('SCAN_LOB03010E0', '*', 'SPEC_LOM01', '/LO/SPEC_LOM01.rpt', '출고거래명세서', 'REPORT.SPEC_LOM01'),
	('SCAN_LOF03010E0', '*', 'LABEL_LOF04', '/LO/LABEL_LOF04.rpt', '택배송장(우체국)', 'REPORT.LABEL_LOF04'),
	('SCAN_LOF03010E0', '*', 'LABEL_LOF06', '/LO/LABEL_LOF06.rpt', '택배송장(CJ대한통운)', 'REPORT.LABEL_LOF06'),
	('SCAN_LOF03010E0', '*', 'SPEC_LOM01', '/LO/SPEC_LOM01.rpt', '출고거래명세서', 'REPORT.SPEC_LOM01'),
	('SCAN_LOM03010E0', '*', 'LABEL_LOM04', '/LO/LABEL_LOM04.rpt', '택배송장(우체국)', 'REPORT.LABEL_LOM04'),
	('SCAN_LOM03010E0', '*', 'LABEL_LOM06', '/LO/LABEL_LOM06.rpt', '택배송장(CJ대한통운)', 'REPORT.LABEL_LOM06'),
	('SCAN_LOM03010E0', '*', 'SPEC_LOM01', '/LO/SPEC_LOM01.rpt', '출고거래명세서', 'REPORT.SPEC_LOM01');

-- The CCTV recorder stand-in (CctvListener); SERVER_PORT is set to the listener's port at start.
INSERT INTO CS_SPEC_CCTV (CENTER_CD, SERVER_IP, SERVER_PORT, FORMAT_HEAD, FORMAT_BODY, FORMAT_WB_NO, FORMAT_SHIPPER_NM,
		FORMAT_ITEM_BAR_CD, IF_YN, MULTIPLE_WRITE_YN) VALUES
	('*', '127.0.0.1', 0, 'WB|{WB_NO}|{SHIPPER_NM}' || CHAR(13) || CHAR(10),
		'BC|{WB_NO}|{SHIPPER_NM}|{ITEM_BAR_CD}' || CHAR(13) || CHAR(10), '{WB_NO}', '{SHIPPER_NM}', '{ITEM_BAR_CD}', 'Y', 'N');
