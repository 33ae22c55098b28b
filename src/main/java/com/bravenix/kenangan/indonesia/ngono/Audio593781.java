/*
 * Plugs one screen's fixed id, resources and playlist manager into AudioPlayerScreen, which drives
 * the screen. Every playlist call goes to static methods of Audio593781_PlaylistManager, passing
 * this screen where a context is needed. Each lookup factory builds a fresh helper given this
 * screen and, where it applies, the track item.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.Intent;

/**
 * The player screen of Audio593781: its names, its playlist service and the helpers that report its
 * track info lookups; the body is AudioPlayerScreen.
 */
public class Audio593781 extends AudioPlayerScreen {
    @Override
    protected String getScreenId() {
        // The same text as the class's simple name.
        return "Audio593781";
    }

    @Override
    protected String getPlaylistName() {
        // Begins with the screen id, so it differs from the other player screens' playlist names.
        return "Audio593781/playlist_21";
    }

    @Override
    protected int getTitleRes() {
        return R.string.Audio593781_activity_title;
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_audio593781;
    }

    @Override
    protected int getTrackFilesRes() {
        // Only the resource id is returned; reading the array is left to the caller.
        return R.array.Audio593781_track_files;
    }

    @Override
    protected int getTrackTitlesRes() {
        return R.array.Audio593781_track_titles;
    }

    @Override
    protected int getTrackDescriptionsRes() {
        return R.array.Audio593781_track_descriptions;
    }

    @Override
    protected int getTrackTypesRes() {
        return R.array.Audio593781_track_types;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio593781_PlaylistManager.class;
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audio593781_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist comes from the manager's static accessor, not a field here, so a recreated
        // instance of this screen reads the same source as the old one.
        return Audio593781_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio593781_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        // The status and busy checks take a context, so this screen is passed in.
        return Audio593781_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audio593781_PlaylistManager.isLoading(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audio593781_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audio593781_PlaylistManager.isSaving(this);
    }

    @Override
    protected MetadataTask.LoadCallback createStreamInfoCallback(AudioItem item) {
        // Builds a new callback on every call, given this screen and the item it answers for.
        return new Audio593781$16(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio593781$17(this, item);
    }

    @Override
    protected Runnable createBasicInfoRunnable(AudioItem item) {
        return new Audio593781$18(this, item);
    }

    @Override
    protected Runnable createInfoErrorRunnable() {
        // Takes no item, since the error report does not depend on which track failed.
        return new Audio593781$19(this);
    }
}
