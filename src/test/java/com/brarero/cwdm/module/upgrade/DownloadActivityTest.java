/*
 * Tests the firmware download screen against a local HTTP server that serves files from
 * stubs/firmware, reached through Const.firmwareServer. The screen loads the catalog and lists its
 * entries. It downloads an entry into the cache dir while a progress dialog runs, and it marks the
 * entry checked, turning its button into an upgrade button, only when the file matches the
 * catalog's md5. Upgrading sends the file to a connected FakeMeter, where a YModemReceiver takes
 * it. A stopped server gives the load-failed toast.
 */
package com.brarero.cwdm.module.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brarero.cwdm.R;
import com.dalrevex.sdk.FakeMeter;
import com.dalrevex.sdk.constant.Const;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private HttpServer server;

    /** Serves stubs/firmware on 127.0.0.1 and points the firmware server setting at it. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the server setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the last path segment is used, so any folder prefix in the request maps into
            // stubs/firmware.
            File file = new File("stubs/firmware", path.substring(path.lastIndexOf('/') + 1));
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file answers 404, and a length of -1 tells the server no body follows,
            // also for an empty file.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // under a folder, as the app's own address: it asks for "<address>/cwdm_firmware.xml"
        Const.firmwareServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/firmware/";
    }

    @After
    public void tearDown() {
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    private static View row(DownloadActivity activity, int position) {
        // A fresh view each time, so rows read after a change show the adapter's current state.
        return activity.adapter.getView(position, null, activity.lv_list);
    }

    private static boolean checked(DownloadActivity activity, int position) {
        return ((CheckBox) row(activity, position).findViewById(R.id.cb_checkbook)).isChecked();
    }

    private static Button button(DownloadActivity activity, int position) {
        return row(activity, position).findViewById(R.id.btn_download);
    }

    @Test
    public void listsCwdmItemsDownloadsChecksAndUpgrades() throws Exception {
        FakeMeter meter = new FakeMeter();
        FakeMeter.connect();
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        // Waits until the catalog has been fetched and the adapter filled.
        FakeMeter.await(() -> activity.adapter.getCount() > 0);
        String[] names = new String[activity.adapter.getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) row(activity, i).findViewById(R.id.tv_name)).getText().toString();
        }
        assertEquals(Arrays.asList("CWDM_V1.0.3.bin", "CWDM_V1.1.0.bin", "CWDM_V1.1.1.bin"), Arrays.asList(names));

        button(activity, 1).performClick();
        // The dialog the download click opened, kept to check its progress after it closes.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        FakeMeter.await(() -> checked(activity, 1));
        // A completed download leaves the dialog at 100 and closed.
        assertEquals(100, dialog.getProgress());
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.upgrade), button(activity, 1).getText().toString());

        // the catalog's md5 of item 2 does not match its file: downloaded but not marked
        button(activity, 2).performClick();
        // The mismatching download is still written to the cache dir under its own name.
        File wrong = new File(activity.getCacheDir(), "CWDM_V1.1.1.bin");
        FakeMeter.await(() -> wrong.isFile() && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(checked(activity, 2));
        assertEquals(activity.getString(R.string.title_download), button(activity, 2).getText().toString());

        // Started before the upgrade click so it receives the file the app sends to the fake
        // meter.
        YModemReceiver receiver = new YModemReceiver(meter, false);
        receiver.start();
        UpgradeActivityTest.bootLoader(meter, "upgrade now");
        // Item 1 is now checked, so its button upgrades instead of downloading.
        button(activity, 1).performClick();
        FakeMeter.await(() -> activity.getString(R.string.tip_upgrade_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("CWDM_V1.1.0.bin"), receiver.names);
        // The meter got exactly that one file, byte for byte as served.
        assertArrayEquals(Files.readAllBytes(new File("stubs/firmware/CWDM_V1.1.0.bin").toPath()), receiver.files.get(0));
        meter.close();

        RoboMenu menu = new RoboMenu(activity);
        // Builds the options menu on a RoboMenu so its first item can be read and clicked.
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals(activity.getString(R.string.menu_location_upgrade), item.getTitle().toString());
        ((RoboMenuItem) item).click();
        // Clicking the item starts UpgradeActivity.
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingServerShowsLoadFailed() {
        // With the server stopped before the screen opens, the catalog cannot be fetched.
        server.stop(0);
        Robolectric.buildActivity(DownloadActivity.class).setup();
        FakeMeter.await(() -> RuntimeEnvironment.getApplication().getString(R.string.tip_firmware_load_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
