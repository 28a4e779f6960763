/*
 * Gives the Stripe SDK ephemeral keys fetched from the app backend through a Retrofit API. Each
 * createEphemeralKey call sends the account id, the API version the SDK asks for, and headers
 * built from the access token. The request runs on an I/O thread, and the listener is called on
 * the main thread. Pending requests are held in one CompositeDisposable until destroy disposes
 * them.
 */
package it.garnotix.myapplication.stripe;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import it.garnotix.myapplication.dto.EphemeralKeyResponseDTO;
import it.garnotix.myapplication.network.NetworkUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class SelfBlueEphemeralKeyProvider implements EphemeralKeyProvider {

  private static final String LOG_TAG = "EphemeralKeyProvider";
  private int accountId;
  private String accessToken;

  /**
   * Once destroy has disposed this container, any later add disposes the new request at once, so a
   * destroyed provider delivers no more keys.
   */
  private CompositeDisposable compositeDisposable = new CompositeDisposable();

  private BackendApi backendApi = RetrofitFactory.getInstance().create(BackendApi.class);

  SelfBlueEphemeralKeyProvider(int accountId, String accessToken) throws NoSuchAlgorithmException, KeyManagementException, IOException {
    this.accountId = accountId;
    this.accessToken = accessToken;
  }

  @Override
  public void createEphemeralKey(@NonNull String apiVersion, @NonNull EphemeralKeyUpdateListener listener) {
    // Only three entries of this map are read; a key missing from the map passes null for that
    // argument.
    Map<String, String> headers = NetworkUtils.createDefaultHeadersWithLocale(accessToken);
    compositeDisposable.add(backendApi.createEphemeralKey(String.valueOf(accountId), apiVersion, headers.get("Content-Type"), headers.get("Authorization"), headers.get("Accept-Language"))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(responseBody -> {
          try {
            String s = responseBody.string();
            Gson gson = new Gson();
            EphemeralKeyResponseDTO ephemeralKeyResponseDTO = gson.fromJson(s, EphemeralKeyResponseDTO.class);
            // A null status throws here, and the catch below reports it as failure code 1 with the
            // exception's message.
            if (!ephemeralKeyResponseDTO.getStatus().equals("OK")) {
              listener.onKeyUpdateFailure(ephemeralKeyResponseDTO.getError(), ephemeralKeyResponseDTO.getStatus());
            } else {
              // The SDK receives the key object's toString() form.
              listener.onKeyUpdate(ephemeralKeyResponseDTO.getEk().toString());
            }
          } catch (Exception e) {
            // Code 1 marks a reply that arrived but could not be read or parsed; code 0 below
            // marks a request that failed.
            listener.onKeyUpdateFailure(1, e.getMessage());
          }
        }, e -> {
          listener.onKeyUpdateFailure(0, e.getMessage());
          Log.e(LOG_TAG, e.getMessage());
        }));
  }

  void destroy() {
    compositeDisposable.dispose();
  }
}
