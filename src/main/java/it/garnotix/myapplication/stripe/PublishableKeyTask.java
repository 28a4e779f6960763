/*
 * Runs the publishable-key request and hands the PublishableKeyResponseDTO to the starting
 * context, but only if that context implements PublishableKeyTaskCallback. The checks follow the
 * same order as the other tasks: result, then HTTP status code, then exception. The success
 * callback may throw checked security and I/O exceptions. Those are caught here and only their
 * stack trace is printed, so no failure callback follows them.
 */
package it.garnotix.myapplication.stripe;

import android.content.Context;

import it.garnotix.myapplication.dto.PublishableKeyResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class PublishableKeyTask extends BaseHttpAsyncTask<PublishableKeyResponseDTO> {
  /**
   * Package-private, so only classes in this package can create the task.
   */
  PublishableKeyTask(Context context) {
    super(context);
  }

  @Override
  protected void onPostExecute(NetworkTaskResult<PublishableKeyResponseDTO> publishableKeyResponseDTONetworkTaskResult) {
    super.onPostExecute(publishableKeyResponseDTONetworkTaskResult);
    Context context = getContextWeakReference().get();
    if (!(context instanceof PublishableKeyTaskCallback)) {
      return;
    }
    if (publishableKeyResponseDTONetworkTaskResult.getResults() != null) {
      try {
        ((PublishableKeyTaskCallback) context).publishableKeyTaskSuccess(publishableKeyResponseDTONetworkTaskResult.getResults());
      } catch (NoSuchAlgorithmException | KeyManagementException | IOException e) {
        e.printStackTrace();
      }
    } else if (publishableKeyResponseDTONetworkTaskResult.getHttpStatusCode() != null) {
      ((PublishableKeyTaskCallback) context).publishableKeyTaskFailedWithHttpStatusCode(publishableKeyResponseDTONetworkTaskResult.getHttpStatusCode());
    } else if (publishableKeyResponseDTONetworkTaskResult.getException() != null) {
      ((PublishableKeyTaskCallback) context).publishableKeyTaskFailedWithException(publishableKeyResponseDTONetworkTaskResult.getException());
    }
  }
}
