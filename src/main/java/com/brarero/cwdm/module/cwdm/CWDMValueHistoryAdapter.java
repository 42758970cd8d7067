/*
 * Uses the same row layout as CWDMTableAdapter but fills fewer cells: a plain index, the
 * wavelength, the power, and a PASS or FAIL flag. It reads the caller's list directly. Pass or
 * fail uses the bounds from setStrand, both 0.0f until it is called, and the direction cell and
 * the -999 case are not handled here.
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

public class CWDMValueHistoryAdapter extends BaseAdapter {
    private Activity activity;
    private List<CWDMTableBean> dataList;
    private float strandLow, strandHigh;

    public CWDMValueHistoryAdapter(Activity activity, List<CWDMTableBean> dataList) {
        this.activity = activity;
        this.dataList = dataList;
    }

    /**
     * Bounds are stored as given. If strandLow is above strandHigh, for example setStrand(-10,
     * -30), no power satisfies both checks and every row shows FAIL.
     */
    public void setStrand(float strandLow, float strandHigh) {
        this.strandLow = strandLow;
        this.strandHigh = strandHigh;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_cwdm_table, null);
        }
        TextView index = view.findViewById(R.id.tv_index);
        // Plain 1-based number, so position 0 shows "1" without the "Ch" prefix.
        index.setText("" + (i + 1));
        TextView wave = view.findViewById(R.id.tv_wavelength);
        wave.setText(dataList.get(i).getWave());
        TextView power = view.findViewById(R.id.tv_power);
        // At or below -40 the text reads LOW, but the pass test below still compares the numeric
        // value.
        if (dataList.get(i).getPower() <= -40) {
            power.setText("LOW");
        } else {
            power.setText("" + dataList.get(i).getPower());
        }
        TextView flag = view.findViewById(R.id.tv_flag);
        // Both bounds are inclusive, and both branches reset the power and flag colors so a reused
        // view does not keep the previous row's color.
        if (dataList.get(i).getPower() <= strandHigh && dataList.get(i).getPower() >= strandLow) {
            flag.setText("PASS");
            flag.setTextColor(activity.getResources().getColor(R.color.table_green));
            power.setTextColor(activity.getResources().getColor(R.color.table_green));
        } else {
            flag.setText("FAIL");
            flag.setTextColor(activity.getResources().getColor(R.color.red));
            power.setTextColor(activity.getResources().getColor(R.color.red));
        }
        return view;
    }

}
