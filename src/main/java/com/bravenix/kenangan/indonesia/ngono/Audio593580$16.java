/*
 * Receives the result of a metadata load for one AudioItem. Success passes the result to
 * showTrackInfo, and certain error codes keep the response text on the activity.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class Audio593580$16 implements MetadataTask.LoadCallback
{
  final Audio593580 audio;
  final AudioItem item;

  Audio593580$16(Audio593580 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String response, int code)
  {
    // Only codes -3 and -1 store the response. Other error codes are ignored.
    if ((code == -3) || (code == -1))
      this.audio.lastHtml = response;
  }
}
