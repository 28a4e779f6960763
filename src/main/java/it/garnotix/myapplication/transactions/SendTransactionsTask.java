/*
 * Runs one send-transactions HTTP request and routes its outcome to an observer held only through
 * a weak reference, so an observer that has been collected gets no callback. The fields object
 * given at construction is passed back unchanged with a successful response, letting the observer
 * tell which trigger started this send.
 */
package it.garnotix.myapplication.transactions;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

import java.lang.ref.WeakReference;

/**
 * HTTP task sending one wallet's transactions. Like SendBackupTransactionsTask it holds its
 * observer weakly, and it hands the fields it was started with back with the response.
 */
public class SendTransactionsTask extends BaseHttpAsyncTask<String> {
    private final SendTransactionsTaskFields fields;
    private final WeakReference<SendTransactionsObserver> observerWeakReference;

    SendTransactionsTask(Context context, SendTransactionsTaskFields fields, SendTransactionsObserver observer) {
        super(context);
        this.fields = fields;
        observerWeakReference = new WeakReference<>(observer);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<String> result) {
        super.onPostExecute(result);
        // Checked in order: a non-null body means success, otherwise a status code, otherwise the
        // exception; only one callback runs.
        if (observerWeakReference.get() != null) {
            if (result.getResults() != null) {
                observerWeakReference.get().sendTransactionsTaskSuccessful(result.getResults(), fields);
            }
            else if ((result.getHttpStatusCode() != null)) {
                observerWeakReference.get().sendTransactionsTaskFailedWithHttpStatusCode(result.getHttpStatusCode());
            }
            else {
                observerWeakReference.get().sendTransactionsTaskFailedWithException(result.getException());
            }
        }
    }
}
