/*
 * Connects to the meter at start and shows the link state in one text view, while each button
 * opens one screen. onCreate registers the handler with ServiceEngine before starting the
 * connection, so connection results reach it. The connection starts at once when Bluetooth is on,
 * and otherwise only after the user answers the enable request in onActivityResult. onDestroy
 * unregisters the handler.
 */
package com.brarero.cwdm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.dalrevex.sdk.bluetooth.BluetoothEngine;
import com.dalrevex.sdk.service.ServiceEngine;
import com.dalrevex.sdk.service.servicesend.ConnectFailSendMsg;
import com.dalrevex.sdk.service.servicesend.ConnectSuccessSendMsg;
import com.dalrevex.sdk.service.servicesend.DisConnectSendMsg;

/**
 * The launcher: connects to the paired meter through the service handler, shows the link state
 * and opens each screen.
 */
public class MainActivity extends BaseActivity {
    private TextView tvState;

    /**
     * Created during construction on the main thread, so handleMessage runs there and may set
     * tvState; it acts on the type of msg.obj and ignores any other message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj instanceof ConnectSuccessSendMsg) {
                tvState.setText(R.string.main_connected);
            } else if (msg.obj instanceof ConnectFailSendMsg) {
                tvState.setText(R.string.main_connect_failed);
            } else if (msg.obj instanceof DisConnectSendMsg) {
                tvState.setText(R.string.bluetooth_not_connect);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvState = findViewById(R.id.tv_state);
        openOnClick(R.id.btn_cwdm_power, CWDMPowerActivity.class);
        openOnClick(R.id.btn_cwdm_table, CWDMTableActivity.class);
        openOnClick(R.id.btn_cwdm_history, CWDMHistoryActivity.class);
        openOnClick(R.id.btn_device, DeviceVersionActivity.class);
        openOnClick(R.id.btn_power_setting, PowerSettingActivity.class);
        openOnClick(R.id.btn_otdr_end, OTDREndActivity.class);
        openOnClick(R.id.btn_otdr_details, OTDRDetailsActivity.class);
        openOnClick(R.id.btn_otdr_details1, OTDRDetails1Activity.class);
        openOnClick(R.id.btn_upgrade, UpgradeActivity.class);
        openOnClick(R.id.btn_download, DownloadActivity.class);

        // Registered before any connect attempt starts, so the result of that attempt can reach
        // the handler.
        ServiceEngine.getServiceEngine().addHandler(handler);
        tvState.setText(R.string.tip_connecting);
        // 蓝牙未打开时先请求打开，在 onActivityResult 中再连接
        if (BluetoothEngine.getBluetoothEngine().isOpen()) {
            BluetoothEngine.getBluetoothEngine().autoConnectBluetooth();
        } else {
            BluetoothEngine.getBluetoothEngine().openBluetooth(this);
        }
    }

    /**
     * Binds the button with this id to start the given activity class; each id passed in must
     * exist in activity_main.
     */
    private void openOnClick(int id, Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the enable request made in onCreate is handled here: RESULT_OK means
        // Bluetooth is now on, so connecting can start, and a refusal shows the failed state.
        if (requestCode == BluetoothEngine.OPEN_BLUETOOTH) {
            if (resultCode == RESULT_OK) {
                BluetoothEngine.getBluetoothEngine().autoConnectBluetooth();
            } else {
                tvState.setText(R.string.main_connect_failed);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so ServiceEngine stops delivering link changes to a
        // handler whose views are being torn down.
        ServiceEngine.getServiceEngine().removeHandler(handler);
        super.onDestroy();
    }
}
