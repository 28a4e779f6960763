package it.garnotix.myapplication.nfc;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;

/**
 * Dialogs for an NFC machine when the phone cannot read its tag.
 */
public class NfcUI {

    /**
     * NFC is off: OK opens the system NFC settings.
     */
    public static void requestNfcEnabling(ActivityWithDialogs activity) {
        // Only OK gets a listener; Cancel gets null.
        activity.showAlertDialog(activity.getString(R.string.nfc_disabled),
                activity.getString(android.R.string.ok),
                activity.getString(android.R.string.cancel),
                (dialog, which) -> activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS)),
                null);
    }

    /**
     * The caller's listener decides what happens after OK.
     */
    public static void notifyNfcIsNotPresent(ActivityWithDialogs activity, DialogInterface.OnClickListener onClickListener) {
        activity.showAlertDialog(activity.getString(R.string.nfc_not_present),
                activity.getString(android.R.string.ok), onClickListener);
    }
}
