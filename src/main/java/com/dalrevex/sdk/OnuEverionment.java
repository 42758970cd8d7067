package com.dalrevex.sdk;

/**
 * Settings of the unit under test shared by the operations.
 */
public class OnuEverionment {
    /*PON 类型*/
    public static int ponType;
}
