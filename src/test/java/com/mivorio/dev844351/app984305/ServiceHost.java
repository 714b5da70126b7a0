/*
 * Stands in for the Android system for services under Robolectric, using one live controller per
 * service class. start and bind create a service on first use and then reuse it. pump runs one
 * round: it idles the main looper, starts the services other services asked for, and destroys
 * services that stopped themselves with their latest start id. runUntilQuiet repeats pump until
 * several rounds in a row find no work, no running worker and no pending AsyncTask.
 */
package com.mivorio.dev844351.app984305;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays Android's part for the app's services under Robolectric, which records startService
 * calls but starts nothing: external storage is mounted; the service an intent names is created
 * once and handed that intent and later ones; a service that stops itself is destroyed; and the
 * main looper runs while worker threads do.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    /**
     * Last start id given to each class, compared against the id that class passes to stopSelf.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Services started by other services, which must stop themselves before the host is quiet.
     */
    private final Set<Class<?>> workers = new HashSet<>();
    /**
     * A single counter for all classes, so start ids begin at 1 and never repeat within one host.
     */
    private int startIds;

    ServiceHost() {
        // Set before any service is created, so services find external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Hands the intent to its service as the app's startService would, and returns the service.
     */
    <S extends Service> S start(Intent intent) {
        ServiceController<? extends Service> controller = controller(intent);
        // Recorded before startCommand, so a stopSelf call made during this start is compared with
        // this start's id.
        lastStartIds.put(controller.get().getClass(), ++startIds);
        controller.withIntent(intent).startCommand(0, startIds);
        @SuppressWarnings("unchecked")
        S service = (S) controller.get();
        return service;
    }

    /**
     * The binder the intent's service gives a client, creating the service when it isn't running.
     */
    IBinder bind(Intent intent) {
        // No unbind is modelled; the service stays live until destroy.
        return controller(intent).get().onBind(intent);
    }

    void destroy(Class<? extends Service> serviceClass) {
        // Removed before destroying so pump no longer sees it; an unknown or already destroyed
        // class does nothing.
        ServiceController<? extends Service> controller = live.remove(serviceClass);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Runs the main looper, starts what the services start and destroys what stops itself, until
     * every service started by another has stopped and nothing new arrives.
     */
    void runUntilQuiet() {
        long deadline = System.currentTimeMillis() + 30_000;
        // Needs 3 calm rounds in a row, and any busy round sets the count back to 0, so a burst of
        // work resets the wait; after 30 seconds the loop fails and names the live services.
        for (int calmRounds = 0; calmRounds < 3; calmRounds = pump() ? 0 : calmRounds + 1) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("services still busy: " + live.keySet());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * One round of the host's work; true while anything is still busy.
     */
    boolean pump() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean busy = false;
        // Only intents sent through the application context land here, that is, services started
        // by other services; starting them through the host marks them as workers.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            workers.add(start(intent).getClass());
        }
        for (Class<?> serviceClass : new HashSet<>(live.keySet())) {
            Service service = live.get(serviceClass).get();
            // As with stopSelf(int), a stop only counts when its id matches the latest start; an
            // older id means a newer start is still pending.
            if (shadowOf(service).isStoppedBySelf()
                    && shadowOf(service).getStopSelfId() == lastStartIds.get(serviceClass)) {
                destroy(service.getClass());
                busy = true;
            }
        }
        // A worker still alive keeps the host busy even when this round did nothing.
        busy |= live.keySet().stream().anyMatch(workers::contains);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Tasks that are running or queued on the AsyncTask pool also count as busy.
        return busy || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        try {
            // The intent must name an explicit component.
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> controller = live.get(serviceClass);
            if (controller == null) {
                // Creates the service once; later intents for the same class reuse this
                // controller.
                controller = Robolectric.buildService(serviceClass, intent).create();
                live.put(serviceClass, controller);
            }
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
