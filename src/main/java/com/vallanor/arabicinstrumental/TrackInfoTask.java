package com.vallanor.arabicinstrumental;

import android.os.AsyncTask;

// Base of the track info lookups the activity keeps in infoTask
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
