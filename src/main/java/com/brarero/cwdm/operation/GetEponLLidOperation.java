/*
 * Fetches PON identifiers from the device service in two steps and hands them to a caller's
 * Handler. getEponLLid stores the target handler and sends GetXPonInfoSignal. The internal
 * handler, registered with ServiceEngine on construction, receives the XPonInfo reply and, when it
 * is not null, sends GetPonIdSignal. The GetPonIdReply payload list is then posted to the caller
 * as message what 1. close or removeHandler detaches from the engine, and addHandler attaches
 * again.
 */
package com.brarero.cwdm.operation;

import android.os.Handler;
import android.os.Message;

import com.dalrevex.sdk.OnuEverionment;
import com.dalrevex.sdk.operation.BaseOperation;
import com.dalrevex.sdk.pojo.onutest.XPonInfo;
import com.dalrevex.sdk.service.ServiceEngine;
import com.dalrevex.sdk.service.replys.cmd.GetPonIdReply;
import com.dalrevex.sdk.service.replys.news.NewGetXPonInfoReply;
import com.dalrevex.sdk.service.signal.GetPonIdSignal;
import com.dalrevex.sdk.service.signal.cmd.GetXPonInfoSignal;

import java.util.List;

public class GetEponLLidOperation extends BaseOperation {

    private int ponType;
    private Handler uiHandler;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * construction has to happen on a looper thread. Replies are told apart only by their type.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj instanceof NewGetXPonInfoReply) {
                NewGetXPonInfoReply reply = (NewGetXPonInfoReply) msg.obj;
                XPonInfo xPonInfo = reply.getxPonInfo();
                // A null info ends the chain, so the caller gets no message.
                if (xPonInfo == null) {
                    return;
                }
                if (!"操作状态".equals(xPonInfo.getConnectType())) {
                    if ("已注册".equals(xPonInfo.getConnectType())) {

                    } else {

                    }
                }
                ServiceEngine.getServiceEngine().sendDataToService(new GetPonIdSignal());
            } else if (msg.obj instanceof GetPonIdReply) {
                GetPonIdReply reply = (GetPonIdReply) msg.obj;
                if (OnuEverionment.ponType == 2) {
                    List<String> strings = (List<String>) reply.getObject();
                    // uiHandler is null until getEponLLid runs, so that call has to come before
                    // any GetPonIdReply reaches this handler.
                    uiHandler.obtainMessage(1, strings).sendToTarget();
                } else {
                    List<String> strings = (List<String>) reply.getObject();
                    uiHandler.obtainMessage(1, strings).sendToTarget();
                }
            }
        }
    };

    public GetEponLLidOperation() {
        ServiceEngine.getServiceEngine().addHandler(handler);
    }


    public void getEponLLid(final int ponType, Handler uiHandler) {
        this.ponType = ponType;
        this.uiHandler = uiHandler;
        ServiceEngine.getServiceEngine().sendDataToService(new GetXPonInfoSignal());

    }

    @Override
    public void close() {
        ServiceEngine.getServiceEngine().removeHandler(handler);
    }

    /**
     * Lets an operation detached by removeHandler listen again without building a new one.
     */
    public void addHandler() {
        ServiceEngine.getServiceEngine().addHandler(handler);
    }

    public void removeHandler() {
        ServiceEngine.getServiceEngine().removeHandler(handler);
    }
}
