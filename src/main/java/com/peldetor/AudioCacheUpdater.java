/*
 * Marks one key as downloaded in the audio cache named by AUDIO_CACHE_FILENAME and writes that
 * cache back to its app-private file. A registered cache is used if there is one; otherwise a new
 * one is filled from the file, so a missing file ends in ERROR. Either way the updated cache is
 * written out before SAVED is broadcast.
 */
package com.peldetor;

import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download, KEY into PATH, in the audio cache file AUDIO_CACHE_FILENAME
 * when that is not the cache in use.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        showForeground();
        // Intents with any other action are ignored and get no reply.
        if ("com.peldetor.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            String fileName = intent.getStringExtra("com.peldetor.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.peldetor.extra.KEY");
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            try
            {
                if (cache == null)
                {
                    // Adding the key to a full cache evicts its oldest entry and deletes that
                    // entry's file, and with no delete listener here the deletion goes unreported.
                    cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    try (InputStream in = openFileInput(fileName))
                    {
                        cache.read(in);
                    }
                }
                cache.setFileName(key, AudioCacheService.fileNameOf(intent.getStringExtra("com.peldetor.extra.PATH")));
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
                {
                    cache.write(out);
                }
                broadcast(reply("SAVED", intent));
            }
            catch (IOException e)
            {
                broadcast(reply("ERROR", intent));
            }
        }
    }
}
