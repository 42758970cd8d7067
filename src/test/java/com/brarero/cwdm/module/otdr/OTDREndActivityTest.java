/*
 * Checks the OTDR end screen against a FakeMeter: start sends "at set otdr[1]" and then asks for
 * the result, whose state, distance and loss the screen writes as three lines. Replies are
 * registered inside each test. The first test's start is therefore answered, while the second
 * first gets silence and then a result frame with a broken checksum.
 */
package com.brarero.cwdm.module.otdr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.brarero.cwdm.R;
import com.dalrevex.sdk.FakeMeter;
import com.dalrevex.sdk.OtdrFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OTDREndActivityTest {
    private FakeMeter meter;
    private ActivityController<OTDREndActivity> controller;
    private OTDREndActivity activity;

    @Before
    public void setUp() throws Exception {
        meter = new FakeMeter();
        FakeMeter.connect();
        controller = Robolectric.buildActivity(OTDREndActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        meter.close();
    }

    @Test
    public void startShowsDecodedEndStateDistanceAndLoss() {
        meter.reply("at set otdr[1]", OtdrFrames.onOff(true));
        meter.reply("at get otdr result", OtdrFrames.result(3, 1234.56, 3.25,
                OtdrFrames.event('S', 0, 0, 0, 0), OtdrFrames.event('E', 4838, 0.5, 3.25, -45.5)));
        start();
        FakeMeter.await(() -> text().startsWith("状态"));
        // The distance shown is the result's own 1234.56, not one derived from the end event at
        // sample 4838.
        assertEquals("状态：断纤type:3\n距离（m）：1234.56\n链路损耗（dB）：3.25", text());
    }

    @Test
    public void silentMeterTimesOutAndBadCrcFailsTheCheck() {
        start();
        FakeMeter.await(() -> meter.received().contains("at set otdr[1]"));
        // With nothing registered the command goes unanswered, and 10 seconds of looper time bring
        // the timeout toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("蓝牙请求超时", ShadowToast.getTextOfLatestToast());

        meter.reply("at set otdr[1]", OtdrFrames.onOff(true));
        // A result frame with a bad checksum brings the check-failed toast and leaves the text
        // empty.
        meter.reply("at get otdr result", OtdrFrames.badCrc(OtdrFrames.result(1, 10, 1)));
        start();
        FakeMeter.await(() -> "蓝牙数据包校验失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text());
    }

    private void start() {
        // Idles the main looper so the click's posted work runs before the test goes on.
        activity.findViewById(R.id.bt_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text() {
        return ((TextView) activity.findViewById(R.id.tv_name)).getText().toString();
    }
}
