/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService, sending play, pause, stop, previous and next as intents and calling
 * the service directly for seeking, playlist hand-over and state queries. onStart binds the
 * service and registers the local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters, so playback updates reach the screen only between those two calls. Loading and
 * expanding the playlist happen in Audio593761_PlaylistManager, which passes the result back
 * through its static current-playlist holder plus a broadcast that PlaylistManagerReceiver turns
 * into the new list. Shuffle and repeat modes live in shared preferences and are copied into both
 * the activity's and the service's playlists. Context-menu actions set system sounds after
 * permission checks, share text, show track metadata dialogs, or drive AudioCacheService
 * downloads.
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
 * Serves as the click listener for the transport buttons, and as both the row-click and
 * context-menu listener that PlaylistAdapter is given in refreshPlaylistView.
 */
public class Audio593761 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 until onCreate fills it from AppInfo.getNameResId; the share actions use it to fall back
	 * to the app name when no track text can be built.
	 */
	int stationId = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state and compared with R.string.no_track to decide whether later updates may
	 * overwrite the title.
	 */
	private String statusText;
	/**
	 * Action code (1 ringtone, 2 notification, 3 alarm) and list position held while a permission
	 * dialog or the system settings screen is open. -1 in either means nothing is pending; both
	 * are reset on deny, cancel and after every permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	/**
	 * True when the track resources describe a playlist that the manager service must expand;
	 * decides whether onStop saves the file, onRestart reloads it and the refresh menu item is
	 * kept.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only for a fresh launch that did not come from a notification; whichever of
	 * refreshPlaylistView or onServiceConnected first sees both a playlist and a service consumes
	 * it and clears it.
	 */
	private boolean autoPlayPending;

	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private CacheBinding cacheHolder;
	private AudioCacheService audioCacheService;
	/**
	 * One Toast is reused so quick successive messages replace each other instead of queuing.
	 */
	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * defaultTint colours the transport buttons, texts and an enabled shuffle or repeat indicator;
	 * activeTint is derived from it in applyColorTheme and is what the indicators get when shuffle
	 * or repeat is off.
	 */
	private int defaultTint = 0xdfffffff;
	private int activeTint = 0xdfffffff;

	/**
	 * serviceBound turns true only in onServiceConnected; serviceBindRequested stops a second
	 * bindService while a bind is still pending. onStop clears both so the next onStart binds
	 * again.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Gates for the context-menu entries and the share action; each is checked both when the menu
	 * is built and again when a selection is handled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * True while the track info dialog is shown; it survives recreation through instance state so
	 * the dialog content can be rebuilt.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog from the trackInfo
	 * strings below.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and applied again by a
	 * posted scrollTo after the description is filled; reset to 0 whenever a new lookup fills the
	 * dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the info dialog; fillTrackInfo and the file lookup callback set them, and
	 * they are saved and restored with the instance state so the dialog can be rebuilt after
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is requested or being fetched; non-null means a lookup is outstanding.
	 * It is parcelled into instance state, and its presence on restore makes onCreate treat a
	 * lookup as in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata lookup, kept so onDestroy and cancelling the progress dialog can cancel it;
	 * every completion path clears it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose metadata came back as LoadResult.emptyStats(); hasNewHtml
	 * compares against it so that stream's info is shown empty without another download. Written
	 * from the lookup callback, hence volatile.
	 */
	volatile String lastBadHtml;

	private boolean retainedForConfig;

	/**
	 * refreshMenuItem is the action view whose expansion shows progress. startProgressPending
	 * records a progress request made before the menu existed, and refreshActionNeeded decides
	 * whether the refresh item is kept in the menu at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressPending;
	private boolean refreshActionNeeded;

	private int toolbarColor;

	/**
	 * Flipped on every blinker tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Constructed with the activity, so its posts run on the thread that built the activity;
	 * metadata callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	private int screenRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. When set it
	 * takes precedence over autoPlayPending and is cleared after the first attempt.
	 */
	private int autoPlayTrack = -1;

	private static boolean defaultEnabled = true;
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Example: title "Song", artist "A", no album, year "1999", uri "u" builds "Song (A, 1999) u";
	 * with an empty title only "u" is used. The track text is always wrapped by
	 * R.string.listening_to, even when it is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String track = "";
		if (null != item) {
			String title = item.title;
			if (null != title && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasYear = null != year && year.length() > 0;
				track = title;
				// The parenthesised part lists only the non-empty fields among artist, album and
				// year in that order, separated by commas, so no empty slots or stray commas
				// appear.
				if (hasArtist || hasAlbum || hasYear) {
					track += " (";
					if (hasArtist) {
						track += artist;
						if (hasAlbum) {
							track += ", " + album;
						}
						if (hasYear) {
							track += ", " + year;
						}
					} else {
						if (hasAlbum) {
							track += album;
							if (hasYear) {
								track += ", " + year;
							}
						} else if (hasYear) {
							track += year;
						}
					}
					track += ")";
				}
				if (item.hasUri()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
			} else {
				// Without a title the URI alone is used, and the parenthesised details are skipped
				// even when present.
				final String url = item.uri;
				if (null != url && url.length() > 0) {
					track = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, track);
	}

	/**
	 * The item is looked up through the adapter, so position is a row index; nothing is sent when
	 * the adapter, item or service is missing. The service gets our playlist first, then a play
	 * intent naming the index, and is bound if not already.
	 */
	private void playTrackAt(int position) {
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem audioItem = null != adapter ? (AudioItem) adapter.getItem(position) : null;
		if (null != audioItem) {
			if (null != audioService) {
				audioService.setPlaylist(playlist);
				// Every play request resets startIndex to 0 and turns off state restore, so the
				// service plays the index in TRACK_INDEX instead of a remembered one.
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached view makes refreshPlayerControls treat the title as unset
				// and write the service's now-playing text into it.
				titleView = null;
				// When not yet bound, refreshing the controls waits for onServiceConnected, which
				// calls refreshPlayerControls itself.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerControls();
				}
			}
		}
	}

	/**
	 * requestCode doubles as the runtime permission request code, so onRequestPermissionsResult
	 * can map it back to a sound type. The pending fields are stored first because the dialog
	 * buttons and the permission result read them later.
	 */
	private void setSoundWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestArg = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showPermissionDialog passes this listener for both OK and Cancel, so the
						// button id decides between requesting the permission and dropping the
						// pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio593761.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							default:
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission already held: the sound is set at once and the pending request is
			// cleared, since no callback will follow.
			switch (requestCode) {
				case 1: {
					setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and no ringtone on a device without phone service. Only then are the item, playlist
	 * folder and type handed to SetRingtoneService; each failure shows its own toast.
	 */
	private void setRingtoneForItem(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (null != playlist) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (null != audioItem) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", audioItem);
						serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types used here to their label strings; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		return getString(id);
	}

	/**
	 * Lower-cases the fixed label, giving "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions are ignored; any other row starts playback of that row.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Context entries use the group id for the action (1 ringtone, 2 notification, 3 alarm, 4
	 * share, 6 track info) and the item id for the row. Nothing is added for a missing playlist or
	 * invalid index; the track info entry appears only when the item exists, the ringtone entry
	 * only on phones.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (null != playlist && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (null != audioItem) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (isCellularPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Parks an empty playlist carrying the id, modes and owner in the manager's static holder,
	 * then asks the manager to fill it from the four resource arrays and save the result.
	 * PlaylistManagerReceiver handles the PLAYLIST_EXPANDED reply, and progress shows until that
	 * reply or ERROR_EXPANDING calls stopProgress.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio593761_PlaylistManager.class);
		Playlist.PlaylistExpander epl = new Playlist.PlaylistExpander(this);
		epl.id = FILE_COMMENT_STRING;
		epl.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		epl.shuffleMode = getShuffleMode();
		epl.repeatMode = getRepeatMode();
		epl.ownerName = getClass().getName();
		Audio593761_PlaylistManager.setCurrentPlaylist(epl.build());
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593761_track_files);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593761_track_titles);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593761_track_descriptions);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593761_track_types);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgress();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * fall back to expandPlaylist. Callers pass 86400000 ms, which is 24 hours, or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.action.LOAD",
				null, this, Audio593761_PlaylistManager.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The first call creates the adapter with this activity as all three listeners; later calls
	 * only swap its playlist. The saved scroll position is then applied, and a pending auto-play
	 * runs once both a playlist and a service exist.
	 */
	private void refreshPlaylistView() {
		if (null == trackList) {
			return;
		}
		RecyclerView.Adapter adapter = trackList.getAdapter();
		if (null == adapter) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio593761);
			trackList.setAdapter(adapter);
		} else {
			final PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
			if (null != audioAdapter) {
				audioAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (null != playlist && null != audioService) {
			// && binds tighter than ||, so playback starts when the service is stopped, or when it
			// is paused on a different list; paused on this list or playing leaves it alone. Both
			// flags are cleared either way, so auto-play is tried only once.
			if (autoPlayTrack >= 0) {
				boolean sameService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameService) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean sameService = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play first track
				if (audioService.isStopped() || audioService.isPaused() && !sameService) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The preference stores the enum name, with SEQUENTIAL when absent; an unknown stored name
	 * makes valueOf throw. null is returned only when no preferences object is obtained.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAppPreferences();
		if (null != preferences) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(KEY_SHUFFLE_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getAppPreferences();
		if (null != preferences) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString(KEY_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * The stored preference wins; the playlist's, then the service's mode, then SEQUENTIAL are
	 * used only when loadSavedShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.shuffleMode;
			} else if (null != audioService) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode: stored preference, then the playlist, the service and finally
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (null == mode) {
			if (null != playlist) {
				mode = playlist.repeatMode;
			} else if (null != audioService) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Kept in the activity's own preferences from getPreferences, not in the shared file that
	 * holds the shuffle and repeat keys.
	 */
	private static final String LIST_INDEX_PREFERENCE = "listIndex";

	/**
	 * Named file holding KEY_SHUFFLE_MODE and KEY_REPEAT_MODE, readable by other activities of the
	 * app under the same name.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Scrolls to the stored row, or to row 0 when none was stored.
	 */
	private void restoreListPosition() {
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (null != preferences) {
			final int index = preferences.getInt(LIST_INDEX_PREFERENCE, 0);
			// Now scroll the list if needed
			if (null != layoutManager) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * player state name and current index. commit writes synchronously, so the values are on disk
	 * before onPause returns.
	 */
	private void saveListPosition() {
		if (null != layoutManager) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) { // No completely visible?
				index = 0;
			}
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (null != preferences) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (null != editor) {
					editor.putInt(LIST_INDEX_PREFERENCE, index);
					if (null != playlist) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop clears nothing here, so the cached view is
	 * reused across starts. A missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * A color of -1 means no swatch: the toolbar theme's text colour is used if the attribute
	 * resolves, otherwise the previous defaultTint stays. activeTint is always derived from
	 * defaultTint. Shuffle and repeat indicators start with activeTint; updateShuffleIcon and
	 * updateRepeatIcon recolour them per mode later.
	 */
	private void applyColorTheme(int color) {
		if (color != -1) {
			defaultTint = color;
		} else {
			int asid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (asid != 0) {
				defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, asid));
			}
		}
		activeTint = defaultTint;
		int asid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (asid != 0) {
			activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, asid), defaultTint);
		}
		ImageView v = (ImageView) findViewById(R.id.play);
		if (null != v) {
			v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (null != v) {
			v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		TextView ltv = (TextView) findViewById(R.id.track_title);
		if (null != ltv) {
			ltv.setTextColor(defaultTint);
		}
		ltv = (TextView) findViewById(R.id.time_current);
		if (null != ltv) {
			ltv.setTextColor(defaultTint);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (null != v) {
			v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (null != v) {
			v.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != v) {
			v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != v) {
			v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ltv = (TextView) findViewById(R.id.time_total);
		if (null != ltv) {
			ltv.setTextColor(defaultTint);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so instance state and the no_track
	 * checks still see the latest text.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (null == titleView) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != titleView) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * True when a service is bound and its playlist matches ours by isSameAs, whatever the
	 * playback state. The broadcast receiver, transport buttons and seek bar all use it to ignore
	 * a service playing another list.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * null or empty messages are dropped; otherwise the shared Toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String msg) {
		if (null != msg && msg.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Our list is shuffled, and the service's list is shuffled only when hasSameOrder says it
	 * differs from ours, so a shared list isn't shuffled twice. The mode is then stored so
	 * getShuffleMode returns it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (null != audioService) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (null != svcPlaylist) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (null == playlist || !svcPlaylist.hasSameOrder(playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences preferences = getAppPreferences();
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(KEY_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		if (null != msg && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The service receives the mode through its setter while our playlist's field is set directly;
	 * the choice is persisted so getRepeatMode returns it on the next read.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAppPreferences();
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (null != msg && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * SHUFFLE only retints the current drawable with defaultTint; every other mode reaches the
	 * SEQUENTIAL branch through default, which resets the drawable and applies activeTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != ib) {
			switch (mode) {
				case SHUFFLE: {
					ib.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				case SEQUENTIAL: {
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the plain repeat icon but tinted
	 * with defaultTint; OFF and anything else use the plain icon with activeTint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != iv) {
			switch (mode) {
				case OFF: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iv.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; otherwise any phone type other than
	 * PHONE_TYPE_NONE does. It hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean isCellularPhone() {
		boolean isPhone = false;
		TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (null == t) {
			isPhone = true;
		} else {
			isPhone = t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return isPhone;
	}

    /**
     * Before API 23 writing system settings needs no runtime check, so true is returned.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) { // Android Marshmallow, requires special permission
            result = Settings.System.canWrite(this);
        }
        return result;
    }

	/**
	 * Records the pending sound request, then asks the user to open the system write-settings
	 * screen for this package under request code 50; onActivityResult resumes the request from
	 * there.
	 */
	private void requestWriteSettingsPermission(int setRingtoneRequestCode, int position) {
		pendingRequestCode = setRingtoneRequestCode;
		pendingRequestArg = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent writePermIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writePermIntent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
						startActivityForResult(writePermIntent, 50);
						break;
					}
					default:
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons, so it must switch on the button id; back or outside taps
	 * reach only onCancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onOkListener)
				.setNegativeButton(android.R.string.cancel, onOkListener)
				.setOnCancelListener(onCancelListener);
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
	 */
	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio593761_activity_title);
	}

	/**
	 * Used as the playlist id for both the resource-built and the expanded playlist.
	 */
	private static final String FILE_COMMENT_STRING = "Audio593761/playlist_14";
	/**
	 * File name the manager uses for every load, save and expansion request made here, and for the
	 * load intent in the download-and-play action.
	 */
	private static final String PLAYLIST_FILENAME = "Audio593761_playlist.json";

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Order matters: controls are inflated and wired before any state is restored, so
	 * setTrackTitle can find its view. The playlist is then built or requested, and colours are
	 * applied last, after all views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio593761_activity_title);

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 leaves the inflated root with its own layout id, which
			// onToolbarSwatchReady later looks up as R.id.music_controls.
			stub.setInflatedId(-1);
			final View inflatedView = stub.inflate();
			if (null == inflatedView) {
				stub.setVisibility(View.GONE);
			}
		}

		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (null != ib) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.next);
		if (null != ib) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != ib) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != ib) {
			ib.setOnClickListener(this);
		}

		// Used without a null check, so the content layout must contain R.id.recycler.
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AppInfo.getNameResId(this);
		}
		boolean gettingTrackInfo = false;
		// Restores the info dialog texts, progress flags and status text. gettingTrackInfo becomes
		// true when the dialog was showing or a lookup item was saved, which later makes the
		// playlist load pass a max age of 0.
		if (null != savedInstanceState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != trackInfoItem) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		final Intent viewActivityIntent = getIntent();
		if (null != viewActivityIntent) {
			autoPlayTrack = viewActivityIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = viewActivityIntent.getBooleanExtra("fromNotification", false);
		}
		// Only a fresh launch that did not come from a notification auto-plays; a recreated
		// activity or a notification tap leaves playback as it is.
		autoPlayPending = null == savedInstanceState && !fromNotification;
		// When the manager is idle, an expandable playlist is requested from the file; otherwise
		// the list is built synchronously from resources and shown at once.
		if (!Audio593761_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio593761_track_types,
					R.array.Audio593761_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// Accept a saved playlist up to one day old, unless track info is being restored
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				final Playlist.PlaylistExpander epl = new Playlist.PlaylistExpander(this);
				epl.id = FILE_COMMENT_STRING;
				final Playlist.PlaylistExpander loaded = epl.fromResources(this, R.array.Audio593761_track_files, R.array.Audio593761_track_titles,
						R.array.Audio593761_track_descriptions, R.array.Audio593761_track_types);
				loaded.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerName = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is busy, so its result arrives later by broadcast; expandability is
			// recomputed only for a fresh start because a restored state already holds it.
			if (null == savedInstanceState) {
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio593761_track_types,
						R.array.Audio593761_track_files);
			}
			// If we are expanding when we reconstruct, show the progress indicator
			if (Audio593761_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display d = wm.getDefaultDisplay();
		if (null != d) {
			screenRotation = d.getRotation();
		}
		applyColorTheme(-1);
	}

	/**
	 * Saving on every pause means the list position and player state are stored even when the
	 * activity is later killed without onStop.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainedForConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Cancels any metadata lookup and drops the service reference; unbinding is done in onStop,
	 * not here.
	 */
	@Override
	public void onDestroy() {
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Only expandable playlists react: EXPANDED status triggers a fresh expansion and SAVED
	 * reloads the file, accepting a copy up to 24 hours old; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio593761_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(86400000L);
				}
			}
		}
	}

	/**
	 * Keys mirror those read in onCreate. The scroll offset is read from the live dialog only
	 * while it is showing; otherwise no offset is written and a restore reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (null != trackInfoItem) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (null != sv) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Dialog 2 fills the track info view from the stored strings. Dialog 3 starts the lookup each
	 * time the progress dialog is prepared: MetadataTask for live streams, AssetInfoTask for
	 * bundled assets, and FileMetadataTask for other items.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo && null != trackInfoView) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (null != tv) {
						tv.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle :
								getString(R.string.track_has_no_title));
					}
					// Each section (artist, album, year, stream data, description) shows its
					// heading, divider and text only when its string is non-empty, and hides all
					// three otherwise.
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
						if (null != headingView) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (null != tv) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(View.GONE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.GONE);
						}
						if (null != tv) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
						if (null != headingView) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (null != tv) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(View.GONE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.GONE);
						}
						if (null != tv) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (null != trackInfoYear && trackInfoYear.length() > 0) {
						if (null != headingView) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (null != tv) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(View.GONE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.GONE);
						}
						if (null != tv) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
						if (null != headingView) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (null != tv) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(View.GONE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.GONE);
						}
						if (null != tv) {
							tv.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
						if (null != headingView) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (null != tv) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// Now scroll saved position into view
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (null != scrollView) {
								// Posted so the scroll runs after the current pass, once the
								// description text is in the layout.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (null != headingView) {
							headingView.setVisibility(View.GONE);
						}
						if (null != lineView) {
							lineView.setVisibility(View.GONE);
						}
						if (null != tv) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				final AudioItem audioItem = trackInfoItem;
				if (null != audioItem) {
					if (audioItem.type.isLiveStream()) {
						// We haven't already looked for this item's html?
						if (hasNewHtml(audioItem.uri)) {
							trackInfoItem = audioItem; // Need this set before we execute the task
							// Both callbacks close the progress dialog, but only onLoaded goes on
							// to show the info dialog; onResponse just clears the request.
							final MetadataTask.LoadCallback listener = new MetadataTask.LoadCallback() {
								@Override
								public void onResponse(String html, int resultCode) {
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(3);
								}

								@Override
								public void onLoaded(LoadResult trackData) {
									trackInfoTask = null;
									trackInfoItem = null;
									removeDialog(3);
									// An identity check, so only the LoadResult.emptyStats() instance
									// counts. Its URL is remembered so the next request skips the
									// download and shows empty data at once.
									if (LoadResult.emptyStats() == trackData) {
										lastBadHtml = audioItem.uri;
										trackData = null;
									}
									Audio593761.this.showTrackInfo(audioItem, trackData);
								}
							};
							final MetadataTask infoTask = new MetadataTask(listener);
							trackInfoTask = infoTask;
							infoTask.execute(new String[]{audioItem.uri});
						} else {
							// This stream's URL already returned empty stats, so the info dialog
							// is shown with empty data without downloading again.
							showTrackInfo(audioItem, LoadResult.emptyStats());
						}
					} else {
						trackInfoItem = audioItem; // Need this set before we execute the task
						// The callback posts its dialog work through handler so removeDialog and
						// showDialog run on the handler's thread. A null result shows the item's
						// URL in a toast instead of the dialog.
						final TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo trackData) {
								trackInfoTask = null;
								trackInfoItem = null;
								if (null != handler) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
									if (null != trackData) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												// The file's own artist, album and year are set
												// after the fields are filled, before dialog 2 shows.
												fillTrackInfo(audioItem, LoadResult.emptyStats());
												trackInfoArtist = trackData.artist;
												trackInfoAlbum = trackData.album;
												trackInfoYear = trackData.year;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										});
									} else {
										handler.post(new Runnable() {
											@Override
											public void run() {
												showToast("URL: " + audioItem.uri);
											}
										});
									}
								}
							}
						};
						// If this is an asset
						if (audioItem.isAsset()) {
							final AssetInfoTask infoTask = new AssetInfoTask(listener);
							trackInfoTask = infoTask;
							try {
								String filename = audioItem.uri;
								// Assets sit under the playlist folder when one is set, e.g.
								// folder "music" and uri "a.mp3" open "music/a.mp3". If opening
								// fails, the request is cleared and the progress dialog removed.
								String subFolder = null != playlist ? playlist.folder : null;
								if (null != subFolder && !"".equals(subFolder)) {
									filename = subFolder + "/" + filename;
								}
								final AssetFileDescriptor afd = getAssets().openFd(filename);
								infoTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (null != handler) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							final FileMetadataTask infoTask = new FileMetadataTask(listener);
							trackInfoTask = infoTask;
							infoTask.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					// No item to look up, so the progress dialog is simply removed.
					if (null != handler) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Example: with lastBadHtml "u", hasNewHtml("u") is false and hasNewHtml("v") is true; a null
	 * URL is always false.
	 */
	private boolean hasNewHtml(String url) {
		return null != url && !url.equals(lastBadHtml);
	}

	/**
	 * Example title: "Station" with song "Song" gives "Station", two line breaks, then "Song". A
	 * status other than 0 means online. Artist, album and year are cleared here, so those
	 * sections hide unless a file lookup sets them after this fill.
	 */
	private void fillTrackInfo(AudioItem audioItem, LoadResult trackData) {
		String metaData = "";
		if (null != trackData && trackData != LoadResult.emptyStats()) {
			final String eol = System.getProperty("line.separator");
			trackInfoTitle = trackData.getDescription().length() > 0 ? audioItem.title + eol + eol + trackData.getDescription() :
					audioItem.title;
			metaData = getString(trackData.online != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline);
			metaData += eol;
			metaData += getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners);
			metaData += eol;
			metaData += getString(R.string.metadata_peak_listeners, trackData.peakListeners);
			metaData += eol;
			metaData += getString(R.string.metadata_max_listeners, trackData.maxListeners);
			metaData += eol;
			metaData += getString(R.string.metadata_bitrate, trackData.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
		}
		trackInfoShoutcast = metaData;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * The request is cleared at once; the posted work then swaps the progress dialog for the info
	 * dialog, filling it first and resetting the scroll offset.
	 */
	private void showTrackInfo(final AudioItem audioItem, final LoadResult trackData) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3); // This removes the generating dialog
					fillTrackInfo(audioItem, trackData);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Binds only when neither bound nor already requested, using the START action with player type
	 * 0. Each receiver is registered only when its field is null, and onStop nulls them, so
	 * repeated starts never register twice. Controls are refreshed at the end and show the idle
	 * state until the service connects.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) { // First activation?
			serviceBindRequested = true;
			Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (null == audioServiceReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
		}

		if (null == setRingtoneReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
		}

		if (null == playlistManagerReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
		}

		refreshPlayerControls();
	}

	/**
	 * The playlist file is written only when the manager is not already saving or expanding.
	 * Cached title view and seek bar are dropped so the next start looks them up again, and the
	 * null seek bar also stops progressUpdater.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio593761_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if (null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopProgress();
	}

	/**
	 * The share item is pinned to the action bar when enabled. The refresh item is kept only when
	 * refreshActionNeeded is true, and a progress request that arrived before the menu existed is
	 * applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (null != item) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != item) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio item matching the current modes: SEQUENTIAL checks shuffle off and any
	 * other mode checks shuffle on; repeat falls back to the off item for modes other than
	 * ONE_TRACK and ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu m) {
		final MenuItem mi = m.findItem(R.id.shuffle_mode);
		if (null != mi) {
			SubMenu sm = mi.getSubMenu();
			if (null != sm) {
				Playlist.ShuffleMode s = getShuffleMode();
				MenuItem mi2 = sm.findItem(s == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (null != mi2) {
					mi2.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = m.findItem(R.id.repeat_mode);
		if (null != repeatItem) {
			SubMenu sm = repeatItem.getSubMenu();
			if (null != sm) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem mi2 = sm.findItem(itemId);
				if (null != mi2) {
					mi2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(m);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// Share text prefers the service's now-playing text, skipping the no_track
			// placeholder, then appends the current item's URI; e.g. now-playing "Song" and uri
			// "u" give the listening_to text for "Song" followed by " u". Without a service track,
			// the playlist's current item is used, and an empty result falls back to the app name.
			case R.id.share: {
				String nowPlaying = "";
				if (null != audioService && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (null != audioItem) {
						if (audioItem.hasUri()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += audioItem.uri;
						}
					}
				} else if (null != playlist && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, stationId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				result = true;
				break;
			}
			// The list position is saved before expanding so the reloaded list can scroll back to
			// it.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Repeat changes are applied only when a playlist exists; without one the item falls
			// through to the superclass.
			case R.id.repeat_mode_single: {
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.stop: {
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			}
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Dialog 2 clears showingTrackInfo on OK or cancel so it is not rebuilt after recreation.
	 * Cancelling dialog 3 cancels a running lookup and clears the request before removing the
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context-menu items carry the list position as their item id and the action as their
		// group id, matching onCreateContextMenu.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		} else {
			switch (item.getGroupId()) {
				// Sound actions first need permission to write system settings; once that is
				// granted, setSoundWithPermission checks storage permission next.
				case 1: {
					if (ringtoneMenuEnabled) {
						if (canWriteSystemSettings()) {
							setSoundWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSystemSettings()) {
							setSoundWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSystemSettings()) {
							setSoundWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						Intent sendIntent = null;
						if (null != playlist) {
							final AudioItem audioItem = playlist.getItem(position);
							if (null != audioItem) {
								String nowPlaying = buildNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, stationId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (null != sendIntent) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				// Storing the item and then showing dialog 3 is what starts the lookup, since
				// onPrepareDialog reads trackInfoItem.
				case 6: {
					if (null != playlist) {
						final AudioItem audioItem = playlist.getItem(position);
						if (null != audioItem) {
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				// Builds a PLAY intent for the chosen track and wraps it as a PendingIntent that
				// the cache service fires after downloading. A second PendingIntent carries a
				// playlist load request. Each gets a fresh IdGenerator request code so the two,
				// and later ones, are not merged into a single PendingIntent.
				case 11: {
					if (null != playlist) {
						final AudioItem audioItem = playlist.getItem(position);
						if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							final int requestCode = IdGenerator.next();
							final Playlist svcList = playlist;
							final int tracji = position;
							final String title = audioItem.title;
							final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", tracji);
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
							if (null != svcList) {
								intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", svcList.id);
							}
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX",
									Audio593761_PlaylistManager.getActionPrefix());
							if (null != title && !title.isEmpty()) {
								intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", title);
							}
							final Intent loadIntent = Audio593761_PlaylistManager.createLoadIntent(this,
									PLAYLIST_FILENAME);
							final PendingIntent loadPendingIntent = PendingIntent.getService(this,
									IdGenerator.next(), loadIntent, 0);
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);
							final PendingIntent pendingIntent = PendingIntent.getService(this,
									requestCode, intent, 0);
							if (null != pendingIntent) {
								// A bound cache service gets the call directly; otherwise the
								// download is started through an intent carrying the same
								// PendingIntent as its autoplay target.
								if (null != audioCacheService) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									// Start service to download track.
									final Intent downloadIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(Audio593761.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Plain download with no autoplay; live streams and non-downloadable items are
				// skipped.
				case 12: {
					if (null != playlist) {
						final AudioItem audioItem = playlist.getItem(position);
						if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (null != audioCacheService) {
								audioCacheService.downloadSimple(audioItem.uri);
							} else {
								final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13: {
					if (null != playlist && null != audioCacheService) {
						final AudioItem audioItem = playlist.getItem(position);
						if (null != audioItem) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {
					playTrackAt(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the row is the current track of the list the
				// service is playing; other rows are ignored.
				case 16: {
					if (null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: {
					if (null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}
				// For the current track the service seeks to 0 and the cache's saved progress is
				// reset; for other rows only the cache progress is reset, which needs a bound
				// cache service. The list is redrawn only when something changed.
				case 18: {
					boolean needsRefresh = false;
					if (null != audioService && null != playlist) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (null != audioCacheService) {
								audioCacheService.updateProgress(playlist.getUri(position), 0);
							}
							needsRefresh = true;
						} else {
							if (null != audioCacheService) {
								audioCacheService.updateProgress(playlist.getUri(position), 0);
								needsRefresh = true;
							}
						}
						if (needsRefresh) {
							RecyclerView.Adapter ads = trackList.getAdapter();
							if (null != ads) {
								ads.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the cached copy directly when the cache service is bound, otherwise
				// through a DELETE intent.
				case 19: {
					if (null != playlist) {
						final AudioItem audioItem = playlist.getItem(position);
						if (null != audioItem) {
							if (null != audioCacheService) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
	}

	/**
	 * Reconciles cache records with files on disk and with playback, then redraws the list if
	 * anything changed. Pinned items lose their flag when caching is off or the file is gone;
	 * DOWNLOADED items are pinned when the file exists, otherwise reset to NONE. With a service,
	 * queued items may start downloading and playing states follow the service.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio593761 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modifiedItems = false;
			final Playlist localPlaylist = activity.playlist;
			if (null != localPlaylist && null != activity.audioCacheService) {
				final boolean autoCache = CacheSettings.isCacheEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (null != activity.audioService) {
					AudioCacheService audioCacheService;
					final boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the lists differ, the item is compared with AudioItem.empty(), and
					// isSameAudioItem is only ever used together with isSamePlaylist.
					final AudioItem currentAudioItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int sz = activity.playlist.size();
					// The loop checks isCancelled before each item, so cancelling from onStop
					// stops it between items.
					for (int i = 0; i < sz && !isCancelled(); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (null != audioItem) {
							final String uri = audioItem.uri;
							final boolean isSameAudioItem = AudioItem.areSame(audioItem, currentAudioItem);
							if (activity.audioCacheService.isItemCached(uri)) {
								final CacheItem v = activity.audioCacheService.getCacheItem(uri);
								CacheItem.CacheState state;
								if (v.pinned) {
									boolean valid = autoCache && null != activity.audioCacheService;
									if (valid) {
										String filename = v.fileName;
										if (null != filename && filename.length() > 0) {
											String path = activity.audioCacheService.getCachedPath(filename);
											valid = new File(path).exists();
										} else {
											valid = false;
										}
									}
									if (!valid) {
										activity.audioCacheService.setItemFlag(uri, false);
										modifiedItems = true;
									}
								} else if ((state = v.state) == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = autoCache && null != activity.audioCacheService;
									if (valid) {
										String filename = v.fileName;
										if (null != filename && filename.length() > 0) {
											String path = activity.audioCacheService.getCachedPath(filename);
											valid = new File(path).exists();
										} else {
											valid = false;
										}
									}
									if (valid) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									modifiedItems = true;
								}
								state = v.state;
								// If this is a queued item
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// If it is a stream, not a file
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										// Start it downloading
										activity.audioCacheService.downloadSimple(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Items marked as playing or streaming that are not the
									// service's current track on this list are marked STOPPED.
									if (!isSamePlaylist || !isSameAudioItem) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										modifiedItems = true;
									}
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused; a stopped service leaves the
							// record as it is.
							if (isSamePlaylist && isSameAudioItem) {
								if (activity.audioService.isPlaying()) {
									// If we're playing this audio item
									if (activity.audioService.isStreaming()) {
										audioCacheService = activity.audioCacheService;
										// We're streaming it
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService = activity.audioCacheService;
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									modifiedItems = true;
								} else if (activity.audioService.isPaused()) {
									audioCacheService = activity.audioCacheService;
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									modifiedItems = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; playback states are left
					// untouched.
					final int sz = activity.playlist.size();
					for (int i = 0; i < sz && !isCancelled(); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (null != audioItem) {
							final String uri = audioItem.uri;
							if (activity.audioCacheService.isItemCached(uri)) {
								boolean flagItem = false;
								final CacheItem v = activity.audioCacheService.getCacheItem(uri);
								if (v.pinned) {
									boolean valid = autoCache && null != activity.audioCacheService;
									if (valid) {
										String filename = v.fileName;
										if (null != filename && filename.length() > 0) {
											String path = activity.audioCacheService.getCachedPath(filename);
											valid = new File(path).exists();
										} else {
											valid = false;
										}
									}
									if (!valid) {
										activity.audioCacheService.setItemFlag(uri, false);
										flagItem = true;
									}
								} else if (v.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = autoCache && null != activity.audioCacheService;
									if (valid) {
										String filename = v.fileName;
										if (null != filename && filename.length() > 0) {
											String path = activity.audioCacheService.getCachedPath(filename);
											valid = new File(path).exists();
										} else {
											valid = false;
										}
									}
									if (valid) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									flagItem = true;
								}
								if (flagItem) {
									modifiedItems = true;
								}
							}
						}
					}
				}
			} else if (null != activity.playlist) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return modifiedItems;
		}

		/**
		 * Redraws the list only when the background pass reported a change and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean modifiedItems = (Boolean) result;
			if (!isCancelled() && modifiedItems) {
				if (null != activity.trackList) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing our playlist. STATE_CHANGED updates
	 * the buttons, seek bar, blink and title, then redraws the list so row indicators follow;
	 * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR update the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action)) {
				final String stateParameter = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
				intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
				// The STATE extra must be an exact PlaybackState name; a missing or unknown value
				// makes valueOf throw.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateParameter);
				switch (state) {
					case Preparing: {
						if (null != Audio593761.this.audioService) {
							setTrackTitle(Audio593761.this.audioService.getNowPlayingText());
						}
						// In preparing state, hide play button and show pause
						updatePlayPauseVisibility(true);
						stopTextBlink();
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped: {
						if (null == seekBar) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						stopTextBlink();
						// After a stop the title is blanked unless it already shows the no_track
						// text.
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						refreshPlayerControls();
						updatePlayPauseVisibility(true);
						stopTextBlink();
						break;
					}
					case Paused: {
						updatePlayPauseVisibility(false);
						if (null != blinker) {
							blinker.start();
						}
						break;
					}
				}
				final RecyclerView.Adapter adapter = trackList.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action)) {
				if (null != seekBar) {
					int seekPosition = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While the service is stopped and the title is not
				// no_track, new text is replaced by blank so the title stays cleared after a stop.
				String nowPlayingText = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
				if (null == nowPlayingText || 0 == nowPlayingText.length()) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (null != Audio593761.this.audioService && Audio593761.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
				if (null != errorMessage) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist. serviceListEqualsPlaylist is computed
	 * against the old playlist before it is replaced, and the stored modes are reapplied because
	 * the loaded list brings its own. LOADED also writes the file and refreshes the controls;
	 * EXPANDED ends the progress indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean serviceListEqualsPlaylist = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio593761_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistFile();
					if (serviceListEqualsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlayerControls();
					// Activate text blink if there is a track paused
					if (null != audioService && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (null != blinker) {
							blinker.start();
						}
					}
				}
			} else if ("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from resources.
				expandPlaylist();
			} else if ("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean serviceListEqualsPlaylist = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio593761_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist) {
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (serviceListEqualsPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress stops even when the manager's holder was empty.
				stopProgress();
			} else if ("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusParameter = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
				if (null != statusParameter) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING has an
					// effect, any other status is ignored.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusParameter);
					switch (status) {
						case ERROR_EXPANDING: {
							stopProgress();
							break;
						}
					}
				}
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping its current track position when the lists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a list that is neither identical to ours nor the same, the method
		// returns without handing over the new list. Otherwise the new list gets the service's
		// player state and, where found, its current index.
		if (null != audioService && null != newPlaylist) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (null != svcPlaylist) {
				// Reset the equivalence
				Playlist.ensureInitialized();
				// If the lists aren't equivalent
				if (!svcPlaylist.isIdentical(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// If the service's index does not point, in the new list, at the playing item,
					// the position is searched again in the new list: first by item, then by URI.
					// A position of -1 means no match.
					int position = svcPlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							position = newPlaylist.indexOf(currentItem);
							// If still negative, try by URI
							if (position == -1) {
								position = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Play hands the service our playlist and its current index, or 0 without a playlist. Previous
	 * and next go to the service only when it plays our list; otherwise just our playlist's cursor
	 * moves and the list is redrawn.
	 */
	@Override
	public void onClick(View view) {
		if (null != view) {
			switch (view.getId()) {
				case R.id.play: {
					if (null != audioService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						final int trackNumber = null != playlist ? playlist.getCurrentIndex() : 0;
						playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", trackNumber);
						playIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
						startService(playIntent);
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (null != audioService) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop: {
					if (null != audioService) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev: {
					if (isCurrentPlaylistPlaying()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					} else {
						if (null != playlist) {
							playlist.previous();
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (null != adapter) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Audio593761.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isCurrentPlaylistPlaying()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else {
						if (null != playlist) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (null != adapter) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Audio593761.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF, each change announced by a toast.
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Passing true shows the pause button and hides play, but only when the service is on our
	 * playlist; otherwise play is shown.
	 */
	private void updatePlayPauseVisibility(boolean paused) {
		boolean showPauseButton = paused && isCurrentPlaylistPlaying();
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The manager reads the list from its static holder, so it must be set before the SAVE intent
	 * is sent.
	 */
	private void savePlaylistFile() {
		final Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593761.PlaylistManager.action.SAVE",
				null, this, Audio593761_PlaylistManager.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio593761_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * On connection the controls are refreshed and a paused track makes the time text blink. An
	 * empty service receives our list; a service already holding the same list becomes the source,
	 * and our field and adapter switch to its object so both share one list.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerControls();
			if (null != audioService && isCurrentPlaylistPlaying()) {
				// If paused, activate text blink
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (null != blinker) {
						blinker.start();
					}
				}
			}
			if (null != playlist && null != audioService) {
				final Playlist svcPlaylist = audioService.getPlaylist();
				if (null == svcPlaylist || svcPlaylist.size() == 0) {
					// Set the service playlist to ours as there is no playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						// Set playlist index to default
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (null != adapter) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				// As in refreshPlaylistView, auto-play happens only when the service is stopped, or
				// when it is paused on another playlist's source.
				if (autoPlayTrack >= 0) {
					boolean sameService = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !sameService) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean sameService = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !sameService) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;

	/**
	 * Once connected the cache service selects the shared cache file and merges this screen's own
	 * cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio593761_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheHolder = null;
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible, but only after the view
	 * has been looked up; stopTextBlink makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (null != currentTimeView) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void stopTextBlink() {
		if (null != blinker && null != currentTimeView) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up fresh each call. When the service plays our list, the bar's
	 * maximum is the duration, a position of -1 shows as 0, and the once-a-second updater is
	 * scheduled while playing. Otherwise every control resets to the idle state and the title
	 * shows no_track.
	 */
	private void refreshPlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (null != audioService && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// If the player is playing, keep updating the seekbar
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service plays our list; the time text
				// still follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (null != audioService) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Not used
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Not used
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTextBlink();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reschedules itself every second while the service plays; it stops once playback stops or
	 * when the service or the seek bar reference is null, which onStop causes.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (null != audioService && null != seekBar) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * A vibrant colour of -1 means none: the controls background is left alone. The light colour
	 * goes to applyColorTheme, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantLightColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (null != controls) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(vibrantLightColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private void stopProgress() {
		if (null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * Without the menu item yet, the request is remembered and onCreateOptionsMenu applies it once
	 * the refresh item exists.
	 */
	private void startProgress() {
		if (null != refreshMenuItem) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Request 50 is the write-settings screen. If the right is now granted and a request is
	 * pending, setSoundWithPermission runs again and moves on to the storage check; otherwise the
	 * pending request is dropped. The result is always passed on to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					setSoundWithPermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm; an empty grant array or a denial does
	 * nothing. The pending request is cleared after every result, including codes handled by the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}
}
