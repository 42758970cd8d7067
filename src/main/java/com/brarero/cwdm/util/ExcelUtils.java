/*
 * Writes string tables to an .xls file in two steps: initExcel must run first to create the
 * workbook and its header row, then each writeObjListToExcel call reopens the file and appends
 * rows beneath the last row present.
 */
package com.brarero.cwdm.util;

import android.content.Context;

import com.dalrevex.sdk.util.LogcatUtil;

import java.io.File;
import java.util.ArrayList;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * .xls export with jxl: initExcel creates the file with one sheet and its title row,
 * writeObjListToExcel appends the rows under it.
 */
public class ExcelUtils {

    /**
     * 创建Excel文件，写入表头（第0行）
     */
    public static void initExcel(String path, String sheetName, String[] title) {
        try {
            // Writing a new workbook to path replaces any file already there, so calling this
            // again discards rows written earlier.
            WritableWorkbook workbook = Workbook.createWorkbook(new File(path));
            WritableSheet sheet = workbook.createSheet(sheetName, 0);
            for (int col = 0; col < title.length; col++) {
                sheet.addCell(new Label(col, 0, title[col]));
            }
            workbook.write();
            workbook.close();
        } catch (Exception e) {
            // Failures are only logged; the caller is not told.
            LogcatUtil.e("initExcel: " + e.getMessage());
        }
    }

    /**
     * 将数据逐行写入已创建的Excel文件第一个工作表，接在已有的行之后
     */
    public static void writeObjListToExcel(ArrayList<ArrayList<String>> objList, String path, Context context, SaveCallBack callBack) {
        boolean success = false;
        try {
            File file = new File(path);
            Workbook book = Workbook.getWorkbook(file);
            // The workbook read from the file cannot be edited, so a writable copy of it is
            // created over the same file.
            WritableWorkbook workbook = Workbook.createWorkbook(file, book);
            WritableSheet sheet = workbook.getSheet(0);
            // getRows counts the rows already present: right after initExcel it is 1, so the first
            // list goes to row 1 and the next call starts after the last row written.
            int start = sheet.getRows();
            for (int row = 0; row < objList.size(); row++) {
                ArrayList<String> cells = objList.get(row);
                for (int col = 0; col < cells.size(); col++) {
                    sheet.addCell(new Label(col, start + row, cells.get(col)));
                }
            }
            workbook.write();
            workbook.close();
            book.close();
            success = true;
        } catch (Exception e) {
            LogcatUtil.e("writeObjListToExcel: " + e.getMessage());
        }
        // Called once, on the calling thread, whether or not writing succeeded; success stays
        // false if any step threw.
        callBack.onResult(success);
    }

    public interface SaveCallBack {
        void onResult(boolean success);
    }
}
