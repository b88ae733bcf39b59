/*
 * Runs a tabbed web browser screen in which each tab pairs a WebView inside webContainer with a
 * chip in tabStrip, and the tabs list plus the index current form the shared state that every
 * handler reads through currentTab. addTab builds a WebView through buildWebView, whose client
 * callbacks write each tab's url and title back and refresh the URL bar, progress bar, chip and
 * navigation buttons only when that tab is current. The URL bar, the popup menu and the home-page
 * bridge all end in loadUrl, normalize or openHome on the current tab. Tab URLs and incognito
 * flags are saved in onSaveInstanceState and replayed through addTab in onCreate when the activity
 * is recreated, for instance after onResume sees a theme change.
 */
package com.dradevik.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Bundled start page; normalize returns it for blank input, and displayUrl hides every asset
     * URL, so the URL bar is empty while this page is shown.
     */
    private static final String HOME_URL = "file:///android_asset/home.html";
    /**
     * Set as the user agent only while Prefs.desktop is on; applyPrefsToAllTabs passes null
     * otherwise, which makes WebView fall back to its default agent.
     */
    private static final String DESKTOP_UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    /**
     * One open tab: its WebView, the url and title last reported by that WebView's callbacks, the
     * incognito flag, and its chip views in the strip. url stays empty until onPageStarted first
     * fires.
     */
    private static class BrowserTab {
        WebView web;
        String title = "";
        String url = "";
        boolean incognito;
        View chip;
        TextView chipTitle;
    }

    /**
     * Order matches the chip order in tabStrip and the row order in the tabs panel; current
     * indexes into it and is -1 while no tab is selected.
     */
    private final List<BrowserTab> tabs = new ArrayList<>();
    private int current = -1;

    private FrameLayout webContainer;
    private FrameLayout tabsOverlay;
    private LinearLayout tabStrip;
    private LinearLayout tabsList;
    private EditText urlBar;
    private ProgressBar progress;
    private TextView incognitoBar;
    private HorizontalScrollView tabScroll;
    private ImageButton btnBack;
    private ImageButton btnForward;
    private ImageButton btnReload;

    /**
     * True while the URL bar has focus, so syncBar leaves typed text alone; appliedTheme is the
     * theme set in onCreate, compared in onResume.
     */
    private boolean userEditing;
    private int appliedTheme;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        appliedTheme = Prefs.themeRes(this);
        // The theme is applied before setContentView so the inflated layout resolves that theme's
        // attributes.
        setTheme(appliedTheme);
        setContentView(R.layout.activity_main);

        webContainer = findViewById(R.id.webContainer);
        tabsOverlay = findViewById(R.id.tabsOverlay);
        tabStrip = findViewById(R.id.tabStrip);
        tabsList = findViewById(R.id.tabsList);
        urlBar = findViewById(R.id.urlBar);
        progress = findViewById(R.id.progress);
        incognitoBar = findViewById(R.id.incognitoBar);
        tabScroll = findViewById(R.id.tabScroll);
        btnBack = findViewById(R.id.btnBack);
        btnForward = findViewById(R.id.btnForward);
        btnReload = findViewById(R.id.btnReload);

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BrowserTab t = currentTab();
                if (t != null && t.web.canGoBack()) t.web.goBack();
            }
        });
        btnForward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BrowserTab t = currentTab();
                if (t != null && t.web.canGoForward()) t.web.goForward();
            }
        });
        // Doubles as a stop button: below 100 percent progress it stops loading, a WebView with no
        // URL yet goes home, and otherwise the page reloads.
        btnReload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                BrowserTab t = currentTab();
                if (t == null) return;
                if (t.web.getProgress() < 100) t.web.stopLoading();
                else if (t.web.getUrl() == null) goHome();
                else t.web.reload();
            }
        });

        urlBar.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles both the keyboard's Go action and a hardware Enter; blank text loads
                // nothing, anything else passes through normalize, and returning true consumes the
                // event.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String t = urlBar.getText().toString();
                    if (t.trim().length() > 0) loadUrl(normalize(t));
                    // Clearing focus fires the focus listener below, which puts the current tab's
                    // URL back in the bar.
                    urlBar.clearFocus();
                    hideKeyboard();
                    return true;
                }
                return false;
            }
        });
        urlBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // On focus the whole text is selected so typing replaces it; on loss the text is reset
            // to the tab's displayed URL, dropping any unsubmitted edit.
            public void onFocusChange(View v, boolean hasFocus) {
                userEditing = hasFocus;
                if (hasFocus) {
                    urlBar.selectAll();
                } else {
                    BrowserTab t = currentTab();
                    if (t != null) urlBar.setText(displayUrl(t.url));
                }
            }
        });

        findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { goHome(); }
        });
        findViewById(R.id.btnBookmarks).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, BookmarksActivity.class));
            }
        });
        findViewById(R.id.btnHistory).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, HistoryActivity.class));
            }
        });
        findViewById(R.id.btnDownloads).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, DownloadsActivity.class));
            }
        });
        findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showMenu(v); }
        });
        findViewById(R.id.btnTabs).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showTabsPanel(); }
        });
        findViewById(R.id.btnNewTab).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideTabsPanel();
                addTab(null, false);
            }
        });
        tabsOverlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { hideTabsPanel(); }
        });

        // WebView debugging stays off.
        WebView.setWebContentsDebuggingEnabled(false);

        // Fresh start: a data URI in the launching Intent, such as a link opened from another app,
        // becomes the first tab's page; with none, addTab opens home.
        if (b == null) {
            String start = null;
            Intent in = getIntent();
            if (in != null && in.getData() != null) start = in.getData().toString();
            addTab(start, false);
        } else {
            // Re-created (a theme change): reopen the tabs that onSaveInstanceState kept.
            String[] urls = b.getStringArray("tabUrls");
            boolean[] priv = b.getBooleanArray("tabIncognito");
            // urls and priv are parallel arrays written in tab order, so index i of both describes
            // the same tab; the saved index then reselects the tab that was current.
            for (int i = 0; i < urls.length; i++) addTab(urls[i], priv[i]);
            selectTab(tabs.get(b.getInt("current")));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Only each tab's url and incognito flag are kept, so restored tabs start a fresh load
        // without back history and regain titles from that load.
        String[] urls = new String[tabs.size()];
        boolean[] priv = new boolean[tabs.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = tabs.get(i).url;
            priv[i] = tabs.get(i).incognito;
        }
        out.putStringArray("tabUrls", urls);
        out.putBooleanArray("tabIncognito", priv);
        out.putInt("current", current);
    }

    private BrowserTab currentTab() {
        // Out-of-range covers -1, which closeTab sets briefly after removing the last tab.
        if (current >= 0 && current < tabs.size()) return tabs.get(current);
        return null;
    }

    /**
     * Finds a callback's tab by WebView identity; null means that tab has been closed, and callers
     * then ignore the callback.
     */
    private BrowserTab tabFor(WebView w) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).web == w) return tabs.get(i);
        }
        return null;
    }

    // ---------- tabs ----------

    private void addTab(String url, boolean incognito) {
        // Creates the WebView before the chip, adds both views, then selects the tab before
        // loading so onPageStarted sees it as current and shows progress; a null or empty url
        // opens the home page instead.
        final BrowserTab t = new BrowserTab();
        t.incognito = incognito;
        t.web = buildWebView(t);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webContainer.addView(t.web, lp);

        t.chip = LayoutInflater.from(this).inflate(R.layout.item_tab_chip, tabStrip, false);
        t.chipTitle = t.chip.findViewById(R.id.chipTitle);
        t.chipTitle.setText(getString(incognito ? R.string.incognito : R.string.new_tab_title));
        t.chip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { selectTab(t); }
        });
        t.chip.findViewById(R.id.chipClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { closeTab(t); }
        });
        tabStrip.addView(t.chip);

        tabs.add(t);
        selectTab(t);

        if (url == null || url.length() == 0) {
            openHome(t);
        } else {
            t.web.loadUrl(url);
        }
        rebuildTabsPanel();
    }

    private void closeTab(BrowserTab t) {
        // A tab not in the list is ignored, which also makes a second close of the same tab
        // harmless.
        int idx = tabs.indexOf(t);
        if (idx < 0) return;
        boolean wasCurrent = idx == current;

        // The WebView leaves the layout, stops, loads a blank page and is destroyed; CookieManager
        // is one process-wide store, so clearPrivateData for an incognito tab clears cookies of
        // every tab.
        webContainer.removeView(t.web);
        t.web.stopLoading();
        t.web.loadUrl("about:blank");
        t.web.destroy();
        if (t.incognito) clearPrivateData();
        tabStrip.removeView(t.chip);
        tabs.remove(idx);

        // Closing the last tab opens a new home tab, so there is never zero tabs. Closing the
        // current tab selects the tab that slides into its index, or the new last one: with A,B,C
        // and B current, closing B gives min(1,1)=1, which is C. Closing a tab before current
        // shifts current down so it keeps the same tab.
        if (tabs.isEmpty()) {
            current = -1;
            addTab(null, false);
        } else if (wasCurrent) {
            int next = Math.min(idx, tabs.size() - 1);
            selectTab(tabs.get(next));
        } else if (current > idx) {
            current = current - 1;
        }
        rebuildTabsPanel();
    }

    private void selectTab(BrowserTab t) {
        // Only the chosen tab's WebView is visible and only its chip is selected; current comes
        // from indexOf, so a tab not in the list gives -1.
        for (int i = 0; i < tabs.size(); i++) {
            BrowserTab x = tabs.get(i);
            x.web.setVisibility(x == t ? View.VISIBLE : View.GONE);
            x.chip.setSelected(x == t);
        }
        current = tabs.indexOf(t);
        syncBar();
        updateNav();
        scrollChipIntoView(t);
    }

    private void scrollChipIntoView(final BrowserTab t) {
        if (t == null || t.chip == null) return;
        final View chip = t.chip;
        // Posting waits until after layout, so a newly added chip has a real left edge; the scroll
        // keeps a 12 px margin and clamps at 0.
        tabScroll.post(new Runnable() {
            public void run() {
                tabScroll.smoothScrollTo(Math.max(0, chip.getLeft() - 12), 0);
            }
        });
    }

    private void syncBar() {
        BrowserTab t = currentTab();
        if (t == null) return;
        // The URL bar is left alone while the user is typing, but the incognito banner always
        // follows the current tab.
        if (!userEditing) urlBar.setText(displayUrl(t.url));
        incognitoBar.setVisibility(t.incognito ? View.VISIBLE : View.GONE);
    }

    private void updateNav() {
        BrowserTab t = currentTab();
        boolean canBack = t != null && t.web.canGoBack();
        boolean canFwd = t != null && t.web.canGoForward();
        btnBack.setEnabled(canBack);
        btnForward.setEnabled(canFwd);
        // Disabled buttons are also dimmed to 35 percent alpha.
        btnBack.setAlpha(canBack ? 1f : 0.35f);
        btnForward.setAlpha(canFwd ? 1f : 0.35f);
    }

    private void updateChip(BrowserTab t) {
        // A blank title falls back to the same placeholder the chip got in addTab.
        if (t == null || t.chipTitle == null) return;
        String title = t.title;
        if (title == null || title.trim().length() == 0) {
            title = getString(t.incognito ? R.string.incognito : R.string.new_tab_title);
        }
        t.chipTitle.setText(title);
    }

    private String displayUrl(String url) {
        // Empty for no URL and for any bundled asset page, so the home page leaves the bar blank.
        if (url == null || url.length() == 0) return "";
        if (url.startsWith("file:///android_asset/")) return "";
        return url;
    }

    /**
     * Discards and re-inflates every row on each call; each row's listeners capture their own tab,
     * so they stay correct after reordering by closes.
     */
    private void rebuildTabsPanel() {
        if (tabsList == null) return;
        tabsList.removeAllViews();
        for (int i = 0; i < tabs.size(); i++) {
            final BrowserTab t = tabs.get(i);
            View row = LayoutInflater.from(this).inflate(R.layout.item_row, tabsList, false);
            TextView ti = row.findViewById(R.id.rowTitle);
            TextView su = row.findViewById(R.id.rowSub);
            ImageView act = row.findViewById(R.id.rowAction);

            String title = t.title;
            if (title == null || title.trim().length() == 0) {
                title = getString(t.incognito ? R.string.incognito : R.string.new_tab_title);
            }
            ti.setText(title);
            String sub = displayUrl(t.url);
            // Rows with no displayable URL, such as the home page, show the app name instead.
            if (sub.length() == 0) sub = getString(R.string.app_name);
            su.setText(sub);
            act.setVisibility(View.VISIBLE);
            act.setImageResource(R.drawable.ic_close);
            if (t == currentTab()) row.setSelected(true);

            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectTab(t);
                    hideTabsPanel();
                }
            });
            act.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // closeTab already rebuilds the panel, so this second rebuild redraws the same
                    // rows.
                    closeTab(t);
                    rebuildTabsPanel();
                }
            });
            tabsList.addView(row);
        }
    }

    private void showTabsPanel() {
        // Rows are rebuilt first so titles are current; the first child of the overlay is taken as
        // the sheet and slides up 60 px over 180 ms.
        rebuildTabsPanel();
        tabsOverlay.setVisibility(View.VISIBLE);
        View sheet = tabsOverlay.getChildAt(0);
        if (sheet != null) {
            sheet.setTranslationY(60f);
            sheet.animate().translationY(0f).setDuration(180).start();
        }
    }

    private void hideTabsPanel() {
        tabsOverlay.setVisibility(View.GONE);
    }

    private int themeColor(int attr) {
        // If the attribute points at a color resource, that resource is looked up; otherwise the
        // attribute holds the color value directly in data.
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(attr, tv, true);
        if (tv.resourceId != 0) return getResources().getColor(tv.resourceId);
        return tv.data;
    }

    // ---------- web view ----------

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private WebView buildWebView(final BrowserTab tab) {
        WebView w = new WebView(this);
        // The background comes from the theme so the blank WebView matches the app colors before a
        // page paints.
        w.setBackgroundColor(themeColor(R.attr.colorBg));

        WebSettings s = w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Font scale, image blocking and the desktop agent come from Prefs here and are reapplied
        // later by applyPrefsToAllTabs.
        s.setTextZoom(Prefs.fontScale(this));
        s.setBlockNetworkImage(Prefs.blockImages(this));
        s.setMediaPlaybackRequiresUserGesture(true);
        // With multiple windows off and no automatic window opening, links that target a new
        // window load in this same WebView.
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setAllowFileAccess(true);
        if (Prefs.desktop(this)) s.setUserAgentString(DESKTOP_UA);

        // Safe Browsing needs API 26 and force dark needs API 29, so each is only set on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            s.setForceDark(Prefs.isDark(this) ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
        }

        // Bridge for the built-in home page: search, open links, dark mode
        // and quick links. See HomeBridge below.
        final HomeBridge bridge = new HomeBridge(w);
        // Each WebView gets its own bridge object, exposed to page scripts under this name.
        w.addJavascriptInterface(bridge, "Majra");

        w.setWebViewClient(new WebViewClient() {
            // Both overloads go through handleUri, where false lets the WebView load the URL
            // itself.
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                return handleUri(req.getUrl());
            }

            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return handleUri(Uri.parse(url));
            }

            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                // The bridge's page URL is updated before anything else, so its asset-page check
                // reflects the page now loading.
                bridge.pageUrl = url;
                BrowserTab x = tabFor(v);
                if (x == null) return;
                x.url = url;
                // Every tab records its URL, but the progress bar and URL bar change only for the
                // current tab.
                if (x == currentTab()) {
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(0);
                    syncBar();
                }
            }

            public void onPageFinished(WebView v, String url) {
                BrowserTab x = tabFor(v);
                if (x == null) return;
                String t = v.getTitle();
                // A blank title becomes the untitled string; history is written only for tabs that
                // are not incognito.
                x.title = (t == null || t.trim().length() == 0) ? getString(R.string.untitled) : t;
                x.url = url;
                if (!x.incognito) Store.addHistory(MainActivity.this, x.title, url);
                updateChip(x);
                if (x == currentTab()) {
                    progress.setVisibility(View.INVISIBLE);
                    syncBar();
                    // Back and forward availability changes once a load finishes, so the buttons
                    // are refreshed here.
                    updateNav();
                }
            }
        });

        w.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView v, int p) {
                // Progress from background tabs is ignored; the bar hides at 100.
                if (v == null || v != (currentTab() == null ? null : currentTab().web)) return;
                progress.setProgress(p);
                progress.setVisibility(p >= 100 ? View.INVISIBLE : View.VISIBLE);
            }

            public void onReceivedTitle(WebView v, String title) {
                BrowserTab x = tabFor(v);
                // Blank titles are skipped so the chip keeps its earlier title or placeholder.
                if (x == null || title == null || title.trim().length() == 0) return;
                x.title = title;
                updateChip(x);
            }
        });

        w.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
                startDownload(url, ua, cd, mime);
            }
        });

        return w;
    }

    private boolean handleUri(Uri uri) {
        // A URI without a scheme returns false and so loads in the WebView.
        if (uri == null) return false;
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        // The scheme is lowercased, so HTTPS and https are treated alike.
        scheme = scheme.toLowerCase();
        if (scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
                || scheme.equals("about") || scheme.equals("javascript") || scheme.equals("data")) {
            return false;
        }
        // Other schemes (tel:, mailto:, ...) go to an external app.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private void startDownload(String url, String ua, String cd, String mime) {
        try {
            // The file name is guessed from the URL, the Content-Disposition header and the MIME
            // type, then used as both title and name in the public Downloads folder.
            String name = URLUtil.guessFileName(url, cd, mime);
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            r.setMimeType(mime);
            r.setTitle(name);
            r.setDescription(getString(R.string.downloading));
            r.allowScanningByMediaScanner();
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            // The page's cookies and user agent are forwarded so the download request carries the
            // same session as the WebView.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) r.addRequestHeader("Cookie", cookie);
            if (ua != null) r.addRequestHeader("User-Agent", ua);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            long id = dm.enqueue(r);
            // The enqueue id is stored with the name and URL for the downloads screen; any
            // exception along the way, for example a non-HTTP URL rejected by the Request
            // constructor, shows the failure toast.
            Store.addDownload(this, id, name, url);
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void clearPrivateData() {
        try {
            // flush writes the cleared cookie store to disk; any failure is ignored.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } catch (Exception ignored) { }
    }

    // ---------- navigation ----------

    private String normalize(String text) {
        String t = text.trim();
        if (t.length() == 0) return HOME_URL;
        String low = t.toLowerCase();
        if (low.startsWith("http://") || low.startsWith("https://") || low.startsWith("file://")) {
            return t;
        }
        if (!t.contains(" ") && t.contains(".") && !t.endsWith(".")) {
            return "https://" + t;
        }
        return Prefs.searchUrl(this, t);
    }

    private void loadUrl(String url) {
        BrowserTab t = currentTab();
        // Does nothing with no current tab or a null URL.
        if (t != null && url != null) t.web.loadUrl(url);
    }

    private void goHome() {
        BrowserTab t = currentTab();
        if (t != null) openHome(t);
    }

    private void openHome(BrowserTab t) {
        String h = Prefs.homepage(this);
        if (h == null || h.trim().length() == 0) t.web.loadUrl(HOME_URL);
        else t.web.loadUrl(normalize(h));
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(urlBar.getWindowToken(), 0);
    }

    private void showMenu(View anchor) {
        final BrowserTab t = currentTab();
        // The bookmark label reflects the state when the menu opens; item ids 1 to 10 map to the
        // switch below, and the order argument fixes their positions.
        boolean bookmarked = t != null && Store.isBookmarked(this, t.url);

        PopupMenu pm = new PopupMenu(this, anchor);
        Menu m = pm.getMenu();
        m.add(0, 1, 0, getString(R.string.share));
        m.add(0, 2, 1, getString(R.string.copy_link));
        m.add(0, 3, 2, getString(bookmarked ? R.string.remove_bookmark : R.string.add_bookmark));
        m.add(0, 4, 3, getString(R.string.new_tab));
        m.add(0, 5, 4, getString(R.string.incognito));
        m.add(0, 6, 5, getString(R.string.desktop_mode)).setCheckable(true).setChecked(Prefs.desktop(this));
        m.add(0, 7, 6, getString(R.string.block_images)).setCheckable(true).setChecked(Prefs.blockImages(this));
        m.add(0, 8, 7, getString(R.string.reload));
        m.add(0, 9, 8, getString(R.string.settings));
        m.add(0, 10, 9, getString(R.string.close_tab));

        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1: shareCurrent(); return true;
                    case 2: copyCurrent(); return true;
                    case 3: toggleBookmark(); return true;
                    case 4: addTab(null, false); return true;
                    case 5: addTab(null, true); return true;
                    case 6:
                        Prefs.setDesktop(MainActivity.this, !Prefs.desktop(MainActivity.this));
                        applyPrefsToAllTabs();
                        // Only the current tab is reloaded after a user-agent change; other tabs
                        // use the new agent on their next load.
                        reloadCurrent();
                        return true;
                    case 7:
                        Prefs.setBlockImages(MainActivity.this, !Prefs.blockImages(MainActivity.this));
                        applyPrefsToAllTabs();
                        return true;
                    case 8: reloadCurrent(); return true;
                    case 9:
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        return true;
                    case 10:
                        BrowserTab cur = currentTab();
                        if (cur != null) closeTab(cur);
                        return true;
                }
                return false;
            }
        });
        pm.show();
    }

    private void reloadCurrent() {
        // A WebView that has not loaded anything yet goes home instead of reloading nothing.
        BrowserTab t = currentTab();
        if (t == null) return;
        if (t.web.getUrl() == null) openHome(t);
        else t.web.reload();
    }

    private void shareCurrent() {
        BrowserTab t = currentTab();
        // Share, copy and bookmark actions do nothing when the current tab has no URL yet.
        if (t == null || t.url == null || t.url.length() == 0) return;
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, t.url);
        i.putExtra(Intent.EXTRA_SUBJECT, t.title);
        startActivity(Intent.createChooser(i, getString(R.string.share)));
    }

    private void copyCurrent() {
        BrowserTab t = currentTab();
        if (t == null || t.url == null || t.url.length() == 0) return;
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("url", t.url));
        Toast.makeText(this, R.string.copy_link, Toast.LENGTH_SHORT).show();
    }

    private void toggleBookmark() {
        BrowserTab t = currentTab();
        if (t == null || t.url == null || t.url.length() == 0) return;
        // Store reports whether the page was added or removed, which picks the toast.
        boolean added = Store.toggleBookmark(this, t.title, t.url);
        Toast.makeText(this, added ? R.string.bookmark_added : R.string.bookmark_removed,
                Toast.LENGTH_SHORT).show();
    }

    private void applyPrefsToAllTabs() {
        // Prefs are read fresh for every tab so changes made in the settings screen reach tabs
        // that already exist.
        for (int i = 0; i < tabs.size(); i++) {
            WebSettings s = tabs.get(i).web.getSettings();
            s.setTextZoom(Prefs.fontScale(this));
            s.setBlockNetworkImage(Prefs.blockImages(this));
            s.setUserAgentString(Prefs.desktop(this) ? DESKTOP_UA : null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest Intent; its URL loads in the current tab
        // rather than a new one.
        setIntent(intent);
        if (intent != null && intent.getData() != null) loadUrl(intent.getData().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A theme change recreates the activity, which runs onSaveInstanceState and then onCreate
        // with the saved tabs; returning skips work on views about to be replaced.
        if (Prefs.themeRes(this) != appliedTheme) {
            recreate();
            return;
        }
        applyPrefsToAllTabs();
        syncBar();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the tabs panel, then steps back in page history, then closes the tab
        // if others remain, and only then leaves the activity.
        if (tabsOverlay.getVisibility() == View.VISIBLE) {
            hideTabsPanel();
            return;
        }
        BrowserTab t = currentTab();
        if (t != null && t.web.canGoBack()) {
            t.web.goBack();
        } else if (tabs.size() > 1 && t != null) {
            closeTab(t);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bridge for the built-in home page. It lets the start page search with
     * the user's chosen engine, open links and read quick links; these only
     * act while the tab shows a bundled asset page.
     */
    private class HomeBridge {

        private final WebView owner;

        // Set on the UI thread whenever the owner starts loading a page, so
        // calls arriving on the bridge thread never touch the WebView itself.
        private volatile String pageUrl;

        HomeBridge(WebView owner) {
            this.owner = owner;
        }

        private boolean trusted() {
            // Reads the volatile field once so the check uses one value; true only while the last
            // started page is a bundled asset.
            String u = pageUrl;
            return u != null && u.startsWith("file:///android_asset/");
        }

        @JavascriptInterface
        public void search(final String q) {
            if (!trusted() || q == null) return;
            runOnUiThread(new Runnable() {
                public void run() {
                    if (q.trim().length() > 0) loadUrl(Prefs.searchUrl(MainActivity.this, q.trim()));
                }
            });
        }

        @JavascriptInterface
        public void open(final String url) {
            if (!trusted() || url == null) return;
            runOnUiThread(new Runnable() {
                public void run() { loadUrl(normalize(url)); }
            });
        }

        @JavascriptInterface
        public boolean dark() {
            return trusted() && Prefs.isDark(MainActivity.this);
        }

        @JavascriptInterface
        public String quickLinks() {
            if (!trusted()) return "[]";
            JSONArray arr = new JSONArray();
            List<Store.Item> items = Store.bookmarks(MainActivity.this);
            try {
                int n = Math.min(8, items.size());
                for (int i = 0; i < n; i++) {
                    JSONObject o = new JSONObject();
                    o.put("title", items.get(i).title);
                    o.put("url", items.get(i).url);
                    arr.put(o);
                }
            } catch (Exception ignored) { }
            return arr.toString();
        }
    }
}
