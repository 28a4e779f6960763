/*
 * Turns the local broadcasts sent after a push message is stored into on-screen feedback.
 * onReceive maps each action string to a protected hook; the four known-type hooks show the
 * intent's message extra in a custom toast, while the unknown hook only logs a warning. The action
 * strings must match those FirebaseMessagesService sends and FirebaseUtil's filter lists, and
 * subclasses override single hooks to change behaviour per type.
 */
package it.garnotix.myapplication.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.garnotix.myapplication.util.ToastManager;

/**
 * Shows the message of a stored push notification in a toast over the screen that registered the
 * receiver. Subclasses choose which actions to handle and may add to each.
 */
public class FirebaseBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "FirebaseBR";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with no action are ignored, because switching on a null string would throw.
        if (intent.getAction() == null) return;
        // Actions outside the five listed fall through and nothing happens.
        switch (intent.getAction()) {
            case "INFO_NOTIFICATION_RECEIVED":
                infoNotificationReceived(context, intent);
                break;
            case "P2P_NOTIFICATION_RECEIVED":
                p2pNotificationReceived(context, intent);
                break;
            case "PROMOTION_NOTIFICATION_RECEIVED":
                promotionNotificationReceived(context, intent);
                break;
            case "FRONT_END_BONUS_NOTIFICATION_RECEIVED":
                bonusNotificationReceived(context, intent);
                break;
            case "UNKNOWN_NOTIFICATION_RECEIVED":
                unknownNotificationReceived(context);
                break;
        }
    }

    protected void infoNotificationReceived(Context context, Intent intent) {
        showMessage(context, intent);
    }

    protected void p2pNotificationReceived(Context context, Intent intent) {
        showMessage(context, intent);
    }

    protected void promotionNotificationReceived(Context context, Intent intent) {
        showMessage(context, intent);
    }

    protected void bonusNotificationReceived(Context context, Intent intent) {
        showMessage(context, intent);
    }

    /**
     * Unknown notifications carry no stored message, so nothing is shown.
     */
    protected void unknownNotificationReceived(Context context) {
        Log.w(LOG_TAG, "Ricevuta notifica di tipo sconosciuto");
    }

    private void showMessage(Context context, Intent intent) {
        ToastManager.showCustomToast(intent.getStringExtra("message"), context);
    }
}
