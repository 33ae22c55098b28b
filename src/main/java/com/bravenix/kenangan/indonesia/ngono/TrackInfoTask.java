package com.bravenix.kenangan.indonesia.ngono;

import android.os.AsyncTask;

/**
 * A lookup of a track's info in the background; the screens hold the running one to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
