package com.brarero.upgrade.ymodem;

/**
 * Progress of one YModem transfer, in the order Modem and YModem report it: startConnect while the
 * boot loader is entered, startSend before the data blocks, sendProgress before each block,
 * then sendFinish, or onFail with the reason.
 */
public interface YModemUpgradeCallBack {
    void startConnect();

    void startSend();

    void sendProgress(int progress);

    void sendFinish();

    void onFail(String errMsg);
}
