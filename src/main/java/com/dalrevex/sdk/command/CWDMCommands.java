/*
 * Builds the text of one command for the Bluetooth signal layer: a command word, then an optional
 * bracketed value, then an optional " power[...]" part, always in that order. The constants hold
 * the command words, and the constructor that is used decides which parts are present. getSignal
 * joins the parts when the signal is sent, so new CWDMCommands(SET_WAVELENGTH, "1310") yields "at
 * set wav[1310]".
 */
package com.dalrevex.sdk.command;

import com.dalrevex.sdk.service.signal.blue.BlueBaseSignal;

public class CWDMCommands extends BlueBaseSignal {
    private String type = "";
    /**
     * Left null by the one-argument constructor, which makes getSignal leave out the bracketed
     * part.
     */
    private String value;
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
    public static final String SET_WAVELENGTH = "at set wav";
    /*获取波长*/
    public static final String GET_WAVELENGTH = "at get wav";
    /*关机*/
    public static final String SYS_OFF = "sys off";
    /*获取功率值*/
    public static final String GET_POWER = "at get pow";
    /*软件复位*/
    public static final String SOFTWARE_RESET = "*rst";
    /*获取设备信息*/
    public static final String DEVICE_MODEL = "*idn";
    /*获取软件版本*/
    public static final String SOFTWARE_MODEL = "*ver";
    /*设置功率值*/
    public static final String SET_POWER = "set power";
    public static final String SYS_BUZZER = "sys buzzer";
    /*重启*/
    public static final String SYS_UPGRADE = "sys upgrade";

    public CWDMCommands(String type) {
        this.type = type;
    }

    public CWDMCommands(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * With CAL_POINT, "2" and "-10.0" the signal is "cal point[2] power[-10.0]".
     */
    public CWDMCommands(String type, String value, String power) {
        this.type = type;
        this.value = value;
        this.power = power;
    }

    @Override
    public String getSignal() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(type);
        // Only null is skipped, so an empty value still adds a pair of brackets.
        if (value != null) {
            stringBuilder.append("[" + value + "]");
        }
        // Checked apart from value, so a null value with a power set gives "type power[x]" with no
        // value bracket.
        if (power != null) {
            stringBuilder.append(" power[" + power + "]");
        }
        return stringBuilder.toString();
    }
}
