/*
 * The frame that the bookmarks, history and downloads screens share: the theme, a back button,
 * a title and one RowAdapter list with an empty-state line. Each screen builds its rows in rows(),
 * opens a tapped row in open() and, where its rows show the action view, handles it in act().
 */
package com.dradevik.browser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

abstract class ListScreen extends Activity {

    private RowAdapter adapter;

    abstract int titleRes();
    abstract List<RowAdapter.Row> rows();
    abstract void open(RowAdapter.Row r);
    void act(RowAdapter.Row r) {}

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setTheme(Prefs.themeRes(this));
        setContentView(R.layout.activity_list);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.listTitle)).setText(titleRes());

        ListView list = findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
        adapter = new RowAdapter(this) {
            @Override
            public View getView(int pos, View convert, ViewGroup parent) {
                View v = super.getView(pos, convert, parent);
                RowAdapter.Row r = (RowAdapter.Row) getItem(pos);
                v.findViewById(R.id.rowAction).setOnClickListener(x -> { act(r); refresh(); });
                return v;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((p, v, pos, id) -> open((RowAdapter.Row) adapter.getItem(pos)));
        refresh();
    }

    void refresh() { adapter.setRows(rows()); }

    /** Opens a url in the running browser, which takes VIEW intents. */
    void browse(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), this, MainActivity.class));
    }
}
