package it.garnotix.myapplication.dto;

/**
 * Wallet state sent back by the server after an operation; the account number is the wallet id.
 */
public class WalletInfo {

    /**
     * All fields are primitive ints and read 0 when the response omits them.
     */
    private int accountNumber;

    private int balance;

    private int merchantId;

    private int locationCode;

    public int getAccountNumber() {
        return accountNumber;
    }

    public int getBalance() {
        return balance;
    }

    public int getMerchantId() {
        return merchantId;
    }

    public int getLocationCode() {
        return locationCode;
    }
}
