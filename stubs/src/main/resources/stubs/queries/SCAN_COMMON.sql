-- Small replacement for the real server (which can't be had): the SCAN_COMMON query ids.
-- One block per id, headed by a line "-- <QUERY_ID>"; :NAME is a parameter (a missing one is NULL).

-- SCAN_COMMON.GET_SPEC_CCTV
-- CctvManager.init sends no parameters: the '*' row (or the center's row first when asked).
SELECT SERVER_IP, SERVER_PORT, FORMAT_HEAD, FORMAT_BODY, FORMAT_WB_NO, FORMAT_SHIPPER_NM, FORMAT_ITEM_BAR_CD,
	IF_YN, MULTIPLE_WRITE_YN
FROM CS_SPEC_CCTV
WHERE CENTER_CD = '*' OR CENTER_CD = :P_CENTER_CD
ORDER BY CASE WHEN CENTER_CD = '*' THEN 1 ELSE 0 END
