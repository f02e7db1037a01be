/*
 * Loads a saved audio cache on the worker thread. It reads the app-private file named by FILENAME
 * and registers the filled cache with AudioCacheService under that same name. Each outcome goes
 * back as a broadcast carrying the request's extras.
 */
package com.peldetor;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new audio cache and registers it under that name.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.peldetor.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try (InputStream in = openFileInput(fileName))
        {
            cache.read(in);
            // Registration comes only after the whole file has been read, so a failed read
            // registers nothing.
            AudioCacheService.registerCache(fileName, cache);
            broadcast(reply("LOADED", intent));
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is itself an IOException, so it is caught first to get its own
            // reply.
            broadcast(reply("FILE_NOT_FOUND", intent));
        }
        catch (IOException e)
        {
            broadcast(reply("ERROR", intent));
        }
    }
}
