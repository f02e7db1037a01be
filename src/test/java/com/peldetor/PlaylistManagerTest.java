/*
 * Runs PlaylistManager's load, save, expand and cancel actions through Host and checks the
 * replies, the current playlist, the files it writes and the status it stores in its preferences.
 * The current playlist is static state on PlaylistManager that each test sets first, either to
 * walks or to null. Most tests start an Intent and read the last broadcast of an expected action;
 * the cancel test drives the service's looper by hand to control the order of commands.
 */
package com.peldetor;

import static com.peldetor.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private final Host host = new Host();

    private Intent intent(String action, String fileName)
    {
        return new Intent(action, null, host.app, PlaylistManager.class)
            .putExtra(EXTRA_FILENAME, fileName);
    }

    /**
     * last can return a broadcast from an earlier step of the same test, so each call here expects
     * an action or status that no earlier step in that test produced.
     */
    private Intent run(Intent intent, String broadcast) throws Exception
    {
        host.start(intent);
        host.settle();
        return host.last(broadcast);
    }

    /**
     * A one-track playlist built from parallel arrays of files, titles, descriptions and track
     * types.
     */
    private static Playlist walks()
    {
        return new Playlist.PlaylistBuilder("walks", "Walks")
            .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"})
            .build();
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() throws Exception
    {
        setCurrentPlaylist(walks());
        assertEquals("walks.playlist",
            run(intent(ACTION_SAVE, "walks.playlist"), BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        // Cleared so that only the load can bring the playlist back.
        setCurrentPlaylist(null);

        Intent loaded = run(createLoadIntent(host.app, "walks.playlist"), BROADCAST_PLAYLIST_LOADED);
        assertEquals("walks", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("A", getCurrentPlaylist().files.get(0).title);
        // A successful load also stores FRESH as the status.
        assertEquals(PlaylistStatus.FRESH, getStatus(host.app));
    }

    @Test
    public void expandAddsTheSampleTracksAndSavesAfter() throws Exception
    {
        setCurrentPlaylist(walks());
        Intent expand = intent(ACTION_EXPAND, "expanded.playlist")
            .putExtra(EXTRA_FILES_RESID, R.array.sample_playlist_files)
            .putExtra(EXTRA_TITLES_RESID, R.array.sample_playlist_titles)
            .putExtra(EXTRA_DESCRIPTIONS_RESID, R.array.sample_playlist_descriptions)
            .putExtra(EXTRA_TRACK_TYPES_RESID, R.array.sample_playlist_track_types)
            .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        assertEquals("walks", run(expand, BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        // walks has one track, so 3 tracks means the sample arrays added two; the third track's
        // title comes from those arrays.
        assertEquals(3, getCurrentPlaylist().files.size());
        assertEquals("Evening rain", getCurrentPlaylist().files.get(2).title);
        // EXTRA_SAVE_AFTER_EXPANDING makes the manager also save to the Intent's file name and
        // reply PLAYLIST_SAVED.
        assertEquals("expanded.playlist", host.last(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(host.app.getFileStreamPath("expanded.playlist").exists());
    }

    @Test
    public void cancelStopsTheServiceAndTheWorkUnderWay() throws Exception
    {
        PlaylistManager manager =
            Robolectric.buildService(PlaylistManager.class).create().get();
        Looper looper = ReflectionHelpers.getField(manager, "mServiceLooper");
        // With the service's looper paused, both start commands are made before any work runs, so
        // the cancel arrives while the load is still pending.
        shadowOf(looper).pause();
        manager.onStartCommand(createLoadIntent(host.app, "walks.playlist"), 0, 1);
        manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 2);
        shadowOf(looper).unPause();
        shadowOf(looper).idle();
        // Local broadcasts are delivered through the main looper, so it must run before the reply
        // can be found.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(manager).isStoppedBySelf());
        // The cancelled load is reported through BROADCAST_ERROR with the status
        // CANCELLED_LOADING.
        assertEquals("CANCELLED_LOADING", host.last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void loadTellsStaleMissingAndNamelessFilesApart() throws Exception
    {
        setCurrentPlaylist(walks());
        run(intent(ACTION_SAVE, "old.playlist"), BROADCAST_PLAYLIST_SAVED);
        // The 5 ms wait makes the saved file older than the 1 ms maximum age used below, so the
        // load reports STALE.
        Thread.sleep(5);
        Intent stale = intent(ACTION_LOAD, "old.playlist").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L);
        assertEquals("STALE", run(stale, BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertEquals("NOT_FOUND",
            run(intent(ACTION_LOAD, "none.playlist"), BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // An empty file name is a load error, which the manager also stores as its status, and not
        // a NOT_FOUND.
        assertEquals("ERROR_LOADING", run(intent(ACTION_LOAD, ""), BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(host.app));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistAreErrors() throws Exception
    {
        setCurrentPlaylist(null);
        assertEquals("ERROR_EXPANDING",
            run(intent(ACTION_EXPAND, "x.playlist"), BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        assertEquals("ERROR_SAVING", run(intent(ACTION_SAVE, "x.playlist"), BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        // A failed save must write no file.
        assertFalse(host.app.getFileStreamPath("x.playlist").exists());
    }

    @Test
    public void statusCallsReadTheStoredStatus() throws Exception
    {
        // With no stored status the manager reports UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(host.app));
        host.app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(PREFS_STATUS, PlaylistStatus.LOADING.name()).commit();
        assertTrue(isLoadingOrExpanding(host.app));
        assertFalse(isSavingOrExpanding(host.app) || isExpanding(host.app));
        host.app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(PREFS_STATUS, PlaylistStatus.EXPANDING.name()).commit();
        // EXPANDING counts for all three checks, while LOADING counts only for
        // isLoadingOrExpanding.
        assertTrue(isExpanding(host.app) && isSavingOrExpanding(host.app) && isLoadingOrExpanding(host.app));
    }
}
