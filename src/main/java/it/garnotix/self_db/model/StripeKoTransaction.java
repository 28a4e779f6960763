/*
 * Holds one payment entry (account, payment id, amount and last-modified text) as an immutable
 * value. The constructor sets every stored field once, and the getters only read them back.
 */
package it.garnotix.self_db.model;

public class StripeKoTransaction {
    private final Integer accountId;
    private final String paymentId;
    private final Integer amount;
    private final String lastModified;

    /**
     * The fields are boxed Integers filled from int parameters, so they are never null. This means
     * the int getters can unbox them without ever throwing.
     */
    public StripeKoTransaction(int id, int accountId, String paymentId, int amount,
                               String lastModified) {
        this.accountId= accountId;
        this.paymentId = paymentId;
        this.amount = amount;
        this.lastModified = lastModified;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public int getAmount() {
        return amount;
    }

    public String getLastModified() {
        return lastModified;
    }
}
