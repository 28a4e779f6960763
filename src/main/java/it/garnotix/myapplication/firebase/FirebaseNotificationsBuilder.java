package it.garnotix.myapplication.firebase;

import android.os.Bundle;

import it.garnotix.self_db.model.FirebaseNotification;

/**
 * Builds a FirebaseNotification from the string values of a push message (its data, or the
 * extras of a tapped tray notification). A missing or non-numeric number makes the setter throw.
 * Keys: type, title, message, timestamp, and where the type needs them amount, accountId,
 * rechargeId, merchantName, merchantId.
 */
public class FirebaseNotificationsBuilder {

    private String title;
    private String merchantMessage;
    /**
     * Fields that no setter fills stay 0 or null in build(); for example, an info notification has
     * amount, walletId, rechargeId and merchantId 0.
     */
    private int type;
    private long amount;
    private String merchantName;
    private long walletId;
    private String timestamp;
    private long rechargeId;
    private long merchantId;

    /**
     * Types 4, 5 and 6: a free-drinks promotion on one wallet.
     */
    public FirebaseNotificationsBuilder setDefaultPromotionNotificationFrom(Bundle bundle, int notificationType) {
        setCommonFields(bundle, notificationType);
        walletId = Long.parseLong(bundle.getString("accountId"));
        merchantName = bundle.getString("merchantName");
        return this;
    }

    /**
     * Types 1 and 2: a credit or refund from the operator, redeemed at the next sync.
     */
    public FirebaseNotificationsBuilder setDefaultBonusNotificationFrom(Bundle bundle) {
        // Parses type from the bundle again, so 1 or 2 is kept as sent and a bad value throws here
        // too.
        setCommonFields(bundle, Integer.parseInt(bundle.getString("type")));
        amount = Long.parseLong(bundle.getString("amount"));
        walletId = Long.parseLong(bundle.getString("accountId"));
        rechargeId = Long.parseLong(bundle.getString("rechargeId"));
        merchantName = bundle.getString("merchantName");
        return this;
    }

    /**
     * Type 10: a message for every wallet.
     */
    public FirebaseNotificationsBuilder setDefaultInfoNotificationFrom(Bundle bundle) {
        setCommonFields(bundle, 10);
        merchantName = bundle.getString("merchantName");
        return this;
    }

    /**
     * Type 3: credit sent by another user, redeemed from the notification list.
     */
    public FirebaseNotificationsBuilder setDefaultP2PNotificationFrom(Bundle bundle) {
        setCommonFields(bundle, 3);
        amount = Long.parseLong(bundle.getString("amount"));
        walletId = Long.parseLong(bundle.getString("accountId"));
        rechargeId = Long.parseLong(bundle.getString("rechargeId"));
        merchantId = Long.parseLong(bundle.getString("merchantId"));
        merchantName = bundle.getString("merchantName");
        return this;
    }

    /**
     * The notification is new: not read and not used.
     */
    public FirebaseNotification build() {
        // Fields are never reset, so a reused builder keeps any values a later setter does not
        // overwrite.
        return new FirebaseNotification(title, merchantMessage, type, amount, 0, 0, merchantName,
                walletId, timestamp, rechargeId, merchantId);
    }

    private void setCommonFields(Bundle bundle, int notificationType) {
        type = notificationType;
        // Bundle.getString with a default returns "" when the key is missing or null; message and
        // timestamp may be null.
        title = bundle.getString("title", "");
        merchantMessage = bundle.getString("message");
        // Kept as the raw string, not parsed.
        timestamp = bundle.getString("timestamp");
    }
}
