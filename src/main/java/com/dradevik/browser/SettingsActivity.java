/*
 * Builds the settings screen by loading each stored preference into its widget and then attaching
 * a listener that writes every change straight back through Prefs, with no separate save step.
 * Theme, search engine and homepage map widget state to small integer codes or trimmed text. The
 * font slider stores a percentage offset from its progress value. A theme change re-creates the
 * activity when the resolved theme resource differs from the one this instance was created with.
 */
package com.dradevik.browser;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/** General settings: theme, font size, search engine, homepage,
 *  desktop mode, image blocking. */
public class SettingsActivity extends Activity {

    /**
     * The theme resource this instance was built with; it is compared against the new one after a
     * theme pick, to decide whether re-creating is needed.
     */
    private int appliedTheme;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        appliedTheme = Prefs.themeRes(this);
        // setTheme runs before setContentView so the inflated layout picks up the theme's
        // attributes.
        setTheme(appliedTheme);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // ---- theme ----------------------------------------------------
        // 0 = system, 1 = light, 2 = dark
        RadioGroup theme = findViewById(R.id.radioTheme);
        int saved = Prefs.theme(this);
        // Any stored value other than 1 or 2 falls back to the system option.
        if (saved == 1) theme.check(R.id.radioLight);
        else if (saved == 2) theme.check(R.id.radioDark);
        else theme.check(R.id.radioSystem);
        theme.setOnCheckedChangeListener((g, id) -> {
            int val = id == R.id.radioLight ? 1
                    : id == R.id.radioDark ? 2 : 0;
            Prefs.setTheme(this, val);
            // Re-theme this screen immediately.
            if (Prefs.themeRes(this) != appliedTheme) recreate();
        });

        // ---- font scale ----------------------------------------------
        SeekBar seek = findViewById(R.id.seekFont);
        TextView preview = findViewById(R.id.fontPreview);
        // Slider progress is the font percentage minus 80, so progress 0 means 80% and progress 40
        // means 120%.
        seek.setProgress(Prefs.fontScale(this) - 80);
        // The preview scales a 16sp base, so a stored 120% shows text at 19.2sp.
        preview.setTextSize(16f * (Prefs.fontScale(this) / 100f));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // This also fires during the initial setProgress above, which saves the value that was
            // just loaded. Each drag step writes the preference immediately, with no wait for the
            // touch to end.
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                int pct = p + 80;
                Prefs.setFontScale(SettingsActivity.this, pct);
                preview.setTextSize(16f * (pct / 100f));
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });

        // ---- search engine -------------------------------------------
        // 0 = Google, 1 = DuckDuckGo, 2 = Bing
        RadioGroup eng = findViewById(R.id.radioEngine);
        int savedEng = Prefs.searchEngine(this);
        // As with the theme, any stored value other than 1 or 2 selects the first option.
        if (savedEng == 1) eng.check(R.id.radioDuck);
        else if (savedEng == 2) eng.check(R.id.radioBing);
        else eng.check(R.id.radioGoogle);
        eng.setOnCheckedChangeListener((g, id) -> {
            int val = id == R.id.radioDuck ? 1
                    : id == R.id.radioBing ? 2 : 0;
            Prefs.setSearchEngine(this, val);
        });

        // ---- homepage -------------------------------------------------
        EditText home = findViewById(R.id.editHome);
        home.setText(Prefs.homepage(this));
        home.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int c, int af) {}
            @Override public void onTextChanged(CharSequence s, int a, int bf, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Runs on every edit, so each keystroke stores the trimmed text; clearing the
                // field stores an empty homepage.
                Prefs.setHomepage(SettingsActivity.this, s.toString().trim());
            }
        });

        // ---- toggles ---------------------------------------------------
        Switch desktop = findViewById(R.id.switchDesktop);
        desktop.setChecked(Prefs.desktop(this));
        // Toggles write through immediately; nothing reads them back on this screen.
        desktop.setOnCheckedChangeListener((bt, on) -> Prefs.setDesktop(this, on));

        Switch images = findViewById(R.id.switchImages);
        images.setChecked(Prefs.blockImages(this));
        images.setOnCheckedChangeListener((bt, on) -> Prefs.setBlockImages(this, on));
    }
}
