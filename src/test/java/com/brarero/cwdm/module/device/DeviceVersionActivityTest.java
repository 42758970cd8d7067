/*
 * Exercises the device version screen over a FakeMeter: the start button sends "at idn" and then
 * "at ver", and the screen writes the model and version text only once the version reply is
 * complete. One test feeds that reply to the BluetoothEngine by hand in pieces. Another advances
 * the main looper's clock to drive retries of an unanswered "at idn" to a failure toast. The last
 * checks that the reset, power-off and reboot buttons send their commands.
 */
package com.brarero.cwdm.module.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.TextView;

import com.brarero.cwdm.R;
import com.dalrevex.sdk.FakeMeter;
import com.dalrevex.sdk.bluetooth.BluetoothEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DeviceVersionActivityTest {
    private FakeMeter meter;
    private DeviceVersionActivity activity;

    @Before
    public void setUp() {
        meter = new FakeMeter();
        FakeMeter.connect();
        activity = Robolectric.buildActivity(DeviceVersionActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        meter.close();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts how often the meter has received this exact command line.
     */
    private int sent(String command) {
        return Collections.frequency(meter.received(), command);
    }

    @Test
    public void showsTheModelAndVersionTheMeterSent() {
        meter.reply("at idn", "at idn\r\nProduct Name :CWDM-1\r\nmsh >");
        meter.reply("at ver", "at ver\r\nSoftVer: V1.2\r\nHardVer: V2.0\r\nmsh >");
        click(R.id.bt_start);
        TextView text = activity.findViewById(R.id.tv_name);
        // The hardware version comes last in the shown text, so seeing V2.0 means the whole text
        // is there.
        FakeMeter.await(() -> text.getText().toString().contains("V2.0"));
        String shown = text.getText().toString();
        assertTrue(shown, shown.startsWith(activity.getString(R.string.text_device_model)));
        assertTrue(shown, shown.contains(activity.getString(R.string.text_product_name) + "CWDM-1"));
        assertTrue(shown, shown.contains(activity.getString(R.string.text_version)));
        assertTrue(shown, shown.contains(activity.getString(R.string.text_software_version) + "V1.2"));
        assertTrue(shown, shown.contains(activity.getString(R.string.text_hardware_version) + "V2.0"));
    }

    @Test
    public void showsTheVersionOnceWhenItsReplyComesInPieces() {
        // Only "at idn" is answered; the "at ver" reply is fed to the engine by hand below.
        meter.reply("at idn", "at idn\r\nProduct Name :CWDM-1\r\nmsh >");
        click(R.id.bt_start);
        FakeMeter.await(() -> sent("at ver") == 1);
        TextView text = activity.findViewById(R.id.tv_name);
        BluetoothDevice device = FakeMeter.pair();
        BluetoothEngine engine = BluetoothEngine.getBluetoothEngine();
        // The first piece ends inside "SoftVer", so the reply stays incomplete until the prompt
        // arrives.
        engine.onRead(device, "at ver\r\nSoftV".getBytes());
        engine.onRead(device, "er: V1.2\r\n".getBytes());
        // Two pieces without the prompt show nothing yet, not even the model part.
        assertEquals("", text.getText().toString());
        engine.onRead(device, "HardVer: V2.0\r\nmsh >".getBytes());
        // Once the prompt arrives the version lines close the text, each ending in a carriage
        // return and line feed.
        assertTrue(text.getText().toString().endsWith(activity.getString(R.string.text_version) + "\r\n"
                + activity.getString(R.string.text_software_version) + "V1.2\r\n"
                + activity.getString(R.string.text_hardware_version) + "V2.0\r\n"));
    }

    @Test
    public void toastsTheReadFailureAfterFourUnansweredTries() {
        click(R.id.bt_start);
        // Each pass waits for try n to be sent, then advances 3 seconds, which brings try n + 1;
        // three passes reach the fourth try.
        for (int tries = 1; tries < 4; tries++) {
            // An effectively final copy for the lambda.
            int sentSoFar = tries;
            FakeMeter.await(() -> sent("at idn") == sentSoFar);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        FakeMeter.await(() -> sent("at idn") == 4);
        // The fourth try alone brings no toast; only the next 3 seconds bring the failure toast,
        // and no fifth try is sent.
        assertEquals(0, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(activity.getString(R.string.version_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(4, sent("at idn"));
    }

    @Test
    public void resetPowerOffAndRebootSendTheirCommands() {
        meter.reply("*rst", "*rst\r\nmsh >");
        click(R.id.bt_reset);
        FakeMeter.await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.onu_setting_success), ShadowToast.getTextOfLatestToast());
        // The power-off and reboot commands get no reply; the test only checks that each was sent
        // once.
        click(R.id.bt_close);
        click(R.id.bt_reboot);
        FakeMeter.await(() -> sent("sys off[1]") == 1 && sent("at sys upgrade") == 1);
    }
}
