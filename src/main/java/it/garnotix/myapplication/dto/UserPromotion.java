/*
 * Read-only promotion settings: free purchases, price, item and renewal as ints, plus an enabled
 * flag. All read 0 or false when unset.
 */
package it.garnotix.myapplication.dto;

public class UserPromotion {

    private int     freePurchases;
    private int     price;
    private int     item;
    private int     renewal;
    private boolean enabled;

    public int getRenewal() {
        return renewal;
    }

    public int getItem() {
        return item;
    }

    public int getPrice() {
        return price;
    }

    public int getFreePurchases() {
        return freePurchases;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
