/*
 * Asks the meter for its PON id list; ServiceEngine parses the answer with GetPonIdReply, which
 * drops the echoed command line.
 */
package com.dalrevex.sdk.service.signal;

import com.dalrevex.sdk.service.signal.blue.BlueBaseSignal;

/*获取PON ID（LLID）列表*/
public class GetPonIdSignal extends BlueBaseSignal {
    public static final String GET_PON_ID = "get pon id";

    @Override
    public String getSignal() {
        return GET_PON_ID;
    }
}
