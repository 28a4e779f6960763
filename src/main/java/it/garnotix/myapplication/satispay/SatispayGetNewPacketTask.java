/*
 * Runs the new-packet request and reports to a responder that is held weakly and apart from the
 * context passed to the base task. The responder hears of the start before the request. Afterwards
 * it hears one of three things: the packet string, an HTTP status code or an exception. The
 * parameters and attempt count given to the constructor come back unchanged with the packet on
 * success.
 */
package it.garnotix.myapplication.satispay;

import android.content.Context;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

import java.lang.ref.WeakReference;

/**
 * Fetches the new packet for a paid charge and hands it back, with its parameters and attempt
 * count, to a separately supplied responder.
 */
public class SatispayGetNewPacketTask extends BaseHttpAsyncTask<String> {
    /**
     * Weak, so the task does not keep the responder alive. If the responder has been collected,
     * the start and result calls are both skipped.
     */
    private final WeakReference<SatispayGetNewPacketTaskResponder> observerWeakReference;
    private final SatispayGetNewPacketTaskParameters parameters;
    /**
     * Stored as given and never changed here. It is only reported back together with a successful
     * packet.
     */
    private final int attemptsMade;

    public SatispayGetNewPacketTask(Context context, SatispayGetNewPacketTaskParameters parameters, SatispayGetNewPacketTaskResponder responderCallback, int attemptsMade) {
        super(context);
        this.attemptsMade = attemptsMade;
        this.parameters = parameters;
        observerWeakReference = new WeakReference<>(responderCallback);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        SatispayGetNewPacketTaskResponder listener;
        if ((listener = observerWeakReference.get()) != null) {
            listener.satispayGetNewPacketStarted();
        }
    }

    @Override
    public void onPostExecute(NetworkTaskResult<String> result) {
        SatispayGetNewPacketTaskResponder listener;

        // The responder is read once. Only the first non-null of result, status code and exception
        // is reported.
        if ((listener = observerWeakReference.get()) != null) {
            if (result.getResults() != null) {
                listener.satispayGetNewPacketExecuted(result.getResults(), parameters, attemptsMade);
            } else if (result.getHttpStatusCode() != null) {
                listener.satispayGetNewPacketStatusCode(result.getHttpStatusCode());
            } else if (result.getException() != null) {
                listener.satispayGetNewPacketException(result.getException());
            }
        }

        // Runs after the responder has been notified, so the base class's own post-execute work
        // comes last here.
        super.onPostExecute(result);
    }
}
