package com.dalrevex.sdk.service.replys.blue;

/**
 * ByteManager2's answer for bytes that are no good frame (wrong header, CRC, unknown type).
 */
public class FailReply extends BlueReplyBase {
    private String msg;

    public FailReply(String msg) {
        this.msg = msg;
    }

    @Override
    public void paseData(byte[] data) {
    }

    @Override
    public String toString() {
        return "FailReply:" + msg;
    }
}
