/*
 * Static hooks that take the BLE connection fragment: the packet check returns false for every
 * packet, and the refund and recharge notifications perform no action.
 */
package it.garnotix.myapplication.main_activity;

import it.garnotix.myapplication.fragment.BLEConnectionFragment;

public class MDBUtil {

    public static boolean packetHasFlavourSpecificError(String lastReceivedPacket, BLEConnectionFragment bleConnectionFragment) {
        return false;
    }

    public static void cashRefundDone(BLEConnectionFragment bleConnectionFragment) {

    }

    public static void cashRechargeDone(BLEConnectionFragment bleConnectionFragment) {}

}
