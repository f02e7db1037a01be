/*
 * Runs as an Android service that keeps an in-memory audio cache map, downloads audio files into
 * it, and stores or restores that map through separate downloader, loader, saver and updater
 * services. Requests arrive as start intents in onStartCommand or as direct calls from bound
 * clients. Results come back as local broadcasts, which four inner receivers turn into map updates
 * and into the service's own AudioCache broadcasts. A static table of named maps is shared through
 * registerCache and findCache. Foreground mode is reference-counted by activeDownloads, and
 * savingFileName and loadingFileName drop a repeat request for a file whose save or load is still
 * outstanding.
 */
package com.peldetor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl
{
    /**
     * Name of the cache file treated as active. An empty FILENAME extra in save and load requests
     * falls back to it, each download request carries it, and FileDownloaderReceiver compares it
     * against each downloader broadcast to tell events for the active cache from others.
     */
    String currentFileName = "";
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * URLs with a download outstanding. markDownloading creates the set lazily, and
     * unmarkDownloading sets it back to null when it empties, so null means no downloads.
     */
    private Set<String> downloadingFiles;
    /**
     * Count of foreground holds not yet released. Each showForeground adds one, and each
     * finishDownload takes one away, clamped at zero.
     */
    private int activeDownloads;
    /**
     * Millisecond timestamps compared by hasUnsavedChanges. lastChangeTime moves on every status
     * change and after loads; lastSaveTime moves when the saver reports SAVED. Both start at zero,
     * so a fresh instance reports no unsaved changes until the first status change.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * A file name waiting to be loaded once the outstanding save finishes, is cancelled or fails;
     * empty means nothing is waiting.
     */
    private String pendingFileName = "";
    /**
     * Name of the file whose save or load is in flight. A new request for the same name is ignored
     * until the matching saver or loader broadcast resets it to empty, and onCreate sets both to
     * empty when it registers their receivers.
     */
    private String savingFileName, loadingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener listener;
    /**
     * Global AudioCache instances
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Turns the map's delete outcome for one entry into either a DELETED broadcast or an ERROR
     * broadcast with a localized message. It is declared above audioCache so it is already
     * assigned when that field's initializer runs, because Java runs field initializers in source
     * order.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleteResult(String fileKey, String fileName, boolean success)
        {
            if (success)
            {
                broadcastDeleted(fileKey, fileName);
            }
            else
            {
                broadcastErrorMessage(fileKey, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };
    /**
     * Built at construction with only the delete listener, because statusListener is declared
     * further down and is still null at this point; onCreate attaches it.
     */
    AudioCacheMap audioCache = new AudioCacheMap(defaultCapacity(), deleteListener);
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status)
        {
            // Moving the change time makes hasUnsavedChanges true, so the next saveIfNeeded writes
            // the cache out; that call happens after the last download ends or when the service is
            // destroyed.
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.peldetor.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.peldetor.extra.STATUS", status.name());
            statusIntent.putExtra("com.peldetor.extra.FILE", fileName);
            broadcastManager.sendBroadcast(statusIntent);
            // The optional in-process observer is told after the broadcast has gone out.
            if (listener != null) listener.onStatusChanged(fileName, status);
        }
    };

    public AudioCacheService()
    {
    }

    /**
     * Runs before any onStartCommand or bind, so the notification channel, a usable map with this
     * service's status listener, and all four local receivers exist before the first request
     * starts a helper service. LocalBroadcastManager delivers only to receivers registered at send
     * time.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The "audio_cache" id created here is
        // the one getNotificationBuilder uses. Low importance, with lights, vibration, badge and
        // lock-screen display turned off, keeps the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel audioNotification = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            audioNotification.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioNotification.setShowBadge(false);
            audioNotification.enableLights(false);
            audioNotification.enableVibration(false);
            notificationManager.createNotificationChannel(audioNotification);
        }
        // The field can be null after onDestroy, or it can hold AudioCacheMap.EMPTY; in either
        // case a fresh map is built before the status listener is attached.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY)
        {
            audioCache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        audioCache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            // All five downloader events go to FileDownloaderReceiver. The filter lists
            // CATEGORY_DEFAULT so that broadcasts carrying that category still match it; the
            // saver, loader and updater filters below do the same.
            IntentFilter downloaderFilter = new IntentFilter("com.peldetor.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.peldetor.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.peldetor.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.peldetor.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.peldetor.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.peldetor.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.peldetor.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.peldetor.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.peldetor.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.peldetor.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.peldetor.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.peldetor.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.peldetor.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.peldetor.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.peldetor.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches a start request by its action string, and an unknown action does nothing.
     * START_NOT_STICKY tells the system not to recreate the service after killing it unless start
     * requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        String action = intent.getAction();
        // START only brings the service up; onCreate has already done the setup.
        if (action.equals("com.peldetor.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.peldetor.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.peldetor.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName when that is set. For
            // example, SAVE_CACHE with no extra while "a.cache" is current saves "a.cache".
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED true, the save is skipped unless a status changed after the
            // last completed save. saveCache still drops a request whose name is empty or whose
            // save is already outstanding.
            boolean ifChanged = intent.getBooleanExtra("com.peldetor.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasUnsavedChanges())
            {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.peldetor.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.peldetor.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            // LoaderReceiver reads the same MERGE_AND_DELETE extra from the loader's result to
            // choose between adopting and merging.
            startLoading(fileName, intent.getBooleanExtra("com.peldetor.extra.MERGE_AND_DELETE", false));
        }
        else if (action.equals("com.peldetor.AudioCache.action.SET_ITEM"))
        {
            // STATUS must be the exact name of a CacheItem.Status constant, because Enum.valueOf
            // throws for any other string.
            setStatus(intent.getStringExtra("com.peldetor.extra.FROM_URI"),
                CacheItem.Status.valueOf(intent.getStringExtra("com.peldetor.extra.STATUS")));
        }
        else if (action.equals("com.peldetor.AudioCache.action.DOWNLOAD"))
        {
            String fromURL = intent.getStringExtra("com.peldetor.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.peldetor.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.peldetor.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.peldetor.extra.AUTOPLAY_INTENT");
            // Follows the same path as a bound client's startDownload call; AUTOPLAY_INTENT may be
            // absent.
            startDownload(fromURL, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.peldetor.AudioCache.action.DELETE"))
        {
            String fromURL = intent.getStringExtra("com.peldetor.extra.FROM_URI");
            delete(fromURL);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call must be matched by exactly one finishDownload. startForeground always uses the
     * same notification id, so repeated calls replace the notice instead of adding more.
     */
    private void showForeground(Notification notification)
    {
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes the active cache only if a status changed after the last completed save. It runs when
     * the last foreground hold is released and in onDestroy.
     */
    private void saveIfNeeded()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFileName, audioCache);
        }
    }

    /**
     * Saves unconditionally, without the change check that saveIfNeeded applies.
     */
    final void saveCache(String fileName)
    {
        startSaving(fileName, audioCache);
    }

    /**
     * Starts AudioCacheSaver as a foreground service for the named file. Nothing happens for an
     * empty name, a null map, or a name whose save is still outstanding. savingFileName is set
     * before the service starts, so a second request arriving in the meantime is dropped; only the
     * saver's SAVED, CANCELLED or ERROR broadcast clears it.
     */
    private void startSaving(String filename, AudioCacheMap cache)
    {
        if ((filename != null && filename.length() > 0) && cache != null &&
                !filename.equals(savingFileName))
        {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // Registering the map under the file name first means findCache returns it for that
            // name from this point on.
            registerCache(filename, cache);
            saveIntent.putExtra("com.peldetor.extra.FILENAME", filename);
            savingFileName = filename;
            android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Plain load whose result is adopted rather than merged.
     */
    final void startLoading(String filename)
    {
        startLoading(filename, false);
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or that same file is already loading.
     * loadingFileName stays set until the loader receiver handles a matching result. A pending
     * load of the same name counts as satisfied and is cleared.
     */
    final void startLoading(String filename, boolean mergeAndDelete)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.peldetor.extra.FILENAME", filename);
            loadIntent.putExtra("com.peldetor.extra.MERGE_AND_DELETE", mergeAndDelete);
            loadingFileName = filename;
            startService(loadIntent);
            if (filename.equals(pendingFileName)) pendingFileName = "";
        }
    }

    /**
     * Register the specified audioCache by fileName in the global cache,
     * or remove the entry when the cache is null.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        // Empty or null names are ignored. ConcurrentHashMap rejects null values, so a null cache
        // must take the remove branch rather than put.
        if (filename != null && filename.length() > 0)
        {
            // The table is created on first registration; until then findCache returns null for
            // every name.
            if (audioCaches == null) audioCaches = new ConcurrentHashMap<>();
            if (audioCaches != null)
            {
                if (cache != null)
                {
                    audioCaches.put(filename, cache);
                }
                else
                {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the map registered under the name, or null for an empty name, before any
     * registration, or when no map is registered under that name.
     */
    public static AudioCacheMap findCache(String fileName)
    {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0)
        {
            if (audioCaches != null)
            {
                map = audioCaches.get(fileName);
            }
        }
        return map;
    }

    /**
     * Makes the named file the active cache. If no map is registered for it, a fresh map is
     * registered under the name and a load is started to fill it. Otherwise the registered map is
     * adopted and rewired to this service's listeners; when merge is true and it differs from the
     * current map, it first takes in the current map's entries. currentFileName is updated in both
     * cases.
     */
    final void openCache(String fileName, boolean merge)
    {
        AudioCacheMap cache = findCache(fileName);
        if (cache == null)
        {
            audioCache = new AudioCacheMap(defaultCapacity(), deleteListener);
            audioCache.statusListener = statusListener;
            registerCache(fileName, audioCache);
            startLoading(fileName);
        }
        else
        {
            // Listeners are reattached because a registered map may have been built elsewhere or
            // detached by an earlier onDestroy.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if (merge && audioCache != null && cache != audioCache)
            {
                cache.mergeFrom(audioCache);
            }
            audioCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Example: a status change at 1000 ms and a completed save at 1500 ms give false; a further
     * change at 1600 ms makes it true again.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * As a set it collapses repeated marks of one URL, so a single unmarkDownloading clears it
     * however often it was marked.
     */
    private void markDownloading(String fromURL)
    {
        if (downloadingFiles == null)
        {
            downloadingFiles = new android.support.v4.util.ArraySet<>();
        }
        downloadingFiles.add(fromURL);
    }

    final boolean isDownloading(String fromURL)
    {
        return (downloadingFiles != null && fromURL != null && downloadingFiles.contains(fromURL));
    }

    public final boolean download(String fromURL)
    {
        return startDownload(fromURL, false, false, null);
    }

    /**
     * Built once and reused, so every progress update edits the same builder and notification.
     * setOnlyAlertOnce keeps repeated notify calls from alerting again, and setOngoing stops the
     * user from swiping it away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when a download for the URL is already in flight, when an existing cached file
     * is reused, or when the downloader was started. It returns false for a null map, an empty URL
     * or unavailable storage, and in that case the foreground hold taken on entry is released
     * again.
     */
    public final boolean startDownload(String fromURL, boolean overwrite, boolean autoplay, PendingIntent
        autoplayIntent)
    {
        boolean started = false;
        // An in-flight URL returns at once without taking a foreground hold, so no finishDownload
        // is owed for this call.
        if (isDownloading(fromURL))
        {
            started = true;
        }
        else
        {
            // Go to the foreground with an empty progress notification before anything else happens.
            Notification partial = getNotificationBuilder()
                .setContentText("")
                .build();
            showForeground(partial);

            if (audioCache != null && fromURL != null && fromURL.length() > 0)
            {
                // Without overwrite, a URL marked cached is served from disk only while its file
                // still exists; a missing file falls through to a fresh download.
                if (!overwrite && audioCache.isCached(fromURL))
                {
                    String alreadyPresentFilePath = audioCache.getFilePath(fromURL);
                    File local = new File(alreadyPresentFilePath);
                    if (local.exists())
                    {
                        audioCache.setStatus(fromURL, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromURL, alreadyPresentFilePath);
                        // Balances the showForeground above, so with no other downloads running
                        // the service leaves the foreground straight away.
                        finishDownload();
                        return true;
                    }
                }
                if (StorageUtils.isAvailable())
                {
                    // Setting QUEUED goes through the status listener, which broadcasts the change
                    // and marks the cache as changed.
                    audioCache.setStatus(fromURL, CacheItem.Status.QUEUED);
                    File cacheDirectory = new File(audioCache.getCachePath());
                    // Creates the cache directory and any missing parents; an existing directory
                    // is left as it is.
                    cacheDirectory.mkdirs();
                    // A new file name is generated for the URL and recorded in the map, so the
                    // getFilePath call below returns the target path handed to the downloader.
                    String toPath = audioCache.createFileName(fromURL);
                    audioCache.setFileName(fromURL, toPath);
                    Intent downloadService = new Intent(this, FileDownloader.class);
                    downloadService.putExtra("com.peldetor.extra.FROM_URI", fromURL);
                    downloadService.putExtra("com.peldetor.extra.TO_PATH", audioCache.getFilePath(fromURL));
                    downloadService.putExtra("com.peldetor.extra.ACCEPT_HEADER", "audio/*");
                    downloadService.putExtra("com.peldetor.extra.AUTOPLAY", autoplay);
                    downloadService.putExtra("com.peldetor.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadService.putExtra("com.peldetor.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        downloadService.putExtra("com.peldetor.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadService.putExtra("com.peldetor.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    downloadService.putStringArrayListExtra("com.peldetor.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                    startService(downloadService);
                    // Marked only after the downloader is started; from then on a repeat request
                    // for the same URL returns early.
                    markDownloading(fromURL);
                    started = true;
                }
            }
            if (!started)
            {
                finishDownload();
            }
        }
        return started;
    }

    /**
     * Returns true once deletion of a cached entry is under way, before the file is actually gone;
     * the outcome arrives later as a DELETED or ERROR broadcast from the callback. Returns false
     * for a null map, an empty key, unavailable storage or an entry not marked cached.
     */
    public final boolean delete(String fileKey)
    {
        boolean deleted = false;
        if (audioCache != null && fileKey != null && fileKey.length() > 0 && StorageUtils.isAvailable()
            && audioCache.isCached(fileKey))
        {
            deleted = true;
            final String filePath = audioCache.getFilePath(fileKey);
            if (filePath != null && filePath.length() > 0)
            {
                File deleteFile = new File(filePath);
                if (deleteFile.exists())
                {
                    // Only a successful FileDeleteTask marks the entry uncached and resets it to
                    // READY; a failure leaves the entry unchanged and reports a localized error.
                    FileDeleteTask deleteTask = new FileDeleteTask(new
                        FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public final void onDeleted(boolean success)
                        {
                            if (success)
                            {
                                audioCache.setCached(fileKey, false);
                                audioCache.setStatus(fileKey, CacheItem.Status.READY);
                                broadcastDeleted(fileKey, filePath);
                            }
                            else
                            {
                                broadcastErrorMessage(fileKey, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    deleteTask.execute(filePath);
                }
                else
                {
                    // When the file is already gone, the entry is just marked uncached and READY,
                    // and no broadcast is sent.
                    audioCache.setCached(fileKey, false);
                    audioCache.setStatus(fileKey, CacheItem.Status.READY);
                }
            }
        }
        return deleted;
    }

    /**
     * Every AudioCache broadcast goes through LocalBroadcastManager, so only receivers in this
     * app's process see it. Per-file events carry FROM_URI and TO_PATH, and whole-cache events
     * carry FILENAME.
     */
    final void broadcastDownloaded(String fromURL, String toPath)
    {
        Intent fileIntent = new Intent();
        fileIntent.setAction("com.peldetor.AudioCache.broadcast.DOWNLOADED");
        fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fileIntent.putExtra("com.peldetor.extra.FROM_URI", fromURL);
        fileIntent.putExtra("com.peldetor.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(fileIntent);
    }

    private void broadcastDownloading(String fromURL, String toPath)
    {
        Intent fileIntent = new Intent();
        fileIntent.setAction("com.peldetor.AudioCache.broadcast.DOWNLOADING");
        fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fileIntent.putExtra("com.peldetor.extra.FROM_URI", fromURL);
        fileIntent.putExtra("com.peldetor.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(fileIntent);
    }

    private void broadcastAlreadyInCache(final String fromURL, final String toPath)
    {
        Intent fileIntent = new Intent();
        fileIntent.setAction("com.peldetor.AudioCache.broadcast.ALREADY_IN_CACHE");
        fileIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fileIntent.putExtra("com.peldetor.extra.FROM_URI", fromURL);
        fileIntent.putExtra("com.peldetor.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(fileIntent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent fIntent = new Intent();
        fIntent.setAction("com.peldetor.AudioCache.broadcast.LOADED");
        fIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fIntent.putExtra("com.peldetor.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(fIntent);
    }

    private void broadcastSaved(String filename)
    {
        Intent fIntent = new Intent();
        fIntent.setAction("com.peldetor.AudioCache.broadcast.SAVED");
        fIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fIntent.putExtra("com.peldetor.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(fIntent);
    }

    final void broadcastCancelled(String current)
    {
        Intent fIntent = new Intent();
        fIntent.setAction("com.peldetor.AudioCache.broadcast.CANCELLED");
        fIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fIntent.putExtra("com.peldetor.extra.FILENAME", current);
        broadcastManager.sendBroadcast(fIntent);
    }

    final void broadcastDeleted(final String fromURL, final String filePath)
    {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.peldetor.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.peldetor.extra.FROM_URI", fromURL);
        deletedIntent.putExtra("com.peldetor.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Generic error with an empty FILE and no message. It is used when a load or save fails, or
     * when the downloader supplies no message.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.peldetor.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.peldetor.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String fileKey, String errorMessage)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.peldetor.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.peldetor.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.peldetor.extra.FILE", fileKey);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * These accessors delegate to the active map and fall back to an empty item, an empty string
     * or false when there is no map, as after onDestroy.
     */
    public final CacheItem getCacheItem(String fileKey)
    {
        if (audioCache != null)
        {
            return audioCache.getItem(fileKey);
        }
        return CacheItem.empty();
    }

    public final String getCachePath()
    {
        if (audioCache != null)
        {
            return audioCache.getCachePath();
        }
        return "";
    }

    public final boolean isTracked(String fromURL)
    {
        if (audioCache != null)
        {
            return audioCache.isTracked(fromURL);
        }
        return false;
    }

    public final boolean isCached(String fromURL)
    {
        if (audioCache != null)
        {
            return audioCache.isCached(fromURL);
        }
        return false;
    }

    /**
     * Passes locked straight through as the map's cached flag.
     */
    public final void setLocked(String fromURL, boolean locked)
    {
        if (audioCache != null)
        {
            audioCache.setCached(fromURL, locked);
        }
    }

    public final void setProgress(String fromURL, int progress)
    {
        if (audioCache != null)
        {
            audioCache.setProgress(fromURL, progress);
        }
    }

    public final void setStatus(String fromURL, CacheItem.Status status)
    {
        if (audioCache != null)
        {
            audioCache.setStatus(fromURL, status);
        }
    }

    public final void setProgressAndStatus(String fromURL, int progress, CacheItem.Status status)
    {
        if (audioCache != null)
        {
            audioCache.setProgressAndStatus(fromURL, progress, status);
        }
    }

    public final String getFilePath(String fromURL)
    {
        if (audioCache != null)
        {
            return audioCache.getFilePath(fromURL);
        }
        return "";
    }

    public final String getFileName(String fromURL)
    {
        if (audioCache != null)
        {
            return audioCache.getFileName(fromURL);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, then unsaved changes are handed to a new saver, then the
     * map's listeners are detached. The map may stay registered in the static table after this
     * instance is gone, and detaching keeps it from calling back into a destroyed service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfNeeded();

        if (audioCache != null)
        {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;

        super.onDestroy();
    }

    /**
     * Stores "notfound_" plus the file name as true in the private preferences file
     * "AudioCacheService". apply updates memory at once and writes to disk asynchronously. Null or
     * empty names are ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles a merge-and-delete load result for a file other than the active one. Its registered
     * map takes in the current entries, becomes the active map and is registered under
     * currentFileName. The file's stored copy is then deleted, marked not found, and its name
     * removed from the table. Returns true only when a map was registered under that name; the
     * active name or an empty name returns false without changes.
     */
    private boolean mergeAndDelete(String notcurrent)
    {
        boolean changed = false;
        if (notcurrent != null && notcurrent.length() > 0 && !notcurrent.equals(currentFileName))
        {
            AudioCacheMap notCurrentMap = findCache(notcurrent);
            if (notCurrentMap != null)
            {
                if (notCurrentMap != null)
                {
                    notCurrentMap.deleteListener = deleteListener;
                    notCurrentMap.statusListener = statusListener;
                    if (notCurrentMap != audioCache && audioCache != null)
                    {
                        notCurrentMap.mergeFrom(audioCache);
                    }
                    audioCache = notCurrentMap;
                    registerCache(currentFileName, audioCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // Deletion runs through FileDeleteTask, and only a failure is reported.
                File deleteCache = getFileStreamPath(notcurrent);
                final String deletePath = deleteCache.getAbsolutePath();
                if (deleteCache.exists())
                {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public final void onDeleted(boolean success)
                        {
                            if (success)
                            {
                            }
                            else
                            {
                                broadcastErrorMessage(deletePath, getString(R.string.unable_to_delete_file, deletePath));
                            }
                        }
                    });
                    deleteTask.execute(deletePath);
                }
                // The not-found mark is written whether or not a stored file existed.
                markNotFound(this, notcurrent);
                if (notcurrent != null && notcurrent.length() > 0)
                {
                    if (audioCaches != null)
                    {
                        audioCaches.remove(notcurrent);
                    }
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * An emptied set is dropped to null, which isDownloading and markDownloading both treat as no
     * downloads.
     */
    private void unmarkDownloading(String fromURL)
    {
        if (downloadingFiles != null)
        {
            downloadingFiles.remove(fromURL);
            if (downloadingFiles.isEmpty())
            {
                downloadingFiles = null;
            }
        }
    }

    /**
     * Releases one foreground hold. Example: two running downloads give a count of 2; the first to
     * end leaves 1 and the notice stays; the second brings the count to 0, which saves any unsaved
     * changes and removes the notification through stopForeground(true). The clamp keeps extra
     * calls from driving the count below zero.
     */
    private void finishDownload()
    {
        --activeDownloads;
        if (activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfNeeded();
            stopForeground(true);
        }
    }

    /**
     * Starts AudioCacheUpdater as a foreground service to record a finished download in the named
     * cache file, using the URL as KEY and the file as PATH. Nothing happens if any of the three
     * strings is empty. The given intent's extras are copied first and then AUDIO_CACHE_FILENAME,
     * KEY and PATH are put on top, so those three replace any copied extras of the same name.
     */
    private void startUpdater(String filename, String cachekey, String downloadpath, Intent autoplayIntent)
    {
        if (filename != null && !filename.isEmpty())
        {
            if (cachekey != null && !cachekey.isEmpty())
            {
                if (downloadpath != null && !downloadpath.isEmpty())
                {
                    Intent updater = new Intent("com.peldetor.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                        getApplicationContext(), AudioCacheUpdater.class);
                    if (autoplayIntent != null)
                    {
                        Bundle autoplayExtras = autoplayIntent.getExtras();
                        updater.putExtras(autoplayExtras);
                    }
                    updater.putExtra("com.peldetor.extra.AUDIO_CACHE_FILENAME", filename);
                    updater.putExtra("com.peldetor.extra.KEY", cachekey);
                    updater.putExtra("com.peldetor.extra.PATH", downloadpath);
                    android.support.v4.content.ContextCompat.startForegroundService(this, updater);
                }
            }
        }
    }

    /**
     * Examples: "dir/a.mp3" gives "a.mp3", "x\\b.ogg" gives "b.ogg", a bare "song" is returned
     * whole, "dir/" gives "", and null gives "". Backslashes are searched for only when the path
     * has no forward slash.
     */
    static String fileNameOf(String path)
    {
        String name = "";
        if (path != null)
        {
            /**
             * Extract just the filename portion of the cache file path for
             * display in the notification's body text when downloading a file.
             */
            int index = path.lastIndexOf('/');
            if (index < 0)
            {
                index = path.lastIndexOf('\\');
            }
            if (index >= 0)
            {
                name = path.substring(index+1);
            }
            else
            {
                name = path;
            }
        }
        return name;
    }

    /**
     * Value passed as the first constructor argument of every AudioCacheMap this service builds.
     */
    static int defaultCapacity()
    {
        return 1024;
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Allow rebinding.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind call gets a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * An event counts when its AUDIO_CACHE_FILENAME matches currentFileName or when its URL is
     * tracked in the active map. Events that match neither are ignored, except that a DOWNLOADED
     * event for another cache file is still passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.peldetor.extra.AUDIO_CACHE_FILENAME");
            boolean is_current = (filename != null && filename.equals(currentFileName));

            if ("com.peldetor.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromURL = intent.getStringExtra("com.peldetor.extra.FROM_URI");
                if (fromURL != null && fromURL.length() > 0)
                {
                    if (is_current || audioCache.isTracked(fromURL))
                    {
                        String toPath = intent.getStringExtra("com.peldetor.extra.TO_PATH");
                        audioCache.setStatus(fromURL, CacheItem.Status.DOWNLOADING);
                        markDownloading(fromURL);
                        broadcastDownloading(fromURL, toPath);
                    }
                }
            }
            if ("com.peldetor.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromURL = intent.getStringExtra("com.peldetor.extra.FROM_URI");
                if (fromURL != null && fromURL.length() > 0)
                {
                    if (is_current || audioCache.isTracked(fromURL))
                    {
                        String toPath = intent.getStringExtra("com.peldetor.extra.TO_PATH");
                        // The entry is marked cached before its status changes, so anyone reacting
                        // to the DOWNLOADED status already sees it as cached.
                        audioCache.setCached(fromURL, true);
                        audioCache.setStatus(fromURL, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.peldetor.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.peldetor.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                // Start playback of the audio that was just downloaded.
                                try
                                {
                                    // A cancelled PendingIntent only means no playback starts; the
                                    // download result still stands.
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException cex)
                                {
                                    // eat exception
                                }
                            }
                        }
                        // Read before unmarkDownloading removes the URL. Otherwise isDownloading
                        // would be false here, and a download of this instance's for another cache
                        // file would never release its foreground hold.
                        boolean finished = (is_current || isDownloading(fromURL));
                        unmarkDownloading(fromURL);
                        broadcastDownloaded(fromURL, toPath);
                        if (finished)
                        {
                            finishDownload();
                        }
                    }
                    // For a download requested by another cache file, that file's record is
                    // brought up to date by the updater, whose result arrives at
                    // AudioCacheUpdaterReceiver.
                    if (!is_current)
                    {
                        // Let the updater record the download in the cache file it was requested for.
                        String toPath = intent.getStringExtra("com.peldetor.extra.TO_PATH");
                        startUpdater(filename, fromURL, toPath, intent);
                    }
                }
            }
            else if ("com.peldetor.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromURL = intent.getStringExtra("com.peldetor.extra.FROM_URI");
                if (fromURL != null && fromURL.length() > 0)
                {
                    if (is_current || audioCache.isTracked(fromURL))
                    {
                        // Missing extras default to 0. Both values are cast to int for
                        // setProgress; for example, 512 of 2048 bytes draws the bar a quarter
                        // full. Notifying with the startForeground id replaces the foreground
                        // notice in place.
                        long progressBytes = intent.getLongExtra("com.peldetor.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.peldetor.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.peldetor.extra.TO_PATH");
                        String filePath = (toPath != null) ? fileNameOf(toPath) : "";
                        Notification update = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, update);
                    }
                }
            }
            else if ("com.peldetor.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromURL = intent.getStringExtra("com.peldetor.extra.FROM_URI");
                if (fromURL != null && fromURL.length() > 0)
                {
                    if (is_current || audioCache.isTracked(fromURL))
                    {
                        audioCache.setStatus(fromURL, CacheItem.Status.CANCELLED);
                        // A foreground hold is released only for the active cache or for a URL
                        // this instance marked as downloading, which keeps holds balanced with
                        // showForeground calls.
                        if (is_current || isDownloading(fromURL))
                        {
                            unmarkDownloading(fromURL);
                            finishDownload();
                        }
                    }
                }
            }
            else if ("com.peldetor.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromURL = intent.getStringExtra("com.peldetor.extra.FROM_URI");
                if (fromURL != null && fromURL.length() > 0)
                {
                    if (is_current || audioCache.isTracked(fromURL))
                    {
                        audioCache.setStatus(fromURL, CacheItem.Status.ERROR);
                        // An ERROR_MESSAGE from the downloader is forwarded with the URL; without
                        // one, the generic error with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.peldetor.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.peldetor.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.peldetor.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.peldetor.extra.FILE", fromURL);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                        if (is_current || isDownloading(fromURL))
                        {
                            unmarkDownloading(fromURL);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's outcome for a download recorded in another cache file. SAVED starts
     * autoplay if asked and always rebroadcasts DOWNLOADED. Each of the three outcomes releases a
     * foreground hold only if the URL is still marked downloading, so a hold already released by
     * FileDownloaderReceiver is not released twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.peldetor.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.peldetor.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.peldetor.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.peldetor.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.peldetor.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException cex)
                            {
                                // eat exception
                            }
                        }
                    }
                    if (isDownloading(key))
                    {
                        unmarkDownloading(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.peldetor.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.peldetor.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isDownloading(key))
                    {
                        unmarkDownloading(key);
                        finishDownload();
                    }
                }
            }
            else if ("com.peldetor.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.peldetor.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isDownloading(key))
                    {
                        unmarkDownloading(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * LOADED either merges the result into the active cache or adopts it. CANCELLED,
     * FILE_NOT_FOUND and ERROR are reported only for the file recorded in loadingFileName, and
     * each of them clears that name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.peldetor.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.peldetor.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeDelete = intent.getBooleanExtra("com.peldetor.extra.MERGE_AND_DELETE", false);
                    if (mergeDelete)
                    {
                        // Merge the loaded cache into the current one and delete its file.
                        if (mergeAndDelete(filename))
                        {
                            // Moving the change time makes the merged result count as unsaved, so
                            // the next saveIfNeeded writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A plain load result is adopted only for the active file; a result for
                        // any other name is ignored.
                        if (filename.equals(currentFileName))
                        {
                            // With merge true, openCache folds the current in-memory map into the
                            // registered one when they differ, then makes it the active map.
                            openCache(filename, true);
                            if (filename.equals(pendingFileName)) pendingFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.peldetor.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.peldetor.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.peldetor.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.peldetor.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.peldetor.extra.MERGE_AND_DELETE", false);
                // During a merge, a missing file is only recorded in preferences and no error is
                // broadcast; the active cache stays as it was.
                if (mergeDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.peldetor.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.peldetor.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.peldetor.extra.MERGE_AND_DELETE", false);
                // A failure during a merge-and-delete load is not broadcast.
                if (!mergeDelete && filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Only outcomes for the file in savingFileName count. Each clears that name so a later save of
     * the same file can start, and each starts a load waiting in pendingFileName. Only SAVED moves
     * lastSaveTime, so after a cancelled or failed save hasUnsavedChanges stays true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.peldetor.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.peldetor.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.peldetor.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.peldetor.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.peldetor.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.peldetor.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
