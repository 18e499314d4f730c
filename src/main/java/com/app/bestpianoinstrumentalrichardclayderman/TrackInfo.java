package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * The tags read from a track.
 */
class TrackInfo {
    String title;
    String artist;
    String album;
    String genre;
}
