/*
 * Runs the same playlist jobs on eight IntentService classes, each paired with the screen whose
 * action and broadcast prefix it uses. The classes name their static accessors differently, so
 * staticMethod finds the first declared method carrying any of the given names and invokes it by
 * reflection. Each test starts a service with an intent and awaits the broadcast it ends with. For
 * ERROR and PLAYLIST_NOT_LOADED, the test checks the STATUS extra against the expected
 * PlaylistStatus. listen clears the static playlist and registers the receiver before each test.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The playlist job of each of the eight PlaylistManager classes, started from intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefix shared by every extra key, for example EXTRA + "FILENAME".
     */
    static final String EXTRA = "com.app.bestpianoinstrumentalrichardclayderman.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        // The plain PlaylistManager uses the prefix of the Audioplayer_1600407784_7faa19f7d5
        // screen. Every other class is named after its screen plus "_PlaylistManager".
        list.add(new Object[] {"PlaylistManager", "Audioplayer_1600407784_7faa19f7d5"});
        for (String screen : Arrays.asList("Audioplayer_1600407768_99e5384d7a", "Audioplayer_1600407774_1d21054878",
                "Audioplayer_1600407779_3c64296c2f", "Audioplayer_1600407789_0985453069", "Audioplayer_1600407797_13fcdbb552",
                "Audioplayer_1600407806_59969fb6bb", "Audioplayer_1600407811_39a96bb1ad")) {
            list.add(new Object[] {screen + "_PlaylistManager", screen});
        }
        return list;
    }

    private final Class<? extends IntentService> type;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String className, String screen) throws Exception {
        type = (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + "." + className);
        // Actions and broadcasts both hang off this prefix, as "action.LOAD" or "broadcast.ERROR".
        prefix = "com.app.bestpianoinstrumentalrichardclayderman." + screen + ".PlaylistManager.";
    }

    @Before
    public void listen() throws Exception {
        setPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Method staticMethod(String... names) {
        // If several declared methods match, which one is returned depends on the order of
        // getDeclaredMethods, which is not specified.
        for (Method method : type.getDeclaredMethods()) {
            if (Arrays.asList(names).contains(method.getName())) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no " + Arrays.toString(names) + " in " + type);
    }

    private void setPlaylist(Playlist playlist) throws Exception {
        // A static method, so the target is null.
        staticMethod("setCurrentPlaylist", "setLoadedPlaylist", "setSavedPlaylist").invoke(null, playlist);
    }

    private Playlist getPlaylist() throws Exception {
        return (Playlist) staticMethod("getCurrentPlaylist", "getLoadedPlaylist", "getSavedPlaylist").invoke(null);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) staticMethod("readStatus", "getStatus").invoke(null, new ContextWrapper(app));
    }

    private Intent intent(String action) {
        return new Intent(prefix + "action." + action).setClass(app, type);
    }

    private Intent expandIntent(String filename) {
        // Expands the bundled resource arrays into the given file, with SAVE_AFTER_EXPANDING
        // asking for a save once the expansion is done.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private ServiceController<? extends IntentService> start(Intent intent) {
        // create() and then startCommand with flags 0 and startId 1, which hands the intent to the
        // IntentService's worker thread.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits for the broadcast and returns it, with the status it carries checked when given. */
    private Intent await(String broadcast, PlaylistStatus status) throws Exception {
        // 250 tries × 20 ms gives a limit of about 5 s. Idling the main looper each round delivers
        // the queued local broadcasts.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if ((prefix + "broadcast." + broadcast).equals(intent.getAction())) {
                    received.remove(intent);
                    if (status != null) {
                        assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
                    }
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + broadcast + " broadcast, got " + received);
    }

    @Test
    public void loadsExpandsSavesAndLoadsAgain() throws Exception {
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "playlist.json"));
        // With no file yet, the load ends with NOT_FOUND.
        await("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        Playlist template = new Playlist("piano", "Piano");
        template.author = "Author";
        // Expansion fills the current playlist, so this template's id and author carry through to
        // the saved file.
        setPlaylist(template);
        start(expandIntent("playlist.json"));
        await("PLAYLIST_EXPANDED", null);
        await("PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("playlist.json").exists());
        Field audioServicePlaylist = AudioService.class.getDeclaredField("playlist");
        audioServicePlaylist.setAccessible(true);
        // After the save, AudioService's static playlist field holds the same object as the
        // manager's current playlist.
        assertSame(getPlaylist(), audioServicePlaylist.get(null));

        setPlaylist(null);
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "playlist.json"));
        assertEquals("piano", await("PLAYLIST_LOADED", null).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getPlaylist();
        assertNotNull(loaded);
        assertEquals("Author", loaded.author);
        assertEquals(3, loaded.tracks.size());
        // Track titles and URLs come from the bundled resource arrays, and the third track's type
        // is "stream".
        assertEquals("Nocturne", loaded.tracks.get(1).title);
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[1], loaded.tracks.get(1).url);
        assertEquals("stream", loaded.tracks.get(2).trackType);
    }

    @Test
    public void errorPathsReportTheirStatus() throws Exception {
        // Expanding with no current playlist ends in ERROR_EXPANDING.
        start(expandIntent("playlist.json"));
        await("ERROR", PlaylistStatus.ERROR_EXPANDING);

        setPlaylist(new Playlist("piano", "Piano"));
        // A save with no filename extra ends in ERROR_SAVING.
        start(intent("SAVE"));
        await("ERROR", PlaylistStatus.ERROR_SAVING);

        start(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        await("PLAYLIST_SAVED", null);
        Thread.sleep(5);
        // After a 5 ms sleep, a 1 ms maximum age makes the just-saved file STALE.
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        await("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // An unreadable file fails the loader without an exception: the status stays LOADING.
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        start(intent("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        await("PLAYLIST_NOT_LOADED", PlaylistStatus.LOADING);
        ContextWrapper context = new ContextWrapper(app);
        // A status of LOADING counts for isLoadingOrExpanding only.
        assertEquals(true, staticMethod("isLoadingOrExpanding").invoke(null, context));
        assertEquals(false, staticMethod("isSavingOrExpanding").invoke(null, context));
        assertEquals(false, staticMethod("isExpanding").invoke(null, context));

        // After CANCEL, the next LOAD and EXPAND on the same service report CANCELLED_LOADING and
        // CANCELLED_EXPANDING, with startIds 2 and 3.
        ServiceController<? extends IntentService> service = start(intent("CANCEL"));
        service.withIntent(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json")).startCommand(0, 2);
        await("ERROR", PlaylistStatus.CANCELLED_LOADING);
        service.withIntent(expandIntent("")).startCommand(0, 3);
        await("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    }
}
