/*
 * Drives the CWDM power screen against a FakeMeter that answers the "at get wav" and "at get pow"
 * polls with replies built by CwdmTestSupport. Replies are registered before the activity is
 * built, so its first polls are already answered. Each test then swaps a reply and waits for the
 * next poll to bring the change onto the screen. The click helper returns only once the meter has
 * received the expected command, which is how channel stepping and its wrap-around are checked.
 */
package com.brarero.cwdm.module.cwdm;

import static com.brarero.cwdm.module.cwdm.CwdmTestSupport.await;
import static com.brarero.cwdm.module.cwdm.CwdmTestSupport.pow;
import static com.brarero.cwdm.module.cwdm.CwdmTestSupport.reply;
import static com.brarero.cwdm.module.cwdm.CwdmTestSupport.tips;
import static java.util.Collections.frequency;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

@RunWith(RobolectricTestRunner.class)
public class CWDMPowerActivityTest {
    private FakeMeter meter;
    private ActivityController<CWDMPowerActivity> controller;
    private CWDMPowerActivity activity;

    @Before
    public void setUp() throws Exception {
        meter = new FakeMeter();
        // Connecting after the replies are registered and before the activity is built means its
        // first polls get these answers.
        FakeMeter.connect();
        meter.reply("at get wav", reply("at get wav", "1471.00"));
        meter.reply("at get pow", pow(10, 18));
        controller = Robolectric.buildActivity(CWDMPowerActivity.class).setup();
        activity = controller.get();
        // 1471 nm is channel 10: -20.5 dBm; the reference is the value after the two limits
        await(() -> "-20.5dbm".equals(text(activity.tvPower)));
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        meter.close();
    }

    @Test
    public void showsReadingAndStepsToNeighbourChannelsWrappingAtBothEnds() {
        assertEquals("1471.00 nm", text(activity.tvWavelength).replace("\r", ""));
        assertEquals(activity.getString(R.string.text_ref) + "3.25", text(activity.tvRef));
        // Channel 10 now reads -(35 + 10 + 0.5) = -45.5 dBm, which the screen shows as LOW instead
        // of a number.
        meter.reply("at get pow", pow(35, 18));
        await(() -> "LOW".equals(text(activity.tvPower)));

        // The meter still reports 1471 nm after this, so Next steps from 1471 to 1491, not from
        // the 1451 just set.
        click(activity.btnPer, "at set wav[1451.00]");
        click(activity.btnNext, "at set wav[1491.00]");
        meter.reply("at get wav", reply("at get wav", "1271.00"));
        await(() -> text(activity.tvWavelength).startsWith("1271.00"));
        // From the first channel Previous wraps to the last, and below, from the last, Next wraps
        // back to the first.
        click(activity.btnPer, "at set wav[1611.00]");
        meter.reply("at get wav", reply("at get wav", "1611.00"));
        await(() -> text(activity.tvWavelength).startsWith("1611.00"));
        click(activity.btnNext, "at set wav[1271.00]");
    }

    @Test
    public void promptOnlyReplyClearsReadoutAndTipsOncePerRun() {
        String tip = activity.getString(R.string.tip_switch_opm);
        meter.reply("at get wav", "at get wav\r\nmsh >");
        // Counting polls first and then waiting for three more makes sure the empty reply was
        // answered several times, so a single tip shows it is raised once per run of empty
        // replies, not once per poll.
        int polls = frequency(meter.received(), "at get wav");
        await(() -> frequency(meter.received(), "at get wav") >= polls + 3 && tips(tip) > 0);
        assertEquals(1, tips(tip));
        // All three readouts are cleared, so joining them gives an empty string.
        assertEquals("", text(activity.tvPower) + text(activity.tvRef) + text(activity.tvWavelength));

        // a reading in between arms the tip again
        meter.reply("at get wav", reply("at get wav", "1471.00"));
        await(() -> "-20.5dbm".equals(text(activity.tvPower)));
        meter.reply("at get wav", "at get wav\r\nmsh >");
        await(() -> tips(tip) == 2);
    }

    /**
     * Idles the main looper so the click's posted work runs, then waits until the meter has
     * received the command.
     */
    private void click(View button, String command) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> meter.received().contains(command));
    }

    private static String text(android.widget.TextView tv) {
        return tv.getText().toString();
    }
}
