/*
 * Base for the per-action argument objects, holding only the action that decides which tasks are
 * queued.
 */
package it.garnotix.myapplication.transactions;

public abstract class SendTransactionsTaskFields {

    private final SendTransactionsTaskAction action;

    SendTransactionsTaskFields(SendTransactionsTaskAction action) {
        this.action = action;
    }

    public SendTransactionsTaskAction getAction() {
        return action;
    }
}
