/* Stand-in for the shared base library's FragmentUtils. */
package com.lorvivik.connexoon.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class FragmentUtils {

    /** Sets the list's height to the sum of its rows, so it shows them all inside a scroll view. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (adapter == null || params == null) {
            return;
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(unspecified, unspecified);
            height += item.getMeasuredHeight();
        }
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}
