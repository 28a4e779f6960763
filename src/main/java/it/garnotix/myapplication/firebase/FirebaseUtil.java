/*
 * Gives screens one filter for registering a FirebaseBroadcastReceiver.
 */
package it.garnotix.myapplication.firebase;

import android.content.IntentFilter;

public class FirebaseUtil {

    /**
     * The actions sent by FirebaseMessagesService once a push message is stored.
     */
    public static IntentFilter getFirebaseIntentFilter() {
        // The five action strings must match those FirebaseMessagesService broadcasts; a receiver
        // registered without an action never hears it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("INFO_NOTIFICATION_RECEIVED");
        intentFilter.addAction("P2P_NOTIFICATION_RECEIVED");
        intentFilter.addAction("PROMOTION_NOTIFICATION_RECEIVED");
        intentFilter.addAction("FRONT_END_BONUS_NOTIFICATION_RECEIVED");
        intentFilter.addAction("UNKNOWN_NOTIFICATION_RECEIVED");
        return intentFilter;
    }
}
