/*
 * Builds CommandExecutor objects from five dependencies: preference helper, API service,
 * DevicePolicyController, ProfileResultCollector and ExceptionReporter. Each get() asks every
 * stored provider for a value, in constructor order, and passes the values to newInstance, which
 * calls the constructor. The create overloads accept either javax.inject or Dagger providers. The
 * javax ones are wrapped through Providers.asDaggerProvider, so the fields always hold Dagger
 * providers.
 */
package ru.ixdaza.mdm.utils;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper;
import ru.ixdaza.mdm.data.network.ApiService;

public final class CommandExecutor_Factory implements Factory<CommandExecutor> {
  private final Provider<ISharedPreferenceHelper> sharedPrefProvider;

  private final Provider<ApiService> apiServiceProvider;

  /**
   * This provider is called eagerly on every get(). DevicePolicyController_Factory receives
   * CommandExecutor only as a DoubleCheck.lazy handle, so building a CommandExecutor needs a
   * DevicePolicyController, while that controller's CommandExecutor is fetched only when its Lazy
   * is first read.
   */
  private final Provider<DevicePolicyController> policyControllerProvider;

  private final Provider<ProfileResultCollector> profileResultCollectorProvider;

  private final Provider<ExceptionReporter> exceptionReporterProvider;

  public CommandExecutor_Factory(Provider<ISharedPreferenceHelper> sharedPrefProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<DevicePolicyController> policyControllerProvider,
      Provider<ProfileResultCollector> profileResultCollectorProvider,
      Provider<ExceptionReporter> exceptionReporterProvider) {
    this.sharedPrefProvider = sharedPrefProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.policyControllerProvider = policyControllerProvider;
    this.profileResultCollectorProvider = profileResultCollectorProvider;
    this.exceptionReporterProvider = exceptionReporterProvider;
  }

  @Override
  public CommandExecutor get() {
    // The providers are called in argument order. If any provider throws, no CommandExecutor is
    // built and the exception reaches the caller of get().
    return newInstance(sharedPrefProvider.get(), apiServiceProvider.get(), policyControllerProvider.get(), profileResultCollectorProvider.get(), exceptionReporterProvider.get());
  }

  public static CommandExecutor_Factory create(
      javax.inject.Provider<ISharedPreferenceHelper> sharedPrefProvider,
      javax.inject.Provider<ApiService> apiServiceProvider,
      javax.inject.Provider<DevicePolicyController> policyControllerProvider,
      javax.inject.Provider<ProfileResultCollector> profileResultCollectorProvider,
      javax.inject.Provider<ExceptionReporter> exceptionReporterProvider) {
    return new CommandExecutor_Factory(Providers.asDaggerProvider(sharedPrefProvider), Providers.asDaggerProvider(apiServiceProvider), Providers.asDaggerProvider(policyControllerProvider), Providers.asDaggerProvider(profileResultCollectorProvider), Providers.asDaggerProvider(exceptionReporterProvider));
  }

  public static CommandExecutor_Factory create(
      Provider<ISharedPreferenceHelper> sharedPrefProvider, Provider<ApiService> apiServiceProvider,
      Provider<DevicePolicyController> policyControllerProvider,
      Provider<ProfileResultCollector> profileResultCollectorProvider,
      Provider<ExceptionReporter> exceptionReporterProvider) {
    return new CommandExecutor_Factory(sharedPrefProvider, apiServiceProvider, policyControllerProvider, profileResultCollectorProvider, exceptionReporterProvider);
  }

  public static CommandExecutor newInstance(ISharedPreferenceHelper sharedPref,
      ApiService apiService, DevicePolicyController policyController,
      ProfileResultCollector profileResultCollector, ExceptionReporter exceptionReporter) {
    return new CommandExecutor(sharedPref, apiService, policyController, profileResultCollector, exceptionReporter);
  }
}
