/*
 * Saves the registered audio cache named by FILENAME over the app-private file of the same name.
 * The service first goes to the foreground, then replies SAVED or ERROR with the request's extras.
 */
package com.peldetor;

import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the registered audio cache FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        showForeground();
        String fileName = intent.getStringExtra("com.peldetor.extra.FILENAME");
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE))
        {
            AudioCacheService.findCache(fileName).write(out);
            broadcast(reply("SAVED", intent));
        }
        catch (IOException e)
        {
            broadcast(reply("ERROR", intent));
        }
    }
}
