package com.bin.david.form.core;

/**
 * Stand-in for SmartTable (com.bin.david.form), which is not served: only the members this app
 * calls. Which parts of the table are drawn besides the cells: the title, a row of column letters
 * (the X sequence) and a column of row numbers (the Y sequence).
 */
public class TableConfig {
    boolean showXSequence = true;
    boolean showYSequence = true;
    boolean showTableTitle = true;

    public void setShowXSequence(boolean show) {
        showXSequence = show;
    }

    public void setShowYSequence(boolean show) {
        showYSequence = show;
    }

    public void setShowTableTitle(boolean show) {
        showTableTitle = show;
    }
}
