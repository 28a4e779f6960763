/*
 * Callbacks for the new-packet request; only satispayGetNewPacketStarted arrives through the
 * context, while the other three arrive through the responder passed to the task.
 */
package it.garnotix.myapplication.satispay;

import it.garnotix.self_db.model.SatispayKoTransaction;

public interface SatispayGetNewPacketForKoTaskResponder {
    void satispayGetNewPacketForKoExecuted(String packet, SatispayKoTransaction transaction, int attemptsMade);
    void satispayGetNewPacketForKoStatusCode(int statusCode);
    void satispayGetNewPacketForKoException(Exception exception);
    void satispayGetNewPacketStarted();
}
