/*
 * Sends read and calibration commands to the connected device and hands each reply back as text.
 * If BluetoothEngine reports a connection, each method sends one FHP2Commands request and passes
 * the reply or a write failure to a listener. If not, it calls the listener's bluetoothDisconnect,
 * provided a listener exists. Wavelength, power and history-count replies go to listeners kept in
 * fields through the setters; history entries and calibration steps take their listener per call.
 * No timeouts, retries or reply buffers are kept.
 */
package com.dalrevex.sdk.operation;

import android.bluetooth.BluetoothDevice;

import com.dalrevex.sdk.bluetooth.BluetoothEngine;
import com.dalrevex.sdk.command.FHP2Commands;

public class GetPowerInfoOperation extends BaseOperation {
    /**
     * These must be set through the setters before the matching read is sent, because the reply
     * and write-failure callbacks call them with no null check; only the disconnected branch
     * checks for null.
     */
    private GetPowerWaveLengthListener getPowerWaveLengthListener;
    private GetPowerValueListener getPowerValueListener;
    private GetHistoryLengthListener getHistoryLengthListener;


    /*****************   获取波长   **************/
    public void getPowerWaveLength() {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            // Sends "get wavelength" and passes the whole reply text, unparsed, to getWaveLength.
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.GET_WAVELENGTH), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice bluetoothDevice, byte[] data) {
                    getPowerWaveLengthListener.getWaveLength(new String(data));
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

    /********获取功率值 ***********/
    public void getPowerValue() {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            // Sends "get power"; the reply is passed on as text, so any number parsing is left to
            // the listener.
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.GET_POWER), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice bluetoothDevice, byte[] data) {
                    getPowerValueListener.getPowerValue(new String(data));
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

    /********获取历史记录 ***********/
    public void getHistoryValue() {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.GET_HISTORY), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice bluetoothDevice, byte[] data) {
                    // Newlines are removed before parsing, so a reply "12\n" gives 12. A reply
                    // holding any other text that is not a plain integer, such as spaces or a
                    // prompt, makes Integer.valueOf throw NumberFormatException inside the
                    // callback.
                    String result = new String(data).replace("\n", "");
                    getHistoryLengthListener.getHistoryLength(Integer.valueOf(result));
                }

                @Override
                public void onWriteFailed() {
                    getHistoryLengthListener.onFail();
                }
            });
        } else {
            if (getHistoryLengthListener != null) {
                getHistoryLengthListener.bluetoothDisconnect();
            }
        }
    }

    /********获取标记的历史记录 ***********/
    public void getHistory(int index, GetPowerWaveLengthListener getPowerWaveLengthListener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.GET_HISTORY,String.valueOf(index)), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice bluetoothDevice, byte[] data) {
                    getPowerWaveLengthListener.getWaveLength(new String(data));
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

    /********开始校准 ***********/
    public void startCalibration(GetPowerValueListener listener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            // Sends "cal start", and the device's reply text goes to getPowerValue.
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.CAL_START), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice bluetoothDevice, byte[] data) {
                    listener.getPowerValue(new String(data));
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

    /********结束校准 ***********/
    public void endCalibration(GetPowerValueListener listener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            // Sends "cal stop", and the reply text goes to getPowerValue like the other
            // calibration steps.
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.CAL_END), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice bluetoothDevice, byte[] data) {
                    listener.getPowerValue(new String(data));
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

    /****校准当前点位 ***/
    public void setLevel(int level, GetPowerValueListener listener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            // Level 2 sends "cal level[2]".
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.CAL_LEVEL, String.valueOf(level)), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice bluetoothDevice, byte[] data) {
                    listener.getPowerValue(new String(data));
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

    /************ 校准假定值 **************/
    public void writeValue(int state, float value, GetPowerValueListener listener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            // The float goes through String.valueOf, so state 1 with -20.5f sends "cal point[1]
            // power[-20.5]". Very large magnitudes appear in exponent form, such as "1.0E7".
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.CAL_POINT, String.valueOf(state), String.valueOf(value)), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice bluetoothDevice, byte[] data) {
                    listener.getPowerValue(new String(data));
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


    public void setHistoryLengthListener(GetHistoryLengthListener getHistoryLengthListener) {
        this.getHistoryLengthListener = getHistoryLengthListener;
    }

    /**
     * Sets the listener used by getPowerWaveLength only; getHistory ignores it.
     */
    public void setPowerWareLengthListener(GetPowerWaveLengthListener getPowerWaveLengthListener) {
        this.getPowerWaveLengthListener = getPowerWaveLengthListener;
    }

    public void setPowerValueListener(GetPowerValueListener getPowerValueListener) {
        this.getPowerValueListener = getPowerValueListener;
    }

    /**
     * Also used for history entries by getHistory, whose text arrives through getWaveLength.
     */
    public interface GetPowerWaveLengthListener {
        void getWaveLength(String waveLength);

        void bluetoothDisconnect();

        void onFail();
    }

    public interface GetPowerValueListener {
        void getPowerValue(String value);

        void bluetoothDisconnect();

        void onFail();
    }

    public interface GetHistoryLengthListener {
        /**
         * length is the count already parsed from the reply.
         */
        void getHistoryLength(int length);

        void bluetoothDisconnect();

        void onFail();
    }

    @Override
    public void close() {

    }
}
