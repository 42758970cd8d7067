/*
 * Checks the CWDM table screen, which turns one "at get pow" reply into the begin and end limits
 * and one list row per channel, using replies from CwdmTestSupport.pow. Each test registers its
 * reply before open() builds the activity. Later replies are swapped in, and the test waits for a
 * number of further polls so that a rejected reply has surely been seen. Rows are read through the
 * adapter's getView, the way the list draws them.
 */
package com.brarero.cwdm.module.cwdm;

import static com.brarero.cwdm.module.cwdm.CwdmTestSupport.await;
import static com.brarero.cwdm.module.cwdm.CwdmTestSupport.pow;
import static com.brarero.cwdm.module.cwdm.CwdmTestSupport.row;
import static java.util.Collections.frequency;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.TextView;

import com.brarero.cwdm.R;
import com.dalrevex.sdk.FakeMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CWDMTableActivityTest {
    /**
     * The four columns read from a row, in the order of the expected arrays.
     */
    private static final int[] CELLS = {R.id.tv_wavelength, R.id.tv_power, R.id.tv_dir, R.id.tv_flag};
    private FakeMeter meter;
    private ActivityController<CWDMTableActivity> controller;

    @Before
    public void setUp() throws Exception {
        meter = new FakeMeter();
        FakeMeter.connect();
    }

    @After
    public void tearDown() throws Exception {
        // The controller stays null when a test fails before open(), so only an opened activity is
        // torn down.
        if (controller != null) controller.pause().stop().destroy();
        meter.close();
    }

    private CWDMTableActivity open() {
        controller = Robolectric.buildActivity(CWDMTableActivity.class).setup();
        return controller.get();
    }

    @Test
    public void fillsEighteenRowsWithPowerDirectionAndVerdict() {
        // channel i at -(25.5 + i) dBm, range -5 .. -30, directions 1,2,1,2...
        meter.reply("at get pow", pow(25, 18));
        CWDMTableActivity activity = open();
        await(() -> "-5.0".equals(activity.tvBegin.getText().toString()));
        assertEquals("-30.0", activity.tvEnd.getText().toString());
        assertEquals(18, activity.lvList.getAdapter().getCount());
        for (int i = 0; i < 18; i++) assertNotEquals("", row(activity.lvList, i, R.id.tv_flag)[0]);
        assertArrayEquals(new String[]{"1271", "-25.5", "-->", "PASS"}, row(activity.lvList, 0, CELLS));
        assertArrayEquals(new String[]{"1291", "-26.5", "<--", "PASS"}, row(activity.lvList, 1, CELLS));
        // 1371 nm is channel 5 at -(25 + 5 + 0.5) = -30.5 dBm, just past the -30 limit, so it
        // fails while still showing the number.
        assertArrayEquals(new String[]{"1371", "-30.5", "<--", "FAIL"}, row(activity.lvList, 5, CELLS));
        // Channel 17 at -42.5 dBm shows LOW and no direction, although its direction line is 2.
        assertArrayEquals(new String[]{"1611", "LOW", "", "FAIL"}, row(activity.lvList, 17, CELLS));
    }

    @Test
    public void rowWithoutAPowerIsBlankInAReusedRowView() {
        // channel 18's line does not parse, so that row gets no power
        meter.reply("at get pow", pow(25, 18).replace("-42.5\r\n", "x\r\n"));
        CWDMTableActivity activity = open();
        await(() -> "-5.0".equals(activity.tvBegin.getText().toString()));
        // Row 0's filled view is passed back as the convertView for row 17, so the blank cells
        // show that the adapter clears old values instead of leaving row 0's.
        View view = activity.lvList.getAdapter().getView(0, null, activity.lvList);
        view = activity.lvList.getAdapter().getView(17, view, activity.lvList);
        for (int id : new int[]{R.id.tv_power, R.id.tv_dir, R.id.tv_flag}) {
            assertEquals("", ((TextView) view.findViewById(id)).getText().toString());
        }
    }

    @Test
    public void replyWithoutPromptIsTakenOneOfMoreThanFortyLinesIgnored() {
        // the 39 lines alone, ended by a line break instead of the prompt
        meter.reply("at get pow", pow(25, 18).replace("msh >", ""));
        CWDMTableActivity activity = open();
        await(() -> "-5.0".equals(activity.tvBegin.getText().toString()));
        assertArrayEquals(new String[]{"1291", "-26.5", "<--", "PASS"}, row(activity.lvList, 1, CELLS));

        // 41 lines with the prompt: more than the parser takes, so the rows keep their values
        meter.reply("at get pow", pow(10, 20));
        int polls = frequency(meter.received(), "at get pow");
        // Two more polls after the change make sure the new reply was parsed; had it been taken,
        // row 1 would read -(10 + 1 + 0.5) = -11.5.
        await(() -> frequency(meter.received(), "at get pow") >= polls + 2);
        assertArrayEquals(new String[]{"1291", "-26.5", "<--", "PASS"}, row(activity.lvList, 1, CELLS));
        // nor does a reply shorter than the echo
        meter.reply("at get pow", "at get\r\n");
        int shortPolls = frequency(meter.received(), "at get pow");
        await(() -> frequency(meter.received(), "at get pow") >= shortPolls + 2);
        // and the rejected replies do not spoil the next one
        meter.reply("at get pow", pow(10, 18));
        await(() -> "-11.5".equals(row(activity.lvList, 1, R.id.tv_power)[0]));
    }
}
