/*
 * Fills the activity's track-info fields from a TrackInfo for one AudioItem and then opens dialog
 * 2. The title and description always come from the item, and artist, album and year come from
 * trackInfo.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593580$17 implements TrackInfoCallback
{
  final Audio593580 audio;
  final AudioItem item;

  Audio593580$17(Audio593580 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the refresh indicator hidden before the track-info dialog is shown.
    this.audio.removeDialog(3);
    this.audio.hideRefreshProgress();
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null trackInfo blanks these fields so that values from an earlier item are not shown.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The fields are set and the views updated before showDialog, so the dialog opens with the new
    // values.
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.refreshTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
