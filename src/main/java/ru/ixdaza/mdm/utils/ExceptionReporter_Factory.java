/*
 * Builds ExceptionReporter objects from a Context, a preference helper and the API service. get()
 * asks the three stored providers in that order and passes the results to newInstance, which calls
 * the constructor. The create overloads accept javax.inject or Dagger providers and convert the
 * former, so the fields always hold Dagger providers.
 */
package ru.ixdaza.mdm.utils;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper;
import ru.ixdaza.mdm.data.network.ApiService;

public final class ExceptionReporter_Factory implements Factory<ExceptionReporter> {
  private final Provider<Context> contextProvider;

  private final Provider<ISharedPreferenceHelper> prefsProvider;

  private final Provider<ApiService> apiServiceProvider;

  public ExceptionReporter_Factory(Provider<Context> contextProvider,
      Provider<ISharedPreferenceHelper> prefsProvider, Provider<ApiService> apiServiceProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.apiServiceProvider = apiServiceProvider;
  }

  @Override
  public ExceptionReporter get() {
    // No value is checked here: whatever each provider returns, null included, goes straight into
    // the constructor.
    return newInstance(contextProvider.get(), prefsProvider.get(), apiServiceProvider.get());
  }

  public static ExceptionReporter_Factory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<ISharedPreferenceHelper> prefsProvider,
      javax.inject.Provider<ApiService> apiServiceProvider) {
    return new ExceptionReporter_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(prefsProvider), Providers.asDaggerProvider(apiServiceProvider));
  }

  public static ExceptionReporter_Factory create(Provider<Context> contextProvider,
      Provider<ISharedPreferenceHelper> prefsProvider,
      Provider<ApiService> apiServiceProvider) {
    return new ExceptionReporter_Factory(contextProvider, prefsProvider, apiServiceProvider);
  }

  public static ExceptionReporter newInstance(Context context, ISharedPreferenceHelper prefs,
      ApiService apiService) {
    return new ExceptionReporter(context, prefs, apiService);
  }
}
