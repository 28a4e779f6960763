/*
 * Delivers the user-and-wallets response, or the failure, to the context through
 * UserInfoWithWalletCallback.
 */
package it.garnotix.myapplication.login;

import android.content.Context;

import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

/**
 * Results are delivered only if the context is still alive and implements
 * UserInfoWithWalletCallback.
 */
public class UserInfoWithWalletTask extends BaseHttpAsyncTask<UserInfoWithWalletResponseDTO> {

    UserInfoWithWalletTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<UserInfoWithWalletResponseDTO> networkTaskResult) {
        // The superclass hook runs first, before the context is checked.
        super.onPostExecute(networkTaskResult);
        // A cleared weak reference makes get() return null, which fails instanceof, so a destroyed
        // context receives nothing.
        if (!(getContextWeakReference().get() instanceof UserInfoWithWalletCallback)) return;
        UserInfoWithWalletCallback callback = (UserInfoWithWalletCallback) getContextWeakReference().get();
        // Checked in the order body, HTTP status, exception; if none is set, no callback runs.
        if (networkTaskResult.getResults() != null) {
            callback.userInfoSucceeded(networkTaskResult.getResults());
        } else if (networkTaskResult.getHttpStatusCode() != null) {
            callback.userInfoFailedWithHttpStatusCode(networkTaskResult.getHttpStatusCode());
        } else if (networkTaskResult.getException() != null) {
            callback.userInfoFailedWithException(networkTaskResult.getException());
        }
    }
}
