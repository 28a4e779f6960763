package it.garnotix.myapplication.stripe;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * One Retrofit instance for the back end, shared by every service created from it.
 */
public class RetrofitFactory {

  private static Retrofit retrofit;

  private RetrofitFactory() {
  }

  /**
   * Synchronized so two first callers cannot each build an instance; every later call returns the
   * same one.
   */
  public static synchronized Retrofit getInstance() {
    if (retrofit == null) {
      retrofit = new Retrofit.Builder()
          .baseUrl("https://backend.example/")
          .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
          .build();
    }
    return retrofit;
  }
}
