/*
 * Stand-in for Stripe Android's CustomerSession (com.stripe:stripe-android): Stripe's servers
 * cannot be reached here. As with the real SDK, each call first gets the customer's ephemeral key
 * through the app's own EphemeralKeyProvider (so from the app's back end) and takes the customer id
 * from it; the customer's saved payment methods, which Stripe would hold, are kept on the device in
 * SharedPreferences, one JSON list per customer.
 */
package com.stripe.android;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.stripe.android.core.StripeError;
import com.stripe.android.model.CardBrand;
import com.stripe.android.model.PaymentMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CustomerSession {

    private static final String API_VERSION = "2020-03-02";

    private static CustomerSession instance;

    private final SharedPreferences customers;
    private final EphemeralKeyProvider keyProvider;

    public interface PaymentMethodsRetrievalListener {

        void onPaymentMethodsRetrieved(@NonNull List<PaymentMethod> paymentMethods);

        void onError(int errorCode, @NonNull String errorMessage, @Nullable StripeError stripeError);
    }

    public interface PaymentMethodRetrievalListener {

        void onPaymentMethodRetrieved(@NonNull PaymentMethod paymentMethod);

        void onError(int errorCode, @NonNull String errorMessage, @Nullable StripeError stripeError);
    }

    /** Answers the customer id read from a fresh ephemeral key. */
    interface CustomerIdListener {

        void onCustomerId(String customerId);

        void onError(int errorCode, String errorMessage);
    }

    private CustomerSession(Context context, EphemeralKeyProvider keyProvider) {
        this.customers = context.getSharedPreferences("stripe_customers", Context.MODE_PRIVATE);
        this.keyProvider = keyProvider;
    }

    public static synchronized void initCustomerSession(@NonNull Context context, @NonNull EphemeralKeyProvider ephemeralKeyProvider) {
        instance = new CustomerSession(context.getApplicationContext(), ephemeralKeyProvider);
    }

    @NonNull
    public static synchronized CustomerSession getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Attempted to get instance of CustomerSession without initialization.");
        }
        return instance;
    }

    public static synchronized void endCustomerSession() {
        instance = null;
    }

    public void getPaymentMethods(@NonNull PaymentMethod.Type paymentMethodType, @NonNull PaymentMethodsRetrievalListener listener) {
        retrieveCustomerId(new CustomerIdListener() {
            @Override
            public void onCustomerId(String customerId) {
                List<PaymentMethod> paymentMethods = new ArrayList<>();
                for (PaymentMethod paymentMethod : readPaymentMethods(customerId)) {
                    if (paymentMethod.type == paymentMethodType) {
                        paymentMethods.add(paymentMethod);
                    }
                }
                listener.onPaymentMethodsRetrieved(paymentMethods);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onError(errorCode, errorMessage, null);
            }
        });
    }

    public void detachPaymentMethod(@NonNull String paymentMethodId, @NonNull PaymentMethodRetrievalListener listener) {
        retrieveCustomerId(new CustomerIdListener() {
            @Override
            public void onCustomerId(String customerId) {
                List<PaymentMethod> paymentMethods = readPaymentMethods(customerId);
                for (PaymentMethod paymentMethod : paymentMethods) {
                    if (paymentMethodId.equals(paymentMethod.id)) {
                        paymentMethods.remove(paymentMethod);
                        writePaymentMethods(customerId, paymentMethods);
                        listener.onPaymentMethodRetrieved(paymentMethod);
                        return;
                    }
                }
                String message = "No such PaymentMethod: '" + paymentMethodId + "'";
                listener.onError(404, message, new StripeError("invalid_request_error", message, "resource_missing"));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onError(errorCode, errorMessage, null);
            }
        });
    }

    /** Saves a payment method for the customer, as the card form of the real SDK does. */
    void attachPaymentMethod(String customerId, PaymentMethod paymentMethod) {
        // Package-private and synchronous here, taking the customer id and the whole payment
        // method, unlike the real public attachPaymentMethod, which takes a payment method id and
        // a listener and asks Stripe's servers. Saving a method that is already saved stores it a
        // second time.
        List<PaymentMethod> paymentMethods = readPaymentMethods(customerId);
        paymentMethods.add(paymentMethod);
        writePaymentMethods(customerId, paymentMethods);
    }

    /**
     * Asks the provider for a new ephemeral key on every call, unlike the real session, which
     * keeps a key and fetches another only when it nears expiry. The customer id is the id of the
     * first entry in the key's associated_objects.
     */
    void retrieveCustomerId(CustomerIdListener listener) {
        keyProvider.createEphemeralKey(API_VERSION, new EphemeralKeyUpdateListener() {
            @Override
            public void onKeyUpdate(@NonNull String stripeResponseJson) {
                String customerId;
                try {
                    customerId = new JSONObject(stripeResponseJson).getJSONArray("associated_objects").getJSONObject(0).getString("id");
                } catch (JSONException e) {
                    listener.onError(0, "Invalid ephemeral key: " + e.getMessage());
                    return;
                }
                listener.onCustomerId(customerId);
            }

            @Override
            public void onKeyUpdateFailure(int responseCode, @NonNull String message) {
                listener.onError(responseCode, message);
            }
        });
    }

    private List<PaymentMethod> readPaymentMethods(String customerId) {
        List<PaymentMethod> paymentMethods = new ArrayList<>();
        try {
            JSONArray saved = new JSONArray(customers.getString(customerId, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject entry = saved.getJSONObject(i);
                paymentMethods.add(new PaymentMethod(entry.getString("id"), PaymentMethod.Type.valueOf(entry.getString("type")),
                        new PaymentMethod.Card(CardBrand.valueOf(entry.getString("brand")), entry.getString("last4"))));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return paymentMethods;
    }

    private void writePaymentMethods(String customerId, List<PaymentMethod> paymentMethods) {
        JSONArray saved = new JSONArray();
        try {
            for (PaymentMethod paymentMethod : paymentMethods) {
                saved.put(new JSONObject()
                        .put("id", paymentMethod.id)
                        .put("type", paymentMethod.type.name())
                        .put("brand", paymentMethod.card.brand.name())
                        .put("last4", paymentMethod.card.last4));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        customers.edit().putString(customerId, saved.toString()).apply();
    }
}
