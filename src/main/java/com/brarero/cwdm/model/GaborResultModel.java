package com.brarero.cwdm.model;

import java.util.Arrays;

/**
 * 曲线分析结果: the events JniUtils.getGaborResult finds on a curve, one array slot per event.
 */
public class GaborResultModel {
    public int Valid_Num;          //事件个数
    public int[] Event_type;       //'S' 83 开始, 'F' 70 事件, 'E' 69 结束
    public int[] Reflect_Type;     //1 反射事件, 0 非反射事件
    public int[] Event_Array;      //事件位置 (采样点)
    public float[] Event_Loss;     //事件损耗 (dB)
    public float[] Total_Loss;     //总损耗 (dB)
    public float[] Event_Hight;    //反射高度 (dB)

    public GaborResultModel(int num) {
        Valid_Num = num;
        Event_type = new int[num];
        Reflect_Type = new int[num];
        Event_Array = new int[num];
        Event_Loss = new float[num];
        Total_Loss = new float[num];
        Event_Hight = new float[num];
    }

    @Override
    public String toString() {
        return "GaborResultModel{Valid_Num=" + Valid_Num
                + ", Event_type=" + Arrays.toString(Event_type)
                + ", Reflect_Type=" + Arrays.toString(Reflect_Type)
                + ", Event_Array=" + Arrays.toString(Event_Array)
                + ", Event_Loss=" + Arrays.toString(Event_Loss)
                + ", Total_Loss=" + Arrays.toString(Total_Loss)
                + ", Event_Hight=" + Arrays.toString(Event_Hight) + "}";
    }
}
