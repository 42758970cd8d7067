/*
 * Keeps one shared Bluetooth engine that finds the adapter, opens a connection through BTManager,
 * writes text commands, rebuilds replies from chunks and streams firmware with YModem. The
 * constructor's first getBluetoothAdapter call registers the engine as BTManager's observer, so
 * onRead and onConnectionStateChanged receive traffic for its connections. Connection results
 * reach the service as IServiceSendMsg objects through the Handler given to init, or go to a
 * DoConnectBluetoothListener. The send methods and onRead share isConnect, connection, resultData,
 * justReturn and bluetoothResultCallBack, and each sendData overload that takes a callback
 * replaces the one onRead delivers to.
 */
package com.dalrevex.sdk.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import cn.wandersnail.bluetooth.BTManager;
import cn.wandersnail.bluetooth.ConnectCallback;
import cn.wandersnail.bluetooth.Connection;
import cn.wandersnail.bluetooth.EventObserver;
import cn.wandersnail.bluetooth.WriteCallback;

import com.brarero.upgrade.ymodem.YModem;
import com.brarero.upgrade.ymodem.YModemUpgradeCallBack;
import com.dalrevex.sdk.constant.Const;
import com.dalrevex.sdk.service.replys.IReply;
import com.dalrevex.sdk.service.servicesend.ConnectFailSendMsg;
import com.dalrevex.sdk.service.servicesend.ConnectSuccessSendMsg;
import com.dalrevex.sdk.service.servicesend.DisConnectSendMsg;
import com.dalrevex.sdk.service.servicesend.IServiceSendMsg;
import com.dalrevex.sdk.service.signal.blue.BlueBaseSignal;
import com.dalrevex.sdk.service.signal.cmd.BaseSignal;
import com.dalrevex.sdk.util.LogcatUtil;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class BluetoothEngine implements EventObserver {
    /**
     * Created lazily by getBluetoothEngine and never reset, so the adapter, connection and flags
     * last as long as the process.
     */
    private static BluetoothEngine bluetoothEngine;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set true only by a successful connect callback; cleared by a failed connect, by
     * disConnectBluetooth and by connection states 0 and 5.
     */
    private boolean isConnect = false;
    /**
     * True while a YModem transfer runs; a second updateFirmWare call returns at once while it is
     * set.
     */
    private boolean isUpgrade = false;
    /**
     * Replaced by every connectBluetooth call, so sendData and updateFirmWare use whichever
     * connection was created last.
     */
    private Connection connection;
    /**
     * Null until init runs; until then sendMsg drops every status message.
     */
    private Handler mServiceHandler;

    /**
     * Request code passed to startActivityForResult by openBluetooth, so the calling Activity can
     * match the result.
     */
    public static final int OPEN_BLUETOOTH = 10;

    private BluetoothResultCallBack bluetoothResultCallBack;

    /**
     * Holds reply chunks that have not ended yet; null means nothing is buffered.
     */
    private byte[] resultData;

    private BluetoothEngine() {
        getBluetoothAdapter();
    }

    /**
     * Creates the instance lazily without locking; only getBluetoothEngine calls it.
     */
    private static void syncEngine() {
        if (bluetoothEngine == null) {
            bluetoothEngine = new BluetoothEngine();
        }
    }

    public static BluetoothEngine getBluetoothEngine() {
        if (bluetoothEngine == null) syncEngine();
        return bluetoothEngine;
    }


    public void init(Handler mServiceHandler) {
        this.mServiceHandler = mServiceHandler;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Runs only while the adapter field is null, so once an adapter is cached, later calls
            // skip registration.
            BTManager.getInstance().registerObserver(this);
        }
        return bluetoothAdapter;
    }

    public boolean isOpen() {
        // A device without Bluetooth hardware leaves the adapter null, and this reports closed
        // instead of throwing.
        if (bluetoothAdapter == null) return false;
        return bluetoothAdapter.isEnabled();
    }

    public Set<BluetoothDevice> getBondedDevices() {
        // Needs a non-null adapter, as do the open and discovery methods below.
        return bluetoothAdapter.getBondedDevices();
    }

    public void openBluetooth(Activity context) {
        // Asks only when Bluetooth is disabled; the answer reaches the Activity's onActivityResult
        // with request code OPEN_BLUETOOTH.
        if (!bluetoothAdapter.isEnabled()) {
            Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivityForResult(mIntent, OPEN_BLUETOOTH);
        }
    }

    public void cancelDiscovery() {
        if (bluetoothAdapter.isDiscovering()) bluetoothAdapter.cancelDiscovery();
    }


    public void startDiscovery() {
        bluetoothAdapter.startDiscovery();
    }


    /**
     * Connects to the first bonded device whose name contains any entry of Const.flags, checked in
     * set order and then flag order; devices with a null name are skipped. Example: with bonded
     * names "X" and "ABC-1" and a flag "ABC", only "ABC-1" is connected. If no name matches, a
     * connect-failure message is sent and no connection is tried.
     */
    public void autoConnectBluetooth() {
        Set<BluetoothDevice> bluetoothDeviceSet = getBondedDevices();
        LogcatUtil.d("搜索到到蓝牙设备：" + bluetoothDeviceSet.size());
        boolean isFound = false;
        for (BluetoothDevice device : bluetoothDeviceSet) {
            LogcatUtil.d(device.getName());
            for (String flag : Const.flags) {
                if (device.getName() != null && device.getName().contains(flag)) {
                    connectBluetooth(new BluetoothDeviceDTO(device));
                    isFound = true;
                    break;
                }
            }
            // The inner break only leaves the flag loop; this one stops the device scan, so at
            // most one connection is started.
            if (isFound) break;
        }
        if (!isFound) sendMsg(new ConnectFailSendMsg());//发现没有搜索到项目使用的设备，藉此发出连接失败的消息
    }


    public void connectBluetooth(BluetoothDeviceDTO bluetoothDeviceDTO) {
        // Overwrites the previous connection reference without disconnecting it; the result
        // arrives later in the callback below.
        connection = BTManager.getInstance().createConnection(bluetoothDeviceDTO.bluetoothDevice, null);
        String uuidStr = "00001101-0000-1000-8000-00805F9B34FB";
        UUID uuid = UUID.fromString(uuidStr);
        connection.connect(uuid, new ConnectCallback() {
            @Override
            public void onSuccess() {
                LogcatUtil.d("连接成功");
                // Success and failure are reported to the service Handler, not to the caller of
                // this overload.
                BluetoothEngine.this.sendMsg(new ConnectSuccessSendMsg());
                isConnect = true;
            }

            @Override
            public void onFail(String errMsg, Throwable throwable) {
                LogcatUtil.d("连接失败");
                sendMsg(new ConnectFailSendMsg());
                isConnect = false;
            }
        });
    }


    /**
     * Same connection steps as the DTO overload, but results go to the given listener instead of
     * the Handler, and isConnect is set before the listener runs, so getConnectStatus already
     * returns true inside connectSuccess.
     */
    public void connectBluetooth(BluetoothDevice bluetoothDevice, DoConnectBluetoothListener doConnectBluetoothListener) {
        connection = BTManager.getInstance().createConnection(bluetoothDevice, null);
        String uuidStr = "00001101-0000-1000-8000-00805F9B34FB";
        UUID uuid = UUID.fromString(uuidStr);
        connection.connect(uuid, new ConnectCallback() {
            @Override
            public void onSuccess() {
                isConnect = true;
                doConnectBluetoothListener.connectSuccess();
            }

            @Override
            public void onFail(String errMsg, Throwable throwable) {
                isConnect = false;
                doConnectBluetoothListener.connectFail();
            }
        });
    }


    /**
     * Sends the file over the current connection with YModem. A call made while a transfer is
     * running returns without invoking the callback. The connection's firmware flag and isUpgrade
     * are cleared on every exit: finish, YModem failure and IOException.
     */
    public void updateFirmWare(String fileName, UpgradeCallBack callBack) {
        if (connection == null || !isConnect) {
            sendMsg(new DisConnectSendMsg());
            callBack.onFail("Bluetooth is not connected");
            return;
        }
        if (isUpgrade) return;
        // Puts the connection in firmware mode before YModem takes over its streams.
        connection.setUpdateFirmware(true);
        isUpgrade = true;
        File file = new File(fileName);
        // With no callback set, onRead drops finished replies during the transfer instead of
        // passing them to the last command's callback.
        bluetoothResultCallBack = null;
        // YModem reads and writes the connection's own input and output streams; each of its
        // callbacks is forwarded to the caller's UpgradeCallBack.
        YModem modem = new YModem(connection.getBTInputStream(), connection.getBTOutputStream(), new YModemUpgradeCallBack() {
            @Override
            public void startConnect() {
                callBack.startConnect();
            }

            @Override
            public void startSend() {
                callBack.startSend();
            }

            @Override
            public void sendProgress(int i) {
                callBack.sendProgress(i);
            }

            @Override
            public void sendFinish() {
                System.out.println(">>>>>>1111");
                bluetoothResultCallBack = null;
                connection.setUpdateFirmware(false);
                isUpgrade = false;
                try {
                    // The flags are already cleared, so the caller's sendFinish runs half a second
                    // after the engine can take commands again.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                callBack.sendFinish();
            }

            @Override
            public void onFail(String errMsg) {
                connection.setUpdateFirmware(false);
                isUpgrade = false;
                callBack.onFail(errMsg);
            }
        });
        try {
            // The sendFinish and onFail callbacks above reset state on their own paths; the catch
            // below covers an IOException thrown out of send.
            modem.send(file);
        } catch (IOException e) {
            e.printStackTrace();
            connection.setUpdateFirmware(false);
            // A YModem failure has already reported through onFail above, which cleared isUpgrade.
            if (isUpgrade) callBack.onFail(e.getMessage());
            isUpgrade = false;
        }
    }

    /**
     * The what field is always 0, so receivers tell messages apart by the type of obj.
     */
    private void sendMsg(IServiceSendMsg iServiceSendMsg) {
        if (mServiceHandler != null)
            mServiceHandler.sendMessage(Message.obtain(null, 0, iServiceSendMsg));
    }

    /**
     * Empties resultData, replaces the callback and clears justReturn, so onRead rebuilds replies
     * until an ending chunk. Only a failed write is reported back here; replies arrive through
     * onRead.
     */
    public void sendData(BlueBaseSignal signal, BluetoothResultCallBack bluetoothResultCallBack) {
        justReturn = false;
        LogcatUtil.e(">>>>>>" + signal.getSignalValue());
        resultData = null;
        this.bluetoothResultCallBack = bluetoothResultCallBack;

        // Both callback overloads write with the same fixed tag "1".
        connection.writeImmediately("1", signal.getSignalValue().getBytes(), new WriteCallback() {
            @Override
            public void onWrite(@NonNull BluetoothDevice bluetoothDevice, @NonNull String s, @NonNull byte[] bytes, boolean b) {
                if (!b) bluetoothResultCallBack.onWriteFailed();
            }
        });
    }

    /**
     * When true, onRead passes each incoming chunk straight to the callback, without buffering or
     * end detection.
     */
    boolean justReturn = false;

    /**
     * Same as the two-argument overload except that the caller chooses justReturn; true delivers
     * replies chunk by chunk.
     */
    public void sendData(BlueBaseSignal signal, BluetoothResultCallBack bluetoothResultCallBack, boolean justReturn) {
        this.justReturn = justReturn;
        LogcatUtil.e(">>>>>>" + signal.getSignalValue());
        resultData = null;
        this.bluetoothResultCallBack = bluetoothResultCallBack;
        connection.writeImmediately("1", signal.getSignalValue().getBytes(), new WriteCallback() {
            @Override
            public void onWrite(@NonNull BluetoothDevice bluetoothDevice, @NonNull String s, @NonNull byte[] bytes, boolean b) {
                if (!b) bluetoothResultCallBack.onWriteFailed();
            }
        });
    }


    /**
     * Write without a reply callback: resultData and bluetoothResultCallBack stay as they are, so
     * replies still go to the last callback set. justReturn is reset to false, which puts onRead
     * back into reassembly, and the signal text also serves as the write tag.
     */
    public void sendData(BaseSignal commandBase) {
        justReturn = false;
        LogcatUtil.e(">>>>>>" + commandBase.getSignalValue());
        connection.write(commandBase.getSignalValue(), commandBase.getSignalValue().getBytes(), new WriteCallback() {
            @Override
            public void onWrite(BluetoothDevice bluetoothDevice, String s, byte[] bytes, boolean bl) {
                LogcatUtil.e(">>>>>>" + new String(bytes));
            }
        });
    }


    public boolean getConnectStatus() {
        // True only after a successful connect callback and before a disconnect or a state 0 or 5
        // event.
        return isConnect && connection != null;
    }

    /* 切断蓝牙
     */
    public void disConnectBluetooth() {
        // Notifies the service first, then clears the flag and closes every BTManager connection;
        // the connection field keeps its old reference.
        LogcatUtil.d("断开蓝牙");
        sendMsg(new DisConnectSendMsg());
        isConnect = false;
        BTManager.getInstance().disconnectAllConnections();
    }

    @Override
    public void onRead(@NonNull BluetoothDevice bluetoothDevice, @NonNull byte[] bytes) {
        // A reply ends at a trailing newline, at a "msh >" prompt found after position 0, or at
        // any chunk containing "error". Buffered fragments are then prepended once and the buffer
        // emptied. With no callback set, finished replies are dropped.
        LogcatUtil.e(">>>>>>" + new String(bytes));
        // In raw mode each chunk goes out as received, and resultData stays as sendData left it.
        if (justReturn) {
            if (bluetoothResultCallBack != null) bluetoothResultCallBack.onResult(bluetoothDevice, bytes);
            return;
        }
        /**应答的数据长度不定，若是以\n结尾则为一条应答信息结束*/
        if (bytes[bytes.length - 1] == '\n') {
            if(bluetoothResultCallBack!=null){
                if(resultData!=null){
                    bluetoothResultCallBack.onResult(bluetoothDevice, byteMerger(resultData,bytes));
                }else{
                    bluetoothResultCallBack.onResult(bluetoothDevice, bytes);
                }
            }
            resultData = null;
        } else if (new String(bytes).indexOf("msh >") >0) {
            if (bluetoothResultCallBack != null) {
                if(resultData!=null){
                    bluetoothResultCallBack.onResult(bluetoothDevice, byteMerger(resultData,bytes));
                }else{
                    bluetoothResultCallBack.onResult(bluetoothDevice, bytes);
                }
            }
            resultData = null;
        }else if(new String(bytes).contains("error")){
            if (bluetoothResultCallBack != null) {
                if(resultData!=null){
                    bluetoothResultCallBack.onResult(bluetoothDevice, byteMerger(resultData,bytes));
                }else{
                    bluetoothResultCallBack.onResult(bluetoothDevice, bytes);
                }
            }
            resultData = null;
        }else{//收到未结束的应答信息
            // Unfinished chunks accumulate here until a chunk ends the reply; each delivery, and
            // the next sendData that takes a callback, empties the buffer.
            if(resultData==null){
                resultData = bytes;
            }else{
                resultData = byteMerger(resultData,bytes);
            }
        }
    }

    /**
     * Returns a new array holding bt1 then bt2 and changes neither input; for example {1,2} and
     * {3} give {1,2,3}.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    @Override
    public void onConnectionStateChanged(@NonNull BluetoothDevice bluetoothDevice, int state) {
        LogcatUtil.e(">>>>>>蓝牙状态：" + state);
        // Only states 0 and 5 change anything here; no state sets isConnect true, which only the
        // connect callbacks do.
        switch (state) {
            case 0://断开
                isConnect = false;
                LogcatUtil.e(">>>>>>蓝牙断开");
                break;
            case 5://连接释放
                isConnect = false;
                LogcatUtil.e(">>>>>>蓝牙连接释放");
                break;
            default:
                break;
        }
    }


    /**
     * Receives finished replies from onRead, or raw chunks in justReturn mode, and write failures
     * from the sendData overloads that take it.
     */
    public interface BluetoothResultCallBack {
        void onResult(BluetoothDevice bluetoothDevice, byte[] bytes);

        void onWriteFailed();
    }

    public static int ITEM_HEADER = 0x01;
    public static int ITEM_CONTENT = 0x02;

    public interface ConnectBluetoothListener {
        void connectSuccess();

        void connectFail();

        void disConnect();

        void readMsg(IReply iReply);

        void readMsg(byte[] bytes);

    }

    /**
     * Used by the listener overload of connectBluetooth in place of Handler messages.
     */
    public interface DoConnectBluetoothListener {
        void connectSuccess();

        void connectFail();
    }

    /**
     * Mirrors the YModem callbacks; updateFirmWare also calls onFail itself when not connected and
     * on an IOException that YModem has not already reported.
     */
    public interface UpgradeCallBack {
        void startConnect();

        void startSend();

        void sendProgress(int progress);

        void sendFinish();

        void onFail(String errMsg);
    }
}
