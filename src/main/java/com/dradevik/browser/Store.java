/*
 * Persists three lists (history, bookmarks and downloads) as JSON array strings under separate
 * keys in one private SharedPreferences file. History and bookmarks share the Item type and the
 * load/save pair, which rewrite a whole list on each change, keeping the newest entry at index 0.
 * Downloads are kept as raw JSON with new entries appended, and downloadIds reverses them so the
 * newest comes first. Every method rereads the stored string, so no state is cached between calls.
 */
package com.dradevik.browser;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persistent bookmarks / history / downloads (JSON inside SharedPreferences). */
public final class Store {

    /**
     * History keeps at most 2000 entries; older ones are trimmed from the end.
     */
    private static final int HISTORY_CAP = 2000;

    private Store() {}

    public static final class Item {
        public String title;
        public String url;
        public long time;
        public Item(String t, String u, long tm) { title = t; url = u; time = tm; }
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("majra_store", Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives an empty list. On malformed JSON, items parsed before the error are
     * returned, and absent fields default to an empty string or 0.
     */
    private static List<Item> load(Context c, String key) {
        List<Item> out = new ArrayList<>();
        String raw = sp(c).getString(key, null);
        if (raw == null) return out;
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                out.add(new Item(o.optString("title", ""), o.optString("url", ""),
                        o.optLong("time", 0)));
            }
        } catch (Exception ignored) { /* corrupt store: keep what was read */ }
        return out;
    }

    /**
     * Null title or url is saved as an empty string. apply() writes asynchronously, but later
     * reads in the same process see the new value.
     */
    private static void save(Context c, String key, List<Item> items) {
        JSONArray a = new JSONArray();
        try {
            for (int i = 0; i < items.size(); i++) {
                Item it = items.get(i);
                JSONObject o = new JSONObject();
                o.put("title", it.title == null ? "" : it.title);
                o.put("url", it.url == null ? "" : it.url);
                o.put("time", it.time);
                a.put(o);
            }
        } catch (Exception ignored) {}
        sp(c).edit().putString(key, a.toString()).apply();
    }

    // ------------------------------------------------------------------ history

    private static boolean recordable(String url) {
        // The scheme checks come first, then anything not beginning with "http" is refused, so
        // both http and https URLs pass.
        if (url == null || url.length() == 0) return false;
        if (url.startsWith("file:") || url.startsWith("about:")
                || url.startsWith("javascript:") || url.startsWith("data:")) return false;
        return url.startsWith("http");
    }

    /** Record a page visit (no-op for non-http urls). */
    public static void addHistory(Context c, String title, String url) {
        if (!recordable(url)) return;
        List<Item> list = load(c, "history");
        long now = System.currentTimeMillis();
        // Collapse an immediate consecutive duplicate.
        if (!list.isEmpty() && list.get(0).url.equals(url)) {
            list.get(0).time = now;
            if (title != null && title.length() > 0) list.get(0).title = title;
        } else {
            list.add(0, new Item(title, url, now));
        }
        while (list.size() > HISTORY_CAP) list.remove(list.size() - 1);
        save(c, "history", list);
    }

    public static List<Item> history(Context c) { return load(c, "history"); }

    public static void clearHistory(Context c) { save(c, "history", new ArrayList<Item>()); }

    public static void removeHistory(Context c, String url) {
        List<Item> list = load(c, "history");
        // Walking backwards lets list.remove(i) drop every match without skipping the element that
        // shifts into slot i.
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).url.equals(url)) list.remove(i);
        save(c, "history", list);
    }

    // ---------------------------------------------------------------- bookmarks

    public static boolean isBookmarked(Context c, String url) {
        if (url == null) return false;
        List<Item> list = load(c, "bookmarks");
        for (int i = 0; i < list.size(); i++) if (url.equals(list.get(i).url)) return true;
        return false;
    }

    /** @return true if now bookmarked, false if removed. */
    public static boolean toggleBookmark(Context c, String title, String url) {
        // Unrecordable URLs return false, the same value as a removal, so a false result does not
        // prove that something was removed.
        if (!recordable(url)) return false;
        List<Item> list = load(c, "bookmarks");
        for (int i = 0; i < list.size(); i++) {
            // Only the first match is removed; a new bookmark goes to index 0, so the list stays
            // newest first.
            if (url.equals(list.get(i).url)) {
                list.remove(i);
                save(c, "bookmarks", list);
                return false;
            }
        }
        list.add(0, new Item(title, url, System.currentTimeMillis()));
        save(c, "bookmarks", list);
        return true;
    }

    public static List<Item> bookmarks(Context c) { return load(c, "bookmarks"); }

    public static void removeBookmark(Context c, String url) {
        List<Item> list = load(c, "bookmarks");
        // Removes every entry with this url, not only the first, and saves even when nothing
        // matched.
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).url.equals(url)) list.remove(i);
        save(c, "bookmarks", list);
    }

    // ----------------------------------------------------------------- downloads
    // Track enqueued download ids.

    public static void addDownload(Context c, long id, String name, String url) {
        // New downloads are appended at the end, in contrast to history and bookmarks, which
        // insert at index 0.
        JSONArray a = new JSONArray();
        try {
            String raw = sp(c).getString("downloads", null);
            if (raw != null) a = new JSONArray(raw);
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("name", name == null ? "" : name);
            o.put("url", url == null ? "" : url);
            o.put("time", System.currentTimeMillis());
            a.put(o);
        } catch (Exception ignored) {}
        sp(c).edit().putString("downloads", a.toString()).apply();
    }

    /** @return list of [id] longs, newest first. */
    public static List<long[]> downloadIds(Context c) {
        List<long[]> out = new ArrayList<>();
        try {
            String raw = sp(c).getString("downloads", null);
            if (raw == null) return out;
            JSONArray a = new JSONArray(raw);
            // Reading from the last element back gives newest first; an entry with no id yields -1
            // inside a one-element array.
            for (int i = a.length() - 1; i >= 0; i--) {
                JSONObject o = a.getJSONObject(i);
                out.add(new long[]{o.optLong("id", -1)});
            }
        } catch (Exception ignored) {}
        return out;
    }
}
