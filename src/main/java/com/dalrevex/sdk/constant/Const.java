package com.dalrevex.sdk.constant;

public class Const {
    /*仪表蓝牙名称中的标识，autoConnectBluetooth 连接第一个名称含其中之一的已配对设备*/
    public static String[] flags = {"CWDM"};
    /*固件服务器地址（固件目录 cwdm_firmware.xml 与固件文件所在处），可用系统属性 firmware.server 改指别处*/
    public static String firmwareServer = System.getProperty("firmware.server", "https://firmware.example/firmware/raw/master/");
}
