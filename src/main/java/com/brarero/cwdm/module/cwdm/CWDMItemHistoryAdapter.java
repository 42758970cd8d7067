/*
 * List adapter for record numbers. It paints the row whose position equals index white and every
 * other row gray. The caller sets index and then calls notifyDataSetChanged to move the highlight.
 */
package com.brarero.cwdm.module.cwdm;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brarero.cwdm.R;

import java.util.List;

public class CWDMItemHistoryAdapter extends BaseAdapter {
    private Activity activity;
    private List<Integer> dataList;
    /**
     * Position of the highlighted row. Defaults to 0.
     */
    private int index;

    public CWDMItemHistoryAdapter(Activity activity, List<Integer> dataList) {
        this.activity = activity;
        this.dataList = dataList;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        // getItem returns null and getItemId returns 0, so click handlers work from the position
        // alone.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled views are reused. The background is set in both branches, because a recycled
        // row may still have the other color.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_history_text, null);
        }
        TextView tv = view.findViewById(R.id.tv_text);
        tv.setText(String.valueOf(dataList.get(i)));
        if (index == i)
            tv.setBackgroundColor(activity.getResources().getColor(R.color.white));
        else
            tv.setBackgroundColor(activity.getResources().getColor(R.color.gray));

        return view;
    }
}
