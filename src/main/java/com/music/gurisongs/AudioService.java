package com.music.gurisongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: asset tracks through the playlist's folder, remote
 * and live ones by their url. Activities bind to it and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.music.gurisongs.audio.action.";
    private static final String BROADCAST = "com.music.gurisongs.broadcast.";
    private static final String EXTRA = "com.music.gurisongs.extra.";
    /** The download cache file that the activities share. */
    static final String SHARED_CACHE = "audio_cache.dat";
    /** How often a failing track is tried again before ERROR is broadcast. */
    static final int MAX_RETRIES = 2;

    /** The running instance, for the playlist manager's static calls. */
    private static AudioService instance;

    /** Tries of the current track so far; callers reset it when they hand over a playlist. */
    int retryCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    private boolean startPaused;
    /** A PLAY request waiting for its playlist to be loaded: the playlist's id and the track. */
    private String pendingPlaylistId;
    private int pendingTrack = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist is named: have it loaded and play once it arrives.
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL) != -1) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous() != -1) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** Hands a loaded playlist to the PLAY request that waits for it. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.retryCount = 0;
                    service.play(service.pendingTrack);
                }
            }
        });
    }

    /** As onPlaylistLoaded, for a playlist that has just been expanded. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** Plays the track at index; a negative index plays the current track, or the first. */
    private void play(int index) {
        if (playlist == null || playlist.getCount() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (state == PlaybackState.Paused && player != null && playlist.getItem(index) == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, item);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** The shared download cache, where a track's file and stored position are; null until loaded. */
    private static AudioCacheMap sharedCache() {
        return AudioCacheService.getCache(SHARED_CACHE);
    }

    /** An asset through the playlist's folder, a downloaded file from the cache, else the url. */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        streaming = false;
        AudioCacheMap cache = sharedCache();
        if (cache != null && cache.isCached(item.uri) && new File(cache.getItemPath(item.uri)).exists()) {
            mediaPlayer.setDataSource(cache.getItemPath(item.uri));
        } else if (item.isAsset()) {
            String folder = playlist.folder;
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else {
            streaming = item.isRemote();
            mediaPlayer.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        retryCount = 0;
        AudioCacheMap cache = sharedCache();
        int position = cache != null && cache.hasItem(currentItem.uri) ? cache.getItem(currentItem.uri).position : 0;
        if (position > 0 && position < player.getDuration()) {
            player.seekTo(position);
        }
        if (startPaused) {
            setState(PlaybackState.Paused);
        } else {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At a track's end, advances by the repeat and shuffle modes, or stops at the list's end. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        retryCount = 0;
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC) != -1) {
            storePosition(0);
            play(playlist.getCurrentIndex());
        } else {
            // stop() stores the player's end position while the state is still Playing.
            stop();
            storePosition(0);
        }
    }

    /** Tries the track again while retryCount allows, then broadcasts ERROR and stops. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer != player) {
            return true;
        }
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            play(playlist.getCurrentIndex());
        } else {
            AudioItem item = currentItem;
            stop();
            broadcastError(getString(R.string.unable_to_play,
                    item != null && item.title != null ? item.title : ""));
        }
        return true;
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            storePosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (isPlaying() || isPaused()) {
            storePosition(player.getCurrentPosition());
        }
        releasePlayer();
        streaming = false;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /** Keeps where the current track is, for its next start. */
    private void storePosition(int ms) {
        AudioCacheMap cache = sharedCache();
        if (cache != null && currentItem != null) {
            cache.setItemPosition(currentItem.uri, ms);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setStartPaused(boolean startPaused) {
        this.startPaused = startPaused;
    }

    PlaybackState getState() {
        return state;
    }

    boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while playing a track by its url rather than from a file here. */
    boolean isStreaming() {
        return streaming && isActive();
    }

    String getNowPlayingText() {
        return isActive() ? nowPlayingText : "";
    }

    AudioItem getCurrentItem() {
        return isActive() ? currentItem : null;
    }

    /** The position in ms, -1 when unknown. */
    int getCurrentPosition() {
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 when unknown. */
    int getDuration() {
        return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    void seekTo(int ms) {
        if (player != null && (isPlaying() || isPaused())) {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }

    String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
