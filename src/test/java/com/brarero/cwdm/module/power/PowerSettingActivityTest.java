/*
 * Tests the power settings screen over a FakeMeter whose "get wavelength" answer is registered
 * before the activity is built, so the spinner starts on the meter's wavelength. Each button sends
 * one command and reports through a toast, which clickForToast waits for by counting toasts. A
 * reply holding an "error" line gives the failure toast. With the link closed, the five buttons
 * tested each toast the lost connection and close their wait dialog.
 */
package com.brarero.cwdm.module.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.brarero.cwdm.R;
import com.dalrevex.sdk.FakeMeter;
import com.dalrevex.sdk.bluetooth.BluetoothEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PowerSettingActivityTest {
    private FakeMeter meter;
    private PowerSettingActivity activity;

    @Before
    public void setUp() {
        meter = new FakeMeter();
        meter.reply("get wavelength", "get wavelength\r\n1550nm\r\nmsh >");
        FakeMeter.connect();
        activity = Robolectric.buildActivity(PowerSettingActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        meter.close();
    }

    /** Clicks and returns the toast that the click brings. */
    private String clickForToast(int id) {
        // Counting first means the wait needs a new toast, even when its text matches the previous
        // one.
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FakeMeter.await(() -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void selectsTheMetersWavelengthAndSetsTheChosenOne() {
        Spinner spinner = activity.findViewById(R.id.spinner);
        // The reply's 1550nm selects the spinner item "1550".
        FakeMeter.await(() -> "1550".equals(spinner.getSelectedItem()));

        meter.reply("set wavelength[1310nm]", "set wavelength[1310nm]\r\n1310nm\r\nmsh >");
        // Item 2 must be the 1310 entry, since only "set wavelength[1310nm]" has a reply
        // registered.
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.onu_setting_success), clickForToast(R.id.btn_setting));
    }

    @Test
    public void clearCorrectionAndCoefficientButtonsSendTheirCommands() {
        String success = activity.getString(R.string.onu_setting_success);
        meter.reply("set history reset", "set history reset\r\nmsh >");
        // The only reply with an error line, which turns this button's toast into the failure
        // text.
        meter.reply("set linear reset", "set linear reset\r\nerror\r\nmsh >");
        meter.reply("set power[-3.00]", "set power[-3.00]\r\nmsh >");
        meter.reply("set coeff reset", "set coeff reset\r\nmsh >");
        assertEquals(success, clickForToast(R.id.btn_clear));
        assertEquals(activity.getString(R.string.onu_setting_failed), clickForToast(R.id.btn_clear_linear));

        // With the power field empty the button asks for a value and sends no "set power" command.
        assertEquals(activity.getString(R.string.power_please_correction), clickForToast(R.id.btn_setting_correction));
        assertFalse(meter.received().stream().anyMatch(line -> line.startsWith("set power")));
        ((EditText) activity.findViewById(R.id.et_power)).setText("-3.00");
        assertEquals(success, clickForToast(R.id.btn_setting_correction));

        assertEquals(success, clickForToast(R.id.btn_coeff));
    }

    @Test
    public void everyCommandReportsALostLinkAndClosesItsWait() {
        // Closing the fake meter drops the link; the wait ends when the engine reports it
        // disconnected.
        meter.close();
        FakeMeter.await(() -> !BluetoothEngine.getBluetoothEngine().getConnectStatus());
        ((EditText) activity.findViewById(R.id.et_power)).setText("-3.00");
        for (int id : new int[]{R.id.btn_setting, R.id.btn_clear, R.id.btn_clear_linear,
                R.id.btn_setting_correction, R.id.btn_coeff}) {
            assertEquals(activity.getString(R.string.bluetooth_not_connect), clickForToast(id));
            // Each failed command also closes the wait dialog it opened.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
