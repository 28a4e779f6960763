/*
 * Stand-in for Stripe Android's PaymentSession (com.stripe:stripe-android): the customer's payment
 * method choice. Stripe's card screen cannot be shown here: presentPaymentMethodSelection answers
 * the activity through its onActivityResult, as the real screen does when it closes. The user
 * leaves it without choosing, unless a test's own call to setNextCardNumber entered a card, which
 * is then saved for the customer (see CustomerSession) and chosen.
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.stripe.android.model.CardBrand;
import com.stripe.android.model.PaymentMethod;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class PaymentSession {

    private static final int PAYMENT_METHODS_REQUEST_CODE = 6000;
    private static final String EXTRA_PAYMENT_METHOD_ID = "payment_method_id";
    private static final String EXTRA_CARD_BRAND = "card_brand";
    private static final String EXTRA_CARD_LAST4 = "card_last4";

    private static String nextCardNumber;

    private final ComponentActivity activity;
    private final PaymentSessionConfig config;
    private PaymentSessionListener listener;
    private PaymentSessionData paymentSessionData = new PaymentSessionData(null);

    public interface PaymentSessionListener {

        void onCommunicatingStateChanged(boolean isCommunicating);

        void onPaymentSessionDataChanged(@NonNull PaymentSessionData data);

        void onError(int errorCode, @NonNull String errorMessage);
    }

    /**
     * For tests and runs: the card number the user enters in the next payment method selection.
     * Without it the user leaves the selection without choosing.
     */
    public static synchronized void setNextCardNumber(String cardNumber) {
        nextCardNumber = cardNumber;
    }

    public PaymentSession(@NonNull ComponentActivity activity, @NonNull PaymentSessionConfig config) {
        this.activity = activity;
        this.config = config;
    }

    public void init(@NonNull PaymentSessionListener listener) {
        this.listener = listener;
        fetchCustomer();
    }

    /**
     * The selected id is ignored, whereas Stripe's screen opens with that payment method marked.
     */
    public void presentPaymentMethodSelection(@Nullable String selectedPaymentMethodId) {
        String cardNumber;
        synchronized (PaymentSession.class) {
            cardNumber = nextCardNumber;
            nextCardNumber = null;
        }
        // There is no Luhn or length check of the kind Stripe's card form makes; any number of
        // four or more characters is accepted.
        if (cardNumber == null || cardNumber.length() < 4 || !config.getPaymentMethodTypes().contains(PaymentMethod.Type.Card)) {
            Stripe.postResult(activity, PAYMENT_METHODS_REQUEST_CODE, Activity.RESULT_CANCELED, new Intent());
            return;
        }
        PaymentMethod paymentMethod = new PaymentMethod(paymentMethodId(cardNumber), PaymentMethod.Type.Card,
                new PaymentMethod.Card(CardBrand.fromCardNumber(cardNumber), cardNumber.substring(cardNumber.length() - 4)));
        CustomerSession customerSession = CustomerSession.getInstance();
        customerSession.retrieveCustomerId(new CustomerSession.CustomerIdListener() {
            @Override
            public void onCustomerId(String customerId) {
                customerSession.attachPaymentMethod(customerId, paymentMethod);
                Intent data = new Intent()
                        .putExtra(EXTRA_PAYMENT_METHOD_ID, paymentMethod.id)
                        .putExtra(EXTRA_CARD_BRAND, paymentMethod.card.brand.name())
                        .putExtra(EXTRA_CARD_LAST4, paymentMethod.card.last4);
                Stripe.postResult(activity, PAYMENT_METHODS_REQUEST_CODE, Activity.RESULT_OK, data);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * The id Stripe's server gives a new payment method of this card: "pm_", the card's fingerprint,
     * "_" and random hex. Playing Stripe's server, the back-end stand-in reads from it which card
     * the payment method is.
     */
    private static String paymentMethodId(String cardNumber) {
        return "pm_" + cardFingerprint(cardNumber) + "_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The same for every payment method of one card number, as Stripe's card fingerprint; here the
     * first 16 hex digits of the SHA-256 of the number's digits.
     */
    public static String cardFingerprint(String cardNumber) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(cardNumber.replaceAll("\\D", "").getBytes(StandardCharsets.US_ASCII));
            StringBuilder fingerprint = new StringBuilder();
            for (int i = 0; i < 8; i++) fingerprint.append(String.format("%02x", hash[i]));
            return fingerprint.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean handlePaymentData(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode != PAYMENT_METHODS_REQUEST_CODE || data == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            // Leaving the selection: the customer is fetched again and the data stays as it was.
            fetchCustomer();
            return false;
        }
        paymentSessionData = new PaymentSessionData(new PaymentMethod(data.getStringExtra(EXTRA_PAYMENT_METHOD_ID), PaymentMethod.Type.Card,
                new PaymentMethod.Card(CardBrand.valueOf(data.getStringExtra(EXTRA_CARD_BRAND)), data.getStringExtra(EXTRA_CARD_LAST4))));
        listener.onPaymentSessionDataChanged(paymentSessionData);
        return true;
    }

    /** Ends the payment; the stand-in keeps nothing busy meanwhile. */
    public void onCompleted() {
    }

    private void fetchCustomer() {
        listener.onCommunicatingStateChanged(true);
        CustomerSession.getInstance().retrieveCustomerId(new CustomerSession.CustomerIdListener() {
            @Override
            public void onCustomerId(String customerId) {
                listener.onCommunicatingStateChanged(false);
                listener.onPaymentSessionDataChanged(paymentSessionData);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onCommunicatingStateChanged(false);
                listener.onError(errorCode, errorMessage);
            }
        });
    }
}
