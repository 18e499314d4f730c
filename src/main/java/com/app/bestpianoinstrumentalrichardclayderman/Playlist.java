/*
 * Holds a playlist's data and the two helpers that fill one. PlaylistLoader writes the fields and
 * tracks as one UTF-8 JSON object stamped with the save time. Its load reads that object back and
 * replaces the held playlist only when every required key parses. PlaylistExpander appends one
 * AudioItem per array index, and build copies its description, author and image onto the playlist.
 * Both helpers move a volatile state from PENDING through RUNNING to an end state, and their loops
 * stop once that state is CANCELLED.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A playlist: its id, name, description, author, image and tracks. PlaylistLoader keeps it in a
 * private app file, PlaylistExpander builds it from parallel string arrays.
 */
class Playlist {
    final String id;
    final String name;
    String description;
    String author;
    String image;
    final ArrayList<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Saves a playlist to, or loads one from, a private app file as JSON with the save time.
     */
    static class PlaylistLoader {
        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The field is volatile so that a change made on another thread is seen by the isCancelled
         * checks in load.
         */
        volatile LoadState state = LoadState.PENDING;
        /** Milliseconds since the epoch at which the file was saved. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing. Unreadable content leaves the
         * loader failed.
         */
        void load(Context context, String filename) throws IOException {
            // Overwrites any earlier state, CANCELLED included, so only a cancel that arrives
            // during this call takes effect.
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                // Cancel is checked before each read. The loop ends when read returns -1 at the
                // end of the file.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load parses nothing and keeps the previous playlist.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // The id and tracks keys are required, and a missing one throws JSONException. The
                // name, description, author, image and per-track fields fall back to null.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.image = json.optString("image", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("title", null), track.optString("url", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // The timestamp is also required. The playlist field is set only after this line,
                // so any missing key leaves the earlier playlist and marks the load FAILED.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
            }
        }

        Playlist toPlaylist(Context context) {
            // Returns null until a load succeeds, if the no-argument constructor was used.
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any existing file. finish(DONE) runs before the stream closes,
            // so a failure on close still ends in FAILED and is rethrown.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // org.json drops keys whose value is null, so null fields are left out of the file
                // and load back as null through optString.
                json.put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
                        .put("author", playlist.author).put("image", playlist.image)
                        .put("timestamp", System.currentTimeMillis());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                finish(LoadState.DONE);
            } catch (JSONException | IOException e) {
                finish(LoadState.FAILED);
                // JSONException is wrapped so that callers see only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** A cancel that came in meanwhile is kept. */
        private void finish(LoadState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id and name whose tracks come from parallel arrays.
     */
    static class PlaylistExpander {
        String description;
        String author;
        String image;
        private final Playlist playlist;
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /** One track per entry; files are the tracks' URLs. Stops adding once cancelled. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoadState.RUNNING;
            // The titles, descriptions and trackTypes arrays must be at least as long as files. A
            // cancel stops the loop early: with three files and a cancel after the second, two
            // tracks stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // After a cancel the state stays CANCELLED rather than becoming DONE.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        /**
         * Returns the same instance on every call, and repeated addTracks calls keep appending to
         * it.
         */
        Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }
    }
}
