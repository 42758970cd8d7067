package com.brarero.upgrade.ymodem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Sends one file to the meter's boot loader as a YModem batch: block 0 with the file name and size,
 * the data in 1024-byte blocks, EOT, then an empty block 0 that closes the batch.
 */
public class YModem extends Modem {

    private final YModemUpgradeCallBack upgradeCallBack;

    public YModem(InputStream inputStream, OutputStream outputStream, YModemUpgradeCallBack upgradeCallBack) {
        super(inputStream, outputStream, upgradeCallBack);
        this.upgradeCallBack = upgradeCallBack;
    }

    /**
     * Failures are reported to onFail by Modem; those past the boot loader also throw IOException.
     */
    public void send(File file) throws IOException {
        try (DataInputStream dataStream = new DataInputStream(new FileInputStream(file))) {
            if (!startBootload(new Timer(WAIT_FOR_RECEIVER_TIMEOUT).start())) {
                return;
            }
            CRC crc = new CRC();

            // 文件名 + '\0' + 文件大小，其余补0
            byte[] header = (file.getName() + (char) 0 + file.length()).getBytes();
            waitCRCRequest();
            sendBlock(0, Arrays.copyOf(header, 128), 128, crc);

            waitCRCRequest();
            int totalBlocks = (int) ((file.length() + 1023) / 1024);
            sendDataBlocks(dataStream, 1, crc, new byte[1024], totalBlocks);
            sendEOT();

            // 空的第0块结束批量传输
            waitCRCRequest();
            sendBlock(0, new byte[128], 128, crc);
        }
        upgradeCallBack.sendFinish();
    }

    /**
     * Waits up to REQUEST_TIMEOUT for the receiver's 'C'; NAKs (a receiver asking for checksums)
     * are passed over.
     */
    private void waitCRCRequest() throws IOException {
        Timer timer = new Timer(REQUEST_TIMEOUT).start();
        while (!waitReceiverRequest(timer)) ;
    }
}
