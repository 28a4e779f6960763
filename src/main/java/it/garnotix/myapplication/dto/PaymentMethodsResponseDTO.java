package it.garnotix.myapplication.dto;

/**
 * Payment methods the merchant enabled, with the wallet's maximum charge.
 */
public class PaymentMethodsResponseDTO {

    /**
     * null when absent. maxCharge is a primitive int and reads 0 in that case.
     */
    private String[] paymentMethods;

    private int maxCharge;

    public String[] getPaymentMethods() {
        return paymentMethods;
    }

    public int getMaxCharge() {
        return maxCharge;
    }
}
