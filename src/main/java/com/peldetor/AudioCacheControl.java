/*
 * Declares the calls a client holding the service through ServiceBinder can make on the audio
 * cache: start or queue downloads, delete files, and read or set each item's lock, progress,
 * status and file path. Most calls key an item by its source URL.
 */
package com.peldetor;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on the audio cache.
 */
public interface AudioCacheControl
{
    boolean download(String fromURL);

    boolean startDownload(String fromURL, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String fileKey);

    CacheItem getCacheItem(String fileKey);

    String getCachePath();

    boolean isTracked(String fromURL);

    boolean isCached(String fromURL);

    void setLocked(String fromURL, boolean locked);

    void setProgress(String fromURL, int progress);

    void setStatus(String fromURL, CacheItem.Status status);

    void setProgressAndStatus(String fromURL, int progress, CacheItem.Status status);

    String getFilePath(String fromURL);

    String getFileName(String fromURL);
}
