package it.garnotix.myapplication.transactions;

/**
 * Sync started on a machine connection to deactivate a percent promotion.
 */
public class PercentDiscountDeactivationOnBleConnectionFields extends SendTransactionsTaskFields {

    /**
     * Carries only the action; it sets no fields of its own.
     */
    public PercentDiscountDeactivationOnBleConnectionFields() {
        super(SendTransactionsTaskAction.PERCENT_PROMOTION_DEACTIVATION_ON_BLE_CONNECTION);
    }
}
