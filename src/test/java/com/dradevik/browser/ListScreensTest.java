/*
 * Drives the bookmarks, history and downloads screens from a real MainActivity. Data is created
 * through Store or the WebView's callbacks, and each screen is started from the intent its toolbar
 * button fires. Rows are then read, tapped and removed through the adapter. Each test builds a new
 * MainActivity, and the row counts assume storage starts empty.
 */
package com.dradevik.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** Starts the screen from its toolbar button in MainActivity. */
    private ListView open(int button) throws Exception {
        main.findViewById(button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        ListView list = screen.findViewById(R.id.list);
        // Measuring and laying out gives the list a 1000 by 2000 area before its items are
        // clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private String title(ListView list, int pos) {
        return ((RowAdapter.Row) list.getAdapter().getItem(pos)).title;
    }

    private void tapAction(ListView list, int pos) {
        // A fresh row view is built with no recycled view. Clicking its action runs act() and then
        // refresh(), so the adapter count reflects the removal.
        list.getAdapter().getView(pos, null, list).findViewById(R.id.rowAction).performClick();
    }

    private String opened(ListView list, int pos) {
        list.performItemClick(null, pos, pos);
        // browse() starts MainActivity with a VIEW intent, so the row's url comes back as that
        // intent's data.
        return shadowOf((Activity) list.getContext()).getNextStartedActivity().getDataString();
    }

    @Test
    public void bookmarks() throws Exception {
        Store.toggleBookmark(main, "A", "https://a.org/");
        Store.toggleBookmark(main, "B", "https://b.org/");
        ListView list = open(R.id.btnBookmarks);
        // B was added last, and bookmarks are listed newest first.
        assertEquals("B", title(list, 0));
        assertEquals("https://b.org/", opened(list, 0));
        tapAction(list, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, Store.bookmarks(main).size());
    }

    @Test
    public void history() throws Exception {
        WebView w = (WebView) ((FrameLayout) main.findViewById(R.id.webContainer)).getChildAt(0);
        // Finishing two pages records both in history, with the later one first.
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://a.org/");
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://b.org/");
        ListView list = open(R.id.btnHistory);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("https://b.org/", opened(list, 0));
        tapAction(list, 0);
        assertEquals("https://a.org/", Store.history(main).get(0).url);
        ((Activity) list.getContext()).findViewById(R.id.btnClear).performClick();
        assertEquals(0, Store.history(main).size());
        assertEquals(View.VISIBLE, ((Activity) list.getContext()).findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void downloads() throws Exception {
        WebView w = (WebView) ((FrameLayout) main.findViewById(R.id.webContainer)).getChildAt(0);
        // The arguments are the url, the user agent, no content disposition, the mime type and a
        // length of 10.
        shadowOf(w).getDownloadListener().onDownloadStart(
                "https://a.org/file.pdf", "UA", null, "application/pdf", 10);
        assertEquals(main.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
        ListView list = open(R.id.btnDownloads);
        assertEquals(1, list.getAdapter().getCount());
        // The row title read from the manager's record is the last part of the url.
        assertEquals("file.pdf", title(list, 0));
    }
}
