package com.bin.david.form.data.column;

import java.lang.reflect.Field;

/**
 * Stand-in for SmartTable (com.bin.david.form), which is not served: only the members this app
 * calls. A column: its title and the field of the row objects its cells show.
 */
public class Column<T> {
    private final String columnName;
    private final String fieldName;

    public Column(String columnName, String fieldName) {
        this.columnName = columnName;
        this.fieldName = fieldName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The cell text of a row: its field, read by reflection ("" for null). */
    public String format(Object row) {
        try {
            Field field = row.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(row);
            return value == null ? "" : String.valueOf(value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no field " + fieldName, e);
        }
    }
}
