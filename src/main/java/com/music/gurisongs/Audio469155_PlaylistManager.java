/*
 * Runs playlist load, expand, save and cancel requests on IntentService's worker thread, one
 * intent at a time, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static getStatus and is... checks can read it from any component
 * without the service instance. The playlist that is loaded or expanded is kept in a static field
 * that EXPAND and SAVE then work on, so one must be loaded or set before those run. A CANCEL
 * intent acts in onStartCommand on the main thread by flagging the loader and builder, and the
 * worker checks those flags after each step.
 */
package com.music.gurisongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469155_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, and every broadcast goes through it, so the broadcasts stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel running work; loader also holds the storage used for
     * saving.
     */
    private volatile Playlist.Storage loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL and never cleared, so every later LOAD or EXPAND handled by the same
     * service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance; EXPAND and SAVE read it, while LOAD, EXPAND and
     * setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    public Audio469155_PlaylistManager() {
        super("Audio469155_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check; a LOAD intent
     * without that extra gets one day instead.
     */
    static Intent createLoadIntent(Context ctx, String filePath) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio469155_PlaylistManager.class);
        intent.putExtra("com.music.gurisongs.PlaylistManager.extra.FILENAME", filePath);
        intent.putExtra("com.music.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the storage finished without being cancelled or FAILED and its
     * timestamp is recent enough; only then is the status set to FRESH and the playlist handed to
     * AudioService.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMs) {
        loader = new Playlist.Storage();
        if (loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filePath);
                if (!loader.isCancelled() && (loader.state != Playlist.Storage.State.FAILED)) {
                    long age = now - loader.timestamp;

                    // A max age of 0 or less skips this check. Example: with the one-day default
                    // of 86,400,000 ms and a file timestamp 25 hours old, age is 90,000,000 ms, so
                    // the result is STALE; a timestamp in the future gives a negative age and is
                    // STALE too.
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // No status is set here; onHandleIntent reports a cancel on its own, while a
                // FAILED load leaves the status at LOADING.
                return null;
            }

            catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only reached from a catch, so errorStatus is NOT_FOUND or ERROR_LOADING here.
            setStatus(errorStatus);
        }
        return null;
    }

    /**
     * Reads the persisted value, so it reflects the last step stored by any service instance; with
     * nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(
                "com.music.gurisongs.Audio469155.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.music.gurisongs.Audio469155.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty path, or an IOException ends in ERROR_SAVING and an error
     * broadcast; only a completed save broadcasts PLAYLIST_SAVED with the path.
     */
    private void savePlaylist(Playlist currentPlaylist, String filePath) {

        if (currentPlaylist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Storage(currentPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filePath);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filePath);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * Keeps the field and the stored copy in step; broadcastError and the not-loaded broadcast
     * read the field, and the static checks read the stored copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.gurisongs.PlaylistManager.extra.FILENAME", filePath);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {

        SharedPreferences settings = getSharedPreferences("com.music.gurisongs.Audio469155.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current status field, so the failure status must be set
     * before calling this; each id extra is left out when null.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.music.gurisongs.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null) {
            broadcastIntent.putExtra("com.music.gurisongs.PlaylistManager.extra.FILENAME", filePath);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.music.gurisongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // The SAVING check keeps a save in progress from being marked cancelled, since loader also
        // holds the save storage; only PENDING or RUNNING work is flagged.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.state == Playlist.Storage.State.PENDING
                || loader.state == Playlist.Storage.State.RUNNING)
                ) {
            loader.state = Playlist.Storage.State.CANCELLED;
        }

        if (expander != null
                && (expander.state == Playlist.PlaylistBuilder.BuilderSource.PENDING
                || expander.state == Playlist.PlaylistBuilder.BuilderSource.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {

                // Set before the path is checked, so isLoadingOrExpanding is true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);

                String filePath = intent.getStringExtra("com.music.gurisongs.PlaylistManager.extra.FILENAME");
                // Without this extra the age limit is one day; createLoadIntent passes 0 to
                // disable it.
                long maxAge = intent.getLongExtra("com.music.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filePath, maxAge);
                // A cancel overrides any result, so even a playlist that did load is dropped and
                // CANCELLED_LOADING is reported.
                if (cancelled
                        || (loader != null && loader.isCancelled()
                        || (expander != null && expander.isCancelled()))) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.music.gurisongs.PlaylistManager.extra.FILENAME", filePath);
                        broadcastIntent.putExtra("com.music.gurisongs.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id
                        );
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
                // The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING after a FAILED load.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.music.gurisongs.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.music.gurisongs.PlaylistManager.extra.FILENAME", filePath);
                broadcaster.sendBroadcast(broadcastIntent);

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the current playlist, so a LOAD or setCurrentPlaylist must have
                // supplied one, or this ends in ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String CurPlaylistId = playlist.id;
                // Each of the four array resource ids defaults to 0 when the extra is absent and
                // is passed to getStringArray as given.
                final int FilesResId = intent.getIntExtra(
                        "com.music.gurisongs.PlaylistManager.extra.FILES_RES_ID", 0);
                final int TitlesResId = intent.getIntExtra(
                        "com.music.gurisongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int DescriptionsResId = intent.getIntExtra(
                        "com.music.gurisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int TrackTypesResId = intent.getIntExtra(
                        "com.music.gurisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filePath = intent.getStringExtra("com.music.gurisongs.PlaylistManager.extra.FILENAME");
                // A save follows only when the flag is set and the path is not the empty string.
                boolean saveAfterExpanding = (
                        !"".equals(filePath) &&
                                intent.getBooleanExtra("com.music.gurisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                );

                Playlist expanded = null;

                // Checked before any work starts; a cancel that arrives during the build is caught
                // by the expander check below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, CurPlaylistId);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] rawFileUris = resources.getStringArray(FilesResId);
                            String[] rawTitles = resources.getStringArray(TitlesResId);
                            String[] rawDescriptions = resources.getStringArray(DescriptionsResId);
                            String[] rawTrackTypes = resources.getStringArray(TrackTypesResId);

                            // The builder also takes the current playlist's id and name, so these
                            // four fields carry over to the expanded playlist.
                            expander.metadata = playlist.metadata;
                            expander.settings = playlist.settings;
                            expander.extras = playlist.extras;
                            expander.attributes = playlist.attributes;

                            expanded = expander.addTracks(
                                    rawFileUris,
                                    rawTitles,
                                    rawDescriptions,
                                    rawTrackTypes)
                                    .build();
                        }
                    }
                }

                // onStartCommand may call expander.cancel() on the main thread while build runs,
                // and any result is then discarded.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, CurPlaylistId);
                    return;
                }

                if (expanded != null) {
                    // AudioService is told first, then currentPlaylist is replaced and the
                    // broadcast is sent, and only after that the optional save runs.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.music.gurisongs.PlaylistManager.extra.PLAYLIST_ID",
                                expanded.id
                        );
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        // Writes the expanded playlist, not the one read at the start, and moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filePath);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, CurPlaylistId);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                // Set again inside savePlaylist; with no current playlist the save fails with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.music.gurisongs.PlaylistManager.extra.FILENAME"));

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

                // Cancellation is handled in onStartCommand.

            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a LOAD
     * or EXPAND is still running on the worker thread; the CANCEL intent is still queued and then
     * ignored by onHandleIntent, and stopSelf leads to onDestroy, which flags the work again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if ((Audio469155_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Storage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
