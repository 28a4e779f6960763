/*
 * Holds one push notification for the local notification list, either as read back from storage
 * through the thirteen-argument constructor or as newly received through the shorter one, which
 * delegates to it. The shorter constructor builds the dated message with
 * Util.composeDatedTitleWithMessage, so its timestamp must parse as a long or construction throws
 * NumberFormatException. Title, type, amount, merchant name, wallet, timestamp and recharge id are
 * fixed once built. The message texts, the read and used flags and the merchant id can change
 * afterwards through their setters.
 */
package it.garnotix.self_db.model;

import it.garnotix.self_db.util.Util;

/**
 * A push notification as stored in the Notification table. The timestamp is the epoch
 * milliseconds as text; read and used are 0 or 1.
 */
public class FirebaseNotification {
    private final String title;
    private String merchantMessage;
    private String datedMessage;
    private final int type;
    /**
     * Boxed, like walletId, rechargeId and merchantId, so it can hold null; unboxing a null here
     * into a long would throw NullPointerException.
     */
    private final Long amount;
    private int read;
    private int used;
    private final String merchantName;
    private final Long walletId;
    private final String timestamp;
    private final Long rechargeId;
    private Long merchantId;

    /**
     * A row read back from the table; the primary key is not kept.
     */
    public FirebaseNotification(int primaryKey, String title, String merchantMessage, String datedMessage,
                                int type, Long amount, int read, int used, String merchantName,
                                Long walletId, String timestamp, Long rechargeId, Long merchantId) {
        this.title = title;
        this.merchantMessage = merchantMessage;
        this.datedMessage = datedMessage;
        this.type = type;
        this.amount = amount;
        this.read = read;
        this.used = used;
        this.merchantName = merchantName;
        this.walletId = walletId;
        this.timestamp = timestamp;
        this.rechargeId = rechargeId;
        this.merchantId = merchantId;
    }

    /**
     * A new notification; its dated message is composed from the timestamp, title and message.
     */
    public FirebaseNotification(String title, String merchantMessage, int type, Long amount, int read, int used,
                                String merchantName, Long walletId, String timestamp, Long rechargeId,
                                Long merchantId) {
        // Passes 0 as the key, which the delegated constructor drops. With title "Hi" and message
        // "Ok", the dated message is the formatted date, then ": Hi", a line break and "Ok".
        this(0, title, merchantMessage, Util.composeDatedTitleWithMessage(timestamp, title, merchantMessage),
                type, amount, read, used, merchantName, walletId, timestamp, rechargeId, merchantId);
    }

    public String getTitle() {
        return title;
    }

    public String getMerchantMessage() {
        return merchantMessage;
    }

    public void setMerchantMessage(String merchantMessage) {
        // Only the message changes: the dated message built from the earlier text stays as it was
        // until setDatedMessage is called.
        this.merchantMessage = merchantMessage;
    }

    public String getDatedMessage() {
        return datedMessage;
    }

    public void setDatedMessage(String datedMessage) {
        this.datedMessage = datedMessage;
    }

    public int getType() {
        return type;
    }

    public Long getAmount() {
        return amount;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public Long getWalletId() {
        return walletId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public Long getRechargeId() {
        return rechargeId;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(Long merchantId) {
        this.merchantId = merchantId;
    }
}
