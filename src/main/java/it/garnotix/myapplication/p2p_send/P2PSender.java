package it.garnotix.myapplication.p2p_send;

import it.garnotix.myapplication.dto.P2PDTO;

/**
 * Callbacks from P2PSendTask to the activity that started it; exactly one runs per result.
 */
public interface P2PSender {
    void taskFailedWithException(Exception e);
    void connectionFailedWithHttpStatusCode(int httpStatusCode);
    void taskFailedWithError(P2PDTO errorDTO);
    void P2PSendTaskCompletedWithResult(P2PDTO p2PDTO);
}
