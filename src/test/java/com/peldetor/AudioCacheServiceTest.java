/*
 * Drives AudioCacheService under Robolectric through Host, against a local HTTP server that serves
 * SONG for any path. Most tests send an action Intent with run, let Host settle the service, its
 * worker services and their broadcasts, then check the service's item state, the files on disk and
 * the last broadcast of a given action. The tests that call service methods directly still settle
 * afterwards, because the work those calls start finishes on other threads. The last two tests use
 * an AudioCacheMap on its own, with no service.
 */
package com.peldetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of the service's own replies, which differs from the worker prefixes such as
     * com.peldetor.FileDownloader.broadcast.
     */
    private static final String BROADCAST = "com.peldetor.AudioCache.broadcast.";
    /**
     * Body of every response; the download test compares the cached file with it byte for byte, so
     * only its length and content matter.
     */
    private static final byte[] SONG = new byte[20000];
    /**
     * JUnit makes a new test-class instance for each test, so each test gets a fresh Host with a
     * new receiver and an empty broadcast list.
     */
    private final Host host = new Host();
    private HttpServer server;
    private String song;

    @Before
    public void serve() throws Exception
    {
        // Port 0 lets the system pick a free port; url reads the chosen port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths starting with /page are served as text/html, so a download of page.mp3 fails
            // on its content type even though it gets status 200.
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            // Paths starting with /missing get a 404 but still carry the SONG body, so the failure
            // must come from the status code.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        song = url("song.mp3");
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    private String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Starts the service with one action and one string extra under the com.peldetor. prefixes,
     * then settles. While the service has not stopped itself, Host reuses the same instance, so
     * the returned object may already hold state from earlier runs in the same test.
     */
    private AudioCacheService run(String action, String extra, String value) throws Exception
    {
        AudioCacheService service = host.start(new Intent("com.peldetor.AudioCache.action." + action, null, host.app,
            AudioCacheService.class).putExtra("com.peldetor.extra." + extra, value));
        host.settle();
        return service;
    }

    @Test
    public void startMakesTheChannelAndHearsTheWorkers() throws Exception
    {
        run("START", "FILENAME", null);
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // Poses as a FileDownloader reply to check that the service relays a worker's broadcast
        // under its own prefix.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
            new Intent("com.peldetor.FileDownloader.broadcast.DOWNLOADING").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.peldetor.extra.FROM_URI", song).putExtra("com.peldetor.extra.AUDIO_CACHE_FILENAME", ""));
        host.settle();
        assertEquals(song, host.last(BROADCAST + "DOWNLOADING").getStringExtra("com.peldetor.extra.FROM_URI"));
    }

    @Test
    public void downloadCachesTheFileAndPlaysIt() throws Exception
    {
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), 0);
        AudioCacheService service = host.start(new Intent("com.peldetor.AudioCache.action.DOWNLOAD", null, host.app,
            AudioCacheService.class).putExtra("com.peldetor.extra.FROM_URI", song)
            .putExtra("com.peldetor.extra.AUTOPLAY", true).putExtra("com.peldetor.extra.AUTOPLAY_INTENT", play));
        host.settle();

        String path = service.getFilePath(song);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(song));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(song).status);
        assertEquals(path, host.last(BROADCAST + "DOWNLOADED").getStringExtra("com.peldetor.extra.TO_PATH"));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void failedDownloadsEndInErrorWithNoFile() throws Exception
    {
        // One case for each failure mode: a 404 status, and a 200 response whose content type is
        // not audio.
        for (String name : new String[] {"missing.mp3", "page.mp3"})
        {
            AudioCacheService service = run("DOWNLOAD", "FROM_URI", url(name));
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url(name)).status);
            assertFalse(service.isCached(url(name)));
            // No partial file may be left at the item's path after a failed download.
            assertFalse(new File(service.getFilePath(url(name))).exists());
            Intent error = host.last(BROADCAST + "ERROR");
            assertEquals(url(name), error.getStringExtra("com.peldetor.extra.FILE"));
            assertNotNull(error.getStringExtra("com.peldetor.extra.ERROR_MESSAGE"));
            // Cleared so that last finds this iteration's ERROR and not the one from the previous
            // case.
            host.broadcasts.clear();
        }
    }

    @Test
    public void cachedFileAnswersAlreadyInCache() throws Exception
    {
        run("DOWNLOAD", "FROM_URI", song);
        host.broadcasts.clear();
        AudioCacheService service = run("DOWNLOAD", "FROM_URI", song);
        assertEquals(service.getFilePath(song),
            host.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra("com.peldetor.extra.TO_PATH"));
        assertNull(host.last("com.peldetor.FileDownloader.broadcast.DOWNLOADING"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // An empty URL must also leave the service out of the foreground.
        run("DOWNLOAD", "FROM_URI", "");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception
    {
        AudioCacheService service = run("DOWNLOAD", "FROM_URI", song);
        String path = service.getFilePath(song);
        run("DELETE", "FROM_URI", song);
        assertEquals(path, host.last(BROADCAST + "DELETED").getStringExtra("com.peldetor.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(song));
    }

    /**
     * Makes deletion fail: the item's file name is pointed at a directory that holds a child, and
     * File.delete returns false for a directory that is not empty.
     */
    @Test
    public void fileThatCannotBeDeletedGivesError() throws Exception
    {
        AudioCacheService service = run("START", "FILENAME", null);
        service.setLocked(song, true);
        service.audioCache.setFileName(song, "folder");
        String path = service.getFilePath(song);
        assertTrue(new File(path, "inside").mkdirs());
        run("DELETE", "FROM_URI", song);
        // The error message is the unable_to_delete_file string formatted with the item's path,
        // and the item is expected to stay cached.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, path),
            host.last(BROADCAST + "ERROR").getStringExtra("com.peldetor.extra.ERROR_MESSAGE"));
        assertTrue(service.isCached(song));
    }

    @Test
    public void setItemSetsTheStatus() throws Exception
    {
        // SET_ITEM carries the status as the enum constant's name, and the STATUS_CHANGE reply
        // returns that name together with the URL in FILE.
        AudioCacheService service = host.start(new Intent("com.peldetor.AudioCache.action.SET_ITEM", null, host.app,
            AudioCacheService.class).putExtra("com.peldetor.extra.FROM_URI", song)
            .putExtra("com.peldetor.extra.STATUS", "CANCELLED"));
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(song).status);
        Intent change = host.last(BROADCAST + "STATUS_CHANGE");
        assertEquals("CANCELLED", change.getStringExtra("com.peldetor.extra.STATUS"));
        assertEquals(song, change.getStringExtra("com.peldetor.extra.FILE"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientDownloadsThroughTheBinder() throws Exception
    {
        AudioCacheService service = run("START", "FILENAME", null);
        // onBind hands back a ServiceBinder, and the cast to AudioCacheService is unchecked;
        // download returns true right away, and the file is only there after settle.
        AudioCacheControl control = ((ServiceBinder<AudioCacheService>) service.onBind(
            new Intent(host.app, AudioCacheService.class))).getService();
        assertTrue(control.download(song));
        host.settle();
        assertTrue(control.isCached(song));
        assertTrue(new File(control.getFilePath(song)).exists());
    }

    @Test
    public void oldestItemIsEvictedPastCapacity() throws Exception
    {
        AudioCacheService service = run("DOWNLOAD", "FROM_URI", song);
        String path = service.getFilePath(song);
        // One downloaded item plus defaultCapacity new ones exceeds the capacity by one. With a
        // capacity of 10, for example, that makes 11 items, so the oldest item, song, must be
        // evicted, its file deleted, and DELETED sent with its URL.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); ++i)
        {
            service.setStatus(url("other" + i), CacheItem.Status.READY);
        }
        host.settle();
        assertFalse(service.isTracked(song));
        assertFalse(new File(path).exists());
        assertEquals(song, host.last(BROADCAST + "DELETED").getStringExtra("com.peldetor.extra.FROM_URI"));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception
    {
        AudioCacheService service = run("START", "FILENAME", null);
        // Binds the service to saved.cache, so the SAVE_CACHE below writes the map that holds this
        // download.
        service.openCache("saved.cache", false);
        service.download(song);
        host.settle();
        run("SAVE_CACHE", "FILENAME", "saved.cache");
        assertNotNull(host.last(BROADCAST + "SAVED"));

        service.setLocked(song, false);
        // LOAD_CACHE replies LOADED with the file name, and the reloaded map must still show song
        // as cached.
        run("LOAD_CACHE", "FILENAME", "saved.cache");
        assertEquals("saved.cache", host.last(BROADCAST + "LOADED").getStringExtra("com.peldetor.extra.FILENAME"));
        assertTrue(service.isCached(song));
    }

    @Test
    public void missingCacheFileIsAnError() throws Exception
    {
        // A cache file that does not exist gives ERROR and never LOADED.
        run("LOAD_CACHE", "FILENAME", "missing.cache");
        assertNotNull(host.last(BROADCAST + "ERROR"));
        assertNull(host.last(BROADCAST + "LOADED"));
    }

    @Test
    public void downloadForAnotherCacheFileGoesToTheUpdater() throws Exception
    {
        AudioCacheService service = run("START", "FILENAME", null);
        AudioCacheService.registerCache("first.cache", new AudioCacheMap(10, null));
        AudioCacheService.registerCache("second.cache", new AudioCacheMap(10, null));
        // The download starts under first.cache, but the service switches to second.cache before
        // the download finishes. The result must therefore go through AudioCacheUpdater into
        // first.cache and not into the map now open.
        service.openCache("first.cache", false);
        service.download(song);
        service.openCache("second.cache", false);
        host.settle();

        assertEquals(song, host.last(BROADCAST + "DOWNLOADED").getStringExtra("com.peldetor.extra.FROM_URI"));
        assertNotNull(host.last("com.peldetor.AudioCacheUpdater.broadcast.SAVED"));
        assertFalse(service.isTracked(song));
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.read(host.app.openFileInput("first.cache"));
        assertTrue(first.isCached(song));
        // The name kept in first.cache must be the file-name part of the path that DOWNLOADED
        // reported.
        assertEquals(AudioCacheService.fileNameOf(host.last(BROADCAST + "DOWNLOADED")
            .getStringExtra("com.peldetor.extra.TO_PATH")), first.getFileName(song));
    }

    @Test
    public void mergeAndDeleteTakesAnOldCacheFileIn() throws Exception
    {
        AudioCacheService service = run("DOWNLOAD", "FROM_URI", song);
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setCached(url("old.mp3"), true);
        // Writes a separate cache file holding one item that the service does not have.
        try (OutputStream out = host.app.openFileOutput("old.cache", Context.MODE_PRIVATE))
        {
            old.write(out);
        }
        // MERGE_AND_DELETE must add old.cache's items to the current map, keep song, and delete
        // old.cache afterwards.
        host.start(new Intent("com.peldetor.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
            .putExtra("com.peldetor.extra.FILENAME", "old.cache")
            .putExtra("com.peldetor.extra.MERGE_AND_DELETE", true));
        host.settle();

        assertEquals("old.cache", host.last(BROADCAST + "LOADED").getStringExtra("com.peldetor.extra.FILENAME"));
        assertTrue(service.isCached(url("old.mp3")) && service.isCached(song));
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void fileNamesAreOnePerUrlAndKeepTheExtension() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // Names are stable for a URL and differ between URLs. The extension comes from the path,
        // so for b.ogg?x=1 the query is left out and the name ends in .ogg.
        assertEquals(map.createFileName(song), map.createFileName(song));
        assertNotEquals(map.createFileName(song), map.createFileName(url("song2.mp3")));
        assertTrue(map.createFileName(song).endsWith(".mp3"));
        assertTrue(map.createFileName(url("b.ogg?x=1")).endsWith(".ogg"));
    }

    @Test
    public void mergeAddsOnlyTheItemsLacking() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        map.setCached(song, true);
        other.setCached(song, false);
        other.setFileName(url("b.mp3"), "b.mp3");
        // mergeFrom keeps the item this map already has (song stays cached although other says it
        // is not) and adds only the URLs it lacks, such as b.mp3.
        map.mergeFrom(other);
        assertTrue(map.isCached(song));
        assertEquals("b.mp3", map.getFileName(url("b.mp3")));
    }
}
