package it.garnotix.myapplication.stripe;

import android.content.Context;
import android.os.Handler;

import it.garnotix.self_db.DBManager;
import it.garnotix.self_db.model.StripePendingTransaction;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public class StripeUtil {

  private StripeUtil() {
  }

  /**
   * Tells the back end the outcome of a Stripe payment, so it credits the wallet and returns the
   * new packets. A payment the user canceled moved no money: its pending row is dropped and the
   * caller starts over. The context receives the results as StripeUpdateWalletTaskCallback and
   * StripeUtilCallback.
   */
  public static void finalizePayment(Handler uiHandler, Context context, String paymentId, String paymentStatus, String accessToken, String mobileUid, int walletId, int rechargeAmount) {
    // The literal comes first, so a null status takes the normal path instead of throwing.
    if ("canceled".equals(paymentStatus)) {
      DBManager.getInstance(context).deleteStripePendingTransactionByPaymentId(paymentId, walletId);
      ((StripeUtilCallback) context).syncComplete();
      return;
    }
    // The callback reads the payment id and the recharge amount of the transaction it is handed back.
    StripePendingTransaction pendingTransaction = new StripePendingTransaction(0, 0, walletId, paymentId, paymentStatus, rechargeAmount, 0);
    // Posted to the main looper, so the task is always started from the UI thread.
    uiHandler.post(() -> new StripeUpdateWalletTask(context, pendingTransaction, (StripeUpdateWalletTaskCallback) context)
        .execute(new StripeUpdateWalletTaskParameters(accessToken, paymentId, paymentStatus, mobileUid, walletId)));
  }
}
