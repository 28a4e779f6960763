/*
 * Declares the Retrofit call that asks the back end for a Stripe ephemeral key. The caller
 * supplies every input on each call.
 */
package it.garnotix.myapplication.stripe;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Back-end calls made through Retrofit; the body is returned raw and parsed by the caller.
 */
public interface BackendApi {
  /**
   * The account id fills the path and api_version becomes a query parameter. The three headers
   * come from the arguments, and the Observable emits the unparsed body.
   */
  @POST("braintree/v1/stripe/ephemeral-key/{accountId}")
  Observable<ResponseBody> createEphemeralKey(@Path("accountId") String accountId,
                                              @Query("api_version") String apiVersion,
                                              @Header("Content-Type") String contentType,
                                              @Header("Authorization") String authorization,
                                              @Header("Accept-Language") String acceptLanguage);
}
