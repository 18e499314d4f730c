/*
 * Shows the playlist's tracks in a two-column grid and marks the cached ones once bound to
 * AudioCacheService. onCreate binds the service, registers local receivers for playlist and
 * cache-loaded broadcasts, and asks PlaylistManager to load the saved playlist; a not-loaded
 * answer makes it expand the bundled string arrays instead. Tapping a row runs selectTrack, which
 * shows a progress dialog, arms a timeout and reads tags on a worker thread. The callback objects
 * from the four factory methods then fill the info fields, call play and show the info dialog. A
 * download button starts an ItemRequest whose callback ends in displayFailedDownload.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks in a grid, plays a tapped track and shows its
 * tags (dialog 3 while they are read, dialog 2 with them), and downloads a track into the cache.
 * Subclasses only choose the callback classes that report back to them.
 */
public class Audioplayer extends Activity {
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";
    /**
     * After 10 000 ms without cancellation, the timeout runnable closes the progress dialog.
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Set by a download callback's onError and cleared by displayFailedDownload once it is shown.
     */
    String errorMessage;
    /**
     * The info fields are filled by the track-info callbacks before showDialog(2); trackInfoText
     * joins the non-empty ones.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    String infoDescription;
    /**
     * Set by the callbacks when dialog 2 is shown and cleared by its dismiss listener.
     */
    boolean showingTrackInfo;

    /**
     * Null until the service connects and again after it disconnects; every use checks for null
     * and falls back to the URL or skips the action.
     */
    AudioCacheService cacheService;
    final List<AudioItem> tracks = new ArrayList<>();
    private AudioItem currentItem;
    MediaPlayer player;
    private Runnable trackInfoTimeout;
    /**
     * Created during activity construction on the main thread, so posted runnables, including the
     * timeout, run there.
     */
    private final Handler handler = new Handler();
    private Button stopButton;
    private RecyclerView.Adapter<TrackHolder> adapter;

    /**
     * Both loaded and expanded broadcasts redisplay PlaylistManager's current playlist.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /** A cache map that loads after the playlist has shown changes which rows are downloaded. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Points the service at CACHE_FILE as soon as it is bound.
            cacheService.setCurrentFile(CACHE_FILE);
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        stopButton = findViewById(R.id.stop);
        stopButton.setOnClickListener(view -> stopPlayback());
        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new TrackAdapter();
        grid.setAdapter(adapter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        // A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        IntentFilter cacheFilter = new IntentFilter(AudioCacheService.ACTION_LOADED);
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(cacheReceiver, cacheFilter);
        // The load starts last, so both receivers are registered before any result can be
        // broadcast.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        stopPlayback();
        // Removes a pending timeout so its toast cannot run after the activity is gone.
        cancelTrackInfoTimeout();
        super.onDestroy();
    }

    /** No saved playlist: expand the bundled one from the string arrays and save it. */
    private void expandPlaylist() {
        // A new Playlist under PLAYLIST_FILE, titled with the app name, becomes current before the
        // expand request; EXTRA_SAVE_AFTER_EXPANDING asks for the result to be saved under the
        // same name.
        PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
        startService(new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist(Playlist playlist) {
        // Replaces the list's contents; a null playlist leaves the grid empty.
        tracks.clear();
        if (playlist != null) tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
    }

    /**
     * The four factory methods let a subclass supply its own callback classes; the base versions
     * return the Audioplayer_ classes.
     */
    ItemRequest.ItemCallback createDownloadCallback(AudioItem item) {
        return new Audioplayer_DownloadCallback(this, item);
    }

    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_TrackInfoCallback(this, item);
    }

    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_NoTrackInfoRunnable(this, item);
    }

    Runnable createTrackInfoTimeoutRunnable() {
        return new Audioplayer_TrackInfoTimeoutRunnable(this);
    }

    /**
     * Shows dialog 3 and reads the track's tags off the main thread; a stream has none. Without
     * an answer in time, the timeout runnable reports it.
     */
    void selectTrack(AudioItem item) {
        // play() later plays this item, whichever callback calls it.
        currentItem = item;
        showDialog(3);
        // Clears a previous selection's timeout before arming a new one, so only one can be
        // pending.
        cancelTrackInfoTimeout();
        trackInfoTimeout = createTrackInfoTimeoutRunnable();
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // A "stream" track is not read for tags; the no-info runnable is posted to the main thread
        // and runs after this call returns.
        if ("stream".equals(item.trackType)) {
            handler.post(createNoTrackInfoRunnable(item));
            return;
        }
        final TrackInfoCallback callback = createTrackInfoCallback(item);
        // The source is resolved on the main thread before the worker starts, since it reads
        // cacheService.
        final String source = sourceOf(item);
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // http sources use the overload that takes request headers (none here); anything
                // else is treated as a local file path.
                if (source.startsWith("http")) retriever.setDataSource(source, new HashMap<String, String>());
                else retriever.setDataSource(source);
                TrackInfo info = new TrackInfo();
                info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                // The result is posted to the main thread because the callback updates the UI.
                // Nothing is posted on failure, so only the timeout reports it.
                handler.post(() -> callback.onTrackInfo(info));
            } catch (RuntimeException e) {
                // No tags to be had: the timeout runnable tells the user.
            } finally {
                try {
                    // The retriever is released on both success and failure.
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    /** The cached file when the cache holds the track, else its URL. */
    private String sourceOf(AudioItem item) {
        // A cached URL resolves to its local file path; with no bound service or no cached file,
        // the URL itself is used.
        return cacheService != null && cacheService.isFileCached(item.url) ? cacheService.getFilePath(item.url) : item.url;
    }

    void cancelTrackInfoTimeout() {
        if (trackInfoTimeout != null) handler.removeCallbacks(trackInfoTimeout);
        trackInfoTimeout = null;
    }

    /** Plays the selected track. */
    void play() {
        // Any earlier player is released first, so only one plays at a time.
        if (player != null) player.release();
        if (currentItem == null) return;
        player = new MediaPlayer();
        try {
            player.setDataSource(sourceOf(currentItem));
            // Playback starts in the prepared callback, because prepareAsync returns before the
            // player is ready.
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void stopPlayback() {
        if (player != null) player.release();
        // Cleared after release, so later calls do not touch a released player.
        player = null;
        stopButton.setVisibility(View.GONE);
    }

    /** Shows the stop control, which stops playback. */
    void configureCancelButton() {
        stopButton.setVisibility(View.VISIBLE);
    }

    void download(AudioItem item) {
        // Does nothing until the cache service is bound.
        if (cacheService != null) new ItemRequest(cacheService, item, createDownloadCallback(item)).start();
    }

    /** A failed download shows its message; a successful one marks its row. */
    void displayFailedDownload(AudioItem item, ItemResult result) {
        if (result.success) {
            adapter.notifyItemChanged(tracks.indexOf(item));
        } else {
            Toast.makeText(this, errorMessage != null ? errorMessage : getString(R.string.download_failed), Toast.LENGTH_LONG).show();
        }
        // Cleared so that a later failure without its own message falls back to the default text.
        errorMessage = null;
    }

    /** The info fields that are set, a line each. */
    private String trackInfoText() {
        // The title is left out because it is the dialog's title. Example: artist "A", a null
        // album and url "u" give "A\nu".
        StringBuilder text = new StringBuilder();
        for (String line : new String[] {infoArtist, infoAlbum, infoGenre, infoComment, infoDescription, infoUrl}) {
            if (line != null && !line.isEmpty()) text.append(line).append('\n');
        }
        // trim drops the trailing newline.
        return text.toString().trim();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is built with the info current at creation time; removing it on dismiss makes
        // the next showDialog(2) rebuild it with fresh info.
        if (id == 2) {
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(shown -> {
                showingTrackInfo = false;
                removeDialog(2);
            });
            return dialog;
        }
        if (id == 3) {
            // Dialog 3 stays up while tags are read; the callbacks and the timeout remove it.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final Button download;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            download = view.findViewById(R.id.download);
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track, parent, false));
        }

        /**
         * Cache state is read on each bind, so notifyDataSetChanged after the cache loads updates
         * the labels. Listeners are reset on each bind because holders are reused for other rows.
         */
        @Override public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            boolean cached = cacheService != null && cacheService.isFileCached(item.url);
            holder.title.setText(item.title);
            holder.download.setText(cached ? R.string.downloaded : R.string.download);
            holder.download.setEnabled(!cached);
            holder.download.setOnClickListener(view -> download(item));
            holder.itemView.setOnClickListener(view -> selectTrack(item));
        }

        @Override public int getItemCount() {
            return tracks.size();
        }
    }
}
