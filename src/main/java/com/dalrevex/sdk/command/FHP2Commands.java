/*
 * Builds command text for the Bluetooth signal layer in the same shape as CWDMCommands: command
 * word, then optional "[value]", then optional " power[...]". It has its own words for wavelength,
 * power, identity, version and upgrade. The operation classes in this package build one for each
 * request they send, and getSignal produces the text at send time.
 */
package com.dalrevex.sdk.command;

import com.dalrevex.sdk.service.signal.blue.BlueBaseSignal;

public class FHP2Commands extends BlueBaseSignal {
    private String type = "";
    private String value;
    /**
     * Both stay null unless the two- or three-argument constructor sets them, and each null part
     * is left out of the signal.
     */
    private String power;

    /*删除校准系数*/
    public static final String SET_COEFF_RESET = "set coeff reset";
    /*删除历史记录*/
    public static final String SET_CLEAR_HISTORY = "set history reset";
    /*删除线性系数*/
    public static final String SET_CLEAR_LINEAR = "set linear reset";
    /*获取历史记录*/
    public static final String GET_HISTORY = "get history";
    /*校准结束*/
    public static final String CAL_END = "cal stop";
    /*校准开始*/
    public static final String CAL_START = "cal start";
    /*读取校准点*/
    public static final String CAL_LEVEL = "cal level";
    /*校准功率值*/
    public static final String CAL_POINT = "cal point";
    /*设置波长*/
    public static final String SET_WAVELENGTH = "set wavelength";
    /*获取波长*/
    public static final String GET_WAVELENGTH = "get wavelength";
    /*关机*/
    public static final String SYS_OFF = "sys off";
    /*获取功率值*/
    public static final String GET_POWER = "get power";
    /*软件复位*/
    public static final String SOFTWARE_RESET = "*rst";
    /*获取设备信息*/
    public static final String DEVICE_MODEL = "at idn";
    /*获取软件版本*/
    public static final String SOFTWARE_MODEL = "at ver";
    /*设置功率值*/
    public static final String SET_POWER = "set power";
    /*获取序列号*/
    public static final String GET_SERIAL = "";
    /*蜂鸣器*/
    public static final String SYS_BUZZER = "sys buzzer";
    /*重启*/
    public static final String SYS_UPGRADE = "at sys upgrade";

    public FHP2Commands(String type) {
        this.type = type;
    }

    public FHP2Commands(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public FHP2Commands(String type, String value, String power) {
        this.type = type;
        this.value = value;
        this.power = power;
    }

    @Override
    public String getSignal() {
        // For example, SYS_OFF with "1" gives "sys off[1]", GET_HISTORY with "3" gives "get
        // history[3]", and CAL_POINT with "1" and "-20.5" gives "cal point[1] power[-20.5]".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(type);
        if (value != null) {
            stringBuilder.append("[" + value + "]");
        }
        if (power != null) {
            stringBuilder.append(" power[" + power + "]");
        }
        return stringBuilder.toString();
    }
}
