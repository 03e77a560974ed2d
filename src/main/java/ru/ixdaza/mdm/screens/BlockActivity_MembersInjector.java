/*
 * Fills the settingsExecutor field of a BlockActivity from a Dagger provider. The provider is
 * captured at construction, and each injectMembers call asks it for a SettingsExecutor and writes
 * that value into the activity.
 */
package ru.ixdaza.mdm.screens;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.utils.SettingsExecutor;

public final class BlockActivity_MembersInjector implements MembersInjector<BlockActivity> {
  private final Provider<SettingsExecutor> settingsExecutorProvider;

  public BlockActivity_MembersInjector(Provider<SettingsExecutor> settingsExecutorProvider) {
    this.settingsExecutorProvider = settingsExecutorProvider;
  }

  public static MembersInjector<BlockActivity> create(
      Provider<SettingsExecutor> settingsExecutorProvider) {
    return new BlockActivity_MembersInjector(settingsExecutorProvider);
  }

  /**
   * This overload takes a javax.inject provider and adapts it to Dagger's provider type before
   * storing it.
   */
  public static MembersInjector<BlockActivity> create(
      javax.inject.Provider<SettingsExecutor> settingsExecutorProvider) {
    return new BlockActivity_MembersInjector(Providers.asDaggerProvider(settingsExecutorProvider));
  }

  @Override
  public void injectMembers(BlockActivity instance) {
    injectSettingsExecutor(instance, settingsExecutorProvider.get());
  }

  public static void injectSettingsExecutor(BlockActivity instance,
      SettingsExecutor settingsExecutor) {
    // This is a direct field write, so the activity's field cannot be private, and a null value is
    // stored as it is.
    instance.settingsExecutor = settingsExecutor;
  }
}
