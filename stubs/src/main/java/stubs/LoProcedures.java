package stubs;

/**
 * Small replacement for the real server (which can't be had): the outbound inspection procedures
 * (call*.do) shared by the three inspection screens.
 */
public class LoProcedures {
}
