/*
 * A single list adapter that turns Row objects (a title, an optional subtitle, an optional icon
 * resource and an action flag) into inflated item_row views. It also has a static helper that
 * formats millisecond timestamps for those rows. setRows replaces the whole backing list and
 * notifies the list view, which then calls getView per position.
 */
package com.dradevik.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** One generic adapter for simple title / subtitle / icon lists. */
public class RowAdapter extends BaseAdapter {

    /**
     * Plain mutable holder; an icon of 0 means no icon, and the tag is never read by the adapter.
     */
    public static class Row {
        public String title, sub;
        public int icon;
        public boolean action;     // show the trailing action view
        public Object tag;         // caller payload
        public Row(String t, String s, int i) { title = t; sub = s; icon = i; }
    }

    private final Context ctx;
    private final List<Row> rows = new ArrayList<>();

    public RowAdapter(Context c) { ctx = c; }

    /**
     * Copies the given rows into the adapter's own list, so later changes to the caller's list do
     * not show until setRows is called again.
     */
    public void setRows(List<Row> r) {
        rows.clear(); rows.addAll(r); notifyDataSetChanged();
    }

    @Override public int getCount() { return rows.size(); }
    @Override public Object getItem(int p) { return rows.get(p); }
    /**
     * The position doubles as the id, so ids are not stable across setRows calls.
     */
    @Override public long getItemId(int p) { return p; }

    @Override
    public View getView(int pos, View convert, ViewGroup parent) {
        // Recycled views keep the visibility set for their previous row, so every branch below
        // sets visibility explicitly in both directions.
        if (convert == null) convert = LayoutInflater.from(ctx).inflate(R.layout.item_row, parent, false);
        Row r = rows.get(pos);
        ((TextView) convert.findViewById(R.id.rowTitle)).setText(r.title);
        TextView sub = convert.findViewById(R.id.rowSub);
        if (r.sub == null || r.sub.length() == 0) sub.setVisibility(View.GONE);
        else { sub.setText(r.sub); sub.setVisibility(View.VISIBLE); }
        ImageView icon = convert.findViewById(R.id.rowIcon);
        if (r.icon != 0) { icon.setImageResource(r.icon); icon.setVisibility(View.VISIBLE); }
        else icon.setVisibility(View.GONE);
        convert.findViewById(R.id.rowAction).setVisibility(r.action ? View.VISIBLE : View.GONE);
        return convert;
    }

    public static String when(long time) {
        // Zero or negative times give an empty string instead of a 1970 date.
        if (time <= 0) return "";
        return new SimpleDateFormat("d MMM \u00b7 HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
