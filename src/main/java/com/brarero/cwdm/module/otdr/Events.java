package com.brarero.cwdm.module.otdr;

/**
 * 事件表的一行. The table's columns read these fields by name.
 */
public class Events {
    private String nomber;   //序号
    private String type;     //事件
    private String distance; //距离
    private String loss;     //损耗(dB)
    private String relflect; //反射率(dB)
    private String tLoss;    //总损耗(dB)

    public Events(String nomber, String type, String distance, String loss, String relflect, String tLoss) {
        this.nomber = nomber;
        this.type = type;
        this.distance = distance;
        this.loss = loss;
        this.relflect = relflect;
        this.tLoss = tLoss;
    }
}
