/*
 * Runs HTTP downloads one at a time on a single-thread executor, while start commands, job
 * counting and stopping happen on the main thread. onStartCommand either queues a download or
 * marks a queued or running URI as cancelled. download checks that mark before connecting, and
 * copy checks it before every read. The active and cancelled sets are shared between the threads
 * under active's lock, and finish clears both for a URI when its download ends.
 */
package com.mivorio.dev844351.app984305;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another on a worker thread. Every
 * broadcast carries the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES),
 * then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). The CANCEL action stops the download of
 * FROM_URI, queued or running. A cancelled or failed download leaves no file at TO_PATH. The
 * service stops itself when it has nothing left.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.mivorio.dev844351.app984305.extra.";
    private static final String BROADCAST = "com.mivorio.dev844351.app984305.FileDownloader.broadcast.";
    /**
     * Limits PROGRESS broadcasts to at most one per 250 ms of wall-clock time.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * One thread keeps downloads in the order their requests arrived.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Job counting is posted here, so jobs and lastStartId are only touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * URIs queued or downloading, and those of them asked to cancel; both guarded by active.
     */
    private final Set<String> active = new HashSet<>();
    /**
     * Holds only URIs that were active when the cancel arrived, so a cancel for an unknown URI is
     * dropped.
     */
    private final Set<String> cancelled = new HashSet<>();
    /**
     * Downloads not finished yet and the newest start id; main thread only.
     */
    private int jobs;
    private int lastStartId;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Every command, cancel included, updates this value, so stopSelf(lastStartId) stops the
        // service only when no later command has arrived.
        lastStartId = startId;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.mivorio.dev844351.app984305.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            synchronized (active) {
                // Both sets are keyed by URI, so duplicate requests for one URI share a single
                // entry.
                if (active.contains(fromUri)) {
                    cancelled.add(fromUri);
                }
            }
        } else {
            synchronized (active) {
                active.add(fromUri);
            }
            // Counted before queuing. The matching decrement is posted to the main thread after
            // download returns, so jobs reaches 0 only when every queued download has ended.
            jobs++;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            jobs--;
                            stopIfIdle();
                        }
                    });
                }
            });
        }
        // Also runs after a cancel with nothing queued, so a start that only cancels does not
        // leave the service running.
        stopIfIdle();
        // The service is not restarted after its process is killed, and requests lost that way are
        // not replayed.
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (jobs == 0) {
            stopSelf(lastStartId);
        }
    }

    private boolean isCancelled(String fromUri) {
        synchronized (active) {
            return cancelled.contains(fromUri);
        }
    }

    /**
     * Ends the request of fromUri; true when it was asked to cancel.
     */
    private boolean finish(String fromUri) {
        synchronized (active) {
            active.remove(fromUri);
            return cancelled.remove(fromUri);
        }
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        String error = null;
        HttpURLConnection connection = null;
        try {
            // A URI cancelled while still queued skips the connection and goes straight to finish;
            // it is reported as CANCELLED with no DOWNLOADING broadcast.
            if (!isCancelled(fromUri)) {
                send(broadcast(request, "DOWNLOADING"));
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String mimeType = connection.getContentType();
                // Parameters are dropped and case is folded, so text/HTML; charset=UTF-8 is
                // compared as text/html.
                mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase();
                ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // A status outside 200–299 is an error; for example, 404 gives HTTP 404 followed
                // by the server's reason phrase.
                if (code < 200 || code > 299) {
                    error = "HTTP " + code + " " + connection.getResponseMessage();
                } else if (unacceptable != null && unacceptable.contains(mimeType)) {
                    error = "Unacceptable MIME type " + mimeType;
                } else {
                    copy(request, connection, file);
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // finish runs on every path, success or failure, so the URI leaves active and a cancel
        // mark never outlives its download.
        boolean wasCancelled = finish(fromUri);
        if (wasCancelled || error != null) {
            // A cancelled copy leaves a partial file, and a failed one may as well, so both cases
            // delete it; deleting a file that was never created does nothing.
            file.delete();
        }
        // Cancellation wins over an error: a cancel that arrived while the connection failed still
        // reports CANCELLED.
        String result = wasCancelled ? "CANCELLED" : error != null ? "ERROR" : "DOWNLOADED";
        // ERROR_MESSAGE is added to every result; it is null when no error occurred.
        send(broadcast(request, result).putExtra(EXTRA + "ERROR_MESSAGE", error));
    }

    private void copy(Intent request, HttpURLConnection connection, File file) throws IOException {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        // -1 when the server sends no length, and passed on as TOTAL_BYTES in that form.
        long total = connection.getContentLengthLong();
        long done = 0;
        long lastProgress = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // The cancel check comes before each read, so a cancel ends the loop at the next chunk
            // boundary. A cancelled copy returns normally and leaves the partial file for download
            // to delete.
            for (int count; !isCancelled(fromUri) && (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always sends PROGRESS; after the
                // last chunk, PROGRESS is sent only if 250 ms have passed.
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = now;
                    send(broadcast(request, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
        }
    }

    /**
     * A broadcast of the given name carrying all the request's extras.
     */
    private static Intent broadcast(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies the whole request, so receivers see FROM_URI, TO_PATH and any other
        // extra the sender set.
        return broadcast.putExtras(request);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued and running downloads finish; it does not interrupt them.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not supported.
        return null;
    }
}
