package it.garnotix.myapplication.fragment;

import android.os.Bundle;

import it.garnotix.ble.core.device.Device;
import it.garnotix.myapplication.R;
import it.garnotix.self_db.model.Wallet;

/**
 * Costruttore per {@link BLEConnectionFragment}.
 */
public class BLEConnectionFragmentBuilder {

    private final Device device;
    private final Wallet wallet;
    private final int balance;

    /**
     *
     * @param device The device in use
     * @param wallet The wallet in use
     * @param balance The amount of value on the wallet as an integer, converted in cents.
     * It means that if on your wallet is present 50 E, balance will be 5000 and
     * decimalPlaces will be 2
     */
    public BLEConnectionFragmentBuilder(Device device, Wallet wallet, int balance) {
        this.device = device;
        this.wallet = wallet;
        this.balance = balance;
    }

    /**
     * Always produces a BLEConnectionFragmentStandard. The keys written here must match exactly
     * the keys read back in its onCreate, or the value silently falls back to 0, false or null.
     */
    public BLEConnectionFragment build() {
        BLEConnectionFragment fragment = new BLEConnectionFragmentStandard();
        Bundle args = new Bundle();
        // Balance is in the currency's smallest unit. For example, 5000 with decimalPlaces 2 is
        // shown as 50.00.
        args.putInt("balance", balance);
        args.putInt("decimalPlaces", wallet.getDecimalPlaces());
        args.putInt("AVAILABLE_PROMOTION_TYPE", device.getAvailablePromotionType());
        // The key says "name" but it carries the tritech-device flag. The fragment uses it to pick
        // recycles over promotions.
        args.putBoolean("ORIGINAL_DEVICE_NAME", device.isTritechDevice());
        args.putInt("MAX_CHARGE_WALLET", wallet.getMaxCharge());
        args.putLong("merchantId",wallet.getMerchantId());
        args.putString("currency", wallet.getCurrency());
        args.putString("merchantName", wallet.getName());
        args.putString("DEVICE_NAME", device.getReadableName());
        args.putString("PAIRED_ACCESS_PACKET", device.getPairedAccessPacket());

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restituisce sempre la stessa icona, qualunque sia il tipo di macchina.
     */
    public static int getArrowIconColorByMachineType(int type){
        // The type argument is ignored, so every machine type gets the same drawable.
        return R.drawable.ic_arrow_right_enabled;
    }

    /**
     * Restituisce sempre la stessa icona, qualunque sia il tipo di macchina.
     */
    public static int getMachineIconColorByMachineType(int type){
        return R.drawable.ic_machine_enabled;
    }

    /**
     * Restituisce sempre lo stesso colore, qualunque sia il tipo di macchina.
     */
    public static int getDeviceNameColor(int type){
        return R.color.defaultTextColor;
    }

}
