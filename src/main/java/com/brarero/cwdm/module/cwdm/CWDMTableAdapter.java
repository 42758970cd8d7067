/*
 * Renders each CWDMTableBean as a row with a channel label, wavelength, power text, a direction
 * cell and a pass/fail flag. The adapter reads the caller's list directly, so changes made by the
 * caller appear after notifyDataSetChanged. Pass or fail is judged against the range given to
 * setStrand; until it is called both bounds are 0.0f, so only a power of exactly 0 passes.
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

public class CWDMTableAdapter extends BaseAdapter {
    private Activity activity;
    private List<CWDMTableBean> dataList;
    /**
     * setStrand keeps these ordered, with strandLow never above strandHigh.
     */
    private float strandLow, strandHigh;//标准的上限和下限

    public CWDMTableAdapter(Activity activity, List<CWDMTableBean> dataList) {
        this.activity = activity;
        this.dataList = dataList;
    }

    /**
     * Swaps reversed bounds, so setStrand(-10, -30) stores strandLow -30 and strandHigh -10 and
     * the inclusive range check in getView still works.
     */
    public void setStrand(float strandLow, float strandHigh) {
        if (strandLow > strandHigh) {
            this.strandHigh = strandLow;
            this.strandLow = strandHigh;
        } else {
            this.strandLow = strandLow;
            this.strandHigh = strandHigh;
        }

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
            // A view passed in for reuse still holds another row's texts and colors, so every
            // branch below sets each cell it uses.
            view = LayoutInflater.from(activity).inflate(R.layout.item_cwdm_table, null);
        }
        TextView index = view.findViewById(R.id.tv_index);
        // Labels are 1-based: position 0 shows "Ch1".
        index.setText("Ch" + (i + 1));

        TextView wave = view.findViewById(R.id.tv_wavelength);
        wave.setText(dataList.get(i).getWave());

        TextView power = view.findViewById(R.id.tv_power);

        TextView dirTV = view.findViewById(R.id.tv_dir);
        // A power of exactly -999 (no value yet) blanks the power, direction and flag cells, which
        // a reused view still has from another row.
        if (dataList.get(i).getPower() == -999) {
            power.setText("");
            dirTV.setText("");
            dirTV.setBackground(null);
            ((TextView) view.findViewById(R.id.tv_flag)).setText("");
            return view;
        } else {
            if (dataList.get(i).getPower() < -40) {
                power.setText("LOW");
            } else {
                power.setText("" + dataList.get(i).getPower());
            }
            // At or below -40 the power reads LOW and the direction cell is plain green with no
            // arrow. Above -40 the state picks the cell: 2 gives blue with "<--", 1 gives
            // orange-red with "-->", and anything else gives green with no arrow.
            if (dataList.get(i).getPower() <= -40) {//如果低于-40则不显示
                power.setText("LOW");
                dirTV.setBackgroundColor(activity.getResources().getColor(R.color.green));
                dirTV.setText("");
            } else {
                power.setText("" + dataList.get(i).getPower());
                if (dataList.get(i).getState() == 2) {
                    dirTV.setBackgroundColor(activity.getResources().getColor(R.color.blue));
                    dirTV.setText("<--");
                } else if (dataList.get(i).getState() == 1) {
                    dirTV.setBackgroundColor(activity.getResources().getColor(R.color.orange_red));
                    dirTV.setText("-->");
                } else {
                    dirTV.setBackgroundColor(activity.getResources().getColor(R.color.green));
                    dirTV.setText("");
                }
            }
        }


        TextView flag = view.findViewById(R.id.tv_flag);
        // The test uses the numeric power even when LOW is shown, and includes both bounds; with a
        // range of -30 to -10, -45 shows LOW and FAIL, while -10 passes. Both branches also set
        // the power text color, overriding the color left on a reused view.
        if (dataList.get(i).getPower() <= strandHigh && dataList.get(i).getPower() >= strandLow) {
            flag.setText(activity.getString(R.string.text_pass));
            power.setTextColor(activity.getResources().getColor(R.color.table_green));
            flag.setTextColor(activity.getResources().getColor(R.color.table_green));
        } else {
            flag.setText(activity.getString(R.string.text_fail));
            flag.setTextColor(activity.getResources().getColor(R.color.red));
            power.setTextColor(activity.getResources().getColor(R.color.red));
        }
        return view;
    }

}
