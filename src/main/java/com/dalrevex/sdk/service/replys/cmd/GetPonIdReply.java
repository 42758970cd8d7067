package com.dalrevex.sdk.service.replys.cmd;

import com.dalrevex.sdk.service.replys.IReply;
import com.dalrevex.sdk.service.signal.GetPonIdSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to GetPonIdSignal: one id a line between the echo and the "msh >" prompt.
 */
public class GetPonIdReply implements IReply {
    private List<String> ids = new ArrayList<>();

    public GetPonIdReply(String text) {
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty() || line.equals(GetPonIdSignal.GET_PON_ID) || line.startsWith("msh >")) continue;
            ids.add(line);
        }
    }

    public List<String> getObject() {
        return ids;
    }
}
