/*
 * Posts a request for a new packet tied to a SatispayKoTransaction and reports the outcome to a
 * responder passed in separately. That responder is held weakly, so the task does not keep it
 * alive. The transaction and attempt count are not used by the request itself; they are carried
 * through and handed back with the packet on success.
 */
package it.garnotix.myapplication.satispay;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;
import it.garnotix.self_db.model.SatispayKoTransaction;

import java.lang.ref.WeakReference;

public class SatispayGetNewPacketForKoTask extends BaseHttpAsyncTask<String> {
    private final WeakReference<SatispayGetNewPacketForKoTaskResponder> observerWeakReference;
    private final SatispayKoTransaction koTransaction;
    private final int attemptsMade;

    public SatispayGetNewPacketForKoTask(Context context, SatispayKoTransaction koTransaction, SatispayGetNewPacketForKoTaskResponder responderCallback, int attemptsMade) {
        super(context);
        this.attemptsMade = attemptsMade;
        this.koTransaction = koTransaction;
        observerWeakReference = new WeakReference<>(responderCallback);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The start signal checks the context, not observerWeakReference, so a responder that is
        // not also the context never receives satispayGetNewPacketStarted.
        if (getContextWeakReference().get() instanceof SatispayGetNewPacketForKoTaskResponder) {
            ((SatispayGetNewPacketForKoTaskResponder) getContextWeakReference().get()).satispayGetNewPacketStarted();
        }
    }

    @Override
    public void onPostExecute(NetworkTaskResult<String> result) {
        SatispayGetNewPacketForKoTaskResponder listener;

        // Callbacks run before super.onPostExecute, with the body first, then the status code,
        // then the exception. If the responder has been collected, nothing is reported.
        if ((listener = observerWeakReference.get()) != null) {
            if (result.getResults() != null) {
                listener.satispayGetNewPacketForKoExecuted(result.getResults(), koTransaction, attemptsMade);
            } else if (result.getHttpStatusCode() != null) {
                listener.satispayGetNewPacketForKoStatusCode(result.getHttpStatusCode());
            } else if (result.getException() != null) {
                listener.satispayGetNewPacketForKoException(result.getException());
            }
        }

        super.onPostExecute(result);
    }
}
