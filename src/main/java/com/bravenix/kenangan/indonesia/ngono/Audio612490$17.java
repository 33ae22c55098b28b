/*
 * Track-info callback that fills the owner's trackInfo fields for one AudioItem, then shows dialog
 * 2 after removing dialog 3.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio612490$17 implements TrackInfoCallback {
  final Audio612490 owner;
  final AudioItem item;

  Audio612490$17(Audio612490 audio, AudioItem track) {
    this.owner = audio;
    this.item = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.owner.removeDialog(3);
    Audio612490.access$5300(this.owner);
    this.owner.trackInfoTitle = this.item.title;

    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }

    else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }

    // Shoutcast is cleared and the description comes from the item either way.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio612490.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio612490.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
