package com.brarero.upgrade.ymodem;

/**
 * Thrown by Modem's reads when their Timer has expired before the receiver answered.
 */
class TimeoutException extends Exception {
}
