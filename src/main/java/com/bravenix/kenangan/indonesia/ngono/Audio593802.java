/*
 * Runs one playlist screen: a list of audio tracks above a bar of player controls that drive a
 * separate audio service and show its state. The playlist comes either from the playlist manager
 * service, which loads a saved JSON file or expands the resource arrays and reports back by local
 * broadcast, or is built straight from resources. The playlist field is the state everything
 * shares: the list adapter, the control handlers and the service all read it, and
 * syncServicePlaylist and onServiceConnected keep the service's copy in step with it. onStart
 * binds the audio service and registers three receivers; onStop undoes this and saves the
 * playlist, so service calls and broadcasts arrive only between those two calls. Context menus set
 * a track as a ringtone, notification or alarm sound after any needed permissions, share it, show
 * its metadata in a dialog, or drive the download cache.
 */
package com.bravenix.kenangan.indonesia.ngono;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for the playlist adapter, so every user action on the list or the bar ends
 * up in a method of this class.
 */
public class Audio593802 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean isEnabled = true;

	// For navigating to parent activity
	private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();

	// For UI toolbar color
	private int toolbarColor;
	
	// Identifier used when looking up the app name for sharing
	int stationId = -1;

	// For "Now Playing" status
	private String statusText;

	// For creating RecyclerView
	protected RecyclerView recyclerView;
	/**
	 * Used by saveListPosition and restoreListPosition to record and restore the first fully
	 * visible row, so the list keeps its place when it is rebuilt or the activity returns.
	 */
	protected LinearLayoutManager layoutManager;

	// For getting broadcasts
	private LocalBroadcastManager broadcastManager;
	/**
	 * The three receivers are non-null exactly while registered: onStart creates and registers
	 * each one only when it is null, and onStop unregisters it and sets it back to null, so a
	 * second onStart never registers a receiver twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// For audio playback; AudioCacheService is for caching downloaded audio
	private AudioService audioService;
	/**
	 * Set only in cacheConnection. The cache commands in onContextItemSelected call it directly
	 * when it is set and otherwise send an intent to AudioCacheService, so every cache command
	 * works whether or not the service is bound.
	 */
	private AudioCacheService cacheService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects. It decides
	 * whether playTrack must bind first and whether onStop has anything to unbind.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is issued, before the connection arrives, so that onStart and
	 * playTrack do not call bindService a second time while one bind is still pending. onStop
	 * clears it together with serviceBound.
	 */
	private boolean serviceStartRequested = false;
	/**
	 * Tracks the cache connection the same way serviceBound tracks the audio connection;
	 * cacheController is cleared when the cache service disconnects.
	 */
	private boolean cacheBound = false;
	private CacheBinding cacheController;
	/**
	 * The running cache reconciliation task, if any; onStop cancels it so it does not keep working
	 * with the activity after the screen is gone.
	 */
	private CacheSyncTask cacheSyncTask;

	// For asking permission to change device settings
	private int permissionRequestType = -1;
	/**
	 * With permissionRequestType, holds one pending set-as-sound request while the settings screen
	 * or a permission dialog is up. The type is 1, 2 or 3 for ringtone, notification or alarm, and
	 * is also the permission request code; -1 in either field means nothing is pending.
	 */
	private int permissionTrackIndex = -1;

	// For the playlist and how to get it
	private Playlist playlist;
	/**
	 * An autoplay request from the launching intent, either a track index or a start at track 0.
	 * Whichever of updateList and onServiceConnected first sees both a playlist and a bound
	 * service acts on it and resets it, so it fires at most once.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Decides where the playlist comes from: when true, the playlist manager service loads or
	 * expands it and the screen saves it back to JSON on stop and reloads it on restart; when
	 * false, onCreate builds it directly from the resource arrays.
	 */
	private boolean playlistExpandable;

	// For audio stream type
	private PlayerType streamType = PlayerType.STREAM;

	// Display rotation at creation
	private int displayRotation = -1;

	// For instant messages
	private Toast toast = null;
	
	// For identifying dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * A managed dialog id for the indeterminate progress dialog. Showing it starts the metadata
	 * fetch in onPrepareDialog; DIALOG_TRACK_INFO is the dialog that shows the result.
	 */
	private static final int ID_TRACK_INFO_REQ = 3;

	// Context menu groups
	private static final int GROUP_SET_AS_RINGTONE = 1;
	/**
	 * Group ids for the per-track context menu. onCreateContextMenu adds entries under these
	 * groups with the track index as the item id, and onContextItemSelected dispatches on the
	 * group; the cache and playback commands there use the numeric groups 11 to 19.
	 */
	private static final int GROUP_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_AS_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_VIEW_TRACK_INFO = 6;

	// For track information display
	boolean showingTrackInfo;
	/**
	 * Set true when a configuration-change instance is retained and back to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * The inflated track info layout. onCreateDialog creates it once, onPrepareDialog fills its
	 * sections, and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The scroll offset of the track info dialog: captured in onSaveInstanceState, restored into
	 * the field by onCreate, and applied by a posted scroll in onPrepareDialog. Every new info
	 * request sets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The text of the track info dialog is kept in fields and in the saved state, not only in the
	 * views, so the dialog can be rebuilt with the same content after a rotation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * The track whose metadata is being fetched. It is non-null while a fetch is pending, is saved
	 * as a parcelable, and onPrepareDialog reads it to decide how to fetch; the callbacks clear it
	 * when the dialog is shown.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream uri by isNewTrackHtml; a live stream whose uri equals it is shown
	 * with empty stats instead of being fetched. It is volatile because it may be read from more
	 * than one thread, and it survives rotation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	// For colors
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when they are off. applyTheme derives it from
	 * activeColor; both fields start at the same value until a theme color is applied.
	 */
	private int inactiveColor = 0xdfffffff;

	// For the refresh action
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction decides whether the options menu keeps its refresh item. refreshInProgress
	 * records that an animation was asked for before that item existed, so onCreateOptionsMenu can
	 * start it once the menu is built.
	 */
	private boolean needRefreshAction, refreshInProgress;

	// For context menu
	private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true;
	/**
	 * Keeps or removes the share action in the options menu; the four flags above gate the
	 * matching context menu entries both when the menu is built and when an entry is handled.
	 */
	private boolean shareMenuEnabled = true;

	// For music controls
	private TextView currentTimeView, totalTimeView, titleView;
	/**
	 * These control views are looked up lazily by the setters and dropped in playTrack and onStop,
	 * so the next update finds them again in the current layout.
	 */
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;

	// For the now-playing indicator
	private boolean blinkVisible = false;
	/**
	 * Makes the elapsed-time text blink while playback is paused: each tick flips blinkVisible and
	 * shows or hides the view. The state receiver starts it on Paused, and stopBlinking halts it
	 * and forces the text visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the activity, so its posts run on the thread that created the activity;
	 * metadata callbacks post dialog work through it.
	 */
	private final Handler handler = new Handler();

	// For updating the seek bar while playing
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Refreshes the seek bar and elapsed time once a second and posts itself again only
			// while the service reports playing, so the loop ends by itself on pause or stop. A
			// position of -1 means the service does not know the position, and the time shows
			// 0:00.
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for a track as the title, then the non-empty parts of album, artist
	 * and year in parentheses, then the uri, all passed into the listening_to string. Example:
	 * title "Song", no album, artist "Band", year "1999", uri "a.mp3" gives "Song (Band, 1999)
	 * a.mp3". Without a title only the uri is used, and a null item passes an empty string into
	 * the format.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		String result = getString(R.string.listening_to, text);
		return result;
	}

	/**
	 * Computes the control colors and applies them to whichever controls exist. A swatch of -1
	 * means no color was given, so the text color of the toolbar theme is used; if there is no
	 * toolbar theme either, activeColor keeps its current value. onCreate calls it with -1 and
	 * onToolbarSwatchReady calls it with the profile color.
	 */
	private void applyTheme(int swatchColor) {
		// Get the swatch color
		if (swatchColor == -1) {
			// No color was specified; take it from the toolbar theme, if any
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				Context defaultThemeResId = ThemeUtils.getThemedContext(this, toolbarThemeResId);
				swatchColor = ThemeUtils.getTextColor(defaultThemeResId);
				activeColor = swatchColor;
			}
		} else {
			activeColor = swatchColor;
		}

		// inactiveColor starts as activeColor and is dimmed by the toolbar theme when there is
		// one, so without a toolbar theme the on and off indicator states share one tint.
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			Context themeResId = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			inactiveColor = ThemeUtils.getInactiveColor(themeResId, activeColor);
		}

		// Set the button colors if they have been created
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the title color
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		// Set the colors for the other buttons
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators get the inactive tint here as a baseline;
		// updateShuffleIndicator and updateRepeatIndicator switch them to the active tint when
		// their mode is on.
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the resource arrays. A fresh
	 * playlist with the saved shuffle and repeat modes is placed in the manager first, then the
	 * EXPAND intent names the resource arrays and the JSON file to save to. The result comes back
	 * as a PLAYLIST_EXPANDED broadcast, and the refresh animation runs until that broadcast or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		// Start the playlist expansion
		Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593802_PlaylistManager.class);

		// Get a new playlist object using the expander
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The same id string is given to the playlist built from resources in onCreate, so both
		// ways of building the list produce playlists with one id.
		expander.id = "Audio593802/playlist_23";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleModeOrDefault();
		expander.repeatMode = getRepeatModeOrDefault();
		expander.ownerName = getClass().getName();

		// Place the playlist in the playlist manager
		Audio593802_PlaylistManager.setCurrentPlaylist(expander.build());

		// Start the playlist expander service
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593802_track_files);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593802_track_titles);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593802_track_descriptions);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593802_track_types);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593802_playlist.json");
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// SAVE_AFTER_EXPANDING makes the manager write the expanded list to the JSON file; this is
		// why the PLAYLIST_EXPANDED handler does not call savePlaylistToFile itself.
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The shared preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is a different store
	 * from getPreferences, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		int mode = MODE_PRIVATE;
		String prefsName = "com.bravenix.kenangan.indonesia.ngono.AudioActivity";
		return getSharedPreferences(prefsName, mode);
	}

	/**
	 * The playlist and service fallbacks apply only when getSavedRepeatMode returns null, which
	 * happens only when getPrefs returns null, because the stored value is read with OFF as its
	 * default. In practice the saved or default preference wins.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			// By default, no repeat
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			// By default, no shuffle
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
	 * RepeatMode constant, so only names written by setRepeatMode should be stored under this key.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Stored under PLAYLIST_MODE, not a shuffle key; setShuffleMode writes the same key,
			// and an unknown name makes valueOf throw.
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved; updateList
	 * calls it after each adapter change.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example with an empty list,
			// and is stored as row 0 so restoreListPosition never gets -1.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Before Android 6.0 the ability to change system settings comes with the app's manifest, so
	 * it is treated as granted; from 6.0 on the user must grant it on the system screen opened by
	 * requestWriteSettingsPermission.
	 */
	private boolean canWriteSettings() {
		boolean granted;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			granted = true;
		} else {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
	 * counts as having phone service. The result hides the ringtone menu entry and stops
	 * setAsSound from setting a ringtone.
	 */
	private boolean hasPhoneService() {
		boolean result = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			result = true;
		} else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
	}

	/**
	 * Only MEDIA_MOUNTED, the read-write state, counts; a read-only mount returns false.
	 */
	private static boolean isExternalStorageMounted() {
		boolean mounted = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mounted = true;
		}
		return mounted;
	}

	/**
	 * Turns the cache file name into a full path through the bound cache service and checks that
	 * the file exists. It returns false when the cache service is not bound or the name is null or
	 * empty, and CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFileAvailable(String cachedPath) {
		return cacheService != null && cachedPath != null && cachedPath.length() > 0
				&& new File(cacheService.getCachedPath(cachedPath)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml. onPrepareDialog uses it to choose
	 * between fetching stream metadata and showing the dialog with empty stats.
	 */
	private boolean isNewTrackHtml(String uri) {
		boolean groundState = uri != null && !uri.equals(lastBadHtml);
		return groundState;
	}

	/**
	 * Here "playing" means that the service holds the same playlist as this screen, whatever its
	 * playback state; the control handlers and AudioServiceReceiver use it to ignore a service
	 * busy with another list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Asks the playlist manager to load the saved JSON file, passing the age limit in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
	 * makes PlaylistManagerReceiver expand the playlist from resources instead.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		// Start the playlist loading
		String filename = "Audio593802_playlist.json";
		Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager.action.LOAD", null, this, Audio593802_PlaylistManager.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Marks the track as current, hands this screen's playlist to the service and sends a play
	 * intent for the index. recyclerView must already be set, because its adapter supplies the
	 * item.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// Get the correct audio item to play, from the playlist
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The adapter item is used only as a check: when the index has no item, nothing is sent to
		// the service.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// startIndex 0 and auto-resume off are set the same way before every play, pause or
			// stop command this screen sends.
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			// Send the "play track" intent to the service
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the title view makes the next updateSeekBarAndTitle look it up again and,
			// since it is then null, always replace the title with the service's now-playing text.
			titleView = null;

			// When the service is not yet bound, the play intent is also used to bind it, and
			// onServiceConnected refreshes the controls; when it is bound, the controls are
			// refreshed at once.
			if (!serviceBound) {
				// Connect to service
				serviceStartRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarAndTitle();
			}
		}
	}

	/**
	 * Stores the pending request, then asks the user to allow changing system settings. On OK it
	 * opens the write-settings screen for this package with request code 50; onActivityResult
	 * checks for code 50 and continues with startSetRingtone if permission now exists. Cancel,
	 * dismissal and any other button clear the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		permissionRequestType = type;
		permissionTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Do nothing if the user refuses
							permissionRequestType = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Do nothing if the user refuses by canceling
					permissionRequestType = -1;
					permissionTrackIndex = -1;
				}
			});
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist before the SAVE intent starts
	 * it; the intent carries only the file name.
	 */
	private void savePlaylistToFile() {
		String filename = "Audio593802_playlist.json";
		Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager.action.SAVE", null, this, Audio593802_PlaylistManager.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", filename);
		Audio593802_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Runs a chain of checks before starting SetRingtoneService: external storage mounted, a
	 * playlist present, a valid index, a track that is not a live stream, and, for a ringtone,
	 * phone service. Each failure shows its own toast; the service gets the item, the playlist
	 * folder and the RingtoneManager type, and reports back through SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			// Get the audio item from the playlist
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (item != null) {
				// Live streams have no file to copy, so they cannot become a sound; the type label
				// in the message comes from getTypeLabel, which throws for any type other than the
				// three RingtoneManager types passed here.
				if (item.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else if  (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Writes the elapsed-time text, looking the view up first if it is not cached.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, updates the indicator, stores the mode
	 * under REPEAT_MODE so getRepeatModeOrDefault returns it later, and shows a toast when a
	 * message is given. The options menu passes null for no toast; the indicator button passes a
	 * message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on this screen's playlist and on the service's playlist, shuffling each when
	 * the mode becomes SHUFFLE, then updates the indicator, stores the mode under PLAYLIST_MODE
	 * and toasts any message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist prevPlaylist = null;
		if (audioService != null) {
			prevPlaylist = audioService.getPlaylist();
		}
		if (prevPlaylist != null) {
			prevPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is not shuffled again when hasSameOrder reports it already
				// matches the freshly shuffled list of this screen, so the two keep one order;
				// with no playlist on this screen it is shuffled on its own.
				boolean wasPlayingThisPlaylist =
						playlist != null ? prevPlaylist.hasSameOrder(playlist) : false;
				if (!wasPlayingThisPlaylist) {
					prevPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The status text is shown in the time_total view, which holds the track's total duration or
	 * 0:00.
	 */
	private void setStatusText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText keeps the current title so that updateSeekBarAndTitle and the receivers can tell
	 * whether the no_track placeholder is showing, and so it can be restored after rotation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for messages and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getTypeLabel(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String typeLabel = getString(resId);
		return typeLabel;
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * One Toast is reused and its text replaced, so repeated taps on shuffle or repeat replace the
	 * message on screen rather than queuing a toast per tap. Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Fills the dialog fields for a live stream. Album, artist and year are set empty here, so
	 * onPrepareDialog hides those sections; the stream statistics go into the Shoutcast section as
	 * status, listeners, peak, maximum and bitrate lines.
	 */
	private void showTrackInfo(AudioItem item, LoadResult trackStats) {
		// Save track information in case the user rotates the device
		String notAvail = "";
		trackInfoTitle = item.title;
		trackInfoAlbum = notAvail;
		trackInfoArtist = notAvail;
		trackInfoYear = notAvail;

		// Set shoutcast stream information, if provided
		String nl = System.getProperty("line.separator");
		// emptyStats is compared by reference, so only that exact object counts as no statistics;
		// showDetailsDialogFor passes it for streams that are not fetched.
		if (trackStats != null && trackStats != LoadResult.emptyStats()) {
			// Append the stream title, if any
			String trackTitle = trackStats.getDescription();
			if (trackTitle.length() > 0) {
				// Example: a track titled "Radio" with a stream description "Morning Show" gets
				// the title "Radio", a blank line, then "Morning Show".
				trackInfoTitle = item.title + nl + nl + trackTitle;
			}

			// Create shoutcast content
			trackInfoShoutcast = "";
			// The online flag is an int; 0 reads as offline and any other value as online.
			int statusCode = trackStats.online;
			String status;
			// A non-zero online flag counts as online.
			if (statusCode != 0) {
				status = getString(R.string.metadata_status_online);
			} else {
				status = getString(R.string.metadata_status_offline);
			}
			trackInfoShoutcast += status + nl;

			String listeners = getString(R.string.metadata_current_listeners, trackStats.currentListeners, trackStats.uniqueListeners);
			trackInfoShoutcast += listeners + nl;

			String peakListeners = getString(R.string.metadata_peak_listeners, trackStats.peakListeners);
			trackInfoShoutcast += peakListeners + nl;

			String maxListeners = getString(R.string.metadata_max_listeners, trackStats.maxListeners);
			trackInfoShoutcast += maxListeners + nl;

			String bitRate = getString(R.string.metadata_bitrate, trackStats.bitrate);
			trackInfoShoutcast += bitRate;
		} else {
			trackInfoShoutcast = "";
		}

		// Store description
		trackInfoDescription = item.description;
	}

	/**
	 * The completion point for a stream metadata fetch. It clears the pending item and task, then
	 * posts the dialog work to the handler so the dialog calls run on the handler's thread.
	 */
	void showDetailsDialogFor(final AudioItem item, final LoadResult trackStats) {
		gettingTrackItem = null;
		trackInfoTask = null;

		// Call the dialog from the UI thread
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next info request
					// creates it again and onPrepareDialog starts a new fetch for it.
					removeDialog(ID_TRACK_INFO_REQ);
					showTrackInfo(item, trackStats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * When the refresh menu item already exists the animation starts at once and the flag is
	 * cleared; when the menu has not been built yet the flag stays true, and onCreateOptionsMenu
	 * starts the animation later.
	 */
	private void startRefreshAnimation() {
		refreshInProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
	}

	/**
	 * Stores the pending request and checks the permission to write external storage. If it is
	 * granted the sound is set right away and the pending request cleared; otherwise the
	 * permission is requested, after an explanation dialog when the system says one should be
	 * shown, and onRequestPermissionsResult finishes the job.
	 */
	private void startSetRingtone(int requestType, int index) {
		permissionRequestType = requestType;
		permissionTrackIndex = index;

		// Ask the user for permission to write the file
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Example: request type 2 with permission already granted calls setAsSound with
		// TYPE_NOTIFICATION; a type outside 1 to 3 sets nothing but still clears the pending
		// request.
		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			// Start a service to set the sound; request types 1, 2 and 3 map to
			// ringtone, notification and alarm
			switch (requestType) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestType = -1;
			permissionTrackIndex = -1;
		} else {
			// Ask for permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the pending request type, 1 to 3, which
							// onRequestPermissionsResult maps back to the sound type.
							ActivityCompat.requestPermissions(Audio593802.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// User turned down the request
							permissionRequestType = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// User turned down the request
						permissionRequestType = -1;
						permissionTrackIndex = -1;
					}
				}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
	}

	/**
	 * Does nothing until the elapsed-time view has been looked up, because it must leave that view
	 * visible after stopping.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears refreshInProgress whether or not the menu item exists, so a stale request is not
	 * replayed when the menu is built.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Gives the service the newly loaded playlist while keeping the service's current track. If
	 * the service plays a list with a different identity it is left alone. Otherwise the current
	 * index is carried over and the player state is copied into the new list before the service
	 * receives it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.ensureInitialized runs before the playlist comparisons below.
				Playlist.ensureInitialized();
				// Callers assign the new playlist to the playlist field first, so this test asks
				// whether the service already holds that very object; if it does, no index needs
				// carrying over.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						// The service plays another playlist; leave it alone
						return;
					}
					// Same playlist, but different object; copy the current index
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while the new list's item there is the item
					// the service is actually playing. Otherwise the playing item is looked up in
					// the new list, first as an item and then by its uri. The result is -1 when
					// the item is absent or nothing is playing.
					if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Use the current track to search the new playlist
						AudioItem checkItem = audioService.getCurrentItem();
						if (checkItem != null) {
							currentIndex = newPlaylist.indexOf(checkItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(checkItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// Example: the service plays "b.mp3" at index 3, while the new list has a
					// different item at 3 and "b.mp3" at 5; the lookup by item finds 5, and the
					// new list's current index becomes 5. A result of -1 leaves the new list's
					// index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied whenever the service has a playlist, also when it was
				// already the same object.
				newPlaylist.playerState = audioService.getState();
			}

			// Copy the playlist object to service
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Shows the current playlist in the list, creating the adapter the first time and swapping its
	 * playlist afterwards, then restores the scroll position. If the service is already bound, it
	 * also handles a pending autoplay request here.
	 */
	private void updateList() {
		// Show the playlist
		if (recyclerView == null) {
			return;
		}
		// The row layout is given to the adapter only when it is created; later calls keep the
		// same adapter and only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter =
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio593802);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		restoreListPosition();

		// Autoplay starts a track only when the service is preparing, or paused on a different
		// playlist; otherwise the request is dropped, so a service already playing this list is
		// not restarted. Both flags are cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean startNewTrack = audioService.isPreparing()
						|| (audioService.isPaused() && !isSamePlaylist);
				if (startNewTrack) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean startNewTrack = audioService.isPreparing()
						|| (audioService.isPaused() && !isSamePlaylist);
				if (startNewTrack) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Sets the repeat icon and tint: ONE_TRACK gets the repeat-one icon and ALL_TRACKS the repeat
	 * icon, both in the active tint; any other mode gets the repeat icon in the inactive tint and
	 * returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Set the repeat indicator button
		ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			int colorId = inactiveColor;
			switch (repeatMode) {
			case ONE_TRACK:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				colorId = activeColor;
				break;

			case ALL_TRACKS:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// setColorFilter replaces the previous filter, so the primary-color filter set
				// here is replaced by the active tint applied after the switch.
				btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				colorId = activeColor;
				break;

			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			btn.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and only switches to the active tint; SEQUENTIAL resets the
	 * shuffle icon with the inactive tint; any other value resets it and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// Set the shuffle indicator button
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			int colorId = inactiveColor;
			switch (shuffleMode) {
			case SHUFFLE:
				colorId = activeColor;
				break;

			case SEQUENTIAL:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorId = inactiveColor;
				break;

			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			btn.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The pause button shows only when the caller reports playing and the service holds this
	 * screen's playlist; in every other case the play button shows instead.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playingThisPlaylist = false;
		if (isPlaying && isPlayingThisPlaylist()) {
			playingThisPlaylist = true;
		}

		// Update the play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Update the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Brings the seek bar, times, title and play or pause buttons in line with the service. With
	 * the service bound and on this playlist the seek bar is enabled and filled from the service;
	 * otherwise everything is reset to 0:00 and the no_track placeholder. The seek bar is looked
	 * up on every call because onStop drops it.
	 */
	private void updateSeekBarAndTitle() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				// Enable the seek bar
				seekBar.setEnabled(true);

				// Without a loaded track the service has no duration to give, so the bar stays
				// enabled at 0 but keeps its previous maximum.
				if (audioService.hasTrack()) {
					// Configure the seek bar
					seekBar.setMax(audioService.getDuration());

					// Display the track title
					boolean mustSetTitle = false;
					if (titleView == null) {
						mustSetTitle = true;
					} else if (statusText == null) {
						mustSetTitle = true;
					} else {
						String dummyText = getString(R.string.no_track);
						if (statusText.equals(dummyText)) {
							mustSetTitle = true;
						}
					}
					if (mustSetTitle) {
						String text = audioService.getNowPlayingText();
						setTrackTitle(text);
					}

					// Display the current time of the elapsed track
					int pos = audioService.getPosition();
					String faketime = "0:00";
					String timeStr;
					// A position or duration of -1 means the service does not know it; the seek
					// bar goes to 0 and the text shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeStr = TimeFormatter.format(pos);
					} else {
						// Position is not known
						seekBar.setProgress(0);
						timeStr = faketime;
					}
					setCurrentTime(timeStr);

					// Display the total duration of the current track
					int dur = audioService.getDuration();
					if (dur != -1) {
						timeStr = TimeFormatter.format(dur);
					} else {
						// Duration is not known
						timeStr = faketime;
					}
					setStatusText(timeStr);

					// If the player is playing, then resume updating the seek bar
					if (audioService.isPlaying()) {
						// Restarts the once-a-second progress loop, which stops posting itself
						// when playback stops.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// No track playing in the playback session
					seekBar.setProgress(0);
				}

				// Make the seek bar functional
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service holds this
						// playlist; in that state the elapsed time follows the thumb.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				final String dummyText  = "0:00";
				setCurrentTime(dummyText);
				setStatusText(dummyText);
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// The list is redrawn in the reset branch so no row still shows a play state from
				// another playlist.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 belongs to the write-settings screen opened by
		// requestWriteSettingsPermission. If the user granted the permission, the stored
		// set-as-sound request continues, which may still ask for the storage permission;
		// otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionTrackIndex != -1) {
					startSetRingtone(permissionRequestType, permissionTrackIndex);
				}
			} else {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Audio593802_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String typeName = "Audio";
		return typeName;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the shared static helper with the "material" style name.
	 */
	@Override
	protected boolean isParentReachable() {
		return sHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands this playlist to the service and plays its current
	 * index, or 0 without a playlist. Pause and stop go to the service. Previous and next go to
	 * the service only while it holds this playlist; otherwise they only move the selection in
	 * this screen's playlist and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Send the play intent to the audio service
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// PLAYER_TYPE is always 0 here, as in every play and start intent this screen
					// builds.
					intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause the audio
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					// Stop the audio
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Select the previous item in the playlist
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					// Select the next item in the playlist
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any mode other
				// than SEQUENTIAL turns shuffle off.
				Playlist.ShuffleMode mode = getShuffleModeOrDefault();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
				// OFF, with a toast for each step.
				Playlist.RepeatMode mode = getRepeatModeOrDefault();
				switch (mode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
			}
		}
	}

	/**
	 * Dispatches a chosen context entry. The item id is the track index, as set by
	 * onCreateContextMenu, and the group picks the command. Handled groups return true even when a
	 * check inside them stops the action; unknown groups and an id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
		// Main menu items
		case GROUP_VIEW_TRACK_INFO:
			// The track is stored as the pending request and the progress dialog is shown;
			// onPrepareDialog then starts the fetch suited to the track.
			if (this.playlist != null) {
				AudioItem item = this.playlist.getItem(index);
				if (item != null) {
					gettingTrackItem = item;
					showDialog(ID_TRACK_INFO_REQ);
				}
			}
			break;

		case GROUP_SET_AS_RINGTONE:
			if (ringtoneEnabled) {
				// Each set-as-sound entry first makes sure the app may change system settings,
				// then goes through startSetRingtone with request type 1, 2 or 3, which checks the
				// storage permission.
				if (canWriteSettings()) {
					startSetRingtone(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;

		case GROUP_SET_AS_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					startSetRingtone(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;

		case GROUP_SET_AS_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					startSetRingtone(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;

		case GROUP_SHARE:
			if (shareEnabled) {
				Intent intent = null;
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(index);
					if (item == null) {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else {
						String subj = buildListeningText(item);
						// The fallback names the app, found through stationId, in the same
						// listening_to format.
						if (subj.length() == 0) {
							subj = getString(R.string.listening_to, AppInfo.getName(this, stationId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, subj);
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		// Cache menu items
		case 11:
			// Download the track, then play it
			if (this.playlist != null) {
				// Downloads the track and plays it when done. A PLAY intent for AudioService is
				// wrapped in a PendingIntent and handed to the cache service with the download, so
				// playback can start from the cache service after this screen is gone. Live
				// streams and items that cannot be downloaded are skipped without a message.
				AudioItem item = this.playlist.getItem(index);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator, so
					// this one and the playlist-load one below stay distinct.
					int requestCode = IdGenerator.next();
					Playlist itemPlaylist = this.playlist;
					String itemTitle = item.title;
					Intent sameIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY",
							null, this, AudioService.class);
					sameIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", index);
					sameIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
					if (itemPlaylist != null) {
						sameIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", itemPlaylist.id);
					}
					// The playlist id, the manager's action prefix and a PendingIntent that
					// reloads the saved JSON playlist travel with the play intent, so the service
					// receiving it can rebuild the playlist the index refers to.
					sameIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio593802_PlaylistManager.getActionPrefix());
					if (itemTitle != null && !itemTitle.isEmpty()) {
						sameIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", itemTitle);
					}
					Intent loadPlaylistIntent = Audio593802_PlaylistManager.createLoadIntent(this, "Audio593802_playlist.json");
					sameIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, sameIntent, 0);
					if (pendingIntent != null) {
						// With the cache service bound the download is requested directly;
						// otherwise the DOWNLOAD intent starts the cache service with autoplay on
						// and the play intent attached.
						if (cacheService != null) {
							cacheService.download(item.uri, false, true, pendingIntent);
						} else {
							// Start the service, which downloads the given track with autoplay
							Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", item.uri);
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Downloads the track without playing it, through the bound cache service when there is
		// one and otherwise through a DOWNLOAD intent with autoplay off.
		case 12:
			// Download the track without playing it
			if (this.playlist != null) {
				AudioItem item = this.playlist.getItem(index);
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", item.uri);
						intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.downloadSimple(item.uri);
					}
				}
			}
			break;

		// Cancelling needs the bound cache service; with no binding this command does nothing.
		case 13:
			// Cancel the download
			if (this.playlist != null && cacheService != null) {
				AudioItem item = this.playlist.getItem(index);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;

		// Groups 14 and 15 both play the track through playTrack.
		case 14:
		case 15:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop are sent only when the service holds this playlist and the chosen row is
		// its current track, so a command on another row does nothing.
		case 16:
			// Pause the track
			if (audioService != null && this.playlist != null
					&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case 17:
			// Stop the track
			if (audioService != null && this.playlist != null
					&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		// Restarts a track from the start. For the current track of this playlist the service
		// seeks to 0 and the cached progress is reset; for any other track only the cached
		// progress is reset, which needs the cache service. The list is redrawn only if something
		// changed.
		case 18:
			// Restart the track
			if (audioService != null && this.playlist != null) {
				boolean mustRefresh = false;
				if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.updateProgress(this.playlist.getUri(index), 0);
					}
					mustRefresh = true;
				} else if (cacheService != null) {
					cacheService.updateProgress(this.playlist.getUri(index), 0);
					mustRefresh = true;
				}
				if (mustRefresh) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		// Removes the cached file through the bound cache service, or through a DELETE intent when
		// it is not bound.
		case 19:
			// Remove the cached file
			if (this.playlist != null) {
				AudioItem item = this.playlist.getItem(index);
				if (item != null) {
					if (cacheService == null) {
						Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", item.uri);
						startService(intent);
					} else {
						cacheService.deleteCache(item.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Builds the screen in a fixed order: inflate the control bar, wire its buttons, set up the
	 * list, restore the saved state, read the autoplay request, then choose how to get the
	 * playlist. When the manager is already loading or expanding, this screen waits for its
	 * broadcast instead of starting another job. Theme colors are applied last, once all controls
	 * exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setToolbarTitle(R.string.Audio593802_activity_title);

		// Get the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Configure the music controls from the stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The control bar is inflated from a ViewStub; if inflation yields nothing the stub is
		// hidden and the null checks below skip the missing buttons.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1, View.NO_ID, lets the inflated root keep its own id from the
			// music_controls layout, which onToolbarSwatchReady uses to find it.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Setup the listener for the play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Setup the listener for the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Setup the listener for the previous button
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Setup the listener for the next button
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Setup the listener for the shuffle indicator button
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Setup the listener for the repeat indicator button
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// Configure the list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Improve performance by stating that changes in content do not change the layout size
		// of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// Create a layout manager
		layoutManager = new LinearLayoutManager(this);

		// Use the layout manager
		recyclerView.setLayoutManager(layoutManager);

		// stationId is resolved once from the app name resource and used for the share fallback
		// text.
		if (stationId == -1) {
			stationId = AppInfo.getNameResId(this);
		}

		// Get configuration settings
		boolean handleCacheAutoplay = false;
		// State is restored before the playlist source is chosen, because a showing info dialog or
		// a pending info request changes the age limit passed to loadPlaylist.
		if (savedInstanceState != null) {
			// Restore configuration settings after screen is rotated
			boolean b = savedInstanceState.getBoolean("ShowingTrackInfo");
			// handleCacheAutoplay becomes true when the info dialog was showing or an info request
			// was pending before the restart.
			showingTrackInfo = b;
			handleCacheAutoplay = b;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				handleCacheAutoplay = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// This key restores refreshInProgress, so a refresh animation requested before the
			// rotation is started again once the menu exists.
			b = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshInProgress = b;
			b = savedInstanceState.getBoolean("NeedRefreshAction");
			needRefreshAction = b;
			b = savedInstanceState.getBoolean("PlaylistIsExpandable");
			playlistExpandable = b;
		}

		// Read the autoplay request
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launching intent asked for no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayPending starts false, so only an AutoPlayTrack index can trigger autoplay after
		// creation.
		this.autoPlayPending = false;

		// True unless the playlist manager is busy loading or expanding this playlist.
		boolean reloadPlaylist = Audio593802_PlaylistManager.isLoadingOrExpanding(this) ? false : true;
		if (reloadPlaylist) {
			// The resource arrays decide whether the playlist is expandable; only then does it go
			// through the manager service, and only then is the refresh action offered.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio593802_track_types, R.array.Audio593802_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Only when neither the info dialog nor a pending info request was restored is a
				// saved file up to a day old accepted; otherwise the age limit passed is 0.
				if (!showingTrackInfo && !handleCacheAutoplay) {
					// Accept a saved playlist up to a day old
					loadPlaylist(86400000L);
				} else {
					loadPlaylist(0);
				}
			} else {
				// Create the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Built synchronously from the four resource arrays with the saved modes, so the
				// list can be shown in this call without waiting for a broadcast.
				expander.id = "Audio593802/playlist_23";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio593802_track_files, R.array.Audio593802_track_titles, R.array.Audio593802_track_descriptions, R.array.Audio593802_track_types);
				resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleModeOrDefault();
				resourceExpander.repeatMode = getRepeatModeOrDefault();
				resourceExpander.ownerName = getClass().getName();
				playlist = resourceExpander.build();

				// Show the list
				updateList();
			}
		} else {
			// On a fresh start while the manager is already busy, the expandable flag and refresh
			// action are taken from the resources; after a restart they keep their restored
			// values.
			if (savedInstanceState == null) {
				// Activity and app were just started
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio593802_track_types, R.array.Audio593802_track_files);
			}
			// Only an expansion in progress starts the refresh animation; a plain load shows none.
			if (Audio593802_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Configure the volume to control the audio stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Configure the ad view and request an ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad is loaded into contentAdLayout here and again from onDelayedAdLoad.
		AdManager.loadAd(this, adLayout);

		// Get the display rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The rotation at creation is stored in displayRotation.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Called with -1 so the colors come from the toolbar theme until onToolbarSwatchReady
		// supplies a profile color.
		applyTheme(-1);
	}

	/**
	 * The managed-dialog system calls this once per id until removeDialog, and onPrepareDialog
	 * runs before every showing. The info request dialog is removed after each use, so each
	 * request goes through onPrepareDialog again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Inflate the layout for this dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			// Display the dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create()
					;
			break;

		// An indeterminate progress dialog whose cancellation stops the running task, clears the
		// pending item and removes the dialog; with no task running, cancelling leaves that state
		// alone.
		case ID_TRACK_INFO_REQ:
			// Allocate a progress dialog
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Stop loading the track information
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(ID_TRACK_INFO_REQ);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Builds the options menu: the share item always shows in the action bar when sharing is on
	 * and is removed otherwise, and the refresh item is kept only when the playlist can be
	 * expanded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate a menu with commands for this activity
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			// Find the share menu item
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Find the refresh menu item
		if (needRefreshAction) {
			// The refresh item is remembered so the refresh animation can expand and collapse its
			// action view; a refresh requested before this point is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload is called with the inflater and false as its last argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Cancels any metadata task and clears the pending request; the audio binding was already
	 * released in onStop, so only the reference to the service is dropped.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		// Clearing the reference makes every later service check take its no-service path.
		audioService = null;

		// Destroy the activity
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Refresh saves the list position and expands the playlist again;
	 * share builds the text from the service's current track, or the playlist's current item, or
	 * the app name; the mode items set modes without a toast. Whenever result stays false the
	 * superclass also handles the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		// This item always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.refresh:
			// Get the updated playlist
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.share: {
			String text = "";
			// With a track in the service, the text is the now-playing text in the listening_to
			// format unless it is empty or the no_track placeholder, followed by the track's uri
			// when it has one.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				String dummyText = getString(R.string.no_track);
				if (nowPlayingText != null && nowPlayingText.length() > 0) {
					if (!nowPlayingText.equals(dummyText)) {
						text = getString(R.string.listening_to, nowPlayingText);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				String subj = buildListeningText(currentItem);
				text = subj;
			}
			// Example: no track in the service and no current index in the playlist leaves the
			// text empty, so it becomes listening_to with the app name.
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getName(this, stationId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			result = true;
			break;
		}

		// The shuffle items leave result false, so after the mode is set the superclass also gets
		// the item.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				// Stop the audio
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			break;

		default:
			break;
		}
		// Items handled here return true without reaching the superclass; all others go to it.
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving here keeps the scroll row and playlist state stored whenever the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		this.retainingConfig = false;
	}

	/**
	 * Runs before each showing of a managed dialog. For the info dialog it fills the sections from
	 * the stored fields, hiding each section's heading, line and text when its value is empty. For
	 * the progress dialog it starts the fetch for the pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// The info dialog is filled only while showingTrackInfo is set; the OK button and
		// cancellation clear that flag.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					// Set the title
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String title;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						} else {
							title = getString(R.string.track_has_no_title);
						}
						tv.setText(title);
					}

					// Set the artist
					View artistHdr = trackInfoView.findViewById(R.id.artist_heading);
					View artistHdrLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section follows the same rule: a null or empty value hides all three
					// views, any other value fills the text and shows them.
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (artistHdr != null) {
							artistHdr.setVisibility(View.GONE);
						}
						if (artistHdrLine != null) {
							artistHdrLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					} else {
						if (artistHdr != null) {
							artistHdr.setVisibility(View.VISIBLE);
						}

						if (artistHdrLine != null) {
							artistHdrLine.setVisibility(View.VISIBLE);
						}

						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}

					// Set the album
					View albumHdr = trackInfoView.findViewById(R.id.album_heading);
					View albumHdrLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (albumHdr != null) {
							albumHdr.setVisibility(View.GONE);
						}
						if (albumHdrLine != null) {
							albumHdrLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					} else {
						if (albumHdr != null) {
							albumHdr.setVisibility(View.VISIBLE);
						}

						if (albumHdrLine != null) {
							albumHdrLine.setVisibility(View.VISIBLE);
						}

						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}

					// Set the year
					View yearHdr = trackInfoView.findViewById(R.id.year_heading);
					View yearHdrLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (yearHdr != null) {
							yearHdr.setVisibility(View.GONE);
						}
						if (yearHdrLine != null) {
							yearHdrLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					} else {
						if (yearHdr != null) {
							yearHdr.setVisibility(View.VISIBLE);
						}

						if (yearHdrLine != null) {
							yearHdrLine.setVisibility(View.VISIBLE);
						}

						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}

					// Set the Shoutcast streamer status text
					View scHdr = trackInfoView.findViewById(R.id.shoutcast_heading);
					View scHdrLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (scHdr != null) {
							scHdr.setVisibility(View.GONE);
						}
						if (scHdrLine != null) {
							scHdrLine.setVisibility(View.GONE);
						}
						if (scView != null) {
							scView.setVisibility(View.GONE);
						}
					} else {
						if (scHdr != null) {
							scHdr.setVisibility(View.VISIBLE);
						}

						if (scHdrLine != null) {
							scHdrLine.setVisibility(View.VISIBLE);
						}
						
						if (scView != null) {
							scView.setText(trackInfoShoutcast);
							scView.setVisibility(View.VISIBLE);
						}
					}

					// Set the description
					View descHdr = trackInfoView.findViewById(R.id.description_heading);
					View descHdrLine = trackInfoView.findViewById(R.id.description_line);
					TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (descHdr != null) {
							descHdr.setVisibility(View.GONE);
						}
						if (descHdrLine != null) {
							descHdrLine.setVisibility(View.GONE);
						}
						if (descView != null) {
							descView.setVisibility(View.GONE);
						}
					} else {
						if (descHdr != null) {
							descHdr.setVisibility(View.VISIBLE);
						}

						if (descHdrLine != null) {
							descHdrLine.setVisibility(View.VISIBLE);
						}

						if (descView != null) {
							descView.setText(trackInfoDescription);
							descView.setVisibility(View.VISIBLE);
							// The scroll is posted to the scroll view so it runs after the new
							// description has been laid out; scrolling before layout would have no
							// content height to scroll into.
							ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								final ScrollView scrollView = sv;
								sv.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
		} else if (id == ID_TRACK_INFO_REQ) {
			// Starts the fetch for the pending track. A live stream is fetched as stream metadata
			// unless its uri matches lastBadHtml; a track stored as an asset is read through a
			// file descriptor; any other track is read from its uri. Each path reports back to a
			// callback that shows the info dialog.
			AudioItem item = gettingTrackItem;
			if (item != null) {
				boolean isLive = item.type.isLiveStream();
				if (isLive) {
					// A stream whose uri equals lastBadHtml is not fetched again; the dialog opens
					// at once with empty stats.
					if (isNewTrackHtml(item.uri)) {
						// Start the track info task
						gettingTrackItem = item;
						String url = item.uri;
						TrackDownloadListener callback = new TrackDownloadListener(this, item);
						TrackInfoTask downloadTask = new MetadataTask(callback);
						trackInfoTask = downloadTask;
						String[] urls = new String[]{url};
						downloadTask.execute(urls);
					} else {
						// Show the dialog
						showDetailsDialogFor(item, LoadResult.emptyStats());
					}
				} else {
					gettingTrackItem = item;
					TrackInfoReceiver callback = new TrackInfoReceiver(this, item);
					// Asset files are opened from the APK's assets; other files are handed to
					// FileMetadataTask by their uri.
					boolean useAsset = item.isAsset();
					if (useAsset) {
						TrackInfoTask assetHandler = new AssetInfoTask(callback);
						trackInfoTask = assetHandler;
						try {
							String filename = item.uri;
							// Asset paths are relative to the playlist folder when one is set.
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder == null || "".equals(audioFolder)) {
								// Filename is unchanged
							} else {
								filename = audioFolder + "/" + filename;
							}
							// openFd throws IOException for a missing file or one that cannot be
							// opened as a descriptor.
							AssetFileDescriptor afd = getAssets().openFd(filename);
							// Start the audio file information load
							assetHandler.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the pending state is cleared and a
							// fallback is posted.
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallback(this, item));
							}
						}
					} else {
						TrackInfoTask fileHandler = new FileMetadataTask(callback);
						trackInfoTask = fileHandler;
						String[] params = new String[] { item.uri };
						fileHandler.execute(params);
					}
				}
			} else {
				// With no pending track, for example after it was cleared before the dialog was
				// shown again, a failure callback is posted instead.
				if (handler != null) {
					handler.post(new TrackInfoFailure(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown; any shuffle mode other than SEQUENTIAL checks the "on" entry, and any repeat
	 * mode not listed checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set the correct shuffle mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem;
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					subItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					subItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		// Set the correct repeat mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem;
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				int resId;
				switch (repeatMode) {
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;

				case OFF:
				default:
					resId = R.id.repeat_mode_off;
					break;
				}
				subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from startSetRingtone and select the sound type; the track index
	 * comes from the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Set the ringtone
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Set the notification sound
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Set the alarm sound
				setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			// Let superclass handle it
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every result, granted or not and whatever its code,
		// so a later result never reuses an old index.
		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed by the manager's last status:
	 * EXPANDED expands again and SAVED reloads the saved file; any other status leaves the list as
	 * it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			// Get the updated playlist
			PlaylistStatus playlistStatus = Audio593802_PlaylistManager.readStatus(this);
			// readStatus reports the manager's last completed operation for this playlist.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Reload the saved playlist, accepting one up to a day old
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that an instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and title state under the keys that onCreate restores; the info dialog's
	 * scroll is read only while that dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the stored offset is not written here.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service, registers the three local broadcast receivers and refreshes the
	 * controls. A bind in flight or an existing binding is not repeated.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Determine the desired stream type from preferences
		streamType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running; the START action and player
		// type 0 travel in the bind intent, and onServiceConnected continues once the binding is
		// made.
		if (!serviceBound && !serviceStartRequested) {
			// Connect to service
			serviceStartRequested = true;

			// Send the start service intent
			int playerType = 0;
			Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", playerType);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Local broadcasts stay inside this process. TRACK_CHANGED is in the filter but
		// AudioServiceReceiver takes no action for it.
		if (audioReceiver == null) {
			// Request to receive broadcasts when the audio state changes (e.g.,
			// playing, paused, stopped, etc.)
			IntentFilter filters = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
			filters.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filters.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
			filters.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
			filters.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				// The receiver is registered only if it was just created, which the null check
				// before it guarantees for this call.
				broadcastManager.registerReceiver(audioReceiver, filters);
			}
		}

		// Set up to receive intents when a sound has been set
		if (ringtoneReceiver == null) {
			// Answers from SetRingtoneService, received but given no handling in
			// SetRingtoneReceiver.
			IntentFilter filters = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
			filters.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filters);
			}
		}

		// Set up to receive intents for the playlist status
		if (playlistReceiver == null) {
			// All playlist manager answers for this screen's actions: loaded, not loaded, saved,
			// expanded and error.
			IntentFilter filters =
					new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filters.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filters.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filters.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filters.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filters);
			}
		}

		// Brings the controls up to date at once from whatever state the service reference has;
		// the bind's callback refreshes them again when it connects.
		updateSeekBarAndTitle();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds the service, unregisters the receivers, drops the
	 * cached views and stops the refresh animation.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skipping the save while the manager is busy avoids a second write to the same JSON file
		// during an expansion or a save.
		if (playlistExpandable && !Audio593802_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Clearing both flags lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			// The service reference itself is kept after unbinding; onDestroy is where it is
			// dropped.
			serviceStartRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Receives toolbar colors; a bar color of -1 means none was given and the control bar keeps
	 * its background, while the profile color, including -1, goes to applyTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int barColor, int profileColor) {
		// Get bar color
		if (barColor != -1) {
			this.toolbarColor = barColor;
			LinearLayout llMusic = (LinearLayout) findViewById(R.id.music_controls);
			if (llMusic != null) {
				llMusic.setBackgroundColor(this.toolbarColor);
			}
		}

		applyTheme(profileColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Nothing to do when the user leaves
	}

	/**
	 * Negative indexes are header rows and start nothing; any other index plays that track.
	 */
	@Override
	public void onItemClick(int index) {
		// Header rows report negative indexes, so they never reach playTrack.
		if (index < 0) {
			// Header item
			// Do nothing
		} else if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the menu for one row. The item id of every entry is the track index, which
	 * onContextItemSelected reads back. The info entry appears only when the item exists, and the
	 * ringtone entry only when the device has phone service.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu,int index) {
		// Create the context menu for an audio item
		if (playlist != null) {
			// Out-of-range indexes get an empty menu.
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				boolean itemAvail = item != null;
				if (itemAvail) {
					menu.setHeaderTitle(item.title);
					menu.add(GROUP_VIEW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasPhoneService()) {
					menu.add(GROUP_SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(GROUP_SET_AS_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(GROUP_SET_AS_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Define the connection between the activity and the audio service
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs when the audio service binding is made: refreshes the controls, starts blinking if
		// the service is paused on this playlist, reconciles the two playlists, handles a pending
		// autoplay and shows the current shuffle and repeat modes.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBarAndTitle();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Sync the activity playlist with the service playlist
			if (playlist != null && audioService != null) {
				// Get the playlist from the audio service
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one receives this screen's playlist.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Load the current playlist into the audio service
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else {
					// When the service already holds the same playlist, this screen adopts the
					// service's object, so both share one current index and state, and the adapter
					// switches to it.
					if (playlist.isSameAs(servicePlaylist)) {
						// Update the current playlist
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Here a new track starts when the service is stopped, or paused on another
				// playlist; a service already playing or preparing is left alone.
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean startNewTrack = audioService.isStopped()
						|| (audioService.isPaused() && !isSamePlaylist);
				// Start with the new track
				if (autoPlayTrack >= 0) {
					// Autoplay of a given index wins over a plain pending start at track 0; both
					// flags end up cleared whether or not a track started.
					if (startNewTrack) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (startNewTrack) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Show the current shuffle mode
			Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
			updateShuffleIndicator(shuffleMode);

			// Show the current repeat mode
			Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
			updateRepeatIndicator(repeatMode);
		}

		// Only the bound flag changes; the service reference is kept until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Define the connection between the activity and the cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Takes the service from the binder, marks the cache bound and passes it the shared
			// cache file name, then this screen's own cache file name.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			// Select the cache files
			cacheService.selectCache("audio_cache.dat");
			// Called with this screen's cache file name right after the shared cache is selected.
			cacheService.mergeAndDelete("Audio593802_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * Registered by no code in this class; its onReceive does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to update
		}
	}

	/**
	 * Turns service broadcasts into control updates: playback state, position, now-playing text
	 * and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about any other playlist are ignored, so this screen never shows the
			// state of a list it does not show.
			if (!isPlayingThisPlaylist()) {
				// Another instance of this class might be playing
				return;
			}
			// Each state sets the play or pause buttons and the blinking. Playing refreshes
			// everything from the service, Paused starts the blinker, Stopped resets the position
			// and time, and Preparing shows the upcoming title with the pause button. The list is
			// redrawn after every state change so row markers follow the state.
			if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name an AudioService.PlaybackState. Enum.valueOf throws for
				// an unknown name and for null.
				String stateStr = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
				intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

				// Update the views
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
				// Playing takes its title and times from the service through
				// updateSeekBarAndTitle.
				case Playing:
					updateSeekBarAndTitle();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				case Stopped:
					// Blank the position indicator and time
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					final String timeStr = "0:00";
					setCurrentTime(timeStr);
					updatePlayPauseButtons(false);
					stopBlinking();
					String dummyText = getString(R.string.no_track);
					// On Stopped the title is blanked only when it is not already the no_track
					// placeholder.
					if (statusText != null && !statusText.equals(dummyText)) {
						setTrackTitle("");
					}
					break;

				// During Preparing the pause button shows and the blinking stops, so the user can
				// cancel before playback begins.
				case Preparing:
					if (audioService != null) {
						String text = audioService.getNowPlayingText();
						setTrackTitle(text);
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				default:
					break;
				}

				// The redraw reaches every row, so the row that shows the current state changes
				// without knowing which one it is.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text shows the no_track placeholder. A real text is blanked
				// while the service is stopped, unless the placeholder is showing.
				String text = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// If the player is stopped, blank the title
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						String dummyText = getString(R.string.no_track);
						if (statusText != null && !statusText.equals(dummyText)) {
							text = "";
						}
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			} else if (!"com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)
					&& "com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action)) {
				// Any error message from the service replaces the title.
				String errorMsg = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's answers to the screen. Loaded and expanded playlists replace
	 * this screen's playlist, get the saved modes, are synced into the service and shown. A failed
	 * load starts an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so it compares the service's
				// list with the old playlist; a service with no playlist counts as holding this
				// one.
				boolean isPlayingThisPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null) {
						isPlayingThisPlaylist = true;
					} else if (servicePlaylist.isSameAs(playlist)) {
						// Same playlist
						isPlayingThisPlaylist = true;
					}
				}
				// The saved modes are read before the new playlist takes over the field, so the
				// loaded file's own modes are replaced by the user's stored choices.
				Playlist.RepeatMode repeatMode = Audio593802.this.getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = Audio593802.this.getShuffleModeOrDefault();
				// The loaded playlist is read from the manager's static slot, not from the
				// broadcast intent.
				Playlist newPlaylist = Audio593802_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the service playlist with the activity playlist
					syncServicePlaylist(playlist);

					// Display the updated recycler view
					updateList();
					// The indicators are refreshed after updateList so they show the modes just
					// applied.
					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());

					// Save the loaded playlist
					savePlaylistToFile();

					// Display the updated player interface
					if (isPlayingThisPlaylist) {
						// When the service held the old playlist or none, the new object goes to
						// it directly; syncServicePlaylist alone does not cover a service with no
						// playlist.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBarAndTitle();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start expanding the playlist
				expandPlaylist();
			} else if ("com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, except that nothing is written to the JSON file here and
				// the refresh animation stops at the end.
				boolean isPlayingThisPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null) {
						isPlayingThisPlaylist = true;
					} else if (servicePlaylist.isSameAs(playlist)) {
						isPlayingThisPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Audio593802.this.getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = Audio593802.this.getShuffleModeOrDefault();
				Playlist newPlaylist = Audio593802_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync the service playlist with the activity playlist
					syncServicePlaylist(playlist);

					// Display the updated recycler view
					updateList();
					updateShuffleIndicator(getShuffleModeOrDefault());
					updateRepeatIndicator(getRepeatModeOrDefault());

					// As with a load, a service that held the old playlist or none gets the new
					// object.
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stopped even when the manager had no playlist to give.
				stopRefreshAnimation();
			} else if ("com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.bravenix.kenangan.indonesia.ngono.Audio593802.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS must name a PlaylistStatus constant; valueOf throws for an unknown name,
				// and a missing extra skips the error handling.
				String statusStr = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// Only an expansion error has a visible effect, stopping the refresh
					// animation; other statuses are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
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
	 * Receives SetRingtoneService's success and error broadcasts and takes no action for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Background pass that brings each track's cache record in line with the files present and the
	 * service's playback. activity must be set before execute, because every step reads through
	 * it. doInBackground returns whether any record changed, and onPostExecute redraws the list on
	 * the main thread only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before the task runs; every step reads the playlist and both services
		 * through it.
		 */
		Audio593802 activity;

		@Override
		protected final void onCancelled() {
			// No post-processing
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground is unboxed here; the redraw is skipped after
			// cancellation or when the activity's list view is gone.
			Boolean itemsUpdated = (Boolean) result;
			if (!isCancelled() && itemsUpdated && activity.recyclerView != null) {
				// Redraw the items
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * With the audio service bound, each track's cache record is checked against its file,
		 * queued downloads may start, and the current track's record gets its playback state.
		 * Without the service only the file checks run. Cancellation is tested before each track.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist syncPlaylist = activity.playlist;
			boolean itemsUpdated = false;
			if (syncPlaylist != null && activity.cacheService != null) {
				// Both settings are read once per pass and held as isWifi and isOnline: the first
				// decides whether cached files may count as available, the second whether queued
				// downloads start now.
				boolean isWifi = CacheSettings.isCacheEnabled();
				boolean isOnline = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When this playlist is the service's, the service's current item marks the
					// current row; otherwise the empty item matches no row.
					boolean isSynchronized = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Update the status for the playing, paused and streamed cache items
					AudioItem currentItem = isSynchronized ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem syncItem = activity.playlist.getItem(i);
						if (syncItem == null) {
							continue;
						}
						String fromUri = syncItem.uri;
						// When the playlists are not synchronized, currentItem is
						// AudioItem.empty(), so no row counts as current and every PLAYING or
						// STREAMING mark gets reset below.
						boolean isCurrentItem = AudioItem.areSame(syncItem, currentItem);
						// Only tracks with a cache record are reconciled; a track without one can
						// still get a playback state below if it is current.
						if (activity.cacheService.isItemCached(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							// A pinned record keeps its flag only while caching is allowed and its
							// file exists; otherwise the flag is cleared.
							if (cacheItem.pinned) {
								if (!(isWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
									// The cached file is not usable, so clear the flag
									activity.cacheService.setItemFlag(fromUri, false);
									itemsUpdated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A downloaded record whose file exists gets its flag set; one
								// whose file is gone falls back to NONE. Both count as a change.
								if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
									// Make sure the flag is set for the item
									activity.cacheService.setItemFlag(fromUri, true);
								} else {
									// No cached file found, so clear the state
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								itemsUpdated = true;
							}
							// The state read here is the one fetched before the updates above, so
							// an item just reset to NONE can still match QUEUED, PLAYING or
							// STREAMING from its old value.
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued tracks start downloading only when automatic downloads are on
							// and the track is downloadable and not a live stream.
							if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
								// Start the download at this time
								if (syncItem.isDownloadable() && !syncItem.type.isLiveStream()) {
									activity.cacheService.downloadSimple(syncItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isSynchronized || !isCurrentItem)) {
								// Reset status
								activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								itemsUpdated = true;
							}
						}
						// The current track gets STREAMING or PLAYING while playing, depending on
						// whether the service streams it, and PAUSED while paused; in any other
						// state its record is left as is.
						if (isSynchronized && isCurrentItem) {
							CacheItem.CacheState playState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playState = CacheItem.CacheState.STREAMING;
								} else {
									playState = CacheItem.CacheState.PLAYING;
								}
							} else {
								// Neither playing nor paused, for example stopped or preparing,
								// leaves the record unchanged and moves to the next track.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								playState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setItemStatus(fromUri, playState);
							itemsUpdated = true;
						}
					}
				} else {
					// Without the audio service the same file checks run, but no download starts
					// and no playback state is written.
					int listSize = activity.playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem syncItem = activity.playlist.getItem(i);
						if (syncItem == null) {
							continue;
						}
						String fromUri = syncItem.uri;
						if (activity.cacheService.isItemCached(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							// A pinned record whose file is usable is skipped; otherwise its flag
							// is cleared and the pass counts a change.
							if (cacheItem.pinned) {
								if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemFlag(fromUri, false);
							} else {
								// Records that are neither pinned nor DOWNLOADED are skipped.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(fromUri, true);
								} else {
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							itemsUpdated = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.cacheService;
			}
			return itemsUpdated;
		}
	}

	/**
	 * Callback for the asset and file metadata tasks. It removes the progress dialog, stores the
	 * title, artist, album and year, clears the Shoutcast section, resets the scroll and shows the
	 * info dialog. A null result leaves artist, album and year empty, so those sections are
	 * hidden.
	 */
	final class TrackInfoReceiver implements TrackInfoCallback {
	    final Audio593802 audio;
	    final AudioItem item;
	    TrackInfoReceiver(Audio593802 audio, AudioItem item) {
	        this.audio = audio;
	        this.item = item;
	    }
	    @Override
	    public final void onTrackInfo(final TrackInfo info) {
	        // The progress dialog is removed, not dismissed, so the next request creates a fresh
	        // one and runs onPrepareDialog again.
	        audio.removeDialog(ID_TRACK_INFO_REQ);
	        audio.trackInfoTask = null;
	        audio.trackInfoTitle = item.title;
	        // The title always comes from the playlist item, not from the file's metadata.
	        if (info != null) {
	            audio.trackInfoArtist = info.artist;
	            audio.trackInfoAlbum = info.album;
	            audio.trackInfoYear = info.year;
	        } else {
	            audio.trackInfoArtist = "";
	            audio.trackInfoAlbum = "";
	            audio.trackInfoYear = "";
	        }
	        audio.trackInfoShoutcast = "";
	        audio.trackInfoDescription = item.description;
	        audio.trackInfoScrollY = 0;
	        // This flag is set before showDialog(DIALOG_TRACK_INFO) is called.
	        audio.showingTrackInfo = true;
	        audio.gettingTrackItem = null;
	        audio.showDialog(DIALOG_TRACK_INFO);
	    }
	}

	/**
	 * Posted when an asset cannot be opened: it clears the pending request and shows the info
	 * dialog with only the title and description, so the user still gets a dialog.
	 */
	final class TrackInfoFallback implements Runnable {
	    final Audio593802 audio;
	    final AudioItem item;
	    TrackInfoFallback(Audio593802 audio, AudioItem item) {
	        this.audio = audio;
	        this.item = item;
	    }
	    @Override
	    public final void run() {
	        // The progress dialog goes first, so the info dialog does not appear over it.
	        audio.removeDialog(ID_TRACK_INFO_REQ);
	        audio.trackInfoTask = null;
	        audio.gettingTrackItem = null;
	        audio.trackInfoTitle = item.title;
	        audio.trackInfoArtist = "";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
	        audio.trackInfoShoutcast = "";
	        audio.trackInfoDescription = item.description;
	        audio.trackInfoScrollY = 0;
	        audio.showingTrackInfo = true;
	        audio.showDialog(DIALOG_TRACK_INFO);
	    }
	}
}
