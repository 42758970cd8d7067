/*
 * Holds one row of the OTDR event table as six display strings. The constructor sets them once and
 * the getters only read them; nothing here parses or checks a value.
 */
package com.dalrevex.sdk.pojo.otdr;

/**
 * One row of the OTDR event table: 序号, 事件, 距离, 损耗, 反射率, 总损耗.
 */
public class OTDRTableDTO {
    private String nomber;
    private String type;
    private String distance;
    private String loss;
    private String relflect;
    private String tLoss;

    /**
     * The arguments follow the table's column order, so swapping two of them puts a value under
     * the wrong column without any error.
     */
    public OTDRTableDTO(String nomber, String type, String distance, String loss, String relflect, String tLoss) {
        this.nomber = nomber;
        this.type = type;
        this.distance = distance;
        this.loss = loss;
        this.relflect = relflect;
        this.tLoss = tLoss;
    }

    public String getNomber() {
        return nomber;
    }

    public String getType() {
        return type;
    }

    public String getDistance() {
        return distance;
    }

    public String getLoss() {
        return loss;
    }

    public String getRelflect() {
        return relflect;
    }

    public String gettLoss() {
        return tLoss;
    }
}
