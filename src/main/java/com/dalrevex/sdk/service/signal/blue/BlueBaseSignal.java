package com.dalrevex.sdk.service.signal.blue;

/**
 * A text command for the meter. getSignal() is the command itself; getSignalValue() is what goes
 * on the wire: the command and the "\r\n" line end the meter takes.
 */
public abstract class BlueBaseSignal {

    public abstract String getSignal();

    public String getSignalValue() {
        return getSignal() + "\r\n";
    }
}
