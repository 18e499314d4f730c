/*
 * Runs the same checks on each of seven Audioplayer activity classes, one run per class name. Each
 * test clears PlaylistManager's static playlist and binds a cache service before anything else.
 * start() then builds the activity and keeps laying out its window at 480×800 until the grid shows
 * three rows and the activity holds cacheService. Tests tap rows or their download buttons and
 * check the dialog, the media player's state, toasts, the activity's info fields and the download
 * button. tearDown destroys the activity, the cache service and any services started during the
 * test.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each of the seven player screens, started as Android starts a launcher activity. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTest {

    /**
     * "{0}" labels each run with the class name passed to the constructor.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> list = new ArrayList<>();
        for (String screen : Arrays.asList("Audioplayer", "Audioplayer_1600407774_1d21054878", "Audioplayer_1600407779_3c64296c2f",
                "Audioplayer_1600407784_7faa19f7d5", "Audioplayer_1600407797_13fcdbb552", "Audioplayer_1600407806_59969fb6bb",
                "Audioplayer_1600407811_39a96bb1ad")) {
            list.add(new Object[] {screen});
        }
        return list;
    }

    private final Class<? extends Audioplayer> type;
    private final Application app = RuntimeEnvironment.getApplication();
    private final StartedServices services = new StartedServices(app);
    private ServiceController<AudioCacheService> cache;
    private ActivityController<? extends Audioplayer> screen;

    @SuppressWarnings("unchecked")
    public AudioplayerTest(String name) throws Exception {
        // Looks the name up in the test's own package; a name with no matching class fails while
        // the runner constructs the test.
        type = (Class<? extends Audioplayer>) Class.forName(getClass().getPackage().getName() + "." + name);
    }

    @Before
    public void bindCache() {
        // Resetting the static playlist makes start() load or expand it again instead of reusing
        // one from an earlier test.
        PlaylistManager.setCurrentPlaylist(null);
        cache = services.bindableCache();
    }

    @After
    public void tearDown() {
        // screen is null only if start() was never reached.
        if (screen != null) screen.destroy();
        cache.destroy();
        services.destroy();
    }

    /** Starts the screen and waits until its grid shows the playlist's tracks. */
    private Audioplayer start() throws Exception {
        // setup() takes the activity through create, start, postCreate, resume and visible.
        screen = Robolectric.buildActivity(type).setup();
        Audioplayer activity = screen.get();
        RecyclerView grid = activity.findViewById(R.id.tracks);
        services.until(() -> {
            View root = activity.getWindow().getDecorView();
            // Measure and layout are repeated on each poll so the RecyclerView creates its child
            // rows as the adapter's data arrives.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            // 3 is the number of tracks both in the bundled arrays and in the three URLs passed to
            // savePlaylist.
            return grid.getChildCount() == 3 && activity.cacheService != null;
        }, "the tracks");
        return activity;
    }

    private View row(Audioplayer activity, int position) {
        // getChildAt returns the child at that index on screen. It matches the adapter position
        // only while the grid is unscrolled and all three rows fit.
        return ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(position);
    }

    private String downloadText(Audioplayer activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.download)).getText().toString();
    }

    private void savePlaylist(String... urls) throws Exception {
        Playlist playlist = new Playlist(Audioplayer.PLAYLIST_FILE, "Test");
        // The title is the last path segment, for example base + "/tone.wav" gives "tone.wav". The
        // third argument is empty and the fourth is "file".
        for (String url : urls) playlist.tracks.add(new AudioItem(url.substring(url.lastIndexOf('/') + 1), url, "", "file"));
        // Written under PLAYLIST_FILE so that start() loads this playlist instead of the bundled
        // one.
        new Playlist.PlaylistLoader(playlist).save(app, Audioplayer.PLAYLIST_FILE);
    }

    @Test
    public void showsTheBundledPlaylistExpandedThenLoaded() throws Exception {
        Audioplayer activity = start();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) row(activity, i).findViewById(R.id.title)).getText().toString());
        }
        // Waits for SAVED before destroying the activity, so the second start finds the saved file
        // and reports FRESH.
        services.until(() -> PlaylistManager.readStatus(app) == PlaylistStatus.SAVED, "the saved playlist");
        screen.destroy();

        PlaylistManager.setCurrentPlaylist(null);
        activity = start();
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
        assertEquals(titles[1], ((TextView) row(activity, 1).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysItAndShowsItsInfo() throws Exception {
        String[] urls = app.getResources().getStringArray(R.array.playlist_files);
        String url = urls[0];
        // The shadow retriever returns these tags only for this exact URL.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ballade");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Pianist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Piano Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Classical");
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay. The shadow player
        // needs it to prepare this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[2]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audioplayer activity = start();
        row(activity, 0).performClick();
        services.until(() -> activity.showingTrackInfo, "track info");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ballade", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        for (String tag : new String[] {"The Pianist", "Piano Album"}) assertTrue(message, message.contains(tag));
        // Every screen except Audioplayer_1600407774_1d21054878 must show the genre in the
        // message.
        assertTrue(message.contains("Classical") || type == Audioplayer_1600407774_1d21054878.class);
        services.until(() -> shadowOf(activity.player).getState() == ShadowMediaPlayer.State.STARTED, "playback");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop).getVisibility());

        dialog.dismiss();
        row(activity, 2).performClick();
        services.until(() -> activity.showingTrackInfo, "the second track's info");
        String second = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        // Depending on the screen, the second track's message shows its URL or the text "A live
        // piano stream".
        assertTrue(second, second.contains(urls[2]) || second.contains("A live piano stream"));
    }

    @Test
    public void aStreamShowsNoTagsAndAFailedReadTimesOut() throws Exception {
        String[] urls = app.getResources().getStringArray(R.array.playlist_files);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[2]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The retriever throws for track 1, so reading its tags fails and no info arrives.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(urls[1]), new IllegalArgumentException("no tags"));
        Audioplayer activity = start();

        row(activity, 2).performClick();
        services.until(() -> activity.showingTrackInfo, "the no-info dialog");
        // The stream row gets an empty artist, whichever of the URL or the description the screen
        // fills.
        assertTrue(urls[2].equals(activity.infoUrl) || "A live piano stream".equals(activity.infoDescription));
        assertEquals("", activity.infoArtist);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        row(activity, 1).performClick();
        // The sleep gives the failing read time to run off the main thread. idleFor then moves the
        // main looper's clock past TRACK_INFO_TIMEOUT_MILLIS, so the timeout shows its toast and
        // no info dialog opens.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer.TRACK_INFO_TIMEOUT_MILLIS));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void downloadsATrackAndShowsAFailedDownload() throws Exception {
        // Reuses the server from AudioCacheServiceTest: tone.wav succeeds, while missing.mp3 and
        // page fail.
        HttpServer server = AudioCacheServiceTest.serve();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            savePlaylist(base + "/tone.wav", base + "/missing.mp3", base + "/page");
            Audioplayer activity = start();
            row(activity, 0).findViewById(R.id.download).performClick();
            services.until(() -> activity.cacheService.isFileCached(base + "/tone.wav")
                    && !row(activity, 0).findViewById(R.id.download).isEnabled(), "the download");

            row(activity, 1).findViewById(R.id.download).performClick();
            services.until(() -> app.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()), "the failure toast");
            // After a failed download the button is enabled again.
            assertTrue(row(activity, 1).findViewById(R.id.download).isEnabled());

            // A restart as a new process, whose pending starts die with the old one. The saved cache
            // map loads only after the playlist has shown: an empty map stands in until then.
            screen.destroy();
            cache.destroy();
            // Each getNextStartedService call takes one queued start off the list, so the loop
            // ends once none are left.
            while (shadowOf(app).getNextStartedService() != null) { }
            AudioCacheService.registerCacheMap(Audioplayer.CACHE_FILE, new AudioCacheMap(AudioCacheService.getCacheCapacity(), null));
            PlaylistManager.setCurrentPlaylist(null);
            cache = services.bindableCache();
            Audioplayer restarted = start();
            assertEquals(app.getString(R.string.download), downloadText(restarted, 0));
            // Loading the saved map sends LOADED, and the row redraws as downloaded.
            cache.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE)).startCommand(0, 1);
            services.until(() -> app.getString(R.string.downloaded).equals(downloadText(restarted, 0)), "the row redrawn on LOADED");
        } finally {
            server.stop(0);
        }
    }
}
