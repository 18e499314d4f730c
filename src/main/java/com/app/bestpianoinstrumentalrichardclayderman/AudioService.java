package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * Keeps the playlist that the PlaylistManagers last loaded or expanded.
 */
final class AudioService {

    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
