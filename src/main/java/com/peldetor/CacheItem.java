package com.peldetor;

/**
 * The state of one file of the audio cache: its file name in the cache folder,
 * whether it is cached, its status and its download progress.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
