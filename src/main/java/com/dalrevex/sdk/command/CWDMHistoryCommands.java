/*
 * Builds the history request "at get history" and adds "[index]" only when index is above zero.
 * The no-argument constructor leaves index at 0, so the plain request is sent; index 5 gives "at
 * get history[5]".
 */
package com.dalrevex.sdk.command;

import com.dalrevex.sdk.service.signal.blue.BlueBaseSignal;

public class CWDMHistoryCommands extends BlueBaseSignal {
    private int index;

    public CWDMHistoryCommands() {
    }

    public CWDMHistoryCommands(int index) {
        this.index = index;
    }

    @Override
    public String getSignal() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("at get history");
        if (index > 0) {
            stringBuilder.append("[" + index + "]");
        }
        return stringBuilder.toString();
    }
}
