package com.app.bestpianoinstrumentalrichardclayderman;

/**
 * One track of a playlist: its title, the URL it plays from, a description and its track type.
 */
class AudioItem {
    final String title;
    final String url;
    final String description;
    final String trackType;

    AudioItem(String title, String url, String description, String trackType) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.trackType = trackType;
    }
}
