package com.solmevo.open;

/**
 * Stand-in for the integrating game's settings class, which the game supplies. Each field holds
 * the default that its readers already use; a test may set one and put it back.
 */
public class GlobalSettings {
    public static boolean USE_BWBX = false;
    public static boolean AUTO_CHECK_NEWVER_ONSTART = true;
    public static boolean TWLOAD_API_CONTROL = false;
    public static boolean ENABLE_CRASH_REPORT = true;
    public static boolean USE_REGENG = true;
    public static int SELECTED_AREA = 0;
    public static int USE_HTTP_OR_HTTPS = 0;
}
