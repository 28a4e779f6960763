/*
 * Groups three promotion kinds: bonus card recharge, user promotion and birthday. Each one is null
 * when not set.
 */
package it.garnotix.myapplication.dto;

public class PromotionsDTO {

    private BonusCardRecharge bonusCardRecharge;

    private UserPromotion userPromotion;

    private Birthday birthday;

    public BonusCardRecharge getBonusCardRecharge() {
        return bonusCardRecharge;
    }

    public UserPromotion getUserPromotion() {
        return userPromotion;
    }

    public Birthday getBirthday() {
        return birthday;
    }
}
