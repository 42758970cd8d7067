package com.dalrevex.sdk.pojo.onutest;

/**
 * The unit's xPON information: its connect type (registration state), e.g. "已注册".
 */
public class XPonInfo {
    private String connectType;

    public XPonInfo(String connectType) {
        this.connectType = connectType;
    }

    public String getConnectType() {
        return connectType;
    }
}
