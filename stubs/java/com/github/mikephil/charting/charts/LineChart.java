/*
 * Draws each data set as a polyline in a frame, scaled from the data and the axes; unlike
 * MPAndroidChart's LineChart, which is a ViewGroup that also pans and zooms on touch, this stub is
 * a plain View whose touches only move the marker.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.Locale;

/**
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the members
 * this app calls. A view that keeps its data and draws each data set as a polyline in a frame,
 * the x range from the x axis where set (else from the data), the y range from the data with the
 * left axis' minimum; labels at the bottom and left, the description at the lower right, and the
 * marker at the point nearest a touch.
 */
public class LineChart extends View {
    private static final float PAD = 48;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Description description = new Description();
    private LineData data;
    private MarkerView marker;
    private Entry highlighted;
    private float minX, maxX, minY, maxY;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
    }

    public LineData getData() {
        return data;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    /** Pixel of an x value in the last drawing. */
    protected float toPixelX(float x) {
        return PAD + (x - minX) / (maxX - minX) * (getWidth() - 2 * PAD);
    }

    /** Pixel of a y value in the last drawing. */
    protected float toPixelY(float y) {
        return getHeight() - PAD - (y - minY) / (maxY - minY) * (getHeight() - 2 * PAD);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        minX = minY = Float.MAX_VALUE;
        maxX = maxY = -Float.MAX_VALUE;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                for (Entry e : set.getValues()) {
                    minX = Math.min(minX, e.getX());
                    maxX = Math.max(maxX, e.getX());
                    minY = Math.min(minY, e.getY());
                    maxY = Math.max(maxY, e.getY());
                }
            }
        }
        if (minX > maxX) {
            minX = minY = 0;
            maxX = maxY = 1;
        }
        minX = Float.isNaN(xAxis.getAxisMinimum()) ? minX : xAxis.getAxisMinimum();
        maxX = Float.isNaN(xAxis.getAxisMaximum()) ? maxX : xAxis.getAxisMaximum();
        // Only the left axis minimum is applied; a maximum set on that axis and every right axis
        // setting are ignored here, while MPAndroidChart honours both.
        minY = Float.isNaN(axisLeft.getAxisMinimum()) ? minY : axisLeft.getAxisMinimum();
        maxX = Math.max(maxX, minX + 1e-3f);
        maxY = Math.max(maxY, minY + 1e-3f);

        float right = getWidth() - PAD;
        float bottom = getHeight() - PAD;
        paint.setTextSize(PAD / 2);
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(PAD, PAD, right, bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        int n = Math.max(2, xAxis.getLabelCount());
        for (int i = 0; i < n; i++) {
            float v = minX + (maxX - minX) * i / (n - 1);
            canvas.drawText(String.format(Locale.US, "%.0f", v), toPixelX(v), getHeight() - PAD / 4, paint);
        }
        n = Math.max(2, axisLeft.getLabelCount());
        for (int i = 0; i < n; i++) {
            float v = minY + (maxY - minY) * i / (n - 1);
            canvas.drawText(String.format(Locale.US, "%.1f", v), 0, toPixelY(v), paint);
        }
        String text = description.getText();
        canvas.drawText(text, right - paint.measureText(text), bottom - PAD / 4, paint);
        // With no data, the frame and labels are still drawn, whereas MPAndroidChart draws its
        // no-data text instead.
        if (data == null) {
            return;
        }
        int save = canvas.save();
        canvas.clipRect(PAD, PAD, right, bottom);
        paint.setColor(Color.BLUE);
        for (LineDataSet set : data.getDataSets()) {
            // Each set's label is drawn at the top left of the frame, in place of MPAndroidChart's
            // legend.
            canvas.drawText(set.getLabel(), PAD + 4, PAD + paint.getTextSize(), paint);
            Path path = new Path();
            for (Entry e : set.getValues()) {
                float px = toPixelX(e.getX());
                float py = toPixelY(e.getY());
                if (path.isEmpty()) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
                if (set.isDrawCirclesEnabled()) {
                    canvas.drawCircle(px, py, 3, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        canvas.restoreToCount(save);
        if (marker != null && highlighted != null) {
            marker.draw(canvas, toPixelX(highlighted.getX()), toPixelY(highlighted.getY()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (marker == null || data == null) {
            return super.onTouchEvent(event);
        }
        float x = minX + (event.getX() - PAD) / (getWidth() - 2 * PAD) * (maxX - minX);
        highlighted = null;
        for (LineDataSet set : data.getDataSets()) {
            for (Entry e : set.getValues()) {
                if (highlighted == null || Math.abs(e.getX() - x) < Math.abs(highlighted.getX() - x)) {
                    highlighted = e;
                }
            }
        }
        if (highlighted != null) {
            marker.refreshContent(highlighted);
        }
        invalidate();
        return true;
    }
}
