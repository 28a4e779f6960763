/*
 * Holds an amount and an enabled flag, read through getters only.
 */
package it.garnotix.myapplication.dto;

public class Birthday {

    private int     amount;
    private boolean enabled;

    public int getAmount() {
        return amount;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
