package com.dalrevex.sdk.command;

/**
 * OTDR commands, in the format of FHP2Commands, whose getSignal() they use: a keyword, then an
 * optional bracketed value, e.g. GET_CURVE with "2" gives "at get otdr curve[2]".
 * The frame commands are answered by one bare frame (no echo, no prompt); the attenuation by
 * text: echo, the integer, the "msh >" prompt.
 */
public class OTDRCommands extends FHP2Commands {
    /*OTDR开关：[1] 开启并测试，回复 0xF5*/
    public static final String SET_OTDR = "at set otdr";
    /*OTDR计算结果，回复 0xF9*/
    public static final String GET_RESULT = "at get otdr result";
    /*OTDR曲线：[1] 第一条，[2] 第二条，回复 0xF7*/
    public static final String GET_CURVE = "at get otdr curve";
    /*两条曲线之间的衰减，文本回复*/
    public static final String GET_ATTENUATION = "at get otdr att";

    public OTDRCommands(String type) {
        super(type);
    }

    public OTDRCommands(String type, String value) {
        super(type, value);
    }
}
