/*
 * Tests use Host in three steps: start delivers an Intent to a service, settle runs everything
 * that work set off until it has been quiet for several passes, and last looks up a recorded
 * reply. start and settle share the services map, so a service keeps its state between starts
 * until it stops itself, and the next start after that creates a new instance. broadcasts is
 * filled by the receiver registered in the constructor, and tests may clear it between steps.
 */
package com.peldetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Plays Android's part under Robolectric: starts each service that is asked for as Android would, runs the main
 * looper, the services' threads and the AsyncTasks until the work settles, and keeps each local broadcast the app
 * sends.
 */
class Host
{
    /**
     * Pairs of an action prefix and the space-separated names under it; the constructor joins each
     * pair into filter actions. A broadcast whose action is not listed here is never recorded, so
     * last returns null for it.
     */
    private static final String[] BROADCASTS = {
        "com.peldetor.AudioCache.broadcast.",
        "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED SAVED LOADED CANCELLED ERROR",
        "com.peldetor.FileDownloader.broadcast.", "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR",
        "com.peldetor.AudioCacheSaver.broadcast.", "SAVED CANCELLED ERROR",
        "com.peldetor.AudioCacheLoader.broadcast.", "LOADED FILE_NOT_FOUND CANCELLED ERROR",
        "com.peldetor.AudioCacheUpdater.broadcast.", "SAVED CANCELLED ERROR",
        PlaylistManager.PlaylistManager_ActionPrefix + "broadcast.",
        "PLAYLIST_NOT_LOADED PLAYLIST_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by service class name, so a second start of a running service reaches the same
     * instance, as it would on Android.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Each start command gets a new, increasing start id, as Android gives.
     */
    private int startId;
    boolean verbose;

    Host()
    {
        // A new app each test: forget the receivers of the last one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (int i = 0; i < BROADCASTS.length; i += 2)
        {
            for (String name : BROADCASTS[i + 1].split(" ")) filter.addAction(BROADCASTS[i] + name);
        }
        // The replies carry CATEGORY_DEFAULT, and an IntentFilter matches an Intent only if it
        // holds every category of that Intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
                if (verbose) System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
            }
        }, filter);
        // Mounted, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) throws ClassNotFoundException
    {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null)
        {
            // Created only the first time; later Intents for the same class go to the existing
            // controller through startCommand.
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, service);
            if (verbose) System.out.println("created " + name);
        }
        service.withIntent(intent).startCommand(0, ++startId);
        return (T) service.get();
    }

    /**
     * Repeats passes until three in a row find nothing to do; each finding sets quiet to -1, so
     * the count starts again. A pass runs the main looper, starts every service queued with
     * startService, runs each IntentService's private worker looper, and destroys services that
     * stopped themselves. The 10 ms sleep gives AsyncTasks and network threads time to move, so
     * even when nothing is pending a settle takes at least three passes.
     */
    void settle() throws Exception
    {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 3; ++quiet)
        {
            shadowOf(Looper.getMainLooper()).idle();
            // The update quiet = -1 runs after each started service, and the loop's ++quiet then
            // brings it back to 0.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; quiet = -1) start(next);
            for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext(); )
            {
                ServiceController<? extends Service> service = i.next();
                if (service.get() instanceof IntentService)
                {
                    shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
                }
                // A service that stopped itself is destroyed and dropped, so a later start creates
                // a new instance the way Android would.
                if (shadowOf(service.get()).isStoppedBySelf())
                {
                    service.destroy();
                    i.remove();
                }
            }
            // AsyncTasks still running, or main-looper messages posted during this pass, mean the
            // work has not settled yet.
            if (tasks.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) quiet = -1;
            Thread.sleep(10);
        }
    }

    /**
     * Returns the most recent recorded broadcast with that action, or null if none was recorded.
     */
    Intent last(String action)
    {
        Intent found = null;
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().equals(action)) found = intent;
        }
        return found;
    }
}
