/*
 * Reads live readings from the device over the shared BluetoothEngine and sends a wavelength
 * setting. Both reads follow one pattern: each reply chunk is appended to a shared StringBuffer,
 * and a chunk containing "at" schedules a parse on the Handler 100 ms later, so the chunks
 * arriving in that window are read together. The wavelength read passes the text after the echoed
 * command on unparsed. The power read hands it to checkData, which splits it into lines and turns
 * them into channel powers, two single readings, a humidity and control values. Both reads report
 * to listeners stored by the setters, while setWaveLength takes its listener per call.
 */
package com.dalrevex.sdk.operation.cwdm;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.dalrevex.sdk.bluetooth.BluetoothEngine;
import com.dalrevex.sdk.command.CWDMCommands;
import com.dalrevex.sdk.operation.BaseOperation;
import com.dalrevex.sdk.util.LogcatUtil;

import java.util.ArrayList;
import java.util.List;

public class CWDMOperation extends BaseOperation {
    private static CWDMOperation operation;

    private CWDMOperation() {

    }

    /**
     * Builds the instance on the first call. The Handler field binds to the Looper of the thread
     * making that call, which must have one, and every delayed parse runs on that thread.
     */
    public static CWDMOperation getInstance() {
        if (operation == null) {
            operation = new CWDMOperation();
        }
        return operation;
    }

    private GetPowerWaveLengthListener getPowerWaveLengthListener;
    private GetPowerValueListener getPowerValueListener;
    private Handler handler = new Handler();

    /**
     * 获取所有通道的波长值
     */
    public void getPowerWaveLength() {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            // This read does not clear the buffer before sending, so any text still in it from an
            // earlier read is parsed together with this reply.
            BluetoothEngine.getBluetoothEngine().sendData(new CWDMCommands(CWDMCommands.GET_WAVELENGTH), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice device, byte[] value) {
                    // Only a chunk containing "at" schedules a parse, and the 100 ms delay lets
                    // the chunks after it arrive. Every chunk, marker or not, is appended below,
                    // before the delayed parse runs.
                    if (new String(value).contains("at")) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (dataValue.toString().length() == 0) {
                                    return;
                                }
                                String data = dataValue.toString();
                                int position;
                                position = data.indexOf("at get wav");
                                // Cuts off text before the echo. At position 0 nothing needs
                                // cutting, and at -1, when there is no echo, the whole buffer is
                                // used.
                                if (position > 0) {
                                    data = data.substring(position);
                                }

                                // Skips "at get wav" (10 characters) plus the two after it. The
                                // rest goes to the listener unparsed. A reply too short for that is
                                // a failure.
                                if (data.length() < 12) {
                                    dataValue.delete(0, dataValue.length());
                                    getPowerWaveLengthListener.onFail();
                                    return;
                                }
                                data = data.substring(12);

                                getPowerWaveLengthListener.getWaveLength(data);

                                dataValue.delete(0, dataValue.length());

                            }
                        }, 100);
                    }
                    dataValue.append(new String(value));
                }

                @Override
                public void onWriteFailed() {
                    getPowerWaveLengthListener.onFail();
                }
            });
        } else {
            if (getPowerWaveLengthListener != null) {
                getPowerWaveLengthListener.bluetoothDisconnect();
            }
        }
    }

    /**
     * Shared by both reads. getPowerValue clears it when it starts, and each parse clears it after
     * calling the listener.
     */
    StringBuffer dataValue = new StringBuffer();

    /**
     * 获取所有通道的功率值
     */
    public void getPowerValue() {
        dataValue.delete(0, dataValue.length());
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            BluetoothEngine.getBluetoothEngine().sendData(new CWDMCommands(CWDMCommands.GET_POWER), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice device, byte[] value) {
                    if (new String(value).contains("at")) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (dataValue.toString().length() == 0) {
                                    return;
                                }
                                String data = dataValue.toString();
                                int position;
                                position = data.indexOf("at get pow");
                                if (position > 0) {
                                    data = data.substring(position);
                                }
                                // Skips "at get pow" (10 characters) plus the two after it. A
                                // reply too short for that is a failure.
                                if (data.length() < 12) {
                                    dataValue.delete(0, dataValue.length());
                                    getPowerValueListener.onFail();
                                    return;
                                }
                                data = data.substring(12);
                                checkData(data);
                            }
                        }, 100);
                    }
                    dataValue.append(new String(value));
                }

                @Override
                public void onWriteFailed() {
                    getPowerValueListener.onFail();
                }
            });
        } else {
            if (getPowerValueListener != null) {
                getPowerValueListener.bluetoothDisconnect();
            }
        }
    }

    private void checkData(String data) {
        // 通道功率值
        List<Float> powerList = new ArrayList<>();

        float humidity = 0f;

        if (data.contains("at get ")) {
            // replaceAll takes a regular expression, but these patterns hold no special characters
            // and match literally. "pow" is removed wherever it occurs, not only after an echo.
            data = data.replaceAll("at get ", "");
        }
        if (data.contains("pow")) {
            data = data.replaceAll("pow", "");
        }
        if (data.contains("at get")) {
            data = data.replaceAll("at get", "");
        }

        String[] dataArray = data.split("\n");
        LogcatUtil.e("array>>>>>>" + dataArray.length);
        // 返回行数应在36到40之间，否则忽略
        if (dataArray.length < 36 || dataArray.length > 40) {
            // A reply outside this range ends here without any listener call, and the buffer is
            // left as it is.
            return;
        }
        // 解析数据
        for (int i = 0; i < 18; i++) {
            // A line that does not parse is skipped, so powerList can hold fewer than 18 values,
            // and the values after it move to lower indexes.
            try {
                powerList.add(Float.valueOf(dataArray[i]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (dataArray.length >= 21) {
            try {
                humidity = Float.valueOf(dataArray[20]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        List<Integer> controlList = new ArrayList<>();
        // With 36 to 38 lines the control list stays empty. With 39 or 40 lines it gets 18
        // entries, each truncated toward zero (for example, "2.7" gives 2 and "-2.7" gives -2),
        // with 0 for a line that does not parse.
        if (dataArray.length >= 39) {
            for (int i = 21; i < 39; i++) {
                try {
                    controlList.add((int) Float.valueOf(dataArray[i]).floatValue());
                } catch (Exception e) {
                    controlList.add(0);
                    e.printStackTrace();
                }
            }
        }

        try {
            getPowerValueListener.getPowerValue(powerList, Float.valueOf(dataArray[18]), Float.valueOf(dataArray[19]), humidity, controlList);
            dataValue.delete(0, dataValue.length());
        } catch (Exception e1) {
            e1.printStackTrace();
            getPowerValueListener.getPowerValue(powerList, 0f, 0f, humidity, controlList);
            dataValue.delete(0, dataValue.length());
        }
    }

    /**
     * 配置波长
     */
    public void setWaveLength(String data, GetPowerWaveLengthListener powerWaveLengthListener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            BluetoothEngine.getBluetoothEngine().sendData(new CWDMCommands(CWDMCommands.SET_WAVELENGTH, data), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice device, byte[] value) {
                    // Each reply chunk is passed on as raw text without buffering, so a reply
                    // split over several chunks produces several calls.
                    powerWaveLengthListener.getWaveLength(new String(value));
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

    public void setPowerWareLengthListener(GetPowerWaveLengthListener getPowerWaveLengthListener) {
        this.getPowerWaveLengthListener = getPowerWaveLengthListener;
    }

    public void setPowerValueListener(GetPowerValueListener getPowerValueListener) {
        this.getPowerValueListener = getPowerValueListener;
    }

    public interface GetPowerWaveLengthListener {
        void getWaveLength(String waveLength);

        void onFail();

        void bluetoothDisconnect();
    }

    /**
     * powerList may hold fewer than 18 values, and controlList is empty when the reply had fewer
     * than 39 lines.
     */
    public interface GetPowerValueListener {
        void getPowerValue(List<Float> powerList, float absolutePower, float referencePower, float humidity, List<Integer> controlList);

        void onFail();

        void bluetoothDisconnect();
    }


    @Override
    public void close() {

    }
}
