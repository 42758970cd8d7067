package com.github.mikephil.charting.data;

import java.util.List;

/**
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served: only the members
 * this app calls. The points of one line, drawn as a polyline (with a dot at each point unless
 * turned off).
 */
public class LineDataSet {
    private final List<Entry> values;
    private final String label;
    private boolean drawCircles = true;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    public String getLabel() {
        return label;
    }

    public List<Entry> getValues() {
        return values;
    }
}
