/*
 * Shows a cancellable message dialog while an NFC tag is awaited and reports a user closure to the
 * host activity. onAttach keeps the host as a weakly held listener. The Cancel button and a back
 * press or outside touch both go through notifyDismiss, which calls the listener only while it is
 * still reachable.
 */
package it.garnotix.myapplication.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import it.garnotix.myapplication.R;

import java.lang.ref.WeakReference;

/**
 * Dialog shown while the app waits for the NFC tag of the chosen machine. The listener hears only
 * when the user closes it; a dismiss from code is not reported.
 */
public class NfcScanFragment extends DialogFragment {

    private static final String LOG_TAG = "NfcScanFragment";
    /**
     * Starts as an empty reference so notifyDismiss does nothing when the host does not implement
     * the listener; being weak, it does not keep a destroyed activity alive.
     */
    private WeakReference<NfcScanFragmentListener> listenerWeakReference = new WeakReference<>(null);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NfcScanFragmentListener) {
            listenerWeakReference = new WeakReference<>((NfcScanFragmentListener) context);
        } else {
            Log.e(LOG_TAG, "Errore: context non implementa NfcScanFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.nfc_scan_message)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> notifyDismiss())
                .create();
    }

    /**
     * Runs for a back press or an outside touch; the negative button does not pass through here,
     * which is why its click handler calls notifyDismiss itself.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyDismiss();
    }

    private void notifyDismiss() {
        NfcScanFragmentListener listener = listenerWeakReference.get();
        if (listener != null) listener.onNfcFragmentDismiss();
    }

    public interface NfcScanFragmentListener {
        void onNfcFragmentDismiss();
    }
}
