package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the members
 * this app calls. A value axis; the chart draws against the left one.
 */
public class YAxis extends AxisBase {
}
