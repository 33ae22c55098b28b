/*
 * Plugs one screen's fixed id, resources and playlist manager into AudioPlayerScreen, which drives
 * the screen. Playlist state goes through static methods of Audio593755_PlaylistManager, with this
 * screen as the context. The lookup helpers are named classes that hold this screen as their
 * owner. The load listener passes results to showTrackInfo and keeps some response messages in
 * lastHtml. The error runnable closes dialog 3 and shows a toast.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen of Audio593755: its names, its playlist service and the helpers that report its
 * track info lookups; the body is AudioPlayerScreen.
 */
public class Audio593755 extends AudioPlayerScreen {
    @Override
    protected String getScreenId() {
        // The same text as the class's simple name.
        return "Audio593755";
    }

    @Override
    protected String getPlaylistName() {
        // Begins with the screen id, so it differs from the other player screens' playlist names.
        return "Audio593755/playlist_13";
    }

    @Override
    protected int getTitleRes() {
        return R.string.Audio593755_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_audio593755;
    }

    @Override
    protected int getTrackFilesRes() {
        return R.array.Audio593755_track_files;
    }

    @Override
    protected int getTrackTitlesRes() {
        return R.array.Audio593755_track_titles;
    }

    @Override
    protected int getTrackDescriptionsRes() {
        return R.array.Audio593755_track_descriptions;
    }

    @Override
    protected int getTrackTypesRes() {
        return R.array.Audio593755_track_types;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio593755_PlaylistManager.class;
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio593755_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Read through the manager's static accessor, so a recreated instance of this screen reads
        // the same playlist source.
        return Audio593755_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio593755_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio593755_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio593755_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio593755_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio593755_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected MetadataTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        // Each call builds a new listener bound to this screen and the given item.
        return new TrackLoadListener(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoDisplayCallback(this, item);
    }

    @Override
    protected Runnable createBasicInfoRunnable(AudioItem item) {
        return new EmptyTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    /**
     * Forwards loaded track metadata to the owner and keeps certain status messages.
     */
    final class TrackLoadListener implements MetadataTask.LoadCallback {

        /**
         * The screen that receives results. It is passed in explicitly and held for the listener's
         * lifetime, which keeps the screen reachable while a lookup runs.
         */
        private final Audio593755 owner;
        /**
         * Fixed when the listener is made, so a late result is shown for the item that started the
         * lookup, not for one read from the screen at callback time.
         */
        private final AudioItem item;

        TrackLoadListener(Audio593755 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult result) {
            owner.showTrackInfo(item, result);
        }

        @Override
        public final void onResponse(String message, int exitCode) {
    		// Only exit codes -3 and -1 keep the message, in lastHtml; other codes are dropped.
    		if (exitCode == -3 ||
    				exitCode == -1) {
    			// Each matching call overwrites lastHtml, so the last one wins. For example, code
    			// -1 with "a" and then code 0 with "b" leaves lastHtml as "a".
    			owner.lastHtml = message;
    		}
        }

    }

    /**
     * Removes dialog 3 and shows a toast; the owner's track info fields stay unchanged.
     */
    final class TrackInfoErrorRunnable implements Runnable {

        private final Audio593755 owner;

        TrackInfoErrorRunnable(Audio593755 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // removeDialog also discards the saved dialog, so a later showDialog(3) builds it
            // anew; nothing happens if dialog 3 was never shown.
            owner.removeDialog(3);
            // The toast uses the owner as its context and shows a fixed string resource, not the
            // failure's detail.
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

    }
}
