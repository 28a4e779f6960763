package it.garnotix.myapplication.network;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Holds its context weakly, so a running task does not keep a finished activity alive.
 */
public abstract class AsyncTaskWithContextAndMultipleResponseTypes<Results> extends AsyncTask<
        HttpAsyncTaskParametersBuilderWithMultipleResponseTypes, Void,
        NetworkTaskResultsWithMultipleResponseTypes<Results>> {

    private final WeakReference<Context> contextWeakReference;

    public AsyncTaskWithContextAndMultipleResponseTypes(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    /**
     * get() on this reference may return null once the context is collected, so callers must check
     * it.
     */
    public WeakReference<Context> getContextWeakReference() {
        return contextWeakReference;
    }
}
