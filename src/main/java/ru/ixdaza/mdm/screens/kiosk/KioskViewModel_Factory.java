/*
 * Builds KioskViewModel instances from a shared-preferences helper provider and a Context
 * provider. The get method resolves both values and passes them to newInstance, which calls the
 * constructor. Nothing is cached, so each get call yields a new view model. The javax.inject
 * create overload adapts its providers with Providers.asDaggerProvider, while the other overload
 * passes Dagger providers through unchanged.
 */
package ru.ixdaza.mdm.screens.kiosk;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper;

public final class KioskViewModel_Factory implements Factory<KioskViewModel> {
  private final Provider<ISharedPreferenceHelper> sharedPrefProvider;

  private final Provider<Context> contextProvider;

  public KioskViewModel_Factory(Provider<ISharedPreferenceHelper> sharedPrefProvider,
      Provider<Context> contextProvider) {
    this.sharedPrefProvider = sharedPrefProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public KioskViewModel get() {
    // The shared preferences helper is resolved before the Context, matching the constructor's
    // parameter order.
    return newInstance(sharedPrefProvider.get(), contextProvider.get());
  }

  public static KioskViewModel_Factory create(
      javax.inject.Provider<ISharedPreferenceHelper> sharedPrefProvider,
      javax.inject.Provider<Context> contextProvider) {
    return new KioskViewModel_Factory(Providers.asDaggerProvider(sharedPrefProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static KioskViewModel_Factory create(
      Provider<ISharedPreferenceHelper> sharedPrefProvider, Provider<Context> contextProvider) {
    return new KioskViewModel_Factory(sharedPrefProvider, contextProvider);
  }

  public static KioskViewModel newInstance(ISharedPreferenceHelper sharedPref, Context context) {
    return new KioskViewModel(sharedPref, context);
  }
}
