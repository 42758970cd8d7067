/*
 * Chart marker whose text shows the touched entry's x and y values.
 */
package com.brarero.cwdm.widget;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;

import java.util.Locale;

/**
 * 曲线标记: shows the distance and level of the touched point.
 */
public class MPLineChartMarkerView extends MarkerView {

    public MPLineChartMarkerView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void refreshContent(Entry e) {
        // For x 1234.5 and y 3.2 this shows "1234.50m" above "3.200dB"; Locale.US keeps a dot as
        // the decimal separator.
        setText(String.format(Locale.US, "%.2fm\n%.3fdB", e.getX(), e.getY()));
    }
}
