/*
 * Runnable that shows dialog 2 for one AudioItem with no looked-up info: title and description
 * come from the item, and the other fields are blanked.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio612490$18 implements Runnable {
  final Audio612490 owner;
  final AudioItem item;

  Audio612490$18(Audio612490 audio, AudioItem track) {
    this.owner = audio;
    this.item = track;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio612490.access$5300(this.owner);
    // access$5500 runs here before the fields are filled.
    Audio612490.access$5500(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio612490.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
