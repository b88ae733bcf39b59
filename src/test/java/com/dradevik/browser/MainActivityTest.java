/*
 * Exercises MainActivity under Robolectric by playing user input and the WebView's engine
 * callbacks. Each test then checks what the shadow WebView last loaded, the url bar, the tab strip
 * and stored data. The helpers find the visible tab's WebView, simulate a finished page, type into
 * the url bar, pick overflow items and call the page bridge by reflection. Page callbacks alone do
 * not change getLastLoadedUrl, which keeps showing the last real load request.
 */
package com.dradevik.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ActivityController<MainActivity> ctl =
            Robolectric.buildActivity(MainActivity.class).setup();
    private MainActivity a = ctl.get();

    /** The WebView of the tab on screen. */
    private WebView web() {
        FrameLayout box = a.findViewById(R.id.webContainer);
        for (int i = 0; i < box.getChildCount(); i++) {
            // Tabs share one container and only the current tab is visible, so the first visible
            // child is the tab on screen. Null means no tab is visible.
            if (box.getChildAt(i).getVisibility() == View.VISIBLE) return (WebView) box.getChildAt(i);
        }
        return null;
    }

    /** Plays the engine's callbacks for a page that loaded in the current tab. */
    private void pageLoaded(String url) {
        WebView w = web();
        shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
    }

    private String typed(String text) {
        EditText bar = a.findViewById(R.id.urlBar);
        bar.setText(text);
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        return shadowOf(web()).getLastLoadedUrl();
    }

    @Test
    public void browse() {
        assertEquals("file:///android_asset/home.html", shadowOf(web()).getLastLoadedUrl());
        assertEquals("https://example.org", typed("example.org"));
        assertEquals("https://www.google.com/search?q=two+words", typed("two words"));
        assertEquals("http://x.org/a", typed("http://x.org/a"));
        pageLoaded("http://x.org/a");
        assertEquals("http://x.org/a", ((TextView) a.findViewById(R.id.urlBar)).getText().toString());

        ShadowWebView s = shadowOf(web());
        // The two pushed entries give the shadow history to move through, so the back and forward
        // buttons each reach the WebView once.
        s.pushEntryToHistory("http://x.org/a");
        s.pushEntryToHistory("http://x.org/b");
        a.findViewById(R.id.btnBack).performClick();
        assertEquals(1, s.getGoBackInvocations());
        a.findViewById(R.id.btnForward).performClick();
        assertEquals(1, s.getGoForwardInvocations());
        a.findViewById(R.id.btnHome).performClick();
        assertEquals("file:///android_asset/home.html", s.getLastLoadedUrl());
    }

    /** Opens the overflow menu and picks the item with this id. */
    private void menu(int id) {
        a.findViewById(R.id.btnMore).performClick();
        android.widget.PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().findItem(id));
    }

    private int tabCount() { return ((LinearLayout) a.findViewById(R.id.tabStrip)).getChildCount(); }

    @Test
    public void tabs() {
        typed("one.org");
        pageLoaded("https://one.org/");
        a.findViewById(R.id.btnNewTab).performClick();
        assertEquals(2, tabCount());
        // A new tab opens on the built-in start page because no homepage is set.
        assertEquals("file:///android_asset/home.html", shadowOf(web()).getLastLoadedUrl());

        menu(5);
        // After item 5 a third tab exists and the incognito bar shows. That tab's finished page is
        // not stored, so history still holds only the first tab's page.
        assertEquals(3, tabCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.incognitoBar).getVisibility());
        pageLoaded("https://secret.org/");
        assertEquals(1, Store.history(a).size());

        LinearLayout strip = a.findViewById(R.id.tabStrip);
        strip.getChildAt(0).performClick();
        assertEquals("https://one.org/", ((TextView) a.findViewById(R.id.urlBar)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.incognitoBar).getVisibility());

        strip.getChildAt(0).findViewById(R.id.chipClose).performClick();
        assertEquals(2, tabCount());
        // After the close, the tab on screen is one that last loaded the start page.
        assertEquals("file:///android_asset/home.html", shadowOf(web()).getLastLoadedUrl());
        menu(10);
        menu(10);
        // Picking item 10 twice leaves exactly one tab.
        assertEquals(1, tabCount());
    }

    @Test
    public void menuTogglesBookmarkDesktopAndImages() {
        pageLoaded("https://site.org/");
        menu(3);
        assertTrue(Store.isBookmarked(a, "https://site.org/"));
        menu(3);
        assertFalse(Store.isBookmarked(a, "https://site.org/"));

        menu(6);
        assertTrue(Prefs.desktop(a));
        // With the desktop setting on, the user agent carries an X11 marker.
        assertTrue(web().getSettings().getUserAgentString().contains("X11"));
        menu(7);
        assertTrue(web().getSettings().getBlockNetworkImage());
    }

    @Test
    public void linkFromAnotherApp() {
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.org/")));
        assertEquals("https://link.org/", shadowOf(web()).getLastLoadedUrl());
    }

    private Object bridge(String name, Object... args) throws Exception {
        // The bridge is registered under the name Majra. The first public method with the given
        // name is invoked, and setAccessible allows the call when the class itself is not public.
        Object b = shadowOf(web()).getJavascriptInterface("Majra");
        for (Method m : b.getClass().getMethods()) {
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(b, args); }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void homePageBridge() throws Exception {
        Store.toggleBookmark(a, "Site", "https://site.org/");
        pageLoaded("https://evil.org/");
        bridge("search", "x");
        bridge("open", "y.org");
        assertEquals("[]", bridge("quickLinks"));
        // While a web page is current, search and open load nothing and quickLinks gives an empty
        // JSON array. The last load is still the start page.
        assertEquals("file:///android_asset/home.html", shadowOf(web()).getLastLoadedUrl());

        pageLoaded("file:///android_asset/home.html");
        // On the start page, quickLinks returns the bookmarks as JSON with slashes escaped. Search
        // and open then load their targets just as the url bar would.
        assertEquals("[{\"title\":\"Site\",\"url\":\"https:\\/\\/site.org\\/\"}]", bridge("quickLinks"));
        bridge("search", "a b");
        assertEquals("https://www.google.com/search?q=a+b", shadowOf(web()).getLastLoadedUrl());
        bridge("open", "y.org");
        assertEquals("https://y.org", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void themeChangeKeepsTabs() {
        pageLoaded("https://one.org/");
        a.findViewById(R.id.btnNewTab).performClick();
        ((LinearLayout) a.findViewById(R.id.tabStrip)).getChildAt(0).performClick();
        Prefs.setTheme(a, 2);
        ctl.pause().resume();
        // Idling the main looper runs the recreation that the theme change triggered on resume;
        // after it, the controller holds a new activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        MainActivity old = a;
        a = ctl.get();
        assertTrue(a != old);
        assertTrue(Prefs.isDark(a));
        assertEquals(2, tabCount());
        // Both tabs survive, and the restored current tab reloads its page.
        assertEquals("https://one.org/", shadowOf(web()).getLastLoadedUrl());
    }
}
