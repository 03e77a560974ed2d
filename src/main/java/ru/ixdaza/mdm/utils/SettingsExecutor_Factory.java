/*
 * Builds SettingsExecutor instances for Dagger from the same four dependencies as the permission
 * executor factory: preference helper, API service, policy controller and profile result
 * collector. The providers are stored at construction and resolved only inside get(), which
 * fetches each one and forwards them to newInstance. Two create() overloads cover the javax.inject
 * and Dagger provider types, and the javax.inject form is converted with
 * Providers.asDaggerProvider.
 */
package ru.ixdaza.mdm.utils;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper;
import ru.ixdaza.mdm.data.network.ApiService;

public final class SettingsExecutor_Factory implements Factory<SettingsExecutor> {
  private final Provider<ISharedPreferenceHelper> sharedPrefProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<DevicePolicyController> policyControllerProvider;

  /**
   * Resolved on every get(). If its binding yields a new ProfileResultCollector each time, each
   * SettingsExecutor gets its own collector.
   */
  private final Provider<ProfileResultCollector> profileResultCollectorProvider;

  public SettingsExecutor_Factory(Provider<ISharedPreferenceHelper> sharedPrefProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<DevicePolicyController> policyControllerProvider,
      Provider<ProfileResultCollector> profileResultCollectorProvider) {
    this.sharedPrefProvider = sharedPrefProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.policyControllerProvider = policyControllerProvider;
    this.profileResultCollectorProvider = profileResultCollectorProvider;
  }

  @Override
  public SettingsExecutor get() {
    // No instance is cached here, so repeated get() calls yield distinct SettingsExecutor objects.
    return newInstance(sharedPrefProvider.get(), apiServiceProvider.get(), policyControllerProvider.get(), profileResultCollectorProvider.get());
  }

  public static SettingsExecutor_Factory create(
      javax.inject.Provider<ISharedPreferenceHelper> sharedPrefProvider,
      javax.inject.Provider<ApiService> apiServiceProvider,
      javax.inject.Provider<DevicePolicyController> policyControllerProvider,
      javax.inject.Provider<ProfileResultCollector> profileResultCollectorProvider) {
    return new SettingsExecutor_Factory(Providers.asDaggerProvider(sharedPrefProvider), Providers.asDaggerProvider(apiServiceProvider), Providers.asDaggerProvider(policyControllerProvider), Providers.asDaggerProvider(profileResultCollectorProvider));
  }

  /**
   * Overload for providers that are already of Dagger's type; they are stored as given, without
   * wrapping.
   */
  public static SettingsExecutor_Factory create(
      Provider<ISharedPreferenceHelper> sharedPrefProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<DevicePolicyController> policyControllerProvider,
      Provider<ProfileResultCollector> profileResultCollectorProvider) {
    return new SettingsExecutor_Factory(sharedPrefProvider, apiServiceProvider, policyControllerProvider, profileResultCollectorProvider);
  }

  /**
   * A plain constructor call, kept separate so that code with ready instances can build an
   * executor without providers.
   */
  public static SettingsExecutor newInstance(ISharedPreferenceHelper sharedPref,
      ApiService apiService, DevicePolicyController policyController,
      ProfileResultCollector profileResultCollector) {
    return new SettingsExecutor(sharedPref, apiService, policyController, profileResultCollector);
  }
}
