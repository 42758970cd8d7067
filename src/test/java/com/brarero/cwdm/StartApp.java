package com.brarero.cwdm;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalrevex.sdk.constant.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;

/**
 * The start command: runs MainActivity on Robolectric, the Android host, and prints what the
 * screen shows once the connect attempt has an outcome (at most 10 s). The host's part and no
 * more: Bluetooth on and one bonded device whose name holds a Const.flags entry. The Bluetooth
 * stand-in links to 127.0.0.1 on the port of -Dbt.port (default 6000), where the meter listens.
 * Run it by name: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dbt.port=6000
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice meter = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(meter).setName(Const.flags[0] + "-1");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(meter)));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.tv_state);
        long end = System.currentTimeMillis() + 10000;
        while (state.getText().toString().equals(activity.getString(R.string.tip_connecting))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("---- screen (bt.port " + System.getProperty("bt.port", "6000") + ") ----");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            System.out.println(view instanceof Button ? "[" + text + "]" : text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
