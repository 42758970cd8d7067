/*
 * Runs both OTDR detail screens on a FakeMeter whose replies are set up before connecting: the two
 * raw curves from play, the on/off answer, a result with four events and the meter's attenuation.
 * Tests press start and wait until the event table holds three rows. They then compare the table,
 * the summary and the chart's y values with levels computed from the known samples. Saving is
 * checked by reading back the single file written under each screen's data folder. The two screens
 * differ in where the chart starts, how table cells are formatted and what the saved file holds.
 */
package com.brarero.cwdm.module.otdr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.brarero.cwdm.R;
import com.dalrevex.sdk.FakeMeter;
import com.dalrevex.sdk.OtdrFrames;
import com.dalrevex.sdk.util.OTDRUtil;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Both OTDR test screens against a fake meter whose two curves are cut from one known trace: noise,
 * a launch reflection at sample 60, 30 dB of backscatter, a 3 dB step at 1000, a reflective end at
 * 2000 (45 dB), then noise. The first curve saturates above 40 dB (both reflections), the second
 * is the trace attenuated by 15 dB, so joining them gives the trace back.
 */
@RunWith(RobolectricTestRunner.class)
public class OTDRDetailsActivityTest {
    private static final int N = 2600;
    /**
     * The meter's attenuation between the curves in raw units of 1000 per dB, so 15000 is 15 dB.
     */
    private static final int ATT = 15000;
    private final int[] trace = new int[N];
    private final int[] first = new int[N];
    private final int[] second = new int[N];
    /**
     * Distance per sample, from which the expected table distances are built.
     */
    private final float dsp = OTDRUtil.getDSP(299792485L, 14685L, 400L);
    private FakeMeter meter;
    /**
     * A wildcard because the tests open two different activity classes.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        meter = new FakeMeter();
        play(60);
        meter.reply("at set otdr[1]", OtdrFrames.onOff(true));
        meter.reply("at get otdr result", OtdrFrames.result(0, 492.0, 3.0,
                OtdrFrames.event('S', 0, 0, 0, 0), OtdrFrames.event('F', 60, 0, 0, 50),
                OtdrFrames.event('F', 1000, 3, 3, 0), OtdrFrames.event('E', 2000, 0, 3, 18)));
        // The meter reports the attenuation it used, 15000, between the echo and the prompt.
        meter.reply("at get otdr att", "at get otdr att\r\n" + ATT + "\r\nmsh >");
        // Connecting after the replies are registered means the screens' first requests are
        // already answered.
        FakeMeter.connect();
    }

    /** The trace with its launch reflection at the given sample, and the two curves of it. */
    private void play(int launch) {
        for (int i = 0; i < N; i++) {
            // Noise of 7 to 9 dB lies before the launch and from sample 2010 on; the launch
            // reflection is 60 dB for 10 samples, then 30 dB backscatter, 27 dB after the step at
            // 1000, and 45 dB for the end reflection from 2000 to 2009.
            double level = i < launch || i >= 2010 ? 7 + (i * 7 % 5) * 0.5
                    : i < launch + 10 ? 60 : i < 1000 ? 30 : i < 2000 ? 27 : 45;
            // Raw values count down from 65535 at 1000 per dB, so 30 dB is 35535.
            trace[i] = (int) Math.round(65535 - level * 1000);
            // The first curve cannot go above 40 dB: 25535 is 65535 - 40000, so the 60 and 45 dB
            // reflections are cut at 40.
            first[i] = Math.max(trace[i], 25535);
            // The second curve is 15 dB lower and floors at 0 dB, so the launch at 60 dB becomes
            // 45 dB (20535), and adding ATT back gives the trace's 5535; the noise is lost here
            // and kept only in the first curve.
            second[i] = Math.min(trace[i] + ATT, 65535);
        }
        // Registered again on every call; the locale test relies on the new curves being what the
        // next start receives.
        meter.reply("at get otdr curve[1]", OtdrFrames.rawData(first));
        meter.reply("at get otdr curve[2]", OtdrFrames.rawData(second));
    }

    @After
    public void tearDown() {
        // Every test opens a screen, so the controller is set by then.
        controller.pause().stop().destroy();
        meter.close();
    }

    @Test
    public void detailsTestFillsTableSummaryAndChartAndSavesTheJoinedTrace() throws Exception {
        Activity activity = open(OTDRDetailsActivity.class);
        // Saving before any test has run only brings the no-data toast.
        click(activity, R.id.btn_save);
        assertEquals(activity.getString(R.string.otdr_no_data), ShadowToast.getTextOfLatestToast());

        SmartTable<?> table = activity.findViewById(R.id.otdr_bottom_view);
        click(activity, R.id.otdr_start);
        FakeMeter.await(() -> table.getRows().size() == 3);

        // Distances are counted from the launch (the first F event); the step is not reflective.
        DecimalFormat f = new DecimalFormat("0.00");
        // The end event at sample 2000 measured from the launch at 60, with two decimals: (2000 -
        // 60) * dsp.
        String end = f.format(2000 * dsp - 60 * dsp);
        List<String[]> rows = table.getRows();
        // Four events come back but the table holds three rows, the first being the launch at
        // distance 0; its fifth cell is not checked.
        assertRow(rows.get(0), "1", activity.getString(R.string.start), "0.00", "0.0", null, "0.0");
        // The values after the sample in each event land in the fourth, sixth and fifth cells in
        // that order, so the end event's 0, 3, 18 reads 0.0, 18.0, 3.0 in the row below.
        assertRow(rows.get(1), "2", activity.getString(R.string.otdr_type_no), f.format(1000 * dsp - 60 * dsp),
                "3.0", "0.0", "3.0");
        assertRow(rows.get(2), "3", activity.getString(R.string.otdr_type_end), end, "0.0", "18.0", "3.0");
        // The summary distance is the end event's table distance with an m suffix.
        assertEquals(end + "m", text(activity, R.id.tv_distance));
        assertEquals("3.0dB", text(activity, R.id.tv_tloss));

        // The chart holds the joined trace from 4 samples before the launch, the launch at x = 0.
        LineChart chart = activity.findViewById(R.id.otdr_chart);
        // Sample 56 is four samples before the launch at 60; the launch shows 60.0 dB, which only
        // the joined trace has above 40.
        assertArrayEquals(levels(trace, 56), ys(chart), 0f);
        // Entry 4 is the launch sample, placed at x = 0.
        assertEquals(0f, chart.getData().getDataSetByIndex(0).getValues().get(4).getX(), 1e-3f);

        View panel = activity.findViewById(R.id.ll_result);
        // The result button switches between the chart and the result panel and back.
        click(activity, R.id.otdr_result);
        assertEquals(View.GONE, chart.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(activity, R.id.otdr_result);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(View.GONE, panel.getVisibility());

        List<String> expected = new ArrayList<>();
        // The saved file holds all 2600 joined samples in dB, not just the part drawn from sample
        // 56 on.
        for (int raw : trace) {
            expected.add(String.valueOf((65535.0f - raw) / 1000));
        }
        assertEquals(expected, saved(activity, "/examplevendor/data/"));
    }

    @Test
    public void detailsChartHasTheLaunchAtZeroWhereverItLiesInACommaLocale() {
        Locale locale = Locale.getDefault();
        // A German default locale writes decimals with a comma; the chart must come out the same.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity activity = open(OTDRDetailsActivity.class);
            SmartTable<?> table = activity.findViewById(R.id.otdr_bottom_view);
            LineChart chart = activity.findViewById(R.id.otdr_chart);
            // {launch, first sample drawn}: fewer than 4 samples before a launch at 2; from the
            // launch at 150 the curve is drawn from sample 75
            for (int[] c : new int[][]{{2, 0}, {150, 75}}) {
                // Only the curves change and the result still names sample 60, so the zero point
                // follows the launch in the curve itself.
                play(c[0]);
                click(activity, R.id.otdr_start);
                FakeMeter.await(() -> table.getRows().size() == 3);
                assertArrayEquals(levels(trace, c[1]), ys(chart), 0f);
                // The launch entry is the launch sample minus the first sample drawn: 2 - 0 = 2
                // and 150 - 75 = 75.
                assertEquals(0f, chart.getData().getDataSetByIndex(0).getValues().get(c[0] - c[1]).getX(), 1e-3f);
            }
        } finally {
            // Restored so later tests run under the original default locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void details1FillsThreeChartsAndTableAndSavesTheCurveJoinedAt20000() throws Exception {
        Activity activity = open(OTDRDetails1Activity.class);
        SmartTable<?> table = activity.findViewById(R.id.otdr_bottom_view);
        click(activity, R.id.otdr_start);
        FakeMeter.await(() -> table.getRows().size() == 3);

        // Each chart starts at the launch the meter's own result names (sample 60).
        assertArrayEquals(levels(first, 60), ys(activity.findViewById(R.id.otdr_chart)), 0f);
        assertArrayEquals(levels(second, 60), ys(activity.findViewById(R.id.otdr_chart1)), 0f);
        // The third chart is the joined trace.
        assertArrayEquals(levels(trace, 60), ys(activity.findViewById(R.id.otdr_chart2)), 0f);

        List<String[]> rows = table.getRows();
        // This screen's labels are fixed strings and its distances are unrounded float text,
        // unlike the other screen's resource labels and two decimals.
        assertRow(rows.get(0), "1", "开始", "0.0", "0.0", null, "0.0");
        assertRow(rows.get(1), "2", "事件点", String.valueOf(1000 * dsp - 60 * dsp), "3.0", "0.0", "3.0");
        assertRow(rows.get(2), "3", "结束", String.valueOf(2000 * dsp - 60 * dsp), "0.0", "18.0", "3.0");

        View charts = activity.findViewById(R.id.ll_chart);
        // The look button shows the table in place of the charts, and a second click switches
        // back.
        click(activity, R.id.btn_look);
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals(View.GONE, charts.getVisibility());
        click(activity, R.id.btn_look);
        assertEquals(View.GONE, table.getVisibility());
        assertEquals(View.VISIBLE, charts.getVisibility());

        // Joined at 20000 instead of the meter's 15000: the saturated samples come out 5000 lower.
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < N; i++) {
            // Only the samples the first curve cut at 40 dB come from the second curve, now 20000
            // lower; the launch saves 20535 - 20000 = 535 instead of the trace's 5535. All values
            // are saved raw, not in dB.
            expected.add(String.valueOf(first[i] == 25535 ? trace[i] + ATT - 20000 : trace[i]));
        }
        assertEquals(expected, saved(activity, "/dalrevex/data/"));
    }

    private Activity open(Class<? extends Activity> screen) {
        // Kept for tearDown.
        controller = Robolectric.buildActivity(screen).setup();
        return controller.get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Checks every cell but those given as null. */
    private static void assertRow(String[] row, String... cells) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                assertEquals(Arrays.toString(row), cells[i], row[i]);
            }
        }
    }

    private static float[] levels(int[] raw, int from) {
        float[] y = new float[raw.length - from];
        for (int i = 0; i < y.length; i++) {
            // Raw to dB: 35535 gives (65535 - 35535) / 1000 = 30.0.
            y[i] = (65535.0f - raw[from + i]) / 1000;
        }
        return y;
    }

    private static float[] ys(LineChart chart) {
        // Only the first data set is read.
        List<Entry> values = chart.getData().getDataSetByIndex(0).getValues();
        float[] y = new float[values.size()];
        for (int i = 0; i < y.length; i++) {
            y[i] = values.get(i).getY();
        }
        return y;
    }

    /** Saves, waits for the wait dialog to close, and reads the one file written under the folder. */
    private static List<String> saved(Activity activity, String dir) throws Exception {
        click(activity, R.id.btn_save);
        // The latest dialog after the click is the save's wait dialog; the file is complete once
        // it closes.
        Dialog dialog = ShadowDialog.getLatestDialog();
        FakeMeter.await(() -> !dialog.isShowing());
        File[] files = new File(Environment.getExternalStorageDirectory(), dir).listFiles();
        // Exactly one file must be under the folder after the save.
        assertEquals(1, files.length);
        return Files.readAllLines(files[0].toPath());
    }
}
