/*
 * Sends write and reset commands to the connected device: wavelength, power, and clearing of
 * history, linear coefficients and calibration coefficients. When BluetoothEngine reports a
 * connection, each method sends one FHP2Commands request. It then passes the raw reply text to its
 * listener, or calls onFail on a write failure. When not connected it calls bluetoothDisconnect,
 * provided a listener exists. Only setWaveLength uses a stored listener, set by
 * setWaveLengthListener; the other methods take theirs per call. Replies are not checked here, so
 * deciding whether the device accepted a command is left to the listener.
 */
package com.dalrevex.sdk.operation;

import android.bluetooth.BluetoothDevice;

import com.dalrevex.sdk.bluetooth.BluetoothEngine;
import com.dalrevex.sdk.command.FHP2Commands;

public class SetPowerParameterOperation extends BaseOperation {
    private SetWaveLengthListener setWaveLengthListener;

    /**
     * A value of 1550 sends "set wavelength[1550]", while a null value drops the bracket and sends
     * only "set wavelength". setWaveLengthListener must be called first, since the reply callback
     * uses the field directly.
     */
    public void setWaveLength(String waveLength) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.SET_WAVELENGTH, waveLength), new BluetoothEngine.BluetoothResultCallBack() {
                @Override
                public void onResult(BluetoothDevice bluetoothDevice, byte[] data) {
                    setWaveLengthListener.setResult(new String(data));
                }

                @Override
                public void onWriteFailed() {
                    setWaveLengthListener.onFail();
                }
            });
        } else {
            if (setWaveLengthListener != null) {
                setWaveLengthListener.bluetoothDisconnect();
            }
        }
    }

    public void setPower(String power, SetPowerListener listener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            // The power text is sent as the bracketed value, not as the " power[...]" part, so
            // "-10" gives "set power[-10]".
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.SET_POWER, power), new BluetoothEngine.BluetoothResultCallBack() {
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

    /*****删除历史记录 ***/
    public void clearHistory(SetClearHistoryListener listener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            // Sends "set history reset" with no argument.
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.SET_CLEAR_HISTORY), new BluetoothEngine.BluetoothResultCallBack() {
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

    /**** 删除线性系数 ****/
    public void clearLinear(SetClearLinearListener listener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            // Sends "set linear reset" with no argument.
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.SET_CLEAR_LINEAR), new BluetoothEngine.BluetoothResultCallBack() {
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

    /***************删除校准系数 ***************/
    public void clearCoeff(SetClearCoeffListener listener) {
        if (BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
            // Sends "set coeff reset" with no argument.
            BluetoothEngine.getBluetoothEngine().sendData(new FHP2Commands(FHP2Commands.SET_COEFF_RESET), new BluetoothEngine.BluetoothResultCallBack() {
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

    public void setWaveLengthListener(SetWaveLengthListener setWaveLengthListener) {
        this.setWaveLengthListener = setWaveLengthListener;
    }

    public interface SetWaveLengthListener {
        /**
         * result is the raw reply text to the wavelength write.
         */
        void setResult(String result);

        void onFail();

        void bluetoothDisconnect();
    }

    public interface SetClearHistoryListener {
        void onResult(String result);

        void onFail();

        void bluetoothDisconnect();
    }

    public interface SetClearLinearListener {
        void onResult(String result);

        void onFail();

        void bluetoothDisconnect();
    }

    public interface SetClearCoeffListener {
        void onResult(String result);

        void onFail();

        void bluetoothDisconnect();
    }

    public interface SetPowerListener {
        void onResult(String result);

        void onFail();

        void bluetoothDisconnect();
    }
}
