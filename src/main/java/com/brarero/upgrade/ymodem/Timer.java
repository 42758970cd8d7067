package com.brarero.upgrade.ymodem;

/**
 * Measures one timeout: start() begins the window, isExpired() tells whether more than the given
 * milliseconds have passed since then, stop() ends the window so it never expires.
 */
class Timer {
    private final long timeout;
    private long startTime;
    private boolean running;

    Timer(long timeout) {
        this.timeout = timeout;
    }

    Timer start() {
        startTime = System.currentTimeMillis();
        running = true;
        return this;
    }

    void stop() {
        running = false;
    }

    boolean isExpired() {
        return running && System.currentTimeMillis() - startTime > timeout;
    }
}
