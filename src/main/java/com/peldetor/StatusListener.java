package com.peldetor;

/**
 * Hears of every status change of an item of an AudioCacheMap.
 */
public interface StatusListener
{
    void onStatusChanged(String fileName, CacheItem.Status status);
}
