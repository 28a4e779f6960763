package it.garnotix.myapplication.transactions;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import it.garnotix.myapplication.R;

/**
 * Keeps the one progress dialog shown while a send-transactions queue (or another long task of
 * the same screen) runs. A new show replaces the dialog still showing, so repeated starts never
 * stack dialogs.
 */
public class MultipleProgressDialogManager {

    private Dialog progressDialog = null;

    /**
     * The action is null for tasks that are not a send-transactions queue.
     */
    public void showProgressDialog(Context context, SendTransactionsTaskAction action) {
        // The old dialog is dismissed before its reference is replaced; otherwise it would stay on
        // screen with nothing left to close it.
        dismissSendTransactionsProgressDialog();

        progressDialog = new Dialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.primary_color_progress_dialog);
        // Not cancelable: only a dismiss call closes it, so back cannot hide a running task.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissSendTransactionsProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Called from onDestroy, so the dialog does not leak the destroyed activity's window.
     */
    public void destroyTransactionsProgressDialog() {
        dismissSendTransactionsProgressDialog();
        progressDialog = null;
    }
}
