package com.dalrevex.sdk.operation;

/**
 * An operation sends its commands and hands the replies to its listeners; close() cancels what is
 * pending. It does nothing by default: SetPowerParameterOperation has nothing to cancel and does
 * not override it.
 */
public abstract class BaseOperation {

    public void close() {
    }
}
