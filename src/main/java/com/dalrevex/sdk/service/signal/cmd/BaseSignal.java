package com.dalrevex.sdk.service.signal.cmd;

/**
 * A command handed to the service; getSignalValue() is the text written to the link.
 */
public abstract class BaseSignal {

    public abstract String getSignalValue();
}
