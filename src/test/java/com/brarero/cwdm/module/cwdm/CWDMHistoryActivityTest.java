/*
 * Checks CWDMHistoryActivity against scripted FakeMeter replies: the record count from "at get
 * history", each record from "at get history[n]", the list and limits shown, and the Excel export.
 * Each test scripts its replies before open() builds the screen, then waits on a screen condition
 * with await. tearDown destroys the activity and closes the meter. Exports go under dalrevex/excel
 * in external storage; setUp sets that storage to mounted and one test toggles it.
 */
package com.brarero.cwdm.module.cwdm;

import static com.brarero.cwdm.module.cwdm.CwdmTestSupport.await;
import static com.brarero.cwdm.module.cwdm.CwdmTestSupport.reply;
import static com.brarero.cwdm.module.cwdm.CwdmTestSupport.row;
import static com.brarero.cwdm.module.cwdm.CwdmTestSupport.tips;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.brarero.cwdm.R;
import com.dalrevex.sdk.FakeMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class CWDMHistoryActivityTest {
    /**
     * These are the cell ids of one power row in display order (index, wavelength, power, flag);
     * the export check reads the same four cells in the same order.
     */
    private static final int[] CELLS = {R.id.tv_index, R.id.tv_wavelength, R.id.tv_power, R.id.tv_flag};
    private FakeMeter meter;
    private ActivityController<CWDMHistoryActivity> controller;
    private CWDMHistoryActivity activity;
    private File excelDir;

    @Before
    public void setUp() throws Exception {
        meter = new FakeMeter();
        FakeMeter.connect();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        excelDir = new File(Environment.getExternalStorageDirectory(), "dalrevex/excel");
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        meter.close();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so every reply a test needs
        // is scripted before this call.
        controller = Robolectric.buildActivity(CWDMHistoryActivity.class).setup();
        activity = controller.get();
    }

    /** 18 powers -(first + i + 0.5) dBm, then the given lines (begin, end). */
    private static String record(int n, int first, String... limits) {
        // Example: record(2, 25, "-10.00", "-30.00") gives the lines -25.5 through -42.5, followed
        // by -10.00 and -30.00, which makes 20 lines inside the reply.
        String[] lines = new String[18 + limits.length];
        for (int i = 0; i < 18; i++) lines[i] = String.valueOf(-(first + i + 0.5f));
        System.arraycopy(limits, 0, lines, 18, limits.length);
        return reply("at get history[" + n + "]", lines);
    }

    @Test
    public void listsRecordsShowsChosenOneAndExportsTheShownValues() throws Exception {
        meter.reply("at get history", reply("at get history", "2"));
        meter.reply("at get history[1]", record(1, 1, "0.00", "-50.00"));
        meter.reply("at get history[2]", record(2, 25, "-10.00", "-30.00"));
        open();
        // The first record's end of -50.00 shows as -50.0 before any click, so the first record
        // loads on its own.
        await(() -> "-50.0".equals(activity.tvEnd.getText().toString()));
        assertEquals(2, activity.lvItemList.getAdapter().getCount());
        // The item list holds one entry per record number from the count reply; the second entry
        // reads 2.
        assertArrayEquals(new String[]{"2"}, row(activity.lvItemList, 1, R.id.tv_text));

        // Clicking position 1 loads record 2, whose end of -30.00 replaces the -50.0.
        activity.lvItemList.performItemClick(null, 1, 0);
        await(() -> "-30.0".equals(activity.tvEnd.getText().toString()));
        assertEquals("-10.0", activity.tvBegin.getText().toString());
        assertEquals(18, activity.lvList.getAdapter().getCount());
        // powers -25.5 .. -42.5 against begin -10 and end -30
        assertArrayEquals(new String[]{"1", "1271", "-25.5", "PASS"}, row(activity.lvList, 0, CELLS));
        // Wavelengths step by 20 from 1271, so row 5 is 1271 + 5 × 20 = 1371; its power of -30.5
        // lies below the end of -30 and fails.
        assertArrayEquals(new String[]{"6", "1371", "-30.5", "FAIL"}, row(activity.lvList, 5, CELLS));
        // Row 17's power of -42.5 shows as LOW rather than as a number, and the row still fails.
        assertArrayEquals(new String[]{"18", "1611", "LOW", "FAIL"}, row(activity.lvList, 17, CELLS));

        // without mounted storage the export only reports the failure
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tips(activity.getString(R.string.data_save_failed)));
        assertFalse(excelDir.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        // With storage mounted again, the export writes exactly one .xls file into the directory
        // and toasts that file's path.
        File[] files = excelDir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".xls"));
        assertEquals(activity.getString(R.string.file_save) + files[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        Workbook book = Workbook.getWorkbook(files[0]);
        Sheet sheet = book.getSheet("history");
        assertEquals(activity.getString(R.string.power_wavelength), sheet.getCell(1, 0).getContents());
        // The sheet has 19 rows: a header, then one row per power, each matching the list cells
        // exactly as shown.
        assertEquals(19, sheet.getRows());
        for (int i = 0; i < 18; i++) {
            String[] shown = row(activity.lvList, i, CELLS);
            for (int c = 0; c < 4; c++) assertEquals(shown[c], sheet.getCell(c, i + 1).getContents());
        }
        // Begin and end sit in columns 4 and 5 of the first data row, formatted the same way as on
        // screen.
        assertEquals("-10.0", sheet.getCell(4, 1).getContents());
        assertEquals("-30.0", sheet.getCell(5, 1).getContents());
        book.close();
    }

    @Test
    public void menuWithNoRecordLoadedShowsNoHistoryTip() {
        meter.reply("at get history", reply("at get history", "0"));
        open();
        // A count of 0 ends with the power list hidden, and the menu is clicked only after that.
        await(() -> activity.lvList.getVisibility() == View.GONE);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, tips(activity.getString(R.string.power_no_history)));
        assertFalse(excelDir.exists() && excelDir.list().length > 0);
    }

    @Test
    public void recordReplyOfFewerThanTwentyLinesShowsReadFailTip() {
        meter.reply("at get history", reply("at get history", "1"));
        // 18 lines and the prompt, without begin and end
        meter.reply("at get history[1]", record(1, 1));
        open();
        await(() -> tips(activity.getString(R.string.tip_read_fail)) == 1);
        assertEquals(0, activity.lvList.getAdapter().getCount());
        // the failed read leaves nothing behind for the screen's next opening
        controller.pause().stop().destroy();
        // Once rescripted with both limits, the same record loads and shows an end of -50.0.
        meter.reply("at get history[1]", record(1, 1, "0.00", "-50.00"));
        open();
        await(() -> "-50.0".equals(activity.tvEnd.getText().toString()));
    }

    @Test
    public void noAnswerToTheCountOrOnlyItsEchoShowsTimeOutTip() {
        // No reply is scripted at all, so the count request times out and the record list stays
        // empty.
        open();
        await(() -> tips(activity.getString(R.string.tip_time_out)) == 1);
        assertEquals(0, activity.lvItemList.getAdapter().getCount());

        controller.pause().stop().destroy();
        // A reply that is only the echoed command, with no value, also gives the timeout tip; the
        // count reaches 2 because it includes the first opening's tip.
        meter.reply("at get history", "at get history\r\n");
        open();
        await(() -> tips(activity.getString(R.string.tip_time_out)) == 2);
        assertEquals(0, activity.lvItemList.getAdapter().getCount());
    }
}
