/*
 * Builds DeviceInfoManager instances for Dagger from a single SharedPreferences provider, which is
 * resolved only when get() runs and is then passed to newInstance. The create() overloads accept
 * javax.inject or Dagger providers and convert the former with Providers.asDaggerProvider.
 */
package ru.ixdaza.mdm.worker;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class DeviceInfoManager_Factory implements Factory<DeviceInfoManager> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public DeviceInfoManager_Factory(Provider<SharedPreferences> sharedPreferencesProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public DeviceInfoManager get() {
    // Builds a new DeviceInfoManager on each call. The SharedPreferences it receives is whatever
    // the provider returns at that moment.
    return newInstance(sharedPreferencesProvider.get());
  }

  public static DeviceInfoManager_Factory create(
      javax.inject.Provider<SharedPreferences> sharedPreferencesProvider) {
    return new DeviceInfoManager_Factory(Providers.asDaggerProvider(sharedPreferencesProvider));
  }

  public static DeviceInfoManager_Factory create(
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new DeviceInfoManager_Factory(sharedPreferencesProvider);
  }

  public static DeviceInfoManager newInstance(SharedPreferences sharedPreferences) {
    return new DeviceInfoManager(sharedPreferences);
  }
}
