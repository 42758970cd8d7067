package com.dalrevex.sdk.operation;

/**
 * An operation sends its commands and hands the replies to its listeners; close() cancels what is
 * pending.
 */
public abstract class BaseOperation {

    public abstract void close();
}
