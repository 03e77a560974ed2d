package ru.ixdaza.mdm.screens;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.ApiService;
import ru.ixdaza.mdm.data.SharedPreferenceHelper;
import ru.ixdaza.mdm.utils.DeviceInfoFetcher;

/**
 * Builds a new EnrollmentViewModel on every get(); nothing is cached, so each request resolves all
 * four dependencies again.
 */
public final class EnrollmentViewModel_Factory implements Factory<EnrollmentViewModel> {
  private final Provider<SharedPreferenceHelper> sharedPrefProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<DeviceInfoFetcher> deviceInfoFetcherProvider;

  private final Provider<Context> contextProvider;

  public EnrollmentViewModel_Factory(Provider<SharedPreferenceHelper> sharedPrefProvider,
      Provider<ApiService> apiServiceProvider, Provider<DeviceInfoFetcher> deviceInfoFetcherProvider,
      Provider<Context> contextProvider) {
    this.sharedPrefProvider = sharedPrefProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.deviceInfoFetcherProvider = deviceInfoFetcherProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public EnrollmentViewModel get() {
    // Each provider is queried in constructor-argument order at call time, so dependency scoping
    // is decided by those providers, not here.
    return newInstance(sharedPrefProvider.get(), apiServiceProvider.get(), deviceInfoFetcherProvider.get(), contextProvider.get());
  }

  /**
   * Overload for javax.inject providers; each is wrapped into a Dagger provider so both entry
   * points build the same factory.
   */
  public static EnrollmentViewModel_Factory create(
      javax.inject.Provider<SharedPreferenceHelper> sharedPrefProvider,
      javax.inject.Provider<ApiService> apiServiceProvider,
      javax.inject.Provider<DeviceInfoFetcher> deviceInfoFetcherProvider,
      javax.inject.Provider<Context> contextProvider) {
    return new EnrollmentViewModel_Factory(Providers.asDaggerProvider(sharedPrefProvider), Providers.asDaggerProvider(apiServiceProvider), Providers.asDaggerProvider(deviceInfoFetcherProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static EnrollmentViewModel_Factory create(Provider<SharedPreferenceHelper> sharedPrefProvider,
      Provider<ApiService> apiServiceProvider, Provider<DeviceInfoFetcher> deviceInfoFetcherProvider,
      Provider<Context> contextProvider) {
    return new EnrollmentViewModel_Factory(sharedPrefProvider, apiServiceProvider, deviceInfoFetcherProvider, contextProvider);
  }

  /**
   * Static so callers holding resolved instances can build the view model without a factory;
   * argument order must match the EnrollmentViewModel constructor.
   */
  public static EnrollmentViewModel newInstance(SharedPreferenceHelper sharedPref,
      ApiService apiService, DeviceInfoFetcher deviceInfoFetcher, Context context) {
    return new EnrollmentViewModel(sharedPref, apiService, deviceInfoFetcher, context);
  }
}
