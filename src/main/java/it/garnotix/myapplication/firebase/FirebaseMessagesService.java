/*
 * Copies the message data into a Bundle, then uses the numeric type field to pick a builder method
 * and a storage call, and finally broadcasts an action so the current screen can react. Types 1–2
 * and 4–6 also get their merchant id looked up from the locally stored wallet before they are
 * stored. The broadcast goes out whether or not parsing succeeds, and only to this app's package.
 */
package it.garnotix.myapplication.firebase;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.Wallet;

import java.util.Map;

/**
 * Receives push data messages while the app runs: stores each one as a FirebaseNotification, the
 * same way LoginActivity stores a tapped tray notification, and broadcasts the action
 * FirebaseBroadcastReceiver handles, with the message text as extra "message".
 */
public class FirebaseMessagesService extends FirebaseMessagingService {

    private static final String LOG_TAG = "FirebaseMessagesService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The builder reads string values from a Bundle, the same type as a tapped tray
        // notification's extras, so the data map is copied into one.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        DBManager dbManager = DBManager.getInstance(this);
        FirebaseNotification firebaseNotification = null;
        String action;
        try {
            // A missing or non-numeric type, or a missing value the type needs, is an unknown
            // notification and nothing is stored.
            int type = Integer.parseInt(bundle.getString("type"));
            // Example: type "3" parses to 3 and takes the P2P branch; "7" is a valid number
            // outside the cases, so it becomes unknown and nothing is stored.
            switch (type) {
                case 1:
                case 2:
                    firebaseNotification = new FirebaseNotificationsBuilder()
                            .setDefaultBonusNotificationFrom(bundle).build();
                    // Runs before the insert so the stored row carries the wallet's merchant; the
                    // bonus builder reads no merchantId key, so the value would otherwise stay 0.
                    setMerchantIdOfStoredWallet(dbManager, firebaseNotification);
                    dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(firebaseNotification);
                    action = "FRONT_END_BONUS_NOTIFICATION_RECEIVED";
                    break;
                case 3:
                    // The P2P payload brings its own merchantId, so no wallet lookup is needed.
                    firebaseNotification = new FirebaseNotificationsBuilder()
                            .setDefaultP2PNotificationFrom(bundle).build();
                    dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(firebaseNotification);
                    action = "P2P_NOTIFICATION_RECEIVED";
                    break;
                case 4:
                case 5:
                case 6:
                    firebaseNotification = new FirebaseNotificationsBuilder()
                            .setDefaultPromotionNotificationFrom(bundle, type).build();
                    setMerchantIdOfStoredWallet(dbManager, firebaseNotification);
                    // Promotion and info types use a different insert call from the bonus and P2P
                    // types.
                    dbManager.insertUnknownInfoOrSocialDrinksNotificationInDb(firebaseNotification);
                    action = "PROMOTION_NOTIFICATION_RECEIVED";
                    break;
                case 10:
                    firebaseNotification = new FirebaseNotificationsBuilder()
                            .setDefaultInfoNotificationFrom(bundle).build();
                    dbManager.insertUnknownInfoOrSocialDrinksNotificationInDb(firebaseNotification);
                    action = "INFO_NOTIFICATION_RECEIVED";
                    break;
                default:
                    action = "UNKNOWN_NOTIFICATION_RECEIVED";
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Errore: notifica non valida " + e.getMessage());
            action = "UNKNOWN_NOTIFICATION_RECEIVED";
        }
        Intent intent = new Intent(action);
        if (firebaseNotification != null) {
            intent.putExtra("message", firebaseNotification.getMerchantMessage());
        }
        // Limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Merchant id 0 is stored when the wallet is not on this device.
     */
    private void setMerchantIdOfStoredWallet(DBManager dbManager, FirebaseNotification firebaseNotification) {
        Wallet wallet = dbManager.findWalletById(firebaseNotification.getWalletId());
        firebaseNotification.setMerchantId(wallet != null ? wallet.getMerchantId() : 0);
    }
}
