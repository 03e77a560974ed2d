/*
 * Builds DevicePolicyController objects from a Context, a preference helper and a deferred handle
 * to CommandExecutor. get() never calls the CommandExecutor provider itself. Instead it wraps the
 * provider in DoubleCheck.lazy, so the executor is created on the first read of that Lazy and the
 * same instance is returned on later reads of the same handle. This lets the controller be built
 * even though CommandExecutor_Factory needs a DevicePolicyController up front.
 */
package ru.ixdaza.mdm.utils;

import android.content.Context;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper;

public final class DevicePolicyController_Factory implements Factory<DevicePolicyController> {
  private final Provider<Context> contextProvider;

  private final Provider<ISharedPreferenceHelper> sharedPrefProvider;

  private final Provider<CommandExecutor> commandExecutorLazyProvider;

  public DevicePolicyController_Factory(Provider<Context> contextProvider,
      Provider<ISharedPreferenceHelper> sharedPrefProvider,
      Provider<CommandExecutor> commandExecutorLazyProvider) {
    this.contextProvider = contextProvider;
    this.sharedPrefProvider = sharedPrefProvider;
    this.commandExecutorLazyProvider = commandExecutorLazyProvider;
  }

  @Override
  public DevicePolicyController get() {
    // A fresh Lazy is made on every get(). Two DevicePolicyController objects therefore each
    // obtain their own CommandExecutor on first use, unless the underlying provider itself returns
    // a shared instance.
    return newInstance(contextProvider.get(), sharedPrefProvider.get(), DoubleCheck.lazy(commandExecutorLazyProvider));
  }

  public static DevicePolicyController_Factory create(
      javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<ISharedPreferenceHelper> sharedPrefProvider,
      javax.inject.Provider<CommandExecutor> commandExecutorLazyProvider) {
    return new DevicePolicyController_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(sharedPrefProvider), Providers.asDaggerProvider(commandExecutorLazyProvider));
  }

  public static DevicePolicyController_Factory create(Provider<Context> contextProvider,
      Provider<ISharedPreferenceHelper> sharedPrefProvider,
      Provider<CommandExecutor> commandExecutorLazyProvider) {
    return new DevicePolicyController_Factory(contextProvider, sharedPrefProvider, commandExecutorLazyProvider);
  }

  public static DevicePolicyController newInstance(Context context, ISharedPreferenceHelper sharedPref,
      Lazy<CommandExecutor> commandExecutorLazy) {
    return new DevicePolicyController(context, sharedPref, commandExecutorLazy);
  }
}
