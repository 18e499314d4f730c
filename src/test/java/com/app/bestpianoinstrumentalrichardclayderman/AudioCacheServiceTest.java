/*
 * Tests AudioCacheService under Robolectric against a local HTTP server on a loopback port that
 * the system picks. Each test gets a newly created service through its binder and drives it with
 * requestDownload, cancelDownload, deleteCachedFile, setCurrentFile, merge calls and save or load
 * intents. It then checks the local broadcasts, the status listener and the files on disk.
 * Broadcasts land in the shared received list, and await takes matching intents out of it one at a
 * time while StartedServices.until polls. setUp builds the server, the receiver and the service,
 * and tearDown takes them all down again so the next test starts clean.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** AudioCacheService, started and bound, with the helper services it starts and a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A 40000-byte payload is sent for every .wav path and for /page. serve fills it with (byte)
     * i, so it repeats -128..127 every 256 bytes, and a copy that is shifted or cut short fails
     * assertArrayEquals. It is static because AudioplayerTest reuses serve().
     */
    static final byte[] TONE = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * await removes the intent it returns, so two awaits for the same action need two broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every status the listener reports, in order and with duplicates kept.
     */
    private final List<CacheItem.CacheItemStatus> statuses = new ArrayList<>();
    /**
     * Used to poll for conditions with until and, in tearDown, to destroy the services started
     * during the test.
     */
    private final StartedServices services = new StartedServices(app);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    /** Serves /tone.wav, a slow /slow.wav, a text/html /page; anything else is 404. */
    static HttpServer serve() throws Exception {
        // Refills TONE each time a server starts. The values come out the same every time, so a
        // repeated call changes nothing.
        for (int i = 0; i < TONE.length; i++) TONE[i] = (byte) i;
        // Port 0 lets the system choose a free port, and setUp reads it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.equals("/page");
            // Only "/page" and paths ending in ".wav" get a body. For example, /missing.mp3 gets a
            // 404, and the length -1 means no body is sent.
            if (!page && !path.endsWith(".wav")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // /page returns a 200 with a full body but as text/html.
            // failedAndCancelledDownloadsEndSo expects the service to end that download in ERROR.
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
            // The declared length is 40000, so the loop below must write exactly that many bytes.
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes 10 chunks of 4000 bytes. 4000 divides 40000 evenly; any other step would
                // make the last write run past the array.
                for (int offset = 0; offset < TONE.length; offset += 4000) {
                    out.write(TONE, offset, 4000);
                    out.flush();
                    // A /slow path takes about 10 × 100 ms = 1 s, which leaves tests time to
                    // cancel the download or switch cache files while it is still DOWNLOADING.
                    if (path.startsWith("/slow")) Thread.sleep(100);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = serve();
        // Every cache key in these tests is a full URL built on this base, so it includes the
        // chosen port.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The action names that await may wait for; await builds the same prefix, so any name
        // added there has to be added here too.
        for (String name : new String[] {"LOADED", "SAVED", "DELETED", "ERROR", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED"}) {
            filter.addAction("com.app.bestpianoinstrumentalrichardclayderman.AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Started after the receiver is registered, so a broadcast sent from the very start is
        // already collected.
        service = startCacheService();
    }

    /** The broadcast manager outlives a test: its receivers go with the test. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        services.destroy();
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService startCacheService() {
        // Only create() runs here. The service is reached through onBind and the returned
        // ServiceBinder, the way a bound client would reach it, which needs the unchecked cast.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService started = ((ServiceBinder<AudioCacheService>) controller.get()
                .onBind(new Intent(app, AudioCacheService.class))).getService();
        // Records every status change so tests can check that DOWNLOADED was reported.
        started.setStatusListener((key, status) -> statuses.add(status));
        return started;
    }

    private Intent await(String name) throws Exception {
        String action = "com.app.bestpianoinstrumentalrichardclayderman.AudioCache.broadcast." + name;
        // A one-element array, because the lambda can capture only effectively final locals but
        // still has to hand back the match.
        Intent[] found = new Intent[1];
        services.until(() -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Removing during the for-each loop is fine only because the method returns at
                    // once and the iterator is never advanced again.
                    received.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        }, name);
        return found[0];
    }

    private String download(String key) throws Exception {
        // Clearing first keeps a DOWNLOADED broadcast from an earlier download from satisfying
        // this await.
        received.clear();
        assertTrue(service.requestDownload(key));
        Intent downloaded = await("DOWNLOADED");
        assertEquals(key, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        // Names the cache map that this test's entries go into.
        service.setCurrentFile("downloads");
        String key = base + "/tone.wav";
        assertTrue(service.requestDownload(key));
        assertEquals(key, await("DOWNLOADING").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        String path = await("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem(key).status);
        assertTrue(statuses.contains(CacheItem.CacheItemStatus.DOWNLOADED));
        // Once the download ends, the service has left the foreground and its notification is
        // marked for removal.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).getNotificationShouldRemoved());

        // A second request for a cached key still returns true, but it broadcasts ALREADY_IN_CACHE
        // with the same path instead of downloading again.
        assertTrue(service.requestDownload(key));
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void failedAndCancelledDownloadsEndSo() throws Exception {
        service.setCurrentFile("failures");
        // Two ways to fail: a 404 for the .mp3 path and a 200 text/html body for /page.
        for (String key : new String[] {base + "/missing.mp3", base + "/page"}) {
            assertTrue(service.requestDownload(key));
            await("ERROR");
            while (service.getCacheItem(key).status != CacheItem.CacheItemStatus.ERROR) await("ERROR");
            assertFalse(service.isFileCached(key));
        }

        String key = base + "/slow.wav";
        assertTrue(service.requestDownload(key));
        // Waiting for DOWNLOADING makes the cancel land while the slow transfer, about 1 s long,
        // is still running.
        await("DOWNLOADING");
        service.cancelDownload(key);
        services.until(() -> service.getCacheItem(key).status == CacheItem.CacheItemStatus.CANCELLED, "cancel");
        // A cancelled download leaves no file at the path the key maps to.
        assertFalse(new File(service.getFilePath(key)).exists());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String key = base + "/tone.wav";
        String path = download(key);
        assertTrue(service.deleteCachedFile(key));
        assertEquals(path, await("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isFileCached(key));

        // A delete still running when the service ends is reported all the same.
        String other = base + "/other.wav";
        String otherPath = download(other);
        assertTrue(service.deleteCachedFile(other));
        // The receiver is registered with the application-wide manager, so it still collects
        // DELETED after the service is destroyed.
        controller.destroy();
        assertEquals(otherPath, await("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void savesTheCacheAndLoadsItInANewInstance() throws Exception {
        service.setCurrentFile("saved");
        String key = base + "/tone.wav";
        String path = download(key);
        // flags 0 and startId 1. The next save command uses startId 2 so it counts as a separate
        // start.
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, 1);
        // A change made while the save runs is left for the next save of changes.
        Thread.sleep(5);
        service.setItemStatus(base + "/other.wav", CacheItem.CacheItemStatus.READY);
        assertEquals("saved", await("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 2);
        assertEquals("saved", await("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        controller.destroy();

        // Drops the registered in-memory map for "saved", so the check below can pass only after
        // the map is read from file.
        AudioCacheService.registerCacheMap("saved", null);
        service = startCacheService();
        // A load of a file that is not current yet leaves the file free to load again.
        controller.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "saved")).startCommand(0, 1);
        services.until(() -> AudioCacheService.getCacheMap("saved") != null, "a load of a file not current");
        service.setCurrentFile("saved");
        // With no filename extra, the load uses the current file, which is "saved" now; LOADED
        // carries that name.
        controller.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE)).startCommand(0, 1);
        assertEquals("saved", await("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isFileCached(key));
        assertEquals(path, service.getFilePath(key));
        // getFileKey maps the path back to the key, so both directions survive a save and a load.
        assertEquals(key, service.getFileKey(path));
    }

    @Test
    public void switchesCacheFilesAndRecordsLateDownloads() throws Exception {
        service.setCurrentFile("first");
        String key = base + "/tone.wav";
        download(key);
        service.setCurrentFile("second");
        // Entries belong to one cache file: the key is unknown under "second" and known again once
        // "first" is current.
        assertFalse(service.isAvailable(key));
        service.setCurrentFile("first");
        assertTrue(service.isFileCached(key));

        String late = base + "/slow.wav";
        received.clear();
        assertTrue(service.requestDownload(late));
        await("DOWNLOADING");
        // Switches files while the slow download is still running.
        service.setCurrentFile("second");
        String path = download(late);
        assertFalse(service.isAvailable(late));
        // Reads the map from disk. The late download was recorded in "first", the file that was
        // current when it started, and not in "second".
        AudioCacheMap first = AudioCacheMap.load(app, "first");
        assertTrue(first.hasFile(late));
        assertEquals(path, first.getFilePath(late));
        assertTrue(new File(path).exists());
    }

    @Test
    public void mergesAndDeletesAnOldCacheFile() throws Exception {
        // Writes a cache file named "old" directly with AudioCacheMap, using the service's
        // capacity, for the merge to pick up.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        String key = base + "/old.wav";
        old.setFilePath(key, new File(app.getCacheDir(), "old.wav").getPath());
        old.setFlag(key, true);
        old.save(app, "old");
        service.setCurrentFile("current");
        service.mergeAndDeleteFile("old");
        // The merge broadcasts LOADED with the merged file's name, not the current one, and then
        // deletes that file.
        assertEquals("old", await("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isFileCached(key));
        services.until(() -> !app.getFileStreamPath("old").exists(), "old file deleted");

        // A file found missing is remembered and not asked for again.
        service.mergeAndDeleteFile("gone");
        // A missing file is recorded in the "AudioCacheService" preferences under "notfound_" plus
        // its name.
        services.until(() -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).contains("notfound_gone"), "not found");
        service.mergeAndDeleteFile("gone");
        // The second merge of "gone" starts no service: the shadow application's queue of started
        // services is empty.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFullCacheEvictsItsOldestEntryAndFile() throws Exception {
        String key = base + "/tone.wav";
        String path = download(key);
        // Adds capacity-many READY entries on top of the downloaded one. With capacity N that
        // makes N + 1 entries, so the oldest, the download, is evicted, its file is deleted and
        // DELETED carries its path.
        for (int i = 0; i < AudioCacheService.getCacheCapacity(); i++) {
            service.setItemStatus(base + "/track" + i + ".wav", CacheItem.CacheItemStatus.READY);
        }
        assertFalse(service.isAvailable(key));
        assertFalse(new File(path).exists());
        assertEquals(path, await("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }
}
