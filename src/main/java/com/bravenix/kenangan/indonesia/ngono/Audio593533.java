/*
 * Plugs one screen's fixed id, resources and playlist manager into AudioPlayerScreen, which drives
 * the screen. Every playlist call goes to static methods of Audio593533_PlaylistManager, passing
 * this screen where a context is needed. Each lookup factory builds a fresh helper given this
 * screen and, where it applies, the track item.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.Intent;

/**
 * The player screen of Audio593533: its names, its playlist service and the helpers that report its
 * track info lookups; the body is AudioPlayerScreen.
 */
public class Audio593533 extends AudioPlayerScreen {
    @Override
    protected String getScreenId() {
        // The same text as the class's simple name.
        return "Audio593533";
    }

    @Override
    protected String getPlaylistName() {
        // Begins with the screen id, so it differs from the other player screens' playlist names.
        return "Audio593533/playlist_2";
    }

    @Override
    protected int getTitleRes() {
        return R.string.Audio593533_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_audio593533;
    }

    @Override
    protected int getTrackFilesRes() {
        // Only the resource id is returned; reading the array is left to the caller.
        return R.array.Audio593533_track_files;
    }

    @Override
    protected int getTrackTitlesRes() {
        return R.array.Audio593533_track_titles;
    }

    @Override
    protected int getTrackDescriptionsRes() {
        return R.array.Audio593533_track_descriptions;
    }

    @Override
    protected int getTrackTypesRes() {
        return R.array.Audio593533_track_types;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio593533_PlaylistManager.class;
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio593533_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist comes from the manager's static accessor, not a field here, so a recreated
        // instance of this screen reads the same source as the old one.
        return Audio593533_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio593533_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        // The status and busy checks take a context, so this screen is passed in.
        return Audio593533_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio593533_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio593533_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio593533_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected MetadataTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        // Builds a new callback on every call, given this screen and the item it answers for.
        return new Audio593533$16(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio593533$17(this, item);
    }

    @Override
    protected Runnable createBasicInfoRunnable(AudioItem item) {
        return new Audio593533$18(this, item);
    }

    @Override
    protected Runnable createInfoErrorRunnable() {
        // Takes no item, since the error report does not depend on which track failed.
        return new Audio593533$19(this);
    }
}
