package com.dalrevex.sdk.service.servicesend;

/**
 * A link event that BluetoothEngine posts to the service handler as Message.obj.
 */
public interface IServiceSendMsg {
}
