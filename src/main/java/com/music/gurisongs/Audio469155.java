package com.music.gurisongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.music.gurisongs.AudioService.PlaybackState;
import com.music.gurisongs.CacheItem.CacheState;
import com.music.gurisongs.Playlist.RepeatMode;
import com.music.gurisongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons, and refreshAdapter() also passes
 * it to PlaylistAdapter as the track-select listener and the context-menu listener.
 */
public class Audio469155 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title is the same string resource that onCreate() sets as the toolbar
		// title.
		return getString(com.music.gurisongs.R.string.Audio469155_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
	    return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same activity_000_classes array is searched in onCreate() to find classIndex for
		// this class.
		return getResources().getStringArray(com.music.gurisongs.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// parentChecker is static, so every instance of this activity shares one checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Saves the first fully visible row and the playlist's player state and current track before
	 * the activity leaves the foreground, so refreshAdapter() can scroll back to that row later.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();

		// Cleared here; onRetainCustomNonConfigurationInstance() sets it to true during a
		// configuration change.
		this.retainingConfig = false;
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A bgColor of -1 means the swatch has no background color, so the controls keep their current
	 * background; the text colors are still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColors) {
		// -1 is the only value treated as "no color"; any other value, including 0, is used as the
		// background.
		if (bgColor != -1) {
			this.toolbarColor = bgColor;
			LinearLayout controlsView = (LinearLayout) findViewById(com.music.gurisongs.R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		// applyThemeColors() in turn treats -1 as "read the color from the toolbar theme".
		applyThemeColors(textColors);
	}

	/**
	 * Loads the content ad only once the base activity signals that delayed ads may load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) this.findViewById(com.music.gurisongs.R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	/**
	 * Last background color from the toolbar swatch; it is applied to the music_controls
	 * container.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle(); saved with the instance state, and compared with the
	 * no_track string to decide whether a new title may replace the current one.
	 */
	private String statusText;

	/**
	 * Set by playerConnection when the service connects, and set to null in onDestroy(); most
	 * methods check it for null before using it.
	 */
	private AudioService audioService;

	/**
	 * True from the cache connection until its onServiceDisconnected(); onStop() decides whether
	 * to unbind by cacheBindRequested instead.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set before bindService() in onStart() and cleared only by onStop(), so the cache service is
	 * bound at most once per start.
	 */
	private boolean cacheBindRequested;

	/**
	 * Set when the cache service connects; many context menu actions fall back to a start-service
	 * intent when this is null.
	 */
	private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Handles local broadcasts from AudioService */
	private AudioServiceReceiver audioServiceReceiver;

    /**
     * Created first in onCreate(); onStart() and onStop() register and unregister all three
     * receivers through it.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * A new task is started on every cache service connection and cancelled in onStop().
	 */
	private Audio469155.CacheSyncTask cacheSyncTask;

    /** Dialog view for the track info. */
    private View trackInfoView;

    /** Saved scroll position in the dialog view for the track info. */
    int trackInfoScrollY;

    /** Display fields for the track info. */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;

    /** Audio item whose track info is currently being fetched. */
    AudioItem pendingItem;

    /**
     * The running track info fetch, kept so the progress dialog's cancel listener and onDestroy()
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Contains the HTML of the previous attempt that failed to retrieve the
     * track info.
     */
    volatile String lastBadHtml;

    /**
     * True if the playlist is handled by the playlist manager and can be
     * expanded, or false if it is built directly from the resources.
     */
	private boolean playlistExpandable;

	/** True if the first track should be played once the playlist is ready. */
	private boolean expandPending;

	/** True if retaining non-configuration instance when the configuration changed. */
	private boolean retainingConfig;

	/**
	 * The RecyclerView that shows the playlist rows; created in onCreate() and used by most
	 * methods without a null check.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/** Reference needed to change animation state. */
	private MenuItem refreshMenuItem;

    /**
     * True if the refresh item should start an animation onCreateOptionsMenu().
     */
	private boolean progressWhenReady;

    /**
     * True if displaying a refresh item in the action bar.
     */
	private boolean needRefresh;

	/**
     * True if the activity is displaying the track info dialog.
     */
	boolean showingTrackInfo;

    /**
     * Playlist currently being used.
     */
	private Playlist playlist;

	/**
	 * Only ever cleared on cache service disconnect in the code shown.
	 */
	private BindingHelper cacheBinding;

    /**
     * Index of this class in activity_000_classes, or -1 until onCreate() finds it; used to look
     * up the activity title for share text.
     */
    int classIndex = -1;

    // The permission type (ringtone, notification sound, alarm) in
    // setSoundWithPermission().
    private int pendingPermissionType = -1;

    // The track index in setSoundWithPermission().
    private int pendingPermissionTrack = -1;

	/**
	 * Re-read from PodcastPreferences on every onStart().
	 */
	private PlaybackType streamType = PlaybackType.STREAM;

	/**
	 * The playback views are looked up lazily and some are reset to null in onStop(), so their
	 * setters look them up again when null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** Color for the main playlist controls. */
	private int trackColor = 0xDFFFFFFF;
    /** Color for the indicators above the playlist controls. */
    private int accentColor = 0xDFFFFFFF;

	/** Pop-up message when the user presses a button */
	private Toast toast = null;

	/**
	 * True between onServiceConnected() and onServiceDisconnected() of playerConnection.
	 */
	private boolean serviceBound = false;
	/**
	 * True from a bindService() call until onStop(); together with serviceBound it keeps onStart()
	 * from binding twice.
	 */
	private boolean bindRequested = false;

	/**
	 * Each of these four flags gates both the context menu entry in onCreateContextMenuItems() and
	 * its handling in onContextItemSelected().
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	/**
	 * When true the share menu item is always shown as an action; when false it is removed from
	 * the menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Visibility to apply on the next blink; flipped after each toggle.
	 */
	private boolean blinkVisible = false;

    /** Handler for callbacks to the UI thread. */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate().
     */
    private int displayRotation = -1;

	/** Auto play track. Start after binding to service. */
	private int autoPlayTrack = -1;

	private static boolean autoAdvance = true;

	/**
	 * Static, so one checker is shared by all instances and survives activity recreation.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
     * Handles the player service connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service object from the binder, refreshes the controls, and then reconciles
        // the activity's playlist with the one already held by the service.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // audioService is checked for null again below before it is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed before any playlist is handed over, so they first show
            // the service's state as it was at connection time.
            refreshPlaybackUi();

            // Blink the current time if the service has paused this playlist.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                // A paused service is only detected here, so the blink starts at once rather than
                // waiting for the next STATE_CHANGED broadcast.
                startTimeBlink();
            }

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An idle service (no playlist, or an empty one) takes this activity's playlist
				// and a cleared retry count.
				if (serviceList == null || serviceList.getCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setStartPaused(false);
				}
				else {
					// When the playlists match, the service's object replaces the local one, so
					// both refer to one instance with one current index; a playlist that does not
					// match is left alone because another activity is playing it.
					if (playlist.matches(serviceList)) {
						// Same playlist, so use the service's copy.
						playlist = serviceList;

						audioService.retryCount = 0;
						audioService.setStartPaused(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// A track requested through the starting intent wins over expandPending; both
				// flags are cleared so the track starts only once, whether this or
				// refreshAdapter() gets there first.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					expandPending = false;
				} else if (expandPending) {
					playTrack(0);
					expandPending = false;
				}
			}

			// The shuffle and repeat icons are redrawn because the adopted playlist may carry
			// other modes.
			updateIndicators();
        }
        // Only the flag is cleared; audioService keeps its last value until onDestroy().
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

	/**
     * Handles the cache service connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Switches the cache service to the shared cache file, merges this activity's own cache
        // file into it, and then starts a CacheSyncTask to bring row states up to date.
        @Override
		public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Select the shared cache file if needed.
            final String sharedCache = "audio_cache.dat";
            // sharedCache is a constant, so this branch always runs.
            if (sharedCache.length() > 0) {
                // When a cache is loaded under another filename, its changes are stored and
                // written before switching; with no filename the switch is made with true as the
                // second argument instead.
                if (audioCacheService.cache != null) {
                    if (! sharedCache.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename != null && audioCacheService.currentFilename.length() > 0) {
                            // Save the changes to the current cache file.
                            AudioCacheService.putCache(audioCacheService.currentFilename, audioCacheService.cache);
                            audioCacheService.save(audioCacheService.currentFilename);
                            audioCacheService.selectCache(sharedCache, false);
                        }
                        else {
                            audioCacheService.selectCache(sharedCache, true);
                        }
                    }
                }
                else {
                    // No cache is loaded yet, so the shared file is selected directly.
                    audioCacheService.selectCache(sharedCache, false);
                }
            }

            // Merge the activity-specific cache.
            // The activity's own cache file is merged into the shared one and deleted. This is
            // skipped when the file was recorded as not found or is already the current file.
            final String activityCache = "Audio469155_cache.dat";
            if (activityCache.length() > 0) {
				// A file recorded as not found is skipped, so the loader is not started again for
				// a file that does not exist.
				boolean wasNotFound = AudioCacheService.wasNotFound(audioCacheService, activityCache);
				if (! wasNotFound) {
					if (! activityCache.equals(audioCacheService.currentFilename)) {
						// Process and merge cache.
						final Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
						// AudioCacheLoader is told which file to merge and, through
						// MERGE_AND_DELETE, to delete it after merging.
						intent.putExtra("com.music.gurisongs.extra.FILENAME", activityCache);
						intent.putExtra("com.music.gurisongs.extra.MERGE_AND_DELETE", true);
						audioCacheService.startService(intent);
					}
				}
            }

            // The task reads the activity's playlist and services, so it is started only after the
            // cache service object is available; onStop() cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio469155.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	cacheServiceBound = false;
        	cacheBinding = null;
        }
    };

	/** Toggles the visibility of the current time while paused. */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each run flips the time label between visible and invisible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The current value of blinkVisible is applied first and then flipped, so
                // successive runs alternate between showing and hiding the time.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Polls the service position once a second while playing and writes it to the seek bar and the
	 * current time label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				// The position is in the same unit as getDuration(), which refreshPlaybackUi()
				// sets as the seek bar maximum, so progress and maximum stay comparable.
				int currentPos = audioService.getCurrentPosition();
				// -1 means the service could not report a position, so the label falls back to
				// 0:00.
				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormatter.format(currentPos));
				}
				else {
					// Problem updating time. So just show 0:00.
					seekBar.setProgress(currentPos);
					setCurrentTime("0:00");
				}

				// The poll reposts itself only while the service is playing, so it stops by itself
				// on pause or stop; refreshPlaybackUi() starts it again.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

    /**
     * Receives the service's state, position, now-playing text and error broadcasts and applies
     * them to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

			// Do not update this activity's UI for playback changes if a
			// different playlist is using the player.
			if (! isPlayingCurrentPlaylist()) {
				// Broadcasts for a playlist started by another activity are ignored, so this
				// screen's controls are not changed.
				return;
			}

			// The service's state has changed.
			if ("com.music.gurisongs.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.music.gurisongs.extra.STATE");
				intent.getIntExtra("com.music.gurisongs.extra.PLAYER_TYPE", 0);

				PlaybackState state;
				// valueOf() throws if the state extra is missing or is not the name of a
				// PlaybackState constant.
				state = PlaybackState.valueOf(stateName);

				switch (state) {
				// The seek bar may have been cleared by onStop(), so it is looked up again before
				// being reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(com.music.gurisongs.R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");

					setPlayControls(false);

					stopTimeBlink();

					// An existing "no track" message is kept; any other title, such as a track
					// name, is blanked.
					if (statusText != null && ! statusText.equals(getString(com.music.gurisongs.R.string.no_track))) {
						setTrackTitle("");
					}

					break;
				// The pause button is shown while the track is still preparing, and the position
				// is reset to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					setPlayControls(true);

					stopTimeBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// refreshPlaybackUi() sets the seek bar maximum to the new duration and restarts
				// the once-a-second position poll.
				case Playing:
					refreshPlaybackUi();
					setPlayControls(true);

					stopTimeBlink();

					break;
				// The play button comes back and the current time starts blinking to mark the
				// pause.
				case Paused:
					setPlayControls(false);

					startTimeBlink();
					break;
				default:
					break;
				}

				// Rows are redrawn after every state change so each row's playing or paused marker
				// follows the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.music.gurisongs.broadcast.POSITION_CHANGED".equals(action)) {
				// The position in the audio has changed.
				if (seekBar != null) {
					// A missing extra moves the seek bar and the label to 0.
					int seekPosition = intent.getIntExtra("com.music.gurisongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.music.gurisongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Clear the now playing text if the player has stopped and a
				// track title is displayed.
				String nowPlayingText = intent.getStringExtra("com.music.gurisongs.extra.NOW_PLAYING_TEXT");
				// An empty or missing text is replaced by the no_track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.music.gurisongs.R.string.no_track);
                }
                else if (audioService != null) {
                    PlaybackState state = audioService.getState();
                    if (state == PlaybackState.Stopped) {
                        // While stopped, a non-empty text is replaced by an empty title unless the
                        // title already reads no_track; for example a stopped player with "Song A"
                        // on screen shows an empty title.
                        if (statusText != null && ! statusText.equals(
                                getString(com.music.gurisongs.R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
				setTrackTitle(nowPlayingText);
			}
			else if ("com.music.gurisongs.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.music.gurisongs.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.music.gurisongs.extra.ERROR_MESSAGE");

				// A null error message leaves the title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}

			}
		}
	};

    /**
     * Registered in onStart() for the two SetRingtoneService result actions; neither action
     * changes anything in the code shown.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.music.gurisongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.music.gurisongs.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

    /**
     * Applies the results of the playlist manager's load, expand and error broadcasts to this
     * activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.music.gurisongs.Audio469155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist, before it is replaced: true when the
				// service has no playlist or is playing one that matches this activity's list.
				boolean playingCurrentPlaylist = false;
				if (audioService != null) {
					// Check if another activity using the playlist.
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(
									playlist)) {
						playingCurrentPlaylist = true;
					}
				}

				// The saved modes are read before the swap and stamped onto the loaded list, so it
				// follows the activity's current modes rather than the ones it was stored with.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the loaded playlist over through a static current playlist; a
				// null list leaves the screen unchanged.
				Playlist list = Audio469155_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's copy is brought in line first, so the row redraw in
					// refreshAdapter() sees the service's current index.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateIndicators();

					// The list is written back with the modes just applied.
					savePlaylist();

					// Update the track index and player state if needed.
					if (playingCurrentPlaylist) {
						// Hands the loaded list to the service when the service was idle or
						// playing this activity's earlier list.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Update the player state because it may have changed on
					// the service.
					refreshPlaybackUi();

					// As in onServiceConnected(), a service already paused on this list would send
					// no new state broadcast, so the blink is started here.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("com.music.gurisongs.Audio469155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist for this activity.
				expandPlaylist();
			}
            else if ("com.music.gurisongs.Audio469155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded playlist, except that no save is sent here, because
				// expandPlaylist() asks the manager to save after expanding; the refresh animation
				// stops at the end.
				boolean playingCurrentPlaylist = false;
				if (audioService != null) {
					// Check if another activity using the playlist.
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(
									playlist)) {
						playingCurrentPlaylist = true;
					}
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Audio469155_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateIndicators();

	                // Update the track index and player state if needed.
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Stopped even when getCurrentPlaylist() returned null, so the spinner never stays
				// on after an expansion ends.
				stopRefreshAnimation();
			}
			else if ("com.music.gurisongs.Audio469155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
            else if ("com.music.gurisongs.Audio469155.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf() throws if the status is not a PlaylistStatus constant name; a missing
				// status is ignored.
				String status = intent.getStringExtra("com.music.gurisongs.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					// Only a failed expansion needs the refresh spinner stopped; other error
					// statuses are ignored.
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

	}

    /**
     * Returns "audio_event": "Audio" lower-cased with "_event" appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	@Override
	public void onStart() {
		super.onStart();

		// Re-read on each start, so a change made in the preferences while stopped takes effect.
		streamType = PodcastPreferences.getPlaybackType(this);

		// onStop() resets both flags, so each start binds exactly once.
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;

			// The START action and player type 0 are sent with the bind intent, so the service
			// receives them with the binding.
			Intent startIntent = new Intent("com.music.gurisongs.audio.action.START",
					null, Audio469155.this, AudioService.class);
			startIntent.putExtra("com.music.gurisongs.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache connection's onServiceConnected() then selects the cache file and starts the
		// sync task.
		if (! cacheBindRequested) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null; onStop() unregisters it and sets
		// it back to null, so registration is paired with one start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.gurisongs.broadcast.STATE_CHANGED");
			filter.addAction("com.music.gurisongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.music.gurisongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.music.gurisongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.music.gurisongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.gurisongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.music.gurisongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.music.gurisongs.Audio469155.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.music.gurisongs.Audio469155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.music.gurisongs.Audio469155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.music.gurisongs.Audio469155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.music.gurisongs.Audio469155.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// With no service bound yet, this shows the empty "no track" state until playerConnection
		// connects.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it.
		if (playlistExpandable) {
			// Skipped while the manager is saving or expanding, because it is working on the
			// current playlist at that moment.
			if (! Audio469155_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelled with interruption; a task cancelled before it finishes does not refresh the
		// rows in onPostExecute().
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding on bindRequested alone covers a bind still pending when the activity stops.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The flag is cleared here, so the next onStart() binds the cache service again.
		if (cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBindRequested = false;
		}

		// Unregistering and nulling each receiver lets the next onStart() register a fresh one.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Reset references to the UI.
		titleView = null;
		// These views are looked up again when next needed, after the activity restarts.
		seekBar = null;
		// This also clears progressWhenReady, so a restarted activity shows no spinner unless an
		// expansion restarts it.
		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// An EXPANDED status is expanded again. A SAVED one is reloaded if younger than one day.
		if (playlistExpandable) {
			// Only for manager-handled playlists; resource-built playlists need no reload after a
			// restart.
			AdHelper.refresh();

			// The manager's last status decides whether to expand again or to reload the saved
			// file with a one-day age limit.
			PlaylistStatus status = Audio469155_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancels any running track info fetch and drops the service reference; unbinding was done
		// in onStop().
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item whose details were being fetched is saved, so onCreate() can request them again
		// after recreation.
		if (pendingItem != null) {
		    outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key "LastBad7Html" must match the one read in onCreate().
        outState.putString("LastBad7Html", lastBadHtml);

        // The dialog's scroll offset is read only while it is showing; when closed, the older
        // trackInfoScrollY is not saved.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();

        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// These flags let a recreated activity keep the refresh item and restart its spinner once
		// the menu exists.
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause()
		// clears it again.
		this.retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(com.music.gurisongs.R.menu.audio_list_options_menu, menu);

    	// The share item is placed in the toolbar with its share icon.
    	if (showShareAction) {
    		MenuItem item = menu.findItem(com.music.gurisongs.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.music.gurisongs.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.music.gurisongs.R.id.share);
		}

    	// The refresh item exists only for manager-handled playlists; onCreate() sets needRefresh
    	// for those.
    	if (needRefresh) {
    		refreshMenuItem = menu.findItem(com.music.gurisongs.R.id.refresh);

    		// An expansion that began before the menu existed left progressWhenReady set, so the
    		// spinner starts now.
    		if (progressWhenReady) {
    			startRefreshAnimation();
    		}
    	}
    	else {
    		// With no refresh item, refreshMenuItem is cleared so the spinner methods do nothing.
    		refreshMenuItem = null;
    		menu.removeItem(com.music.gurisongs.R.id.refresh);
    	}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current shuffle mode: SEQUENTIAL checks "off",
		// any other mode checks "on".
		MenuItem shuffleMenuItem = menu.findItem(com.music.gurisongs.R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? com.music.gurisongs.R.id.shuffle_mode_off : com.music.gurisongs.R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleMenu.findItem(itemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(com.music.gurisongs.R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				// Defaults to "off" if the repeat mode matches no case.
				int itemId = com.music.gurisongs.R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case OFF:
						itemId = com.music.gurisongs.R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = com.music.gurisongs.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = com.music.gurisongs.R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem repeatItem = repeatMenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		switch (item.getItemId()) {
			// The scroll position is stored before expanding, so refreshAdapter() can return to
			// the same row when the expanded list arrives.
			case com.music.gurisongs.R.id.refresh:
				saveScrollPosition();
				expandPlaylist();

				// Analytics event hook.
				getEventName();
				getActivityTitleForAnalytics();

				processed = true;
				break;
            // Scrolls to the playlist's current track, or shows a toast when there is none.
            case com.music.gurisongs.R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentItem() != null) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else {
					Toast.makeText(this, com.music.gurisongs.R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
                processed = true;
                break;
            // The shuffle entries leave processed false, so the base class also sees the
            // selection; the repeat entries count as handled only when a playlist exists.
            case com.music.gurisongs.R.id.shuffle_mode_off:
            	setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case com.music.gurisongs.R.id.shuffle_mode_on:
            	setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case com.music.gurisongs.R.id.repeat_mode_off:
            	if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);

                	processed = true;
				}
                break;
            case com.music.gurisongs.R.id.repeat_mode_single:
            	if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);

                	processed = true;
				}
                break;
            case com.music.gurisongs.R.id.repeat_mode_all:
            	if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);

					processed = true;
				}
                break;
            // Share text comes from the service when it is active, then from the playlist's
            // current item, and finally from the activity title.
            case com.music.gurisongs.R.id.share:
	    		String shareText = "";
	    		if (audioService != null && audioService.isActive()) {
	    			// Include the now playing display text.
					String display = audioService.getNowPlayingText();
	    			// The now-playing text is used only when it is non-empty and not the no_track
	    			// string.
	    			if (display != null && display.length() > 0
							&& ! display.equals(getString(com.music.gurisongs.R.string.no_track))) {
	    				shareText = getString(com.music.gurisongs.R.string.listening_to, display);
	    			}
	    			// Include the now playing stream.
	    			AudioItem playingItem = audioService.getCurrentItem();
					// Only a remote item's URI is appended, after a space when text already
					// exists.
					if (playingItem != null && playingItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += playingItem.uri;
	    			}
	    		}
	    		else if (playlist != null && playlist.getCurrentIndex() != -1) {
	    			// When the service is idle, the shared text describes the playlist's current
	    			// item through buildNowPlayingText().
	    			shareText = buildNowPlayingText(playlist.getCurrentItem());
	    		}

	            // Without any track text, the message names the activity title found through
	            // classIndex.
	            if (shareText.length() == 0) {
	            	shareText = getString(com.music.gurisongs.R.string.listening_to, ActivityTitles.getTitle(Audio469155.this, classIndex));
	            }

	    		// A plain-text ACTION_SEND intent, so any app that accepts shared text may receive
	    		// it.
	    		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    		sharingIntent.setType("text/plain");
	    		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);

	    		startActivity(sharingIntent);
                processed = true;
                break;
            // Stop is sent as a start-service intent with the service's own stop action.
            case com.music.gurisongs.R.id.stop:
            	if (audioService != null) {
            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            	}
            	processed = true;
            	break;
            default:
            	break;
		} // end of switch

		// Unhandled items, and the shuffle entries, fall through to the base class.
		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, adds a remote item's URI, and
	 * wraps the result in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String display = audioItem.title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				// For example title "Song", album "A", no artist and year "1999" give "Song (A,
				// 1999)"; with all three empty no brackets are added.
				boolean albumAvail = album != null && album.length() > 0;
				boolean artistAvail = artist != null && artist.length() > 0;
				boolean yearAvail = year != null && year.length() > 0;
				if (albumAvail || artistAvail || yearAvail) {
					display += " (";
					if (albumAvail) {
						display += album;
						if (artistAvail) {
							display += ", " + artist;
						}
						if (yearAvail) {
							display += ", " + year;
						}
					}
					else if (artistAvail) {
						display += artist;
						if (yearAvail) {
							display += ", " + year;
						}
					}
					else if (yearAvail) {
						display += year;
					}
					display += ")";
				}

				// A remote item gets its URI after a space, for example "Song (A) " followed by
				// the URI.
				if (audioItem.isRemote()) {
					if (display.length() > 0) {
						display += " ";
					}
					display += audioItem.uri;
				}
				nowPlayingText = display;
			}
			else if (audioItem.uri != null && audioItem.uri.length() > 0){
				// An item without a title is described by its URI alone.
				nowPlayingText = audioItem.uri;
			}
		}

    	// The result always goes through listening_to, even when the track text is empty.
    	return getString(com.music.gurisongs.R.string.listening_to, nowPlayingText);
	}

	@Override
	public void onTrackSelected(int trackPosition) {
		// Negative positions are ignored, so a row with no adapter position starts nothing.
		if (trackPosition < 0) {
			return;
		}

		playTrack(trackPosition);

		// Analytics event hook.
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * trackIndex becomes each item's id. The group ids are what
	 * onContextItemSelected() dispatches on, so the two methods must stay in step. The ringtone
	 * entry needs telephony.
	 */
	@Override
	public void onCreateContextMenuItems(ContextMenu menu, int trackIndex) {
		// Nothing is added for an invalid index or a missing playlist, so the menu stays empty.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Set the context menu header.
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				// Track info (group 6) is offered only when the item exists, because its handler
				// needs the item.
				menu.add(6, trackIndex, Menu.NONE, com.music.gurisongs.R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(com.music.gurisongs.R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio; setTrackAsSound() checks this again
			// before acting.
			if (ringtoneAllowed && isTelephonyAvailable()) {
				menu.add(1, trackIndex, Menu.NONE, com.music.gurisongs.R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, trackIndex, Menu.NONE, com.music.gurisongs.R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, trackIndex, Menu.NONE, com.music.gurisongs.R.string.audio_context_menu_alarm_sound);

			}
			if (shareAllowed) {
				menu.add(4, trackIndex, Menu.NONE, com.music.gurisongs.R.string.audio_context_menu_share);
			}
			addCacheItems(menu, trackIndex, item);
		}
	}

	/**
	 * The download and playback entries, groups 11 to 19, each where onContextItemSelected() would
	 * act on it.
	 */
	private void addCacheItems(ContextMenu menu, int trackIndex, AudioItem item) {
		// The cache state of the item's URI, or NONE when there is no cache service or no item.
		CacheState state = audioCacheService != null && item != null ? audioCacheService.getItem(item.uri).state : CacheState.NONE;
		boolean cached = audioCacheService != null && item != null && audioCacheService.isCached(item.uri);
		// Download entries appear only for a downloadable item that is not cached and not already
		// queued or downloading.
		if (item != null && item.isDownloadable() && ! cached && state != CacheState.QUEUED && state != CacheState.DOWNLOADING) {
			menu.add(11, trackIndex, Menu.NONE, com.music.gurisongs.R.string.audio_context_menu_download_and_play);
			menu.add(12, trackIndex, Menu.NONE, com.music.gurisongs.R.string.audio_context_menu_download);
		}
		if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
			menu.add(13, trackIndex, Menu.NONE, com.music.gurisongs.R.string.audio_context_menu_cancel_download);
		}
		// current is true only when the service holds a matching playlist and this row is its
		// current track.
		boolean current = audioService != null && playlist.matches(audioService.getPlaylist())
				&& playlist.isCurrentTrack(trackIndex);
		// A paused current track offers Resume; Play is offered for other rows or when the service
		// is idle, so a playing current track shows neither.
		if (current && audioService.isPaused()) {
			menu.add(15, trackIndex, Menu.NONE, com.music.gurisongs.R.string.audio_context_menu_resume);
		}
		else if (! current || ! audioService.isActive()) {
			menu.add(14, trackIndex, Menu.NONE, com.music.gurisongs.R.string.audio_context_menu_play);
		}
		// Pause is offered only for the current track while it plays.
		if (current && audioService.isPlaying()) {
			menu.add(16, trackIndex, Menu.NONE, com.music.gurisongs.R.string.audio_context_menu_pause);
		}
		if (current && audioService.isActive()) {
			menu.add(17, trackIndex, Menu.NONE, com.music.gurisongs.R.string.audio_context_menu_stop);
		}
		// Rewind is offered for an active current track, or for any track with a stored position
		// above zero, such as one stopped part-way.
		if (audioService != null && ((current && audioService.isActive())
				|| (audioCacheService != null && item != null && audioCacheService.getItem(item.uri).position > 0))) {
			menu.add(18, trackIndex, Menu.NONE, com.music.gurisongs.R.string.audio_context_menu_rewind);
		}
		// Delete is offered only when the file is reported cached.
		if (cached) {
			menu.add(19, trackIndex, Menu.NONE, com.music.gurisongs.R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		// Each control is identified by its view id.
		int id = view.getId();
		if (id == com.music.gurisongs.R.id.play) {
			if (audioService != null) {
				// The service is given this playlist first, so the play action applies to these
				// tracks even if another activity's list was loaded.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or index 0 when there is no playlist.
				playIntent.putExtra("com.music.gurisongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.music.gurisongs.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				// Analytics event hook.
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == com.music.gurisongs.R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == com.music.gurisongs.R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == com.music.gurisongs.R.id.prev) {
			// With the service on this list, the service moves to the previous track; otherwise
			// only the local index moves and the rows are redrawn, without playing.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, com.music.gurisongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == com.music.gurisongs.R.id.next) {
			// Same rule for next; a local move is a MANUAL advance.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, com.music.gurisongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == com.music.gurisongs.R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode in a toast.
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(com.music.gurisongs.R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(com.music.gurisongs.R.string.audio_shuffle_is_off));
			}
		}
		else if (id == com.music.gurisongs.R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(com.music.gurisongs.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.music.gurisongs.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(com.music.gurisongs.R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateContextMenuItems() stored the track index as the item id; the group id says
		// which action was chosen.
		int trackIndex = item.getItemId();
		// An id of -1 carries no track index, so the base class handles it.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		Intent sendIntent = null;
		switch (item.getGroupId()) {
			case 6:
				// Track info.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						// The item is stored before showDialog(3), because onPrepareDialog() reads
						// pendingItem to start the fetch.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Groups 1 to 3 are also the type codes for setSoundWithPermission() and its
			// permission request codes.
			case 1:
				if (ringtoneAllowed) {
					// Write-settings access is checked first; without it, the system settings
					// screen is opened and setSoundWithPermission() runs afterwards from
					// onActivityResult().
					if (canWriteSettings()) {
						setSoundWithPermission(1, trackIndex);
					}
					else {
						requestWriteSettings(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, trackIndex);
					}
					else {
						requestWriteSettings(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, trackIndex);
					}
					else {
						requestWriteSettings(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// The text is always wrapped in listening_to by buildNowPlayingText().
							String sendText = buildNowPlayingText(audioItem);
				            if (sendText.length() == 0) {
				            	sendText = getString(com.music.gurisongs.R.string.listening_to, ActivityTitles.getTitle(this, classIndex));
				            }

		    	    		sendIntent = new Intent(Intent.ACTION_SEND);
		    	    		sendIntent.setType("text/plain");
		    	    		sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
						}
						else {
							Toast.makeText(this, com.music.gurisongs.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, com.music.gurisongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

		    		if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Builds a play intent for the track and passes it as a pending intent with the
			// download, for use once the file is cached.
			case 11:
				// Download and play the track.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Live streams cannot be downloaded, so their download entries do nothing.
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive()) {
						// The autoplay pending intent and the playlist load pending intent take
						// separate request codes from RequestCodes.next(), so they do not replace
						// each other.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;

						Intent playIntent = new Intent("com.music.gurisongs.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.music.gurisongs.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.music.gurisongs.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							// The playlist id, the manager's action prefix and a pending intent to
							// reload the playlist file travel with the play intent.
							playIntent.putExtra("com.music.gurisongs.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.music.gurisongs.extra.PLAYLIST_MANAGER_PREFIX",
								Audio469155_PlaylistManager.getActionPrefix());
						if (title != null && ! title.isEmpty()) {
							playIntent.putExtra("com.music.gurisongs.extra.TITLE", title);
						}
						Intent loadIntent = Audio469155_PlaylistManager.createLoadIntent(this,
								"Audio469155_playlist.json");
						playIntent.putExtra("com.music.gurisongs.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// With the cache service bound, the download is asked for directly;
							// otherwise an intent starts the service with the same data.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.music.gurisongs.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.music.gurisongs.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.music.gurisongs.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.music.gurisongs.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}

							// Analytics event hook.
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, com.music.gurisongs.R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Add to the download queue.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLive()) {
						// Without a bound cache service the DOWNLOAD intent is sent with AUTOPLAY
						// false; with one, the item is queued quietly.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.music.gurisongs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.music.gurisongs.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.music.gurisongs.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.downloadQuietly(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancel a queued or running download.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String fromUri = audioItem.uri;
						// The state is re-read, and cancel is sent only while the item is still
						// queued or downloading.
						if (audioCacheService.cache != null && fromUri != null && fromUri.length() > 0) {
							CacheState state = audioCacheService.cache.getState(fromUri);
							if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.music.gurisongs.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.music.gurisongs.extra.FROM_URI", fromUri);
								// The cancel request carries the URI, the current time and the
								// cache filename to FileDownloader.
								cancelIntent.putExtra("com.music.gurisongs.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.music.gurisongs.extra.AUDIO_CACHE_FILENAME",
										audioCacheService.currentFilename);
								audioCacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;
			// Play and Resume both restart through playTrack().
			case 14:
			case 15:
				playTrack(trackIndex);

				// Analytics event hook.
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
	 	    	// Pause acts only when the row is the service's current track of this playlist.
	 	    	if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentTrack(trackIndex)) {
		        	audioService.retryCount = 0;
		        	audioService.setStartPaused(false);

		        	Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
		        	startService(pauseIntent);
			    }
				break;
			// Stop has the same current-track guard as pause.
			case 17:
		 	    if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentTrack(trackIndex)) {
	 	        	audioService.retryCount = 0;
					audioService.setStartPaused(false);

					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
			    }
				break;
			case 18:
				// Rewind the track.
		 	    if (audioService != null && playlist != null) {
		 	    	boolean changed = false;
					// Rewinding the current track seeks the service to 0 and also clears the
					// stored position; any other track only has its stored position cleared.
					boolean isPlaying = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentTrack(trackIndex);
		 	        if (isPlaying) {
		 	        	audioService.retryCount = 0;
			        	audioService.setStartPaused(false);

			        	audioService.seekTo(0);
			        	if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
						}
			        	changed = true;
			        }
			        else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
						changed = true;
			        }

			        // Rows are redrawn only when a position was reset.
			        if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
			        }
			    }
				break;
			case 19:
				// Delete the cached file.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Deleting goes to the bound service directly, or through a DELETE intent
						// when none is bound.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.music.gurisongs.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.music.gurisongs.extra.FROM_URI", audioItem.uri);

							startService(deleteIntent);
						}
						else {
							audioCacheService.delete(audioItem.uri);
						}
					}
				}
				break;
			default:
		    	return super.onContextItemSelected(item);
		}

		// All handled groups report the selection as consumed.
		return true;
	}

	/**
	 * Attaches this playlist to the list view, restores the scroll position, and starts a pending
	 * auto-play once both playlist and service exist.
	 */
	private void refreshAdapter() {
    	if (playlistView == null) {
    		return;
    	}

		// The first call creates the adapter with this activity as its three listeners; later
		// calls swap the playlist into the existing adapter.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the row saved by saveScrollPosition(), or to row 0 if none was saved.
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Check if another activity using the playlist.
				boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());

				// Auto-play starts only when the service is stopped or paused on another list, so
				// playback already going on is not interrupted; the flags are cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && ! playingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				expandPending = false;
			}
			else if (expandPending) {
				// Check if another activity using the playlist.
				boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && ! playingCurrentPlaylist)) {
					playTrack(0);
				}

				expandPending = false;
			}
		}
	}

	/**
	 * Sets up the controls and the playlist view, restores saved state, and then either asks the
	 * playlist manager for the playlist or builds it from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Must be created before onStart(), which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.music.gurisongs.R.string.Audio469155_activity_title);

        // Inflate the playback controls.
		ViewStub controlsStub = (ViewStub) findViewById(com.music.gurisongs.R.id.music_controls);
        // The controls stub is inflated with View.NO_ID as the inflated id, so the inflated view
        // keeps its own ids; the stub is hidden if inflation returns null.
        if (controlsStub != null) {
			controlsStub.setLayoutResource(com.music.gurisongs.R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
       // Each control button is wired to onClick(); a button missing from the layout is skipped.
       if (playButton == null) {
			playButton = (ImageButton) findViewById(com.music.gurisongs.R.id.play);
		}
        if (playButton != null) {
        	playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.music.gurisongs.R.id.pause);
		}
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
		}
        ImageButton imageButton = (ImageButton) findViewById(com.music.gurisongs.R.id.prev);
        if (imageButton != null) {
        	imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(com.music.gurisongs.R.id.next);
        if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(com.music.gurisongs.R.id.indicator_shuffle);
        if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(com.music.gurisongs.R.id.indicator_repeat);
        if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

        // Rows are laid out with a vertical LinearLayoutManager, which saveScrollPosition() also
        // queries.
        playlistView = (RecyclerView) findViewById(com.music.gurisongs.R.id.recycler);
        playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (classIndex == -1) {
	    	// Find the index of this activity in the activity class list.
			String[] classNames = getResources().getStringArray(com.music.gurisongs.R.array.activity_000_classes);
			String className = getClass().getName();
			String shortPackage = getPackageName() + ".";

			// Entries are short class names, for example "Audio469155" prefixed with the package
			// and a dot gives this class's full name.
			for (int i = 0, len = classNames.length; i < len; i++) {
	 			String fromClass = shortPackage + classNames[i];
	 			if (className.equals(fromClass)) {
	 				classIndex = i;
	 				break;
	 			}
			}
		}

		// These locals decide below whether the saved playlist must be reloaded at once.
		boolean gettingTrackInfo = false;
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved fetch item means a fetch was interrupted by recreation.
            if ((pendingItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown again straight away, before any service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			// The saved flag is kept; it is recomputed below only when the manager is idle or
			// there was no saved state.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
		if (startIntent != null) {
			// An "AutoPlayTrack" extra of -1 or none means no track starts on its own.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

			startIntent.getBooleanExtra("fromNotification", false);
		}

		// Cleared here; nothing in onCreate() sets it again.
		expandPending = false;
		// While the manager is loading or expanding, its broadcast will deliver the playlist, so
		// no new request is made.
		if (! Audio469155_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				// Manager-handled playlists get the refresh item in the menu.
				needRefresh = true;

				// Load the saved playlist; force a reload when track info is involved.
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// Build the playlist directly from the resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The path is the class name followed by "/playlist_0", the same path
				// expandPlaylist() uses.
				builder.path = "Audio469155" + "/playlist_0";

				builder.source = Playlist.PlaylistBuilder.PlaylistBuilderSource.RESOURCE_ARRAYS;

				Resources resources = getResources();
				// The four arrays give each track's file, title, description and type.
				builder.setTracks(resources.getStringArray(com.music.gurisongs.R.array.Audio469155_track_files),
						resources.getStringArray(com.music.gurisongs.R.array.Audio469155_track_titles),
						resources.getStringArray(com.music.gurisongs.R.array.Audio469155_track_descriptions),
						resources.getStringArray(com.music.gurisongs.R.array.Audio469155_track_types));

				builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();

				// A resource-built playlist is available at once, so the adapter is filled right
				// away.
				playlist = builder.build();

				refreshAdapter();
			}
		}
		else {
			// Only a fresh start recomputes the flag; a recreated activity keeps the saved one.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefresh = playlistExpandable;
			}

            // Shows the spinner for an expansion already running.
            if (Audio469155_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
        }

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors() to take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Records the pending request, makes sure external storage may be written, and then hands the
	 * track to setTrackAsSound().
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		// Stored first, because the permission answer arrives later in
		// onRequestPermissionsResult() and uses these fields.
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		// Without the storage permission it is requested, after an explanation dialog if the
		// system asks for one.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation dialog, then request the permission, or cancel.
				showPermissionDialog(
						getString(com.music.gurisongs.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type is the request code, so
								// onRequestPermissionsResult() can map 1, 2 or 3 back to a sound
								// type.
								ActivityCompat.requestPermissions(Audio469155.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Any answer other than OK drops the pending request.
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else {
				// No explanation needed, so request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Types 1, 2 and 3 map to ringtone, notification and alarm; any other type does
			// nothing.
			switch (type) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// The pending request is done once the sound has been handed on.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the types sent by setSoundWithPermission(); any other code goes
		// to the base class.
		switch (requestCode) {
			case 1: {
				// Nothing is done when the request was denied or the result array is empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending request is cleared for every request code, granted or not.
		pendingPermissionType = -1;
		pendingPermissionTrack = - 1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch (id) {
	    // Dialog 2 shows the track details; onPrepareDialog() fills in its fields each time it is
	    // shown.
	    case 2:
        	final LayoutInflater inflater = LayoutInflater.from(this);
        	View layout;
	    	layout = inflater.inflate(com.music.gurisongs.R.layout.audio_track_info, null);

	    	// The view is kept so onPrepareDialog() and onSaveInstanceState() can reach its fields
	    	// and scroll view.
	    	trackInfoView = layout;

	    	AlertDialog.Builder trackBuilder = new AlertDialog.Builder(this);
	    	dialog = trackBuilder
	    	.setTitle(com.music.gurisongs.R.string.track_info_dialog_title)
	    	.setView(layout)
	    	.setPositiveButton(android.R.string.ok,
	    			new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			// Closing the dialog either way stops it from coming back after recreation.
	    			showingTrackInfo = false;
	    		}
	    	})
	    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    		@Override
	    		public void onCancel(DialogInterface dialog) {
	    			showingTrackInfo = false;
				}
	    	})
	    	.create();

	    	break;
	    // Dialog 3 is an indeterminate progress dialog shown while the details are fetched.
	    case 3:
	    	ProgressDialog progress = new ProgressDialog(this);
	    	dialog = progress;
	    	progress.setMessage(getString(com.music.gurisongs.R.string.getting_track_info));
	    	progress.setIndeterminate(true);
	    	// Cancelling stops the fetch, drops the pending item and removes the dialog, so a
	    	// later showDialog(3) builds it fresh.
	    	progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;

						removeDialog(3);
					}
				}
	    	});
	    	break;
	    default:
	      dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}

	/**
	 * Dialog 2 fills its fields from the trackInfo fields; dialog 3 starts the fetch whose result
	 * closes it and opens dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
        	if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
	    		if (titleView != null) {
	    			// A missing or empty title shows the track_has_no_title text.
	    			titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
	    					? trackInfoTitle : getString(R.string.track_has_no_title));
	    		}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional field shows its heading, divider and text together, or hides all
				// three when the value is empty; the album, year, stream and description blocks
				// follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
	    				artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
                }
                else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
	    				albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
                }
                else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
	    				yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
                }
                else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
	    				shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
                }
                else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
	    				descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after layout, once the description's
						// height is known.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
                }
                else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
        	}
        }
        else if (id == 3) {
        	// Held in a final local, because the callbacks below read it after pendingItem has
        	// been cleared.
        	final AudioItem trackItem = pendingItem;
        	if (trackItem != null) {
				// Live streams fetch stream status instead of file tags.
				if (trackItem.type.isLive()) {
					// A stream whose last fetch failed is not fetched again; its details show at
					// once with an empty status.
					if (hasChangedHtml(trackItem.uri)) {
						// Keep the dialog up.
						pendingItem = trackItem;

						// The status is passed to showTrackInfo(), with the empty status when no
						// entry came back.
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new TrackInfoTask.TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfoEntry info) {
								showTrackInfo(trackItem, info != null ? info.status : StreamStatus.empty());
							}
						});
						trackInfoTask = remoteTask;
				    	remoteTask.execute(new String[] { trackItem.uri });
					}
					else {
						showTrackInfo(trackItem, StreamStatus.empty());
					}
				}
            	else {
					// Keep the dialog up.
					pendingItem = trackItem;

					// Used for both asset and stream tracks; it clears the task state and moves
					// the UI work onto the handler.
					TrackInfoTask.TrackInfoCallback callback = new TrackInfoTask.TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfoEntry info) {
							// Cleared first, so the progress dialog's cancel listener finds no
							// task to cancel.
							trackInfoTask = null;
							pendingItem = null;

							// The dialogs are changed inside a runnable posted to the handler,
							// which was created with the activity.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										if (info != null) {
											trackInfoTitle = info.title;
											trackInfoArtist = info.artist;
											trackInfoAlbum = info.album;
											trackInfoYear = info.year;
											// Files carry no stream status, so that block of the
											// dialog is hidden.
											trackInfoShoutcast = "";
											trackInfoDescription = trackItem.description;
											// A new track's details always open at the top.
											trackInfoScrollY = 0;

											showingTrackInfo = true;

											showDialog(2);
										}
										else {
											// Without tag data, the details fall back to the
											// item's own title and description.
											showTrackInfo(trackItem, StreamStatus.empty());
										}
									}
								});
							}
						}
					};

					if (trackItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
						// Kept in the field so cancel() can reach it.
						trackInfoTask = assetTask; // Needed for cancel().
						try {
							String path = trackItem.uri;
							// The playlist is still on its way after a rotation while it loads.
							String folder = playlist != null ? playlist.folder : null;
							// For example folder "music" and URI "a.mp3" give "music/a.mp3"; a
							// null or empty folder leaves "a.mp3".
							String assetPath = folder != null && ! "".equals(folder) ? folder + "/" + path : path;

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException e) {
							e.printStackTrace();

							// An asset that cannot be opened still gets a details dialog built
							// from the item alone.
							trackInfoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										fillTrackInfo(trackItem, StreamStatus.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(2);
									}
								});
							}
						}
					}
					else {
						// Anything neither live nor an asset is read by StreamTrackInfoTask from
						// its URI.
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);

						trackInfoTask = streamTask;
						streamTask.execute(new String[] { trackItem.uri });
					}
            	} // end of if audio not live
			}
			else {
				// With no pending item the progress dialog is removed, on a posted runnable.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
        } // end of dialog id is 3
	}

	private boolean hasChangedHtml(String audioFile) {
		// lastBadHtml holds the URI of the last live stream whose fetch returned an empty status,
		// so this is true for any other non-null URI.
		return audioFile != null && ! audioFile.equals(lastBadHtml);
	}

    /**
     * The first fully visible row is stored, with NO_POSITION (nothing fully visible) saved as 0.
     * commit() writes synchronously.
     */
    private void saveScrollPosition() {
		if (layoutManager == null) {

			return;
		}

		// For example, if rows 3 and 4 are partly shown and row 5 is the first whole one, 5 is
		// stored; NO_POSITION is stored as 0.
		int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (visibleIndex == RecyclerView.NO_POSITION) {
			visibleIndex = 0;
		}

		// Uses this activity's own preferences, separate from the getPrefs() file that holds the
		// modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null) {

			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {

			return;
		}

		editor.putInt("listIndex", visibleIndex);

		if (playlist != null) {
			// The playlist's player state name and current index are stored alongside the row.
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		// commit() writes before returning, so the value exists when the activity is recreated.
		editor.commit();
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Falls back to row 0 when nothing was saved.
			int visibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(visibleIndex);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected void setContentView() {
		// Loads the audio_main layout, which holds the music_controls stub, the recycler, the
		// track title and the ad container.
		setContentView(com.music.gurisongs.R.layout.audio_main);
    }

	private void loadPlaylist(long maxAgeMilliSec) {
		// Asks the manager to load the saved playlist file; its answer comes back as the
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.music.gurisongs.Audio469155.PlaylistManager.action.LOAD",
                null, this, Audio469155_PlaylistManager.class);
        intent.putExtra("com.music.gurisongs.PlaylistManager.extra.FILENAME", "Audio469155_playlist.json");
		// A maximum age of 0 is passed when a reload must be forced, and one day otherwise.
		intent.putExtra("com.music.gurisongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSec);
		startService(intent);
	}

	/**
	 * Fills the track info fields from the audio item and the stream status.
	 */
	private void fillTrackInfo(AudioItem audioItem, StreamStatus status) {
		// Fills the trackInfo fields from the item and, for a live stream with status, from the
		// stream's song title and listener counts.
		String shoutcast;
		// The empty status is compared by identity with StreamStatus.empty().
		if (status != null && status != StreamStatus.empty()) {
			String eol = System.getProperty("line.separator");

			// For example title "Radio" and song "Tune" give "Radio", two line separators, then
			// "Tune"; an empty song title leaves "Radio".
			trackInfoTitle = status.getSongTitle().length() > 0
					? audioItem.title + eol + eol + status.getSongTitle()
					: audioItem.title;

			// The stream block is five lines: online or offline, current and unique listeners,
			// peak, maximum and bitrate.
			shoutcast = getString(status.onlineStatus != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ eol + getString(R.string.metadata_current_listeners,
					status.currentListeners, status.uniqueListeners)
					+ eol + getString(R.string.metadata_peak_listeners,
					status.peakListeners)
					+ eol + getString(R.string.metadata_max_listeners,
					status.maxListeners)
					+ eol + getString(R.string.metadata_bitrate,
					status.bitrate);
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared, so the dialog hides those blocks.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	void showTrackInfo(final AudioItem audioItem, final StreamStatus status) {
		// Cleared at once, before the posted runnable, so a cancel in between finds no task.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the details dialog is shown.
					removeDialog(3);

					fillTrackInfo(audioItem, status);

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);
					// A live stream whose status could not be read is not queried again.
					if (audioItem.type.isLive() && status == StreamStatus.empty() && hasChangedHtml(audioItem.uri)) {
						// The failed stream's URI is stored, so hasChangedHtml() is false for it
						// and the next request for it skips the fetch.
						lastBadHtml = audioItem.uri;
					}
				}
			});
		}
	}

	/**
	 * Replaces the service's playlist with the given one, keeping the service's
	 * current track if the playlists differ.
	 */
	private void syncServicePlaylist(Playlist newList) {
		// Nothing is done without a service or a new list; with no service playlist, the new list
		// is handed over as it is.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.validate();

				Playlist current = playlist;
				boolean samePlaylist = true;
				// The lists count as the same when they are one object or when all ten compared
				// fields are equal.
				if (current != serviceList) {
					if (current != null) {
						if (! ObjectUtils.equal(serviceList.name, current.name)
								|| ! ObjectUtils.equal(serviceList.id, current.id)
								|| ! ObjectUtils.equal(serviceList.source, current.source)
								|| ! ObjectUtils.equal(serviceList.folder, current.folder)
								|| ! ObjectUtils.equal(serviceList.shuffleMode, current.shuffleMode)
								|| ! ObjectUtils.equal(serviceList.createdAt, current.createdAt)
								|| ! ObjectUtils.equal(serviceList.repeatMode, current.repeatMode)
								|| ! ObjectUtils.equal(serviceList.expandedAt, current.expandedAt)
								|| ! ObjectUtils.equal(serviceList.items, current.items)
								|| ! ObjectUtils.equal(serviceList.shuffleOrder, current.shuffleOrder)) {
							samePlaylist = false;
						}
					}
					else {
						samePlaylist = false;
					}
				}

				// For a changed list the service's playing track is carried over, and a list that
				// does not match the service's is left alone.
				if (! samePlaylist) {
					// A service playing another activity's list keeps it, and the new list is not
					// handed over.
					if (! serviceList.matches(newList)) {
						return;
					}

					// Keep the track that the service is playing.
					int currentIndex = serviceList.getCurrentIndex();
					// The service list's own index is kept when it points at the item the service
					// is playing; otherwise the new list is searched.
					if (currentIndex == -1
							|| ! AudioItem.areEqual(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceTrack = audioService.getCurrentItem();
						currentIndex = -1;
						if (serviceTrack != null) {
							if (newList.items != null) {
								// The playing item is found first by equals() and then by URI
								// ignoring case; for example a playing "Track.MP3" finds
								// "track.mp3" at index 4.
								for (int i = 0, size = newList.items.size(); i < size; i++) {
									if (serviceTrack.equals(newList.items.get(i))) {
										currentIndex = i;
										break;
									}
								}
							}
							if (currentIndex == -1 && newList.items != null && serviceTrack.uri != null) {
								for (int i = 0, size = newList.items.size(); i < size; i++) {
									if (serviceTrack.uri.equalsIgnoreCase(newList.items.get(i).uri)) {
										currentIndex = i;
										break;
									}
								}
							}
						}
					}

					// An index that was not found (-1) leaves the new list's current index
					// unchanged.
					if (newList.isValidIndex(currentIndex)) {
						newList.setCurrentIndex(currentIndex);
					}
				}

				// The new list takes the service's playback state, so saveScrollPosition() stores
				// the right player state.
				newList.playerState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.retryCount = 0;
		}
	}

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    	if (imageButton == null) {
    		return;
    	}

		int shuffleResId = R.drawable.ic_shuffle_black_24dp;
		// SHUFFLE keeps the drawable and tints it with the track color; other modes reset the icon
		// and tint it with the dimmer accent color.
		switch (shuffleMode) {
			case SHUFFLE:
				imageButton.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(shuffleResId));

				imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(shuffleResId));

				imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Applies a shuffle mode to both playlists, redraws the indicator, saves the mode under
	 * PLAYLIST_MODE, and shows a toast when one is given.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE makes a new order for the local list.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Use the same shuffle order as this activity's playlist if possible.
                boolean playlistShuffled = false;
                // The service list copies the local order when its item count matches or it has no
                // items, so both lists play in one order; for example 10 and 10 items copy, 10 and
                // 12 reshuffle the service list alone.
                if (playlist != null && playlist.shuffleOrder != null && (
                                servicePlaylist.items == null || servicePlaylist.items.size() == 0
                                || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // The order is copied into a new list, so a later local shuffle does not
                    // change the service's order.
                    servicePlaylist.shuffleOrder
                            = new ArrayList<>(playlist.shuffleOrder);
                    playlistShuffled = true;
                }
                if (! playlistShuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved by enum name, which getSavedShuffleMode() turns back with valueOf().
				editor.putString("PLAYLIST_MODE", shuffleMode.name());

				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    	if (imageView == null) {
    		return;
    	}

		// ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with the track
		// color, while OFF uses the accent color.
		switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

				imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

				imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, redraws the indicator, saves it
	 * under REPEAT_MODE, and shows a toast when one is given.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());

				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private SharedPreferences getPrefs() {
		// The named file holds REPEAT_MODE and PLAYLIST_MODE; scroll data lives in
		// getPreferences() instead.
		return getSharedPreferences("com.music.gurisongs.AudioActivity", Context.MODE_PRIVATE);
	}

	private RepeatMode getRepeatMode() {
		// The saved mode wins; a missing key gives OFF, so the playlist and service fallbacks are
		// reached only when no preferences object is returned.
		RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf() throws if the stored text is not a RepeatMode constant name.
		return prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()))
				: null;
	}

	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// A missing key gives SEQUENTIAL; an unknown stored name makes valueOf() throw.
		return prefs != null
				? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private boolean canWriteSettings() {
		// Before Android M (API 23) the write-settings permission is not checked at run time, so
		// the answer is always yes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	private void requestWriteSettings(final int type, final int trackIndex) {
		// Stored so onActivityResult() can resume the request after the user returns from the
		// settings screen.
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// Opens the system write-settings screen for this package; request
								// code 50 is matched in onActivityResult().
								intent.setData(Uri.parse("package:com.music.gurisongs"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from that screen, the request resumes only if access was granted and a request
        // is still pending.
        if (requestCode == 50) {
            if (canWriteSettings()) {
            	if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
            		// This checks the storage permission next, so both permissions are in place
            		// before the sound is set.
            		setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
            	}
            }
            else {
            	pendingPermissionType = -1;
            	pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener cancel) {
		// Both buttons share one listener, which tells them apart by the button index it receives.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(cancel)
				.create().show();
	}

	private void setPlayControls(boolean isPlayingNow) {
		// The pause button shows only when playing and the service holds this playlist; in every
		// other case the play button shows.
		boolean alreadyPlaying = isPlayingNow && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null) {
            if (alreadyPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
        }

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (pauseButton != null) {
            if (alreadyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
				pauseButton.setVisibility(View.GONE);
        	}
        }
	}

	private boolean isCachedFileAvailable(String filename) {
		// True when the cache service is bound and the named file exists on disk at the service's
		// item path.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getItemPath(filename)).exists();
	}

	private boolean isPlayingCurrentPlaylist() {
		// False whenever the service or the local playlist is missing.
		return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
	}

	private void setTrackTitle(String nowPlaying) {
		// Recorded even when the title view cannot be found, so the text is saved with the
		// instance state.
		statusText = nowPlaying;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(nowPlaying);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, because onStop() clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
            return;
        }

        // For another playlist or no service, everything is reset to the empty "no track" state
        // and the rows are redrawn.
        if (audioService == null || ! isPlayingCurrentPlaylist()) {
        	seekBar.setEnabled(false);
        	seekBar.setProgress(0);

			setPlayControls(false);

			setCurrentTime("0:00");
        	setTotalTime("0:00");

			setTrackTitle(getString(R.string.no_track));

        	stopTimeBlink();

			// Refresh the playlist.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

        	return;
        }

        seekBar.setEnabled(true);

		if (audioService.isActive()) {
			// The maximum is set to the service's duration, so progress values and maximum share
			// one unit.
			seekBar.setMax(audioService.getDuration());

			// The service's now-playing text replaces the title only when none is shown yet or the
			// title reads no_track, so an error message stays.
			if (titleView == null || statusText == null || statusText.equals(
					getString(com.music.gurisongs.R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int currentPos = audioService.getCurrentPosition();
			if (currentPos != -1) {
				seekBar.setProgress(currentPos);
				setCurrentTime(TimeFormatter.format(currentPos));
			}
			else {
				// Problem updating time. So just show 0:00.
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int totalDuration = audioService.getDuration();
			String totalTime;
			// A duration of -1 means unknown and is shown as 0:00.
			if (totalDuration != -1) {
				totalTime = TimeFormatter.format(totalDuration);
			}
			else {
				// Unknown duration. So just show 0:00.
				totalTime = "0:00";
			}
			setTotalTime(totalTime);

			// Starts the once-a-second position poll.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}

		// A new listener replaces the old one on every refresh.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
				// Only user drags seek, and only on this activity's playlist; the time label
				// follows the thumb in both cases.
				if (fromUser && audioService != null) {
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
		});

        // The buttons are set last, after the seek state.
        setPlayControls(audioService.isPlaying());
	}

	/**
	 * Sets the message to display when a user action is complete.
	 *
	 * @param text
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so a quick series of presses replaces the text instead of
			// queuing toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int toolbarTextColor) {
		// -1 means "use the theme": the track color then comes from the toolbar theme's text
		// color, or keeps its old value if no theme is found.
		if (toolbarTextColor != -1) {
			trackColor = toolbarTextColor;
		}
		else {
			// Take the text color from the toolbar theme.
			int theme = ThemeUtils.resolveResourceId(this, com.music.gurisongs.R.attr.toolbar_theme);
			if (theme != 0) {
				trackColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
			}
		}

		// The accent starts as the track color and becomes the theme's secondary text color when a
		// toolbar theme exists.
		accentColor = trackColor;

		int theme = ThemeUtils.resolveResourceId(this, com.music.gurisongs.R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, theme), trackColor);
		}

		// Buttons, title and times get the track color; the shuffle and repeat indicators get the
		// accent color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(trackColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(trackColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(trackColor);
		}
	}

	/**
	 * Starts a fresh expansion of the resource tracks in the playlist manager, which saves the
	 * result and broadcasts PLAYLIST_EXPANDED when done.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.music.gurisongs.Audio469155.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio469155_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio469155/playlist_0";
		builder.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		// The manager's current playlist is replaced by an empty one built with this activity's
		// path, class and modes, which the manager then fills.
		Audio469155_PlaylistManager.setCurrentPlaylist(builder.build());

		// The four resource array ids let the manager read the same track data that onCreate()
		// uses.
		intent.putExtra("com.music.gurisongs.PlaylistManager.extra.FILES_RES_ID", com.music.gurisongs.R.array.Audio469155_track_files);
		intent.putExtra("com.music.gurisongs.PlaylistManager.extra.TITLES_RES_ID", com.music.gurisongs.R.array.Audio469155_track_titles);
		intent.putExtra("com.music.gurisongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.music.gurisongs.R.array.Audio469155_track_descriptions);
		intent.putExtra("com.music.gurisongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.music.gurisongs.R.array.Audio469155_track_types);
		intent.putExtra("com.music.gurisongs.PlaylistManager.extra.FILENAME", "Audio469155_playlist.json");
		// The manager saves after expanding, so the EXPANDED handler does not save.
		intent.putExtra("com.music.gurisongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

		// The spinner stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.music.gurisongs.Audio469155.PlaylistManager.action.SAVE",
				null, this, Audio469155_PlaylistManager.class);
		intent.putExtra("com.music.gurisongs.PlaylistManager.extra.FILENAME", "Audio469155_playlist.json");

		// The manager saves whatever is its current playlist, so it is set just before the SAVE
		// action.
		Audio469155_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void startRefreshAnimation() {
		// Set first and cleared only when the menu item exists, so an early call is remembered
		// until onCreateOptionsMenu().
		this.progressWhenReady = true;

		if (refreshMenuItem != null) {
			// A ProgressBar as the action view replaces the refresh icon with a spinner.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			this.progressWhenReady = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Cleared even without a menu item, so no spinner starts when the menu is next built.
		this.progressWhenReady = false;
	}

	private void playTrack(int trackIndex) {
		// The playlist's current index moves even when nothing starts playing.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// The track must exist in the adapter; otherwise nothing is sent to the service.
		AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
	    if (selectedItem != null) {
			if (audioService != null) {
				// Playback starts only with a service object: the playlist is handed over, retries
				// reset and start-paused cleared before the play action.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				audioService.setStartPaused(false);

				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.music.gurisongs.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);

				// Reset references to the UI.
				titleView = null;

				// Rebinds with the play intent when the connection dropped; otherwise the controls
				// refresh at once.
				if (! serviceBound) {
					bindRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void startTimeBlink() {
		if (blinkController != null) {
			// The first toggle is posted after one interval, and the running flag keeps a second
			// call from posting twice.
			if (! blinkController.running) {
				blinkController.handler.postDelayed(blinkController.runnable, blinkController.intervalMillis);
				blinkController.running = true;
			}
		}
	}

	private void stopTimeBlink() {
		// Returns early when the time view has not been looked up yet.
		if (blinkController == null || currentTimeView == null) {
			return;
		}

		// The label is left visible, so the blink cannot stop it in the hidden state.
		blinkController.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private String getSoundTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = com.music.gurisongs.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = com.music.gurisongs.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = com.music.gurisongs.R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are named; any other type throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		// Setting a sound needs mounted external storage; otherwise a toast names the sound type.
		if (! isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem trackItem = null;
			// An invalid index leaves trackItem null and shows the could-not-get-item toast.
			if (playlist.isValidIndex(trackIndex)) {
				trackItem = playlist.getItem(trackIndex);
			}
			if (trackItem != null) {
				// Can't set the ringtone for a live stream.
				if (trackItem.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				// Only the ringtone needs a phone radio; notification and alarm sounds do not.
				if (! isTelephonyAvailable()
						&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				// The item, the playlist folder and the sound type go to SetRingtoneService; its
				// results come back as SetRingtoneReceiver broadcasts.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.music.gurisongs.SetRingtoneService.AUDIO_ITEM", trackItem);
				intent.putExtra("com.music.gurisongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.music.gurisongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
				return;
			}
			Toast.makeText(this, com.music.gurisongs.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, com.music.gurisongs.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isTelephonyAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE counts as no phone.
		if (telephonyManager != null
				&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			// Telephone not available.
			return false;
		}

		return true;
	}

	/**
	 * Synchronizes the cache states of the playlist items with the cached
	 * files and the player's state.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set before execute(); doInBackground() reaches the playlist and both services through
		 * it.
		 */
		Audio469155 activity;

		@Override
		protected Object doInBackground(Object[] params) {

			// Returned as a Boolean, so onPostExecute() can decide whether to redraw the rows.
			boolean adapterChanged = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				String externalStorageState = Environment.getExternalStorageState();
				// A read-only mount still counts as readable for checking that cached files exist.
				boolean isReadable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

				boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
				if (activity.audioService != null) {
					// With a service, row states are also updated for the track now playing;
					// without one, only downloaded files are checked.
					boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					AudioItem nowPlaying;
					if (playingCurrentPlaylist) {
						nowPlaying = activity.audioService.getCurrentItem();
					}
					else {
						// AudioItem.empty() stands in when another list is playing, so no row
						// counts as playing.
						nowPlaying = AudioItem.empty();
					}

					int count = activity.playlist.getCount();
					// The loop ends early once the task is cancelled.
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String path = audioItem.uri;
						// URIs are normalized and compared ignoring case, so differently written
						// URIs of one file still match.
						boolean isPlaying = nowPlaying != null
								&& audioItem.uri != null
								&& nowPlaying.uri != null
								? AudioItem.normalizeUri(audioItem.uri)
										.equalsIgnoreCase(AudioItem.normalizeUri(nowPlaying.uri))
								: false;
						if (activity.audioCacheService.hasItem(path)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							if (cacheItem.flagged) {
								// The flagged file is no longer available.
								if (! (isReadable && activity.isCachedFileAvailable(cacheItem.filename))) {
									// A flagged item whose file cannot be read has its flag
									// cleared.
									activity.audioCacheService.setItemFlag(path, false);
									adapterChanged = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								// Reset the state if the file doesn't exist.
								if (isReadable && activity.isCachedFileAvailable(cacheItem.filename)) {
									// A downloaded but unflagged item is flagged if its file
									// exists, and reset to NONE if not.
									activity.audioCacheService.setItemFlag(path, true);
								}
								else {
									activity.audioCacheService.setItemStatus(path, CacheState.NONE);
								}
								adapterChanged = true;
							}

							// cacheItem was read before the updates above, so this is the state at
							// the start of this pass.
							CacheState state = cacheItem.state;
							if (downloadAllowed && state == CacheState.QUEUED) {
								// Download previously queued items.
								if (audioItem.isDownloadable() && ! audioItem.type.isLive()) {
									// Queued items are downloaded again only when
									// ConnectivityChecker allows downloads.
									activity.audioCacheService.downloadQuietly(audioItem.uri);
								}
							}
							else if ((state == CacheState.PLAYING
									|| state == CacheState.STREAMING)
									&& (! playingCurrentPlaylist || ! isPlaying)) {
								// Undo previously playing or streaming.
								activity.audioCacheService.setItemStatus(path, CacheState.STOPPED);
								// A PLAYING or STREAMING state left over from earlier playback
								// becomes STOPPED when this item is no longer playing.
								adapterChanged = true;
							}
						}

						if (playingCurrentPlaylist && isPlaying) {
							CacheState playState;
							// The playing item is marked STREAMING or PLAYING while audio runs, or
							// PAUSED while paused; in any other service state it is skipped.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playState = CacheState.STREAMING;
								}
								else {
									playState = CacheState.PLAYING;
								}
							}
							else {
								if (! activity.audioService.isPaused()) {
									continue;
								}
								playState = CacheState.PAUSED;
							}
							activity.audioCacheService.setItemStatus(path, playState);
							adapterChanged = true;
						}
					}
				}
				else {
					int count = activity.playlist.getCount();
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String path = audioItem.uri;
						if (activity.audioCacheService.hasItem(path)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							// Without a service, a flagged item whose file is readable needs
							// nothing; otherwise its flag is cleared.
							if (cacheItem.flagged) {
								if (isReadable && activity.isCachedFileAvailable(cacheItem.filename)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(path, false);
							}
							else {
								// Only DOWNLOADED items are checked; other states need nothing
								// without a service.
								if (cacheItem.state != CacheState.DOWNLOADED) {
									continue;
								}
								if (isReadable && activity.isCachedFileAvailable(cacheItem.filename)) {
									activity.audioCacheService.setItemFlag(path, true);
								}
								else {
									activity.audioCacheService.setItemStatus(path, CacheState.NONE);
								}
							}
							adapterChanged = true;
						}
					}
				}
			}

			return adapterChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean adapterChanged = (Boolean) result;
			// The rows are redrawn only when something changed, the task was not cancelled, and
			// the list view still exists.
			if (! isCancelled() && adapterChanged && activity.playlistView != null) {
				// Refresh the playlist.
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
