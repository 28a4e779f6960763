package it.garnotix.myapplication.send_msg_to_operator;

/**
 * A screen that sends messages to the operator: it is handed the wallet chosen for the message
 * and told the outcome by SendMsgToOperatorTask.
 */
public interface MsgToOperatorSender {
    void sendMsgForWallet(int walletId);
    void taskFailedWithException(Exception e);
    void connectionFailedWithHttpStatusCode(int httpStatusCode);
    /**
     * Called whenever no exception or status code was reported, body or not.
     */
    void msgToTheOperatorTaskCompleted();
}
