/*
 * Builds PermissionExecutor instances for Dagger from four dependencies whose providers are stored
 * at construction. create() accepts either javax.inject or Dagger providers and converts the
 * former with Providers.asDaggerProvider. get() resolves all four providers on each call and hands
 * them to newInstance. newInstance is the one place that fixes the constructor argument order, so
 * both paths stay in step with PermissionExecutor's signature.
 */
package ru.ixdaza.mdm.utils;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper;
import ru.ixdaza.mdm.data.network.ApiService;

public final class PermissionExecutor_Factory implements Factory<PermissionExecutor> {
  private final Provider<ISharedPreferenceHelper> sharedPrefProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<DevicePolicyController> policyControllerProvider;

  private final Provider<ProfileResultCollector> profileResultCollectorProvider;

  public PermissionExecutor_Factory(Provider<ISharedPreferenceHelper> sharedPrefProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<DevicePolicyController> policyControllerProvider,
      Provider<ProfileResultCollector> profileResultCollectorProvider) {
    this.sharedPrefProvider = sharedPrefProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.policyControllerProvider = policyControllerProvider;
    this.profileResultCollectorProvider = profileResultCollectorProvider;
  }

  @Override
  public PermissionExecutor get() {
    // Each call asks every provider again and constructs a new PermissionExecutor. Whether the
    // dependencies themselves are shared depends on what the providers return.
    return newInstance(sharedPrefProvider.get(), apiServiceProvider.get(), policyControllerProvider.get(), profileResultCollectorProvider.get());
  }

  public static PermissionExecutor_Factory create(
      javax.inject.Provider<ISharedPreferenceHelper> sharedPrefProvider,
      javax.inject.Provider<ApiService> apiServiceProvider,
      javax.inject.Provider<DevicePolicyController> policyControllerProvider,
      javax.inject.Provider<ProfileResultCollector> profileResultCollectorProvider) {
    // Overload for javax.inject providers: each one is wrapped so that the constructor only deals
    // with Dagger's Provider type.
    return new PermissionExecutor_Factory(Providers.asDaggerProvider(sharedPrefProvider), Providers.asDaggerProvider(apiServiceProvider), Providers.asDaggerProvider(policyControllerProvider), Providers.asDaggerProvider(profileResultCollectorProvider));
  }

  public static PermissionExecutor_Factory create(
      Provider<ISharedPreferenceHelper> sharedPrefProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<DevicePolicyController> policyControllerProvider,
      Provider<ProfileResultCollector> profileResultCollectorProvider) {
    return new PermissionExecutor_Factory(sharedPrefProvider, apiServiceProvider, policyControllerProvider, profileResultCollectorProvider);
  }

  /**
   * Builds an executor without providers when the caller already holds the four instances. The
   * argument order here must match PermissionExecutor's constructor.
   */
  public static PermissionExecutor newInstance(ISharedPreferenceHelper sharedPref,
      ApiService apiService, DevicePolicyController policyController,
      ProfileResultCollector profileResultCollector) {
    return new PermissionExecutor(sharedPref, apiService, policyController, profileResultCollector);
  }
}
