/*
 * Fills three fields of a KioskActivity (the shared preferences helper, the API service and the
 * profile result collector) from providers captured at construction. Each injectMembers call
 * fetches a value from each provider and hands it to one of the static inject methods, which write
 * the field directly. Those static methods can also be called alone to set a single field.
 */
package ru.ixdaza.mdm.screens.kiosk;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper;
import ru.ixdaza.mdm.data.network.ApiService;
import ru.ixdaza.mdm.utils.ProfileResultCollector;

public final class KioskActivity_MembersInjector implements MembersInjector<KioskActivity> {
  /**
   * Providers are stored instead of values, so nothing is resolved until injectMembers runs.
   */
  private final Provider<ISharedPreferenceHelper> sharedPrefProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<ProfileResultCollector> profileResultCollectorProvider;

  public KioskActivity_MembersInjector(Provider<ISharedPreferenceHelper> sharedPrefProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<ProfileResultCollector> profileResultCollectorProvider) {
    this.sharedPrefProvider = sharedPrefProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.profileResultCollectorProvider = profileResultCollectorProvider;
  }

  public static MembersInjector<KioskActivity> create(
      Provider<ISharedPreferenceHelper> sharedPrefProvider, Provider<ApiService> apiServiceProvider,
      Provider<ProfileResultCollector> profileResultCollectorProvider) {
    return new KioskActivity_MembersInjector(sharedPrefProvider, apiServiceProvider, profileResultCollectorProvider);
  }

  /**
   * This javax.inject overload wraps each provider with Providers.asDaggerProvider before passing
   * it to the constructor.
   */
  public static MembersInjector<KioskActivity> create(
      javax.inject.Provider<ISharedPreferenceHelper> sharedPrefProvider,
      javax.inject.Provider<ApiService> apiServiceProvider,
      javax.inject.Provider<ProfileResultCollector> profileResultCollectorProvider) {
    return new KioskActivity_MembersInjector(Providers.asDaggerProvider(sharedPrefProvider), Providers.asDaggerProvider(apiServiceProvider), Providers.asDaggerProvider(profileResultCollectorProvider));
  }

  @Override
  public void injectMembers(KioskActivity instance) {
    // Fields are set in this fixed order. If a later provider throws, the earlier fields stay set
    // and the remaining fields keep their previous values.
    injectSharedPref(instance, sharedPrefProvider.get());
    injectApiService(instance, apiServiceProvider.get());
    injectProfileResultCollector(instance, profileResultCollectorProvider.get());
  }

  public static void injectSharedPref(KioskActivity instance, ISharedPreferenceHelper sharedPref) {
    // This is a plain field write with no null check, so a null from the provider is stored as it
    // is.
    instance.sharedPref = sharedPref;
  }

  public static void injectApiService(KioskActivity instance, ApiService apiService) {
    instance.apiService = apiService;
  }

  public static void injectProfileResultCollector(KioskActivity instance,
      ProfileResultCollector profileResultCollector) {
    instance.profileResultCollector = profileResultCollector;
  }
}
