package com.dalrevex.sdk.service.replys;

/**
 * A parsed reply of the meter.
 */
public interface IReply {
}
