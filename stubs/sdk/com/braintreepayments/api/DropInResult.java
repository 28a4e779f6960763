/*
 * Stand-in for Braintree Drop-in's DropInResult (com.braintreepayments.api:drop-in): what Drop-in
 * hands back to the activity, under the extra "com.braintreepayments.api.dropin.EXTRA_DROP_IN_RESULT".
 */
package com.braintreepayments.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This stub holds and parcels only the nonce, as its string, and the payment method type, as its
 * name; Braintree's DropInResult also carries device data and a payment description.
 */
public class DropInResult implements Parcelable {

    private final PaymentMethodNonce paymentMethodNonce;
    private final DropInPaymentMethod paymentMethodType;

    DropInResult(PaymentMethodNonce paymentMethodNonce, DropInPaymentMethod paymentMethodType) {
        this.paymentMethodNonce = paymentMethodNonce;
        this.paymentMethodType = paymentMethodType;
    }

    public PaymentMethodNonce getPaymentMethodNonce() {
        return paymentMethodNonce;
    }

    public DropInPaymentMethod getPaymentMethodType() {
        return paymentMethodType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentMethodNonce == null ? null : paymentMethodNonce.getString());
        dest.writeString(paymentMethodType == null ? null : paymentMethodType.name());
    }

    public static final Creator<DropInResult> CREATOR = new Creator<DropInResult>() {
        @Override
        public DropInResult createFromParcel(Parcel in) {
            String nonce = in.readString();
            String type = in.readString();
            return new DropInResult(nonce == null ? null : new PaymentMethodNonce(nonce),
                    type == null ? null : DropInPaymentMethod.valueOf(type));
        }

        @Override
        public DropInResult[] newArray(int size) {
            return new DropInResult[size];
        }
    };
}
