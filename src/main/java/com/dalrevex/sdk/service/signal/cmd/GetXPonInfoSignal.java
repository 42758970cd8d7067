/*
 * Asks the meter for xPON information; ServiceEngine parses the answer as NewGetXPonInfoReply, as
 * it does for every non-GetPonIdSignal answer.
 */
package com.dalrevex.sdk.service.signal.cmd;

import com.dalrevex.sdk.service.signal.blue.BlueBaseSignal;

/*获取xPON信息*/
public class GetXPonInfoSignal extends BlueBaseSignal {
    public static final String GET_XPON_INFO = "get xpon info";

    @Override
    public String getSignal() {
        return GET_XPON_INFO;
    }
}
