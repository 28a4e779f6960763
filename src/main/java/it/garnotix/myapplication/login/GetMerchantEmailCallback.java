package it.garnotix.myapplication.login;

/**
 * Callbacks for GetMerchantEmailTask: the address to write to for account recovery, or failure.
 */
public interface GetMerchantEmailCallback {
    void merchantEmailRetrieved(String merchantEmail);
    void merchantEmailTaskFailed();
}
