/*
 * Read-only holder of a wallet's loyalty card settings and points as returned by the server; every
 * field is a primitive int, so any value the response omits reads as 0.
 */
package it.garnotix.myapplication.dto;

/**
 * Loyalty card rules and points of a wallet; status 1 means the card is active.
 */
public class LoyaltyPointsResponseDTO {

    /**
     * Compare with 1 to test whether the card is active; any other value, including an absent 0,
     * means it is not.
     */
    private int status;

    private int collectionType;

    private int rechargeRule;

    private int collectionRule;

    private int currencyUnit;

    private int points;

    private int threshold;

    private int reward;

    private int walletPoints;

    public int getStatus() {
        return status;
    }

    public int getCollectionType() {
        return collectionType;
    }

    public int getRechargeRule() {
        return rechargeRule;
    }

    public int getCollectionRule() {
        return collectionRule;
    }

    public int getCurrencyUnit() {
        return currencyUnit;
    }

    public int getPoints() {
        return points;
    }

    public int getThreshold() {
        return threshold;
    }

    public int getReward() {
        return reward;
    }

    public int getWalletPoints() {
        return walletPoints;
    }
}
