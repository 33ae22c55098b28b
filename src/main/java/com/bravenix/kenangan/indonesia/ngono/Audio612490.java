/*
 * Lists the tracks of one playlist in a RecyclerView and drives their playback through a control
 * bar (play, pause, previous, next, shuffle, repeat, seek bar) and per-track context menus.
 * Playback is delegated to AudioService, which onStart binds and onStop unbinds, and downloads and
 * cache state go to AudioCacheService once its connection reports in. The playlist is either built
 * directly from resource arrays or loaded and expanded by Audio612490_PlaylistManager, whose
 * results arrive as local broadcasts and are exchanged through its static current-playlist holder.
 * Service state changes arrive through another local receiver and redraw the controls, while
 * shuffle and repeat modes are persisted in preferences and take precedence over those stored in
 * any playlist. Track info dialogs, refresh state and the title text are carried across
 * configuration changes in the saved instance Bundle.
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
 * An activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio612490 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Permission request codes; each one is also the selector that onRequestPermissionsResult and
	 * requestRingtonePermission map to a RingtoneManager type (ringtone, notification or alarm).
	 */
	private final static int RINGTONE_PERMISSIONS_REQUEST = 1;
	private final static int NOTIFICATION_PERMISSIONS_REQUEST = 2;
	private final static int ALARM_PERMISSIONS_REQUEST = 3;

	/**
	 * The activity's list; it can be replaced by the service's own instance when both hold the
	 * same tracks, or by the list the playlist manager broadcasts as loaded or expanded.
	 */
	private Playlist playlist;

	/**
	 * Ids for the legacy managed dialogs created in onCreateDialog and filled in onPrepareDialog;
	 * they live in a separate id space from the permission request codes.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Set when showRefreshAction runs before the refresh menu item exists, so onCreateOptionsMenu
	 * can expand the item once the menu is built.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * playlistExpandable selects the manager-driven load path over the fixed resource list;
	 * autoPlayPending requests playback from the first track once service and list are both ready.
	 */
	private boolean playlistExpandable, autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
	 * consumed (reset to -1) the first time service and playlist are both available.
	 */
	private int autoPlayTrack = -1;

	private static boolean enabledByDefault = true;
	/**
	 * Shared helper that answers isParentReachable for every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and unbind; serviceBinding marks a bind
	 * in flight so onStart does not issue a second bindService.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private boolean configRetained; // set while the configuration is being retained
	/**
	 * Binding to a download; cleared when the cache service disconnects because it refers to that
	 * service.
	 */
	private CacheBinding currentDownload;
	/**
	 * Background reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;

	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;

	private String statusText;
	/**
	 * String resource id of the app name, used for the fallback share text; -1 until onCreate
	 * looks it up.
	 */
	int sourceId = -1;
	/**
	 * Request data kept while a permission or settings dialog is open; pendingRingtoneType holds
	 * the track index passed to requestRingtonePermission, and -1 in either field means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be visible; both dismiss paths clear it so the
	 * dialog is not reopened after a configuration change.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Values shown by the track info dialog; onPrepareDialog hides the heading, rule and text for
	 * any of them that is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched and the task fetching it; they are saved across rotation
	 * through the GettingTrackInfo key and cleared once a result arrives or the progress dialog is
	 * cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * URI compared by hasNewHtml; a live stream whose URI equals it skips the metadata fetch. It
	 * is written and read from more than one thread, hence volatile.
	 */
	volatile String lastBadHtml;

	/**
	 * Read from preferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null; // reused for every message
	private int toolbarColor; // the toolbar color
	/**
	 * Initial icon and text colors; applyColorTheme replaces both as soon as onCreate runs.
	 */
	private int colorNormal = -536870913; // color used for icons and text
	private int colorActive = -536870913; // blended color used for the shuffle and repeat indicators
	private boolean toggleVisible; // alternates the current time visibility while blinking

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Main-thread handler used to defer dialog removal and result handling until the current call
	 * stack has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Connection to AudioService; when connected it reconciles this activity's playlist with the
	 * service's and starts any pending auto play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get the
			// service reference.
			ServiceBinder binder = (ServiceBinder) service;
			// The service is taken from the binder's reference; later steps check audioService for
			// null before using it.
			audioService = (AudioService) binder.serviceRef.get();

			serviceBound = true;
			// Redraws seek bar, times, title and buttons now that a service is available.
			syncPlayerUi();

			// A paused service playing this list resumes the blinking current-time display the
			// paused state uses.
			if (audioService != null && isPlayingPlaylist()) { // start blinking if playback is paused
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// now that we have a service, hook it up to the playlist and adapter
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service takes this activity's playlist; a service playing
				// the same tracks keeps its own playlist, which is then shown here.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Each hand-over resets the service's start index to 0 and turns auto resume
					// off so playback starts from the chosen track.
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(servicePlaylist)) { // playlists have the same tracks
					// Taking the service's instance means the activity and service share one
					// object, so current index and player state seen here follow the service.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Computed after the possible replacement above, so it compares against whatever
				// list the service now holds.
				boolean listsAreEqual = playlist.isSameAs(audioService.getPlaylist());
				// Auto play may start only when the service is stopped, or paused on a different
				// list; for example a service paused on this same list gives false, so a paused
				// track is not restarted.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !listsAreEqual);
				// A specific requested track takes precedence over the generic first-track
				// request; either request is consumed even when playback is not allowed.
				if (autoPlayTrack >= 0) { // start playing from the specified track
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) { // start playing from the first track
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			// Show the current shuffle and repeat state
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; the stale audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; the service reference is used by the context menu download
	 * actions and the cache reconciliation task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get the
			// service reference.
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();

			cacheBound = true;
			// The shared cache file is selected before the activity-named cache file is handed to
			// mergeAndDelete.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio612490_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the flag cleared, download actions fall back to starting the cache service by
			// intent.
			cacheBound = false;

			// Drop the binding that refers to the cache service
			currentDownload = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible, producing the blink
	 * shown while paused; stopBlinking restores visibility.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null)
				return;

			if (toggleVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			// Flipped after use, so visibility alternates on every tick regardless of the starting
			// value.
			toggleVisible = !toggleVisible;
		}
	});

	/**
	 * Progress updater that reads the service position and reposts itself every 1000 ms; the chain
	 * ends on the first run where the service is not playing.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 from the service is shown as 0:00; the bar still receives the
				// raw value.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Posted on the seek bar so it runs on the UI thread and is tied to that view.
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio612490_activity_title);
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
	protected boolean isParentReachable() {
		// Delegates to the shared helper with the theme name it checks.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A swatch color of -1 means none was extracted, so the control bar keeps its background;
	 * textColor is then passed to applyColorTheme, where -1 falls back to the theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// use the swatch color as the background of the music controls
		if (swatchColor != -1) {
			// Stored so later code can reach the color the control bar uses.
			toolbarColor = swatchColor;

			final LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// color the icons and text for the swatch
		applyColorTheme(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio612490_activity_title);

		// The control bar is a ViewStub; with the inflated id set to NO_ID the inflated layout
		// keeps its own id, which is why findViewById on the same id later returns the
		// LinearLayout.
		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not already cached and wired only if present, so a layout
		// without them simply has no controls.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The list uses a vertical LinearLayoutManager that restoreListPosition and
		// saveListPosition also read and scroll.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Save the source ID for later
		if (sourceId == -1) {
			// Looked up only once per instance; the -1 initial value marks it as unset.
			sourceId = AppInfo.getNameResId(this);
		}

		// restore the state after a configuration change
		boolean trackInfoActive;
		// Restores the fields onSaveInstanceState wrote; every key here must match the one used
		// there.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			// A saved pending item means a fetch was in progress, which counts as active track
			// info for the freshness choice below.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A pending track info request counts as active track info
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoActive = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0 when no scroll position was saved, which happens if the dialog was not
			// showing.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			// restore the action bar state
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, matching the "no track requested" value.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Reset on every create; only autoPlayTrack can request playback from the intent here.
		autoPlayPending = false;

		// Load or create a playlist depending on player settings.
		if (!Audio612490_PlaylistManager.isLoadingOrExpanding(this)) {
			// When the manager is not already busy, this decides between manager loading and a
			// fixed list built from resource arrays; when it is busy, the activity waits for its
			// broadcast instead.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio612490_track_types, R.array.Audio612490_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// The value is a maximum age in milliseconds: 86400000 ms is one day, so a saved
				// list up to a day old can be reused. While track info is showing or pending, 0 is
				// passed instead.
				long freshness = (!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L;
				refreshPlaylist(freshness);
			} else {
				// create a playlist from resources
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Same id as expandPlaylist uses, so the resource-built and expanded lists carry
				// one identity.
				expander.id = "Audio612490/playlist_0";
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio612490_track_files, R.array.Audio612490_track_titles,
						R.array.Audio612490_track_descriptions, R.array.Audio612490_track_types);
				// Shuffle and repeat come from the saved preferences, so the new list matches the
				// last choice.
				resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerName = getClass().getName();
				// The built list is displayed at once, which creates the adapter on first use.
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// On a fresh start the expandable flag is computed here; after rotation it was
			// restored from the Bundle.
			if (savedInstanceState == null) { // first time only
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio612490_track_types, R.array.Audio612490_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Display the progress indicator if necessary
			if (Audio612490_PlaylistManager.isExpanding(this)) {
				// If the manager is expanding, the refresh progress is shown, or deferred until
				// the menu exists.
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// The window manager may return no display, so the rotation stays at -1 in that case.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 selects colors resolved from the toolbar theme; onToolbarSwatchReady may later
		// override them.
		applyColorTheme(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the state read back in onCreate; the keys must stay in step with that method.
		super.onSaveInstanceState(outState);

		// Save anything that will survive an orientation change
		if (pendingItem != null) {
			// Only written when a fetch is in flight; its absence makes onCreate read null.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is captured only while the dialog is showing; otherwise no value is
		// written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Dialogs created here are cached per id by the activity until removeDialog is called, so
		// this runs once per id and onPrepareDialog refreshes the contents on each show.
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag so a later configuration
								// change does not reopen the dialog.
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

			case DIALOG_GET_TRACK_INFO:
				// Indeterminate progress shown while track info is fetched; onPrepareDialog starts
				// the fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancel any pending task
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							// Cancelling the task and dropping the item and dialog stops a late
							// result from opening the info dialog.
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							removeDialog(DIALOG_GET_TRACK_INFO);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, so the dialog always reflects the current trackInfo fields.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title is replaced with the no-title message, so the title row is
					// always shown.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, shoutcast and description each show their heading, rule and
				// text only when the value is non-empty, and hide all three otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final ScrollView scrollView;
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The saved scroll offset is restored only when there is a description to
						// scroll.
						scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GET_TRACK_INFO:
				// Copied to a final local so the callbacks below capture this exact item even if
				// pendingItem changes.
				final AudioItem item = pendingItem;

				// With no item, such as after a cancel, the progress dialog is removed in a posted
				// runnable, after the current showDialog call has returned.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GET_TRACK_INFO);
							}
						});
					}
					break;
				}

				// Live streams get server statistics instead of file tags.
				if (item.type.isLiveStream()) {
					// A stream whose URI equals lastBadHtml skips the fetch and goes straight to
					// empty statistics.
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						MetadataTask.LoadCallback callback = new MetadataTask.LoadCallback() {
							@Override
							public void onLoaded(LoadResult data) {
								onTrackInfoLoaded(item, data);
							}
						};

						// Kept as pendingTask so the progress dialog's cancel listener and
						// onDestroy can cancel it.
						MetadataTask task = new MetadataTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					} else {
						// Still opens the info dialog, with the title and description only.
						onTrackInfoLoaded(item, LoadResult.emptyStats());
					}
				} else {
					pendingItem = item;
					// File tracks read their tags through this callback; a null result leaves
					// artist, album and year empty.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo data) {
							// Called on the main thread: the file's own artist, album and year are
							// set here before the info dialog shows.
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
							// With no tag data each field becomes an empty string, which hides its
							// row in the dialog.
							trackInfoArtist = data != null ? data.artist : "";
							trackInfoAlbum = data != null ? data.album : "";
							trackInfoYear = data != null ? data.year : "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					// Assets are opened through the asset manager and other items are passed to
					// the task by URI.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							// The playlist folder, when non-empty, is prefixed to the asset name;
							// folder "music" and URI "a.mp3" give "music/a.mp3".
							String assetName = item.uri;
							String assetPath = playlist != null ? playlist.folder : null;
							if (assetPath != null && !"".equals(assetPath)) {
								assetName = assetPath + "/" + assetName;
							}
							// Throws IOException when the asset is missing, which is handled
							// below.
							AssetFileDescriptor fd = getAssets().openFd(assetName);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							// On failure the pending state is cleared and the empty-statistics
							// path is posted, so the user still sees the title and description and
							// the progress dialog is removed.
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										onTrackInfoLoaded(item, LoadResult.emptyStats());
										removeDialog(DIALOG_GET_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Non-asset files go to the file metadata task by URI.
						FileMetadataTask task = new FileMetadataTask(callback);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
				break;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved list; the result comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void refreshPlaylist(long minAge) {
		// Run the manager to load the list in the background
		Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.action.LOAD", null,
				this, Audio612490_PlaylistManager.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio612490_playlist.json");
		// The parameter is sent as the maximum age the saved list may have before it is not used.
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
		startService(intent);
	}

	/**
	 * Builds the dialog fields from stream statistics and shows the info dialog; it may be called
	 * from a task callback or from the empty-statistics paths.
	 */
	private void onTrackInfoLoaded(final AudioItem item, final LoadResult stats) {
		// Cleared first so the progress dialog's cancel listener finds nothing to cancel.
		pendingTask = null;
		pendingItem = null;

		// All view and dialog work is posted so it runs on the main thread after the caller
		// returns.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					// show the track info dialog now that it's populated
					String cr = System.getProperty("line.separator");
					// cr is the platform line separator, used to stack the status lines.
					String shoutcastLines = "";
					// Statistics that are the LoadResult.emptyStats() object by reference count as
					// having no data.
					if (stats != null && stats != LoadResult.emptyStats()) {
						// Create a title from the title and description
						String description = stats.getDescription();
						if (description.length() > 0) {
							// A stream description is appended to the title after a blank line,
							// for example "Title", separator, separator, "Description".
							trackInfoTitle = item.title + cr + cr + description;
						} else {
							trackInfoTitle = item.title;
						}

						// Build the shoutcast metadata
						if (stats.online != 0) {
							// A non-zero online value selects the online status string.
							shoutcastLines = getString(R.string.metadata_status_online) + cr;
						} else {
							shoutcastLines = getString(R.string.metadata_status_offline) + cr;
						}

						// Listener counts, peak, maximum and bitrate each fill a formatted
						// resource string on its own line after the status.
						shoutcastLines += getString(R.string.metadata_current_listeners,
									stats.currentListeners, stats.uniqueListeners) + cr +
								getString(R.string.metadata_peak_listeners,
									stats.peakListeners) + cr +
								getString(R.string.metadata_max_listeners,
									stats.maxListeners) + cr +
								getString(R.string.metadata_bitrate,
									stats.bitrate);
					} else {
						// Without statistics only the item title is shown and the shoutcast rows
						// stay hidden.
						trackInfoTitle = item.title;
						shoutcastLines = "";
					}

					trackInfoShoutcast = shoutcastLines;
					// Artist, album and year are cleared here, so those rows stay hidden for items
					// opened through this path; a file's lookup sets them in its own callback.
					trackInfoArtist = "";
					// Cleared so stale values from an earlier file lookup do not appear for a
					// stream.
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	// Check for current metadata to see if we're getting the same page
	private boolean hasNewHtml(String uri) {
		// True only for a non-null URI different from lastBadHtml; with lastBadHtml null every
		// non-null URI counts as new, and a null URI never does.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	@Override
	public void onPause() {
		// The list position and player state are saved on every pause, so a later create can
		// restore them.
		super.onPause();

		// Writes to the activity's own preferences; restoreListPosition reads the index back.
		saveListPosition();

		// Cleared here after onRetainCustomNonConfigurationInstance has set it.
		configRetained = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set during a configuration change before the superclass returns its retained object.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		// The ad is loaded again into the same container onCreate used.
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-driven lists are refreshed on restart; a resource-built list is fixed.
		if (playlistExpandable) {
			AdManager.refresh();

			// The manager's status picks the action: an expanded list is expanded again, and a
			// saved one is reloaded if it is at most a day old.
			PlaylistStatus status = Audio612490_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				refreshPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Player type preference is re-read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the AudioService.
		if (!serviceBound && !serviceBinding) {
			// Set before bindService so a repeated onStart before the connection arrives does not
			// bind twice.
			serviceBinding = true;
			Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when their field is null; onStop unregisters them and
		// nulls the fields, which keeps registration paired with each start.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Registered with the local broadcast manager, so only broadcasts sent through
				// that manager in this app arrive.
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Draws the controls from whatever service reference is held now; onServiceConnected
		// repeats this once the binding completes.
		syncPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding
		// it.
		if (playlistExpandable && !Audio612490_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel the cache sync if it's running
		if (cacheTask != null) {
			// Cancellation stops the reconciliation loop at its next isCancelled check, and
			// onPostExecute is then skipped.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from the AudioService
		if (serviceBound) {
			// Unbinds only after a completed connection; both flags are reset so the next onStart
			// binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so setTitleText and syncPlayerUi look them up again after
		// restart.
		titleView = null;
		seekBar = null;

		// Collapses the refresh progress and clears any deferred request for it.
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Stop the cancellable task
		if (pendingTask != null) {
			// A running track info task is cancelled so its callback cannot reach a destroyed
			// activity.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		// The service reference is held until here, across stops and restarts.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code chooses the ringtone type, and the saved pendingRingtoneType supplies
		// the track index; a denial or an empty result array does nothing.
		switch (requestCode) {
			case RINGTONE_PERMISSIONS_REQUEST: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// grantResults may be empty when the request was interrupted, hence the length
					// check before index 0.
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_PERMISSIONS_REQUEST: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_PERMISSIONS_REQUEST: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cancel any pending request data
		pendingRequestCode = -1;
		// Pending data is cleared whatever the outcome, so a later result cannot reuse it.
		pendingRingtoneType = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: if permission was granted, the storage
		// permission step continues with the saved request; otherwise the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both fields must be set; a cleared request cannot continue.
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				// Without write-settings permission the ringtone flow ends here.
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// From API 23 writing system settings needs a runtime grant; earlier versions always
		// return true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True when the device reports a phone type; a missing telephony manager also counts as
		// true.
		return (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		// Ringtone files need mounted external storage, checked by setRingtone before anything
		// else.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void requestRingtonePermission(int requestCode, int trackIndex) {
		// Save the request data
		pendingRequestCode = requestCode;
		// The request is saved first so the dialog callbacks and onRequestPermissionsResult can
		// finish it later.
		pendingRingtoneType = trackIndex;

		// Second step of the ringtone flow: external storage write permission. If it is already
		// granted the ringtone is set immediately.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain the request first; the permission is requested once the user confirms.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Cancel, any other button, or dismissing the dialog drops the pending
							// request.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// Requests with the saved code so onRequestPermissionsResult maps
								// it back to the ringtone type.
								ActivityCompat.requestPermissions(Audio612490.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};

				String description = getString(R.string.file_save_permission_request);
				// The explanation dialog is shown before the system permission prompt when the
				// platform reports a rationale is needed.
				showConfirmDialog(description, clickListener, cancelListener);
			} else {

				// No explanation is needed, we can just request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted to set ringtone, do it now
			switch (requestCode) {
				// The request code is mapped to the RingtoneManager type; trackIndex is the list
				// position.
				case RINGTONE_PERMISSIONS_REQUEST:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_PERMISSIONS_REQUEST:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_PERMISSIONS_REQUEST:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Nothing is pending once the ringtone service has been started.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Save the request data
		pendingRequestCode = requestCode;
		// First step of the ringtone flow when the app may not write system settings; the saved
		// request continues in onActivityResult.
		pendingRingtoneType = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						// User confirmed, open the write settings screen for this app
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI makes the settings screen open on this app's entry.
						intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
						// The result returns through onActivityResult with REQUEST_WRITE_SETTINGS.
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		String description = getString(R.string.write_settings_permission_request);
		showConfirmDialog(description, clickListener, cancelListener);
	}

	private void showConfirmDialog(String description,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(description)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (index < 0) {
			return;
		}

		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrackAt(int index) {
		// The playlist's current index moves first, so the list highlights the track even if
		// playback cannot start.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter; with no adapter or no service only the index change
		// above takes effect.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		// The service is handed this list before the play intent so the TRACK_INDEX refers to it.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			// The play action is sent through startService so the service keeps running beyond
			// this activity's binding.
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", index);
			startService(intent);

			// clear the title view to ensure it gets rebuilt now
			titleView = null;

			// If the service is not yet bound, bind it with the same intent.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// if the service is bound we need to update the progress bar
				syncPlayerUi();
			}
		}
	}

	private static String getAnalyticsEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				// Only the three RingtoneManager types are accepted; any other value throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();

		// Each control is dispatched by view id; play, pause and stop do nothing until the service
		// is connected.
		if (viewId == R.id.play) {
			if (audioService == null) {
				return;
			}

			// initialize playlist related details
			audioService.setPlaylist(playlist);
			// Play hands over this list and starts from its current index, or from 0 when there is
			// no list.
			audioService.startIndex = 0;

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			// The playlist's own current index decides which track plays.
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
			startService(intent);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (viewId == R.id.pause) {
			if (audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
			startService(intent);
		} else if (viewId == R.id.stop) {
			if (audioService == null) {
				return;
			}
			Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
			startService(intent);
		} else if (viewId == R.id.prev) {
			// Previous and next go through the service when it plays this list; otherwise only the
			// local index moves and the list is redrawn, with a toast when there is no list.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Without service playback the index moves locally, which the adapter shows after
				// notifyDataSetChanged.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle button toggles between sequential and shuffle and shows a toast naming
			// the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
			// each time.
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	private void syncPlayerUi() {
		// The seek bar is looked up on each call because onStop drops the cached reference;
		// without it nothing is drawn.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// When the service is absent or playing a different list, the controls show an idle state:
		// disabled bar at 0, play button, 0:00 times, the no-track title and no blinking.
		if (audioService == null || !isPlayingPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				// The bar's range is the track duration, so progress values are positions in the
				// same unit.
				seekBar.setMax(audioService.getDuration());

				// Update the title if it hasn't been set yet
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					// The title is only set when no title view is cached yet or the current title
					// is missing or still the no-track text, so a newer status from a broadcast is
					// not overwritten.
					setTitleText(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				// A position of -1 is shown as 0 on the bar and 0:00 as text.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int dur = audioService.getDuration();
				// A duration of -1 is shown as 0:00.
				setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");

				// If the mediaPlayer is playing, schedule an update to the progress bar
				if (audioService.isPlaying()) {
					// Starts the 1 s progress chain; progressTask keeps reposting while the
					// service plays.
					seekBar.postDelayed(progressTask, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only while this list is playing; the time label follows
			// the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button is shown only when the service is playing and playing this list.
			updatePlayButtons(audioService.isPlaying());
		}

	}

	private void refreshList() {
		// Without a list view there is nothing to fill.
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as context and as both listeners;
		// later calls swap the playlist into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio612490);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the position saved in the activity's preferences.
		restoreListPosition();

		// Start a pending auto play once the playlist and the service are both available
		if (playlist != null && audioService != null) {
			// A requested track is consumed whether or not it is played. It only starts when the
			// service is stopped, or is paused on a different list, so a list already in
			// progress is not restarted.
			if (autoPlayTrack >= 0) {
				// A requested track plays only when the service is stopped, or paused on a
				// different list, so a list already in progress is not restarted.
				boolean listsAreEqual = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !listsAreEqual)) {
					playTrackAt(autoPlayTrack);
				}

				// Consumed whether or not it played, so it cannot fire a second time.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				// First-track auto play follows the same stopped-or-paused-elsewhere rule.
				boolean listsAreEqual = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !listsAreEqual)) {
					playTrackAt(0);
				}
			} else {
				// Nothing pending: returning here leaves autoPlayPending untouched.
				return;
			}

			// Reached after either request is handled, so the generic request is cleared as well.
			autoPlayPending = false;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Invalid positions get no menu.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Menu group ids encode the action (6 is track info, 1 to 4 the others) and the item
			// id carries the track position, which onContextItemSelected reads back.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add commands based on certain prefs
		if (ringtoneEnabled && hasTelephony()) {
			// The ringtone entry appears only when enabled and the device has telephony.
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		// hide the share option if shareEnabled is false
		if (shareEnabled) {
			// Share is offered only when shareEnabled is set.
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Item id -1 marks an entry that is not tied to a track, which goes to the superclass.
		if (id == -1) {
			// not a track menu item
			return super.onContextItemSelected(item);
		}

		int requestId;
		Intent intent;
		AudioItem audioItem;
		Playlist playlist;
		boolean updateFlags;

		// The group id selects the action and the item id is the track position, as set in
		// onCreateContextMenu.
		switch (item.getGroupId()) {
			case 1:        // Ringtone
				if (!ringtoneEnabled) {
					break;
				}

				// Write-settings permission is checked first; without it the settings screen flow
				// runs before the storage permission step.
				if (canWriteSettings()) {
					requestRingtonePermission(RINGTONE_PERMISSIONS_REQUEST, id);
				} else {
					requestWriteSettingsPermission(RINGTONE_PERMISSIONS_REQUEST, id);
				}
				break;

			case 2:        // Notification
				if (!notificationEnabled) {
					break;
				}

				if (canWriteSettings()) {
					requestRingtonePermission(NOTIFICATION_PERMISSIONS_REQUEST, id);
				} else {
					requestWriteSettingsPermission(NOTIFICATION_PERMISSIONS_REQUEST, id);
				}
				break;

			case 3:        // Alarm
				if (!alarmEnabled) {
					break;
				}

				if (canWriteSettings()) {
					requestRingtonePermission(ALARM_PERMISSIONS_REQUEST, id);
				} else {
					requestWriteSettingsPermission(ALARM_PERMISSIONS_REQUEST, id);
				}
				break;

			case 4:        // Share
				if (!shareEnabled) {
					break;
				}

				intent = null;
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(id);

					if (audioItem != null) {
						// Builds "listening to" text from the item's title, tags and URI; the
						// app-name message is the fallback when the text is empty.
						String text = nowPlayingText(audioItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppInfo.getName(this, sourceId));
						}

						// Plain text is shared through ACTION_SEND, letting the user pick the
						// receiving app.
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
				break;

			case 6:        // Track Info
				playlist = this.playlist;
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// The item is stored before showing the progress dialog, because
						// onPrepareDialog reads pendingItem to start the fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;

			case 11:        // Download and play
				playlist = this.playlist;
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					// Download and play applies only to downloadable items that are not live
					// streams.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A separate id is drawn for each PendingIntent so the play and load
						// intents stay distinct and neither replaces the other.
						requestId = IdGenerator.next();

						// The intent that plays the item once it is downloaded
						intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY",
								null, this, AudioService.class);
						// The play intent names the track, the playlist id and the manager's
						// action prefix so playback can start without this activity.
						intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", id);
						intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX",
								Audio612490_PlaylistManager.getActionPrefix());

						String itemTitle = audioItem.title;
						if (itemTitle != null && !itemTitle.isEmpty()) {
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", itemTitle);
						}

						// A PendingIntent that loads the playlist
						Intent loadIntent = Audio612490_PlaylistManager.createLoadIntent(this, "Audio612490_playlist.json");
						// A PendingIntent that reloads this activity's saved playlist, carried
						// inside the play intent.
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						// The play intent is wrapped as a PendingIntent the cache service can fire
						// once the download finishes.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, intent, 0);
						if (autoplayIntent != null) {
							if (cacheService != null) {
								// With a bound cache service the download is requested directly;
								// otherwise the service is started with a DOWNLOAD intent carrying
								// the same URI and autoplay intent.
								cacheService.download(audioItem.uri, false, true, autoplayIntent);
							} else {
								// Start the download service and play after download
								intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
								intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", autoplayIntent);

								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;

			case 12:        // Download
				playlist = this.playlist;
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							// Plain download: the bound service is called directly, or started by
							// intent with autoplay off.
							cacheService.downloadSimple(audioItem.uri);
						} else {
							// Start the download service
							intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:        // Cancel
				playlist = this.playlist;
				if (playlist != null && cacheService != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// Cancelling needs the bound cache service; without it the entry does
						// nothing.
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:        // Play
			case 15:
				// Both play groups start the selected track through playTrackAt.
				playTrackAt(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:        // Pause
				playlist = this.playlist;
				updateFlags = false;
				// Pause and stop act only when the service plays this list and the index is
				// current there.
				if (audioService != null && playlist != null) {
					// Pause and stop are sent only when the service plays this list and the
					// position is its current index, so they never act on another track.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						updateFlags = true;
					}
				}

				// The start index and auto resume are reset before the pause action is sent.
				if (updateFlags) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:        // Stop
				playlist = this.playlist;
				updateFlags = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						updateFlags = true;
					}
				}

				if (updateFlags) {
					audioService.startIndex = 0;
					audioService.setAutoResume(false);

					intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 18:        // Reset progress
				playlist = this.playlist;
				updateFlags = false;
				if (audioService != null && playlist != null) {
					// For the playing track both the live position and the cached progress are
					// reset to 0; for any other track only the cached progress is, and only with a
					// bound cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(id), 0);
						}
						updateFlags = true;
					} else if (cacheService != null) {
						// A track that is not playing has just its stored progress reset.
						cacheService.updateProgress(playlist.getUri(id), 0);
						updateFlags = true;
					}
				}

				// The list is redrawn only when a reset actually happened.
				if (updateFlags) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:        // Delete
				playlist = this.playlist;
				if (playlist != null) {
					audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// Deletion goes to the bound cache service, or starts it with a DELETE
						// intent when it is not bound.
						if (cacheService == null) {
							// Start the delete service
							intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							cacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;

			default:
				// Groups not listed here go to the superclass, and handled groups return true.
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When share is enabled it is always shown in the toolbar with the share icon; otherwise
		// the item is removed.
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists; its reference lets showRefreshAction
		// and hideRefreshAction expand or collapse it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A progress request made before the menu existed is applied now.
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			// With no refresh item the reference is cleared so show and hide do nothing.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the entries for the current shuffle and repeat modes
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entry matching the current shuffle mode each time the menu is
				// shown.
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				int modeId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(modeId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = false;

		int id = item.getItemId();

		if (id == R.id.refresh) {
			// Save the list position, it will be restored when the list is refreshed
			saveListPosition();
			// Refresh expands the playlist through the manager; the saved position is restored
			// when the new list arrives.
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			itemHandled = true;
		} else if (id == R.id.share) {
			// Combine the now playing text with the track link, if present
			String nowPlaying = "";
			// With a track loaded, the share text is the formatted now-playing text followed by
			// the current item's URI, separated by a space when both are present.
			if (audioService != null && audioService.hasTrack()) {
				String text = audioService.getNowPlayingText();
				// The no-track placeholder is not shared as if it were a title.
				if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, text);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Without service playback the playlist's current item is described instead.
				nowPlaying = nowPlayingText(playlist.getCurrentItem());
			}

			// With nothing to describe, the message names the app instead.
			if (nowPlaying.length() == 0)
				nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, sourceId));

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
			startActivity(intent);

			itemHandled = true;
		} else if (id == R.id.goto_current_track) {
			// This entry only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			itemHandled = true;
		} else if (id == R.id.stop) {
			// Stop playback if playing
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}

			itemHandled = true;
		}

		// Shuffle entries leave itemHandled false, so the superclass also receives them; repeat
		// entries count as handled only when a playlist exists.
		if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			itemHandled = false;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			itemHandled = false;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				itemHandled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemHandled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemHandled = true;
			}
		}

		// Use the default handling if the item wasn't handled here
		return (itemHandled || super.onOptionsItemSelected(item));
	}

	private void hideRefreshAction() {
		// Collapsing the action view hides the refresh progress; the deferred flag is cleared as
		// well.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void showRefreshAction() {
		// With the menu item present the progress shows now; otherwise the flag defers it to
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void expandPlaylist() {
		// Run the manager to expand the list in the background
		Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio612490_PlaylistManager.class);

		// The playlist handed to the manager for the expanded tracks
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// A new list with the same id, load mode and modes as the resource-built list is placed in
		// the manager's static holder before the service starts, and the manager fills it from the
		// arrays below.
		expander.id = "Audio612490/playlist_0";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		// The manager reads this holder, so it must be set before startService.
		Audio612490_PlaylistManager.setCurrentPlaylist(expander.build());

		// The resource arrays are passed by id and read by the manager.
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612490_track_files);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612490_track_titles);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612490_track_descriptions);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612490_track_types);

		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio612490_playlist.json");
		// The expanded list is saved to the same file refreshPlaylist loads, so the next start can
		// reuse it.
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, both handled by
		// PlaylistManagerReceiver.
		startService(intent);

		// Shows refresh progress until hideRefreshAction runs on the expanded or error broadcast.
		showRefreshAction();
	}

	private SharedPreferences getPrefs() {
		// Private preferences file that holds the REPEAT_MODE and PLAYLIST_MODE entries.
		return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity",
				Context.MODE_PRIVATE);
	}

	// The saved repeat and shuffle modes take precedence over those of the playlists.
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Without a stored value the default is OFF; a stored string that is not a RepeatMode
			// constant makes valueOf throw.
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference is used first; only when it yields null does the mode come from
		// the playlist, then the service, then OFF.
		Playlist.RepeatMode mode = loadRepeatPref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShufflePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Restores the saved scroll position of the list.
	 */
	private void restoreListPosition() {
		// Uses the activity's own preferences, separate from the getPrefs file; with nothing saved
		// the list scrolls to position 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first completely visible row is saved; NO_POSITION, as when no row is fully
			// visible, becomes 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// The player state and current track are stored alongside the scroll index
						// when a list exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously.
					editor.commit();
				}
			}
		}
	}

	private void setTitleText(String text) {
		// The text is stored even when no title view exists, so it is saved in the Bundle and
		// compared against the no-track text later.
		statusText = text;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void stopBlinking() {
		// Stopping also forces the current time visible, since the blink may have ended on its
		// invisible phase.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void savePlaylist() {
		// The list to save goes through the manager's static holder, set before the service
		// starts; the manager answers with PLAYLIST_SAVED.
		Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.action.SAVE",
				null, this, Audio612490_PlaylistManager.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio612490_playlist.json");
		Audio612490_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isPlayingPlaylist() {
		// True only when service and list both exist and the service's list holds the same tracks
		// as this one.
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	// Hands the new playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list nothing changes.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Index reconciliation runs only when the service's list is not the activity's
				// list object; if it also holds different tracks from the new list, the method
				// returns without handing over.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Example: the service's index is 3 and the new list's item 3 is the service's
					// current item, so 3 is kept; otherwise the item is searched by identity, then
					// by URI, and -1 means not found.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while the new list's item there is the
					// track the service reports as current. A value of -1, or a mismatch, forces
					// the search below.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index not valid for the new list leaves its current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list copies the service's playback state so the adapter can show it.
				newPlaylist.playerState = audioService.getState();
			}
			// The new list is handed to the service and its start index reset to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void setRingtone(int index, int type) {
		// Checks run in order: mounted storage, a list, a valid item, not a live stream, and
		// telephony for the ringtone type; each failure shows a toast and stops.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// An out-of-range index is treated like a missing item.
		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams cannot become ringtones; the toast names the requested type.
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs telephony; notification and alarm sounds are allowed
		// without it.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The item, the playlist folder and the type go to SetRingtoneService, which answers with
		// RINGTONE_SET or ERROR broadcasts.
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void applyColorTheme(int overrideNormal) {
		// -1 derives the normal color from the toolbar theme's text color; any other value is used
		// as given.
		if (overrideNormal == -1) {
			int onTop = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (onTop != 0) {
				colorNormal = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, onTop));
			}
		} else {
			colorNormal = overrideNormal;
		}

		// Blend the normal color with the toolbar theme for the shuffle
		// and repeat indicators.
		colorActive = colorNormal;
		// The active color is derived from the normal color in the toolbar's themed context; with
		// no toolbar theme it equals the normal color.
		int onTop = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (onTop != 0) {
			colorActive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, onTop), colorNormal);
		}

		// Update icons with normal state
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN tints the icon's opaque pixels with the color.
			imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(colorNormal);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(colorNormal);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// Shuffle and repeat start with the active color; updateShuffleIcon and
			// updateRepeatIcon switch them per mode.
			imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(colorNormal);
		}
	}

	private void setTotalTimeText(String text) {
		// The view is looked up once and cached.
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		// Cached once found; blinkTimer and stopBlinking also use this reference.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// Shows the pause button while this activity's playlist is playing and the play button otherwise.
	private void updatePlayButtons(boolean playing) {
		// The pause button shows only when playing is reported and this activity's list is the one
		// playing.
		boolean isPlaying = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the visible text rather than queuing
			// another toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				// Empty and null messages are skipped.
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Applies the shuffle mode to both playlists, saves it and shows the message, if any.
	private void setShuffleMode(Playlist.ShuffleMode mode, String clicked) {
		if (playlist != null) {
			// The activity's list takes the mode, and a new shuffle order is generated when
			// switching to SHUFFLE.
			playlist.shuffleMode = mode;

			// Generate a new shuffle list if necessary
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}

		// The service's list also takes the mode and is reshuffled only when its order differs
		// from the activity's list.
		if (p != null) {
			p.shuffleMode = mode;

			// Generate a new shuffle list if necessary and it doesn't
			// match the UI list
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !p.hasSameOrder(playlist))) {
				p.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved under PLAYLIST_MODE, which loadShufflePref reads and which getShuffleMode
				// prefers over any list.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (clicked != null && clicked.length() > 0) {
			showToast(clicked);
		}
	}

	// Applies the repeat mode to the service and the playlist, saves it and shows the message, if any.
	private void setRepeatMode(Playlist.RepeatMode mode, String clicked) {
		if (audioService != null) {
			// The service and the activity's list both take the mode when present.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved under REPEAT_MODE, which loadRepeatPref reads.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (clicked != null && clicked.length() > 0) {
			showToast(clicked);
		}
	}

	// Shows the icon and color of the repeat indicator for the mode.
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// Without the indicator view nothing is drawn.
		ImageView repeatControl = findViewById(R.id.indicator_repeat);
		if (repeatControl == null) {
			return;
		}

		switch (mode) {
			// OFF uses the plain repeat icon tinted with the active color.
			case OFF:
				repeatControl.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatControl.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatControl.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				// ONE_TRACK uses the repeat-one icon in the normal color.
				repeatControl.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatControl.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatControl.setColorFilter(ThemeUtils.resolveColor(this,
						R.attr.colorPrimary));
				// ALL_TRACKS shows the plain repeat icon; this SRC_IN tint with the normal color
				// is the one that remains.
				repeatControl.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatControl.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatControl.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	// Shows the icon and color of the shuffle indicator for the mode.
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleControl = findViewById(R.id.indicator_shuffle);
		if (shuffleControl != null) {
			// SEQUENTIAL and unknown modes show the shuffle icon in the active color.
			switch (mode) {
				case SEQUENTIAL:
					shuffleControl.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleControl.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					// SHUFFLE keeps the current drawable and only switches to the normal color.
					shuffleControl.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleControl.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleControl.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Whether the cached file for the path exists
	private boolean isCacheFileExists(String path) {
		// False without a cache service or path; otherwise the cache service maps the name to a
		// path whose file existence is checked.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachedPath(path)).exists();
	}

	/**
	 * Background task that reconciles the cache index with files on disk and with playback state
	 * for each track, and redraws the list when any entry changed. The activity field must be set
	 * before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		// the activity whose playlist is checked against the cache
		Audio612490 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			// The task returns a Boolean telling onPostExecute whether the list needs redrawing.
			Playlist playlist = activity.playlist;
			boolean needUpdate = false;

			if (playlist != null && activity.cacheService != null) {

				// Compare the cache state with each item in the current playlist
				AudioItem currentItem;

				boolean isItemPinned;
				// The cache and auto-download settings are read once per run.
				boolean isCacheEnabled = CacheSettings.isCacheEnabled();
				boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();

				// With a service present the loop also reconciles playing states; without one only
				// pinned and downloaded entries are checked.
				if (activity.audioService != null) {
					boolean serviceIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the current item is an empty
					// placeholder that the loop compares each track against.
					currentItem = (serviceIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int playlistSize = activity.playlist.size();
					// isCancelled is checked on every iteration so onStop's cancel stops the loop
					// promptly.
					for (int i = 0; i < playlistSize; i++) {
						// exit if current task is cancelled
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;
						// Marks whether this track is the one the service reports as current.
						boolean isCurrentItem = AudioItem.areSame(audioItem, currentItem);

						// Check if the uri of this item is in the cache index
						if (activity.cacheService.isItemCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A pinned entry keeps its flag only while caching is enabled and its
							// file exists; otherwise the flag is cleared.
							if (cacheItem.pinned) {
								isItemPinned = isCacheEnabled &&
										activity.isCacheFileExists(cacheItem.fileName);

								if (!isItemPinned) {
									activity.cacheService.setItemFlag(uri, false);

									// playlist needs to refresh
									needUpdate = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Verify the cache enabled flag and if the cached file exists
								boolean found = isCacheEnabled &&
										activity.isCacheFileExists(cacheItem.fileName);

								// A downloaded entry whose file still exists has its flag set;
								// otherwise its state falls back to NONE; either way the list is
								// redrawn.
								if (found) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								// playlist needs to refresh
								needUpdate = true;
							}

							// check for other item states
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries are resubmitted for download when auto download is
							// enabled, except live streams and items that are not downloadable.
							if (isQueueEnabled && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									// Submit the download request
									activity.cacheService.downloadSimple(audioItem.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Only the current item of this playlist can be playing
								if (!serviceIsPlaying || !isCurrentItem) {
									// An entry marked playing or streaming that is not the
									// service's current track of this list is set to STOPPED.
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}
						}

						// and for the current item, only if audio is playing
						if (serviceIsPlaying && isCurrentItem) {
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								needUpdate = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								needUpdate = true;
							}
						}
					}
				} else {
					// Without a service only the pinned and downloaded checks run.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize; i++) {
						// exit if current task is cancelled
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						String uri = audioItem.uri;

						// Check if the uri of this item is in the cache index
						if (activity.cacheService.isItemCached(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							if (cacheItem.pinned) {
								isItemPinned = isCacheEnabled &&
										activity.isCacheFileExists(cacheItem.fileName);

								if (!isItemPinned) {
									activity.cacheService.setItemFlag(uri, false);

									// playlist needs to refresh
									needUpdate = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Verify the cache enabled flag and if the cached file exists
								boolean found = isCacheEnabled &&
										activity.isCacheFileExists(cacheItem.fileName);

								if (found) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}

								// playlist needs to refresh
								needUpdate = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return needUpdate;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The background result is always a Boolean, so the cast holds.
			Boolean needUpdate = (Boolean) result;

			// A cancelled task does not touch the list.
			if (!isCancelled() && needUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the activity's
	 * list, a failed load starts an expansion, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Load result: the list comes from the manager's static holder, not from the intent.
			if ("com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service takes the new playlist if it has none or plays the same tracks
				boolean updateService = true;
				// Decided before the list is replaced: the service takes the new list only if it
				// has no list or holds the same tracks as the old activity list.
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}

				// keep the current repeat and shuffle modes for the loaded list
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes are read before replacement, so the new list keeps the user's current
				// choice.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null holder means nothing was loaded, so nothing changes.
				Playlist tempList = Audio612490_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					// The new list becomes the activity's list before the service sync, list
					// refresh and auto play that follow.
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's current track is carried over to the new list before the list
					// is redrawn.
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A freshly loaded list is saved straight back through the manager.
					savePlaylist();

					// Hand-over follows the decision made before replacement.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// The controls are redrawn and blinking resumes when the service is paused on
					// this list.
					syncPlayerUi();

					// start blinking if playback is paused
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the list if none could be loaded
				expandPlaylist();
			} else if ("com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded result: handled like a loaded one but without saving, since the manager
				// saves after expanding, and the refresh progress is hidden afterwards even when
				// the holder is empty.
				boolean updateService = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}

				// keep the current repeat and shuffle modes for the expanded list
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Null means the expansion produced no list.
				Playlist tempList = Audio612490_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when the holder is empty, so the progress never stays on.
				hideRefreshAction();
			} else if ("com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.bravenix.kenangan.indonesia.ngono.Audio612490.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus constant; without it the error is
				// ignored.
				String statusString = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the string is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reflects service broadcasts in the control bar while the service plays this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore if this activity's playlist is not the one being played
			if (!Audio612490.this.isPlayingPlaylist()) {
				// Broadcasts about another list are ignored entirely.
				return;
			}

			if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
				intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlaybackState constant name; valueOf throws
				// otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// The seek bar may have been dropped in onStop, so it is looked up again.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayButtons(false);
						stopBlinking();

						// A stopped player blanks the title unless the no-track text is already
						// showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;

					case Playing:
						// Playing redraws the whole control bar, which also restarts the 1 s
						// progress chain.
						syncPlayerUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						// Paused shows the play button and starts the blinking current time.
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws the list so its row indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position broadcasts move the bar and time label directly; the position
					// defaults to 0 when absent.
					int pos = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
					return;
				}
			} else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The new now-playing text becomes the title.
				String text = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no-track message; a stopped player clears the title
				if (text == null || text.length() == 0) {
					// Empty text shows the no-track message.
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				// statusText is updated as well, so later comparisons see the new title.
				setTitleText(text);
			} else if (!"com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)
					&& "com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action)) {
				// Error broadcasts show their message as the title; TRACK_CHANGED falls through
				// with no action.
				String errorMessage = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Formats an item as title, bracketed tags and URI inside the listening-to string. Example:
	 * title "Song", artist "A", year "1999" and no album give "Song (A, 1999)", followed by a
	 * space and the URI when the item has one.
	 */
	private String nowPlayingText(AudioItem item) {
		boolean hasAlbum, hasArtist, hasYear;
		// Stays empty for a null item or one with neither title nor URI.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			// Tags are added only when the item has a non-empty title.
			if (title != null && title.length() > 0) {
				String album = item.album, artist = item.artist, year = item.year;
				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				// Present tags are joined with ", " in album, artist, year order inside one pair
				// of parentheses; with none the parentheses are omitted.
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

				// The URI is appended after a space when the item has one.
				if (item.hasUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlaying = title;
			} else {
				// Without a title the URI alone is used, if present.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		// Always wrapped in the listening-to resource, even when nowPlaying is empty.
		return getString(R.string.listening_to, nowPlaying);
	}
}
