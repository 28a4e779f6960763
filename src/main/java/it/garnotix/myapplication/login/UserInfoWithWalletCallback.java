package it.garnotix.myapplication.login;

import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;

/**
 * Callbacks for the outcome of UserInfoWithWalletTask; exactly one of them runs at most.
 */
public interface UserInfoWithWalletCallback {
    void userInfoSucceeded(UserInfoWithWalletResponseDTO userInfoWithWallet);
    /**
     * Called when the request ended with an HTTP status and no body.
     */
    void userInfoFailedWithHttpStatusCode(int statusCode);
    /**
     * Called when the request threw before any status was received.
     */
    void userInfoFailedWithException(Exception ex);
}
