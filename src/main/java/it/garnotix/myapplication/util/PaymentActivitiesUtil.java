/*
 * Turns the results of recharge-related network tasks into UI actions on an ActivityWithDialogs.
 * preliminaryTaskStatusCode maps a failed HTTP status either to an alert or to a Util call that
 * gets the DBManager. rechargeSizesTasksSucceeded reads a RechargeSizesResponseDTO and either
 * fills the recharge spinner or shows an alert. Every alert built here finishes the activity when
 * its OK button is pressed.
 */
package it.garnotix.myapplication.util;

import android.util.Log;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.RechargeSizesResponseDTO;
import it.garnotix.self_db.DBManager;

public class PaymentActivitiesUtil {
    private static final String LOG_TAG = "PaymentActivitiesUtil";

    /**
     * Each size goes through String.valueOf with order and length kept, so {10, 20} becomes {"10",
     * "20"}.
     */
    private static String[] toStringArray(int[] intArray) {
        String[] stringArray = new String[intArray.length];
        for (int i = 0; i < intArray.length; i++) {
            stringArray[i] = String.valueOf(intArray[i]);
        }
        return stringArray;
    }

    public static void preliminaryTaskStatusCode(ActivityWithDialogs activityWithDialogs, DBManager dbManager, int statusCode) {
        switch (statusCode) {
            case 500:
                activityWithDialogs.showAlertDialog(activityWithDialogs.getString(R.string.internalServerError), activityWithDialogs.getString(android.R.string.ok), (dialogInterface, i) -> activityWithDialogs.finish());
                break;
            case 400:
            // 400 and 401 share one path, handed to Util together with the DBManager.
            case 401:
                // Successivo ad un token non valido
                Util.showAlertFor401DeleteTokenAndExit(activityWithDialogs, dbManager);
                break;
            // Every other code, a 2xx included, lands here: it is logged, and the activity closes
            // once the user confirms.
            default:
                Log.e(LOG_TAG, "Errore: Task eseguito con http status code IMPREVISTO" + statusCode);
                activityWithDialogs.showAlertDialog(activityWithDialogs.getString(R.string.unexpected_error), activityWithDialogs.getString(android.R.string.ok), (dialogInterface, i) -> activityWithDialogs.finish());
        }
    }

    public static void rechargeSizesTasksSucceeded(ActivityWithDialogs activityWithDialogs, String logTag, AppCompatSpinner rechargeSpinner, RechargeSizesResponseDTO rechargeSizesResponseDTO, AdapterView.OnItemSelectedListener onItemSelectedListener) {
        int rechargeSizesActivityError = rechargeSizesResponseDTO.getError();
        int[] rechargeSizeArray = rechargeSizesResponseDTO.getRecharges();
        String status = rechargeSizesResponseDTO.getStatus();
        // status must be non-null because equals is called on it. Only error 0 with "OK" fills the
        // spinner, and only error 105 with "KO" shows an alert; any other pair does nothing.
        if (rechargeSizesActivityError == 0 && status.equals("OK")) {
            Log.d(logTag, "RechargeSizesTask ritorna status OK");
            String[] stringRechargeSizesArray = toStringArray(rechargeSizeArray);
            // The placeholder takes position 0, so the listener sees position k for
            // recharges[k-1]: sizes {10, 20, 50} give "- - -", "10", "20", "50".
            String[] listItems = Util.concatenate(new String[]{"- - -"}, stringRechargeSizesArray);
            ArrayAdapter<String> adp = new ArrayAdapter<>(activityWithDialogs, android.R.layout.simple_spinner_item, listItems);
            adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            rechargeSpinner.setAdapter(adp);
            rechargeSpinner.setClickable(true);
            rechargeSpinner.setOnItemSelectedListener(onItemSelectedListener);
        } else if (rechargeSizesActivityError == 105 && status.equals("KO")) {
            Log.d(logTag, "RechargeSizesTask ritorna status KO ed error 105");
            activityWithDialogs.showAlertDialog(activityWithDialogs.getString(R.string.merchantNotEnabled), activityWithDialogs.getString(android.R.string.ok), (dialogInterface, i) -> activityWithDialogs.finish());
        }
    }
}
