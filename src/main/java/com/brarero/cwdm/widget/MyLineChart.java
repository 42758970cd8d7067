package com.brarero.cwdm.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.LineChart;

import java.util.ArrayList;
import java.util.List;

/**
 * OTDR 曲线图: the trace with its events marked on it.
 */
public class MyLineChart extends LineChart {
    private List<Float[]> points = new ArrayList<>();
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointPaint.setColor(Color.RED);
    }

    /**
     * 事件点: each {x in metres, y in dB} on the trace, drawn as a red dot.
     */
    public void setPoint(List<Float[]> points) {
        this.points = points;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getData() == null || getData().getDataSetByIndex(0).getValues().isEmpty()) {
            return;
        }
        for (Float[] p : points) {
            canvas.drawCircle(toPixelX(p[0]), toPixelY(p[1]), 6, pointPaint);
        }
    }
}
