package it.garnotix.myapplication.notifications;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.garnotix.myapplication.notifications.p2pbonus.P2PBonusRedeemer;

/**
 * Lets the user pick which of two wallets with the same merchant receives a P2P recharge. The
 * chosen wallet and the recharge id go back to the activity through redeemP2PBonusFor.
 */
public class WalletChoiceFragment extends DialogFragment {

    /**
     * The host activity must implement P2PBonusRedeemer, or a tap throws ClassCastException.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException when the fragment was created without
        // arguments.
        Bundle args = requireArguments();
        final String rechargeId = args.getString("P2P_TAPPED_RECHARGE_ID");
        final String[] walletIds = args.getStringArray("P2P_SELECTABLE_WALLETS_IDS");
        final String[] walletStrings = args.getStringArray("P2P_SELECTABLE_WALLETS_STRINGS");

        // The two arrays are parallel: the row tapped in the labels picks the id at the same
        // position.
        return new AlertDialog.Builder(requireActivity())
                .setItems(walletStrings, (dialog, which) ->
                        ((P2PBonusRedeemer) requireActivity()).redeemP2PBonusFor(walletIds[which], rechargeId))
                .create();
    }
}
