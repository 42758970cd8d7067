package com.dalrevex.sdk.service;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrevex.sdk.bluetooth.BluetoothEngine;
import com.dalrevex.sdk.service.replys.IReply;
import com.dalrevex.sdk.service.replys.cmd.GetPonIdReply;
import com.dalrevex.sdk.service.replys.news.NewGetXPonInfoReply;
import com.dalrevex.sdk.service.signal.GetPonIdSignal;
import com.dalrevex.sdk.service.signal.blue.BlueBaseSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the service handler that BluetoothEngine posts its link events to, and passes every message
 * that reaches it on to each added handler: the link events and the parsed replies of
 * sendDataToService.
 */
public class ServiceEngine {
    private static ServiceEngine serviceEngine;
    private final List<Handler> handlers = new ArrayList<>();

    private final Handler mServiceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            for (Handler handler : handlers) {
                handler.obtainMessage(msg.what, msg.obj).sendToTarget();
            }
        }
    };

    private ServiceEngine() {
        BluetoothEngine.getBluetoothEngine().init(mServiceHandler);
    }

    public static ServiceEngine getServiceEngine() {
        if (serviceEngine == null) {
            serviceEngine = new ServiceEngine();
        }
        return serviceEngine;
    }

    public void addHandler(Handler handler) {
        if (!handlers.contains(handler)) handlers.add(handler);
    }

    public void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    /**
     * Writes the signal; the reply, collected up to the "msh >" prompt, is parsed into the reply
     * class that answers the signal and goes to the added handlers as Message.obj.
     */
    public void sendDataToService(BlueBaseSignal signal) {
        StringBuilder text = new StringBuilder();
        BluetoothEngine.getBluetoothEngine().sendData(signal, new BluetoothEngine.BluetoothResultCallBack() {
            @Override
            public void onResult(BluetoothDevice bluetoothDevice, byte[] bytes) {
                text.append(new String(bytes));
                if (text.indexOf("msh >") < 0) return;
                IReply reply;
                if (signal instanceof GetPonIdSignal) {
                    reply = new GetPonIdReply(text.toString());
                } else {
                    reply = new NewGetXPonInfoReply(text.toString());
                }
                mServiceHandler.obtainMessage(0, reply).sendToTarget();
            }

            @Override
            public void onWriteFailed() {

            }
        });
    }
}
