/*
 * Callbacks of SatispayGetNewPacketTask. Started comes before the request, and at most one of the
 * other three comes afterwards.
 */
package it.garnotix.myapplication.satispay;

public interface SatispayGetNewPacketTaskResponder {
    void satispayGetNewPacketExecuted(String packet, SatispayGetNewPacketTaskParameters parameters, int attemptsMade);
    void satispayGetNewPacketStatusCode(int statusCode);
    void satispayGetNewPacketException(Exception exception);
    void satispayGetNewPacketStarted();
}
