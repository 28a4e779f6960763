/*
 * Lists the customer's saved Stripe cards as buttons and lets the user detach them one at a time.
 * onCreate asks the shared CustomerSession for the card payment methods, and
 * PreDeletionRetrievalListener adds one button per usable card. Each confirmed deletion starts a
 * detach whose DeletionRetrievalListener either removes that button or re-enables it. The activity
 * result starts as canceled and becomes OK as soon as any deletion is confirmed.
 */
package it.garnotix.myapplication.stripe;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.stripe.android.CustomerSession;
import com.stripe.android.core.StripeError;
import com.stripe.android.model.PaymentMethod;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;

import java.util.List;

public class StripeCardsActivity extends ActivityWithDialogs {

  private final static String LOG_TAG = "StripeCardsActivity";

  private LinearLayout linearLayout;
  private ProgressBar progressBar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_stripe_cards);
    this.linearLayout = findViewById(R.id.activity_stripe_cards_layout);
    this.progressBar = findViewById(R.id.activity_stripe_cards_progress_bar);

    // Canceled stays the result if the user closes the screen without confirming any deletion.
    setResult(Activity.RESULT_CANCELED);

    AppCompatTextView closeButton = findViewById(R.id.activity_stripe_cards_close_button);
    closeButton.setOnClickListener(v -> {
      // Clearing the listener first keeps a second tap from calling finish again while the
      // activity is closing.
      closeButton.setOnClickListener(null);
      finish();
    });

    // Cards arrive asynchronously, and the buttons appear only when PreDeletionRetrievalListener
    // receives the list.
    CustomerSession.getInstance().getPaymentMethods(PaymentMethod.Type.Card, new PreDeletionRetrievalListener());
  }

  private void addCardDeletionButton(PaymentMethod paymentMethod) {
    // Entries without a card or an id are skipped, because the label needs the card's brand and
    // last four digits and the detach needs the id.
    if (paymentMethod == null || paymentMethod.card == null || paymentMethod.id == null) {
      return;
    }

    // The card style is applied both through the themed context and as the default style
    // attribute.
    AppCompatButton button = new AppCompatButton(new ContextThemeWrapper(this, R.style.stripe_card_style), null, R.style.stripe_card_style);
    button.setText(getString(R.string.card_data_placeholder, paymentMethod.card.brand.getDisplayName(), paymentMethod.card.last4));
    button.setOnClickListener(v -> {
      // The button is disabled only once a deletion is confirmed, and re-enabled if the detach
      // fails.
      showAlertDialog(
          getString(R.string.stripe_delete_card_confirmation, paymentMethod.card.brand.getDisplayName().toUpperCase(), paymentMethod.card.last4),
          getString(android.R.string.ok),
          getString(android.R.string.cancel),
          (dialog, which) -> {
            dialog.dismiss();
            button.setEnabled(false);
            // The result turns OK when the deletion is confirmed, before the detach outcome is
            // known.
            setResult(Activity.RESULT_OK);
            this.progressBar.setVisibility(View.VISIBLE);
            // A new listener for each deletion ties the outcome to this button only.
            CustomerSession.getInstance().detachPaymentMethod(paymentMethod.id, new DeletionRetrievalListener(button));
          },
          null
      );
    });
    this.linearLayout.addView(button);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // setMargins and setElevation take raw pixels, not density-independent units.
    layoutParams.setMargins(8, 0, 8, 8);
    button.setLayoutParams(layoutParams);
    button.setElevation(4);
  }

  /**
   * Handles the outcome of a single detach for the button it was given.
   */
  private class DeletionRetrievalListener implements CustomerSession.PaymentMethodRetrievalListener {
    private View buttonView;

    DeletionRetrievalListener(View buttonView) {
      this.buttonView = buttonView;
    }

    @Override
    public void onPaymentMethodRetrieved(@NonNull PaymentMethod paymentMethod) {
      Log.i(LOG_TAG, "Detached!");
      linearLayout.removeView(buttonView);
      // Clearing the reference marks the button as removed, so a later onError does not touch it.
      buttonView = null;
      progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onError(int errorCode, @NonNull String errorMessage, @Nullable StripeError stripeError) {
      Log.e(LOG_TAG, "Error while deleting card: " + (stripeError != null ? stripeError.toString() : null));
      if (buttonView != null) {
        buttonView.setEnabled(true);
      }
      progressBar.setVisibility(View.INVISIBLE);
    }
  }

  private class PreDeletionRetrievalListener implements CustomerSession.PaymentMethodsRetrievalListener {
    @Override
    public void onPaymentMethodsRetrieved(@NonNull List<PaymentMethod> paymentMethods) {
      Log.i(LOG_TAG, "Retrieved! List size = " + paymentMethods.size());
      progressBar.setVisibility(View.INVISIBLE);
      for (PaymentMethod paymentMethod : paymentMethods) {
        addCardDeletionButton(paymentMethod);
      }
    }

    @Override
    public void onError(int errorCode, @NonNull String errorMessage, @Nullable StripeError stripeError) {
      // On failure no card buttons are added, and only the close button remains usable.
      Log.e(LOG_TAG, "Error while retrieving cards: " + (stripeError != null ? stripeError.toString() : null));
      progressBar.setVisibility(View.INVISIBLE);
    }
  }
}
