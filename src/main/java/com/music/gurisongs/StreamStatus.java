package com.music.gurisongs;

/** A live stream's status, as its SHOUTcast server gives it on /7.html. */
public class StreamStatus {

    private static final StreamStatus EMPTY = new StreamStatus();

    public int currentListeners;
    /** 1 when the stream is online. */
    public int onlineStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one status that stands for none. */
    static StreamStatus empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The status in a 7.html page: "current,status,peak,max,unique,bitrate,song title" in its
     * body; null when the page has fewer fields or a figure is not a number.
     */
    static StreamStatus parse(String html) {
        String body = html.replaceAll("(?is)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamStatus status = new StreamStatus();
        try {
            status.currentListeners = Integer.parseInt(fields[0].trim());
            status.onlineStatus = Integer.parseInt(fields[1].trim());
            status.peakListeners = Integer.parseInt(fields[2].trim());
            status.maxListeners = Integer.parseInt(fields[3].trim());
            status.uniqueListeners = Integer.parseInt(fields[4].trim());
            status.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        status.songTitle = fields[6].trim();
        return status;
    }
}
