package it.garnotix.myapplication.dto;

import java.util.List;

/**
 * Rewards earned with the loyalty card.
 */
public class LoyaltyRechargesListResponseDTO {

    /**
     * null when the response carries no list; an empty list means no rewards.
     */
    private List<LoyaltyRecharge> loyaltyRechargeList;

    public List<LoyaltyRecharge> getLoyaltyRechargeList() {
        return loyaltyRechargeList;
    }

    /**
     * date is a timestamp in milliseconds.
     */
    public static class LoyaltyRecharge {
        /**
         * long, because millisecond timestamps exceed the int range.
         */
        private long date;
        private int amount;

        public long getDate() {
            return date;
        }

        public int getAmount() {
            return amount;
        }
    }
}
