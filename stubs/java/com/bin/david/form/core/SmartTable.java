/*
 * Keeps one TableData and measures itself as cellCount cells of 160 by lineCount lines of 40
 * pixels. onDraw numbers the lines so the first data row gets 1. With three rows and letters
 * shown, lines holds 5 entries and number starts at 1 - 5 + 3 = -1, so the letters and names lines
 * get no number.
 */
package com.bin.david.form.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.table.TableData;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for SmartTable (com.bin.david.form), which is not served: only the members this app
 * calls. A view that keeps its table and draws it as rows of text in equal-width cells: the title,
 * the column letters, the column names, then one line per row (row numbers first when shown).
 */
public class SmartTable<T> extends View {
    private static final float CELL_W = 160;
    private static final float CELL_H = 40;
    private final TableConfig config = new TableConfig();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TableData<T> tableData;

    public SmartTable(Context context) {
        super(context);
    }

    public SmartTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableConfig getConfig() {
        return config;
    }

    public void setTableData(TableData<T> tableData) {
        this.tableData = tableData;
        requestLayout();
    }

    /** The rows with one column per field of their class (named after the field), no title. */
    public void setData(List<T> data) {
        List<Column<?>> columns = new ArrayList<>();
        if (!data.isEmpty()) {
            for (Field f : data.get(0).getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    columns.add(new Column<String>(f.getName(), f.getName()));
                }
            }
        }
        setTableData(new TableData<>("", data, columns));
    }

    /** The cell texts of each row, as drawn. */
    public List<String[]> getRows() {
        List<String[]> rows = new ArrayList<>();
        if (tableData != null) {
            List<Column<?>> columns = tableData.getColumns();
            for (T row : tableData.getT()) {
                String[] cells = new String[columns.size()];
                for (int c = 0; c < cells.length; c++) {
                    cells[c] = columns.get(c).format(row);
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    private int lineCount() {
        if (tableData == null) {
            return 0;
        }
        return (config.showTableTitle ? 1 : 0) + (config.showXSequence ? 1 : 0) + 1 + tableData.getT().size();
    }

    private int cellCount() {
        return tableData == null ? 0 : tableData.getColumns().size() + (config.showYSequence ? 1 : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize((int) (cellCount() * CELL_W), widthMeasureSpec),
                resolveSize((int) (lineCount() * CELL_H), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (tableData == null) {
            return;
        }
        paint.setColor(Color.BLACK);
        paint.setTextSize(CELL_H / 2);
        List<Column<?>> columns = tableData.getColumns();
        List<String[]> lines = new ArrayList<>();
        String[] letters = new String[columns.size()];
        String[] names = new String[columns.size()];
        for (int c = 0; c < names.length; c++) {
            letters[c] = String.valueOf((char) ('A' + c));
            names[c] = columns.get(c).getColumnName();
        }
        if (config.showXSequence) {
            lines.add(letters);
        }
        lines.add(names);
        lines.addAll(getRows());
        float y = CELL_H * 0.7f;
        if (config.showTableTitle) {
            canvas.drawText(tableData.getTableName(), 4, y, paint);
            y += CELL_H;
        }
        int number = 1 - lines.size() + tableData.getT().size();
        for (String[] line : lines) {
            float x = 4;
            if (config.showYSequence) {
                canvas.drawText(number > 0 ? String.valueOf(number) : "", x, y, paint);
                x += CELL_W;
            }
            for (String cell : line) {
                canvas.drawText(cell, x, y, paint);
                x += CELL_W;
            }
            number++;
            y += CELL_H;
        }
    }
}
