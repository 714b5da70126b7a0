/*
 * Drives the cache service as a scripted scenario. It restores the app data folder from a device
 * folder, registers receivers that print every AudioCache broadcast and every autoplay, then
 * performs each step and pumps the host after it. At the end it prints the items of every URI a
 * step named and copies the app data back, so a later run starts from the saved maps. Steps that
 * call service methods need an earlier START, since only START sets service.
 */
package com.mivorio.dev844351.app984305;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import unnamed.ServiceBinder;

/**
 * The example app, run under Robolectric: starts AudioCacheService through ServiceHost, binds it
 * and performs the steps of the system property "steps" in order. Intents: START,
 * DOWNLOAD=uri (with an autoplay intent), DELETE=uri, SAVE_CACHE[=name], LOAD_CACHE[=name].
 * Bound calls: CURRENT=name, CANCEL=uri, MERGE=name. WAIT runs the host until quiet; STOP
 * waits as well, then destroys the service. It prints every AudioCache broadcast with its extras and each URI's item.
 * The device's storage is kept between runs in the folder of the system property "device".
 * Not part of the plain test run: mvn test -Dtest=AudioCacheExample -Dsteps="START CURRENT=mix STOP"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    private static final String PACKAGE = "com.mivorio.dev844351.app984305.";
    private static final String[] BROADCASTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
            "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"};
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final Set<String> uris = new LinkedHashSet<>();
    private AudioCacheService service;

    @Test
    public void run() throws IOException {
        // Defaults to target/device, resolved against the working directory. Its sdcard folder
        // serves as external storage, where the AudioCache folder goes, and its data folder holds
        // the app's private data.
        Path device = Paths.get(System.getProperty("device", "target/device")).toAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(device.resolve("sdcard"));
        // Restored before any service starts, so LOAD_CACHE and MERGE can read maps saved by an
        // earlier run; a missing data folder copies nothing.
        copy(device.resolve("data"), app.getDataDir().toPath());
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) {
            // Only actions under AudioCache.broadcast. are printed; the FileDownloader,
            // AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater broadcasts use other
            // prefixes and are not.
            filter.addAction(PACKAGE + "AudioCache.broadcast." + name);
        }
        // A filter matches an intent only if every category of the intent is in the filter, and
        // the senders add CATEGORY_DEFAULT, so it must be listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Prints the action without the package prefix, for example
                // AudioCache.broadcast.SAVED, followed by the extras sorted by key.
                System.out.println(intent.getAction().substring(PACKAGE.length()) + extras(intent.getExtras()));
            }
        }, filter);
        // The autoplay PendingIntent sends an app-wide broadcast, not a local one, so it needs a
        // receiver registered on the application.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("autoplay " + intent.getStringExtra("uri"));
            }
        }, new IntentFilter(PACKAGE + "PLAY"), Context.RECEIVER_NOT_EXPORTED);
        // Steps are split on whitespace. An empty steps property gives one empty step, which
        // reaches the default case and throws.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            System.out.println("> " + step);
            perform(step.split("=", 2)[0], step.contains("=") ? step.substring(step.indexOf('=') + 1) : "");
            host.pump();
        }
        // Skipped after a final STOP, which has already printed the items and cleared service.
        if (service != null) {
            printItems();
        }
        // The old copy is deleted first, so files the run removed do not come back next time.
        deleteTree(device.resolve("data"));
        copy(app.getDataDir().toPath(), device.resolve("data"));
    }

    @SuppressWarnings("unchecked")
    private void perform(String step, String argument) {
        switch (step) {
            case "START":
                host.start(intent("START"));
                // The cast expects the service's binder to be a ServiceBinder of
                // AudioCacheService, which is why the unchecked warning is suppressed above.
                service = ((ServiceBinder<AudioCacheService>) host.bind(new Intent(app, AudioCacheService.class))).getService();
                break;
            case "DOWNLOAD":
                uris.add(argument);
                // setPackage keeps the autoplay broadcast within this app.
                Intent play = new Intent(PACKAGE + "PLAY").setPackage(app.getPackageName()).putExtra("uri", argument);
                host.start(intent("DOWNLOAD").putExtra(PACKAGE + "extra.FROM_URI", argument)
                        .putExtra(PACKAGE + "extra.AUTOPLAY", true)
                        .putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, uris.size(), play, PendingIntent.FLAG_IMMUTABLE)));
                break;
            case "DELETE":
                // Recorded so that its item is printed at the end.
                uris.add(argument);
                host.start(intent("DELETE").putExtra(PACKAGE + "extra.FROM_URI", argument));
                break;
            case "SAVE_CACHE":
            case "LOAD_CACHE":
                // An omitted name gives an empty FILENAME extra.
                host.start(intent(step).putExtra(PACKAGE + "extra.FILENAME", argument));
                break;
            case "CURRENT":
                service.setCurrentFile(argument);
                break;
            case "CANCEL":
                uris.add(argument);
                service.cancelDownload(argument);
                break;
            case "MERGE":
                service.loadAndMerge(argument);
                break;
            case "WAIT":
                host.runUntilQuiet();
                break;
            case "STOP":
                host.runUntilQuiet();
                // Items are printed while the service still exists; after destroy, service is null
                // and the final print in run is skipped.
                printItems();
                host.destroy(AudioCacheService.class);
                service = null;
                // Run again after destroy, so work started during teardown also ends before the
                // next step.
                host.runUntilQuiet();
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private Intent intent(String action) {
        // setClass makes the intent explicit to AudioCacheService, and the action names the
        // request.
        return new Intent(PACKAGE + "AudioCache.action." + action).setClass(app, AudioCacheService.class);
    }

    private void printItems() {
        for (String uri : uris) {
            CacheItem item = service.getItem(uri);
            System.out.println("item " + uri + " status=" + item.status + " downloaded=" + item.downloaded
                    + " path=" + service.getPath(uri));
        }
    }

    private static String extras(Bundle extras) {
        StringBuilder text = new StringBuilder();
        // Keys are sorted and shortened to their last dot segment, so extra.FROM_URI prints as
        // FROM_URI; a broadcast with no extras prints nothing after the action.
        for (String key : new TreeSet<>(extras == null ? Set.of() : extras.keySet())) {
            text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
        }
        return text.toString();
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The relative path is resolved as a string, which lets from and to lie on
                // different file systems.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // Files.walk lists a directory before its contents, so the parent exists when
                    // each file is copied; existing files are overwritten.
                    Files.copy(path, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order puts children before their parents, so each directory is empty
                // when it is deleted.
                for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
    }
}
