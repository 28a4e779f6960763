/*
 * Static helpers that open either the summary or the gift screen for one account, passing its id
 * as the "accountId" extra of an explicit intent started from the given activity.
 */
package it.garnotix.myapplication.wallet_choice;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import it.garnotix.myapplication.summary.GiftActivity;
import it.garnotix.myapplication.summary.SummaryActivity;

public class WalletChoiceUtil {

    public static void goToSummaryActivity(AppCompatActivity activity, int accountId) {
        Intent intent = new Intent(activity,
                SummaryActivity.class);
        intent.putExtra("accountId", accountId);
        activity.startActivity(intent);
    }

    public static void goToGiftActivity(AppCompatActivity activity, int accountId) {
        Intent intent = new Intent(activity, GiftActivity.class);
        intent.putExtra("accountId", accountId);
        activity.startActivity(intent);
    }
}
