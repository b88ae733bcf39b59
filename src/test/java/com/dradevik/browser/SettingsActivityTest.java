/*
 * Checks that each settings control writes its preference at once and that MainActivity applies
 * those preferences when it resumes. It also checks that picking a theme recreates the settings
 * screen with the choice kept.
 */
package com.dradevik.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void controlsWritePrefsAndBrowserAppliesThem() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity is paused while settings change, as it is when the settings screen covers
        // it, so its resume is what makes it reapply them.
        main.pause();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SeekBar) s.findViewById(R.id.seekFont)).setProgress(40);
        ((RadioButton) s.findViewById(R.id.radioDuck)).setChecked(true);
        ((EditText) s.findViewById(R.id.editHome)).setText(" home.org ");
        ((Switch) s.findViewById(R.id.switchDesktop)).setChecked(true);
        ((Switch) s.findViewById(R.id.switchImages)).setChecked(true);
        // A seek bar progress of 40 is stored as a 120 percent text zoom, the radio picks engine
        // 1, and the homepage is stored trimmed.
        assertEquals(120, Prefs.fontScale(s));
        assertEquals(1, Prefs.searchEngine(s));
        assertEquals("home.org", Prefs.homepage(s));
        assertTrue(Prefs.desktop(s) && Prefs.blockImages(s));

        main.resume();
        WebView w = (WebView) ((FrameLayout) main.get().findViewById(R.id.webContainer)).getChildAt(0);
        assertEquals(120, w.getSettings().getTextZoom());
        assertTrue(w.getSettings().getBlockNetworkImage());
        main.get().findViewById(R.id.btnHome).performClick();
        assertEquals("https://home.org", shadowOf(w).getLastLoadedUrl());
        EditText bar = main.get().findViewById(R.id.urlBar);
        bar.setText("a b");
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The search now goes to the engine chosen in settings.
        assertEquals("https://duckduckgo.com/?q=a+b", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void themePickRecreates() {
        var ctl = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity first = ctl.get();
        ((RadioButton) first.findViewById(R.id.radioDark)).setChecked(true);
        // Idling the main looper lets the queued recreation run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Prefs.theme(first));
        assertTrue(ctl.get() != first);
        // The new instance reads theme 2 back and checks the dark radio.
        assertTrue(((RadioButton) ctl.get().findViewById(R.id.radioDark)).isChecked());
    }
}
