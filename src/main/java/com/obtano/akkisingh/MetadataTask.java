package com.obtano.akkisingh;

import android.os.AsyncTask;

/**
 * A background fetch of what the track-info dialog shows about a track. A screen keeps the one
 * under way so that it can cancel it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
