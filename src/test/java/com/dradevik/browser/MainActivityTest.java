package com.dradevik.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final ActivityController<MainActivity> ctl =
            Robolectric.buildActivity(MainActivity.class).setup();
    private MainActivity a = ctl.get();

    /** The WebView of the tab on screen. */
    private WebView web() {
        FrameLayout box = a.findViewById(R.id.webContainer);
        for (int i = 0; i < box.getChildCount(); i++) {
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
        s.setCanGoBack(true);
        a.findViewById(R.id.btnBack).performClick();
        assertEquals(1, s.getGoBackInvocations());
        a.findViewById(R.id.btnHome).performClick();
        assertEquals("file:///android_asset/home.html", s.getLastLoadedUrl());
    }
}
