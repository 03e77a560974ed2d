/*
 * Sets the preference helper, API service and command executor fields of an MdmAgentService that
 * already exists. injectMembers draws one value from each stored provider and assigns it through
 * the matching static inject method, in the order sharedPref, apiService, commandExecutor. The
 * static methods write the fields directly and can be called without providers.
 */
package ru.ixdaza.mdm.utils;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper;
import ru.ixdaza.mdm.data.network.ApiService;

public final class MdmAgentService_MembersInjector implements MembersInjector<MdmAgentService> {
  private final Provider<ISharedPreferenceHelper> sharedPrefProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<CommandExecutor> commandExecutorProvider;

  public MdmAgentService_MembersInjector(Provider<ISharedPreferenceHelper> sharedPrefProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<CommandExecutor> commandExecutorProvider) {
    this.sharedPrefProvider = sharedPrefProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.commandExecutorProvider = commandExecutorProvider;
  }

  public static MembersInjector<MdmAgentService> create(
      Provider<ISharedPreferenceHelper> sharedPrefProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<CommandExecutor> commandExecutorProvider) {
    // This overload stores the Dagger providers as given; the javax.inject overload below wraps
    // each one first.
    return new MdmAgentService_MembersInjector(sharedPrefProvider, apiServiceProvider, commandExecutorProvider);
  }

  public static MembersInjector<MdmAgentService> create(
      javax.inject.Provider<ISharedPreferenceHelper> sharedPrefProvider,
      javax.inject.Provider<ApiService> apiServiceProvider,
      javax.inject.Provider<CommandExecutor> commandExecutorProvider) {
    return new MdmAgentService_MembersInjector(Providers.asDaggerProvider(sharedPrefProvider), Providers.asDaggerProvider(apiServiceProvider), Providers.asDaggerProvider(commandExecutorProvider));
  }

  @Override
  public void injectMembers(MdmAgentService instance) {
    injectSharedPref(instance, sharedPrefProvider.get());
    injectApiService(instance, apiServiceProvider.get());
    // If this provider is backed by CommandExecutor_Factory, fetching here also builds a
    // DevicePolicyController, an ExceptionReporter and the executor's other dependencies. That
    // makes this step the costliest of the three.
    injectCommandExecutor(instance, commandExecutorProvider.get());
  }

  public static void injectSharedPref(MdmAgentService instance, ISharedPreferenceHelper sharedPref) {
    // Because these are direct field writes, sharedPref, apiService and commandExecutor cannot be
    // private in MdmAgentService.
    instance.sharedPref = sharedPref;
  }

  public static void injectApiService(MdmAgentService instance, ApiService apiService) {
    instance.apiService = apiService;
  }

  public static void injectCommandExecutor(MdmAgentService instance,
      CommandExecutor commandExecutor) {
    instance.commandExecutor = commandExecutor;
  }
}
