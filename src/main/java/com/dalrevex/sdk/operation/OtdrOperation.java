/*
 * Turns each public call into one request that is tracked by step, guarded by a timeout, and
 * matched against replies by type. Replies arrive on Bluetooth reading threads and are posted to
 * the main-thread handler, where onReply or onText compare them with step and ignore those that do
 * not match. A matching reply calls finish(), which clears the timeout, and then the listener is
 * notified. getLinkType runs in two stages: the switch-on reply triggers the result request.
 * Listeners that are null are skipped.
 */
package com.dalrevex.sdk.operation;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.dalrevex.sdk.bluetooth.BluetoothEngine;
import com.dalrevex.sdk.bluetooth.ByteManager2;
import com.dalrevex.sdk.command.OTDRCommands;
import com.dalrevex.sdk.pojo.otdr.ODTRChartDTO;
import com.dalrevex.sdk.service.replys.blue.BlueReplyBase;
import com.dalrevex.sdk.service.replys.blue.FailReply;
import com.dalrevex.sdk.service.replys.otdr.GetOtdrCalulationResultDataReply;
import com.dalrevex.sdk.service.replys.otdr.GetOtdrResultRawDataReply;
import com.dalrevex.sdk.service.replys.otdr.SetOtdrOnOffReply;
import com.dalrevex.sdk.util.OTDRUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * OTDR 操作，每个界面一个。Each request sends one OTDRCommands line in raw mode: frame replies go
 * through ByteManager2, the attenuation's text is gathered up to the "msh >" prompt. Requests and
 * replies are handled on the main thread (requests may be made from any thread), so the listeners
 * may touch views. No whole reply within TIME_OUT, or a request while disconnected, ends in
 * requestTimeOut(); a FailReply (CRC, framing) or an OTDR that stays off in resultCheckFail().
 */
public class OtdrOperation extends BaseOperation {
    /**
     * In milliseconds; each request restarts this window, including the second stage of
     * getLinkType.
     */
    private static final int TIME_OUT = 10000;
    private static final int NONE = 0;
    private static final int LINK_ON = 1;
    private static final int LINK_RESULT = 2;
    private static final int CHART = 3;
    private static final int ATTENUATION = 4;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The request waiting for its reply, NONE when none is. Used on the main thread only.
     */
    private int step = NONE;
    /**
     * Text gathered for the attenuation reply; cleared at each request.
     */
    private String text = "";
    private LinkTypeListener linkTypeListener;
    private OTDRResultListener otdrResultListener;
    private OTDRChartListener otdrChartListener;
    private AttenuationListener attenuationListener;

    /**
     * Clears step before notifying, so a listener may start a new request from its callback.
     */
    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            int s = step;
            step = NONE;
            requestTimeOut(s);
        }
    };

    /**
     * Frame replies: reassembled on the reading thread, each reply handed to the main thread.
     */
    private BluetoothEngine.BluetoothResultCallBack frameCallBack = new BluetoothEngine.BluetoothResultCallBack() {
        @Override
        public void onResult(BluetoothDevice bluetoothDevice, byte[] bytes) {
            // After each chunk is added, the loop hands on every reply paseData yields, which may
            // be none or several.
            ByteManager2.getByteManager().putData(bytes);
            BlueReplyBase reply;
            while ((reply = ByteManager2.getByteManager().paseData()) != null) {
                final BlueReplyBase blueReplyBase = reply;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onReply(blueReplyBase);
                    }
                });
            }
        }

        @Override
        public void onWriteFailed() {
        }
    };

    /**
     * Text chunks are posted as they arrive; onText joins them.
     */
    private BluetoothEngine.BluetoothResultCallBack textCallBack = new BluetoothEngine.BluetoothResultCallBack() {
        @Override
        public void onResult(BluetoothDevice bluetoothDevice, final byte[] bytes) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onText(new String(bytes));
                }
            });
        }

        @Override
        public void onWriteFailed() {
        }
    };

    /**
     * 开启OTDR测试（0xF5），再取计算结果（0xF9）给 LinkTypeListener / OTDRResultListener。
     */
    public void getLinkType() {
        request(LINK_ON, new OTDRCommands(OTDRCommands.SET_OTDR, "1"));
    }

    /**
     * 第一条曲线（0xF7）给 OTDRChartListener。
     */
    public void getOTDRChartAgain() {
        request(CHART, new OTDRCommands(OTDRCommands.GET_CURVE, "1"));
    }

    /**
     * 第二条曲线（0xF7）给 OTDRChartListener。
     */
    public void getOtdrChart() {
        request(CHART, new OTDRCommands(OTDRCommands.GET_CURVE, "2"));
    }

    /**
     * 两条曲线之间的衰减：AttenuationListener gets the bare integer text.
     */
    public void getAttenuation() {
        request(ATTENUATION, new OTDRCommands(OTDRCommands.GET_ATTENUATION));
    }

    /**
     * All state changes run on the main thread through the handler, so a request made from another
     * thread does not race with reply handling.
     */
    private void request(final int s, final OTDRCommands signal) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A new request supersedes a pending one: its timeout is cancelled and step is
                // overwritten, so late replies to the old request are ignored unless they match
                // the new step.
                handler.removeCallbacks(timeOutRunnable);
                if (!BluetoothEngine.getBluetoothEngine().getConnectStatus()) {
                    // With no link, the listener is told of a timeout at once instead of waiting
                    // TIME_OUT.
                    step = NONE;
                    requestTimeOut(s);
                    return;
                }
                step = s;
                text = "";
                // Only the attenuation reply is text; the other requests expect frames.
                BluetoothEngine.getBluetoothEngine().sendData(signal, s == ATTENUATION ? textCallBack : frameCallBack, true);
                handler.postDelayed(timeOutRunnable, TIME_OUT);
            }
        });
    }

    private void finish() {
        handler.removeCallbacks(timeOutRunnable);
        step = NONE;
    }

    private void onReply(BlueReplyBase reply) {
        int s = step;
        if (reply instanceof FailReply) {
            // A FailReply is dropped when no request is pending or when attenuation text is
            // awaited, since that request is not answered by frames.
            if (s != NONE && s != ATTENUATION) {
                finish();
                resultCheckFail(s);
            }
        } else if (s == LINK_ON && reply instanceof SetOtdrOnOffReply) {
            // An onOff of 1 means the OTDR switched on, so the result request follows and the link
            // and result listeners receive its outcome; any other value ends the test with
            // resultCheckFail.
            if (((SetOtdrOnOffReply) reply).onOff == 1) {
                request(LINK_RESULT, new OTDRCommands(OTDRCommands.GET_RESULT));
            } else {
                finish();
                resultCheckFail(s);
            }
        } else if (s == LINK_RESULT && reply instanceof GetOtdrCalulationResultDataReply) {
            finish();
            GetOtdrCalulationResultDataReply result = (GetOtdrCalulationResultDataReply) reply;
            if (linkTypeListener != null) {
                linkTypeListener.linkType(result.linkType, result.distance, result.loss);
            }
            if (otdrResultListener != null) {
                otdrResultListener.testReslut(result);
            }
        } else if (s == CHART && reply instanceof GetOtdrResultRawDataReply) {
            finish();
            int[] rawData = ((GetOtdrResultRawDataReply) reply).rawData;
            // dsp is the x spacing between points, from OTDRUtil.getDSP with fixed arguments;
            // point i sits at i * dsp.
            float dsp = OTDRUtil.getDSP(299792485L, 14685L, 400L);
            List<ODTRChartDTO> list = new ArrayList<>();
            for (int i = 0; i < rawData.length; i++) {
                // Y is inverted and scaled: raw 60535 gives (65535 - 60535) / 1000 = 5.0, and raw
                // 65535 gives 0.
                list.add(new ODTRChartDTO(i * dsp, (65535.0f - rawData[i]) / 1000));
            }
            if (otdrChartListener != null) {
                otdrChartListener.testResult(list);
            }
        }
    }

    private void onText(String data) {
        // Text that arrives when no attenuation request is pending, such as after a timeout, is
        // discarded.
        if (step != ATTENUATION) return;
        text += data;
        // The whole buffer is searched, so a prompt split across chunks is still found.
        if (text.contains("msh >")) {
            finish();
            if (attenuationListener != null) {
                // For gathered text made of the echoed command, a line "12" and the prompt,
                // removing the echo and the prompt and then trimming leaves "12".
                attenuationListener.result(text.replace(OTDRCommands.GET_ATTENUATION, "").replace("msh >", "").trim());
            }
        }
    }

    /**
     * CHART and ATTENUATION timeouts go to their own listeners; LINK_ON and LINK_RESULT, both
     * stages of getLinkType, go to the link and result listeners.
     */
    private void requestTimeOut(int s) {
        if (s == CHART) {
            if (otdrChartListener != null) otdrChartListener.requestTimeOut();
        } else if (s == ATTENUATION) {
            if (attenuationListener != null) attenuationListener.requestTimeOut();
        } else {
            if (linkTypeListener != null) linkTypeListener.requestTimeOut();
            if (otdrResultListener != null) otdrResultListener.requestTimeOut();
        }
    }

    /**
     * Called only for LINK_ON, LINK_RESULT or CHART, since onReply never reports a check failure
     * for attenuation.
     */
    private void resultCheckFail(int s) {
        if (s == CHART) {
            if (otdrChartListener != null) otdrChartListener.resultCheckFail();
        } else {
            if (linkTypeListener != null) linkTypeListener.resultCheckFail();
            if (otdrResultListener != null) otdrResultListener.resultCheckFail();
        }
    }

    public void setLinkTypeListener(LinkTypeListener linkTypeListener) {
        this.linkTypeListener = linkTypeListener;
    }

    public void setOTDRResultListener(OTDRResultListener otdrResultListener) {
        this.otdrResultListener = otdrResultListener;
    }

    public void setOTDRChartListener(OTDRChartListener otdrChartListener) {
        this.otdrChartListener = otdrChartListener;
    }

    public void setAttenuationListener(AttenuationListener attenuationListener) {
        this.attenuationListener = attenuationListener;
    }

    /**
     * Cancels the pending request, its time-out and the replies not yet handed on.
     */
    @Override
    public void close() {
        // Removing every callback and message drops the timeout, queued requests and posted
        // replies, so no listener is called after close unless a new request is made.
        handler.removeCallbacksAndMessages(null);
        step = NONE;
    }

    public interface LinkTypeListener {
        void linkType(int resultData, double distance, double loss);

        void requestTimeOut();

        void resultCheckFail();
    }

    public interface OTDRResultListener {
        void testReslut(GetOtdrCalulationResultDataReply data);

        void requestTimeOut();

        void resultCheckFail();
    }

    public interface OTDRChartListener {
        void testResult(List<ODTRChartDTO> list);

        void requestTimeOut();

        void resultCheckFail();
    }

    public interface AttenuationListener {
        void result(String data);

        void requestTimeOut();
    }
}
