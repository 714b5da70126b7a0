/*
 * Tests AudioCacheService from the outside: intents and binder calls go in, and the receiver
 * records the AudioCache broadcasts that come back. Each test runs in the same order: setUp starts
 * a loopback HTTP server, registers the recorder, starts the service with START and binds to it.
 * After each step the test calls runUntilQuiet so that posted work, started workers and download
 * tasks finish before it asserts. Most checks read the last recorded broadcast of a given name.
 * tearDown then destroys the service, unregisters the recorder and stops the server.
 */
package com.mivorio.dev844351.app984305;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import unnamed.ServiceBinder;

/**
 * The service's jobs as an app meets them: intents and bound calls in, AudioCache broadcasts out,
 * with ServiceHost running the services it starts and a loopback HTTP server as the web.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the service uses; it ends with a dot, so names are
     * formed by appending, as in PACKAGE + "extra.FROM_URI".
     */
    private static final String PACKAGE = "com.mivorio.dev844351.app984305.";
    /**
     * Body the server sends for every audio path, 20,000 bytes, so a finished download can be
     * compared byte for byte with the cached file.
     */
    private static final byte[] SONG = new byte[20_000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Written on the main looper as broadcasts are delivered and read by received(); tests clear
     * it to ignore earlier broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * The bound instance, the same object the host delivers intents to, because bind reuses the
     * controller that START created.
     */
    private AudioCacheService service;
    private HttpServer server;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the actual port back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets the slow response keep sending while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are sent as text/html, so page.html tests a download refused
            // for its content type rather than its status.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 means a 404 with no body, and 0 means a chunked body of unknown
            // length, so the client cannot tell in advance when the body ends.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("missing") ? -1 : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow song comes in small pieces, long enough to be caught while it runs.
                for (int piece = 0; piece < (path.contains("slow") ? 100 : 1); piece++) {
                    // slow.mp3 sends 100 pieces of 100 bytes with 30 ms between them, about 3
                    // seconds for 10,000 bytes; every other path gets all 20,000 bytes in one
                    // write.
                    out.write(SONG, 0, path.contains("slow") ? 100 : SONG.length);
                    out.flush();
                    Thread.sleep(path.contains("slow") ? 30 : 0);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + name);
        }
        // An intent filter only matches intents whose categories it lists, so adding DEFAULT also
        // lets through broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // START must come first: it creates the service, and the first test expects it to create
        // the notification channel before anything is bound.
        host.start(intent("START"));
        // The binder is expected to be the project's ServiceBinder; the cast is unchecked because
        // its type argument cannot be checked at run time.
        service = ((ServiceBinder<AudioCacheService>) host.bind(new Intent(app, AudioCacheService.class))).getService();
    }

    /**
     * The support library's broadcast manager outlives a test, so its receivers go with the test.
     */
    @After
    public void tearDown() {
        // The service is destroyed through the host so that its controller leaves the host's live
        // map.
        host.destroy(AudioCacheService.class);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    private Intent intent(String action) {
        // The explicit component is required, because ServiceHost finds the service class from it.
        return new Intent(PACKAGE + "AudioCache.action." + action).setClass(app, AudioCacheService.class);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void download(String uri) {
        host.start(intent("DOWNLOAD").putExtra(PACKAGE + "extra.FROM_URI", uri));
    }

    /**
     * The last AudioCache broadcast of that name, or null.
     */
    private Intent received(String name) {
        // No early return: later matches overwrite earlier ones, so the most recent broadcast of
        // that name wins.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PACKAGE + "AudioCache.broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(PACKAGE + "extra." + name);
    }

    private void switchTo(String fileName) {
        service.setCurrentFile(fileName);
        // Runs the load, save or error the switch triggers through to its broadcasts before the
        // caller asserts.
        host.runUntilQuiet();
    }

    @Test
    public void startCreatesTheChannelAndAnswersTheDownloader() {
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache");
        assertEquals("Audio cache", channel.getName().toString());

        // Imitates the downloader's progress broadcast; the service is expected to relay it as its
        // own DOWNLOADING broadcast and to mark the item as downloading.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PACKAGE + "FileDownloader.broadcast.DOWNLOADING")
                .putExtra(PACKAGE + "extra.FROM_URI", "http://x/a.mp3")
                .putExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME", ""));
        host.runUntilQuiet();

        assertEquals("http://x/a.mp3", extra(received("DOWNLOADING"), "FROM_URI"));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem("http://x/a.mp3").status);
    }

    @Test
    public void binderCallsChangeItemsAndReportStatusChanges() {
        List<String> heard = new ArrayList<>();
        // Only the status change reaches the listener; the progress and pin calls below must not
        // add entries to heard.
        service.setStatusListener((uri, status) -> heard.add(uri + " " + status));

        service.setStatus("http://x/a.mp3", CacheItem.Status.QUEUED);
        service.setProgress("http://x/a.mp3", 40);
        service.setPinned("http://x/a.mp3", true);
        host.runUntilQuiet();

        assertTrue(service.containsItem("http://x/a.mp3"));
        assertTrue(service.isCached("http://x/a.mp3"));
        assertEquals(40, service.getItem("http://x/a.mp3").progress);
        assertEquals(List.of("http://x/a.mp3 QUEUED"), heard);
        Intent change = received("STATUS_CHANGE");
        assertEquals("http://x/a.mp3", extra(change, "FILE"));
        assertEquals("QUEUED", extra(change, "STATUS"));
    }

    @Test
    public void downloadFetchesIntoTheCacheAndPlays() throws IOException {
        String uri = url("song.mp3");
        // Local broadcasts do not pass through the application context, so the first broadcast the
        // shadow application records is expected to be this autoplay intent.
        Intent play = new Intent("play").setPackage(app.getPackageName());
        host.start(intent("DOWNLOAD").putExtra(PACKAGE + "extra.FROM_URI", uri)
                .putExtra(PACKAGE + "extra.AUTOPLAY", true)
                .putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
        // Checked before running the host: the service enters the foreground as soon as the
        // download starts, and should leave it once the download ends.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        host.runUntilQuiet();

        String path = extra(received("DOWNLOADED"), "TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, service.getPath(uri));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A cached file is not fetched again, and holds no foreground.
        download(uri);
        assertEquals(path, extra(received("ALREADY_IN_CACHE"), "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInErrorWithNoFile() {
        // Both downloads run at once; one is refused as text/html and the other gets a 404 with no
        // body.
        download(url("page.html"));
        download(url("missing.mp3"));
        host.runUntilQuiet();

        for (String name : new String[]{"page.html", "missing.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(name)).status);
            assertFalse(new File(service.getPath(url(name))).exists());
        }
        // Only the last ERROR broadcast is read, and its message must mention the 404.
        assertTrue(extra(received("ERROR"), "ERROR_MESSAGE").contains("404"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        String uri = url("slow.mp3");
        download(uri);
        // Pumps for up to 1000 rounds of 10 ms until the status update posted to the main looper
        // shows DOWNLOADING, so the cancel reaches a transfer that is still running.
        for (int round = 0; round < 1000 && service.getItem(uri).status != CacheItem.Status.DOWNLOADING; round++) {
            host.pump();
            Thread.sleep(10);
        }
        service.cancelDownload(uri);
        host.runUntilQuiet();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        // The partly written file must be removed, not left in the cache path.
        assertFalse(new File(service.getPath(uri)).exists());
        assertNull(received("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String uri = url("song.mp3");
        download(uri);
        host.runUntilQuiet();
        String path = service.getPath(uri);

        host.start(intent("DELETE").putExtra(PACKAGE + "extra.FROM_URI", uri));
        host.runUntilQuiet();

        assertEquals(path, extra(received("DELETED"), "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void saveWritesTheCurrentMapOnlyWhenAskedOrChanged() throws IOException {
        // Gives the map a file name, which SAVE_CACHE then writes to under the app's files
        // directory.
        switchTo("save");
        service.setStatus("http://x/a.mp3", CacheItem.Status.READY);
        host.start(intent("SAVE_CACHE"));
        host.runUntilQuiet();

        assertEquals("save", extra(received("SAVED"), "FILENAME"));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("save")).contains("http://x/a.mp3"));

        // Cleared so that received() can only find a SAVED broadcast caused by the request below.
        broadcasts.clear();
        // Nothing changed since the save above, so no SAVED broadcast is expected.
        host.start(intent("SAVE_CACHE").putExtra(PACKAGE + "extra.ONLY_IF_CHANGED", true));
        host.runUntilQuiet();
        assertNull(received("SAVED"));
    }

    @Test
    public void setCurrentFileLoadsItsMapAndParksTheOldOne() throws IOException {
        // Builds a stored map file named load that records a.mp3 as downloaded.
        AudioCacheMap stored = new AudioCacheMap(null);
        stored.setFileName("http://x/a.mp3", "a.mp3");
        stored.setDownloaded("http://x/a.mp3", true);
        stored.writeTo(app.getFileStreamPath("load"));
        // Added while no file is current; the first switch is expected to keep it.
        service.setStatus("http://x/b.mp3", CacheItem.Status.READY);

        // The first file takes in the entries made before it.
        switchTo("load");
        assertEquals("load", extra(received("LOADED"), "FILENAME"));
        assertTrue(service.containsItem("http://x/b.mp3"));
        assertTrue(service.isCached("http://x/a.mp3"));
        assertTrue(service.getPath("http://x/a.mp3").endsWith("/a.mp3"));

        // The outgoing map is saved; a name with no file gives ERROR and starts empty.
        switchTo("nothing");
        // Switching away from load saves it first, which gives the SAVED broadcast.
        assertEquals("load", extra(received("SAVED"), "FILENAME"));
        assertNotNull(received("ERROR"));
        assertFalse(service.containsItem("http://x/a.mp3"));
    }

    @Test
    public void loadAndMergeTakesInTheOtherFileAndDeletesIt() throws IOException {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName("http://x/b.mp3", "b.mp3");
        other.writeTo(app.getFileStreamPath("other"));
        switchTo("merged");
        service.setStatus("http://x/a.mp3", CacheItem.Status.READY);

        // The other map's entries join the current ones, its file is deleted, and a notfound_
        // preference is set for its name.
        service.loadAndMerge("other");
        host.runUntilQuiet();

        assertEquals("other", extra(received("LOADED"), "FILENAME"));
        assertTrue(service.containsItem("http://x/a.mp3"));
        assertTrue(service.containsItem("http://x/b.mp3"));
        assertFalse(app.getFileStreamPath("other").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
    }

    @Test
    public void downloadForAnotherFileIsRecordedThere() throws IOException {
        String uri = url("song.mp3");
        // The download starts while first is current; the switch to second runs it to the end
        // through runUntilQuiet.
        switchTo("first");
        download(uri);
        switchTo("second");

        assertEquals(uri, extra(received("DOWNLOADED"), "FROM_URI"));
        // The result is expected in first's saved file, not in the map that is current when the
        // download finishes.
        AudioCacheMap first = AudioCacheMap.readFrom(app.getFileStreamPath("first"));
        assertTrue(first.isDownloaded(uri));
        assertEquals(extra(received("DOWNLOADED"), "TO_PATH"), first.getPath(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
