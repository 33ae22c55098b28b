/*
 * Shows the track-info dialog for one AudioItem with only its title and description. It closes
 * dialog 3 and clears artist, album, year and the Shoutcast field first.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593580$18 implements Runnable
{
  final Audio593580 audio;
  final AudioItem item;

  Audio593580$18(Audio593580 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.hideRefreshProgress();
    // refreshTrackInfoDialog runs here before the fields change. The updated values reach the
    // views through updateTrackInfoViews below.
    this.audio.refreshTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
