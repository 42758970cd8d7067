package com.dalrevex.sdk.command;

import com.dalrevex.sdk.service.signal.blue.BlueBaseSignal;

/**
 * OTDR commands, in the format of FHP2Commands: a keyword, then an optional bracketed value.
 * The frame commands are answered by one bare frame (no echo, no prompt); the attenuation by
 * text: echo, the integer, the "msh >" prompt.
 */
public class OTDRCommands extends BlueBaseSignal {
    private String type = "";
    private String value;

    /*OTDR开关：[1] 开启并测试，回复 0xF5*/
    public static final String SET_OTDR = "at set otdr";
    /*OTDR计算结果，回复 0xF9*/
    public static final String GET_RESULT = "at get otdr result";
    /*OTDR曲线：[1] 第一条，[2] 第二条，回复 0xF7*/
    public static final String GET_CURVE = "at get otdr curve";
    /*两条曲线之间的衰减，文本回复*/
    public static final String GET_ATTENUATION = "at get otdr att";

    public OTDRCommands(String type) {
        this.type = type;
    }

    public OTDRCommands(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * For example, GET_CURVE with "2" gives "at get otdr curve[2]".
     */
    @Override
    public String getSignal() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(type);
        if (value != null) {
            stringBuilder.append("[" + value + "]");
        }
        return stringBuilder.toString();
    }
}
