package com.dalrevex.sdk.service.servicesend;

/*蓝牙断开*/
public class DisConnectSendMsg implements IServiceSendMsg {
}
