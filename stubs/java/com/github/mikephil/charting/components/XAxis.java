package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the members
 * this app calls. The x axis; its labels are drawn at the bottom.
 */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        BOTTOM
    }

    /** Bottom is the only position, where the labels are always drawn. */
    public void setPosition(XAxisPosition position) {
    }
}
