package com.music.gurisongs;

/** What a TrackInfoTask read of a track. */
public class TrackInfoEntry {

    public StreamStatus status;
    public String title;
    public String artist;
    public String album;
    public String year;
}
