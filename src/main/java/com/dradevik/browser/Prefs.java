/*
 * The user's settings, kept in their own private SharedPreferences file. Theme and search engine
 * are small integer codes (see SettingsActivity); font scale is a percentage; an empty homepage
 * means the built-in start page.
 */
package com.dradevik.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.net.URLEncoder;

/** Settings read by the browser and written by SettingsActivity. */
public final class Prefs {

    private static final String[] SEARCH = {
            "https://www.google.com/search?q=",
            "https://duckduckgo.com/?q=",
            "https://www.bing.com/search?q="};

    private Prefs() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("majra_prefs", Context.MODE_PRIVATE);
    }

    /** 0 = system, 1 = light, 2 = dark. */
    public static int theme(Context c) { return sp(c).getInt("theme", 0); }
    public static void setTheme(Context c, int v) { sp(c).edit().putInt("theme", v).apply(); }

    /** The theme resource for the chosen theme; "system" follows the device's night mode. */
    public static int themeRes(Context c) {
        int t = theme(c);
        boolean dark = t == 2 || (t != 1 && (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        return dark ? R.style.Theme_Majra_Dark : R.style.Theme_Majra_Light;
    }

    public static boolean isDark(Context c) { return themeRes(c) == R.style.Theme_Majra_Dark; }

    /** Text zoom in percent. */
    public static int fontScale(Context c) { return sp(c).getInt("font", 100); }
    public static void setFontScale(Context c, int v) { sp(c).edit().putInt("font", v).apply(); }

    /** 0 = Google, 1 = DuckDuckGo, 2 = Bing. */
    public static int searchEngine(Context c) { return sp(c).getInt("engine", 0); }
    public static void setSearchEngine(Context c, int v) { sp(c).edit().putInt("engine", v).apply(); }

    public static String searchUrl(Context c, String query) {
        int e = searchEngine(c);
        try {
            return SEARCH[e >= 0 && e < SEARCH.length ? e : 0] + URLEncoder.encode(query, "UTF-8");
        } catch (java.io.UnsupportedEncodingException never) { throw new AssertionError(never); }
    }

    public static String homepage(Context c) { return sp(c).getString("home", ""); }
    public static void setHomepage(Context c, String v) { sp(c).edit().putString("home", v).apply(); }

    public static boolean desktop(Context c) { return sp(c).getBoolean("desktop", false); }
    public static void setDesktop(Context c, boolean v) { sp(c).edit().putBoolean("desktop", v).apply(); }

    public static boolean blockImages(Context c) { return sp(c).getBoolean("images", false); }
    public static void setBlockImages(Context c, boolean v) { sp(c).edit().putBoolean("images", v).apply(); }
}
