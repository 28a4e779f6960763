/*
 * Read-only status, numeric error and list of SatispayKoTransaction entries.
 */
package it.garnotix.myapplication.dto;

import it.garnotix.self_db.model.SatispayKoTransaction;

import java.util.List;

public class SatispayRechargeStatusDTO {

    private List<SatispayKoTransaction> transactions;

    private String status;

    private int error;

    /**
     * The getter name differs from the field name transactions.
     */
    public List<SatispayKoTransaction> getSatispayTransactions() {
        return transactions;
    }

    public String getStatus() {
        return status;
    }

    public int getError() {
        return error;
    }

}
