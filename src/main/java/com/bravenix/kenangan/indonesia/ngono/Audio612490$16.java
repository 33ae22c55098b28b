/*
 * Download listener bound to one owner and one AudioItem; loaded track data goes to the owner
 * together with that item.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio612490$16 implements Downloader.LoadListener {
  final Audio612490 owner;
  final AudioItem item;

  Audio612490$16(Audio612490 audio, AudioItem track) {
    this.owner = audio;
    this.item = track;
  }

  @Override
  public final void onFailure(String html, int code) {
    // Other failure codes leave lastBadHtml unchanged.
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = html;
  }

  @Override
  public final void onLoaded(TrackData trackData) {
    Audio612490.access$3300(this.owner, this.item, trackData);
  }
}
