/*
 * Screen for device-level commands sent through one DeviceOperation instance: reading the model
 * and version, software reset, close and reboot. onCreate looks up the views in initView and then
 * wires callbacks in initListener, which must run second because it uses the DeviceOperation that
 * initView creates. The version and reset requests open a progress dialog before sending, and each
 * of their callbacks closes it. Close and reboot results are only logged. The DeviceOperation is
 * closed in onDestroy.
 */
package com.brarero.cwdm.module.device;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brarero.cwdm.BaseActivity;
import com.brarero.cwdm.R;
import com.dalrevex.sdk.operation.DeviceOperation;
import com.dalrevex.sdk.util.LogcatUtil;
import com.dalrevex.sdk.util.ToastUtil;

public class DeviceVersionActivity extends BaseActivity {
    DeviceOperation deviceOperation;
    TextView tvText;
    Button btBuzzer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_version);
        initView();

        initListener();
    }

    private void initView() {
        deviceOperation = new DeviceOperation();
        tvText = findViewById(R.id.tv_name);
        btBuzzer = findViewById(R.id.bt_buzzer);
    }

    private void initListener() {
        // Registered once, before any button can be tapped, so each later getDeviceVersion call
        // reports here.
        deviceOperation.setDeviceVersionListener(new DeviceOperation.GetDeviceVersionListener() {
            @Override
            public void getDeviceVersion(String deviceModel, String version) {
                // Replaces the English label prefixes with localized text, matching exactly:
                // "SoftVer: 1.2" becomes the localized software-version label followed by "1.2",
                // but "SoftVer:1.2", with no space, is left unchanged.
                if (deviceModel.contains("Product Name :")) {
                    deviceModel = deviceModel.replace("Product Name :", getString(R.string.text_product_name));
                }
                if (version.contains("SoftVer: ")) {
                    version = version.replace("SoftVer: ", getString(R.string.text_software_version));
                }
                if (version.contains("HardVer: ")) {
                    version = version.replace("HardVer: ", getString(R.string.text_hardware_version));
                }
                // Two lines of output: the model label and model, then a newline, then the version
                // label and version.
                tvText.setText(getResources().getString(R.string.text_device_model) + deviceModel + "\n" +
                        getResources().getString(R.string.text_version) + version);
                dissProgressDialog();
            }

            @Override
            public void onFail() {
                dissProgressDialog();
                ToastUtil.getInstance().toastShowL(getString(R.string.version_fail));
            }

            @Override
            public void bluetoothDisconnect() {
                dissProgressDialog();
                showAlertDialog(getString(R.string.bluetooth_not_connect));
            }
        });

        findViewById(R.id.bt_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onClick already runs on the UI thread, so runOnUiThread runs this at once and
                // the dialog is shown before the request is sent.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(getString(R.string.version_reading));
                    }
                });

                deviceOperation.getDeviceVersion();
            }
        });

        findViewById(R.id.bt_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset listener is replaced on every tap just before softwareReset, so only
                // the most recent listener receives a result.
                showProgressDialog(getString(R.string.onu_setting_wait));
                deviceOperation.setSoftwareResetListener(new DeviceOperation.SoftwareResetListener() {
                    @Override
                    public void onReslut(boolean result) {
                        if (result) {
                            ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_success));
                        } else {
                            ToastUtil.getInstance().toastShowL(getString(R.string.onu_setting_failed));
                        }
                        dissProgressDialog();
                    }

                    @Override
                    public void bluetoothDisconnect() {
                        dissProgressDialog();
                        showAlertDialog(getString(R.string.bluetooth_not_connect));
                    }
                });
                deviceOperation.softwareReset();
            }
        });

        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result is only written to the log. The empty onFail and bluetoothDisconnect
                // callbacks mean no message is shown in those cases.
                deviceOperation.closeDevice(new DeviceOperation.SetDeviceListener() {
                    @Override
                    public void onResult(String result) {
                        LogcatUtil.e(result);
                    }

                    @Override
                    public void onFail() {

                    }

                    @Override
                    public void bluetoothDisconnect() {

                    }
                });

            }
        });

        findViewById(R.id.bt_reboot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handled the same way as close: the result is logged, and failure and disconnect
                // are silent.
                deviceOperation.rebootDevice(new DeviceOperation.SetDeviceListener() {
                    @Override
                    public void onResult(String result) {
                        LogcatUtil.e(result);
                    }

                    @Override
                    public void onFail() {

                    }

                    @Override
                    public void bluetoothDisconnect() {

                    }
                });
            }
        });

        findViewById(R.id.bt_serial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog("获取产品序列号中...");
                    }
                });

            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // deviceOperation is created in onCreate, so it is never null here.
        deviceOperation.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.onu_config_test, menu);
        return true;
    }
}
