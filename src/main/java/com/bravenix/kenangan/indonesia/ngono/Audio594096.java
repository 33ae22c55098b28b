/*
 * Shows one audio playlist as a scrolling list with player controls, and keeps it in step with a
 * bound playback service and a bound download cache service. The playlist is either built straight
 * from string-array resources or, when those resources mark it as expandable, loaded and expanded
 * in the background by a playlist manager service that hands the result back through a static slot
 * and a local broadcast. Playback commands go out as service intents, and playback state, position
 * and title changes come back as local broadcasts. Those broadcasts update the seek bar, time
 * labels, play/pause buttons and list rows, but only while the service is playing this screen's
 * playlist. Long-press actions set a track as a ringtone, notification or alarm sound after a
 * chain of settings-write and storage permissions, share it, show its metadata in a dialog, or
 * drive caching and playback of that row. Shuffle and repeat choices are kept in shared
 * preferences and read back each time a mode is needed.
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
 * Acts as the click listener for the control buttons and as the playlist adapter's item-click and
 * context-menu listener, so list rows report their positions straight back to this activity.
 */
public class Audio594096
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Lower-cases the type name and appends a suffix, so the result is always "audio_event".
     */
    private static String getEventName()
        { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTypeForAnalytics()
        { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics()
        { return this.getString(R.string.Audio594096_activity_title); }

    @Override
    public String[] getParentClassNamesArray()
        { return this.getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity()
        { return false; }

    @Override
    protected boolean isParentReachable()
        { return parentChecker.isParentReachable(this, "material"); }

    /**
     * Background pass that reconciles the cache service's record of each playlist track with the
     * files really on disk and, when the playback service is bound, with what that service is
     * playing. The activity field must be assigned before execute, because doInBackground
     * dereferences it without a null check. The boolean result tells onPostExecute whether any
     * record changed, so the list is redrawn only when needed.
     */
    final class PlaylistCacheTask
        extends AsyncTask
    {
        Audio594096 activity = null;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set by every branch that writes a flag or status to the cache service; a pass that
            // only reads leaves it false and causes no redraw.
            boolean changes = false;
            // Nothing can be reconciled without both a playlist and a bound cache service, so the
            // pass then returns false at once.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per pass, so a setting changed mid-pass does not mix
                // two rules within one loop.
                boolean cacheSizeEnabled = CacheSettings.isCacheEnabled();
                boolean cacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the playback service bound, playing-state marks are reconciled as well as
                // file presence; the else branch below does only the file checks.
                if (activity.audioService != null)
                {
                    // first update the playing state of the cache items

                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Checking isCancelled on each step lets onStop's cancel(true) end a long pass
                    // between items instead of finishing the whole list.
                    for (int tn=0; tn<count && !isCancelled(); ++tn)
                    {
                        AudioItem item = activity.playlist.getItem(tn);
                        // Null entries are skipped, so a playlist with gaps does not stop the
                        // pass.
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isMatch = AudioItem.areSame(item, currentItem);
                            if (activity.audioCacheService.isItemCached(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Pinned entries are checked first; the DOWNLOADED check below
                                // runs only for entries that are not pinned.
                                if (cacheItem.pinned)
                                {
                                    // make sure it's really there
                                    if (!(cacheSizeEnabled && activity.isCachedFileThere(cacheItem.fileName)))
                                    {
                                        // A pinned entry is unpinned when caching is switched off
                                        // or its file is gone, for example when the cached file
                                        // was removed outside the app.
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changes = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // make sure it's really there
                                    if (cacheSizeEnabled && activity.isCachedFileThere(cacheItem.fileName))
                                    {
                                        // A downloaded but unpinned entry whose file exists is
                                        // pinned; if caching is off or the file is missing it
                                        // drops back to NONE. Either way the record changed, hence
                                        // changes is set after the if/else.
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }

                                // The state is read from the CacheItem fetched before the writes
                                // above, so the checks below work from that snapshot.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are re-requested only when auto-download is on,
                                // and only for downloadable items that are not live streams.
                                if (cacheQueueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    // make sure it's really in the download queue
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED. For example, if
                                    // track 2 was marked PLAYING and the service has since moved
                                    // to track 3, track 2 becomes STOPPED.
                                    if (!(isPlaying && isMatch))
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changes = true;
                                    }
                                }
                            }
                            // This block sits outside the isItemCached test, so the current item
                            // gets its live status even when it has no cache record yet.
                            if (isPlaying && isMatch)
                            {
                                // Playing items become STREAMING or PLAYING depending on how the
                                // service is sourcing audio; a paused service yields PAUSED, and a
                                // stopped one leaves the status untouched here.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changes = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service there is no current item to match, so only the
                    // pinned and downloaded file checks run.
                    int count = activity.playlist.size();
                    for (int tn=0; tn<count && !isCancelled(); ++tn)
                    {
                        AudioItem item = activity.playlist.getItem(tn);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemCached(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    // make sure it's really there
                                    if (!(cacheSizeEnabled && activity.isCachedFileThere(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changes = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // make sure it's really there
                                    if (cacheSizeEnabled && activity.isCachedFileThere(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for AsyncTask's untyped result.
            return changes;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground always returns a boolean, so this unboxing never meets null.
            Boolean changes = (Boolean)result;
            // No redraw after cancellation or when nothing changed; recyclerView is checked
            // because the view may not exist yet.
            if (!isCancelled() && changes && activity.recyclerView != null)
            {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
                if (recyclerAdapter != null)
                {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * The running reconciliation pass, if any; onStop cancels it and clears the reference.
     */
    private Audio594096.PlaylistCacheTask cacheTask = null;

    /**
     * Stays -1 until onCreate stores the app-name resource id from AppInfo; the share actions use
     * it for a fallback message when no track text is available.
     */
    int stationId = -1;

    /**
     * Builds share text for one track. A title is followed by any of artist, album and year in
     * parentheses, joined by ", ", and then by the uri when hasUri is true. For example, title
     * "Song", artist "A" and year "1999" with no album give "Song (A, 1999)", plus " " and the uri
     * if it has one. Without a title, only a non-empty uri is used. The result is always passed
     * through the listening_to format string, even when info is empty.
     */
    private String trackLabel(AudioItem item)
    {
        String info = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                info = item.title;
                // The parentheses are added only when at least one of the three fields is
                // non-empty, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    info = info + " (";
                    if (hasArtist)
                    {
                        info = info + artist;
                        if (hasAlbum)
                        {
                            info = info + ", " + album;
                        }
                        if (hasYear)
                        {
                            info = info + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        info = info + album;
                        if (hasYear)
                        {
                            info = info + ", " + year;
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            info = info + year;
                        }
                    }
                    info = info + ")";
                }

                // Appended only when there is a title; the title-less branch below uses the uri on
                // its own.
                if (item.hasUri())
                {
                    if (info.length() > 0)
                    {
                        info = info + " ";
                    }
                    info = info + item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // With no title, the raw uri is used when non-empty and hasUri is not consulted; a
                // null item or one with neither value leaves info empty.
                info = item.uri;
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Request codes passed to requestPermissions and switched on in onRequestPermissionsResult;
     * each one selects the RingtoneManager sound type that is applied once storage access is
     * granted.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Remember which sound type and track a permission request was for, across the dialog and the
     * system permission round trip; -1 in both means no request is pending. Every path that ends a
     * request resets both to -1.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    /**
     * Last step of the permission chain before setRingtoneOrSound. It stores the request, then
     * either acts at once when storage writing is already granted or asks for it. When the user
     * should be told why, a confirm dialog comes first. The grant result arrives in
     * onRequestPermissionsResult, which reads permissionTrackIndex to know which track to set.
     */
    private void checkPermissionAndSet(int requestType, int trackIndex)
    {
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;

        // The storage permission is needed because setting a sound goes through SetRingtoneService
        // with the track's item and folder.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // explain why the permission is needed before asking for it
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads the field rather than the requestType parameter, since the
                            // click arrives after this method has returned; the field still holds
                            // that same value unless something cleared it.
                            ActivityCompat.requestPermissions(Audio594096.this,
                                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                             permissionRequestType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining, or any other button, ends the request so a later result
                            // cannot act on a stale track index.
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                };
                // Both buttons share one listener; the switch on which tells OK from Cancel.
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                             new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestType);
            }
        }
        else
        {
            // do it now
            switch (requestType)
            {
            // Permission is already held, so the sound is set immediately and the pending state is
            // cleared straight afterwards.
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Switches for the context-menu actions; each one is checked both when the menu is built and
     * again when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set from the toolbar swatch and used as the background of the player control strip.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * is saved in the instance state and decides whether onStop saves the playlist and onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True for a fresh launch that did not come from a notification; the first refresh or service
     * connection that has both a playlist and a service then plays track 0 if the service is free,
     * and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Records that refresh progress was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it once the menu is built.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the not-loaded case leads on to expandPlaylist.
     */
    private void loadPlaylistFromService(long maxAgeMillis)
    {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager.action.LOAD", null, this, Audio594096_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio594096_playlist.json");
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and then save
     * it. Progress is shown on the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio594096_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio594096/playlist_30";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerName = this.getClass().getName();
        // The expander's starting playlist, which carries this screen's id, owner name and current
        // shuffle and repeat modes, is placed in the manager's static slot before the service is
        // started.
        Audio594096_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594096_track_files);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594096_track_titles);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594096_track_descriptions);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594096_track_types);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio594096_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // If the menu is not built yet, this only records the request in refreshInProgress.
        this.showRefreshProgress();
    }

    /**
     * Pushes the current playlist into the list and then handles any pending auto-play. It creates
     * the adapter on the first call and afterwards only swaps the playlist in, so row views and
     * listeners are kept. Auto-play is handled only when the playback service is already bound;
     * otherwise the flags stay set and onServiceConnected applies them.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter =
                new PlaylistAdapter(this, this, this,
                                    playlist,
                                    R.layout.audio_list_row_audio594096);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position is restored after the data is set, so the stored index refers to
        // rows that exist.
        this.restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
            // A track asked for through the intent takes priority over the plain auto-play of
            // track 0, and it is consumed whether or not it actually started.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Plays only while the service is stopped, or is paused on a different playlist,
                // so a track already playing or paused here is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing further to do unless a fresh launch is still waiting to auto-play.
                if (!autoPlayPending)
                    return;
                boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying))
                    playTrack(0);
            }
            // Reached only once a playlist and a service both exist, so auto-play is attempted at
            // most once per launch.
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
     * which holds this screen's scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.bravenix.kenangan.indonesia.ngono.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, stores the mode and shows the optional message. A null or empty message gives no
     * toast, which the options-menu path relies on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when hasSameOrder says it does not already match
            // the local order, or when there is no local playlist to compare with.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        this.updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SEQUENTIAL draws the icon in the inactive tint and SHUFFLE in the accent color; any other
     * mode gets the tint and returns before the shared color filter line at the end.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            int color = accentColor;
            int colorHighlight = tintColor;
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = colorHighlight;
                break;

            // The icon is left as is; only the accent filter below changes.
            case SHUFFLE:
                break;

            default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(colorHighlight, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        this.updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF uses the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain icon in the accent color, which is applied by the
     * filter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            int colorHighlight = tintColor;
            switch (repeatMode)
            {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = colorHighlight;
                break;

            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(colorHighlight, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Scrolls to the first row that was fully visible when saveScrollPosition last ran; it
     * defaults to row 0 when nothing is stored.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int scrollY = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollY);
        }
    }

    /**
     * Saves the first fully visible row, together with the playlist's player state and current
     * index. It runs on every onPause and before a manual refresh, so a rebuilt list opens where
     * the user left it.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int tn = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list; 0 is stored instead.
            if (tn == -1)
                tn = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", tn);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either side is missing; otherwise true only when isSameAs matches the local
     * playlist to the service's. Most UI updates and all broadcast handling depend on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null) ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Resolves the cache file name through the cache service and checks that the file exists; a
     * missing service or an empty name counts as absent.
     */
    private boolean isCachedFileThere(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Hands a newly loaded playlist to the playback service while keeping playback in place. If
     * the service already plays a different playlist, it returns early and the service keeps its
     * own list. If it plays the same playlist in another instance, the local list's current index
     * is aligned to the track the service reports and its player state is copied. A service with
     * no playlist simply receives the local one.
     */
    private void attachPlaylistToService(Playlist localPlaylist)
    {
        if (audioService != null && localPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // Callers assign the field before passing it in, so both names refer to the same
                // list here; an identical list needs no realignment.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    if (!servicePlaylist.isSameAs(localPlaylist))
                        return;

                    // try to match them up
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The index is trusted only when the local list's item there is the item the
                    // service reports as current. Otherwise the item is looked up in the local
                    // list, first as an item and then by its uri.
                    if (trackIndex == -1 || !AudioItem.areSame(localPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = localPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = localPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // Out-of-range results, including -1 when the track cannot be found, leave the
                    // local current index unchanged. For example, if the service reports index 3
                    // but the local list holds the current item at 5, the local index becomes 5.
                    if (localPlaylist.isValidIndex(trackIndex))
                        localPlaylist.setCurrentIndex(trackIndex);
                }
                // Copied whenever the service has a playlist, so row states reflect the service
                // even when no realignment was needed.
                localPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(localPlaylist);
            // startIndex is reset to 0 at every point in this class that assigns the service's
            // playlist.
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs the setup that needs the playback service. Once bound, it refreshes the player UI,
     * starts the blinking time while paused on this playlist, then settles which playlist the
     * service uses. Finally it applies any auto-play that refreshPlaylistView had to leave pending
     * because the service was not yet bound.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service in serviceRef; get() is read once here
            // and the result kept in audioService.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks adopts this screen's playlist without resuming anything
                // on its own.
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
                        // When the service already plays this same playlist, the screen adopts the
                        // service's instance, so the current index and state are shared rather
                        // than kept in two copies.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play runs only when the service is stopped, or paused on some other
                // playlist, so a track already playing or paused here is not restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying);
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn after the service is known, since the modes may now come from
            // its playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes here; audioService stays set until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Bound cache service used for download, pin and progress calls; when it is null, the download
     * and delete actions fall back to starting the cache service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheBinding adTask;

    /**
     * On connecting, selects the shared cache file and then passes this screen's own cache file
     * name to mergeAndDelete, always in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio594096_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Dropped together with the connection.
            adTask = null;
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound tracks a live connection to the playback service, while bindRequested stops
     * onStart and playTrack from binding twice while a bind is still pending. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Flips on every blinker tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity and used to post callback work, such as
     * toasts and the info dialog, onto it.
     */
    private final Handler handler = new Handler();

    /**
     * Started on a Paused state and stopped on any other state through stopBlink, which also
     * leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the current time from the service. It reposts itself one second
     * later while the service is still playing, so the loop ends on its own once playback stops.
     * refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int newPosition = audioService.getPosition();
                    // The service reports -1 when it has no position; the label then shows "0:00".
                    if (newPosition != -1)
                    {
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    }
                    else
                    {
                        seekBar.setProgress(newPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up lazily and caches it; the view stays null until the layout provides it.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Last text given to the title view; it is saved in the instance state and compared with the
     * no_track text to decide whether a new title may replace it.
     */
    private String statusText;
    private void setTrackTitle(String status)
    {
        statusText = status;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(status);
    }

    /**
     * Starts a track through the service. The playlist's current index is set first, then the item
     * is read through the adapter; nothing else happens unless both an item and a bound service
     * exist. It needs recyclerView, because the adapter is read without a check on the list view.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);

        if (item != null)
        {
            if (audioService != null)
            {
                // The service is given this playlist every time, so a tap on a row always switches
                // playback to this screen's list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio594096.this, audioService.getClass());
                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);
                // Cleared so the next title update looks the view up again.
                titleView = null;
                // The play intent also serves as the bind intent when no connection exists yet; an
                // existing connection just gets its UI refreshed.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlayerUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three.
     */
    private String getSoundTypeLabel(int type)
    {
        int id;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: "+type);
        }
        return getString(id);
    }

    /**
     * Final step of setting a sound. It checks in order: external storage mounted, a playlist, a
     * valid index and item, not a live stream, and phone hardware when the type is a ringtone. The
     * first failed check shows its own toast and stops. Otherwise SetRingtoneService gets the
     * item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getSoundTypeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need telephony; notification and alarm sounds are still allowed on
                    // devices without it.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A tap on a row plays that row; negative positions, which the adapter may report for no row,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        String eventName = getEventName();
        String ctxName = this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes. A null item still gets the sound and share entries under a
     * generic header.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    contextMenu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item, since the dialog needs
                    // its title and uri.
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry is also hidden on devices that hasTelephony reports as having
                // no phone.
                if (ringtoneEnabled && hasTelephony())
                {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Decodes a context action from its group id and the row position stored as the item id.
     * Groups 1 to 4 and 6 come from onCreateContextMenu, and 11 to 19 are cache and playback
     * actions for a row. A handled group returns true; an item id of -1 or an unknown group goes
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if (position != -1)
        {
            int group = menuItem.getGroupId();
            switch (group)
            {
                case 1:
                // Each sound action is checked against its switch again, since the menu could have
                // been built before the switch changed.
                if (ringtoneEnabled)
                {
                    // Setting a sound needs two grants in sequence. Writing system settings is
                    // asked for first if missing, and onActivityResult then resumes with
                    // checkPermissionAndSet for the storage permission.
                    if (canWriteSettings())
                    {
                        checkPermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                break;

                case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                break;

                case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                break;

                case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    // Starts out as the generic error; it is replaced only when there is no
                    // playlist at all.
                    int msgId = R.string.error_could_not_get_selected_item;
                    String info = "";
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            info = trackLabel(item);
                            if (info.length() == 0)
                            {
                                // Falls back to the app name when the track label is empty.
                                info = getString(R.string.listening_to, AppInfo.getName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
                        }
                        else
                        {
                            msgId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        msgId = R.string.error_no_playlist;
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

                // Stores the item, then opens the progress dialog; onPrepareDialog for id 3 starts
                // the metadata lookup for pendingItem.
                case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

                // Downloads a track and plays it when done. The download gets a PendingIntent that
                // starts AudioService on this row, carrying this playlist's id, the manager's
                // action prefix and a second PendingIntent that reloads the playlist file. The
                // service can therefore rebuild the playlist even if this screen is gone.
                case 11:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // The two PendingIntents use separate request codes from
                            // IdGenerator. PendingIntent matching ignores extras, so a
                            // shared code with an equal intent would return the existing
                            // PendingIntent, which still carries the old extras because the flags
                            // are 0.
                            int requestCode = IdGenerator.next();
                            Playlist targetList = playlist;
                            String title = item.title;
                            Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", position);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                            if (targetList != null)
                            {
                                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_ID", targetList.id);
                            }
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_MANAGER_PREFIX", Audio594096_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio594096_PlaylistManager.createLoadIntent(this, "Audio594096_playlist.json");
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null)
                            {
                                // With the cache service bound the call is direct; otherwise the
                                // same request is sent as a DOWNLOAD intent with autoplay set and
                                // the PendingIntent attached.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(cacheIntent);
                                }
                                String eventName = getEventName();
                                String activeName = getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG)
                                .show();
                            }
                        }
                    }
                }
                break;

                // Plain download without autoplay; live streams and items that are not
                // downloadable are skipped without a message.
                case 12:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadSimple(item.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", item.uri);
                                intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

                // Play from the row's menu, the same as tapping the row.
                case 14:    // play
                case 15:
                {
                    playTrack(position);
                    String eventName = getEventName();
                    String activeName = getActivityTitleForAnalytics();
                }
                break;

                case 16:    // pause
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // Pause and stop act only on the current track of the playlist the service is
                    // currently playing.
                    boolean canControl = isCurrentPlaylistPlaying && playlist.isCurrentIndex(position);
                    if (!canControl)
                        break;

                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio594096.this, audioService.getClass());
                    this.startService(intent);
                }
                break;

                case 17:    // stop
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    boolean canControl = isCurrentPlaylistPlaying && playlist.isCurrentIndex(position);
                    if (!canControl)
                        break;

                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio594096.this, audioService.getClass());
                    this.startService(intent);
                }
                break;

                // Resets a track to its start. If it is the service's current track, the service
                // seeks to 0 and any stored progress is reset too. For any other track, only the
                // stored progress in the cache service is reset, so nothing happens without that
                // service.
                case 18:    // reset
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    boolean canControl = isCurrentPlaylistPlaying && playlist.isCurrentIndex(position);
                    boolean refreshTitles = false;
                    if (canControl)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                        }
                        refreshTitles = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUri(position), 0);
                            refreshTitles = true;
                        }
                    }
                    // The rows are redrawn so the reset progress shows at once.
                    if (refreshTitles)
                    {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                        {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:    // delete cache
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;

                default:
                return super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }
        // Reached by every handled group, including ones whose guards did nothing.
        return true;    // I consumed the event
    }

    /**
     * Screen rotation read in onCreate, or -1 if no display was found.
     */
    private int displayRotation = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Initial colors; applyTheme replaces them in onCreate and again whenever a toolbar swatch
     * arrives.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
        { return true; }

    @Override
    protected boolean getHandleCustomWindowColor()
        { return false; }

    /**
     * Called with colors taken from the toolbar. -1 as the light color means none, so the control
     * strip keeps its background; the primary color goes to applyTheme, where -1 means derive a
     * color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryLightColor, int primaryColor)
    {
        if (primaryLightColor != -1)
        {
            toolbarColor = primaryLightColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(primaryColor);
    }

    /**
     * Chooses the accent color and a dimmer tint and applies them to the player controls. The tint
     * is used only on the shuffle and repeat indicators, which switch between accent and tint to
     * show on and off.
     */
    private void applyTheme(int accentColor)
    {
        // When -1 is passed and the theme attribute does not resolve, the previous accent color is
        // kept.
        if (accentColor == -1)
        {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                Context theme = ThemeUtils.getThemedContext(this, resId);
                accentColor = ThemeUtils.getTextColor(theme);
                this.accentColor = accentColor;
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        // The tint falls back to the accent color when the toolbar theme cannot be resolved.
        this.tintColor = this.accentColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            Context theme = ThemeUtils.getThemedContext(this, resId);
            tintColor = ThemeUtils.getInactiveColor(theme, this.accentColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.accentColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    /**
     * Builds the screen, restores dialog and refresh state, and chooses how the playlist is
     * obtained. When the playlist manager is idle, an expandable playlist is loaded through it and
     * any other is built from resources at once. When the manager is busy, the screen waits for
     * its broadcast. Binding and receiver registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio594096_activity_title);

        // The layout holds a ViewStub under the music_controls id, which is replaced here with the
        // control layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to View.NO_ID, the inflated layout keeps the id its own
            // root declares.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton view = (ImageButton)findViewById(R.id.prev);
        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton)findViewById(R.id.next);
        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setOnClickListener(this);

        view = (ImageButton)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (stationId == -1)
        {
            stationId = AppInfo.getNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // These keys match those written in onSaveInstanceState.
        if (savedState != null)
        {
            gettingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastHtml = savedState.getString("LastBad7Html");

            // A stored item means a metadata lookup was running when the state was saved, which
            // also counts as getting track info.
            pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // The last title is shown again right away, before the service reports anything.
            statusText = savedState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a first launch from the launcher gives true, while a rotation or a launch
        // from the playback notification gives false, so the running track is left alone.
        autoPlayPending = (savedState == null && !fromNotification);

        // While the manager is loading or expanding, the screen waits for its broadcast instead of
        // starting a second request.
        if (!Audio594096_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                            R.array.Audio594096_track_types,
                                                            R.array.Audio594096_track_files);
            if (playlistExpandable)
            {
                // load playlist in the background via the PlaylistManager
                needRefreshAction = true;       // enable the refresh button
                boolean getFromServer = !showingTrackInfo && !gettingTrackInfo;
                // The maximum age is one day (24 × 60 × 60 × 1000 = 86,400,000 ms) on a normal
                // start, and 0 when a track-info dialog was showing or loading.
                loadPlaylistFromService(getFromServer ? 24 * 60 * 60 * 1000 : 0L);
            }
            else
            {
                // A playlist that does not expand is built synchronously from the four resource
                // arrays, with the stored shuffle and repeat modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio594096/playlist_30";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                                   R.array.Audio594096_track_files,
                                   R.array.Audio594096_track_titles,
                                   R.array.Audio594096_track_descriptions,
                                   R.array.Audio594096_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the flags are computed from the resources; after a restore, the
            // saved values from the bundle are kept.
            if (savedState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio594096_track_types, R.array.Audio594096_track_files);
            }
            if (Audio594096_PlaylistManager.isExpanding(this))
            {
                this.showRefreshProgress();
            }
        }

        // Hardware volume keys then control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to derive the colors from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata lookup so its callback cannot open a dialog on a destroyed screen, and
     * drops the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds to the playback service and registers the three local receivers; onStop undoes each
     * step. The null checks keep a receiver from being registered twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 0 is sent only as a bind, without startService.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.audio.action.START", null, Audio594096.this, AudioService.class);
            intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts are delivered only through the LocalBroadcastManager created in
        // onCreate.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlayerUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds, unregisters the receivers and clears cached
     * views so they are looked up again later.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saving while the manager is busy could overwrite its output, so the save is skipped
        // then.
        if (playlistExpandable && !Audio594096_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cleared so the next lookup finds fresh views after the screen returns.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Finishes a storage-permission request for a sound. A grant sets the sound for the remembered
     * track; a denial or an empty result array does nothing. The pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * When an expandable screen comes back from the stopped state, it re-expands or reloads
     * according to the manager's status. EXPANDED triggers a new expansion and SAVED a load with a
     * one-day maximum age; other statuses start nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio594096_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistFromService(24L * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The scroll position is saved here rather than in onStop so it is already written before a
     * configuration change rebuilds the screen.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Marks a configuration change that keeps the instance; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Only acts once the time view has been looked up, and then always leaves it visible.
     */
    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private int autoPlayTrack = -1;

    /**
     * Applies results from the playlist manager. Loaded or expanded playlists are adopted with the
     * stored modes, handed to the service and shown. A missing saved file leads to expansion, and
     * an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced. It is true when the service has no
                // playlist or holds the same one as the old local list, and false without a
                // service.
                boolean isCurrentPlaylistPlaying = (audioService != null ? ((audioService.getPlaylist() != null) ? audioService.getPlaylist().isSameAs(playlist) : true) : false);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio594096_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    // The manager's static slot holds the result; a null means nothing arrived,
                    // and the screen keeps its current list.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Matched to the service before the list is redrawn, so the rows show the
                    // service's current track.
                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back so the file reflects the modes applied
                    // above.
                    savePlaylist();
                    // Only when the service was playing this playlist is it given the new
                    // instance, so playback of another list is left alone.
                    if (isCurrentPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isCurrentPlaylistPlaying = (audioService != null ? ((audioService.getPlaylist() != null) ? audioService.getPlaylist().isSameAs(playlist) : true) : false);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio594096_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Same reattachment as the loaded case; saving was left to the manager through
                    // SAVE_AFTER_EXPANDING.
                    if (isCurrentPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden whether or not a playlist arrived.
                hideRefreshProgress();
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status text must be a PlaylistStatus name, since valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Turns playback-service broadcasts into UI updates. Every broadcast is dropped unless the
     * service is playing this screen's playlist, so another screen's playback never changes these
     * controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            AudioService.PlaybackState state;
            String info;
            int value;

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.bravenix.kenangan.indonesia.ngono.broadcast.STATE_CHANGED".equals(action))
            {
                info = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.STATE");
                intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                // The state text must name an AudioService.PlaybackState constant, or valueOf
                // throws.
                state = AudioService.PlaybackState.valueOf(info);
                switch (state)
                {
                // While preparing, the pause button is shown and the position is reset, since the
                // new track has not started yet.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // refreshPlayerUi reads duration, position and title and restarts the one-second
                // progress loop.
                case Playing:
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                // The pause state is shown by the blinking time label.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                    break;

                // The seek bar may have been cleared in onStop, so it is looked up again before
                // being reset.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // The title is blanked only if it is not already the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                // Rows are redrawn after every state change so each row's play state icon follows
                // the service.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null)
                {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                info = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.NOW_PLAYING_TEXT");
                if (info != null && info.length() != 0)
                {
                    // A title arriving while the service is stopped blanks the label unless it
                    // already shows no_track. For example, a late title update after stop leaves
                    // the label empty instead of bringing back the old track name.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        info = "";
                    }
                }
                else
                {
                    // An empty or missing text shows the no_track string.
                    info = getString(R.string.no_track);
                }
                setTrackTitle(info);
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are ignored until refreshPlayerUi has found the seek bar.
                if (seekBar != null)
                {
                    value = intent.getIntExtra("com.bravenix.kenangan.indonesia.ngono.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
                }
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.bravenix.kenangan.indonesia.ngono.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                info = intent.getStringExtra("com.bravenix.kenangan.indonesia.ngono.extra.ERROR_MESSAGE");
                if (info != null)
                {
                    setTrackTitle(info);
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play and pause go to the service. Previous and next go to the
     * service only while it plays this playlist, and otherwise move just the local cursor. The
     * shuffle button toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always switches the service to this playlist before sending the action.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is sent, or 0 when there is no playlist.
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bravenix.kenangan.indonesia.ngono.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    String eventName = getEventName();
                    String activeName = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio594096.this, audioService.getClass());
                    this.startService(intent);
                }
                else
                {
                    // Without playback, previous only moves the highlighted track, and the rows
                    // are redrawn to show it.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                        {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio594096.this, audioService.getClass());
                    this.startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                        {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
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
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        // Id 3 is the progress dialog shown while track metadata is fetched; onPrepareDialog
        // starts the actual lookup.
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the running lookup and removes the dialog, so its next
                    // showing is built fresh and starts a new lookup.
                    if (currentTask != null)
                    {
                        currentTask.cancel(true);
                        currentTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;

        // Id 2 is the track-info dialog. Its content view is kept in trackInfoView, so
        // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
        case 2:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public final void onClick(DialogInterface dialog, int which)
                           {
                               // Closing by OK or by cancel clears the flag, so a later restore
                               // does not bring the dialog back.
                               showingTrackInfo = false;
                           }
                       })
                       .setOnCancelListener(new DialogInterface.OnCancelListener()
                       {
                           @Override
                           public final void onCancel(DialogInterface dialog)
                           {
                               showingTrackInfo = false;
                           }
                       })
                       .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and starts the lookup for dialog 3. For dialog 2,
     * each of the artist, album, year, stream and description rows shows its heading, divider and
     * text only when its value is non-empty. For dialog 3, live streams get stream statistics,
     * assets and files get tag metadata, and a missing item gives a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case 2:
            // Filled only while the dialog is meant to be showing, so a prepare call without fresh
            // data leaves it as it was.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty title shows the track_has_no_title string.
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                          ? trackInfoTitle
                                          : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout, when the description's
                            // height is known; the offset is the one saved across a restore.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            if (pendingItem != null)
            {
                final AudioItem item = pendingItem;
                // Live streams are looked up by their uri with MetadataTask, and other items by
                // reading tags from the asset or file.
                if (item.type.isLiveStream())
                {
                    // A new lookup runs only when isHtmlChanged reports the uri as different from
                    // lastHtml; otherwise the dialog opens with empty statistics.
                    if (isHtmlChanged(item.uri))
                    {
                        pendingItem = item;
                        MetadataTask metadataTask = new MetadataTask(new MetadataTask.LoadCallback()
                        {
                            public void onLoaded(LoadResult result)
                            {
                                showTrackInfo(item, result);
                            }

                            public void onError(final Throwable e)
                            {
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            Toast.makeText(Audio594096.this,
                                                           String.format(getString(R.string.shoutcast_error_format), e.getMessage()),
                                                           Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            public void onCancelled()
                            {
                            }

                            public void onProgress(int percent)
                            {
                            }
                        });
                        currentTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    }
                    else
                    {
                        // emptyStats() is the object that showTrackInfo treats as having no
                        // statistics, so only the title and description are shown.
                        LoadResult result = LoadResult.emptyStats();
                        showTrackInfo(item, result);
                    }
                }
                else
                {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            // Called on the main thread: the file's own artist, album and year
                            // are set here before the info dialog shows.
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        public void onError(final Throwable e)
                        {
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        Toast.makeText(Audio594096.this,
                                                       String.format(getString(R.string.metadata_error_format), e.getMessage()),
                                                       Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                        public void onCancelled()
                        {
                        }

                        public void onProgress(int percent)
                        {
                        }
                    };
                    // Assets are opened through the asset manager, and other items go to
                    // FileMetadataTask by uri.
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed; for example folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3", while an empty folder opens
                            // "a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the lookup state is cleared and a
                            // toast reports that no info is available.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        Toast.makeText(Audio594096.this,
                                                       R.string.info_not_available,
                                                       Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        currentTask = fileTask;
                        fileTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // No item to look up, so the progress dialog is removed and a toast is posted
                // instead.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Audio594096.this, R.string.info_not_available, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Inflates the options menu. The share item is kept on the action bar when sharing is enabled,
     * and the refresh item is kept only for expandable playlists. A refresh requested before the
     * menu existed is shown here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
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
            // showRefreshProgress expands the action view now that refreshMenuItem exists, and
            // clears the pending flag.
            if (refreshInProgress)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private MenuItem refreshMenuItem;

    /**
     * Shows refresh progress by expanding the refresh item's action view. Before the menu exists
     * it only sets refreshInProgress, which onCreateOptionsMenu and the saved instance state carry
     * forward.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    /**
     * Always clears the pending flag, even without a menu item, so a stale request is not shown
     * later.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null)
            {
                shuffleMode = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                              ? R.id.shuffle_mode_off
                                              : R.id.shuffle_mode_on);
                if (shuffleMode != null)
                    shuffleMode.setChecked(true);
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null)
            {
                // OFF is the default choice, so any repeat mode without its own entry shows as
                // off.
                int repeatModeMenuOption = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                case ONE_TRACK:
                    repeatModeMenuOption = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatModeMenuOption = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                repeatMode = subMenu.findItem(repeatModeMenuOption);
                if (repeatMode != null)
                    repeatMode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options-menu choices. The result of the superclass is returned only when this method
     * did not consume the item. The shuffle choices set consumed to false, so the superclass also
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
        // This choice always answers with the no_current_track toast.
        case R.id.goto_current_track:
            consumed = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.share:
            {
                consumed = true;
                String info = "";
                // With a track loaded in the service, the now-playing text, if it is not the
                // no_track text, is wrapped in listening_to and followed by the item's uri.
                // Without one, the local current item's label is used.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && (!trackName.equals(getString(R.string.no_track))))
                    {
                        info = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUri())
                    {
                        if (info.length() > 0)
                        {
                            info = info + " ";
                        }
                        info = info + item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = playlist.getCurrentItem();
                    info = trackLabel(item2);
                }
                // The app name is the last fallback, so the shared text is never empty.
                if (info.length() == 0)
                {
                    info = getString(R.string.listening_to, AppInfo.getName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
                startActivity(intent);
            }
            break;

        case R.id.shuffle_mode_on:
            consumed = false;
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            consumed = false;
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // The scroll position is saved first, so the rebuilt list can be restored to the same row.
        case R.id.refresh:
            consumed = true;
            saveScrollPosition();
            expandPlaylist();

            String eventName = getEventName();
            String activeName = getActivityTitleForAnalytics();
            break;

        case R.id.repeat_mode_off:
            consumed = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_single:
            consumed = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_all:
            consumed = false;
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;

        case R.id.stop:
            consumed = true;
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio594096.this, audioService.getClass());
                this.startService(intent);
            }
            break;

        default:
            break;
        }
        return consumed ? consumed : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the dialog, refresh and title state that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        super.onSaveInstanceState(outBundle);

        if (pendingItem != null)
        {
            outBundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        outBundle.putString("LastBad7Html", lastHtml);

        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);

        outBundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outBundle.putString("StatusText", statusText);
    }

    /**
     * The stored preference wins. loadShuffleMode returns null only when getPrefs does, and a
     * missing key yields SEQUENTIAL, so the playlist and service fallbacks apply only in that
     * case.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (null == mode)
        {
            mode = (playlist != null) ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the stored value, then the playlist's, then the service's,
     * then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (null == mode)
        {
            mode = (playlist != null) ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            // A stored value that is not a RepeatMode name makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Places the playlist in the manager's static slot and then asks the manager to write it to
     * the playlist file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.bravenix.kenangan.indonesia.ngono.Audio594096.PlaylistManager.action.SAVE", null, this, Audio594096_PlaylistManager.class);
        intent.putExtra("com.bravenix.kenangan.indonesia.ngono.PlaylistManager.extra.FILENAME", "Audio594096_playlist.json");
        Audio594096_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Contents of the track-info dialog. They are filled by showTrackInfo or the file lookup
     * callback, saved in the instance state and read by onPrepareDialog.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose metadata is being fetched, and the task fetching it; both are cleared when a
     * result arrives, on cancel and in onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;

    /**
     * Volatile because lookup callbacks may read it from another thread; it is compared by
     * isHtmlChanged.
     */
    volatile String lastHtml;

    /**
     * True for any non-null uri that differs from lastHtml; a null uri always gives false.
     */
    private boolean isHtmlChanged(final String html)
    {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * True while dialog 2 should be showing; it survives a restore through the instance state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Receives stream statistics from MetadataTask. It clears the lookup state at once, then posts
     * the dialog change to the handler's thread, since the callback may arrive on another thread.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog goes first, so only the info dialog remains.
                    removeDialog(3);

                    // Only a result other than the LoadResult.emptyStats() object fills the stream
                    // status lines.
                    if (result != null && result != LoadResult.emptyStats())
                    {
                        // The platform line separator joins the lines of the stream status text.
                        String str = System.getProperty("line.separator");

                        // For example, title "Radio" and description "Live" give "Radio", a blank
                        // line, then "Live"; an empty description leaves just the title.
                        trackInfoTitle = (result.getDescription().length() > 0)
                            ? (item.title + str + str + result.getDescription())
                            : item.title;
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(result.online != 0
                                                        ? R.string.metadata_status_online
                                                        : R.string.metadata_status_offline) + str
                                        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + str
                                        + getString(R.string.metadata_peak_listeners, result.peakListeners) + str
                                        + getString(R.string.metadata_max_listeners, result.maxListeners) + str
                                        + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so those rows stay hidden in dialog 2;
                    // a file's lookup sets them in its own callback.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The track's own description is shown in either case.
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Request code for the system settings screen; onActivityResult matches it to resume the sound
     * request.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Before API 23, writing system settings needs no runtime grant, so this always returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * First link of the permission chain for sound actions. It stores the request and, after the
     * user confirms, opens the system write-settings screen for this package. The return lands in
     * onActivityResult, and cancelling clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        permissionRequestType = requestType;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    manageIntent.setData(Uri.parse("package:com.bravenix.kenangan.indonesia.ngono"));
                    // The result comes back to onActivityResult under request code 50, whatever
                    // the user chose.
                    startActivityForResult(manageIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * OK and Cancel share one listener, so each listener switches on the button id.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Counts a device as having telephony unless it reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as having a phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is playing this playlist; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isValidListIndex = (playing && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isValidListIndex)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isValidListIndex)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast, so a quick run of messages updates the same toast instead of stacking new
     * ones.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Redraws the seek bar, times, title and buttons from the service. While the service plays
     * this playlist, the controls are enabled and the one-second progress loop starts if audio is
     * playing. Otherwise everything resets to "0:00" and no_track, and the rows are redrawn.
     * Without a seek bar in the layout it does nothing.
     */
    private void refreshPlayerUi()
    {
        // Looked up again every time, because onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Seek bar units are the service's own position units, so progress and seekTo
                    // use the same scale.
                    seekBar.setMax(audioService.getDuration());
                    // The service title is shown only when no title is known yet or the current
                    // one is no_track, so an error message or other status text is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(time);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A listener is set on each refresh. Only user drags seek, and only while the
                // service plays this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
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

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // Called after the listener is set, so the buttons also follow the service when it
                // has no track.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set when the playback service connects and cleared only in onDestroy; most actions check it
     * for null before use.
     */
    private AudioService audioService;

    /**
     * Resumes the sound request after the write-settings screen. If writing is now allowed and a
     * request is still pending, it moves on to the storage-permission step; otherwise the request
     * is dropped. Every result is also passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case REQUEST_WRITE_SETTINGS_PERMISSION:
            if (canWriteSettings())
            {
                // do it now
                if (permissionRequestType != -1 && permissionTrackIndex != -1)
                {
                     checkPermissionAndSet(permissionRequestType, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
