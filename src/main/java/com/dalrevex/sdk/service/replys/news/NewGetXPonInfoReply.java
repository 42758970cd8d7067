package com.dalrevex.sdk.service.replys.news;

import com.dalrevex.sdk.pojo.onutest.XPonInfo;
import com.dalrevex.sdk.service.replys.IReply;

/**
 * Reply to GetXPonInfoSignal: lines "name: value" between the echo and the prompt, e.g.
 * "connect type: 已注册". Without a connect type line it holds no xPON information.
 */
public class NewGetXPonInfoReply implements IReply {
    private XPonInfo xPonInfo;

    public NewGetXPonInfoReply(String text) {
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equals("connect type")) {
                xPonInfo = new XPonInfo(line.substring(colon + 1).trim());
            }
        }
    }

    public XPonInfo getxPonInfo() {
        return xPonInfo;
    }
}
