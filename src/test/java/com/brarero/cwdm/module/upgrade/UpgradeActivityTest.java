/*
 * Drives the upgrade screen end to end against a FakeMeter that setUp connects and tearDown
 * closes. The first test puts a firmware file and a text file in external storage and picks the
 * firmware through the file picker. It then lets a YModemReceiver thread answer once bootLoader
 * has switched the link to raw bytes, and checks the name, bytes and progress texts it produced.
 * The second test checks the USB reply, then a receiver that cancels every header until the screen
 * stops. Both end with answersAfterTheTransfer, which returns the link to line mode and checks
 * that a later command is still answered.
 */
package com.brarero.cwdm.module.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.king.fileselector.FilePickerActivity;
import com.brarero.cwdm.R;
import com.brarero.cwdm.module.device.DeviceVersionActivity;
import com.dalrevex.sdk.FakeMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    private FakeMeter meter;

    @Before
    public void setUp() {
        // Built before connect() because its constructor writes the listening port to the bt.port
        // system property.
        meter = new FakeMeter();
        FakeMeter.connect();
    }

    @After
    public void tearDown() {
        // Closes the listening and client sockets, which ends this meter's accept and reader
        // threads.
        meter.close();
    }

    /** Answers "at sys upgrade" with the given text, then hands the link to the boot loader. */
    static void bootLoader(FakeMeter meter, String reply) {
        // The function is asked only when no fixed reply matches, and a null answer means no
        // reply. Switching to raw before the reply is written sends every following byte from the
        // app, even the rest of the same read buffer, to rawIn() instead of the line parser.
        meter.replyFunc(line -> {
            if (!line.equals("at sys upgrade")) return null;
            meter.switchToRaw();
            return ("at sys upgrade\r\n" + reply + "\r\n").getBytes();
        });
    }

    static String text(Activity activity, int id) {
        // The cast fails if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * After a transfer the meter's bytes (the loader's 'C', the prompt) throw nothing, and the
     * Device screen's version read still gets its reply.
     */
    static void answersAfterTheTransfer(FakeMeter meter, String bytes) throws Exception {
        // rawOut writes straight to the app's socket, so the app sees these bytes as if the meter
        // had sent them.
        meter.rawOut().write(bytes.getBytes());
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
        // The loop above sleeps until the app has posted work for those bytes to the main looper,
        // and idle() runs it here, so an exception it throws fails this test.
        shadowOf(Looper.getMainLooper()).idle();
        // Back to line mode so the commands that follow are parsed and answered from the reply
        // table.
        meter.switchToLines();
        meter.reply("at idn", "at idn\r\nProduct Name :CWDM-1\r\nmsh >");
        meter.reply("at ver", "at ver\r\nSoftVer: V1.2\r\nmsh >");
        // A fresh version screen has to get answers to its idn and ver commands, which shows the
        // link still works after the transfer.
        DeviceVersionActivity device = Robolectric.buildActivity(DeviceVersionActivity.class).setup().get();
        device.findViewById(R.id.bt_start).performClick();
        FakeMeter.await(() -> text(device, R.id.tv_name).contains("V1.2"));
    }

    @Test
    public void selectsTheFileAndSendsItWithYModem() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "dalrevex/firmware");
        // readme.txt is added so the picker lists two entries and the test can check their order.
        dir.mkdirs();
        File firmware = new File(dir, "CWDM_V1.1.0.bin");
        Files.copy(new File("stubs/firmware/CWDM_V1.1.0.bin").toPath(), firmware.toPath());
        new File(dir, "readme.txt").createNewFile();
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();

        activity.findViewById(R.id.bt_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The select button started the picker for a result, and its intent is reused so the
        // picker is built with the same extras.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        // The picker's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Arrays.asList("CWDM_V1.1.0.bin", "readme.txt"),
                Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        shadowOf(list).performItemClick(0);
        // Activities built separately are not linked, so the picker's result code and intent are
        // handed to the upgrade screen with receiveResult.
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("file://" + firmware.getAbsolutePath(), text(activity, R.id.tv_path));

        List<String> progress = new ArrayList<>();
        // Records every text tv_progress takes, in order, so the percentage steps can be compared
        // as a list.
        activity.tv_progress.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                progress.add(s.toString());
            }
        });
        // Started before the click so it is already reading rawIn() when the link turns raw, and
        // false makes it accept headers.
        YModemReceiver receiver = new YModemReceiver(meter, false);
        receiver.start();
        bootLoader(meter, "upgrade now");
        activity.findViewById(R.id.bt_upgrade).performClick();
        // The log text is the signal that the whole batch was sent.
        FakeMeter.await(() -> text(activity, R.id.tv_log).equals(activity.getString(R.string.tip_send_completed)));

        assertTrue(meter.received().contains("at sys upgrade"));
        assertEquals(Arrays.asList("CWDM_V1.1.0.bin"), receiver.names);
        // The receiver cuts the data to the size in the header, so it has to equal the file byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(firmware.toPath()), receiver.files.get(0));
        // 2900 bytes are three blocks: progress before each, then 100 % at the end
        assertEquals(Arrays.asList("0%", "33%", "66%", "100%"), progress);
        assertEquals(100, activity.progressBar.getProgress());
        // The prompt "msh >" is what the meter sends after a finished transfer.
        answersAfterTheTransfer(meter, "msh >");
    }

    @Test
    public void usbReplyAndThreeFailedTransfers() throws Exception {
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        activity.path = new File("stubs/firmware/CWDM_V1.0.3.bin").getAbsolutePath();
        // No switch to raw here, so the link stays in line mode and the screen only shows the USB
        // message.
        meter.replyFunc(line -> line.equals("at sys upgrade") ? "at sys upgrade\r\nplease use USB\r\n".getBytes() : null);
        activity.findViewById(R.id.bt_upgrade).performClick();
        FakeMeter.await(() -> text(activity, R.id.tv_log).equals(activity.getString(R.string.text_must_usb)));

        // true makes the receiver answer every block 0 with CAN.
        YModemReceiver receiver = new YModemReceiver(meter, true);
        receiver.start();
        bootLoader(meter, "enter 1");
        activity.findViewById(R.id.bt_upgrade).performClick();
        // retries are posted 200 ms later: let the main looper's clock run with real time
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Three counted headers mean the screen sent block 0 three times, each one cancelled,
        // before ending the transfer.
        assertEquals(3, receiver.headers);
        assertEquals("Transmission terminated", text(activity, R.id.tv_log));
        // A lone 'C' is what the loader sends when it waits, and it must not disturb the app after
        // the transfer ended.
        answersAfterTheTransfer(meter, "C");
    }
}
