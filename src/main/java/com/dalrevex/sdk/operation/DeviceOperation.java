/*
 * Runs device-level requests over the shared BluetoothEngine: a chained read of model and software
 * version, a software reset, power-off, and an upgrade/reboot request. Version replies may arrive
 * in pieces, so each piece has the echoed command removed and is appended to resultData until the
 * "msh >" prompt shows the reply is complete. The model text is then kept in deviceVersion while
 * the software version is read. One Handler carries both the retry timeout for the model read and
 * the failure timeout for the reboot, and close() drops both.
 */
package com.dalrevex.sdk.operation;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.dalrevex.sdk.bluetooth.BluetoothEngine;
import com.dalrevex.sdk.command.FHP2Commands;
import com.dalrevex.sdk.util.LogcatUtil;

public class DeviceOperation extends BaseOperation {

    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that builds this
     * object, and the timeout runnables run on that thread.
     */
    private Handler handler = new Handler();
    private String deviceVersion = null;
    private boolean isSoftwareReset = false;
    GetDeviceVersionListener getDeviceVersionListener;
    SoftwareResetListener softwareResetListener;
    private int commandIndex = 0;
    private SetDeviceListener setDeviceListener;

    /**
     * Counts how many times the model request has been resent after a timeout in the current
     * getDeviceVersion run.
     */
    private int count = 0;
    private Runnable switchTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // count starts at 0, and timeouts at counts 0, 1 and 2 each resend, so the request
            // goes out four times in all. The timeout seen at count 3 reports onFail and clears
            // the handler through close().
            if (count == 3) {
                if (getDeviceVersionListener != null) {
                    getDeviceVersionListener.onFail();
                }
                close();
            } else {
                count++;
                doDeviceVersion();
            }
        }
    };

    /**
     * 获取设备版本*
     */
    public void getDeviceVersion() {
        deviceVersion = null;
        // Resetting count here gives each public call its own full set of retries; retries call
        // doDeviceVersion directly and keep counting.
        count = 0;
        doDeviceVersion();
    }

    private void doDeviceVersion() {
        // Cleared before each send so that text from an earlier timed-out attempt is not joined to
        // the new reply.
        resultData = "";
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.DEVICE_MODEL), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice bluetoothDevice, byte[] data) {
                    // Any piece of the reply counts as a response and cancels the pending retry,
                    // even before the prompt arrives.
                    handler.removeCallbacks(switchTimeOutRunnable);
                    String result = new String(data);
                    LogcatUtil.e(">>>>>>" + result);
                    boolean isEnd = false;
                    String prompt = "msh >";
                    if (result.contains(FHP2Commands.DEVICE_MODEL)) {
                        result = result.replace(FHP2Commands.DEVICE_MODEL, "");
                    }
                    // The prompt marks the end of the reply; until it appears, pieces keep piling
                    // up and the software version is not requested.
                    if (result.contains(prompt)) {
                        result = result.replace(prompt, "");
                        isEnd = true;
                    }
                    resultData += result;
                    if (isEnd) {
                        deviceVersion = resultData;
                        getSoftwareVersion();
                    }
                }

                @Override
                public void onWriteFailed() {

                }
            });
            // Arms the 3-second timeout after the send; a reply cancels it, and otherwise
            // switchTimeOutRunnable either retries or fails.
            handler.postDelayed(switchTimeOutRunnable, 3000);
        } else {
            // When not connected there is no send, no timeout and no retry.
            if (getDeviceVersionListener != null) {
                getDeviceVersionListener.bluetoothDisconnect();
            }
        }
    }

    /**
     * 获取软件版本*
     */
    private void getSoftwareVersion() {
        // Runs only after the model reply is complete. This reply is gathered the same way, up to
        // the prompt, and then passed on with the stored model text. No timeout is posted for it.
        resultData = "";
        BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.SOFTWARE_MODEL), new BluetoothEngine.BluetoothResultCallBack() {
            @Override
            public void onResult(BluetoothDevice bluetoothDevice, byte[] data) {
                handler.removeCallbacks(switchTimeOutRunnable);
                String result = new String(data);
                String prompt = "msh >";
                boolean isEnd = false;
                if (result.contains(FHP2Commands.SOFTWARE_MODEL)) {
                    result = result.replace(FHP2Commands.SOFTWARE_MODEL, "");
                }
                if (result.contains(prompt)) {
                    result = result.replace(prompt, "");
                    isEnd = true;
                }
                resultData += result;
                // Both texts are reported together, and only after the software reply's prompt;
                // with no listener set the result is dropped.
                if (isEnd && getDeviceVersionListener != null) {
                    getDeviceVersionListener.getDeviceVersion(deviceVersion, resultData);
                }
            }

            @Override
            public void onWriteFailed() {

            }
        });
    }

    /*************** 功率计复位 *************/
    public void softwareReset() {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            isSoftwareReset = true;
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.SOFTWARE_RESET), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice bluetoothDevice, byte[] data) {
                    if (softwareResetListener != null) {
                        // Any reply containing "error" is reported as failure, and every other
                        // reply as success.
                        if (new String(data).contains("error")) {
                            softwareResetListener.onReslut(false);
                        } else {
                            softwareResetListener.onReslut(true);
                        }
                    }
                }

                @Override
                public void onWriteFailed() {

                }
            });
        } else {
            if (softwareResetListener != null) {
                softwareResetListener.bluetoothDisconnect();
            }
        }
    }


    public void setDeviceVersionListener(GetDeviceVersionListener getDeviceVersionListener) {
        this.getDeviceVersionListener = getDeviceVersionListener;
    }

    public void setSoftwareResetListener(SoftwareResetListener softwareResetListener) {
        this.softwareResetListener = softwareResetListener;
    }

    public void closeDevice(SetDeviceListener listener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            // Sends "sys off[1]"; the raw reply text goes to the listener, and a failed write goes
            // to onFail.
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.SYS_OFF,"1"), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice bluetoothDevice, byte[] data) {
                    listener.onResult(new String(data));
                }

                @Override
                public void onWriteFailed() {
                    listener.onFail();
                }
            });
        } else {
            if (listener != null) {
                listener.bluetoothDisconnect();
            }
        }
    }

    public void rebootDevice(SetDeviceListener listener) {
        // Set before sending so timeoutRunnable can tell that the pending timeout belongs to this
        // reboot request. The listener is stored for the same reason, since the runnable has no
        // other way to reach it.
        commandIndex = 1;
        this.setDeviceListener = listener;
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.SYS_UPGRADE), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice bluetoothDevice, byte[] data) {
                    handler.removeCallbacks(timeoutRunnable);
                    listener.onResult(new String(data));
                }

                @Override
                public void onWriteFailed() {
                    handler.removeCallbacks(timeoutRunnable);
                    listener.onFail();
                }
            }, true);
            // If no reply comes within 3 s, timeoutRunnable calls onFail on the stored listener. A
            // reply or a failed write removes the timeout first.
            handler.postDelayed(timeoutRunnable, 3000);
        } else {
            if (listener != null) {
                listener.bluetoothDisconnect();
            }
        }
    }

    /**
     * Shared by both version steps, and getSoftwareVersion clears it, so the model text must be
     * copied into deviceVersion first.
     */
    String resultData = "";
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports only while commandIndex is 1, and only rebootDevice sets it.
            if (commandIndex == 1) {
                if (setDeviceListener != null) {
                    setDeviceListener.onFail();
                }
            }
        }
    };

    @Override
    public void close() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * device receives the model text and software the version text, each with the echoed command
     * and the prompt removed.
     */
    public interface GetDeviceVersionListener {
        void getDeviceVersion(String device, String software);

        void onFail();

        void bluetoothDisconnect();
    }

    public interface SoftwareResetListener {
        /**
         * isSuccess is true unless the reply contained "error".
         */
        void onReslut(boolean isSuccess);

        void bluetoothDisconnect();
    }

    public interface SetDeviceListener {
        void onResult(String result);

        void onFail();

        void bluetoothDisconnect();
    }
}
