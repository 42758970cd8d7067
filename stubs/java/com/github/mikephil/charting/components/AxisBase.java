package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the members
 * this app calls. An axis: its range (taken from the data where not set) and label count.
 */
public abstract class AxisBase {
    private float min = Float.NaN;
    private float max = Float.NaN;
    private int labelCount = 6;

    public void setAxisMinimum(float min) {
        this.min = min;
    }

    public void setAxisMaximum(float max) {
        this.max = max;
    }

    /** The set minimum, or NaN when the data decides. */
    public float getAxisMinimum() {
        return min;
    }

    /** The set maximum, or NaN when the data decides. */
    public float getAxisMaximum() {
        return max;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }
}
