package it.garnotix.myapplication.satispay;

/**
 * POST body for requesting the new balance packet of a charge paid in the Satispay app: the same
 * request as for a KO charge.
 */
public class SatispayGetNewPacketTaskParameters extends SatispayGetNewPacketForKoTaskParameters {

    /**
     * All arguments pass unchanged to the KO request, with the annotated charge id in its second
     * slot.
     */
    public SatispayGetNewPacketTaskParameters(String accessToken, String annotatedChargeId, String mobileUid, long walletId, long amount) {
        super(accessToken, annotatedChargeId, mobileUid, walletId, amount);
    }
}
