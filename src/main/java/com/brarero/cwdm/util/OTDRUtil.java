package com.brarero.cwdm.util;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * OTDR 图表工具
 */
public class OTDRUtil {

    /**
     * Shows the whole curve: the x axis runs from the first to the last of its length points.
     */
    public static void chartXZoom(LineChart chart, int length) {
        chartXZoom(chart, length, length);
    }

    /**
     * Shows the curve up to its endPoint-th point (all of it when endPoint is 0 or beyond its
     * length): the x axis runs from the first point to that one.
     */
    public static void chartXZoom(LineChart chart, int length, int endPoint) {
        if (length == 0) {
            return;
        }
        List<Entry> values = chart.getData().getDataSetByIndex(0).getValues();
        int last = endPoint > 0 && endPoint < length ? endPoint : length;
        chart.getXAxis().setAxisMinimum(values.get(0).getX());
        chart.getXAxis().setAxisMaximum(values.get(last - 1).getX());
        chart.invalidate();
    }
}
