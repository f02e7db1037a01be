package com.peldetor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the audio cache's worker services share: their work runs on the IntentService's thread, and they
 * answer AudioCacheService through the local broadcasts com.peldetor.<Name>.broadcast.*, which carry the
 * extras of the request back.
 */
abstract class AudioCacheWorker extends IntentService
{
    volatile boolean cancelled;

    AudioCacheWorker(String name)
    {
        super(name);
    }

    @Override
    public void onDestroy()
    {
        // Work still under way is cancelled.
        cancelled = true;
        super.onDestroy();
    }

    final Intent reply(String action, Intent request)
    {
        Intent reply = new Intent(getClass().getName() + ".broadcast." + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    final void broadcast(Intent reply)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * A service started with startForegroundService must go to the foreground.
     */
    final void showForeground()
    {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
    }
}
