/*
 * Shows the locally stored push notifications as a list and lets the user act on each one that is
 * not yet used. onCreate reads the access token, registers a receiver that rebuilds the list
 * whenever a matching broadcast arrives, and builds the list through updateRecyclerView, which
 * re-reads notifications and wallets from DBManager and installs a fresh adapter. Tapping a row
 * routes by notification type: bonus and free-drink rows broadcast a sync request and close the
 * screen, while P2P rows pick a wallet of the same merchant and start a P2PRedeemTask whose
 * outcome returns through the P2PBonusRedeemer callbacks. Those callbacks hide the progress
 * dialog, may mark the notification used with an error message, and refresh the list. The bottom
 * bar leads to home, wallet summary, gifts or the sidebar.
 */
package it.garnotix.myapplication.notifications;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.SidebarActivity;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.dto.P2PDTO;
import it.garnotix.myapplication.firebase.FirebaseUtil;
import it.garnotix.myapplication.network.NetworkUtils;
import it.garnotix.myapplication.notifications.p2pbonus.P2PBonusRedeemer;
import it.garnotix.myapplication.notifications.p2pbonus.P2PRedeemTask;
import it.garnotix.myapplication.notifications.p2pbonus.P2PRedeemTaskParameters;
import it.garnotix.myapplication.p2p_send.P2PErrorType;
import it.garnotix.myapplication.transactions.MultipleProgressDialogManager;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;
import it.garnotix.myapplication.wallet_choice.WalletChoiceUtil;
import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.Wallet;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the screen and as the P2PBonusRedeemer handed to each P2PRedeemTask, so the task's
 * results arrive in the four callback methods further down.
 */
public class NotificationListActivity extends ActivityWithDialogs implements P2PBonusRedeemer {

    private static final String LOG_TAG = "NotifListActivity";

    /**
     * Bound to the main looper; redeemP2PBonusFor posts the task start through it, so the task
     * starts on a later pass of the UI thread rather than inside the click handler that asked for
     * it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private String merchantMessage;

    /**
     * Empty-state views; they are looked up before the first updateRecyclerView call because the
     * adapter constructor hides them when there are notifications.
     */
    private ConstraintLayout noNotificationsContainer;
    private AppCompatTextView noNotificationsDisclaimer;

    /**
     * Opened in onCreate and closed in onDestroy; every list refresh, read-state write and wallet
     * query in this class goes through it.
     */
    private DBManager dbManager;
    /**
     * Read once from the private preferences in onCreate and sent with every redeem request.
     */
    private String accessToken;
    /**
     * Consulted by all three row click listeners, which show a no-network toast and stop before
     * any dialog when the phone is offline.
     */
    private NetworkUtils.InternetConnectivityMonitor internetConnectivityMonitor;

    /**
     * Only torn down here, in onDestroy.
     */
    private final MultipleProgressDialogManager multipleProgressDialogManager = new MultipleProgressDialogManager();
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver firebaseBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        // The database handle must exist before updateRecyclerView runs a few lines below.
        dbManager = DBManager.getInstance(this);
        SharedPreferences appSharedPrefs = getSharedPreferences("myPreferences", MODE_PRIVATE);
        accessToken = Util.getStoredAccessToken(appSharedPrefs);

        firebaseBroadcastReceiver = new NotificationListFirebaseBR();
        // Any broadcast matching the Firebase intent filter makes the list rebuild from the
        // database through NotificationListFirebaseBR.
        Util.safelyRegisterBroadcastReceiver(this, firebaseBroadcastReceiver, FirebaseUtil.getFirebaseIntentFilter());

        noNotificationsContainer = findViewById(R.id.no_notifications_container);
        noNotificationsDisclaimer = findViewById(R.id.no_notifications_disclaimer);

        // Must follow the two findViewById calls above: the adapter constructor hides those views
        // when there are notifications, so the fields must already be set.
        updateRecyclerView();

        internetConnectivityMonitor = new NetworkUtils.InternetConnectivityMonitor(this);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        // Marks this screen's tab as selected; the listener is attached afterwards, so this call
        // opens no other screen.
        bottomNavigationView.setSelectedItemId(R.id.bottom_navigation_view_notifications);
        bottomNavigationView.setLabelVisibilityMode(
                NavigationBarView.LABEL_VISIBILITY_LABELED);
        // Each tab other than this one opens another screen; selecting this screen's own tab
        // matches no case and does nothing.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.bottom_navigation_view_home:
                    startActivity(new Intent(this, MainActivity.class));
                    break;
                case R.id.bottom_navigation_view_wallets:
                    // Goes straight to the summary for a single wallet, or lets the user pick
                    // between two.
                    makeActionDependingOnNumberOfActiveWallets();
                    break;
                case R.id.bottom_navigation_view_gifts:
                    makeActionDependingOnNumberOfActiveWalletsForGifts();
                    break;
                case R.id.bottom_navigation_view_menu:
                    Intent sidebarIntent = new Intent(this, SidebarActivity.class);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    startActivity(sidebarIntent);
                    break;
            }
            // Returning false tells the navigation view not to move the selection, so the
            // notifications tab stays highlighted while the next screen opens.
            return false;
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering before closing the database means no later broadcast can make
        // updateRecyclerView query a closed database.
        Util.safelyUnregisterBroadcastReceiver(this, firebaseBroadcastReceiver);
        dbManager.closeDB(this);
        multipleProgressDialogManager.destroyTransactionsProgressDialog();
        super.onDestroy();
    }

    /**
     * Rebuilds the whole list: reads all notifications and all wallets, then installs a new
     * adapter and layout manager each time instead of notifying the old adapter of changes. Called
     * from onCreate, after a redeem error that marks a notification, after a successful redeem and
     * on each matching broadcast.
     */
    private void updateRecyclerView() {
        List<FirebaseNotification> notifications = dbManager.findAllNotifications();

        RecyclerView recyclerView = findViewById(R.id.notification_list);
        // Returns without touching the view if the layout has no list; the notifications query
        // above has already run by then.
        if (recyclerView == null) {
            return;
        }

        List<Wallet> allWallets = dbManager.getAllWallets();
        recyclerView.setAdapter(new NotificationListActivityRecyclerViewAdapter(notifications, allWallets));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Confirm action of bonus rows: broadcasts SYNC_NOTIFICATION carrying the wallet id as
     * accountId and the notification's recharge id, then closes this screen; whatever receives the
     * broadcast does the actual sync.
     */
    private void syncFromNotifications(FirebaseNotification notification) {
        Long walletId = notification.getWalletId();
        Long rechargeId = notification.getRechargeId();
        Intent rechargeNotificationIntent = new Intent("SYNC_NOTIFICATION");
        rechargeNotificationIntent.putExtra("accountId", walletId);
        rechargeNotificationIntent.putExtra("TAPPED_NOTIFICATION_RECHARGE_ID", rechargeId);
        sendBroadcast(rechargeNotificationIntent);
        finish();
    }

    /**
     * Same pattern as syncFromNotifications for free-drink rows, but the
     * SYNC_PROMOTION_NOTIFICATION broadcast carries only the wallet id.
     */
    private void syncFromFreeDrinksNotification(FirebaseNotification notification) {
        Long walletId = notification.getWalletId();
        Intent promoNotifIntent = new Intent("SYNC_PROMOTION_NOTIFICATION");
        promoNotifIntent.putExtra("accountId", walletId);
        sendBroadcast(promoNotifIntent);
        finish();
    }

    /**
     * Finds the notification by the id in the failed P2P result and stores the error text in place
     * of the merchant message. With read set to 0 and used to 1 the row is redrawn in the primary
     * colour but without arrow or click action, and binding it then writes its read state back as
     * true in the database.
     */
    private void updateViewAndSetNotificationCompletedWithError(String errorMessage, P2PDTO result) {
        FirebaseNotification notification = dbManager.findNotificationByRechargeId(result.getId());
        // A result whose id has no stored notification is only logged; the list is not refreshed.
        if (notification == null) {
            Log.e(LOG_TAG, "Error: ricarica utilizzata ma non nel DB");
            return;
        }
        notification.setMerchantMessage(errorMessage);
        notification.setRead(0);
        notification.setUsed(1);
        dbManager.insertUnknownNotificationOrUpdateNotificationAsUsed(notification);
        updateRecyclerView();
    }

    /**
     * Opens the wallet summary: with no wallets it shows an alert, with one it opens that wallet
     * directly, and with two it shows a chooser dialog whose rows open the chosen wallet. Three or
     * more wallets match no case, so nothing happens.
     */
    private void makeActionDependingOnNumberOfActiveWallets() {
        List<Wallet> allWallets = dbManager.getAllWallets();
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        switch (allWallets.size()) {
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet),
                        getString(android.R.string.ok), null);
                break;
            case 1:
                Wallet wallet = allWallets.get(0);
                WalletChoiceUtil.goToSummaryActivity(this, wallet.getId());
                break;
            case 2:
                View walletsDialogView = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                alertDialog.setView(walletsDialogView);
                alertDialog.show();

                // These views are looked up in the inflated dialog layout, not in the activity,
                // since they belong to the dialog.
                ConstraintLayout layoutWallet1 = walletsDialogView.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = walletsDialogView.findViewById(R.id.layoutWallet2);
                AppCompatTextView wallet1MerchantTW = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView wallet1Credit = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView wallet2MerchantTW = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView wallet2Credit = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet wallet1 = allWallets.get(0);
                wallet1MerchantTW.setText(wallet1.getName());
                // The balance text is built from the wallet's balance, decimal places, currency
                // and scale factor, then handed to a helper that puts it in the view with a
                // smaller currency symbol.
                String wallet1_credit = Util.formatToStringAmount(wallet1.getBalance(), wallet1.getDecimalPlaces().intValue(), wallet1.getCurrency(), wallet1.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1Credit, wallet1_credit);

                Wallet wallet2 = allWallets.get(1);
                wallet2MerchantTW.setText(wallet2.getName());
                String wallet2_credit = Util.formatToStringAmount(wallet2.getBalance(), wallet2.getDecimalPlaces().intValue(), wallet2.getCurrency(), wallet2.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2Credit, wallet2_credit);

                // Each listener captures its own wallet id, so each row opens its own wallet.
                layoutWallet1.setOnClickListener(new ChosenWalletListener(wallet1.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletListener(wallet2.getId()));

                break;
        }
    }

    /**
     * Same wallet-count dispatch as makeActionDependingOnNumberOfActiveWallets, but every branch
     * leads to the gift screen instead of the summary.
     */
    private void makeActionDependingOnNumberOfActiveWalletsForGifts() {
        List<Wallet> allWallets = dbManager.getAllWallets();
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        switch (allWallets.size()) {
            case 0:
                showAlertDialog(getString(R.string.you_need_a_wallet),
                        getString(android.R.string.ok), null);
                break;
            case 1:
                Wallet wallet = allWallets.get(0);
                WalletChoiceUtil.goToGiftActivity(this, wallet.getId());
                break;
            case 2:
                View walletsDialogView = getLayoutInflater().inflate(R.layout.wallets_dialog, null);
                alertDialog.setView(walletsDialogView);
                alertDialog.show();

                ConstraintLayout layoutWallet1 = walletsDialogView.findViewById(R.id.layoutWallet1);
                ConstraintLayout layoutWallet2 = walletsDialogView.findViewById(R.id.layoutWallet2);
                AppCompatTextView wallet1MerchantTW = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_1_merchant);
                AppCompatTextView wallet1Credit = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_1_credit);
                AppCompatTextView wallet2MerchantTW = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_2_merchant);
                AppCompatTextView wallet2Credit = walletsDialogView.findViewById(R.id.activity_wallet_choice_wallet_2_credit);

                Wallet wallet1 = allWallets.get(0);
                wallet1MerchantTW.setText(wallet1.getName());
                String wallet1_credit = Util.formatToStringAmount(wallet1.getBalance(), wallet1.getDecimalPlaces().intValue(), wallet1.getCurrency(), wallet1.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet1Credit, wallet1_credit);

                Wallet wallet2 = allWallets.get(1);
                wallet2MerchantTW.setText(wallet2.getName());
                String wallet2_credit = Util.formatToStringAmount(wallet2.getBalance(), wallet2.getDecimalPlaces().intValue(), wallet2.getCurrency(), wallet2.getScaleFactor());
                Util.shrinkCurrencySymbolAndSetInTextView(wallet2Credit, wallet2_credit);

                // ChosenWalletForGiftsListener targets the gift screen, which is the only
                // difference from the summary chooser.
                layoutWallet1.setOnClickListener(new ChosenWalletForGiftsListener(wallet1.getId()));
                layoutWallet2.setOnClickListener(new ChosenWalletForGiftsListener(wallet2.getId()));

                break;
        }
    }

    @Override
    public void redeemP2PBonusFor(String walletId, String firebaseRechargeId) {
        Log.i(LOG_TAG, "walletId: " + walletId + "rechargeId: " + firebaseRechargeId);
        showProgressDialog(getString(R.string.getBToken));
        // The task gets this activity as its redeemer and the recharge id both in its constructor
        // and in the parameters, together with the stored access token.
        uiHandler.post(() -> new P2PRedeemTask(this, firebaseRechargeId).execute(new P2PRedeemTaskParameters(accessToken, walletId, firebaseRechargeId)));
    }

    @Override
    public void P2PRedeemTaskFailedWithException(Exception e) {
        hideProgressDialog();
        Log.e(LOG_TAG, "Errore: P2PRedeemTask fallito con eccezione: " + e.getMessage());
        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, this);
    }

    @Override
    public void P2PRedeemTaskFailedWithHttpStatusCode(int statusCode) {
        Log.d(LOG_TAG, "P2PRedeemTask fallito con http status code" + statusCode);
        hideProgressDialog();
        switch (statusCode) {
            case 400:
            case 401:
                Util.showAlertFor401DeleteTokenAndExit(this, dbManager);
                break;
            case 409:
                Util.showAlertFor409DeleteDataAndExit(this, dbManager);
                break;
            case 500:
                ToastManager.showCustomToast(getString(R.string.internalServerError), this);
                break;
            default:
                ToastManager.showCustomToast(getString(R.string.unexpected_error), this);
                break;
        }
    }

    @Override
    public void P2PRedeemTaskFailedWithError(P2PDTO result) {
        hideProgressDialog();
        P2PErrorType error = P2PErrorType.valueOf(result.getStatus());
        String message = getString(R.string.p2p_receive_failed_prefix);
        switch (error) {
            case WALLET_NOT_FOUND:
            case RECEIVER_NOT_FOUND:
                // For example, a RECEIVER_NOT_FOUND result gives the prefix, a colon, a line break
                // and the not-found suffix, which becomes both the toast and the row's new
                // message.
                message += ":\n" + getString(R.string.p2p_wallet_not_found_suffix);
                updateViewAndSetNotificationCompletedWithError(message, result);
                break;
            case RECEIVER_HAS_NO_WALLET_WITH_THIS_MERCHANT:
                message += ":\n" + getString(R.string.p2p_wallet_not_found_on_this_merchant_suffix);
                updateViewAndSetNotificationCompletedWithError(message, result);
                break;
            case RECEIVER_WALLET_CANNOT_BE_RECHARGED:
                message = getString(R.string.recharge_exceeds_limit);
                break;
            case PENDING_RECHARGE_NOT_FOUND:
                message = getString(R.string.firebase_recharge_used);
                updateViewAndSetNotificationCompletedWithError(message, result);
                break;
        }
        // The toast shows in every case; an enum value with no branch shows the bare prefix.
        ToastManager.showCustomToast(message, NotificationListActivity.this);
    }

    @Override
    public void P2PRedeemTaskCompletedWithResult(String message) {
        hideProgressDialog();
        updateRecyclerView();
        if (message != null) {
            showAlertDialog(message, getString(android.R.string.ok), null);
        }
    }

    /**
     * Row listener for the two-wallet chooser opened from the wallets tab.
     */
    private class ChosenWalletListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // Clearing the listener first means a second tap on the same row cannot open the
            // summary twice before finish takes effect.
            v.setOnClickListener(null);
            WalletChoiceUtil.goToSummaryActivity(NotificationListActivity.this, walletId);
            finish();
        }
    }

    private class ChosenWalletForGiftsListener implements View.OnClickListener {

        private final int walletId;

        ChosenWalletForGiftsListener(int walletId) {
            this.walletId = walletId;
        }

        @Override
        public void onClick(View v) {
            // Same double-tap guard as in ChosenWalletListener.
            v.setOnClickListener(null);
            WalletChoiceUtil.goToGiftActivity(NotificationListActivity.this, walletId);
            finish();
        }
    }

    /**
     * Binds one row per stored notification, in the order the database query returned them. The
     * wallet list is kept for P2P rows, and binding a row that is not both read and used writes
     * its read state as true.
     */
    private class NotificationListActivityRecyclerViewAdapter extends RecyclerView.Adapter<NotificationListActivityRecyclerViewAdapter.ViewHolder> {

        private static final String LOG_TAG = "NotificListRecycVwAdapt";

        private final List<FirebaseNotification> firebaseNotifications;
        private final List<Wallet> allWallets;

        private final int readNotificationColor;
        private final int primaryColor;

        /**
         * With at least one notification the activity's empty-state views are hidden; an empty
         * list leaves their visibility unchanged.
         */
        NotificationListActivityRecyclerViewAdapter(List<FirebaseNotification> firebaseNotifications, List<Wallet> allWallets) {
            this.firebaseNotifications = firebaseNotifications;
            if (firebaseNotifications.size() != 0) {
                noNotificationsContainer.setVisibility(View.GONE);
                noNotificationsDisclaimer.setVisibility(View.GONE);
            }
            this.allWallets = allWallets;
            // Both colours are resolved once per adapter rather than on each bind.
            readNotificationColor = ContextCompat.getColor(getApplicationContext(), R.color.defaultTextColor);
            primaryColor = ContextCompat.getColor(getApplicationContext(), R.color.primaryColor);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            FirebaseNotification notification = firebaseNotifications.get(position);

            // The timestamp is stored as the string of a long value, and Long.parseLong throws on
            // anything else. A row title reads as the formatted time, a colon and a space, then
            // the notification title.
            String notifTitle = Util.convertToReadableTime(Long.parseLong(notification.getTimestamp())) + ": " + notification.getTitle();
            holder.notificationTitleTW.setText(notifTitle);
            holder.notificationMessageTW.setText(notification.getMerchantMessage());

            // Only a row that is both read and used gets the muted colour; any other combination,
            // including read but unused, is drawn in the primary colour.
            if (notification.getRead() == 1 && notification.getUsed() == 1) {
                holder.notificationTitleTW.setTextColor(readNotificationColor);
                holder.notificationMessageTW.setTextColor(readNotificationColor);
                holder.notificationMessageTW.setLinkTextColor(primaryColor);
                // mutate gives this row's drawable its own state, so tinting it does not recolour
                // the shared drawable used by other rows.
                holder.imgView.getDrawable().mutate().setTint(readNotificationColor);
            } else {
                holder.notificationTitleTW.setTextColor(primaryColor);
                holder.notificationMessageTW.setTextColor(primaryColor);
                holder.imgView.getDrawable().mutate().setTint(primaryColor);
                // Marks the notification read in the database by recharge id while binding; the
                // row's colour changes only on a later rebuild, and only if the notification is
                // also used by then.
                dbManager.setNotificationReadState(notification.getRechargeId(), true);
            }

            // Se la notifica è stata usata, faccio sparire la freccia, e aggiungo
            // a mView un nullClickListener, così il click della card non fa nulla.
            if (notification.getUsed() == 1) {
                holder.imgView.setVisibility(View.INVISIBLE);
                holder.mView.setOnClickListener(null);
            } else {
                holder.imgView.setVisibility(View.VISIBLE);
                // Every branch sets or clears the listener, and the arrow visibility is set in
                // both branches above, because recycled holders would otherwise keep the previous
                // row's state. Types 1 and 2 get the bonus flow, 3 the P2P redeem, 4 to 6 the
                // free-drink flow, and any other type gets no action.
                switch (notification.getType()) {
                    case 1:
                    case 2:
                        holder.mView.setOnClickListener(new BonusNotificationClickListener(notification));
                        break;
                    case 3:
                        holder.mView.setOnClickListener(new P2PClickListener(notification, allWallets));
                        break;
                    case 4:
                    case 5:
                    case 6:
                        holder.mView.setOnClickListener(new FreeDrinksClickListener(notification));
                        break;
                    default:
                        holder.mView.setOnClickListener(null);
                        break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return firebaseNotifications.size();
        }

        /**
         * A wallet counts as having pending transactions when the database holds any last
         * transaction for its location code and merchant id.
         */
        boolean walletHasPendingTransactions(Long locationCode, Long merchantId) {
            return dbManager.findLastTransactionByLocAndMid(locationCode, merchantId) != null;
        }

        /**
         * Holds the row's root view, which receives the click listener, plus the title, message
         * and arrow views.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            final View mView;
            final AppCompatTextView notificationTitleTW;
            final AppCompatTextView notificationMessageTW;
            final AppCompatImageView imgView;

            ViewHolder(View view) {
                super(view);
                mView = view;
                notificationTitleTW = view.findViewById(R.id.notificationTitle);
                notificationMessageTW = view.findViewById(R.id.notificationMessage);
                imgView = view.findViewById(R.id.imgArrow);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + notificationMessageTW.getText() + "'";
            }
        }

        /**
         * Used for rows of types 4 to 6: after the network check it shows the merchant message
         * with a redeem button whose action dismisses the dialog and calls
         * syncFromFreeDrinksNotification, which closes the screen.
         */
        private class FreeDrinksClickListener implements View.OnClickListener {
            private FirebaseNotification currentNotification;

            FreeDrinksClickListener(FirebaseNotification currentNotification) {
                this.currentNotification = currentNotification;
            }

            @Override
            public void onClick(View v) {
                if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                    ToastManager.showCustomToast(R.string.no_networks_available, NotificationListActivity.this);
                    return;
                }
                showAlertDialog(currentNotification.getMerchantMessage(),
                        getString(R.string.redeem_notify),
                        (dialog, which) -> {
                            dialog.dismiss();
                            Log.d(LOG_TAG, currentNotification.toString());
                            syncFromFreeDrinksNotification(currentNotification);
                        });
            }
        }

        /**
         * Used for rows of types 1 and 2; identical to FreeDrinksClickListener except that
         * confirming calls syncFromNotifications, which also sends the recharge id.
         */
        private class BonusNotificationClickListener implements View.OnClickListener {

            private final FirebaseNotification currentNotification;

            BonusNotificationClickListener(FirebaseNotification currentNotification) {
                this.currentNotification = currentNotification;
            }

            @Override
            public void onClick(View v) {
                if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                    ToastManager.showCustomToast(R.string.no_networks_available, NotificationListActivity.this);
                    return;
                }
                showAlertDialog(currentNotification.getMerchantMessage(),
                        getString(R.string.redeem_notify),
                        (dialog, which) -> {
                            dialog.dismiss();
                            Log.d(LOG_TAG, currentNotification.toString());
                            syncFromNotifications(currentNotification);
                        });
            }
        }

        /**
         * Used for type 3 rows. It keeps only the wallets whose merchant id equals the
         * notification's, refuses to redeem while any of them has pending transactions, and then
         * acts on how many wallets matched.
         */
        private class P2PClickListener implements View.OnClickListener {

            private final FirebaseNotification currentNotification;
            private final List<Wallet> allWallets;

            P2PClickListener(FirebaseNotification currentNotification, List<Wallet> allWallets) {
                this.currentNotification = currentNotification;
                this.allWallets = allWallets;
            }

            @Override
            public void onClick(View v) {
                if (!internetConnectivityMonitor.phoneIsConnectedToInternet()) {
                    ToastManager.showCustomToast(R.string.no_networks_available, NotificationListActivity.this);
                    return;
                }

                List<Wallet> walletsWithThisMerchantId = new ArrayList<>();
                for (Wallet wallet : allWallets) {
                    // Merchant ids are compared with equals on the boxed values. For example, with
                    // a notification for merchant 7 and wallets for merchants 7, 7 and 9, two
                    // wallets remain and the chooser fragment is shown.
                    if (wallet.getMerchantId().equals(currentNotification.getMerchantId())) {
                        walletsWithThisMerchantId.add(wallet);
                    }
                }

                // Controllo della condizione di movimenti in sospeso
                for (Wallet wallet : walletsWithThisMerchantId) {
                    // The first wallet with pending transactions stops the redeem: its alert
                    // closes the whole screen on OK, and no later wallet is checked.
                    if (walletHasPendingTransactions(wallet.getLocationCode(), wallet.getMerchantId())) {
                        showAlertDialog(getString(R.string.pending_transactions_message),
                                getString(android.R.string.ok),
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    finish();
                                });
                        return;
                    }
                }

                // Zero matches and more than two both end in the generic unexpected-error toast;
                // only one or two matches go further.
                switch (walletsWithThisMerchantId.size()) {
                    case 0:
                        Log.i(LOG_TAG, "L'utente ha provato a riscattare una ricarica P2P ma ha zero wallet");
                        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, NotificationListActivity.this);
                        break;
                    case 1:
                        String redeemNotifyMessage = getString(R.string.redeem_notify);
                        Wallet wallet = walletsWithThisMerchantId.get(0);
                        showAlertDialog(currentNotification.getMerchantMessage(),
                                redeemNotifyMessage,
                                (dialog, which) -> {
                                    Log.d(LOG_TAG, currentNotification.toString());
                                    // Both ids are passed as strings; redeemP2PBonusFor shows the
                                    // progress dialog and posts the task before this confirm
                                    // dialog is dismissed.
                                    redeemP2PBonusFor(String.valueOf(wallet.getId()), String.valueOf(currentNotification.getRechargeId()));
                                    dialog.dismiss();
                                });
                        break;
                    case 2:
                        // With two matching wallets the choice is left to WalletChoiceFragment,
                        // which gets the recharge id and, under separate keys, parallel arrays of
                        // wallet ids and display labels.
                        DialogFragment walletChoiceDialog = new WalletChoiceFragment();
                        Bundle walletChoiceDialogBundle = new Bundle();

                        walletChoiceDialogBundle.putString("P2P_TAPPED_RECHARGE_ID", String.valueOf(currentNotification.getRechargeId()));

                        List<String> selectableWalletIds = new ArrayList<>();
                        List<String> selectableWalletStrings = new ArrayList<>();
                        for (Wallet wl : walletsWithThisMerchantId) {
                            int id = wl.getId();
                            selectableWalletIds.add(String.valueOf(id));
                            String wallet_credit = Util.formatToStringAmount(wl.getBalance(), wl.getDecimalPlaces().intValue(), wl.getCurrency());
                            // Each label is the wallet-number string for the id followed by a
                            // colon and the formatted balance, at the same index as its id.
                            selectableWalletStrings.add(getString(R.string.wallet_number, id) + ": " + wallet_credit);
                        }

                        // Sizing the arrays at 2 matches this branch exactly, so toArray fills the
                        // given arrays rather than allocating new ones.
                        String[] selectableWalletIdsArray = selectableWalletIds.toArray(new String[2]);
                        String[] selectableWalletStringsArray = selectableWalletStrings.toArray(new String[2]);

                        walletChoiceDialogBundle.putStringArray("P2P_SELECTABLE_WALLETS_IDS", selectableWalletIdsArray);
                        walletChoiceDialogBundle.putStringArray("P2P_SELECTABLE_WALLETS_STRINGS", selectableWalletStringsArray);

                        walletChoiceDialog.setArguments(walletChoiceDialogBundle);
                        walletChoiceDialog.show(getSupportFragmentManager(), "walletChoiceDialog");
                        break;
                    default:
                        Log.i(LOG_TAG, "L'utente ha provato a riscattare una ricarica P2P ma si ritrova più di due wallet");
                        ToastManager.showCustomToastForUnexpectedException(LOG_TAG, NotificationListActivity.this);
                }
            }
        }
    }

    /**
     * Rebuilds the list for every delivered intent that has an action; the intent's extras are not
     * read.
     */
    private class NotificationListFirebaseBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null == intent.getAction()) {
                return;
            }
            updateRecyclerView();
        }
    }
}
