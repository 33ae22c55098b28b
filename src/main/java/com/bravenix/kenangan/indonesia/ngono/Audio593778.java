/*
 * Plugs one screen's fixed id, resources and playlist manager into AudioPlayerScreen, which drives
 * the screen. All playlist state is read and written through static methods of
 * Audio593778_PlaylistManager, with this screen as the context where one is needed. Its lookup
 * helpers are the named Audio593778 classes, and each is built fresh per call with this screen
 * and, where it applies, the track item.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.Intent;

/**
 * The player screen of Audio593778: its names, its playlist service and the helpers that report its
 * track info lookups; the body is AudioPlayerScreen.
 */
public class Audio593778 extends AudioPlayerScreen {
    @Override
    protected String getScreenId() {
        // The same text as the class's simple name.
        return "Audio593778";
    }

    @Override
    protected String getPlaylistName() {
        // Begins with the screen id, which keeps it apart from the other player screens' playlist
        // names.
        return "Audio593778/playlist_19";
    }

    @Override
    protected int getTitleRes() {
        return R.string.Audio593778_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_audio593778;
    }

    @Override
    protected int getTrackFilesRes() {
        // Only the resource id leaves this class; reading the array is left to the caller.
        return R.array.Audio593778_track_files;
    }

    @Override
    protected int getTrackTitlesRes() {
        return R.array.Audio593778_track_titles;
    }

    @Override
    protected int getTrackDescriptionsRes() {
        return R.array.Audio593778_track_descriptions;
    }

    @Override
    protected int getTrackTypesRes() {
        return R.array.Audio593778_track_types;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio593778_PlaylistManager.class;
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio593778_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist lives behind the manager's static accessor rather than a field here, so a
        // recreated instance of this screen reads the same source.
        return Audio593778_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio593778_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        // Status queries need a context, so this screen is passed in.
        return Audio593778_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio593778_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio593778_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio593778_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected MetadataTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        // Builds a new callback on every call, given this screen and the item it answers for.
        return new Audio593778LoadCallback(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio593778TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createBasicInfoRunnable(AudioItem item) {
        return new Audio593778ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable createInfoErrorRunnable() {
        // Takes no item, since the error report does not depend on the track.
        return new Audio593778TrackInfoErrorRunnable(this);
    }
}
