/*
 * A playlist holds its items and a current index. next and previous move through play positions,
 * which map to track indexes through shuffleOrder only while shuffling is valid. PlaylistBuilder
 * assembles items from parallel string arrays and can expand playlist-type entries by fetching and
 * parsing .m3u files, under a cancellable state. Storage turns a Playlist into JSON, writes it to
 * a private file with a savedAt stamp and reads it back. The Playlist(Storage, Context)
 * constructor then rebuilds from that JSON, so Storage.load has to run first.
 */
package com.music.gurisongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The tracks of a player screen, with the current track and the shuffle and repeat modes. */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum PlaylistTrigger { AUTOMATIC }

    String id;
    String name;
    String source;
    /** The asset folder of the playlist's asset tracks. */
    String folder;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Track indexes in play order; it only takes effect while shuffleMode is SHUFFLE and its size
     * equals the item count.
     */
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long createdAt;
    long expandedAt;
    JSONObject metadata, settings, extras, attributes;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that storage has loaded. */
    Playlist(Storage storage, Context context) throws IOException {
        try {
            // storage.json must already hold the playlist, set by Storage.load.
            JSONObject json = storage.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            source = json.optString("source", null);
            folder = json.optString("folder", null);
            // Both modes are required: a missing key throws JSONException and an unknown name
            // throws IllegalArgumentException, and both become the IOException below.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            createdAt = json.optLong("createdAt");
            expandedAt = json.optLong("expandedAt");
            metadata = json.optJSONObject("metadata");
            settings = json.optJSONObject("settings");
            extras = json.optJSONObject("extras");
            attributes = json.optJSONObject("attributes");
            JSONArray list = json.getJSONArray("items");
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                // The type is required, while uri, title and description read back as null when
                // absent.
                AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                item.album = o.optString("album", null);
                item.artist = o.optString("artist", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            // The stored index is not checked against the item count; getCurrentItem gives null
            // when it is out of range.
            setCurrentIndex(json.optInt("currentIndex", -1));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable playlist", e);
        }
    }

    /** Same playlist: same id. */
    boolean matches(Playlist other) {
        // Two playlists with null ids match each other.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    int getCount() {
        return items != null ? items.size() : 0;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < getCount();
    }

    boolean isCurrentTrack(int index) {
        // The index >= 0 test keeps -1 from matching "no current track".
        return index >= 0 && index == currentIndex;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track, in the shuffle order when shuffling, and returns its index. A
     * MANUAL advance always moves, wrapping at the end. An AUTOMATIC one stays on the track for
     * ONE_TRACK, wraps at the end only for ALL_TRACKS and otherwise returns -1 there, leaving the
     * current track as it is.
     */
    int next(AdvanceType advanceType) {
        int count = getCount();
        if (count == 0) {
            return -1;
        }
        // Repeat-one only holds the track on an automatic advance with a valid current track; a
        // manual next still moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // positionOf gives -1 with no current track, so next starts at position 0. With 3
        // sequential tracks and current 2, position is 3, so an automatic advance without
        // ALL_TRACKS returns -1 while a manual one wraps to 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        // The play position is mapped back to a track index before it is stored.
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Moves to the previous track, in the shuffle order when shuffling, wrapping at the start. */
    int previous() {
        int count = getCount();
        if (count == 0) {
            return -1;
        }
        // With count 4 and current index 0, position is -1 and wraps to 3. With no current track,
        // -1 - 1 = -2 also wraps to the last position.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? count - 1 : position);
        return currentIndex;
    }

    /** A new random play order. */
    void shuffle() {
        // Builds 0..count-1 and permutes it, replacing any earlier order; currentIndex is left
        // unchanged.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    private boolean isShuffling() {
        // The size test makes an order left over from a different item count fall back to
        // sequential play instead of mapping to wrong indexes.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null
                && shuffleOrder.size() == getCount();
    }

    /** The play position of a track index; -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // indexOf scans the whole order, so each call is linear in the track count.
        return isShuffling() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    /** True when the activity's track types name an entry that expands. */
    static boolean isExpandable(Context context) {
        // True as soon as one type name maps to PLAYLIST.
        for (String type : context.getResources().getStringArray(R.array.Audio469155_track_types)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Checks the playlists in use; nothing here needs checking. */
    static void validate() {
    }

    /** Builds a playlist from the track arrays, expanding remote playlist files on request. */
    public static class PlaylistBuilder {

        public enum PlaylistBuilderSource { RESOURCE_ARRAYS }

        public enum BuilderSource { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /** The playlist's id and asset folder. */
        String path;
        String name;
        PlaylistBuilderSource source;
        PlaylistTrigger trigger;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String activityClassName;
        JSONObject metadata, settings, extras, attributes;
        /**
         * Volatile so that a cancel() made on another thread is seen by the loops in addTracks and
         * build.
         */
        volatile BuilderSource state = BuilderSource.PENDING;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Set once addTracks's loop ends without a fetch failure, so that build can stamp
         * expandedAt.
         */
        private boolean expanded;

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String name) {
            this.path = id;
            this.name = name;
        }

        /** Takes the entries as they are. */
        PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any earlier items, while addTracks appends.
            items.clear();
            // files decides the count; missing titles, descriptions or types are read as ""
            // through at.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.Type.fromName(at(types, i))));
            }
            return this;
        }

        /**
         * Takes the entries, replacing each of the playlist type by the tracks of the .m3u file it
         * names, which is fetched. A failed fetch fails the build.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a build already cancelled stays cancelled.
            if (state == BuilderSource.PENDING) {
                state = BuilderSource.RUNNING;
            }
            // Cancel is checked before each entry; a fetch already under way runs to its end.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromName(at(types, i));
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    continue;
                }
                try {
                    // Each expanded track gets the entry's description, but its title comes from
                    // the .m3u file.
                    items.addAll(parseM3u(files[i], fetch(files[i]), at(descriptions, i)));
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure after a cancel leaves CANCELLED in place, so build still treats
                    // the build as cancelled.
                    if (!isCancelled()) {
                        state = BuilderSource.FAILED;
                    }
                    // Items added before the failure stay in the list, but build returns null.
                    return this;
                }
            }
            expanded = true;
            return this;
        }

        /** The playlist, or null when the build was cancelled or failed. */
        Playlist build() {
            if (isCancelled() || state == BuilderSource.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            // Without a name, the activity class name is used.
            playlist.name = name != null ? name : activityClassName;
            // path serves as both the id and the asset folder.
            playlist.folder = path;
            playlist.source = source != null ? source.name() : null;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.metadata = metadata;
            playlist.settings = settings;
            playlist.extras = extras;
            playlist.attributes = attributes;
            // A copy, so later setTracks or addTracks calls on the builder do not change this
            // playlist.
            playlist.items = new ArrayList<>(items);
            playlist.createdAt = System.currentTimeMillis();
            if (expanded) {
                playlist.expandedAt = playlist.createdAt;
            }
            // The shuffle order is drawn fresh for each build; the current index stays at -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            state = BuilderSource.DONE;
            return playlist;
        }

        void cancel() {
            state = BuilderSource.CANCELLED;
        }

        boolean isCancelled() {
            return state == BuilderSource.CANCELLED;
        }

        private static String at(String[] values, int i) {
            // Gives "" when the array is null or shorter than files.
            return values != null && i < values.length ? values[i] : "";
        }

        private static String fetch(String uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Only a 200 response is accepted; redirects or other codes throw.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }

        /**
         * One remote file track per entry of an .m3u file, titled by its #EXTINF line or else by
         * its file name; relative entries are taken from the file's own location.
         */
        static List<AudioItem> parseM3u(String m3uUri, String text, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            String title = null;
            // Splits on LF or CRLF.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // The title is the text after the first comma, so "#EXTINF:123,Artist - Song"
                    // gives "Artist - Song", held for the next entry line.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Relative entries resolve against the .m3u URI, so "b.mp3" in
                    // ".../lists/a.m3u" becomes ".../lists/b.mp3". A malformed entry throws
                    // MalformedURLException, which fails the build.
                    String uri = new URL(new URL(m3uUri), line).toString();
                    if (title == null || title.length() == 0) {
                        // Without an #EXTINF title, the last path segment of the URI is used.
                        title = uri.substring(uri.lastIndexOf('/') + 1);
                    }
                    tracks.add(new AudioItem(uri, title, description, AudioItem.Type.FILE));
                    // Reset so that a title applies only to the entry right after it.
                    title = null;
                }
            }
            return tracks;
        }
    }

    /** A playlist saved as JSON in the app's private files, with its save time. */
    static class Storage {

        enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        volatile State state = State.PENDING;
        /** When the playlist was saved. */
        long timestamp;
        /**
         * Filled by the Storage(Playlist) constructor or by load.
         */
        JSONObject json;

        Storage() {
        }

        Storage(Playlist playlist) {
            try {
                JSONArray list = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // putOpt omits null album, artist and year, and the reader's optString then
                    // gives null for them.
                    list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .putOpt("album", item.album).putOpt("artist", item.artist)
                            .putOpt("year", item.year));
                }
                // putOpt leaves out null id, name, source, folder and JSON objects, so they read
                // back as null.
                json = new JSONObject().putOpt("id", playlist.id).putOpt("name", playlist.name)
                        .putOpt("source", playlist.source).putOpt("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("createdAt", playlist.createdAt).put("expandedAt", playlist.expandedAt)
                        .put("currentIndex", playlist.getCurrentIndex())
                        .putOpt("metadata", playlist.metadata).putOpt("settings", playlist.settings)
                        .putOpt("extras", playlist.extras).putOpt("attributes", playlist.attributes)
                        .put("items", list)
                        .putOpt("shuffleOrder", playlist.shuffleOrder != null
                                ? new JSONArray(playlist.shuffleOrder) : null);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Reads the file; FileNotFoundException when it is absent, IOException when it cannot be
         * read as a playlist.
         */
        void load(Context context, String file) throws IOException {
            // A storage cancelled before loading returns with json still null.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(file), StandardCharsets.UTF_8))) {
                // Reading stops early on cancel; the check after the loop then returns without
                // parsing, and the state stays CANCELLED.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    text.append(line).append('\n');
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                // savedAt is required, so JSON without it fails with FAILED and an IOException.
                timestamp = json.getLong("savedAt");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + file, e);
            }
        }

        /** Writes the playlist with the time of saving. */
        void save(Context context, String file) throws IOException {
            // json must already be set, from Storage(Playlist) or an earlier load.
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                // savedAt goes into the JSON itself, so load can read it back as timestamp.
                json.put("savedAt", timestamp);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            state = State.DONE;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
