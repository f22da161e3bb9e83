/*
 * Example, not a test: the AIR app's part of a DLC download, run by Robolectric. It serves a few
 * small files on loopback, starts DownloaderService with two DLCs, sends it file priorities and
 * prints each broadcast until DLC_STOP.
 *   mvn -B -q test -Dtest=DownloaderServiceExample
 */
package com.lantatra.dlc.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Messenger;
import android.os.RemoteException;

import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.FilesPriorityContainerParcelable;
import com.lantatra.dlc.FilesPriorityParcelable;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloaderServiceExample {

    /** Serves "/<path>" with the path as its content; "missing" anywhere in the path is a 404. */
    static HttpServer serveFiles() throws IOException {
        // Port 0 picks a free port; dlc reads the real one back from the server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            // The length is sent before the body, so the response has a fixed length.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String dlc(HttpServer server, String id, String... files) throws JSONException {
        // The url ends in "/id/", so a file "forest.txt" of DLC "maps" is fetched as
        // "/maps/forest.txt" and saved with that path as its content.
        return new JSONObject().put("id", id).put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + id + "/")
                .put("files", new JSONArray(files)).toString();
    }

    static void setWifi(boolean connected) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // ConnectionStatus.isWifiEnabled reads this TYPE_WIFI info, so false makes the worker stop
        // at its next pick.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    static DownloaderService startService(String... dlcs) {
        // dlcsData is a JSON array of strings, each string one DLC's JSON as dlc builds it.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DownloaderService.class).putExtra("dlcsData", new JSONArray(List.of(dlcs)).toString());
        // The service is created, then started with flags 0 and start id 1.
        return Robolectric.buildService(DownloaderService.class, start).create().startCommand(0, 1).get();
    }

    /** Binds and sends message 1 with one DLC's priorities, parcelled as across processes. */
    static void sendPriorities(DownloaderService service, String id, FilesPriorityParcelable priorities) throws RemoteException {
        Bundle data = new Bundle();
        data.putParcelable("filesPriorityMap", new FilesPriorityContainerParcelable(Collections.singletonMap(id, priorities)));
        Parcel parcel = Parcel.obtain();
        // The Bundle goes through a Parcel and back, so the writeToParcel and CREATOR code of both
        // priority classes runs as it would between processes.
        data.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Message message = Message.obtain(null, 1);
        message.setData(Bundle.CREATOR.createFromParcel(parcel));
        // The Messenger wraps the binder that onBind returns, so the service's own message
        // handling receives message 1.
        new Messenger(service.onBind(new Intent())).send(message);
    }

    /** The service's broadcasts, until DLC_STOP or ten seconds. */
    static List<Intent> awaitStop() throws InterruptedException {
        List<Intent> events = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Idling the main looper runs the broadcasts that the worker posted.
            shadowOf(Looper.getMainLooper()).idle();
            // getBroadcastIntents holds every broadcast so far, so the list is rebuilt on each
            // pass rather than appended to.
            events.clear();
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if (intent.getAction().startsWith("com.lantatra.dlc."))
                    events.add(intent);
            // Stops once DLC_STOP is the latest matching broadcast. Otherwise it polls every 20 ms
            // and, after ten seconds, returns whatever has arrived.
            if (!events.isEmpty() && events.get(events.size() - 1).getAction().equals("com.lantatra.dlc.DLC_STOP"))
                break;
        }
        return events;
    }

    @Test
    public void run() throws Exception {
        HttpServer server = serveFiles();
        setWifi(true);
        // Three files in two DLCs; each file's content is its own path.
        DownloaderService service = startService(dlc(server, "maps", "forest.txt", "desert.txt"), dlc(server, "music", "theme.txt"));
        // Priorities arrive after the start, so only files picked after they are set are
        // reordered; nextFile reads the map at each pick.
        sendPriorities(service, "music", new FilesPriorityParcelable(Collections.singletonMap("theme.txt", FileDownloadPriority.HIGH)));
        for (Intent event : awaitStop())
            System.out.println(event.getAction() + " " + event.getExtras());
        // Port 0 was free only for this run, and stopping with delay 0 closes the server at once.
        server.stop(0);
    }
}
