/*
 * Hands metadata load results for one AudioItem to its Audio593772 through access$3300.
 */
package com.bravenix.kenangan.indonesia.ngono;

final class MetadataLoadCallback implements MetadataTask.LoadCallback {
	final AudioItem item;
	final Audio593772 outer;

	MetadataLoadCallback(Audio593772 _outer, AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audio593772.access$3300(outer, item, result);
	}

	@Override
	public final void onError(String exceptionType, int exceptionErrorCode) {
		// Only codes -3 and -1 store the exception type; any other code leaves errorType
		// unchanged.
		switch (exceptionErrorCode) {
			case -3: // fall through
			case -1:
				outer.errorType = exceptionType;
				break;
		}
	}
}
