/*
 * Callbacks RechargeSizesTask invokes on the context that started it, at most one per finished
 * request.
 */
package it.garnotix.myapplication.braintree;

import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;

public interface RechargeSizesTaskResponder {
    void rechargeSizesTaskSucceeded(RechargeSizesResponseDTO rechargeSizesResponse);
    void rechargeSizesTaskStatusCode(int errorCode);
    void rechargeSizesTaskException(Exception e);
}
