package it.garnotix.myapplication.util;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import it.garnotix.myapplication.network.HttpAsyncTaskParametersBuilder;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Holds its context weakly, so a running task does not keep a finished activity alive.
 */
public abstract class AsyncTaskWithContext<Results> extends AsyncTask<
        HttpAsyncTaskParametersBuilder, Void, NetworkTaskResult<Results>> {

    private final WeakReference<Context> contextWeakReference;

    public AsyncTaskWithContext(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    /**
     * get() returns null once the context has been collected, so callers must check it before each
     * use.
     */
    public WeakReference<Context> getContextWeakReference() {
        return contextWeakReference;
    }
}
