package com.dalrevex.sdk.service.replys.otdr;

import com.dalrevex.sdk.service.replys.blue.BlueReplyBase;

/**
 * 0xF9, the meter's calculation result of the last test. Data area (multi-byte values high byte
 * first):
 * 0     链路状态码 1B: 0 脱落, 1 有猫, 2 镜子, 3 断纤, 4 光纤未连接, 99..102 the same with 清洁接头
 * 1-4   距离 unsigned, 0.01 m
 * 5-6   链路损耗 unsigned, 0.01 dB
 * 7     事件个数 Valid_Num
 * 8-    Valid_Num events of 9 bytes: type 1B ('S' 83, 'F' 70, 'E' 69), sample index 2B unsigned,
 *       event loss, total loss, reflection height, 2B each, signed, 0.01 dB.
 */
public class GetOtdrCalulationResultDataReply extends BlueReplyBase {
    public int linkType;
    public double distance;
    public double loss;
    public int Valid_Num;
    public int[] Event_type;
    public int[] Event_Array;
    public float[] Event_Loss;
    public float[] Total_Loss;
    public float[] Event_Hight;

    @Override
    public void paseData(byte[] data) {
        linkType = data[9] & 0xFF;
        distance = ((long) u16(data, 10) << 16 | u16(data, 12)) / 100.0;
        loss = u16(data, 14) / 100.0;
        Valid_Num = data[16] & 0xFF;
        Event_type = new int[Valid_Num];
        Event_Array = new int[Valid_Num];
        Event_Loss = new float[Valid_Num];
        Total_Loss = new float[Valid_Num];
        Event_Hight = new float[Valid_Num];
        for (int i = 0; i < Valid_Num; i++) {
            int p = 17 + 9 * i;
            Event_type[i] = data[p] & 0xFF;
            Event_Array[i] = u16(data, p + 1);
            Event_Loss[i] = (short) u16(data, p + 3) / 100f;
            Total_Loss[i] = (short) u16(data, p + 5) / 100f;
            Event_Hight[i] = (short) u16(data, p + 7) / 100f;
        }
    }
}
