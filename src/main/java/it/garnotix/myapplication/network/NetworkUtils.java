/*
 * Provides Android network helpers. Static queries report the mobile-data and Wi-Fi state as
 * integer codes. A connectivity monitor answers whether the active network has internet. Abstract
 * observer and receiver classes call subclass hooks when mobile data or Wi-Fi goes off. Header
 * factories build the maps passed as request headers to the HTTP tasks. The monitor's
 * enableCallback and disableCallback must be used as a pair.
 */
package it.garnotix.myapplication.network;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

public class NetworkUtils {
    /**
     * Mobile-data codes use 1–4 and Wi-Fi codes use 11–13, so a returned value shows which query
     * produced it.
     */
    public static final int SIM_NOT_READY = 3;
    public static final int MOBILE_DATA_SWITCHED_OFF = 2;
    public static final int MOBILE_DATA_SWITCHED_ON = 1;
    public static final int DEVICE_HAS_NO_TELEPHONY_SERVICE = 4;

    public static final int WIFI_SWITCHED_ON = 11;
    public static final int WIFI_SWITCHED_OFF = 12;
    public static final int DEVICE_HAS_NO_WIFI = 13;

    private static final String LOG_TAG = "NetworkUtils";

    public static int getMobileDataStatus(Context context) throws SecurityException{
        @SuppressLint("ServiceCast") TelephonyManager telephonyManager = ((TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE));
        // Checks run in order: no telephony service, then SIM not ready, then the data flag; a
        // device with no SIM returns SIM_NOT_READY even if the data setting is on.
        if (telephonyManager == null) {
            return DEVICE_HAS_NO_TELEPHONY_SERVICE;
        } else if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return SIM_NOT_READY;
        } else {
            boolean mobileDataEnabled;
            // API 26 and above ask TelephonyManager directly. Older versions read the global
            // "mobile_data" setting, whose default of 0 makes a missing setting count as off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mobileDataEnabled = telephonyManager.isDataEnabled(); // min 26
            } else {
                int mobileDataEnabledSetting = Settings.Global.getInt(
                        context.getContentResolver(), "mobile_data", 0);
                mobileDataEnabled = mobileDataEnabledSetting != 0;
            }
            if (mobileDataEnabled) {
                return MOBILE_DATA_SWITCHED_ON;
            } else {
                return MOBILE_DATA_SWITCHED_OFF;
            }
        }
    }

    public static int getWifiStatus(Context context) throws SecurityException {
        WifiManager wifiManager =
            (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return DEVICE_HAS_NO_WIFI;
        }
        boolean wifiEnabled = wifiManager.isWifiEnabled();
        if (wifiEnabled) {
            return WIFI_SWITCHED_ON;
        } else {
            return WIFI_SWITCHED_OFF;
        }
    }

    /**
     * Matches only the Wi-Fi state-change action, which is the one action WifiBroadcastReceiver
     * acts on.
     */
    public static IntentFilter getWifiIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        return intentFilter;
    }

    /**
     * Requests networks with either cellular or Wi-Fi transport. onAvailable does nothing, so
     * registering the callback reports nothing, and state comes only from
     * phoneIsConnectedToInternet.
     */
    public static class InternetConnectivityMonitor
            extends ConnectivityManager.NetworkCallback {
        private final NetworkRequest networkRequest;
        private final ConnectivityManager connectivityManager;

        public InternetConnectivityMonitor(Context context) {
            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        /**
         * Returns false when no ConnectivityManager is available; otherwise the method chosen
         * depends on the platform level.
         */
        public boolean phoneIsConnectedToInternet() throws SecurityException {
            if (connectivityManager == null) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return isConnectedToInternetMarshmallow();
            } else {
                return isConnectedToInternetPreMarshmallow();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        private boolean isConnectedToInternetMarshmallow() throws SecurityException {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(
                    connectivityManager.getActiveNetwork());
            // VALIDATED means the system confirmed internet access, so Wi-Fi connected to a router
            // with no upstream reports false.
            return capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }

        @Deprecated
        private boolean isConnectedToInternetPreMarshmallow() throws SecurityException {
            @SuppressLint("MissingPermission") NetworkInfo activeNetworkInfo =
                    connectivityManager.getActiveNetworkInfo();
            // Before API 23 only the link state is checked, so a connected network without
            // internet still reports true.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        public void enableCallback() {
            if (connectivityManager != null) {
                connectivityManager.registerNetworkCallback(networkRequest, this);
            }
        }
        /**
         * The platform throws IllegalArgumentException when unregistering a callback that is not
         * registered, so call this only after enableCallback.
         */
        public void disableCallback() {
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(this);
            }
        }
        @Override
        public void onAvailable(@NonNull Network network) {}
    }


    public abstract static class MobileDataSettingsObserver extends ContentObserver {
        /**
         * Weakly held so the observer does not keep an activity alive; once the context is
         * collected, changes are ignored.
         */
        WeakReference<Context> contextWeakReference;

        public MobileDataSettingsObserver(Handler handler, Context context){
            super(handler);
            contextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void onChange(boolean selfChange){
            Log.d(LOG_TAG, "MyContentObserver.onChange(" + selfChange + ")");
            super.onChange (selfChange);
            // Each change re-reads "mobile_data" (defaulting to 0) and calls mobileDataSwitchedOff
            // only when it is 0; turning data on triggers no callback.
            Context context = contextWeakReference.get();
            if (context != null) {
                int mobileDataEnabledSetting = Settings.Global.getInt(
                        context.getContentResolver(), "mobile_data", 0);
                boolean mobileDataDisabled = mobileDataEnabledSetting == 0;
                if (mobileDataDisabled) {
                    mobileDataSwitchedOff();
                }
            }
        }

        @Override
        public boolean deliverSelfNotifications(){
            return true;
        }

        public abstract void mobileDataSwitchedOff();
    }



    public abstract static class WifiBroadcastReceiver extends BroadcastReceiver{

        private boolean firstTimeBroadcastReceived = true;

        @Override
        public void onReceive(Context context, Intent intent) {

            if (firstTimeBroadcastReceived) {
                firstTimeBroadcastReceived = false;
            }
            if(intent.getAction() == null)
                return;
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                // The values 0 and 1 are WIFI_STATE_DISABLING and WIFI_STATE_DISABLED, so a single
                // switch-off can call wifiSwitchedOff twice; a missing extra gives -1 and no call.
                if (wifiState == 0 || wifiState == 1) {
                    Log.d(LOG_TAG, "Wifi state changed: " + wifiState);
                    wifiSwitchedOff();
                }
            }
        }

        public abstract void wifiSwitchedOff();
    }



    /**
     * Declares a JSON body and asks the server to close the connection after responding.
     */
    public static HashMap<String, String> createBaseHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Connection", "close");
        return headers;
    }

    /**
     * Same as createBaseHeaders but without "Connection: close", so the connection may be reused.
     */
    public static HashMap<String, String> createBaseHeadersOnlyContentType() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    public static HashMap<String, String> createBaseHeadersWithLocale() {
        HashMap<String, String> headers = createBaseHeaders();
        // Sends only the language part of the default locale, for example "it" for Italian,
        // without the country.
        headers.put("Accept-Language", Locale.getDefault().getLanguage());
        return headers;
    }

    public static HashMap<String, String> createDefaultHeaders(String sessionToken) {
        HashMap<String, String> headers = createBaseHeaders();
        // A null token produces "Bearer null", because string concatenation turns null into
        // "null".
        headers.put("Authorization", "Bearer " + sessionToken);
        return headers;
    }

    public static HashMap<String, String> createDefaultHeadersWithLocale(String sessionToken) {
        HashMap<String, String> headers = createDefaultHeaders(sessionToken);
        headers.put("Accept-Language", Locale.getDefault().getLanguage());
        return headers;
    }

    public static HashMap<String, String> createXauthHeaders(String sessionToken) {
        HashMap<String, String> headers = createBaseHeaders();
        // Carries the same bearer value under the custom "XAuth" header instead of
        // "Authorization".
        headers.put("XAuth", "Bearer " + sessionToken);
        return headers;
    }
}
