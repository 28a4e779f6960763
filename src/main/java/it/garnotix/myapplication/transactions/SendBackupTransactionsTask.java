/*
 * Runs an HTTP request and reports the outcome of a backup transaction send to an observer. The
 * observer is held only weakly, so a collected observer gets no callback.
 */
package it.garnotix.myapplication.transactions;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

import java.lang.ref.WeakReference;

public class SendBackupTransactionsTask extends BaseHttpAsyncTask<String> {
    private final WeakReference<SendTransactionsObserver> observerWeakReference;

    SendBackupTransactionsTask(Context context, SendTransactionsObserver observer) {
        super(context);
        observerWeakReference = new WeakReference<>(observer);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> result) {
        super.onPostExecute(result);
        if (observerWeakReference.get() != null) {
            // Results take precedence; otherwise an HTTP status code is reported, and failing that
            // the exception.
            if (result.getResults() != null) {
                observerWeakReference.get().sendBackupTransactionsTaskSuccessful(result.getResults());
            }
            else if ((result.getHttpStatusCode() != null)) {
                observerWeakReference.get().sendBackupTransactionsTaskFailedWithHttpStatusCode(result.getHttpStatusCode());
            }
            else {
                observerWeakReference.get().sendBackupTransactionsTaskFailedWithException(result.getException());
            }
        }
    }
}
