package com.dalrevex.sdk.service.replys.otdr;

/**
 * OTDR 帧的操作类型与消息类型。
 * Operation type: 0x01 设置 (the on/off reply 0xF5), 0x02 查询 (the data replies 0xF7, 0xF9).
 */
public class Command {
    public static final byte OPERATION_SET = 0x01;
    public static final byte OPERATION_GET = 0x02;
    /*设置OTDR开关*/
    public static final byte OTDR_ON_OFF = (byte) 0xF5;
    /*OTDR原始曲线数据*/
    public static final byte OTDR_RAW_DATA = (byte) 0xF7;
    /*OTDR计算结果*/
    public static final byte OTDR_CALCULATION = (byte) 0xF9;

    public static boolean operationTypeContains(byte operationType) {
        return operationType == OPERATION_SET || operationType == OPERATION_GET;
    }

    public static boolean messageTypeContains(byte messageType) {
        return messageType == OTDR_ON_OFF || messageType == OTDR_RAW_DATA || messageType == OTDR_CALCULATION;
    }
}
