/*
 * Read-only holder of an amount, a percentage and an enabled flag; unset ints read 0 and the flag
 * reads false.
 */
package it.garnotix.myapplication.dto;

public class BonusCardRecharge {

    private int     amount;
    private int     percentage;
    private boolean enabled;

    public int getAmount() {
        return amount;
    }

    public int getPercentage() {
        return percentage;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
