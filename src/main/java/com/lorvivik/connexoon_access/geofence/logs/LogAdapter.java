/*
 * Binds a list of GFLog entries to list rows, each row showing the tag, time and value in three
 * text views. getView inflates a row only when no recycled view is passed in. It stores a
 * TViewHolder in that view's tag and reuses it afterwards, so the view lookups by id happen once
 * per row view rather than on every bind.
 */
package com.lorvivik.connexoon_access.geofence.logs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon_access.R;

import java.util.ArrayList;
import java.util.List;

class LogAdapter extends BaseAdapter {
    private List<GFLog> mLogs;
    private LayoutInflater inflater;

    LogAdapter(List<GFLog> logs) {
        mLogs = logs;
        // The inflater comes from the application-wide Connexoon.CONTEXT, not from the parent
        // view's context.
        inflater = (LayoutInflater) Connexoon.CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null list is replaced by an empty one, so getCount returns 0 instead of failing.
        if (mLogs == null) mLogs = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mLogs.size();
    }

    @Override
    public GFLog getItem(int position) {
        return mLogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_geofence_log, parent, false);
            holder = new TViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // Every recycled view was created in the branch above, so its tag always holds a
            // TViewHolder.
            holder = (TViewHolder) convertView.getTag();
        }
        holder.build(getItem(position));

        return convertView;
    }


    private class TViewHolder {
        private TextView date;
        private TextView title;
        private TextView value;

        private TViewHolder(View baseView) {
            date = baseView.findViewById(R.id.gflog_time);
            title = baseView.findViewById(R.id.gflog_tag);
            value = baseView.findViewById(R.id.gflog_value);
        }

        public void build(GFLog gfLog) {
            title.setText(gfLog.tag);
            date.setText(gfLog.time);
            value.setText(gfLog.values);
        }
    }
}
