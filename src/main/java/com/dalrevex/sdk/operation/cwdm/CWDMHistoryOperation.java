/*
 * Asks the device, through the shared BluetoothEngine, how many history records it holds and what
 * one record contains, and sends calibration commands whose replies are passed on as raw text. For
 * the two history queries, reply chunks are gathered in one StringBuffer, and a chunk schedules a
 * parse on the Handler 100 ms later, so the chunks arriving in that window are read together. Only
 * the count query has a timeout, 3 s, which its first reply chunk cancels. The count query reports
 * to the listener stored by setHistoryLengthListener, while the other methods take their listener
 * per call.
 */
package com.dalrevex.sdk.operation.cwdm;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.dalrevex.sdk.bluetooth.BluetoothEngine;
import com.dalrevex.sdk.command.CWDMHistoryCommands;
import com.dalrevex.sdk.command.FHP2Commands;
import com.dalrevex.sdk.operation.BaseOperation;
import com.dalrevex.sdk.util.LogcatUtil;

import java.util.ArrayList;
import java.util.List;

public class CWDMHistoryOperation extends BaseOperation {
    private static CWDMHistoryOperation operation;

    private CWDMHistoryOperation() {

    }

    /**
     * Creates the instance on the first call only. The Handler field uses the no-argument
     * constructor, which binds to the calling thread's Looper, so that first call must come from a
     * thread with a Looper; every delayed parse and the timeout then run on that thread.
     */
    public static CWDMHistoryOperation getInstance() {
        if (operation == null) {
            operation = new CWDMHistoryOperation();
        }
        return operation;
    }

    private GetHistoryLengthListener getHistoryLengthListener;
    private Handler handler = new Handler();
    /**
     * Holds the text of reply chunks until a delayed parse reads it. Both history queries clear
     * and fill it, so only one of them should be in flight at a time.
     */
    private StringBuffer dataValue = new StringBuffer();
    private int commandIndex = 0;

    /**
     * 获取历史波长数量
     */
    public void getHistoryValue() {
        commandIndex = 1;
        dataValue.delete(0, dataValue.length());
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            BluetoothEngine.getBluetoothEngine().sendData(new CWDMHistoryCommands(), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice device, byte[] value) {
                    // Any reply chunk, with or without the marker, cancels the 3-second timeout
                    // armed below, so after the first chunk only the parse decides between success
                    // and failure.
                    handler.removeCallbacks(timeOut);
                    LogcatUtil.e(">>>>>>" + new String(value));
                    // Only a chunk containing "at" schedules a parse, and the 100 ms delay lets
                    // the chunks after it reach the buffer first. The chunk itself is appended
                    // just below, before the delayed parse runs.
                    if (new String(value).contains("at")) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Several chunks may contain "at", and each posts its own parse.
                                // The first parse to run clears the buffer, so the later ones find
                                // it empty and return without calling the listener.
                                if (dataValue.toString().length() == 0) {
                                    return;
                                }
                                int position;
                                String data = dataValue.toString();
                                position = data.indexOf("at get history");
                                // Cuts off anything received before the echoed command. At
                                // position 0 nothing needs cutting, and at -1, when there is no
                                // echo, the whole buffer is used.
                                if (position > 0) {
                                    data = data.substring(position);
                                }
                                int historyLength;
                                // A reply too short for the echo, or whose first line is not a
                                // count, is a failure.
                                try {
                                    // Skips the 14-character echo and the two characters after it.
                                    // For example, if the echo is followed by two characters, then
                                    // "25", one more character and "\n", then array[0] is "25"
                                    // plus that character, and dropping the last character below
                                    // leaves "25", which gives 25.
                                    data = data.substring(16);
                                    LogcatUtil.e(">>>>>>" + data);

                                    String[] array = data.split("\n");

                                    historyLength = Integer.valueOf(array[0].substring(0, array[0].length() - 1));
                                } catch (RuntimeException e) {
                                    dataValue.delete(0, dataValue.length());
                                    getHistoryLengthListener.onFail();
                                    return;
                                }

                                // The listener is dereferenced without a null check here, in
                                // onFail and in the timeout, so setHistoryLengthListener must have
                                // been called before the query.
                                getHistoryLengthListener.getHistoryLength(historyLength);

                                dataValue.delete(0, dataValue.length());

                            }
                        }, 100);
                    }
                    dataValue.append(new String(value));
                }

                @Override
                public void onWriteFailed() {
                    getHistoryLengthListener.onFail();
                }
            });
            handler.postDelayed(timeOut, 3000);
        } else {
            if (getHistoryLengthListener != null) {
                getHistoryLengthListener.bluetoothDisconnect();
            }
        }
    }

    /**
     * Reports failure when no reply chunk arrives within 3 s. commandIndex is private and is only
     * ever set to 1, just before this is posted, so the check passes whenever it runs.
     */
    Runnable timeOut = new Runnable() {
        @Override
        public void run() {
            if (commandIndex == 1) {
                getHistoryLengthListener.onFail();
            }
        }
    };

    boolean isFirst = true;

    /**
     * 根据历史波长查询历史数据
     */
    public void getHistory(int index, GetPowerWaveLengthListener powerWaveLengthListener) {

        isFirst = true;

        dataValue.delete(0, dataValue.length());

        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            BluetoothEngine.getBluetoothEngine().sendData(new CWDMHistoryCommands(index), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice device, byte[] value) {

                    LogcatUtil.e(">>>>>>" + new String(value));
                    // Unlike the count query, the very first chunk schedules the parse whatever
                    // its content, so the whole reply must arrive within 100 ms of it; later
                    // chunks are only appended. No timeout is armed, so if no chunk arrives the
                    // listener is never called.
                    if (isFirst) {
                        isFirst = false;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (dataValue.toString().length() == 0) {
                                    powerWaveLengthListener.onFail();
                                    return;
                                }
                                String data = dataValue.toString();
                                if (data.contains("]")) {
                                    // Drops everything up to the first "]" and the two characters
                                    // after it; for example, "ab]xy1.5\n…" becomes "1.5\n…".
                                    data = data.substring(data.indexOf("]") + 3);
                                }
                                String[] dataArray = data.split("\n");

                                if (dataArray.length < 20) {
                                    powerWaveLengthListener.onFail();
                                    return;
                                }

                                List<Float> waveLengthList = new ArrayList<>();
                                for (int i = 0; i < 20; i++) {
                                    // A line that is not a number keeps -9999, so the list always
                                    // has exactly 20 entries and a bad line is marked by its value
                                    // rather than dropped. Lines after the 20th are ignored.
                                    float waveLength = -9999;
                                    try {
                                        waveLength = Float.valueOf(dataArray[i]);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    waveLengthList.add(waveLength);
                                }
                                powerWaveLengthListener.getWaveLength(waveLengthList);
                                dataValue.delete(0, dataValue.length());

                            }
                        }, 100);
                    }
                    dataValue.append(new String(value));
                }


                @Override
                public void onWriteFailed() {
                    powerWaveLengthListener.onFail();
                }
            });
        } else {
            if (powerWaveLengthListener != null) {
                powerWaveLengthListener.bluetoothDisconnect();
            }
        }
    }

    /**
     * 开始校准
     */
    public void startCalibration(GetPowerValueListener powerValueListener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            // Each reply chunk is handed to the listener as text, unbuffered and unparsed, so a
            // reply that is split over several chunks produces several calls. endCalibration,
            // setLevel and writeValue work the same way.
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.CAL_START), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice device, byte[] value) {
                    powerValueListener.getPowerValue(new String(value));
                }

                @Override
                public void onWriteFailed() {
                    powerValueListener.onFail();
                }
            });
        } else {
            if (powerValueListener != null) {
                powerValueListener.bluetoothDisconnect();
            }
        }
    }

    /**
     * 结束校准
     */
    public void endCalibration(GetPowerValueListener powerValueListener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.CAL_END), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice device, byte[] value) {
                    powerValueListener.getPowerValue(new String(value));
                }

                @Override
                public void onWriteFailed() {
                    powerValueListener.onFail();
                }
            });
        } else {
            if (powerValueListener != null) {
                powerValueListener.bluetoothDisconnect();
            }
        }
    }

    /**
     * 设置校准等级
     */
    public void setLevel(int index, GetPowerValueListener powerValueListener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.CAL_LEVEL, String.valueOf(index)), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice device, byte[] value) {
                    powerValueListener.getPowerValue(new String(value));
                }

                @Override
                public void onWriteFailed() {
                    powerValueListener.onFail();
                }
            });
        } else {
            if (powerValueListener != null) {
                powerValueListener.bluetoothDisconnect();
            }
        }
    }


    /**
     * 写入校准点
     */
    public void writeValue(int index, float power, GetPowerValueListener powerValueListener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            // Both the point index and the power are sent as text from String.valueOf; for
            // example, a power of -3.5f goes as "-3.5".
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.CAL_POINT, String.valueOf(index), String.valueOf(power)), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice device, byte[] value) {
                    powerValueListener.getPowerValue(new String(value));
                }

                @Override
                public void onWriteFailed() {
                    powerValueListener.onFail();
                }
            });
        } else {
            if (powerValueListener != null) {
                powerValueListener.bluetoothDisconnect();
            }
        }
    }

    public void setHistoryLengthListener(GetHistoryLengthListener getHistoryLengthListener) {
        this.getHistoryLengthListener = getHistoryLengthListener;
    }

    /**
     * Callbacks for getHistoryValue: the parsed count, a failure (timeout, failed write or
     * unparsable reply), or no connection.
     */
    public interface GetHistoryLengthListener {
        void getHistoryLength(int historyLength);

        void onFail();

        void bluetoothDisconnect();
    }

    public interface GetPowerWaveLengthListener {
        void getWaveLength(List<Float> waveLength);

        void onFail();

        void bluetoothDisconnect();
    }

    public interface GetPowerValueListener {
        void getPowerValue(String power);

        void onFail();

        void bluetoothDisconnect();
    }

    @Override
    public void close() {

    }
}
