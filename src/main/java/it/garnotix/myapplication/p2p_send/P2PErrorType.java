package it.garnotix.myapplication.p2p_send;

/**
 * Outcomes of P2P sends and redemptions; each constant's name is the status string the server
 * returns.
 */
public enum P2PErrorType {
    OK,
    INSUFFICIENT_CREDIT,
    WALLET_NOT_FOUND,
    RECEIVER_NOT_FOUND,
    RECEIVER_HAS_NO_WALLET_WITH_THIS_MERCHANT,
    RECEIVER_WALLET_CANNOT_BE_RECHARGED,
    RECEIVER_CANNOT_RECEIVE_P2P,
    MESSAGE_TEXT_NOT_VALID,
    FIREBASE_NOTIFICATION_SENDING_ERROR,
    USER_DISABLED,
    PENDING_RECHARGE_NOT_FOUND;

    /**
     * Renaming a constant changes the code compared with the server's status string.
     */
    public String getCode() {
        return name();
    }
}
