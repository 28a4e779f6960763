/*
 * Read-only status, numeric error and list of StripeKoTransaction entries.
 */
package it.garnotix.myapplication.dto;

import it.garnotix.self_db.model.StripeKoTransaction;

import java.util.List;

public class StripeRechargeStatusDTO {

    private List<StripeKoTransaction> transactions;

    private String status;

    private int error;

    /**
     * The getter name differs from the field name transactions.
     */
    public List<StripeKoTransaction> getStripeTransactions() {
        return transactions;
    }

    public String getStatus() {
        return status;
    }

    public int getError() {
        return error;
    }

}
