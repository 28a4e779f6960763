/*
 * Turns the outcome of the QR recharge HTTP call into one of five broadcast actions, the same ones
 * QrCodeActivity's receiver filters for; that receiver hides the progress dialog and closes the
 * activity whichever action arrives. An exception takes priority over any status code. Any
 * non-null status code is treated as a failure. Only a result with neither an exception nor a
 * status code counts as success.
 */
package it.garnotix.myapplication.qrcode;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.network.BaseHttpAsyncTask;
import it.garnotix.myapplication.network.NetworkTaskResult;

public class QrCodeRechargeTask extends BaseHttpAsyncTask<String> {

	private final long qrCodeAmount;

	QrCodeRechargeTask(AppCompatActivity appCompatActivity, long qrCodeAmount) {
		super(appCompatActivity);
		this.qrCodeAmount = qrCodeAmount;
	}

	@Override
	protected void onPostExecute(NetworkTaskResult<String> result) {
		// The activity is held weakly; if it is already gone, no broadcast is sent, but the
		// superclass step at the end still runs.
		QrCodeActivity qrCodeActivity = (QrCodeActivity) getContextWeakReference().get();

		if (qrCodeActivity != null) {
			Intent broadcastReceiver;
			if (result.getException() != null) {
				broadcastReceiver = new Intent("QR_CODE_TASK_STATUS_UNEXPECTED");
			} else if (result.getHttpStatusCode() != null) {
				switch (result.getHttpStatusCode()) {
					case 400:
					case 401:
						broadcastReceiver = new Intent("QR_CODE_TASK_STATUS_400_401");
						broadcastReceiver.putExtra("status_code", result.getHttpStatusCode());
						break;
					case 409:
						broadcastReceiver = new Intent("QR_CODE_TASK_STATUS_409");
						broadcastReceiver.putExtra("status_code", result.getHttpStatusCode());
						break;
					case 500:
						broadcastReceiver = new Intent("QR_CODE_TASK_STATUS_500");
						broadcastReceiver.putExtra("status_code", result.getHttpStatusCode());
						break;
					default:
						broadcastReceiver = new Intent("QR_CODE_TASK_STATUS_UNEXPECTED");
						broadcastReceiver.putExtra("status_code", result.getHttpStatusCode());
				}
			} else {
				// TASK RIUSCITO
				broadcastReceiver = new Intent("qrCodeOk");
				broadcastReceiver.putExtra("status_code", result.getHttpStatusCode());
				// Stored as a long, so a receiver must read it with getLongExtra.
				broadcastReceiver.putExtra("SELECTED_QR_CODE_AMOUNT", qrCodeAmount);
				broadcastReceiver.putExtra("response_body", result.getResults());
			}

			// NOTIFICHIAMO IL RECEIVER ALL'ACTIVITY DI RIFERIMENTO
			broadcastReceiver.setPackage(qrCodeActivity.getPackageName());
			// The package set just above limits delivery to receivers inside this app.
			qrCodeActivity.sendBroadcast(broadcastReceiver);
		}

		super.onPostExecute(result);
	}
}
