/*
 * Buffers received bytes in a queue and cuts them into frames of a binary protocol, turning each
 * checked frame into a reply object chosen by its message type. putData appends bytes and paseData
 * removes at most one frame per call; both lock the same instance, so data can be fed from one
 * thread and parsed from another. A frame is checked in steps: two fixed preamble bytes, a known
 * operation type, a known message type, a length field, then a CRC16, and a failed step drops
 * bytes and yields a FailReply or, for a bad length, moves on to the following bytes. paseReply
 * builds the registered reply class by reflection and hands it the whole frame.
 */
package com.dalrevex.sdk.bluetooth;

import com.dalrevex.sdk.service.replys.blue.BlueReplyBase;
import com.dalrevex.sdk.service.replys.blue.FailReply;
import com.dalrevex.sdk.service.replys.otdr.Command;
import com.dalrevex.sdk.service.replys.otdr.GetOtdrCalulationResultDataReply;
import com.dalrevex.sdk.service.replys.otdr.GetOtdrResultRawDataReply;
import com.dalrevex.sdk.service.replys.otdr.SetOtdrOnOffReply;
import com.dalrevex.sdk.util.CrcUtil;
import com.dalrevex.sdk.util.LogcatUtil;

import java.util.Hashtable;
import java.util.LinkedList;

public class ByteManager2 {
    /**
     * Shared instance from getByteManager; the public constructor still allows separate instances
     * with their own queues.
     */
    private static ByteManager2 byteManager;
    /**
     * Maps a message-type byte to the reply class to build; a type missing here gives a FailReply
     * even for a valid frame.
     */
    private Hashtable<Byte, Class<? extends BlueReplyBase>> replyTable;
    /**
     * Received bytes waiting to be parsed, oldest first, guarded by this instance's lock.
     */
    private LinkedList<Byte> bytesQueue;

    private static synchronized void syncInit() {
        if (byteManager == null) {
            byteManager = new ByteManager2();
        }
    }

    /**
     * The unlocked null check is repeated inside syncInit under the class lock, so two racing
     * callers still create only one instance.
     */
    public static ByteManager2 getByteManager() {
        if (byteManager == null) {
            syncInit();
        }
        return byteManager;
    }

    public ByteManager2() {
        bytesQueue = new LinkedList<>();
        replyTable = new Hashtable<>();
        /**若是不正确的消息要返回失败消息，封装到一个回复中*/
        replyTable.put(Command.OTDR_ON_OFF, SetOtdrOnOffReply.class);//设置OTDR开关

        replyTable.put(Command.OTDR_RAW_DATA, GetOtdrResultRawDataReply.class);//取OTDR测试结果原始数据md（注意：这里返回的数据帧长度为两个字节，且高字节在前，底字节在后）
        replyTable.put(Command.OTDR_CALCULATION, GetOtdrCalulationResultDataReply.class);//取OTDR测试结算结果数据m

    }

    /**
     * Appends every byte in arrival order; parsing is left to paseData.
     */
    public void putData(byte[] data) {
        synchronized (this) {
            for (byte datum : data) {
                bytesQueue.add(datum);
            }
        }
    }

    /**
     * 若是没有收到足够的数据要保留当前的数据以备继续
     * 若是没有按要求的开头放缓存的数据，以防止开头的数据不对，放弃取后面的数据
     */
    public BlueReplyBase paseData() {
        // Parses at most one frame per call. Null means too few bytes so far (a header with a
        // length under 10 is dropped and parsing goes on after it). A FailReply means leading
        // bytes were dropped to resynchronise, so callers should call again until null.
        synchronized (this) {
            BlueReplyBase blueReplyBase;
            if (bytesQueue.size() == 0) return null;
            // With fewer than 9 bytes the header is not complete, so nothing is removed and null
            // is returned.
            if (bytesQueue.size() < 9) {
                byte[] bytes = new byte[bytesQueue.size()];
                for (int i = 0; i < bytesQueue.size(); i++) bytes[i] = bytesQueue.get(i);
            } else {
                // Each header failure removes only the bytes checked so far: a wrong first byte
                // removes one byte, a wrong second byte two, a wrong operation type three and a
                // wrong message type four, so the next call retries from the following byte.
                if (bytesQueue.get(0) != 0x30) {
                    byte tmp = bytesQueue.poll();
                    return new FailReply("前导码1不对：" + tmp);
                } else {
                    if (bytesQueue.get(1) != 1) {
                        return new FailReply("前导码2不对：" + bytesQueue.poll() + " " + bytesQueue.poll());
                    } else {
                        if (!Command.operationTypeContains(bytesQueue.get(2))) {
                            for (int i = 0; i < 3; i++) {
                                bytesQueue.poll();
                            }
                            return new FailReply("操作类型不对");
                        } else {
                            byte messageType = bytesQueue.get(3);
                            if (!Command.messageTypeContains(messageType)) {
                                for (int i = 0; i < 4; i++) {
                                    bytesQueue.poll();
                                }
                                return new FailReply("消息类型不对");

                            } else {
                                // Masked to 0..255 so that types from 0x80 up compare as unsigned
                                // against 0x17.
                                int messageTypeInt = messageType & 0xff;
                                short msgLength;

                                // Types above 0x17 carry a 16-bit length with byte 7 high and byte
                                // 8 low, e.g. 0x01 0x2C gives 300. Other types use byte 8 alone,
                                // unsigned (0..255).
                                if (messageTypeInt > 0x17) {
                                    msgLength = (short) (((0xff & bytesQueue.get(8)) | bytesQueue.get(7) << 8));
                                } else {
                                    msgLength = (short) (bytesQueue.get(8) & 0xff);
                                }
                                //如果发现长度不对，去掉这几个字节再继续找数据
                                if (msgLength < 1) {
                                    // A length below 10 cannot cover the 9-byte header plus any
                                    // data, so the header is discarded and scanning resumes at
                                    // once on the bytes after it.
                                    LogcatUtil.d("数据长度不对：" + msgLength);
                                    for (int i = 0; i < 9; i++) {
                                        bytesQueue.poll();
                                    }
                                    return paseData();
                                } else if (msgLength < 10) {
                                    LogcatUtil.d("数据长度不对：" + msgLength);
                                    for (int i = 0; i < 9; i++) {
                                        bytesQueue.poll();
                                    }
                                    return paseData();
                                } else {
                                    LogcatUtil.d("数据长度：" + msgLength);
                                    // The length counts the 9 header bytes plus the data but not
                                    // the 2 CRC bytes, so a length of 20 waits for 22 queued
                                    // bytes; nothing is removed while waiting.
                                    if (bytesQueue.size() < msgLength + 2) {
                                        LogcatUtil.d("数据长度不够。。。" + bytesQueue.size());
                                        return null; //若是长度不够也不取数据了
                                    } else {
                                        // Bytes are taken in wire order: preamble, operation type,
                                        // message type, four flag bytes, the length byte, then
                                        // data and CRC.
                                        Frame frame = new Frame();
                                        frame.head1 = bytesQueue.poll();
                                        frame.head2 = bytesQueue.poll();
                                        frame.operationType = bytesQueue.poll();

                                        frame.messageType = bytesQueue.poll();

                                        for (int i = 0; i < frame.data.length; i++) {
                                            frame.data[i] = bytesQueue.poll();//4个字节
                                        }

                                        frame.length = bytesQueue.poll();

                                        if (messageTypeInt > 0x17) {//两个字节的长度，高字节在前
                                            // Works out the same length again from the taken
                                            // copies; data[3] is header byte 7.
                                            frame.dataSize = (short) (((0xff & frame.length) | frame.data[3] << 8));
                                        } else {
                                            frame.dataSize = (short) (frame.length & 0xff);
                                        }
                                        // Data plus CRC: for dataSize 20 this takes 20 - 9 + 2 =
                                        // 13 bytes, making 22 bytes for the whole frame.
                                        frame.otherData = new byte[frame.dataSize - 9 + 2];
                                        for (int i = 0; i < frame.otherData.length; i++) {
                                            frame.otherData[i] = bytesQueue.poll();
                                        }
                                        frame.merge();
                                        // On a CRC mismatch the frame's bytes are already removed,
                                        // so the whole frame is dropped and the next call starts
                                        // after it.
                                        if (!frame.check()) {
                                            LogcatUtil.d("校验失败！\n数据类型(messageType)：" + frame.messageType + " " + frame.toString());
                                            return new FailReply("CRC数据校验失败:" + frame.messageType);
                                        }

                                        //寻找回复
                                        blueReplyBase = paseReply(frame);
                                        return blueReplyBase;

                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Looks up the class by the raw message-type byte and calls its no-argument constructor; a
     * missing class or a failed construction becomes a FailReply instead of an exception. The
     * reply parses the full frame, header and CRC included.
     */
    private BlueReplyBase paseReply(Frame frame) {
        LogcatUtil.e("回调数据类型：" + frame.messageType);
        Class clazz = replyTable.get(frame.messageType);
        if (clazz == null)
            return new FailReply("找不到相应的类，数据类型为" + frame.messageType);
        BlueReplyBase blueReplyBase = null;
        try {
            blueReplyBase = (BlueReplyBase) clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (blueReplyBase == null) return new FailReply("初始化失败");
        blueReplyBase.paseData(frame.getAllData());
        LogcatUtil.d(blueReplyBase.toString());
        return blueReplyBase;
    }

    /**
     * 前导码 2B
     * 操作类型 1B
     * 消息类型 1B
     * 标志码 4B（消息类型大于0x17时，最后一个字节为数据帧长度的高字节）
     * 数据帧长度 1B
     * 数据区 不定长
     * CRC16 2B（底字节在后，高字节在前）
     */
    public class Frame {

        private byte head1;
        private byte head2;
        private byte operationType;
        private byte messageType;
        /**
         * The four flag bytes at header positions 4 to 7; for types above 0x17 the last is the
         * high length byte.
         */
        private byte[] data = new byte[4];
        /**
         * Data area followed by the two CRC bytes.
         */
        private byte[] otherData;
        private byte length;
        /**
         * Frame length without the CRC, that is header plus data.
         */
        private short dataSize;
        /**
         * Whole frame rebuilt by merge, dataSize + 2 bytes long.
         */
        private byte[] tmpData;

        /**
         * Rebuilds the frame in wire order; otherData must hold dataSize - 7 bytes so the copy at
         * offset 9 fills the array exactly.
         */
        public void merge() {
            tmpData = new byte[dataSize + 2];
            tmpData[0] = head1;
            tmpData[1] = head2;
            tmpData[2] = operationType;
            tmpData[3] = messageType;

            System.arraycopy(data, 0, tmpData, 4, data.length);
            tmpData[8] = length;
            System.arraycopy(otherData, 0, tmpData, 9, otherData.length);
        }

        public byte[] getAllData() {
            if (tmpData == null) merge();
            return tmpData;
        }

        /**
         * The CRC covers the first dataSize bytes, header and data, and must match the last two
         * bytes, high byte first; a computed 0x1234 passes only if the frame ends 0x12 0x34.
         */
        public boolean check() {
            if (tmpData == null || tmpData.length == 0) merge();
            byte[] tmp = new byte[dataSize];
            System.arraycopy(tmpData, 0, tmp, 0, tmp.length);
            int crc = CrcUtil.CRC16_Table(tmp, dataSize);

            if (tmpData[tmpData.length - 2] != (byte) (crc >> 8) || tmpData[tmpData.length - 1] != (byte) crc) {
                LogcatUtil.d("校验失败的校验吗：" + ((byte) (crc >> 8) + 0xff) + " " + ((byte) crc + 0xff));
                LogcatUtil.d(crc + " " + (crc & 0x0000ffff));
                return false;
            }

            return true;
        }

        @Override
        public String toString() {
            return "Frame:" + bytesToHexString(getAllData());
        }
    }

    /**
     * Writes two lowercase hex digits per byte, zero-padded, so {0x0A, 0xFF} gives "0aff"; null or
     * empty input returns null.
     */
    public String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) return null;
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) stringBuilder.append(0);
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
