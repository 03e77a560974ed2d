/*
 * Supplies SharedPreferenceHelper objects for Dagger injection: each get() call takes a Context
 * from the held provider and builds a new helper through newInstance, so nothing is cached between
 * calls.
 */
package ru.ixdaza.mdm.data.local;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class SharedPreferenceHelper_Factory implements Factory<SharedPreferenceHelper> {
  private final Provider<Context> contextProvider;

  public SharedPreferenceHelper_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferenceHelper get() {
    return newInstance(contextProvider.get());
  }

  public static SharedPreferenceHelper_Factory create(
      javax.inject.Provider<Context> contextProvider) {
    // Wraps the javax.inject provider as a Dagger provider so both create overloads reach the same
    // constructor.
    return new SharedPreferenceHelper_Factory(Providers.asDaggerProvider(contextProvider));
  }

  public static SharedPreferenceHelper_Factory create(Provider<Context> contextProvider) {
    return new SharedPreferenceHelper_Factory(contextProvider);
  }

  /**
   * Builds a helper directly from a given Context, with no provider involved.
   */
  public static SharedPreferenceHelper newInstance(Context context) {
    return new SharedPreferenceHelper(context);
  }
}
