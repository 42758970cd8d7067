/*
 * Drives the SDK operations and the Bluetooth engine against a FakeMeter reached through the
 * cn.wandersnail link, and checks both the command lines the meter receives and what the listeners
 * report. Every listener callback appends one string to the shared list got, so got holds the
 * answers in the order they came. The each helper issues calls one at a time and waits for got to
 * grow before the next, which keeps the sent commands and the recorded answers in step.
 */
package com.dalrevex.sdk.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrevex.sdk.FakeMeter;
import com.dalrevex.sdk.bluetooth.BluetoothEngine;
import com.dalrevex.sdk.operation.cwdm.CWDMHistoryOperation;
import com.dalrevex.sdk.service.ServiceEngine;
import com.dalrevex.sdk.service.servicesend.DisConnectSendMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.wandersnail.bluetooth.BTManager;

/** The SDK's calls that no screen makes, through the link to a fake meter. */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
    private FakeMeter meter;
    /**
     * Shared by all the listeners below, and several of them record the same fail or disconnected
     * text. The tests compare entries by position, so each call is expected to give one answer.
     */
    private final List<String> got = new ArrayList<>();

    private final GetPowerInfoOperation.GetPowerValueListener power = new GetPowerInfoOperation.GetPowerValueListener() {
        @Override
        public void getPowerValue(String value) {
            got.add(value);
        }

        @Override
        public void bluetoothDisconnect() {
            got.add("disconnected");
        }

        @Override
        public void onFail() {
            got.add("fail");
        }
    };
    private final CWDMHistoryOperation.GetPowerValueListener cwdm = new CWDMHistoryOperation.GetPowerValueListener() {
        @Override
        public void getPowerValue(String value) {
            got.add(value);
        }

        @Override
        public void onFail() {
            got.add("fail");
        }

        @Override
        public void bluetoothDisconnect() {
            got.add("disconnected");
        }
    };

    private final BluetoothEngine.DoConnectBluetoothListener listener = new BluetoothEngine.DoConnectBluetoothListener() {
        @Override
        public void connectSuccess() {
            got.add("success");
        }

        @Override
        public void connectFail() {
            got.add("fail");
        }
    };

    @Before
    public void setUp() {
        meter = new FakeMeter();
    }

    @After
    public void tearDown() {
        meter.close();
    }

    /** Runs each call after the previous one got its answer. */
    private void each(Runnable... calls) {
        for (Runnable call : calls) {
            // Captured before the call so the wait ends on the first new entry. A call that
            // answered with two entries would shift every later position the tests assert on.
            int before = got.size();
            call.run();
            FakeMeter.await(() -> got.size() > before);
        }
    }

    @Test
    public void powerHistoryAndCalibrationCallsHandTheRepliesToTheirListeners() {
        // Every line the meter gets is answered with itself followed by ok and the msh prompt.
        // Each value listener therefore gets back its own command text plus that tail, which the
        // loop at the end checks.
        meter.replyFunc(line -> (line + "\r\nok\r\nmsh >").getBytes());
        // Only the exact line get history is answered with 12. The line get history[3] still gets
        // the echo, as the final loop checks at index 2, and the length listener turns 12 into
        // length 12.
        meter.reply("get history", "12\n");
        FakeMeter.connect();
        GetPowerInfoOperation info = new GetPowerInfoOperation();
        CWDMHistoryOperation history = CWDMHistoryOperation.getInstance();
        info.setPowerValueListener(power);
        info.setHistoryLengthListener(new GetPowerInfoOperation.GetHistoryLengthListener() {
            @Override
            public void getHistoryLength(int length) {
                got.add("length " + length);
            }

            @Override
            public void bluetoothDisconnect() {
            }

            @Override
            public void onFail() {
            }
        });
        GetPowerInfoOperation.GetPowerWaveLengthListener record = new GetPowerInfoOperation.GetPowerWaveLengthListener() {
            @Override
            public void getWaveLength(String waveLength) {
                got.add(waveLength);
            }

            @Override
            public void bluetoothDisconnect() {
            }

            @Override
            public void onFail() {
            }
        };
        // The CWDM operation from getInstance goes over the same link, so its cal commands follow
        // the power ones in one received list.
        each(info::getPowerValue, info::getHistoryValue, () -> info.getHistory(3, record),
                () -> info.startCalibration(power), () -> info.setLevel(2, power),
                () -> info.writeValue(1, -10.5f, power), () -> info.endCalibration(power),
                () -> history.startCalibration(cwdm), () -> history.setLevel(3, cwdm),
                () -> history.writeValue(1, -3.5f, cwdm), () -> history.endCalibration(cwdm));

        List<String> commands = Arrays.asList("get power", "get history", "get history[3]", "cal start",
                "cal level[2]", "cal point[1] power[-10.5]", "cal stop", "cal start", "cal level[3]",
                "cal point[1] power[-3.5]", "cal stop");
        assertEquals(commands, meter.received());
        assertEquals("length 12", got.get(1));
        for (int i = 0; i < commands.size(); i++) {
            if (i != 1) assertEquals(commands.get(i) + "\r\nok\r\nmsh >", got.get(i));
        }
    }

    @Test
    public void connectAndDisconnectReportToTheListenerAndTheAddedHandlers() {
        BluetoothDevice device = FakeMeter.pair();
        // BTManager is a single shared instance, so links left by other tests are released first.
        BTManager.getInstance().disconnectAllConnections();
        BluetoothEngine engine = BluetoothEngine.getBluetoothEngine();
        List<Object> events = new ArrayList<>();
        Handler added = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.obj);
            }
        };
        // The handler collects the obj of each message ServiceEngine hands it, so the disconnect
        // message can be checked.
        ServiceEngine.getServiceEngine().addHandler(added);
        each(() -> engine.connectBluetooth(device, listener));
        assertTrue(engine.getConnectStatus());

        // disConnectBluetooth adds nothing to got, so this waits on the handler's events instead
        // of using each.
        engine.disConnectBluetooth();
        FakeMeter.await(() -> events.size() == 1);
        assertTrue(events.get(0) instanceof DisConnectSendMsg);
        assertFalse(engine.getConnectStatus());
        // Without the link an operation tells its listener, and the meter gets nothing.
        each(() -> new GetPowerInfoOperation().startCalibration(power));

        each(() -> engine.connectBluetooth(device, listener));
        // Closing the meter ends the link from the far end. The wait needs the engine's status to
        // drop before reconnecting.
        meter.close();
        FakeMeter.await(() -> !engine.getConnectStatus());
        // With the meter closed nothing answers the connect, so connectFail records fail.
        each(() -> engine.connectBluetooth(device, listener));

        assertEquals(Arrays.asList("success", "disconnected", "success", "fail"), got);
        // Empty because the only operation issued ran while the link was down.
        assertTrue(meter.received().isEmpty());
        ServiceEngine.getServiceEngine().removeHandler(added);
    }

    @Test
    public void aFailedConnectLeavesTheLinkDown() {
        // Connecting first means the false status below comes from the failed attempt, not from a
        // link that was never opened.
        FakeMeter.connect();
        new FakeMeter().close(); // points the link at a port where nothing listens
        each(() -> BluetoothEngine.getBluetoothEngine().connectBluetooth(FakeMeter.pair(), listener));
        assertFalse(BluetoothEngine.getBluetoothEngine().getConnectStatus());
        each(() -> new GetPowerInfoOperation().startCalibration(power));
        // fail comes from connectFail, and disconnected comes from the power listener of the
        // calibration start.
        assertEquals(Arrays.asList("fail", "disconnected"), got);
    }
}
