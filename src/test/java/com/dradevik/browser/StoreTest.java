/*
 * Checks Store's history, bookmark and download lists directly on the application context. The
 * counts assume storage starts empty in each test.
 */
package com.dradevik.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void historyCollapsesRepeatsCapsAndSkipsNonHttp() {
        Store.addHistory(c, "A", "https://a.org/");
        Store.addHistory(c, "A2", "https://a.org/");
        // A repeated url replaces the earlier entry and keeps the newer title.
        assertEquals(1, Store.history(c).size());
        assertEquals("A2", Store.history(c).get(0).title);
        Store.addHistory(c, "F", "file:///android_asset/home.html");
        Store.addHistory(c, "J", "javascript:x");
        // The file: and javascript: urls are not recorded.
        assertEquals(1, Store.history(c).size());
        for (int i = 0; i < 2001; i++) Store.addHistory(c, "", "https://x.org/" + i);
        // 2001 new urls on top of the one already kept make 2002 entries. The cap of 2000 drops
        // the oldest, and the newest, x.org/2000, comes first.
        assertEquals(2000, Store.history(c).size());
        assertEquals("https://x.org/2000", Store.history(c).get(0).url);
    }

    @Test
    public void nonHttpIsNeverBookmarked() {
        // toggleBookmark returns false for a url it refuses to store.
        assertFalse(Store.toggleBookmark(c, "H", "file:///android_asset/home.html"));
        assertEquals(0, Store.bookmarks(c).size());
    }

    @Test
    public void downloadsNewestFirst() {
        Store.addDownload(c, 7, "a", "https://a.org/a");
        Store.addDownload(c, 9, "b", "https://a.org/b");
        assertEquals(9, Store.downloadIds(c).get(0)[0]);
        assertEquals(7, Store.downloadIds(c).get(1)[0]);
    }
}
