/*
 * Constants for the window title, default and minimum window size, and default font name and size;
 * static helpers such as getPathName come from OblafenAppSupport.
 */
package oblafen.framework.support;

public class OblafenApp extends OblafenAppSupport {	

	public static final String APP_TITLE        = "oblaFen WMS";
	public static final int    APP_DEF_WIDTH    = 1280;
	public static final int    APP_DEF_HEIGHT   = 720;
	public static final int    APP_MIN_WIDTH    = 1000;
	public static final int    APP_MIN_HEIGHT   = 680;
	public static final String APP_DEF_FONT     = "D2Coding";
	public static final int    APP_DEF_FONT_SIZE= 12;
	
}
