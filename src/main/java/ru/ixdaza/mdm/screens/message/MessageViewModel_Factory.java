/*
 * Builds MessageViewModel objects for Dagger. It holds one provider per constructor argument, and
 * each get() asks both providers for a value and passes them to the constructor through
 * newInstance. The two create overloads differ only in provider type: javax.inject providers are
 * wrapped with Providers.asDaggerProvider before they are stored.
 */
package ru.ixdaza.mdm.screens.message;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper;
import ru.ixdaza.mdm.data.network.ApiService;

public final class MessageViewModel_Factory implements Factory<MessageViewModel> {
  private final Provider<ApiService> apiServiceProvider;

  private final Provider<ISharedPreferenceHelper> sharedPrefProvider;

  public MessageViewModel_Factory(Provider<ApiService> apiServiceProvider,
      Provider<ISharedPreferenceHelper> sharedPrefProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.sharedPrefProvider = sharedPrefProvider;
  }

  @Override
  public MessageViewModel get() {
    // Both providers are queried on every call, so each get() builds a new view model. Whether the
    // ApiService and preference helper are shared between view models depends on how those
    // providers were bound.
    return newInstance(apiServiceProvider.get(), sharedPrefProvider.get());
  }

  public static MessageViewModel_Factory create(
      javax.inject.Provider<ApiService> apiServiceProvider,
      javax.inject.Provider<ISharedPreferenceHelper> sharedPrefProvider) {
    return new MessageViewModel_Factory(Providers.asDaggerProvider(apiServiceProvider), Providers.asDaggerProvider(sharedPrefProvider));
  }

  public static MessageViewModel_Factory create(Provider<ApiService> apiServiceProvider,
      Provider<ISharedPreferenceHelper> sharedPrefProvider) {
    return new MessageViewModel_Factory(apiServiceProvider, sharedPrefProvider);
  }

  public static MessageViewModel newInstance(ApiService apiService,
      ISharedPreferenceHelper sharedPref) {
    return new MessageViewModel(apiService, sharedPref);
  }
}
