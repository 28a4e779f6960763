/*
 * Completes the policy-mask activation started from QrCodeActivity: a parsed result goes straight
 * to the activity, while each failure becomes a broadcast whose action says what went wrong.
 */
package it.garnotix.myapplication.qrcode;

import android.content.Intent;

import it.garnotix.myapplication.dto.ActivatePolicyMaskResponseDTO;
import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class ActivatePolicyMaskTask extends BaseHttpAsyncTask<ActivatePolicyMaskResponseDTO> {

	/**
	 * Takes a QrCodeActivity, which is what lets onPostExecute cast the weakly held context to it.
	 */
	ActivatePolicyMaskTask(QrCodeActivity qrCodeActivity) {
		super(qrCodeActivity);
	}

	@Override
	protected void onPostExecute(NetworkTaskResult<ActivatePolicyMaskResponseDTO> result) {
		// The activity is held through a weak reference, so if it was already destroyed, nothing
		// is reported.
		QrCodeActivity qrCodeActivity = (QrCodeActivity) getContextWeakReference().get();

		if (qrCodeActivity != null) {
			if (result.getResults() != null) {
				qrCodeActivity.activatePolicyMaskTaskSucceeded(result.getResults());
			} else {
				// Failures reach the activity's receiver with the same actions as the recharge
				// task's.
				Intent broadcastReceiver;
				if (result.getException() != null) {
					broadcastReceiver = new Intent("QR_CODE_TASK_STATUS_UNEXPECTED");
				} else {
					// Reached only when there are no results and no exception, so a status code
					// must be present for the unboxing here. Example: 401 shares an action with
					// 400, while 403 falls to UNEXPECTED.
					switch (result.getHttpStatusCode()) {
						case 400:
						case 401:
							broadcastReceiver = new Intent("QR_CODE_TASK_STATUS_400_401");
							break;
						case 409:
							broadcastReceiver = new Intent("QR_CODE_TASK_STATUS_409");
							break;
						case 500:
							broadcastReceiver = new Intent("QR_CODE_TASK_STATUS_500");
							break;
						default:
							broadcastReceiver = new Intent("QR_CODE_TASK_STATUS_UNEXPECTED");
					}
					// Only status-driven intents carry status_code; the exception case sends
					// UNEXPECTED without it.
					broadcastReceiver.putExtra("status_code", result.getHttpStatusCode());
				}
				qrCodeActivity.sendBroadcast(broadcastReceiver);
			}
		}

		super.onPostExecute(result);
	}
}
