/*
 * Tests GetEponLLidOperation over a FakeMeter that answers "get pon id" with three ids, while each
 * test sets its own "get xpon info" reply. uiHandler keeps a copy of each message it receives in
 * ui, and probe, added to the engine directly, collects the xpon replies the engine dispatches.
 * The first test expects exactly one message with what 1 and the ids in reply order. The second
 * expects no pon id request and no message when the info is missing or the operation is closed.
 */
package com.brarero.cwdm.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrevex.sdk.FakeMeter;
import com.dalrevex.sdk.service.ServiceEngine;
import com.dalrevex.sdk.service.replys.news.NewGetXPonInfoReply;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetEponLLidOperationTest {
    private FakeMeter meter;
    private final List<Message> ui = new ArrayList<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message once handleMessage returns, so a copy is kept.
            ui.add(Message.obtain(msg));
        }
    };
    /** Added after the operation's handler, so it sees each reply after the operation did. */
    private final List<NewGetXPonInfoReply> xPonReplies = new ArrayList<>();
    private final Handler probe = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof NewGetXPonInfoReply) xPonReplies.add((NewGetXPonInfoReply) msg.obj);
        }
    };

    @Before
    public void setUp() {
        meter = new FakeMeter();
        meter.reply("get pon id", "get pon id\r\n3\r\n1\r\n2\r\nmsh >");
        FakeMeter.connect();
    }

    @After
    public void tearDown() {
        // The engine is shared across the process, so the probe is removed here or it would keep
        // collecting in later tests.
        ServiceEngine.getServiceEngine().removeHandler(probe);
        meter.close();
    }

    @Test
    public void deliversTheUnitsIdsInOrderAsMessageOne() {
        meter.reply("get xpon info", "get xpon info\r\nconnect type: 已注册\r\nmsh >");
        GetEponLLidOperation operation = new GetEponLLidOperation();
        operation.getEponLLid(2, uiHandler);
        FakeMeter.await(() -> ui.size() == 1);
        assertEquals(1, ui.get(0).what);
        // The ids keep the order the meter wrote them in, not a sorted one.
        assertEquals(Arrays.asList("3", "1", "2"), ui.get(0).obj);
        operation.close();
    }

    @Test
    public void deliversNothingWithoutXPonInfoOrAfterClose() {
        // An error line yields a reply whose info is null, and the operation must not go on to ask
        // for pon ids.
        meter.reply("get xpon info", "get xpon info\r\nerror\r\nmsh >");
        GetEponLLidOperation operation = new GetEponLLidOperation();
        ServiceEngine.getServiceEngine().addHandler(probe);
        operation.getEponLLid(2, uiHandler);
        // Waits on the probe rather than ui, since ui is expected to stay empty.
        FakeMeter.await(() -> xPonReplies.size() == 1);
        assertNull(xPonReplies.get(0).getxPonInfo());
        operation.close();

        // After close, even a valid info reply must lead to neither a "get pon id" command nor a
        // ui message.
        meter.reply("get xpon info", "get xpon info\r\nconnect type: 已注册\r\nmsh >");
        operation.getEponLLid(2, uiHandler);
        FakeMeter.await(() -> xPonReplies.size() == 2);
        assertNotNull(xPonReplies.get(1).getxPonInfo());
        assertFalse(meter.received().contains("get pon id"));
        assertTrue(ui.isEmpty());
    }
}
