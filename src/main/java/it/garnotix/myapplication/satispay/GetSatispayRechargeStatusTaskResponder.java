/*
 * Callbacks for the recharge status request; at most one runs per finished request, chosen by
 * whether a body, a status code or an exception is present.
 */
package it.garnotix.myapplication.satispay;

import it.garnotix.myapplication.dto.SatispayRechargeStatusDTO;

public interface GetSatispayRechargeStatusTaskResponder {
    void satispayRechargeStatusTaskExecutedSuccessfully(SatispayRechargeStatusDTO satispayRechargeStatusDTO);
    void satispayRechargeStatusTaskFailedWithHttpStatusCode(int statusCode);
    void satispayRechargeStatusTaskFailedWithException(Exception exception);
}
