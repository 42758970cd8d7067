/*
 * Drives MainActivity on Robolectric against a FakeMeter. Each test builds the screen, waits for
 * the tv_state label to show an expected string, then checks what the screen does next. The tests
 * cover three cases: a connected link with the screen each button starts, a failed connect when
 * the meter is closed or no device is bonded, and the request to turn Bluetooth on. Each test gets
 * a fresh meter from setUp, and tearDown closes it.
 */
package com.brarero.cwdm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brarero.cwdm.module.cwdm.CWDMHistoryActivity;
import com.brarero.cwdm.module.cwdm.CWDMPowerActivity;
import com.brarero.cwdm.module.cwdm.CWDMTableActivity;
import com.brarero.cwdm.module.device.DeviceVersionActivity;
import com.brarero.cwdm.module.otdr.OTDRDetails1Activity;
import com.brarero.cwdm.module.otdr.OTDRDetailsActivity;
import com.brarero.cwdm.module.otdr.OTDREndActivity;
import com.brarero.cwdm.module.power.PowerSettingActivity;
import com.brarero.cwdm.module.upgrade.DownloadActivity;
import com.brarero.cwdm.module.upgrade.UpgradeActivity;
import com.dalrevex.sdk.FakeMeter;
import com.dalrevex.sdk.bluetooth.BluetoothEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private FakeMeter meter;

    @Before
    public void setUp() {
        meter = new FakeMeter();
        FakeMeter.pair();
    }

    @After
    public void tearDown() {
        meter.close();
    }

    /**
     * Compares the label's text with the resource's text, not with its id, so the condition holds
     * only once the activity has set exactly that string.
     */
    private static void awaitState(MainActivity activity, int string) {
        TextView state = activity.findViewById(R.id.tv_state);
        FakeMeter.await(() -> state.getText().toString().equals(activity.getString(string)));
    }

    @Test
    public void connectsShowsTheLinkStateAndOpensEachScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitState(activity, R.string.main_connected);

        int[] buttons = {R.id.btn_cwdm_power, R.id.btn_cwdm_table, R.id.btn_cwdm_history, R.id.btn_device,
                R.id.btn_power_setting, R.id.btn_otdr_end, R.id.btn_otdr_details, R.id.btn_otdr_details1,
                R.id.btn_upgrade, R.id.btn_download};
        Class<?>[] screens = {CWDMPowerActivity.class, CWDMTableActivity.class, CWDMHistoryActivity.class,
                DeviceVersionActivity.class, PowerSettingActivity.class, OTDREndActivity.class,
                OTDRDetailsActivity.class, OTDRDetails1Activity.class, UpgradeActivity.class, DownloadActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // Idling the main looper runs anything the click posted before the next started
            // activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Buttons and screens pair up by index, so both arrays must keep the same length and
            // order.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Disconnecting through the engine must bring the label back to the not-connected string.
        BluetoothEngine.getBluetoothEngine().disConnectBluetooth();
        awaitState(activity, R.string.bluetooth_not_connect);
    }

    @Test
    public void showsTheFailureWithoutAMeterOrAPairedDevice() {
        // Closing the meter before the activity is built leaves the connect attempt nothing to
        // reach.
        meter.close();
        MainActivity noMeter = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitState(noMeter, R.string.main_connect_failed);

        // An empty bonded set gives the second activity no device to pick, which also ends in the
        // connect-failed string.
        shadowOf(BluetoothEngine.getBluetoothEngine().getBluetoothAdapter()).setBondedDevices(new HashSet<>());
        MainActivity notPaired = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitState(notPaired, R.string.main_connect_failed);
    }

    @Test
    public void asksToTurnBluetoothOnAndConnectsWhenItIs() {
        BluetoothAdapter adapter = BluetoothEngine.getBluetoothEngine().getBluetoothAdapter();
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // With Bluetooth off, the activity asks to enable it and uses
        // BluetoothEngine.OPEN_BLUETOOTH as the request code.
        assertEquals(BluetoothEngine.OPEN_BLUETOOTH, ask.requestCode);

        shadowOf(adapter).setEnabled(true);
        // The adapter is turned on before RESULT_OK is delivered, so the connect that follows can
        // reach the connected state.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        awaitState(activity, R.string.main_connected);
    }
}
