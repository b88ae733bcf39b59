/*
 * Lists saved bookmarks through the shared list frame. rows() turns each stored item into a row
 * whose tag keeps the url; open() browses that url, and act() deletes it before the frame rebuilds
 * the list.
 */
package com.dradevik.browser;

import java.util.ArrayList;
import java.util.List;

/** Saved bookmarks, newest first; a tap opens one, the row's action removes it. */
public class BookmarksActivity extends ListScreen {

    @Override int titleRes() { return R.string.bookmarks; }

    @Override
    List<RowAdapter.Row> rows() {
        List<RowAdapter.Row> out = new ArrayList<>();
        for (Store.Item it : Store.bookmarks(this)) {
            RowAdapter.Row r = new RowAdapter.Row(it.title, it.url, 0);
            r.action = true;
            r.tag = it.url;
            out.add(r);
        }
        return out;
    }

    @Override void open(RowAdapter.Row r) { browse((String) r.tag); }

    @Override void act(RowAdapter.Row r) { Store.removeBookmark(this, (String) r.tag); }
}
