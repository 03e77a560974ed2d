/*
 * Builds a DeviceInfoFetcher from an Android Context and a SharedPreferenceHelper. On each get()
 * it asks both stored providers for values and passes them to newInstance. The other factories
 * here take the ISharedPreferenceHelper interface, but this one needs the concrete
 * SharedPreferenceHelper class, so the graph must provide that class type itself; a binding for
 * the interface alone does not satisfy it.
 */
package ru.ixdaza.mdm.utils;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.local.SharedPreferenceHelper;

public final class DeviceInfoFetcher_Factory implements Factory<DeviceInfoFetcher> {
  private final Provider<Context> contextProvider;

  private final Provider<SharedPreferenceHelper> sharedPreferenceHelperProvider;

  public DeviceInfoFetcher_Factory(Provider<Context> contextProvider,
      Provider<SharedPreferenceHelper> sharedPreferenceHelperProvider) {
    this.contextProvider = contextProvider;
    this.sharedPreferenceHelperProvider = sharedPreferenceHelperProvider;
  }

  @Override
  public DeviceInfoFetcher get() {
    // The Context is fetched before the helper. Each call returns a new DeviceInfoFetcher, because
    // newInstance always calls the constructor.
    return newInstance(contextProvider.get(), sharedPreferenceHelperProvider.get());
  }

  public static DeviceInfoFetcher_Factory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<SharedPreferenceHelper> sharedPreferenceHelperProvider) {
    return new DeviceInfoFetcher_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(sharedPreferenceHelperProvider));
  }

  public static DeviceInfoFetcher_Factory create(Provider<Context> contextProvider,
      Provider<SharedPreferenceHelper> sharedPreferenceHelperProvider) {
    return new DeviceInfoFetcher_Factory(contextProvider, sharedPreferenceHelperProvider);
  }

  public static DeviceInfoFetcher newInstance(Context context,
      SharedPreferenceHelper sharedPreferenceHelper) {
    return new DeviceInfoFetcher(context, sharedPreferenceHelper);
  }
}
