/*
 * Lets the user pick a firmware file under the external-storage firmware folder. The upgrade
 * button then asks the device to reboot through DeviceOperation, and when the reply text allows
 * it, streams the file with BluetoothEngine.updateFirmWare on a background thread. The chosen path
 * goes from onActivityResult into the path field, which upgrade() reads. Upgrade callbacks arrive
 * off the main thread and are passed back with runOnUiThread before they touch views. errorCount
 * is shared by the reboot listener, which resets it, and the failure callback, which counts
 * retries against it.
 */
package com.brarero.cwdm.module.upgrade;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.king.fileselector.FileSelector;
import com.brarero.cwdm.BaseActivity;
import com.brarero.cwdm.R;
import com.dalrevex.sdk.bluetooth.BluetoothEngine;
import com.dalrevex.sdk.operation.DeviceOperation;
import com.dalrevex.sdk.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;

public class UpgradeActivity extends BaseActivity {
    TextView tv_path;
    ProgressBar progressBar;
    TextView tv_progress;
    TextView tv_log;
    String path;
    /**
     * Consecutive updateFirmWare failures; zeroed before each upgrade started from a reboot reply
     * so the retry budget starts again.
     */
    int errorCount = 0;
    /**
     * Created on the first upgrade press and reused after that; closed in onDestroy.
     */
    private DeviceOperation deviceOperation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
    }

    void initView() {
        tv_path = findViewById(R.id.tv_path);
        progressBar = findViewById(R.id.pb_progress);
        tv_progress = findViewById(R.id.tv_progress);
        tv_log = findViewById(R.id.tv_log);

        findViewById(R.id.bt_select).setOnClickListener(view -> {
            FileSelector.Builder builder = new FileSelector.Builder(this);
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalrevex/firmware/";
            // The folder is created first so the selector has an existing root to open.
            File file = new File(rootPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            builder.setFileRoot(rootPath);
            builder.setIsMultiple(false);
            // Request code 100 is what onActivityResult matches to read the selection.
            startActivityForResult(builder.getIntent(), 100);


        });
        findViewById(R.id.bt_download).setOnClickListener(view -> startActivity(new Intent(this, DownloadActivity.class)));
        findViewById(R.id.bt_upgrade).setOnClickListener(view -> {

            if (deviceOperation == null) {
                deviceOperation = new DeviceOperation();
            }
            deviceOperation.rebootDevice(new DeviceOperation.SetDeviceListener() {
                @Override
                public void onResult(String s) {
                    // Two different reply phrases both mean the device is ready to take firmware,
                    // so each resets the retry count and starts the transfer; a reply containing
                    // USB only shows a hint, and any other text is ignored.
                    if (s.contains("upgrade now")) {
                        errorCount = 0;
                        upgrade();
                    } else if (s.contains("enter 1")) {
                        errorCount = 0;
                        upgrade();
                    } else if (s.contains("USB")) {
                        tv_log.setText(getString(R.string.text_must_usb));
                    }
                }

                @Override
                public void onFail() {
                    tv_log.setText(getResources().getString(R.string.tip_upgrade_fail));
                }

                @Override
                public void bluetoothDisconnect() {

                    ToastUtil.getInstance().toastShowL(getResources().getString(R.string.bluetooth_not_connect));
                }
            });


        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    final void upgrade() {
        // updateFirmWare runs on a new thread, so every callback below posts its view updates with
        // runOnUiThread.
        new Thread(() -> BluetoothEngine.getBluetoothEngine().updateFirmWare(path, new BluetoothEngine.UpgradeCallBack() {
            @Override
            public void startConnect() {
                runOnUiThread(() -> tv_log.setText(getResources().getString(R.string.tip_connecting)));
            }

            @Override
            public void startSend() {
                runOnUiThread(() -> {
                    tv_log.setText(getResources().getString(R.string.tip_start_send));
                });
            }

            @Override
            public void sendProgress(int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_log.setText(getResources().getString(R.string.tip_send_file));
                        progressBar.setProgress(progress);
                        tv_progress.setText(progress + "%");
                    }
                });

            }

            @Override
            public void sendFinish() {
                runOnUiThread(() -> {
                    tv_log.setText(getResources().getString(R.string.tip_send_completed));
                    // Bar and label are set to 100 on finish whatever percentage was last
                    // reported.
                    progressBar.setProgress(100);
                    tv_progress.setText("100%");
                });
            }

            @Override
            public void onFail(String error) {
                errorCount++;
                // retry after a short delay until three failures in a row
                if (errorCount < 3) {
                    runOnUiThread(() -> {
                                // new Handler() binds to the calling thread's looper, which is why
                                // it is created inside runOnUiThread. Trace: after a reset,
                                // failures one and two set errorCount to 1 and 2 and each reruns
                                // upgrade() 200 ms later on a fresh thread; the third failure
                                // makes it 3 and shows the error, so one press gives at most three
                                // attempts.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        upgrade();
                                    }
                                }, 200);

                            }
                    );

                } else {
                    runOnUiThread(() -> tv_log.setText(error));
                }

            }
        })).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                if (data != null) {
                    ArrayList<String> strings = data.getStringArrayListExtra("file_path_list");
                    path = strings.get(0).replace("file://", "");
                    tv_path.setText(strings.get(0));

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed only if an upgrade was pressed, since the operation is created on first use.
        if (deviceOperation != null) {
            deviceOperation.close();
        }
    }
}
