/*
 * Robolectric tests that run DownloaderService against a local HTTP server and check the
 * broadcasts it sends. Each test sets the Wi-Fi state, starts the service with DLC entries as JSON
 * built by dlc(server, id, files...), and compares the events awaitStop returns, flattened by
 * describe, with an exact expected order. Together they cover per-file and per-DLC completion, a
 * 404 and a broken entry, waiting for Wi-Fi, file priorities, and priorities sent before the first
 * start.
 */
package com.lantatra.dlc.service;

import static com.lantatra.dlc.service.DownloaderServiceExample.awaitStop;
import static com.lantatra.dlc.service.DownloaderServiceExample.dlc;
import static com.lantatra.dlc.service.DownloaderServiceExample.sendPriorities;
import static com.lantatra.dlc.service.DownloaderServiceExample.serveFiles;
import static com.lantatra.dlc.service.DownloaderServiceExample.setWifi;
import static com.lantatra.dlc.service.DownloaderServiceExample.startService;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.FilesPriorityParcelable;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceTest {

    /**
     * A new server is started before each test and stopped with no delay after it, so the URLs
     * that dlc(server, ...) builds always point at a live server.
     */
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        server = serveFiles();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Each event as "action dlc_id relative_filename error_code". */
    private static List<String> describe(List<Intent> events) {
        List<String> described = new ArrayList<>();
        // The "com.lantatra.dlc." prefix is cut from the action, a missing string extra prints as
        // "null" and a missing error_code as 0, so a stop event reads "DLC_STOP null null 0".
        for (Intent event : events)
            described.add(event.getAction().substring("com.lantatra.dlc.".length()) + " " + event.getStringExtra("dlc_id") + " "
                    + event.getStringExtra("relative_filename") + " " + event.getIntExtra("error_code", 0));
        return described;
    }

    @Test
    public void downloadsEachDLCThenStops() throws Exception {
        setWifi(true);
        DownloaderService service = startService(dlc(server, "maps", "forest.txt", "desert/dunes.txt"), dlc(server, "music", "theme.txt"));
        List<Intent> events = awaitStop();
        // Files of one DLC come in their listed order, each DLC completes before the next begins,
        // and a single DLC_STOP ends the run.
        assertEquals(Arrays.asList("FILE_DOWNLOADED maps forest.txt 0", "FILE_DOWNLOADED maps desert/dunes.txt 0", "DLC_COMPLETE maps null 0",
                "FILE_DOWNLOADED music theme.txt 0", "DLC_COMPLETE music null 0", "DLC_STOP null null 0"), describe(events));
        // A file is saved under filesDir/<dlc id>/<relative name>, and the test server's reply is
        // the request path, here "/maps/desert/dunes.txt".
        File dunes = new File(service.getFilesDir(), "maps/desert/dunes.txt");
        assertEquals(dunes.getAbsolutePath(), events.get(1).getStringExtra("absolute_filename"));
        assertEquals("/maps/desert/dunes.txt", new String(Files.readAllBytes(dunes.toPath())));
    }

    @Test
    public void failedFileAndInvalidEntryLeaveTheRest() throws Exception {
        setWifi(true);
        startService(dlc(server, "maps", "missing.txt", "forest.txt"), "{\"id\":\"broken\"}", dlc(server, "music", "theme.txt"));
        // The 404 on missing.txt still lets forest.txt download and maps complete; neither the
        // entry with only an id nor the music entry after it produces any event before DLC_STOP.
        assertEquals(Arrays.asList("FILE_ERROR maps missing.txt 404", "FILE_DOWNLOADED maps forest.txt 0", "DLC_COMPLETE maps null 0",
                "DLC_STOP null null 0"), describe(awaitStop()));
    }

    @Test
    public void waitsForWifiThenTakesFilesByPriority() throws Exception {
        setWifi(false);
        String maps = dlc(server, "maps", "a.txt", "b.txt", "c.txt", "d.txt");
        DownloaderService service = startService(maps);
        // A redelivered intent brings the same DLC again.
        service.onStartCommand(new Intent().putExtra("dlcsData", "[" + JSONObject.quote(maps) + "]"), 0, 2);
        // With Wi-Fi off, the sleep and the looper idle give the service time to act, and no
        // broadcast may have been sent.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());

        // c.txt HIGH, a.txt LOW, b.txt and d.txt unset: the expected order c, b, d, a puts HIGH
        // first, unset files in listed order, then LOW.
        Map<String, FileDownloadPriority> priorities = new HashMap<>();
        priorities.put("c.txt", FileDownloadPriority.HIGH);
        priorities.put("a.txt", FileDownloadPriority.LOW);
        sendPriorities(service, "maps", new FilesPriorityParcelable(priorities));
        setWifi(true);
        // This broadcast is what tells the service to look at Wi-Fi again after setWifi(true).
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertEquals(Arrays.asList("FILE_DOWNLOADED maps c.txt 0", "FILE_DOWNLOADED maps b.txt 0", "FILE_DOWNLOADED maps d.txt 0",
                "FILE_DOWNLOADED maps a.txt 0", "DLC_COMPLETE maps null 0", "DLC_STOP null null 0"), describe(awaitStop()));
    }

    @Test
    public void boundBeforeItsStartTakesWifiChangesAndPriorities() throws Exception {
        setWifi(true);
        // Only created, not started: the priorities and the Wi-Fi broadcast, run by the looper
        // idle, arrive before onStartCommand, and b.txt still goes first.
        DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
        sendPriorities(service, "maps", new FilesPriorityParcelable(Collections.singletonMap("b.txt", FileDownloadPriority.HIGH)));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(new Intent().putExtra("dlcsData", "[" + JSONObject.quote(dlc(server, "maps", "a.txt", "b.txt")) + "]"), 0, 1);
        assertEquals(Arrays.asList("FILE_DOWNLOADED maps b.txt 0", "FILE_DOWNLOADED maps a.txt 0", "DLC_COMPLETE maps null 0",
                "DLC_STOP null null 0"), describe(awaitStop()));
    }
}
