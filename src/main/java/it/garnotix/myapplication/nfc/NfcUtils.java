package it.garnotix.myapplication.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.dto.ActivationResponseWithRechargeListDTO;
import it.garnotix.myapplication.dto.MerchantInfo;
import it.garnotix.myapplication.dto.NfcCredentials;
import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;
import it.garnotix.myapplication.dto.WalletDTO;
import it.garnotix.myapplication.util.Constants;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * NFC state of the phone and the NFC credentials of each wallet, kept in the preference
 * NFC_CREDENTIALS as JSON keyed by wallet id. A wallet's tags are protected by the NFC key and
 * acknowledge (PACK) that the back end sends in the merchant info of the wallet.
 */
public class NfcUtils {

    /**
     * Keys are strings because a JSON object's keys are strings. Wallet ids are converted with
     * String.valueOf.
     */
    private static final Type CREDENTIALS_MAP_TYPE = new TypeToken<HashMap<String, NfcCredentials>>() {}.getType();

    public enum NfcStatus {
        ENABLED,
        DISABLED,
        NOT_PRESENT
    }

    public static NfcStatus getNfcStatus(Context context) {
        // getDefaultAdapter returns null when the device has no NFC hardware.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter == null) {
            return NfcStatus.NOT_PRESENT;
        }
        return nfcAdapter.isEnabled() ? NfcStatus.ENABLED : NfcStatus.DISABLED;
    }

    /**
     * Replaces the stored credentials with those of the wallets in the user info.
     */
    public static void initNfcCredentials(SharedPreferences sharedPreferences, UserInfoWithWalletResponseDTO userInfoWithWallet) {
        Map<String, NfcCredentials> credentials = new HashMap<>();
        // The map starts empty, so wallets missing from the user info lose their stored
        // credentials.
        for (WalletDTO walletDTO : userInfoWithWallet.getWallets()) {
            credentials.put(String.valueOf(walletDTO.getAccountId()),
                    createNfcCredentials(walletDTO.getMerchantInfo()));
        }
        storeNfcCredentials(sharedPreferences, credentials);
    }

    /**
     * Adds the credentials of the wallet just activated.
     */
    public static void updateNfcCredentials(SharedPreferences sharedPreferences, ActivationResponseWithRechargeListDTO activationResponse) {
        // Read, change and write back: other wallets' entries are kept, and an entry with the same
        // id is replaced.
        Map<String, NfcCredentials> credentials = readNfcCredentials(sharedPreferences);
        credentials.put(String.valueOf(activationResponse.getAccount().getId()),
                createNfcCredentials(activationResponse.getMerchantInfo()));
        storeNfcCredentials(sharedPreferences, credentials);
    }

    /**
     * @return null when the wallet has no stored credentials
     */
    public static NfcCredentials getNfcCredentials(SharedPreferences sharedPreferences, int walletId) {
        // The int id becomes the same string key used when storing, e.g. 42 becomes "42".
        return readNfcCredentials(sharedPreferences).get(String.valueOf(walletId));
    }

    private static NfcCredentials createNfcCredentials(MerchantInfo merchantInfo) {
        // A wallet without merchant info still gets an entry, holding a null key and a null PACK.
        return merchantInfo == null ? new NfcCredentials(null, null)
                : new NfcCredentials(merchantInfo.getNfcKey(), merchantInfo.getNfcAck());
    }

    private static Map<String, NfcCredentials> readNfcCredentials(SharedPreferences sharedPreferences) {
        String json = sharedPreferences.getString(Constants.NFC_CREDENTIALS, null);
        if (json == null) {
            return new HashMap<>();
        }
        // A stored value that is not valid JSON makes Gson throw JsonSyntaxException.
        return new Gson().fromJson(json, CREDENTIALS_MAP_TYPE);
    }

    private static void storeNfcCredentials(SharedPreferences sharedPreferences, Map<String, NfcCredentials> credentials) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        sharedPreferences.edit().putString(Constants.NFC_CREDENTIALS, new Gson().toJson(credentials, CREDENTIALS_MAP_TYPE)).apply();
    }
}
