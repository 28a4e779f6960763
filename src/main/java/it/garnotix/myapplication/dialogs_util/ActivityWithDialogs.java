/*
 * Base activity that gives subclasses one progress dialog and any number of non-cancelable alert
 * dialogs. The show methods build their dialogs inside runOnUiThread, so they can be called from a
 * worker thread. Each alert from showAlertDialog or showAlertDialogWithLinks stays in
 * alertDialogList until it is dismissed or its show() fails. onDestroy dismisses the progress
 * dialog and every listed alert. The wallet-choice dialog is built the same way but is never
 * listed.
 */
package it.garnotix.myapplication.dialogs_util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.Util;
import it.garnotix.self_db.model.Wallet;

import java.util.ArrayList;

public class ActivityWithDialogs extends AppCompatActivity {
    /**
     * The single progress dialog. Each showProgressDialog call replaces it, and the field is never
     * cleared, so null only means none was ever shown.
     */
    private Dialog progressDialog = null;
    /**
     * Alert dialogs still being tracked. Entries are added and removed on the UI thread, inside
     * the runOnUiThread lambdas and the dismiss listener. onDestroy walks the list to dismiss what
     * is still open.
     */
    private final ArrayList<AlertDialog> alertDialogList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        dismissAllAlertDialogs();

        super.onDestroy();
    }
    private void dismissAllAlertDialogs() {
        for (AlertDialog currentAlertDialog: alertDialogList) {
            if (currentAlertDialog != null) {
                currentAlertDialog.dismiss();
            }
        }
    }
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Posted to the UI thread, so it may be called from a worker thread. The old dialog is
     * dismissed first, which keeps at most one progress dialog on screen. A null or empty
     * progressText keeps the layout's own message text, because ProgressDialogPrimaryColor only
     * sets non-empty messages.
     */
    protected void showProgressDialog(String progressText) {
        runOnUiThread(() -> {
            //Dismiss previous progress dialog
            dismissProgressDialog();

            //Make new progress dialog
            progressDialog = new ProgressDialogPrimaryColor(ActivityWithDialogs.this, progressText);
            //Show progress dialog
            progressDialog.show();
        });
    }

    protected void showProgressDialog() {
        showProgressDialog(null);
    }

    /**
     * Unlike showProgressDialog, this runs on the calling thread and only hides the window. The
     * dialog stays attached until the next showProgressDialog or onDestroy dismisses it.
     */
    protected void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.hide();
        }
    }

    public void showAlertDialog(String message, String positiveText, DialogInterface.OnClickListener onClickPositiveListener) {
        showAlertDialog(message, positiveText, null, onClickPositiveListener, null);
    }

    public void showAlertDialog(String message, String positiveText, String negativeText, DialogInterface.OnClickListener onClickPositiveListener, DialogInterface.OnClickListener onClickNegativeListener) {
        showAlertDialog(message, positiveText, negativeText, null, onClickPositiveListener, onClickNegativeListener, null);
    }

    /**
     * Builds a non-cancelable alert titled with the app name. The positive button is always added;
     * the neutral and negative buttons appear only for non-null, non-empty texts. For example,
     * texts "OK", "" and "Later" give an OK and a Later button.
     */
    public void showAlertDialog(String message, String positiveText, String negativeText, String neutralText, DialogInterface.OnClickListener onClickPositiveListener, DialogInterface.OnClickListener onClickNegativeListener, DialogInterface.OnClickListener onClickNeutralListener) {
        // The catch only covers posting to runOnUiThread. A BadTokenException thrown later by
        // show() is caught inside the lambda.
        try {
            runOnUiThread(() -> {
                final AlertDialog alertDialog = new AlertDialog.Builder(ActivityWithDialogs.this).create();
                // Listed before show() so onDestroy can dismiss it; if show() fails,
                // showUnlessWindowIsGone takes it out again.
                alertDialogList.add(alertDialog);
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                // Removes the dialog from alertDialogList on every dismissal, including button
                // clicks and the dismissal in onDestroy.
                alertDialog.setOnDismissListener(new OnAlertDialogDismissListener());
                alertDialog.setTitle(getString(R.string.app_name));
                alertDialog.setMessage(message);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveText, onClickPositiveListener);
                if (neutralText != null && !neutralText.isEmpty()) {
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralText, onClickNeutralListener);
                }
                if (negativeText != null && !negativeText.isEmpty()) {
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeText, onClickNegativeListener);
                }
                // The buttons are read back only after a successful show(), because AlertDialog
                // creates its buttons when it is shown. On failure the lambda stops here with
                // nothing to color.
                if (!showUnlessWindowIsGone(alertDialog)) {
                    return;
                }

                // Each color call uses the same text test that decided whether the button was
                // added, so getButton is only asked for buttons that exist.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ActivityWithDialogs.this, R.color.primaryColor));
                if (neutralText != null && !neutralText.isEmpty()) {
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ActivityWithDialogs.this, R.color.primaryColor));
                }
                if (negativeText != null && !negativeText.isEmpty()) {
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ActivityWithDialogs.this, R.color.primaryColor));
                }
            });
        } catch (WindowManager.BadTokenException ignored) {
        }
    }

    /**
     * Shows a dialog of alertDialogList. When the window is already gone, show() throws
     * BadTokenException: the dialog is dropped from the list and false is returned.
     */
    private boolean showUnlessWindowIsGone(AlertDialog alertDialog) {
        try {
            alertDialog.show();
            return true;
        } catch (WindowManager.BadTokenException e) {
            alertDialogList.remove(alertDialog);
            return false;
        }
    }

    /**
     * Same dialog rules as showAlertDialog, except the message gets an empty line before and after
     * it. Each entry of links is parsed as HTML into a clickable TextView below the message. links
     * must not be null, since the loop iterates it directly.
     */
    public void showAlertDialogWithLinks(String[] links, String message, String positiveText, String negativeText, String neutralText, DialogInterface.OnClickListener onClickPositiveListener, DialogInterface.OnClickListener onClickNegativeListener, DialogInterface.OnClickListener onClickNeutralListener) {
        try {
            runOnUiThread(() -> {
                final AlertDialog alertDialog = new AlertDialog.Builder(ActivityWithDialogs.this).create();
                alertDialogList.add(alertDialog);
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setOnDismissListener(new OnAlertDialogDismissListener());
                alertDialog.setTitle(getString(R.string.app_name));
                alertDialog.setMessage("\n" + message + "\n");

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveText, onClickPositiveListener);
                if (neutralText != null && !neutralText.isEmpty()) {
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralText, onClickNeutralListener);
                }
                if (negativeText != null && !negativeText.isEmpty()) {
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeText, onClickNegativeListener);
                }
                LinearLayout layout = new LinearLayout(ActivityWithDialogs.this);
                layout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layout.setLayoutParams(params);

                // Each pass sets the TextView as the view and then the whole layout, so the layout
                // set last wins. Three links give three stacked TextViews, and an empty array sets
                // no custom view.
                for (String currentLink : links) {
                    final TextView link1Textview = new TextView(ActivityWithDialogs.this);
                    link1Textview.setPadding(50, 20, 0, 0);
                    link1Textview.setText(Util.fromHtml(currentLink));
                    // Without LinkMovementMethod the HTML links would display but not respond to
                    // taps.
                    link1Textview.setMovementMethod(LinkMovementMethod.getInstance());
                    alertDialog.setView(link1Textview);
                    layout.addView(link1Textview);
                    alertDialog.setView(layout);
                }
                if (!showUnlessWindowIsGone(alertDialog)) {
                    return;
                }

                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ActivityWithDialogs.this, R.color.primaryColor));
                if (neutralText != null && !neutralText.isEmpty()) {
                    alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(ActivityWithDialogs.this, R.color.primaryColor));
                }
                if (negativeText != null && !negativeText.isEmpty()) {
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ActivityWithDialogs.this, R.color.primaryColor));
                }
            });
        } catch (WindowManager.BadTokenException ignored) {
        }
    }

    /**
     * Shows a two-wallet chooser from the wallets_dialog layout, filling each side with a wallet's
     * name and formatted balance. The given click listeners are attached to each wallet area.
     * Unlike the alert methods, this dialog is not listed, keeps the default cancelable behavior
     * and is not dismissed here on a click.
     */
    public void showAlertDialogWithWallets(Wallet wallet1, Wallet wallet2, View.OnClickListener onClickWallet1Listener, View.OnClickListener onClickWallet2Listener) {
        try {
            runOnUiThread(() -> {
                AlertDialog alertDialog = new AlertDialog.Builder(ActivityWithDialogs.this).create();

                View walletsDialogView = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                alertDialog.setView(walletsDialogView);
                // Shown before its views are filled; this works because they are looked up in the
                // inflated walletsDialogView, which already exists.
                alertDialog.show();

                //Assign click listeners to wallets
                ConstraintLayout layoutWallet1 = walletsDialogView.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = walletsDialogView.findViewById(R.id.layoutWallet2);

                AppCompatTextView activity_wallet_choice_wallet_1_merchant = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView activity_wallet_choice_wallet_1_credit = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView activity_wallet_choice_wallet_2_merchant = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView activity_wallet_choice_wallet_2_credit = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                activity_wallet_choice_wallet_1_merchant.setText(wallet1.getName());
                // Both wallets need a non-null getDecimalPlaces(), since intValue() is called on
                // it. Util builds the amount string from balance, decimals, currency and scale
                // factor.
                String wallet1Balance = Util.formatToStringAmount(wallet1.getBalance(), wallet1.getDecimalPlaces().intValue(), wallet1.getCurrency(), wallet1.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(activity_wallet_choice_wallet_1_credit, wallet1Balance);

                activity_wallet_choice_wallet_2_merchant.setText(wallet2.getName());
                String wallet2Balance = Util.formatToStringAmount(wallet2.getBalance(), wallet2.getDecimalPlaces().intValue(), wallet2.getCurrency(), wallet2.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(activity_wallet_choice_wallet_2_credit, wallet2Balance);

                layoutWallet1.setOnClickListener(onClickWallet1Listener);
                layoutWallet2.setOnClickListener(onClickWallet2Listener);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps alertDialogList limited to dialogs not yet dismissed. The instanceof test is needed
     * because the listener receives a plain DialogInterface.
     */
    private class OnAlertDialogDismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (dialog instanceof AlertDialog) {
                alertDialogList.remove(dialog);
            }
        }
    }
}
