package com.dradevik.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start example (see README): opens -Durl=… in MainActivity and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        String url = System.getProperty("url", "https://example.org");
        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, in).setup().get();
        // Robolectric's WebView renders nothing: play the engine's callbacks for the loaded page.
        WebView w = (WebView) ((FrameLayout) a.findViewById(R.id.webContainer)).getChildAt(0);
        // The callbacks use the url the WebView was asked to load rather than the raw property
        // value.
        String loaded = shadowOf(w).getLastLoadedUrl();
        shadowOf(w).getWebViewClient().onPageStarted(w, loaded, null);
        shadowOf(w).getWebViewClient().onPageFinished(w, loaded);

        System.out.println("URL bar: " + ((TextView) a.findViewById(R.id.urlBar)).getText());
        // The strip holds one chip per tab, and each chip has its own title view.
        LinearLayout strip = a.findViewById(R.id.tabStrip);
        for (int i = 0; i < strip.getChildCount(); i++) {
            System.out.println("Tab " + (i + 1) + ": "
                    + ((TextView) strip.getChildAt(i).findViewById(R.id.chipTitle)).getText());
        }
    }
}
