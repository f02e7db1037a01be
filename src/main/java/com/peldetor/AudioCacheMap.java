/*
 * Keeps per-URL download state in insertion order and bounds it. Once an insert pushes the count
 * past capacity, the oldest entry is dropped, its file in the AudioCache folder on external
 * storage is deleted, and the outcome goes to deleteListener. Getters never insert and give a
 * blank CacheItem for unknown keys, while every setter goes through item(), which creates the
 * entry. All map access is synchronized on the instance, and write and read share one binary
 * format.
 */
package com.peldetor;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: each URL (the key) to the CacheItem of its file in the cache folder.
 * Past its capacity it drops its oldest item and deletes that item's file.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String fileKey, String fileName, boolean success);
    }

    /**
     * With capacity 0 each new entry is evicted as soon as it is put, while its file name is still
     * empty, so no file is deleted and the map stays empty; setters then change an item no longer
     * in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // The order is insertion order, not access order: reading or updating an existing key does
        // not make it younger. With capacity 2 and keys a then b put, putting c evicts a even if a
        // was just read.
        items = new LinkedHashMap<String, CacheItem>()
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= capacity)
                {
                    return false;
                }
                File file = new File(getCachePath(), eldest.getValue().fileName);
                // An item whose file name was never set has no file, but returning true still
                // drops its entry; the listener gets the full path, not the bare name.
                if (eldest.getValue().fileName.length() > 0 && file.exists())
                {
                    boolean deleted = file.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) listener.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
                }
                return true;
            }
        };
    }

    /**
     * Creates and inserts a blank entry on first use, which can evict the eldest entry when the
     * map is full.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean isCached(String key)
    {
        return getItem(key).cached;
    }

    public synchronized boolean isTracked(String key)
    {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // A fresh blank item is made each time, so changing it does not affect the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String key)
    {
        return getItem(key).fileName;
    }

    public synchronized String getFilePath(String key)
    {
        String fileName = getFileName(key);
        // An empty file name means no file yet, and it is given back as an empty path rather than
        // the folder path.
        return (fileName.length() > 0) ? new File(getCachePath(), fileName).getPath() : "";
    }

    public synchronized void setFileName(String key, String fileName)
    {
        item(key).fileName = fileName;
    }

    /**
     * A file name of its own for each URL, keeping the URL's file extension.
     */
    public String createFileName(String url)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // The name-based UUID comes from the URL's bytes, so the same URL always gets the same
        // file name. An extension found in the URL, such as mp3, is appended after a dot;
        // otherwise nothing is.
        return UUID.nameUUIDFromBytes(url.getBytes()) + (extension.length() > 0 ? "." + extension : "");
    }

    public String getCachePath()
    {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public synchronized void setCached(String key, boolean cached)
    {
        item(key).cached = cached;
    }

    public synchronized void setStatus(String key, CacheItem.Status status)
    {
        item(key).status = status;
        StatusListener listener = statusListener;
        // The volatile field is read into a local once so it cannot turn null between the check
        // and the call; the listener runs while this map's lock is held.
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status)
    {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                // Entries already here win. The CacheItem objects taken over are shared with the
                // other map, not copied, and inserts past capacity evict as usual.
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void write(OutputStream stream) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        // Format: the entry count, then for each entry in insertion order its key, file name,
        // cached flag and status name; progress is not stored.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().fileName);
            out.writeBoolean(entry.getValue().cached);
            out.writeUTF(entry.getValue().status.name());
        }
        // Flushed but not closed, since the caller owns and closes the stream.
        out.flush();
    }

    public synchronized void read(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // Entries are merged into the current contents rather than replacing them. A key already
        // present has its fields overwritten but keeps its progress and its place in the order.
        for (int count = in.readInt(); count > 0; --count)
        {
            CacheItem item = item(in.readUTF());
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
        }
    }
}
