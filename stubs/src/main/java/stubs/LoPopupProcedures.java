package stubs;

/**
 * Small replacement for the real server (which can't be had): the box-management popups'
 * procedures (box save, delete and merge) of the three inspection screens.
 */
public class LoPopupProcedures {
}
