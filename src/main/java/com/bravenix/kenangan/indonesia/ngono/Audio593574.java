/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService and offers
 * per-track actions: track info, setting a ringtone, notification or alarm sound, sharing, and
 * downloading or deleting cached files. The playlist is either built straight from resource arrays
 * or, when expandable, arrives through playlist-manager broadcasts after a load or expand request.
 * onStart binds the audio service and registers local receivers for service, ringtone and
 * playlist-manager broadcasts; onStop saves the playlist, unbinds the service and unregisters the
 * receivers. The playlist field is one object shared with the list adapter and, where possible,
 * with the service, and every hand-over to the service sets startIndex to 0. Shuffle and repeat
 * modes persist in shared preferences and are carried onto each new playlist.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar and as the adapter's item-click and
 * context-menu listener, so taps and long-presses on rows come back here carrying the row index.
 */
public class Audio593574 extends AndromoActivity
	implements View.OnClickListener,
	           PlaylistAdapter.ItemClickListener,
	           PlaylistAdapter.ContextMenuListener
{
	/** Decides whether the parent activity can be reached */
	private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

	/** Contains a string describing the status of the player */
	private String statusText;

	/** Reference to the main audio service */
	private AudioService audioService;

	/** Flag set to <code>true</code> if the audio service is bound */
	private boolean audioServiceBound;

	/** Flag set when a bind to the audio service has been requested */
	private boolean bindRequested = false;

	/** Flag set (and cleared) when we are waiting for content ready, and the start button */
	private boolean startProgressWhenReady;

	/** Flag set to <code>true</code> if we should have a refresh button
	  * on the overflow menu */
	private boolean needRefreshAction;

	/** Currently active toolbar color */
	private int toolbarColor;

	/** Color for icons on the toolbar */
	int iconColor = -1;

	/** Desired player type */
	private PlayerType playerType = PlayerType.STREAM;

	/***************************************************************
	  * Member variables related to displaying the track info dialog
	  */
	/** View shown in the "track info" dialog */
	private View trackInfoView;

	/** Track info dialog: title, album, artist, and description */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/** Track info dialog: scroll position in the scrollview */
	int trackInfoScrollY;

	/** Item being retrieved (if any) */
	AudioItem trackInfoItem;

	/** Async task that gets track info for the dialog */
	TrackInfoTask trackInfoTask;

	/** Flag that says when track info dialog is showing */
	boolean showingTrackInfo;

	/***************************************************
	  * Handling of remote resources
	  */
	/** The most recent html text received (if any) that
	 ** was unrecognized.
	 **/
	volatile String lastBadHtml;

	/**
	 * Returns true for any non-null string that differs from lastBadHtml; while lastBadHtml is
	 * null, every non-null uri passes. onPrepareDialog uses the result to decide whether a live
	 * stream's statistics are fetched or the item is shown with empty stats.
	 */
	private boolean hasNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/** The current playlist (must be accessed only from UI thread) */
	private Playlist playlist;
	/**
	 * Set back to null when the cache service disconnects.
	 */
	private CacheBinding pendingTrackInfo;

	/** Set to true if the playlist is expandable */
	private boolean playlistExpandable;

	/** Flag set when we want to play track 1 of a new playlist */
	private boolean autoPlayPending;

	/** Flag set when we're retaining across orientation changes */
	private boolean retainingInstance;
	
	/**
	 * Assigned in onCreate. The adapter set on it holds the same Playlist object as the playlist
	 * field, which is why every place that replaces the playlist also calls setPlaylist on the
	 * adapter.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Vertical list layout; saveListState reads the first fully visible row from it and
	 * restoreScrollPosition scrolls back to the stored row.
	 */
	protected LinearLayoutManager layoutManager;

	/** Reference to menu item, if any */
	private MenuItem refreshMenuItem;

	/** Active/inactive foreground color for indicators at the bottom */
	private int activeTint = 0xdfffffff;
	/**
	 * Both tints start at the same value; applyThemeColor replaces activeTint with the toolbar
	 * theme's text colour and derives inactiveTint from it.
	 */
	private int inactiveTint = 0xdfffffff;

	/** Receiver for local broadcasts from the audio service */
	private AudioServiceReceiver audioServiceReceiver;

	/** Receives messages from the set ringtone service */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** Local manager for broadcasts */
	private LocalBroadcastManager localBroadcastManager;

	/** Used to get media info */
	private AudioCacheService audioCacheService;

	/** Receives messages from the playlist manager service */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Flag to keep track of when audio cache service is bound */
	private boolean cacheServiceBound;

	/** Synchronizes the cache states with the playlist */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Sound action waiting for a permission answer: 1 ringtone, 2 notification, 3 alarm, -1 none.
	 * With pendingPermissionTrack it lets onActivityResult and onRequestPermissionsResult finish
	 * the action after the user responds.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist index of the track the pending sound action applies to, or -1 when nothing is
	 * pending.
	 */
	private int pendingPermissionTrack = -1;

	/** Play/pause/stop */
	private ImageButton playButton;
	/**
	 * Looked up lazily; updatePlayPauseButtons makes one of playButton and pauseButton visible and
	 * hides the other.
	 */
	private ImageButton pauseButton;

	/**
	 * All five flags are true here; they gate the matching context-menu entries, their handlers in
	 * onContextItemSelected and the share action in the options menu.
	 */
	private boolean ringtoneEnabled     =  true;
	private boolean notificationEnabled =  true;
	private boolean alarmEnabled        =  true;
	private boolean shareContextEnabled =  true;
	private boolean shareMenuEnabled    =  true;

	/**
	 * Flipped on every blink tick; the tick applies the current value first and then inverts it,
	 * so the time label alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/** Posts work to the UI thread */
	private final Handler handler = new Handler();

	/** Display rotation when the activity was created */
	private int displayRotation = -1;

	/** If >= 0, user selected a track to autoplay when service connects */
	private int autoPlayTrack = -1;

	/** The seekbar in the playback view */
	private SeekBar seekBar;

	/** Displays the current playback position */
	private TextView currentTimeView;

	/** Displays the total time (duration) */
	private TextView totalTimeView;

	/** Displays the current track (or error status text) */
	private TextView trackTitleView;

	/** Updates the seekbar periodically */
	private Runnable progressUpdater = new Runnable()
	{
		// Copies the service position into the seek bar and time label, then reposts itself after
		// 1000 ms only while the service reports playing, so the loop ends by itself after a pause
		// or stop and is restarted from refreshPlayerState.
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int position = audioService.getPosition();
				// -1 means the service has no position; the bar receives -1 as well and the label
				// shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The runnable only toggles the current-time label; BlinkTimer decides when it runs. It is
	 * started when playback pauses and stopped through stopBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView == null)
			{
				return;
			}

			if (blinkVisible)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else
			{
				currentTimeView.setVisibility(View.INVISIBLE);
			}

			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Bound in onStart and in playTrackAt. On connect it redraws the controls, shares one Playlist
	 * object with the service where it can, and runs any autoplay request that arrived before the
	 * connection existed.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs on the UI thread. The reference taken from serviceRef may be null, so every
		// later step checks audioService.
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;

			// Update the player state
			refreshPlayerState();

			// If we're paused, start a blink
			if (audioService != null)
			{
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}

			// Three cases: the service has no playlist or an empty one, so it takes this one; it
			// holds the same playlist, so the activity and its adapter switch to the service's
			// instance and see its current index; or it holds a different playlist, which is left
			// untouched.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Link local playlist to the playlist in the service
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoResume(false);

						// Make sure the adapter gets the same playlist
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Autoplay may start only if the service is stopped, or paused on a different
				// playlist. Example: paused on this same playlist gives samePlaylist true and
				// canAutoPlay false, so the user's paused position is kept.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				// A track index from the launch intent wins over autoPlayPending. Either request
				// is cleared after this check even when canAutoPlay was false, so it never fires
				// on a later connection.
				if (autoPlayTrack >= 0) // User selected a track before connecting to the service
				{
					if (canAutoPlay)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack   = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Start playback from the beginning
					if (canAutoPlay)
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			// The indicators are redrawn here because the service is one of the sources
			// getShuffleMode and getRepeatMode fall back to.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy
		// sets it to null.
		public void onServiceDisconnected(ComponentName className)
		{
			audioServiceBound = false;
		}
	};

	/**
	 * On connect it selects the shared cache file by name and passes the per-activity cache file
	 * name to mergeAndDelete before any other cache call.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio593574_cache.dat");
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// pendingTrackInfo is dropped together with the connection.
			cacheServiceBound = false;
			pendingTrackInfo  = null;
		}
	};
	
	/**
	 * Loads the banner into contentAdLayout when the base class signals a delayed ad load;
	 * onCreate also loads one directly.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Registered in onStart for the ringtone service's success and error actions; onReceive
	 * compares the action and changes no state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
	 * one, a failed load starts an expansion from the resource arrays, and an expansion error ends
	 * the refresh spinner. The saved broadcast matches none of the branches.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Hand the playlist to the service only if it is not playing another one
				boolean playPending = true;

				// playPending stays true only when the service exists and either holds no playlist
				// or holds one isSameAs this activity's; a service busy with another playlist is
				// not touched.
				if (audioService == null)
				{
					playPending = false;
				}
				else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist))
					{
						playPending = false;
					}
				}

				// Be sure to carry over the repeat and shuffle mode
				// to the new playlist
				Playlist.RepeatMode savedRepeatMode   = getRepeatMode();
				// Read before the playlist field is replaced, so if no preferences object were
				// available the fallback in getRepeatMode and getShuffleMode would still read the
				// old playlist's modes.
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// Refresh local playlist, but make sure shuffle and repeat is still applied
				Playlist loadedPlaylist = Audio593574_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode  = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// syncWithServicePlaylist may already hand the new list to the service with
					// the service's current track selected; the playPending block below sets it
					// again with startIndex 0.
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the freshly loaded list back through the manager's save action.
					savePlaylist();

					if (playPending)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerState();

					// If we're paused, start a blink
					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
								{
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if ("com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Start expansion after the playlist was not loaded
				expandPlaylist();
			}
			else if ("com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Hand the playlist to the service only if it is not playing another one
				boolean playPending = true;

				if (audioService == null)
				{
					playPending = false;
				}
				else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist))
					{
						playPending = false;
					}
				}

				// Be sure to carry over the repeat and shuffle mode
				// to the new playlist
				Playlist.RepeatMode savedRepeatMode   = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				// Same replacement as the loaded case, but without saving here; expandPlaylist
				// already asked the manager to save after expanding.
				Playlist loadedPlaylist = Audio593574_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode  = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playPending)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Ends the spinner even when no playlist came back from the manager.
				hideRefreshItem();
			}
			else if (!"com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			         && "com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Reached only for the ERROR action, since the first test is implied by the
				// second. A missing status extra leaves everything as it was.
				String statusName = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING has an effect: it stops the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/** Handles local broadcasts from the audio service */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is dropped unless this activity's playlist is the one loaded in the
		 * service, so playback of another playlist never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action))
			{
				// stateName must be the name of an AudioService.PlaybackState constant; valueOf
				// throws on a missing or unknown name.
				String stateName = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
				intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows the pause button, clears any blink and resets the position
					// to 0:00, with the title taken from the service.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Stopped blanks the title unless it already reads no_track, so the
					// placeholder text survives a stop.
					case Stopped:
						resetSeekBarAndTime();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						refreshPlayerState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows the play button and makes the current time blink until playback
					// resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so the adapter can show the new state
				// on the active track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// Position updates move the seek bar and the label directly; they are skipped until a
			// seek bar has been found.
			if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			// Empty or missing text becomes no_track. Real text is blanked while the service is
			// stopped and the title shows something other than no_track, matching the Stopped case
			// above.
			if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					if (audioService != null
					    && audioService.getState() == AudioService.PlaybackState.Stopped
					    && statusText != null
					    && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			// Reduces to the ERROR action; TRACK_CHANGED is in the filter but not acted on. A
			// non-null error message replaces the title.
			if (!"com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action)
			    && "com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/***************************************************
	  * Brings the cache states in line with the playlist
	  */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Runs off the UI thread and reaches the activity only through owner, which must be set
		 * before execute. Each run reconciles every playlist item's cache entry with the files on
		 * disk and with the player, and returns whether any entry changed so onPostExecute can
		 * redraw.
		 */
		Audio593574 owner;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				// Both settings are read once per run and applied to every item in the loop.
				boolean mobileCacheAllowed = CacheSettings.isCacheEnabled();
				boolean queueEnabled       = CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null)
				{
					boolean playingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// The current item is taken only when this playlist is the one playing;
					// otherwise AudioItem.empty() is compared.
					AudioItem currentItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem != null)
						{
							String  uri         = playlistItem.uri;
							boolean itemActive  = AudioItem.areSame(playlistItem, currentItem);
							boolean itemCached  = owner.audioCacheService.isItemCached(uri);
							if (itemCached)
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned)     // Unpin if the file has vanished
								{
									// A pinned entry stays pinned only while caching is allowed
									// and its file still exists; otherwise the flag is cleared and
									// the run counts as changed.
									if (!(mobileCacheAllowed && owner.isCachedFileAvailable(cacheItem.fileName)))
									{
										owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unpinned downloaded entry is pinned when caching is
									// allowed and its file exists, else reset to NONE; both
									// outcomes count as a change.
									if (mobileCacheAllowed && owner.isCachedFileAvailable(cacheItem.fileName))
									{
										owner.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// Queued items are downloaded right away when the queue is enabled
								CacheItem.CacheState state = cacheItem.state;
								// state comes from the cacheItem read at the top of this item's
								// check. Example: queue enabled, state QUEUED, a downloadable file
								// that is not a live stream starts a simple download, and the
								// changed flag is not set for it.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
									{
										owner.audioCacheService.downloadSimple(playlistItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								         && (!playingPlaylist || !itemActive))
								{
									// An entry left PLAYING or STREAMING while its item is not the
									// one the service plays is reset to STOPPED.
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Mirror the player state on the active item
							if (playingPlaylist && itemActive)
							{
								// Only the active item of the playing playlist gets the live
								// state: STREAMING or PLAYING while playing, PAUSED while paused;
								// a stopped player leaves the entry as set above.
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else  // Audio service is not connected
				{
					// Without the audio service only pins and downloaded states are reconciled;
					// player states in the cache are left as they are.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem != null)
						{
							String  uri         = playlistItem.uri;
							boolean itemCached  = owner.audioCacheService.isItemCached(uri);
							if (itemCached)
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									// Unpin if the file has vanished
									if (mobileCacheAllowed && owner.isCachedFileAvailable(cacheItem.fileName))
									{
										// continue skips the changed flag because nothing was
										// written for this item.
										continue;
									}
									owner.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										// Only DOWNLOADED entries need a check on this path; other
										// states are left alone and not counted.
										continue;
									}

									if (mobileCacheAllowed && owner.isCachedFileAvailable(cacheItem.fileName))
									{
										owner.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService cacheService = owner.audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// A cancelled task or an unchanged result leaves the list as it is.
			if (!isCancelled() && result.booleanValue())
			{
				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/** Returns true if the cached file for the given path exists */
	private boolean isCachedFileAvailable(String path)
	{
		// Needs the bound cache service to turn the stored name into a path. Example: a null or
		// empty name returns false without touching the file system; otherwise the result is
		// File.exists on getCachedPath(path).
		return audioCacheService != null
		       && path != null
		       && path.length() > 0
		       && new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * Builds the screen, restores saved dialog and status state, then either starts a playlist
	 * load, builds the playlist from resources, or waits for the manager if it is already loading
	 * or expanding. Service binding and receivers come later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Audio593574_activity_title);

		// Controls
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		// The control bar lives in a ViewStub that is inflated once here; a failed inflate hides
		// the stub.
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
			// receiving an id from the stub.
			musicControls.setInflatedId(-1);
			View v = musicControls.inflate();
			if (v == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Each button is looked up by id and may be absent from the inflated layout, so its
		// listener is set only when the view exists.
		if (playButton == null)   { playButton   = (ImageButton) findViewById(R.id.play ); }
			if (playButton   != null) { playButton  .setOnClickListener(this); }
		if (pauseButton == null)  { pauseButton  = (ImageButton) findViewById(R.id.pause ); }
			if (pauseButton  != null) { pauseButton .setOnClickListener(this); }
		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
			if (button != null) { button.setOnClickListener(this); }
		button = (ImageButton) findViewById(R.id.next);
			if (button != null) { button.setOnClickListener(this); }
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
			if (button != null) { button.setOnClickListener(this); }
		button = (ImageButton) findViewById(R.id.indicator_repeat);
			if (button != null) { button.setOnClickListener(this); }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets the list skip re-measuring itself when the adapter's contents change.
		recyclerView.setHasFixedSize(true); // Improves performance

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (iconColor == -1)
			{ iconColor = AppInfo.getNameResId(this); }

		boolean restoringTrackInfo;

		// Restores the info dialog flag and fields, the title text and the menu flags under the
		// same keys onSaveInstanceState writes.
		if (savedInstanceState != null)
		{
			// Remember dialog state
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
				showingTrackInfo = restoringTrackInfo;

			// Remember latest bad html file
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A track whose info was still being fetched also counts as a dialog restore, which
			// changes the load age chosen below.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
				trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
				trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
				trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
				trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
				trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
				trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
				trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved text is pushed to the title view at once so it shows before the service
			// reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// A track index from the launch intent is kept until the service connects or the
			// playlist view is refreshed; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle the playlist is set up here; while it is loading or expanding,
		// its broadcast delivers the playlist instead.
		if (!Audio593574_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
			                                           R.array.Audio593574_track_types,
			                                           R.array.Audio593574_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Automatically reload if we're not showing track info dialog
				long maxAgeMilliseconds = (!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
				// 86400000 ms is 24 hours: the load gets that age limit normally and 0 while the
				// info dialog is showing or being restored.
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// with the stored shuffle and repeat modes and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio593574/playlist_7";
				Playlist.PlaylistExpander arrayExpander = expander.fromResources(this,
						R.array.Audio593574_track_files,
						R.array.Audio593574_track_titles,
						R.array.Audio593574_track_descriptions,
						R.array.Audio593574_track_types);
				arrayExpander.loadMode    = Playlist.PlaylistLoadMode.AUTOMATIC;
				arrayExpander.shuffleMode = getShuffleMode();
				arrayExpander.repeatMode  = getRepeatMode();
				arrayExpander.ownerName  = getClass().getName();
				playlist = arrayExpander.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Expandability is recomputed only on a fresh start; after a restore the flags read
			// from the bundle are kept.
			if (savedInstanceState == null)
			{
				// Determine whether playlist is expandable
				playlistExpandable = Playlist.isExpandable(this,
				                                           R.array.Audio593574_track_types,
				                                           R.array.Audio593574_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Determine whether to show a spinner
			if (Audio593574_PlaylistManager.isExpanding(this))
				{ showRefreshItem(); }
		}

		// -------------------------------------------------
		// Set volume control for entire activity
		// -------------------------------------------------
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ---------------------------
		// Initialize the banner ad
		// ---------------------------
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation at creation is stored in displayRotation.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to resolve the tint from the toolbar theme; onToolbarSwatchReady
		// later passes a real text colour.
		applyThemeColor(-1);
	}
	
	/**
	 * Returns true for handled items; the shuffle entries leave handled false, so the base class
	 * also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				// This entry only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Builds share text from the service's now-playing title and stream uri. Example:
			// title T and uri U give the listening_to text for T, a space, then U. With no service
			// track the playlist's current item is described instead, and the app name is the last
			// resort.
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					/******************************************************************
					  * Current track is playing and has active title
					  */
					String title = audioService.getNowPlayingText();
					// A title equal to the no_track placeholder is not shared.
					if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to,
						                 title);
					}

					AudioItem streamItem = audioService.getCurrentItem();
					if (streamItem != null && streamItem.hasUri())
					{
						if (text.length() > 0)
						{
							text += ' ';
						}
						text += streamItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used when the service has no track: the playlist's current item is described
					// the same way as a context-menu share.
					text = buildTrackDescription(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getName(this, iconColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
			}
			break;

			// Stop reaches the service as a start command carrying its stop action; without a
			// service the item is still reported handled.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// The scroll position is saved before expanding because the new playlist is set on the
			// adapter and restoreScrollPosition then reads the saved row.
			case R.id.refresh:
			{
				// First, remember the scroll list
				saveListState();

				// Next, start expanding
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
			}
			break;
		}  // switch (item.getItemId())

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Formats the title with album, artist and year in parentheses, then the uri. Example: title
	 * Song, no album, artist Band, year 1999 gives Song (Band, 1999) plus a space and the uri when
	 * hasUri is true. Without a title only the uri is used; with neither, an empty string goes
	 * into listening_to.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String text = "";

		if (item != null && item.title != null && item.title.length() > 0)
		{
			String title  = item.title;

			String album  = item.album;
			String artist = item.artist;
			String year   = item.year;

			boolean hasAlbum  = (album  != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear   = (year   != null && year.length() > 0);

			// Parentheses appear only when at least one of album, artist or year is non-empty, and
			// missing parts leave no stray commas.
			if (hasAlbum || hasArtist || hasYear)
			{
				title += " (";

				if (hasAlbum)
				{
					title += album;
					if (hasArtist)
					{
						title += ", " + artist;
					}

					if (hasYear)
					{
						title += ", " + year;
					}
				}
				else if (hasArtist)
				{
					title += artist;

					if (hasYear)
					{
						title += ", " + year;
					}
				}
				else if (hasYear)
				{
					title += year;
				}

				title += ")";
			}

			if (item.hasUri())
			{
				if (title.length() > 0)
				{
					title += " ";
				}
				title += item.uri;
			}

			text = title;
		}
		else if (item != null)
		{
			String resource = item.uri;
			if (resource != null && resource.length() > 0)
			{
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	// ********************************************
	// * Context menu handling
	// ********************************************

	@Override
	public void onItemClick(int itemIndex)
	{
		// A row tap plays that track; a negative index from the adapter is ignored.
		if (itemIndex < 0)
		{
			return;
		}

		playTrackAt(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row index and its group id is the action; onContextItemSelected
	 * decodes both, so every added entry must keep that layout.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemIndex)
	{
		// An index outside the playlist gives no menu at all.
		if (playlist == null || !playlist.isValidIndex(itemIndex))
		{
			return;
		}

		AudioItem audioItem = playlist.getItem(itemIndex);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(CONTEXT_MENU_DETAILS, itemIndex, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled)
		{
			// Ringtones only make sense on devices with telephony
			if (hasTelephony())
			{
				menu.add(CONTEXT_MENU_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationEnabled)
		{
			menu.add(CONTEXT_MENU_NOTIFICATIONS, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(CONTEXT_MENU_ALARMS, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareContextEnabled)
		{
			menu.add(CONTEXT_MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id set in onCreateContextMenu; the item id is the playlist index of
	 * the long-pressed row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemIndex = item.getItemId();
		// INVALID_POSITION is -1; such items belong to other menus and go to the base class.
		if (itemIndex == ListView.INVALID_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			// The three sound actions share one path: type 1, 2 or 3 runs now when system settings
			// may be written, otherwise after the settings screen returns through
			// onActivityResult.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(1, itemIndex);
					}
					else
					{
						requestSettingsPermission(1, itemIndex);
					}
				}
				break;

			case CONTEXT_MENU_NOTIFICATIONS:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(2, itemIndex);
					}
					else
					{
						requestSettingsPermission(2, itemIndex);
					}
				}
				break;

			case CONTEXT_MENU_ALARMS:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setSoundWithPermission(3, itemIndex);
					}
					else
					{
						requestSettingsPermission(3, itemIndex);
					}
				}
				break;

			// Stores the item and shows the progress dialog; onPrepareDialog starts the fetch for
			// trackInfoItem, so it must be set before showDialog.
			case CONTEXT_MENU_DETAILS:
			{
				// Display the track info dialog
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(itemIndex);
					if (playlistItem != null)
					{
						trackInfoItem = playlistItem;
						showDialog(DIALOG_AUDIO_LOADING_TRACK_INFO);
					}
				}
			}
			break;

			case CONTEXT_MENU_SHARE:
			{
				if (shareContextEnabled)
				{
					Intent  intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							String text = buildTrackDescription(audioItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to,
										AppInfo.getName(this, iconColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
			}
			break;

			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_LISTEN_NOW:
				playTrackAt(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_PAUSE_CURRENT_TRACK:
				if (audioService != null
				    && playlist != null
				    && playlist.isSameAs(audioService.getPlaylist())
				    && playlist.isCurrentIndex(itemIndex))
				{
					// Pause and stop apply only when this playlist is playing and isCurrentIndex
					// accepts the index. The service's index and ready state are reset before the
					// intent goes out.
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case CONTEXT_MENU_STOP_CURRENT_TRACK:
				if (audioService != null
				    && playlist != null
				    && playlist.isSameAs(audioService.getPlaylist())
				    && playlist.isCurrentIndex(itemIndex))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// If the row is the track this playlist is playing, the service seeks to 0 and the
			// stored progress is reset; any other row only has its stored progress reset, which
			// needs the cache service. Example: row 3 while row 5 plays resets row 3's progress
			// and redraws the list.
			case CONTEXT_MENU_RESTART_AT_BEGINNING:
				if (audioService != null && playlist != null)
				{
					boolean current = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
						}
						current = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(itemIndex), 0);
						current = true;
					}

					if (current)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Downloads one track and attaches a PendingIntent for the service's play action on
			// that index. Fresh IdGenerator values serve as request codes because PendingIntents
			// with equal intents and request codes are shared by the system.
			case CONTEXT_MENU_ITEM_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(itemIndex);
					if (item2 != null
						&& item2.isDownloadable()
						&& !item2.type.isLiveStream())
					{
						int       handlerId = IdGenerator.next();
						Playlist  currentPlaylist = playlist;
						String    title = item2.title;
						Intent clickIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY",
						                                null, this, AudioService.class);

						clickIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", itemIndex);
						clickIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							clickIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID",
							                     currentPlaylist.id);
						}
						clickIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX",
						                     Audio593574_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							clickIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", title);
						}

						// The play intent also carries a PendingIntent for the playlist manager's
						// load action on the playlist file.
						Intent loadIntent = Audio593574_PlaylistManager.createLoadIntent(this, "Audio593574_playlist.json");
						int msgId = IdGenerator.next();

						PendingIntent msgIntent = PendingIntent.getService(this, msgId, loadIntent, 0);
						clickIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT", msgIntent);

						PendingIntent handlerIntent = PendingIntent.getService(this, handlerId, clickIntent, 0);
						if (handlerIntent != null)
						{
							// With the cache service bound the download is requested directly;
							// otherwise a download intent with AUTOPLAY true and the same
							// PendingIntent starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.download(item2.uri, false, true, handlerIntent);
							}
							else
							{
								Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
								                           null, getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", item2.uri);
								intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
								intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT",
								                handlerIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// A plain download with no playback afterwards; the fallback intent sets AUTOPLAY
			// false.
			case CONTEXT_MENU_ITEM_DOWNLOAD_EXCLUSIVE:
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(itemIndex);
					if (downloadItem != null
						&& downloadItem.isDownloadable()
						&& !downloadItem.type.isLiveStream())
					{
						Intent downloadIntent;
						if (audioCacheService != null)
						{
							audioCacheService.downloadSimple(downloadItem.uri);
						}
						else
						{
							downloadIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD",
							                            null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", downloadItem.uri);
							downloadIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent fallback.
			case CONTEXT_MENU_ITEM_DOWNLOAD_CANCEL:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem cancelItem = playlist.getItem(itemIndex);
					if (cancelItem != null)
					{
						audioCacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;

			// Deletes the cached file for the row, directly or through a delete intent when the
			// cache service is not bound.
			case CONTEXT_MENU_ITEM_DELETE_LOCAL_FILE:
				if (playlist != null)
				{
					AudioItem deleteItem = playlist.getItem(itemIndex);
					if (deleteItem != null)
					{
						Intent deleteIntent;
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(deleteItem.uri);
						}
						else
						{
							deleteIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE",
							                          null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", deleteItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Returns from the system write-settings screen. If the permission is now granted the pending
	 * sound action resumes; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
				{
					setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionType  = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands this playlist to the service and starts its current
	 * index; prev and next move the service when it plays this playlist, or only the local index
	 * otherwise.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		switch (v.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The track index is the playlist's current index, or 0 without a playlist.
					intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);

					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.prev:
			{
				// If playing, notify the audio service
				// If paused OR stopped, update the playlist here
				// and pass its playlist to the audio service
				// when we start it
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.next:
			{
				// If playing, notify the audio service
				// If paused OR stopped, update the playlist here
				// and pass its playlist to the audio service
				// when we start it
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			// Toggles between SEQUENTIAL and SHUFFLE; a toast confirms the new mode.
			case R.id.indicator_shuffle:
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}

			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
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
			break;
		}
	}

	/**
	 * Creates the two managed dialogs: the info dialog around the custom view and the
	 * indeterminate progress dialog. Their content is filled in onPrepareDialog each time they are
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			/***************************************
			 * Track info dialog
			 */
			case DIALOG_AUDIO_LOAD_TRACK_INFO:
			{
				/********************************
				 * Inflate the custom layout
				 */
				View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the
				// scroll offset.
				trackInfoView = view;

				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
				                     .setView(view)
				                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				                     {
					                    public void onClick(DialogInterface dialog, int whichButton)
					                    {
						                   showingTrackInfo = false;
					                    }
				                     })
				                     .setOnCancelListener(new DialogInterface.OnCancelListener()
				                     {
					                    public void onCancel(DialogInterface dialog)
					                    {
						                   showingTrackInfo = false;
					                    }
				                     })
				                     .create();
			}

			/*******************************************
			  * Asynchronous load of track info
			  */
			case DIALOG_AUDIO_LOADING_TRACK_INFO:
			{
				// Cancelling stops the running task and removes the dialog so the next showDialog
				// creates it afresh; with no task set, removeDialog is not called.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface arg0)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem  = null;
							removeDialog(DIALOG_AUDIO_LOADING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}

			default:
				break;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Inflates the options menu, keeps share as an always-shown action when enabled and keeps
	 * refresh only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (item != null)
					{
						item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						item.setIcon(R.drawable.ic_share_black_24dp);
					}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed set startProgressWhenReady; it is shown
			// now that refreshMenuItem is known.
			if (startProgressWhenReady)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any track info fetch so its callback does not open a dialog after destruction, and
	 * drops the service reference.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
				trackInfoTask.cancel(true);
				trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
	 * opens; unknown repeat modes fall to OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the appropriate shuffle mode (if any)
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subItem = shuffleMenu.findItem(itemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		// Set the appropriate repeat mode (if any)
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;

				switch (repeatMode)
				{
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem subItem = repeatMenu.findItem(itemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For the info dialog, fills each section and hides its heading, divider and text when the
	 * value is empty. For the progress dialog, starts the fetch whose callback later replaces it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_AUDIO_LOAD_TRACK_INFO:
			{
				// Nothing is filled unless the dialog is flagged as showing and its view exists.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					View     headingView, lineView;

					// **********************************************
					// * Stream title
					// **********************************************
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					// A null or empty title shows the track_has_no_title text instead.
					if (textView != null)
					{
						String  text;

						// Default value when there is no title
						text = getString(R.string.track_has_no_title);

						// If there is a meta title, use that instead
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							text = trackInfoTitle;
						}
						textView.setText(text);
					}

					// **********************************************
					// * Artist
					// **********************************************
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView    = trackInfoView.findViewById(R.id.artist_line);

					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView    != null) { lineView   .setVisibility(View.VISIBLE); }

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView    != null) { lineView   .setVisibility(View.GONE); }
						if (textView    != null) { textView   .setVisibility(View.GONE); }
					}

					// **********************************************
					// * Album
					// **********************************************
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView    = trackInfoView.findViewById(R.id.album_line);

					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView    != null) { lineView   .setVisibility(View.VISIBLE); }

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView    != null) { lineView   .setVisibility(View.GONE); }
						if (textView    != null) { textView   .setVisibility(View.GONE); }
					}

					// **********************************************
					// * Year
					// **********************************************
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView    = trackInfoView.findViewById(R.id.year_line);

					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView    != null) { lineView   .setVisibility(View.VISIBLE); }

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView    != null) { lineView   .setVisibility(View.GONE); }
						if (textView    != null) { textView   .setVisibility(View.GONE); }
					}

					// **********************************************
					// * Shoutcast info
					// **********************************************
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView    = trackInfoView.findViewById(R.id.shoutcast_line);

					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView    != null) { lineView   .setVisibility(View.VISIBLE); }

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView    != null) { lineView   .setVisibility(View.GONE); }
						if (textView    != null) { textView   .setVisibility(View.GONE); }
					}

					// **********************************************
					// * Other info
					// **********************************************
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView    = trackInfoView.findViewById(R.id.description_line);

					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					// The scroll restore after this block runs only when a description is shown;
					// both other paths return first.
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView    != null) { lineView   .setVisibility(View.VISIBLE); }

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
						}
						else
						{
							return;
						}
					}
					else
					{
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView    != null) { lineView   .setVisibility(View.GONE); }
						if (textView    != null) { textView   .setVisibility(View.GONE); }
						return;
					}

					// Posted to run after the current UI pass, once the new text is in place, so
					// the saved offset applies to the filled view.
					ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						final ScrollView sv = scrollView;
						scrollView.post(new Runnable()
						{
							public void run()
							{
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			break;

			// ****************************************
			// * Obtain asynchronously
			// ****************************************
			case DIALOG_AUDIO_LOADING_TRACK_INFO:
			{
				// The item is captured in a final local so the callbacks keep it after
				// trackInfoItem is cleared.
				final AudioItem requestedItem = trackInfoItem;
				if (requestedItem == null)
				{
					// Nothing to fetch: the progress dialog is removed in a later message rather
					// than from inside this prepare callback.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(DIALOG_AUDIO_LOADING_TRACK_INFO);
							}
						});
					}
				}
				else if (requestedItem.type.isLiveStream())
				{
					// Live streams get server statistics from MetadataTask; a uri equal to
					// lastBadHtml skips the fetch and shows the item with empty stats.
					if (hasNewHtml(requestedItem.uri))
					{
						trackInfoItem = requestedItem;
						MetadataTask.LoadCallback trackInfoListener = new MetadataTask.LoadCallback()
						{
							@Override
							public void onLoaded(LoadResult stats)
							{
								showTrackInfo(requestedItem, stats);
							}
						};

						MetadataTask metadataTask = new MetadataTask(trackInfoListener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { requestedItem.uri });
					}
					else
					{
						showTrackInfo(requestedItem, LoadResult.emptyStats());
					}
				}
				else
				{
					trackInfoItem = requestedItem;
					TrackInfoCallback trackInfoListener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo stats)
						{
							// Called on the main thread: the file's own artist, album and year are
							// set after the fields are filled, before the info dialog shows.
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_AUDIO_LOADING_TRACK_INFO);
							fillTrackInfo(requestedItem, LoadResult.emptyStats());
							if (stats != null)
							{
								trackInfoArtist = stats.artist;
								trackInfoAlbum  = stats.album;
								trackInfoYear   = stats.year;
							}
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_AUDIO_LOAD_TRACK_INFO);
						}
					};

					// Assets are opened relative to the playlist folder. Example: folder music and
					// uri a.mp3 give music/a.mp3; a null or empty folder uses the uri alone.
					if (requestedItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
						trackInfoTask = assetTask;
						try
						{
							String  asset  = requestedItem.uri;
							String  folder = (playlist != null ? playlist.folder : null);
							String  path   = (folder != null && !"".equals(folder) ? folder + "/" + asset : asset);

							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog shows the item's own title
							// and description after the progress dialog is removed.
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem  = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									public void run()
									{
										removeDialog(DIALOG_AUDIO_LOADING_TRACK_INFO);
										showTrackInfo(requestedItem, LoadResult.emptyStats());
									}
								});
							}
						}
					}
					else
					{
						// Anything that is neither a live stream nor an asset is read by
						// FileMetadataTask from its uri.
						FileMetadataTask fileTask = new FileMetadataTask(trackInfoListener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { requestedItem.uri });
					}
				}
			}
			break;
		}
	}

	/** Fills the track info fields from the item and the stream statistics */
	private void fillTrackInfo(AudioItem audioItem, LoadResult stats)
	{
		// stats is compared by reference with the emptyStats object, so only real stream results
		// build the statistics block.
		String shoutcastText;
		if (stats != null && stats != LoadResult.emptyStats())
		{
			String separator = System.getProperty("line.separator");
			// A non-empty stream description is appended to the title after a blank line.
			trackInfoTitle = (stats.getDescription().length() > 0
			                  ? audioItem.title + separator + separator + stats.getDescription()
			                  : audioItem.title);
			// Five lines: online or offline, current and unique listeners, peak listeners, maximum
			// listeners and bitrate, each formatted by its string resource.
			shoutcastText = new StringBuilder()
				.append(getString(stats.online != 0
				                  ? R.string.metadata_status_online
				                  : R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners,
				                  Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
				.append(getString(R.string.metadata_peak_listeners,
				                  Integer.valueOf(stats.peakListeners))).append(separator)
				.append(getString(R.string.metadata_max_listeners,
				                  Integer.valueOf(stats.maxListeners))).append(separator)
				.append(getString(R.string.metadata_bitrate,
				                  Integer.valueOf(stats.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast   = shoutcastText;
		// Artist, album and year are cleared here; a file lookup sets them after this fill.
		trackInfoArtist      = "";
		trackInfoAlbum       = "";
		trackInfoYear        = "";
		trackInfoDescription = audioItem.description;
	}

	/** Replaces the progress dialog by the track info dialog */
	private void showTrackInfo(final AudioItem audioItem, final LoadResult stats)
	{
		// Task fields are cleared at once; the dialog swap is posted to handler, created with the
		// activity on the UI thread, so it runs there whichever thread calls this.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_AUDIO_LOADING_TRACK_INFO);
					fillTrackInfo(audioItem, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_AUDIO_LOAD_TRACK_INFO);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/** Passes the newly loaded playlist to the audio service, keeping its current track */
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// When the service holds another instance of the same playlist, the new instance takes
		// over the service's current track. That is the service's index if it still matches the
		// playing item in the new list; otherwise it is found there by item, then by uri. When the
		// service holds a different playlist, the method returns without handing anything over.
		if (audioService == null || newPlaylist == null)
		{
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.ensureInitialized();
			// Callers assign the playlist field to newPlaylist first, so this usually tests
			// whether the service already holds this exact instance; then no index search is
			// needed.
			if (!servicePlaylist.isIdentical(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
				{
					return;
				}

				int index = servicePlaylist.getCurrentIndex();
				// Example: the service index is 4 but item 4 of the new list is not the playing
				// item; the item is searched by indexOf, then by uri, and a miss leaves -1, which
				// isValidIndex rejects, so the new list keeps its own index.
				if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
						{
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new list takes the service's playback state whether or not its index changed.
			newPlaylist.playerState = audioService.getState();
		}

		// Also reached when the service has no playlist, so the new list becomes the service's
		// list.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Applies the mode to the local list and to the service's list, reshuffling the service list
	 * only when hasSameOrder reports a different order, so a shared instance is not shuffled
	 * twice. The mode name is then stored in preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			// Change the shuffle mode on the activity's playlist
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		/*********************************************************************
		  * Keep the service's playlist in sync with the local one
		  **/
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			/****************************************************************
			  * Re-shuffle the service's playlist unless it already
			  * contains the local playlist.
			  **/
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffle = (playlist != null
				                   ? !servicePlaylist.hasSameOrder(playlist)
				                   : true);
				if (shuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save the playlist mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so the next getShuffleMode reads the new value.
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only changes the tint, so the shuffle drawable already set stays in place.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator == null)
		{
			return;
		}

		switch (shuffleMode)
		{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Sets the mode on the service and the local list, redraws the indicator and stores the name
	 * under KEY_REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save the playlist mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Only ONE_TRACK uses the repeat-one drawable; the other modes differ by tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator == null)
		{
			return;
		}

		switch (repeatMode)
		{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * The stored preference wins; the playlist, then the service, then OFF are used only when
	 * getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A missing key reads as OFF; a stored name that is not a RepeatMode constant makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			return Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		return null;
	}

	/**
	 * Same rule as loadRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			return Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return null;
	}

		/**
		 * Mode 0 is MODE_PRIVATE; this one file holds both the shuffle and the repeat mode.
		 */
		private SharedPreferences getPrefs()
		{
		return getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", 0);
		}

	/**
	 * Saves the list position on every pause. retainingInstance is reset here and set again by
	 * onRetainCustomNonConfigurationInstance when a configuration change follows.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Only expandable playlists refresh here: an EXPANDED status re-runs the expansion and a SAVED
	 * one reloads the file with a 24-hour age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			// ---------------------------
			// Refresh banner ad
			// ---------------------------
			AdManager.refresh();

			PlaylistStatus status = Audio593574_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog fields, flags and title text under the keys onCreate reads; the scroll
	 * offset is stored only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Remember track info
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// Remember latest bad html file
		outState.putString("LastBad7Html", lastBadHtml);

		// Remember dialog state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle",       trackInfoTitle);
		outState.putString("TrackInfoAlbum",       trackInfoAlbum);
		outState.putString("TrackInfoArtist",      trackInfoArtist);
		outState.putString("TrackInfoYear",        trackInfoYear);
		outState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction",            needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and registers three local receivers. bindRequested blocks a second
	 * bind while the first is still pending; both flags are cleared in onStop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Remember desired player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Start the audio service, so it stays in memory
		if (!audioServiceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created once per start and set back to null in onStop, so a restart
		// registers it again rather than twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter  filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter  filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Redraws the controls from the service reference held now; the connection callback
		// redraws them again once the bind completes.
		refreshPlayerState();
	}

    /**
     * Returns audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio593574_activity_title);
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds the service and unregisters all three receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio593574_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound)
		{
			unbindService(audioConnection);
			audioServiceBound = false;
			bindRequested     = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The title view and seek bar are looked up again on next use.
		trackTitleView  = null;
		seekBar         = null;

		hideRefreshItem();
	}

	/**
	 * -1 means no primary colour, in which case only the tint is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int  primaryColor,
	                                    int  textColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Seeds the manager with a playlist built from an expander carrying only this screen's id,
	 * load mode and modes, then asks it to expand the resource arrays and save the result.
	 * PlaylistManagerReceiver is registered for the expanded and error broadcasts.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593574_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id  = "Audio593574/playlist_7";
		expander.loadMode    = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode  = getRepeatMode();
		expander.ownerName  = getClass().getName();

		Audio593574_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID",  R.array.Audio593574_track_files);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593574_track_titles);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593574_track_descriptions);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593574_track_types);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME",  "Audio593574_playlist.json");
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * The age limit goes to the manager together with the file name; PlaylistManagerReceiver
	 * handles the loaded and not-loaded broadcasts.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager.action.LOAD", null, this, Audio593574_PlaylistManager.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME",  "Audio593574_playlist.json");
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS",   maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, restores the saved scroll
	 * row and then runs any pending autoplay.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		// Show the recyclerView
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio593574));
		}
		else
		{
			// Link the playlist to the most recent one
			PlaylistAdapter  adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Start a pending autoplay if the service is not busy with another playlist
		if (playlist != null && audioService != null)
		{
			// A pending autoplay starts only while the service is stopped, or is paused on
			// another playlist. autoPlayTrack is cleared whether or not it played.
			if (autoPlayTrack >= 0)     // Selected a track to play
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Maps the setRingtone type codes 1, 2 and 4 to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId = 0;

		switch (type)
		{
			case 4:
				resId = R.string.alarm_sound;
				break;

			case 2:
				resId = R.string.notification_sound;
				break;

			case 1:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Sets the local index first, then hands the whole list to the service and starts the given
	 * index. Without an adapter item or a service only the local index changes; an unbound service
	 * is bound with the same play intent.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
		AudioItem       item    = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (item != null && audioService != null)
		{
			// Update the media player service's playlist
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", position);
			startService(intent);
			// The title view is dropped so the next setTrackTitle looks it up again.
			trackTitleView = null;
			if (!audioServiceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerState();
			}
		}
	}

	/**
	 * Scrolls to the row saved by saveListState, or row 0 when none is saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences screenState = getPreferences(Context.MODE_PRIVATE);
		if (screenState == null)
		{
			return;
		}

		int listIndex = screenState.getInt("listIndex", 0);

		if (layoutManager != null)
		{
			layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListState()
	{
		if (layoutManager == null)
		{
			return;
		}

		// -1 means no row is fully visible and is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
		{
			listIndex = 0;
		}

		saveListState(listIndex);
	}

	private void saveListState(int listIndex)
	{
		SharedPreferences screenState = getPreferences(Context.MODE_PRIVATE);
		if (screenState == null)
		{
			return;
		}

		SharedPreferences.Editor editor = screenState.edit();
		if (editor == null)
		{
			return;
		}
		editor.putInt("listIndex", listIndex);

		if (playlist != null)
		{
			// Besides the scroll row, the playlist's player state and current index are stored.
			editor.putString("playerState",  playlist.playerState.name());
			editor.putInt("currentTrack",   playlist.getCurrentIndex());
		}

		editor.commit();
	}

	/**
	 * The playlist is registered as the manager's current playlist before the save intent, which
	 * carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio593574.PlaylistManager.action.SAVE", null, this, Audio593574_PlaylistManager.class);
		intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio593574_playlist.json");
		Audio593574_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service holds a playlist isSameAs this one; most UI updates test this
		// before touching the controls.
		boolean isCurrent = false;
		if (audioService  != null
		    && playlist   != null
		    && playlist.isSameAs(audioService.getPlaylist()))
		{
			isCurrent = true;
		}

		return isCurrent;
	}

	private boolean canWriteSettings()
	{
		// Before API 23 writing system settings needs no runtime grant.
		return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
	}

	private boolean hasTelephony()
	{
		// A missing telephony service counts as having telephony; only PHONE_TYPE_NONE hides the
		// ringtone entry.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean hasStorage()
	{
		// External storage must be mounted before a sound can be set.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setCurrentTime(String text)
	{
		// Views are found lazily and cached; onStop and playTrackAt clear some of these caches so
		// they are looked up again.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is stored even when no view exists, so onSaveInstanceState and the state
		// checks see the latest text.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void resetSeekBarAndTime()
	{
			if (seekBar == null)
			{
				seekBar = (SeekBar) findViewById(R.id.seekbar);
			}

			if (seekBar != null)
			{
				seekBar.setProgress(0);
			}
			setCurrentTime("0:00");
	}

	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons and tells them apart by its which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void requestSettingsPermission(int type, int position)
	{
		// The pending action is kept so onActivityResult can resume it after the settings screen;
		// declining or cancelling clears it.
		pendingPermissionType  = type;
		pendingPermissionTrack = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
		                     new DialogInterface.OnClickListener()
		                     {
			                    @Override
			                    public void onClick(DialogInterface dialog, int which)
			                    {
				                   switch (which)
				                   {
					                  case DialogInterface.BUTTON_POSITIVE:
					                  {
						                 Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						                 // The settings screen opens on this package's own entry.
						                 intent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
						                 startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
					                  }
					                  break;

					                  case DialogInterface.BUTTON_NEGATIVE:
						                 pendingPermissionType  = -1;
						                 pendingPermissionTrack = -1;
					                  break;

					                  default:
						                 pendingPermissionType  = -1;
						                 pendingPermissionTrack = -1;
					                  break;
				                   }
			                    }
		                     },
		                     new DialogInterface.OnCancelListener()
		                     {
			                    @Override
			                    public void onCancel(DialogInterface dialog)
			                    {
				                   pendingPermissionType  = -1;
				                   pendingPermissionTrack = -1;
			                    }
		                     });
	}

	private void setSoundWithPermission(int type, int position)
	{
		// Without storage permission, a request uses the type as its request code, after a
		// rationale dialog when the system asks for one, so onRequestPermissionsResult can map it
		// back. With permission the action runs now: types 1, 2, 3 become setRingtone types 1, 2,
		// 4.
		pendingPermissionType  = type;
		pendingPermissionTrack = position;

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					showPermissionDialog(getString(R.string.file_save_permission_request),
					                     new DialogInterface.OnClickListener()
					                     {
						                    @Override
						                    public void onClick(DialogInterface dialog, int which)
						                    {
							                   switch (which)
							                   {
								                  case DialogInterface.BUTTON_POSITIVE:
									                 // Save file
									                 ActivityCompat.requestPermissions(Audio593574.this,
									                                                   new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									                                                   pendingPermissionType);
								                  break;

								                  case DialogInterface.BUTTON_NEGATIVE:
									                 pendingPermissionType  = -1;
									                 pendingPermissionTrack = -1;
								                  break;

								                  default:
									                 pendingPermissionType  = -1;
									                 pendingPermissionTrack = -1;
								                  break;
							                   }
						                    }
					                     },
					                     new DialogInterface.OnCancelListener()
					                     {
						                    @Override
						                    public void onCancel(DialogInterface dialog)
						                    {
							                   pendingPermissionType  = -1;
							                   pendingPermissionTrack = -1;
						                    }
					                     });
				}
				else
				{
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
				}
			}
			else
			{
				switch (type)
				{
					case 1: setRingtone(position, 1); break;
					case 2: setRingtone(position, 2); break;
					case 3: setRingtone(position, 4); break;
					default: break;
				}
				pendingPermissionType  = -1;
				pendingPermissionTrack = -1;
			}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
			// Request codes 1 to 3 are the sound types; a granted one resumes for
			// pendingPermissionTrack. Whatever the result, the pending state is cleared
			// afterwards.
			switch (requestCode)
			{
				case 1:
				{
					if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtone(pendingPermissionTrack, 1);
					}
				}
				break;

				case 2:
				{
					if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtone(pendingPermissionTrack, 2);
					}
				}
				break;

				case 3:
				{
					if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						setRingtone(pendingPermissionTrack, 4);
					}
				}
				break;

				default:
				{
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			} 

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
	}

	private void setRingtone(int position, int type)
	{
			// Checks in order: storage, playlist, valid item, not a live stream, and telephony for
			// ringtones. Each failure shows a toast and stops.
			if (!hasStorage())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = (playlist.isValidIndex(position) ?
		                          playlist.getItem(position) : null);

		if (selectedItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		else if (selectedItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		else if (!hasTelephony() && type == 1)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService receives the item, the playlist folder and the type code.
		Intent showIntent = new Intent(this, SetRingtoneService.class);
		showIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", selectedItem);
		showIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		showIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", type);
		startService(showIntent);
	}

	private void showRefreshItem()
	{
		// With no menu item yet, the request is remembered in startProgressWhenReady and replayed
		// by onCreateOptionsMenu.
		boolean  needProgress = true;

		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		}

		startProgressWhenReady = needProgress;
	}

	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void refreshPlayerState()
	{
		// The seek bar is looked up on every call. With no service, or another playlist playing,
		// the controls are reset to a stopped state and the title shows no_track.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);

				// Without a track only the bar is reset; the title and times keep their text.
				if (!audioService.hasTrack())
				{
					seekBar.setProgress(0);
				}
				else
				{
					// Progress and maximum share the units that getPosition and getDuration
					// return.
					seekBar.setMax(audioService.getDuration());

					// If the text hasn't been set yet, then reset to the
					// current track
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						// The title is replaced only when it was never set or still shows the
						// placeholder.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Reset seekbar and time
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					position = audioService.getDuration();
					if (position != -1)
					{
						setTotalTime(TimeFormatter.format(position));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}

				// A new listener is attached on each refresh. Only user drags seek the service,
				// and only while this playlist is playing; the label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekbar)
					{
					}

					public void onStopTrackingTouch(SeekBar seekbar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// If not playing the current playlist, show play
		// If playing the current playlist, show play or pause
		isPlaying = (isPlaying && isPlayingCurrentPlaylist());

		// The flag is combined with isPlayingCurrentPlaylist above, so when another playlist plays
		// the play button still shows.
		if (playButton == null)  { playButton  = (ImageButton) findViewById(R.id.play ); }
			if (playButton  != null) 
			{ 
				if (isPlaying) { playButton.setVisibility(View.GONE); }
				else           { playButton.setVisibility(View.VISIBLE); }
			}
		if (pauseButton == null)  { pauseButton  = (ImageButton) findViewById(R.id.pause ); }
			if (pauseButton  != null) 
			{ 
				if (isPlaying) { pauseButton.setVisibility(View.VISIBLE); }
				else           { pauseButton.setVisibility(View.GONE); }
			}
	}

	private void stopBlinking()
	{
		// The blink stops only if the time label was already found; the label is then forced
		// visible so it does not stay hidden.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so a new message replaces the one on screen instead of queueing
			// behind it.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	private void applyThemeColor(int tint)
	{
		// -1 asks for the toolbar theme's text colour; if the theme attribute resolves to 0,
		// activeTint keeps its earlier value.
		if (tint == -1)
		{
			int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				activeTint = tint;
			}
		}
		else
		{
			activeTint = tint;
		}

		// inactiveTint starts as activeTint and is replaced by the theme's inactive colour when
		// the toolbar theme resolves.
		inactiveTint = activeTint;

		int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0)
		{
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), activeTint);
		}

		// Playback buttons, title and times use the active tint; the shuffle and repeat indicators
		// start inactive until their update methods run.
		ImageView iv = (ImageView) findViewById(R.id.play);
			if (iv != null)
			{
				iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
			}

		iv = (ImageView) findViewById(R.id.pause);
			if (iv != null)
			{
				iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
			}

		TextView tv = (TextView) findViewById(R.id.track_title);
			if (tv != null)
			{
				tv.setTextColor(activeTint);
			}

		tv = (TextView) findViewById(R.id.time_current);
			if (tv != null)
			{
				tv.setTextColor(activeTint);
			}

		iv = (ImageView) findViewById(R.id.prev);
			if (iv != null)
			{
				iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
			}

		iv = (ImageView) findViewById(R.id.next);
			if (iv != null)
			{
				iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
			}

		iv = (ImageView) findViewById(R.id.indicator_shuffle);
			if (iv != null)
			{
				iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			}

		iv = (ImageView) findViewById(R.id.indicator_repeat);
			if (iv != null)
			{
				iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			}

		tv = (TextView) findViewById(R.id.time_total);
			if (tv != null)
			{
				tv.setTextColor(activeTint);
			}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Managed dialog ids for the info dialog and its progress dialog.
	 */
	private static final int DIALOG_AUDIO_LOAD_TRACK_INFO    =  2;
	private static final int DIALOG_AUDIO_LOADING_TRACK_INFO =  3;

	/**
	 * Request code for the write-settings screen, distinct from the permission request codes 1 to
	 * 3.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE   = "REPEAT_MODE";

	/**
	 * Context-menu group ids; each group stands for one action and the item id carries the row.
	 */
	private static final int CONTEXT_MENU_RINGTONE       = 1;
	private static final int CONTEXT_MENU_NOTIFICATIONS  = 2;
	private static final int CONTEXT_MENU_ALARMS         = 3;
	private static final int CONTEXT_MENU_SHARE          = 4;

	private static final int CONTEXT_MENU_DETAILS        = 6;

	/**
	 * Further group ids handled in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD           =  11;
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD_EXCLUSIVE =  12;
		private static final int CONTEXT_MENU_ITEM_DOWNLOAD_CANCEL    =  13;
		private static final int CONTEXT_MENU_PLAY                    =  14;
		private static final int CONTEXT_MENU_LISTEN_NOW              =  15;

		private static final int CONTEXT_MENU_PAUSE_CURRENT_TRACK    = 16;
		private static final int CONTEXT_MENU_STOP_CURRENT_TRACK     = 17;
		private static final int CONTEXT_MENU_RESTART_AT_BEGINNING   = 18;
		private static final int CONTEXT_MENU_ITEM_DELETE_LOCAL_FILE = 19;

}
