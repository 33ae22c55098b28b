package com.bravenix.kenangan.indonesia.ngono;

/**
 * Sets the numerous fields to display track info before displaying it as a dialog.
 */
final class EmptyTrackInfoRunnable
implements Runnable {

	final Audio593827 owner;
	final AudioItem item;

	EmptyTrackInfoRunnable(Audio593827 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopPreparingTrackInfo();
		owner.hideTooltips();
		// Same fields as the track-info callback, but with all metadata blank. The fields must be
		// filled before showDialog(2) runs.
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.attachAlbumCover();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
