-- Small replacement for the real server (which can't be had): the SCAN_COMMON_LO query ids.
-- One block per id, headed by a line "-- <QUERY_ID>"; :NAME is a parameter (a missing one is NULL).
-- getData.do answers the first row; each query here answers one row, O_MSG 'OK' or the refusal.

-- SCAN_COMMON.GET_WB_INFO
-- A waybill number -> its slip's barcode "OP<CENTER>-<BU>-<yyyymmdd>-<NO>", within the center and
-- the inout group (D1 B2B, DF/DM B2C). A number that is no waybill answers OK with no barcode, so
-- the screen takes the scan as an item.
SELECT CASE WHEN COUNT(O.OUTBOUND_NO) = 0 THEN 'OK'
		WHEN MAX(O.CENTER_CD) <> :P_CENTER_CD THEN '현재 센터의 송장번호가 아닙니다. [' || :P_WB_NO || ']'
		WHEN MAX(O.INOUT_GRP) <> :P_INOUT_GRP THEN '현재 프로그램에서 검수할 수 없는 송장번호입니다. [' || :P_WB_NO || ']'
		ELSE 'OK' END AS O_MSG,
	MAX('OP' || O.CENTER_CD || '-' || O.BU_CD || '-' || FORMATDATETIME(O.OUTBOUND_DATE, 'yyyyMMdd') || '-' || O.OUTBOUND_NO) AS O_ORDER_BAR_CD,
	MAX(O.CENTER_CD) AS O_CENTER_CD, MAX(O.BU_CD) AS O_BU_CD, MAX(O.OUTBOUND_DATE) AS O_OUTBOUND_DATE,
	MAX(O.OUTBOUND_NO) AS O_OUTBOUND_NO, MAX(W.BOX_NO) AS O_BOX_NO
FROM LO_WAYBILL W
JOIN LO_OUTBOUND_V O ON O.CENTER_CD = W.CENTER_CD AND O.BU_CD = W.BU_CD AND O.OUTBOUND_DATE = W.OUTBOUND_DATE
	AND O.OUTBOUND_NO = W.OUTBOUND_NO
WHERE W.WB_NO = :P_WB_NO

-- SCAN_COMMON.GET_ITEM_INFO
-- A barcode (item code, item/case/box barcode or an extra barcode) -> the item, an item of the
-- slip first. O_ITEM_BAR_CD is the scanned barcode when it is an extra one.
SELECT CASE WHEN COUNT(*) = 0 THEN '등록되지 않은 상품바코드입니다. [' || :P_ITEM_BAR_CD || ']' ELSE 'OK' END AS O_MSG,
	MAX(BRAND_CD) AS O_BRAND_CD, MAX(ITEM_CD) AS O_ITEM_CD, MAX(ITEM_NM) AS O_ITEM_NM, MAX(O_ITEM_BAR_CD) AS O_ITEM_BAR_CD,
	MAX(CASE_BAR_CD) AS O_CASE_BAR_CD, MAX(BOX_BAR_CD) AS O_BOX_BAR_CD
FROM (
	SELECT I.BRAND_CD, I.ITEM_CD, I.ITEM_NM, CASE WHEN X.BAR_CD IS NOT NULL THEN X.BAR_CD ELSE I.ITEM_BAR_CD END AS O_ITEM_BAR_CD,
		I.CASE_BAR_CD, I.BOX_BAR_CD
	FROM CM_ITEM I
	LEFT JOIN CM_ITEM_BARCODE X ON X.BRAND_CD = I.BRAND_CD AND X.ITEM_CD = I.ITEM_CD AND X.BAR_CD = :P_ITEM_BAR_CD
	WHERE :P_ITEM_BAR_CD IN (I.ITEM_CD, I.ITEM_BAR_CD, I.CASE_BAR_CD, I.BOX_BAR_CD) OR X.BAR_CD IS NOT NULL
	ORDER BY CASE WHEN EXISTS (SELECT 1 FROM LO_OUTBOUND_LINE L WHERE L.CENTER_CD = :P_CENTER_CD AND L.BU_CD = :P_BU_CD
			AND L.OUTBOUND_DATE = CAST(:P_OUTBOUND_DATE AS DATE) AND L.OUTBOUND_NO = :P_OUTBOUND_NO
			AND L.BRAND_CD = I.BRAND_CD AND L.ITEM_CD = I.ITEM_CD) THEN 0 ELSE 1 END, I.BRAND_CD, I.ITEM_CD
	FETCH FIRST 1 ROW ONLY
) T

-- SCAN_COMMON.ITEM_SERIAL_CHECK
-- A new serial of a serial-managed item of the slip, not yet in any box of any slip.
SELECT CASE WHEN COALESCE(:P_ITEM_SERIAL, '') = '' THEN '시리얼번호를 입력하십시오.'
		WHEN NOT EXISTS (SELECT 1 FROM LO_OUTBOUND_LINE L JOIN CM_ITEM I ON I.BRAND_CD = L.BRAND_CD AND I.ITEM_CD = L.ITEM_CD
			WHERE L.CENTER_CD = :P_CENTER_CD AND L.BU_CD = :P_BU_CD AND L.OUTBOUND_DATE = CAST(:P_OUTBOUND_DATE AS DATE)
			AND L.OUTBOUND_NO = :P_OUTBOUND_NO AND L.BRAND_CD = :P_BRAND_CD AND L.ITEM_CD = :P_ITEM_CD AND I.SERIAL_DIV = '1')
			THEN '시리얼관리 대상 상품이 아닙니다. [' || COALESCE(:P_ITEM_CD, '') || ']'
		WHEN EXISTS (SELECT 1 FROM LO_BOX_SERIAL S WHERE S.BRAND_CD = :P_BRAND_CD AND S.ITEM_CD = :P_ITEM_CD
			AND S.ITEM_SERIAL = :P_ITEM_SERIAL)
			THEN '이미 출고검수된 시리얼번호입니다. [' || :P_ITEM_SERIAL || ']'
		ELSE 'OK' END AS O_MSG
