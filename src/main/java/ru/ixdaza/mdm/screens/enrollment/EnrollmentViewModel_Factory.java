/*
 * Builds EnrollmentViewModel instances from seven providers held in fields. The get method asks
 * each provider for one value and passes the values, in constructor order, to newInstance, which
 * calls the EnrollmentViewModel constructor. The two create overloads differ only in the provider
 * type they accept: the javax.inject version first wraps each provider with
 * Providers.asDaggerProvider. Nothing is cached here, so every get call builds a new view model
 * and asks every provider again.
 */
package ru.ixdaza.mdm.screens.enrollment;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper;
import ru.ixdaza.mdm.data.network.ApiService;
import ru.ixdaza.mdm.domain.IDeviceInfoFetcher;
import ru.ixdaza.mdm.utils.CommandExecutor;
import ru.ixdaza.mdm.utils.DevicePolicyController;
import ru.ixdaza.mdm.utils.SettingsExecutor;

public final class EnrollmentViewModel_Factory implements Factory<EnrollmentViewModel> {
  /**
   * Each field keeps a provider rather than a value, so dependencies are resolved only when get
   * runs. Whether a call receives a shared object or a fresh one depends on the provider.
   */
  private final Provider<ISharedPreferenceHelper> sharedPrefProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<IDeviceInfoFetcher> deviceInfoFetcherProvider;

  private final Provider<Context> contextProvider;

  private final Provider<DevicePolicyController> devicePolicyControllerProvider;

  private final Provider<CommandExecutor> commandExecutorProvider;

  private final Provider<SettingsExecutor> settingsExecutorProvider;

  public EnrollmentViewModel_Factory(Provider<ISharedPreferenceHelper> sharedPrefProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<IDeviceInfoFetcher> deviceInfoFetcherProvider, Provider<Context> contextProvider,
      Provider<DevicePolicyController> devicePolicyControllerProvider,
      Provider<CommandExecutor> commandExecutorProvider,
      Provider<SettingsExecutor> settingsExecutorProvider) {
    this.sharedPrefProvider = sharedPrefProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.deviceInfoFetcherProvider = deviceInfoFetcherProvider;
    this.contextProvider = contextProvider;
    this.devicePolicyControllerProvider = devicePolicyControllerProvider;
    this.commandExecutorProvider = commandExecutorProvider;
    this.settingsExecutorProvider = settingsExecutorProvider;
  }

  @Override
  public EnrollmentViewModel get() {
    // The argument order must match the parameter list of newInstance. If any provider's get
    // throws, construction stops before the view model exists.
    return newInstance(sharedPrefProvider.get(), apiServiceProvider.get(), deviceInfoFetcherProvider.get(), contextProvider.get(), devicePolicyControllerProvider.get(), commandExecutorProvider.get(), settingsExecutorProvider.get());
  }

  /**
   * This overload takes javax.inject providers and wraps each of the seven with
   * Providers.asDaggerProvider, so the constructor sees a single provider type.
   */
  public static EnrollmentViewModel_Factory create(
      javax.inject.Provider<ISharedPreferenceHelper> sharedPrefProvider,
      javax.inject.Provider<ApiService> apiServiceProvider,
      javax.inject.Provider<IDeviceInfoFetcher> deviceInfoFetcherProvider,
      javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<DevicePolicyController> devicePolicyControllerProvider,
      javax.inject.Provider<CommandExecutor> commandExecutorProvider,
      javax.inject.Provider<SettingsExecutor> settingsExecutorProvider) {
    return new EnrollmentViewModel_Factory(Providers.asDaggerProvider(sharedPrefProvider), Providers.asDaggerProvider(apiServiceProvider), Providers.asDaggerProvider(deviceInfoFetcherProvider), Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(devicePolicyControllerProvider), Providers.asDaggerProvider(commandExecutorProvider), Providers.asDaggerProvider(settingsExecutorProvider));
  }

  /**
   * This overload takes providers that are already Dagger's type and passes them through
   * unchanged.
   */
  public static EnrollmentViewModel_Factory create(
      Provider<ISharedPreferenceHelper> sharedPrefProvider, Provider<ApiService> apiServiceProvider,
      Provider<IDeviceInfoFetcher> deviceInfoFetcherProvider, Provider<Context> contextProvider,
      Provider<DevicePolicyController> devicePolicyControllerProvider,
      Provider<CommandExecutor> commandExecutorProvider,
      Provider<SettingsExecutor> settingsExecutorProvider) {
    return new EnrollmentViewModel_Factory(sharedPrefProvider, apiServiceProvider, deviceInfoFetcherProvider, contextProvider, devicePolicyControllerProvider, commandExecutorProvider, settingsExecutorProvider);
  }

  /**
   * Being static, it lets callers that already hold the seven values build the view model without
   * a factory instance.
   */
  public static EnrollmentViewModel newInstance(ISharedPreferenceHelper sharedPref,
      ApiService apiService, IDeviceInfoFetcher deviceInfoFetcher, Context context,
      DevicePolicyController devicePolicyController, CommandExecutor commandExecutor,
      SettingsExecutor settingsExecutor) {
    return new EnrollmentViewModel(sharedPref, apiService, deviceInfoFetcher, context, devicePolicyController, commandExecutor, settingsExecutor);
  }
}
