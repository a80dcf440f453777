/*
 * Holds app-wide constants: the HTTP port put into the local User profile, preference file names
 * paired with their keys, send and receive direction tags, and file category names.
 */
package com.qihoo360.feichuan.env;

public class AppEnv {
	/**
	 * Not final; UserCenter.initUser copies it as a string into the profile, so a change must come
	 * before that call to show up there.
	 */
	public static int HTTP_PORT = 8080;

	public static final String PREFS_GUIDE_KEY = "show";
	public static final String PREFS_GUIDE = "showAppGuide.xml";

	public static final String PREFS_SHOW_HISTORY_KEY = "show";
	public static final String PREFS_SHOW_HISTORY = "show_recv_view.xml";
	
	public static final String PREFS_SHOW_DEL_DIALOG_KEY = "show";
	public static final String PREFS_SHOW_DEL_DIALOG = "show_del_dialog.xml";
	
	public static final String PREFS_SHOW_SHORTCUT_DIALOG_KEY = "shortcut";
	public static final String PREFS_SHOW_SHORTCUT_DIALOG = "show_shortcut_dialog.xml";
	
	public static final String PREFS_5GAP_DIALOG_KEY = "show";
	public static final String PREFS_5GAP_DIALOG = "show_create5g_dialog.xml";
	
	public static boolean bAppdebug = false;

	public static final String SEND = "send";
	public static final String RECV = "recv";

	public static final String ALBUM = "ALBUM";
	public static final String IMAGE = "IMAGE";
	public static final String VIDEO = "VIDEO";
	public static final String MUSIC = "MUSIC";
	public static final String APP = "APP";
	public static final String OTHER = "OTHER";
	public static final String DIR_ALBUM = "DIR_ALBUM";

	public static final String Pictures = "Pictures";
}
