package stubs;

/**
 * Small replacement for the real server (which can't be had): the batch (TOTAL mode), shortage and
 * order-cancel procedures of the SCAN_LOF03010E0 and SCAN_LOM03010E0 screens.
 */
public class LoBatchProcedures {
}
