/*
 * Supplies EnrollmentViewModel instances to Dagger: the constructor stores five dependency
 * providers, and each get() pulls one value from each provider and hands them to newInstance. The
 * two create overloads differ only in the provider type they accept. The javax.inject one wraps
 * each argument with Providers.asDaggerProvider, so both overloads end up with the same field
 * types.
 */
package ru.ixdaza.mdm.screens;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.local.SharedPreferenceHelper;
import ru.ixdaza.mdm.data.network.ApiService;
import ru.ixdaza.mdm.domain.IDeviceInfoFetcher;
import ru.ixdaza.mdm.utils.CommandExecutor;

/**
 * Builds a new EnrollmentViewModel on every get(); nothing is cached, so each request resolves all
 * five dependencies again.
 */
public final class EnrollmentViewModel_Factory implements Factory<EnrollmentViewModel> {
  /**
   * Every get() queries each provider again, so whether two ViewModels share a dependency depends
   * on that provider's own scoping, not on this class.
   */
  private final Provider<SharedPreferenceHelper> sharedPrefProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<IDeviceInfoFetcher> deviceInfoFetcherProvider;

  private final Provider<Context> contextProvider;

  private final Provider<CommandExecutor> commandExecutorProvider;

  public EnrollmentViewModel_Factory(Provider<SharedPreferenceHelper> sharedPrefProvider,
      Provider<ApiService> apiServiceProvider, Provider<IDeviceInfoFetcher> deviceInfoFetcherProvider,
      Provider<Context> contextProvider, Provider<CommandExecutor> commandExecutorProvider) {
    this.sharedPrefProvider = sharedPrefProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.deviceInfoFetcherProvider = deviceInfoFetcherProvider;
    this.contextProvider = contextProvider;
    this.commandExecutorProvider = commandExecutorProvider;
  }

  @Override
  public EnrollmentViewModel get() {
    // The providers are read left to right in the same order as the EnrollmentViewModel
    // constructor's parameters, and all five are resolved before the ViewModel is built.
    return newInstance(sharedPrefProvider.get(), apiServiceProvider.get(), deviceInfoFetcherProvider.get(), contextProvider.get(), commandExecutorProvider.get());
  }

  public static EnrollmentViewModel_Factory create(
      javax.inject.Provider<SharedPreferenceHelper> sharedPrefProvider,
      javax.inject.Provider<ApiService> apiServiceProvider,
      javax.inject.Provider<IDeviceInfoFetcher> deviceInfoFetcherProvider,
      javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<CommandExecutor> commandExecutorProvider) {
    // Adapts standard javax.inject providers to Dagger's Provider type without changing which
    // values they return.
    return new EnrollmentViewModel_Factory(Providers.asDaggerProvider(sharedPrefProvider), Providers.asDaggerProvider(apiServiceProvider), Providers.asDaggerProvider(deviceInfoFetcherProvider), Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(commandExecutorProvider));
  }

  public static EnrollmentViewModel_Factory create(Provider<SharedPreferenceHelper> sharedPrefProvider,
      Provider<ApiService> apiServiceProvider, Provider<IDeviceInfoFetcher> deviceInfoFetcherProvider,
      Provider<Context> contextProvider, Provider<CommandExecutor> commandExecutorProvider) {
    return new EnrollmentViewModel_Factory(sharedPrefProvider, apiServiceProvider, deviceInfoFetcherProvider, contextProvider, commandExecutorProvider);
  }

  public static EnrollmentViewModel newInstance(SharedPreferenceHelper sharedPref,
      ApiService apiService, IDeviceInfoFetcher deviceInfoFetcher, Context context,
      CommandExecutor commandExecutor) {
    // Static, so a caller that already holds the concrete dependencies can build the ViewModel
    // without a factory instance; get() delegates here.
    return new EnrollmentViewModel(sharedPref, apiService, deviceInfoFetcher, context, commandExecutor);
  }
}
