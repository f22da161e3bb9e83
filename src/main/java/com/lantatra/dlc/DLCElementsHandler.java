/*
 * Keeps a queue of DLCs and their files, and runs a single worker thread that repeatedly calls
 * nextFile to pick a file and download to fetch it. nextFile picks under the object's monitor and
 * download runs outside it, so addDLC, setFilesPriority and handleConnectionStatus never wait on
 * the network. The thread stops when nothing waits or wifi is off, clearing downloading so that a
 * later init or handleConnectionStatus can start a new one. Priorities are looked up at each pick,
 * so a new map affects only files not yet taken. Progress, errors and completion are posted to the
 * main looper rather than called on the worker.
 */
package com.lantatra.dlc;

import android.os.Handler;
import android.os.Looper;

import com.lantatra.dlc.connection.ConnectionStatus;
import com.lantatra.dlc.service.DownloaderService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Downloads the DLCs' files one at a time on a background thread while wifi is connected, saving
 * each under the service's files dir as "dlc id/relative name". Events reach the service on its
 * main thread.
 */
public class DLCElementsHandler {

    public interface DownloadFileHandler {
        void onDLCsCompleted();
    }

    private final DownloaderService service;
    private final DownloadFileHandler downloadFileHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids are never removed, so a DLC that has finished can't be queued again.
     */
    private final Set<String> dlcIds = new HashSet<>();
    /** The files still waiting, by DLC, in the order the DLCs were added. */
    private final Map<DLCData, List<String>> waiting = new LinkedHashMap<>();
    /**
     * Replaced whole by setFilesPriority and read at each pick.
     */
    private Map<String, FilesPriorityParcelable> filesPriority = new HashMap<>();
    /**
     * True from init until nextFile returns null. Under the monitor, this keeps at most one worker
     * thread.
     */
    private boolean downloading;

    public DLCElementsHandler(DownloaderService service, DownloadFileHandler downloadFileHandler) {
        this.service = service;
        this.downloadFileHandler = downloadFileHandler;
    }

    /** A DLC whose id was added before is not queued again. */
    public synchronized void addDLC(DLCData dlc) {
        // The LinkedList copy is consumed by nextFile, which leaves dlc.files untouched.
        if (dlcIds.add(dlc.id))
            waiting.put(dlc, new LinkedList<>(dlc.files));
    }

    /** Starts the download thread unless it runs already. */
    public synchronized void init() {
        if (downloading)
            return;
        downloading = true;
        // The thread is started while the lock is held, so its first nextFile waits until init
        // returns.
        new Thread(this::downloadAll, "DLCDownloader").start();
    }

    /** Wifi off stops the thread after its current file; wifi on starts it again while files wait. */
    public synchronized void handleConnectionStatus() {
        // Wifi isn't checked here; a thread started without it ends at its first nextFile.
        if (!waiting.isEmpty())
            init();
    }

    public synchronized void setFilesPriority(Map<String, FilesPriorityParcelable> filesPriority) {
        this.filesPriority = filesPriority;
    }

    private void downloadAll() {
        // Each file is fetched before the next is picked, so downloads happen one at a time.
        for (Map.Entry<DLCData, String> file = nextFile(); file != null; file = nextFile())
            download(file.getKey(), file.getValue());
    }

    /**
     * Reports the DLCs that have no file left, then takes the waiting file of highest priority.
     * Null when nothing is left or wifi is off, which ends the thread.
     */
    private synchronized Map.Entry<DLCData, String> nextFile() {
        for (Iterator<Map.Entry<DLCData, List<String>>> it = waiting.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<DLCData, List<String>> dlc = it.next();
            if (dlc.getValue().isEmpty()) {
                it.remove();
                // A DLC listed with no files is reported complete on the first call.
                mainHandler.post(() -> service.dispatchEvent("com.lantatra.dlc.DLC_COMPLETE", null, 0, dlc.getKey().id));
            }
        }
        if (waiting.isEmpty())
            mainHandler.post(downloadFileHandler::onDLCsCompleted);
        // With wifi off, the files stay queued; a file that was already being fetched has finished
        // before this check runs.
        if (waiting.isEmpty() || !ConnectionStatus.isWifiEnabled(service)) {
            downloading = false;
            return null;
        }
        Map.Entry<DLCData, String> next = null;
        FileDownloadPriority highest = null;
        for (Map.Entry<DLCData, List<String>> dlc : waiting.entrySet()) {
            for (String file : dlc.getValue()) {
                FileDownloadPriority priority = priorityOf(dlc.getKey().id, file);
                // Strictly greater keeps the first match among equal priorities, so ties go in DLC
                // order, then file order. For example, maps [forest, desert] and music [theme
                // HIGH] give theme, forest, desert.
                if (highest == null || priority.compareTo(highest) > 0) {
                    next = new AbstractMap.SimpleEntry<>(dlc.getKey(), file);
                    highest = priority;
                }
            }
        }
        // Removes the chosen name's first occurrence, so a name listed twice is fetched twice.
        waiting.get(next.getKey()).remove(next.getValue());
        return next;
    }

    private FileDownloadPriority priorityOf(String id, String file) {
        FilesPriorityParcelable priorities = filesPriority.get(id);
        // A DLC or file with no entry falls back to NORMAL.
        FileDownloadPriority priority = priorities == null ? null : priorities.getMap().get(file);
        return priority == null ? FileDownloadPriority.NORMAL : priority;
    }

    /** A GET of url + relative name; a status other than 200 or an IOException fails the file, which is not tried again. */
    private void download(DLCData dlc, String relative) {
        // The relative name may contain folders, which mkdirs creates below.
        File target = new File(service.getFilesDir(), dlc.id + "/" + relative);
        String absolute = target.getAbsolutePath();
        // Stays -1 when failure comes before a status, such as a failed connect.
        int status = -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(dlc.url + relative).openConnection();
            try {
                status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + status + " for " + dlc.url + relative);
                target.getParentFile().mkdirs();
                // A transfer that fails partway can leave a partial file at target.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; )
                        out.write(buffer, 0, read);
                }
            } finally {
                // Runs on success and on failure alike.
                connection.disconnect();
            }
            mainHandler.post(() -> service.dispatchEvent("com.lantatra.dlc.FILE_DOWNLOADED", relative, absolute, dlc.id));
        } catch (IOException e) {
            int errorCode = status;
            // status is copied to a final local for the lambda. A missing file, for example,
            // reports 404 with the relative and absolute names.
            mainHandler.post(() -> service.fatalError("com.lantatra.dlc.FILE_ERROR", e.getMessage(), errorCode, relative, absolute, dlc.id));
        }
    }
}
