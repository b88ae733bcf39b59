/*
 * Lists visited pages in the shared list frame. Each row shows the visit time and url under the
 * title and has a remove action, and a Clear button empties everything.
 */
package com.dradevik.browser;

import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Visited pages, newest first; a tap opens one, the row's action removes it, Clear empties all. */
public class HistoryActivity extends ListScreen {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The button is in the shared layout, so it exists only after super.onCreate has set it.
        // Clearing is followed by refresh so that the empty view appears.
        View clear = findViewById(R.id.btnClear);
        clear.setVisibility(View.VISIBLE);
        clear.setOnClickListener(v -> { Store.clearHistory(this); refresh(); });
    }

    @Override int titleRes() { return R.string.history; }

    @Override
    List<RowAdapter.Row> rows() {
        List<RowAdapter.Row> out = new ArrayList<>();
        for (Store.Item it : Store.history(this)) {
            RowAdapter.Row r = new RowAdapter.Row(it.title, RowAdapter.when(it.time) + "  " + it.url, 0);
            r.action = true;
            r.tag = it.url;
            out.add(r);
        }
        return out;
    }

    @Override void open(RowAdapter.Row r) { browse((String) r.tag); }

    @Override void act(RowAdapter.Row r) { Store.removeHistory(this, (String) r.tag); }
}
