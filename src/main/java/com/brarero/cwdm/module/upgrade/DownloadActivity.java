/*
 * Fetches a firmware catalog XML from Const.firmwareServer into the app cache folder, keeps its
 * entries of type "cwdm" and lists them through UpgradeDownloadAdapter. The adapter's callbacks
 * drive two flows. downloadFile saves a row's file beside the catalog and rescans which rows are
 * already present. upgrade checks the saved file's name and MD5, asks the device to reboot into
 * upgrade mode, then streams the file over Bluetooth in upgradeFirmware with up to three attempts.
 * initView must run before initData, since it sets the path that both downloads write into. The
 * menu item opens UpgradeActivity for a local upgrade.
 */
package com.brarero.cwdm.module.upgrade;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.AnalyticsListener;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.brarero.cwdm.BaseActivity;
import com.brarero.cwdm.R;
import com.brarero.cwdm.model.FirmwareInfo;
import com.brarero.cwdm.util.DialogUtil;
import com.brarero.cwdm.util.FileUtil;
import com.brarero.cwdm.xml.PullXMLReader;
import com.dalrevex.sdk.bluetooth.BluetoothEngine;
import com.dalrevex.sdk.constant.Const;
import com.dalrevex.sdk.operation.DeviceOperation;
import com.dalrevex.sdk.util.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class DownloadActivity extends BaseActivity {
    ListView lv_list;
    private Handler handler;
    /**
     * Rows of the list. The adapter receives this same list object, so refilling it and calling
     * notifyDataSetChanged updates the screen.
     */
    private List<FirmwareInfo> dataList = new ArrayList<>();
    UpgradeDownloadAdapter adapter;
    /**
     * Cache folder that holds both the catalog and every downloaded firmware file. It is set in
     * initView and read by every later step.
     */
    private String path;
    /**
     * Progress dialog for firmware download and flashing. It is kept apart from the BaseActivity
     * dialog controlled by showProgressDialog and dissProgressDialog, and upgradeFirmware replaces
     * it on each attempt.
     */
    ProgressDialog myProgressDialog;
    /**
     * Created on the first upgrade tap and reused after that; onDestroy closes it.
     */
    private DeviceOperation deviceOperation ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        initView();
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 添加本地升级菜单项
        MenuItem upgradeMenuItem = menu.add(getResources().getString(R.string.menu_location_upgrade));
        // 设置显示方式
        upgradeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Returning false leaves the click unconsumed, so the normal menu handling still runs
        // after the new screen is started.
        upgradeMenuItem.setOnMenuItemClickListener(clickedItem ->{
            Intent intent=new Intent(DownloadActivity.this, UpgradeActivity.class);
            // 启动新的activity
            startActivity(intent);
            return false;
        });

        return super.onCreateOptionsMenu(menu);
    }

    void initView() {
        //下载地址
        path = getApplicationContext().getCacheDir().getAbsolutePath();
        File fi = new File(path);

        // Both downloads write into this folder, so it is created if absent.
        if (!fi.exists()) {
            fi.mkdirs();
        }
        //固件下载适配器
        adapter = new UpgradeDownloadAdapter(getApplicationContext(), dataList, new UpgradeDownloadAdapter.ClickCallBack() {
            @Override
            public void downloadFile(final int position) {
                //设置下载的固件
                myProgressDialog = DialogUtil.showProgressDialog(DownloadActivity.this,getResources().getString(R.string.tip_firmware_download),getResources().getString(R.string.tip_download));
                // The file is stored as path plus the row's name, which is where upgrade and
                // updateDownloadList later look for it.
                AndroidNetworking.download(Const.firmwareServer + dataList.get(position).getUrl(), path, dataList.get(position).getName())
                        .setTag("download")
                        .setPriority(Priority.HIGH)
                        .build()
                        .setAnalyticsListener(new AnalyticsListener() {
                            @Override
                            public void onReceived(long timeTakenInMillis, long bytesSent, long bytesReceived, boolean isFromCache) {
                            }
                        }).setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        // The product is computed in long before the cast. For example, 512 of
                        // 2048 bytes gives 51200 / 2048 = 25 percent.
                        int progress = (int) ((bytesDownloaded * 100) / totalBytes);
                        if (myProgressDialog != null) {
                            myProgressDialog.setProgress(progress);
                        }
                    }
                }).startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        if (myProgressDialog != null) {
                            myProgressDialog.dismiss();
                        }
                        // Rescans the folder so the row just saved is marked once its MD5 matches
                        // the catalog.
                        updateDownloadList();
                    }

                    @Override
                    public void onError(ANError anError) {
                        ToastUtil.getInstance().toastShowL(getResources().getString(R.string.tip_download_error));
                        if (myProgressDialog != null) {
                            myProgressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void upgrade(final int index) {
                final String filePath =path+ "/" + dataList.get(index).getName() ;
                if (filePath == null || "".equals(filePath)) {
                    ToastUtil.getInstance().toastShowL(getResources().getString(R.string.tip_select_firmware));
                } else {
                    // The checks run in order: the name must contain ".bin", then the saved file
                    // must exist and match the catalog MD5. A row that was never downloaded
                    // therefore fails the second check and shows the download error toast.
                    if (!filePath.contains(".bin")) {
                        ToastUtil.getInstance().toastShowL(getResources().getString(R.string.tip_must_bin));
                    } else if (!matchesMd5(new File(filePath), dataList.get(index).getMd5())) {
                        ToastUtil.getInstance().toastShowL(getResources().getString(R.string.tip_download_error));
                    } else {
                        /*确认固件为bin文件，通过蓝牙进入升级模式*/
                        showProgressDialog(getResources().getString(R.string.tip_enter_upgrade), false);
                        if (deviceOperation == null){
                            deviceOperation = new DeviceOperation() ;
                        }
                        // The device's reply picks the next step. "upgrade now" or "enter 1"
                        // starts flashing, while "USB" means the device must be in USB mode first,
                        // so the dialog closes.
                        deviceOperation.rebootDevice(new DeviceOperation.SetDeviceListener() {
                            @Override
                            public void onResult(String result) {
                                //进入UPDATE模式
                                if (result.contains("upgrade now")) {//进入UPDATE成功，更新固件
                                    // Entering upgrade mode resets the failure count, so each
                                    // reboot gets its own three attempts.
                                    errorCount = 0 ;
                                    upgradeFirmware(path + "/" + dataList.get(index).getName());
                                }else if(result.contains("enter 1")){
                                    errorCount = 0 ;
                                    upgradeFirmware(path + "/" + dataList.get(index).getName());
                                }
                                else if (result.contains("USB")){//必须在USB模式
                                    dissProgressDialog();
                                    ToastUtil.getInstance().toastShowL(getString(R.string.text_must_usb));
                                }

                            }

                            @Override
                            public void onFail() {
                                dissProgressDialog();
                                ToastUtil.getInstance().toastShowL(getResources().getString(R.string.tip_enter_upgrade_failed));
                            }

                            @Override
                            public void bluetoothDisconnect() {
                                dissProgressDialog();
                                ToastUtil.getInstance().toastShowL(getResources().getString(R.string.bluetooth_not_connect));
                            }
                        });
                    }
                }
            }
        });
        lv_list = findViewById(R.id.lv_list);
        lv_list.setAdapter(adapter);
    }

    void initData() {
        showProgressDialog(getResources().getString(R.string.tip_loading_firmware),true);
        handler = new Handler();
        // If the catalog download has not completed within 10 seconds, the timeout closes the
        // loading dialog and reports failure. Completion, failure and onDestroy remove this
        // callback.
        handler.postDelayed(timeout, 10000);
        // The catalog has a fixed file name, so each load writes to the same file in the cache
        // folder.
        AndroidNetworking.download(Const.firmwareServer + "/cwdm_firmware.xml", path, "cwdm_firmware.xml")
                .setTag("download")
                .setPriority(Priority.HIGH)
                .build()
                .setAnalyticsListener(new AnalyticsListener() {
                    @Override
                    public void onReceived(long timeTakenInMillis, long bytesSent, long bytesReceived, boolean isFromCache) {

                    }
                })
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // Cancels the pending timeout so it cannot close the dialog or show a
                        // failure toast after success.
                        handler.removeCallbacks(timeout);
                        dissProgressDialog();
                        // Emptied first so that the list holds only entries of this catalog.
                        dataList.clear();
                        File catalogFile = new File(path + "/" + "cwdm_firmware.xml");
                        try {
                            List<FirmwareInfo> list = PullXMLReader.readFirmwareXML(new FileInputStream(catalogFile));
                            // A null parse result leaves the list empty, and a missing file only
                            // prints its stack trace.
                            if (list != null) {
                                for (FirmwareInfo info : list) {
                                    // Only entries whose type is exactly "cwdm" are kept; the
                                    // catalog's other entries are dropped.
                                    if ("cwdm".equals(info.getType())) {
                                        dataList.add(info);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                // Marks rows whose file is already in the cache folder with a
                                // matching MD5.
                                updateDownloadList();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        handler.removeCallbacks(timeout);
                        dissProgressDialog();
                        ToastUtil.getInstance().toastShowL(getResources().getString(R.string.tip_firmware_load_failed));
                    }
                });
    }

    /**
     * Posted by initData, it shows the same failure toast as a failed catalog download.
     */
    Runnable timeout = new Runnable() {
        @Override
        public void run() {
            dissProgressDialog();
            ToastUtil.getInstance().toastShowL(getResources().getString(R.string.tip_firmware_load_failed));
        }
    };
    /**
     * Counts failures of the current flashing run. The first and second failure each schedule a
     * retry, and the third shows the error and stops, so a run gets at most three attempts.
     */
    int errorCount = 0;

    /**
     * Closes any earlier dialog before showing a fresh one, so repeated attempts never stack
     * dialogs.
     */
    final void upgradeFirmware(final String firmwarePath) {
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
        myProgressDialog = DialogUtil.showProgressDialog(DownloadActivity.this,getResources().getString(R.string.title_upgrade),getResources().getString(R.string.tip_connecting));
        // updateFirmWare runs on a new thread. Each callback posts its dialog work through
        // runOnUiThread, since views may only be changed on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothEngine.getBluetoothEngine().updateFirmWare(firmwarePath, new BluetoothEngine.UpgradeCallBack() {
                    @Override
                    public void startConnect() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myProgressDialog.setMessage(getResources().getString(R.string.tip_connecting));
                            }
                        });
                    }

                    @Override
                    public void startSend() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myProgressDialog.setMessage(getResources().getString(R.string.tip_start_send));
                            }
                        });
                    }

                    @Override
                    public void sendProgress(final int progress) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myProgressDialog.setMessage(getResources().getString(R.string.tip_send_file));
                                myProgressDialog.setProgress(progress);
                            }
                        });
                    }

                    @Override
                    public void sendFinish() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both dialogs are closed: the BaseActivity one opened when
                                // entering upgrade mode, and this method's own.
                                dissProgressDialog();
                                if (myProgressDialog.isShowing()) {
                                    myProgressDialog.dismiss();
                                }
                                ToastUtil.getInstance().toastShowL(getResources().getString(R.string.tip_upgrade_success));

                                myProgressDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onFail(final String error) {
                        errorCount++;
                        if (errorCount < 3) {
                            // 失败后延时重试
                            runOnUiThread(() -> {
                                // The Handler is created inside runOnUiThread, so it belongs to
                                // the main looper. The retry starts 200 ms later and opens a new
                                // dialog.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        upgradeFirmware(firmwarePath);
                                    }
                                }, 200);
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The error text passed to this callback is shown as the
                                    // toast.
                                    ToastUtil.getInstance().toastShowL(error);
                                    if (myProgressDialog.isShowing()) {
                                        myProgressDialog.dismiss();
                                    }
                                    dissProgressDialog();
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the timeout so it cannot touch the closed screen. The device operation is closed
        // only if an upgrade created it.
        handler.removeCallbacks(timeout);
        if (deviceOperation != null) {
            deviceOperation.close();
        }
    }
    /**
     * Paths of the regular files in the cache folder, refreshed by each updateDownloadList call.
     */
    private List<String> localFile = new ArrayList<>();

    /**
     * Returns false when no MD5 is expected, when the path is not an existing regular file, or
     * when the hash cannot be computed. Otherwise the two strings must be exactly equal, letter
     * case included.
     */
    private static boolean matchesMd5(File file, String expectedMd5) {
        if (expectedMd5 == null || !file.isFile()) {
            return false;
        }
        String actualMd5 = FileUtil.getFileMD5(file);
        return actualMd5 != null && actualMd5.equals(expectedMd5);
    }

    /**
     * A row is marked when some file's path ends with the row's name and that file's MD5 equals
     * the catalog value.
     */
    private void updateDownloadList() {
        localFile = getFiles(path);

        for (FirmwareInfo info : dataList) {
            for (String temp : localFile) {
                if (temp.endsWith(info.getName())) {
                    if (FileUtil.getFileMD5(new File(temp)).equals(info.getMd5())) {
                        info.setCheck(true);
                    }
                }
            }

        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Lists only the regular files directly inside the folder; subfolders add nothing. Each entry
     * is the folder path joined with the file name, for example path/a.bin.
     */
    public static List<String> getFiles(String path) {
        List<String> files = new ArrayList<String>();
        File file = new File(path);
        File[] tempList = file.listFiles();
        for (int i = 0; i < tempList.length; i++) {
            if (tempList[i].isFile()) {
                files.add(tempList[i].toString());
            }
            if (tempList[i].isDirectory()) {
            }
        }
        return files;
    }
}
