package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

/**
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the members
 * this app calls. A text marker the chart draws at the point last touched.
 */
public class MarkerView extends TextView {
    private LineChart chart;

    public MarkerView(Context context) {
        super(context);
    }

    /** The chart the marker is kept inside. */
    public void setChartView(LineChart chart) {
        this.chart = chart;
    }

    /** Called with the touched point before the marker is drawn; subclasses show it. */
    public void refreshContent(Entry e) {
    }

    /** Draws the marker above the point, moved left where it would leave the chart. */
    public void draw(Canvas canvas, float posX, float posY) {
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        if (chart != null) {
            posX = Math.min(posX, chart.getWidth() - getWidth());
        }
        int save = canvas.save();
        canvas.translate(posX, Math.max(0, posY - getHeight()));
        draw(canvas);
        canvas.restoreToCount(save);
    }
}
