/*
 * Shows downloads by asking the system DownloadManager about each id that Store recorded. Each row
 * gets the manager's title and a status word. Only finished downloads carry their id as the tag,
 * so open() hands that file to a viewer app and ignores every other row.
 */
package com.dradevik.browser;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloads this browser enqueued, newest first, with their state as the system
 * DownloadManager reports it; an id that the manager no longer knows is skipped. A tap on a
 * finished download opens its file.
 */
public class DownloadsActivity extends ListScreen {

    @Override int titleRes() { return R.string.downloads; }

    private DownloadManager dm() { return (DownloadManager) getSystemService(DOWNLOAD_SERVICE); }

    @Override
    List<RowAdapter.Row> rows() {
        List<RowAdapter.Row> out = new ArrayList<>();
        String[] states = getResources().getStringArray(R.array.download_status);
        // The first element of each entry is the manager's id. A record the manager no longer
        // returns is skipped, and try-with-resources still closes the cursor on that path.
        for (long[] id : Store.downloadIds(this)) {
            try (Cursor c = dm().query(new DownloadManager.Query().setFilterById(id[0]))) {
                if (c == null || !c.moveToFirst()) continue;
                int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                RowAdapter.Row r = new RowAdapter.Row(
                        c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)),
                        states[Integer.numberOfTrailingZeros(status) % states.length], 0);
                r.tag = status == DownloadManager.STATUS_SUCCESSFUL ? id[0] : null;
                out.add(r);
            }
        }
        return out;
    }

    @Override
    void open(RowAdapter.Row r) {
        if (r.tag == null) return;
        long id = (Long) r.tag;
        Uri file = dm().getUriForDownloadedFile(id);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(file, dm().getMimeTypeForDownloadedFile(id))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show();
        }
    }
}
