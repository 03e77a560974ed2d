/*
 * Sets the commandExecutor field of a RingtoneActivity that already exists. injectMembers pulls
 * one CommandExecutor from the stored provider and hands it to the static injectCommandExecutor,
 * which writes the field.
 */
package ru.ixdaza.mdm.screens.ringtone;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.utils.CommandExecutor;

public final class RingtoneActivity_MembersInjector implements MembersInjector<RingtoneActivity> {
  private final Provider<CommandExecutor> commandExecutorProvider;

  public RingtoneActivity_MembersInjector(Provider<CommandExecutor> commandExecutorProvider) {
    this.commandExecutorProvider = commandExecutorProvider;
  }

  public static MembersInjector<RingtoneActivity> create(
      Provider<CommandExecutor> commandExecutorProvider) {
    return new RingtoneActivity_MembersInjector(commandExecutorProvider);
  }

  public static MembersInjector<RingtoneActivity> create(
      javax.inject.Provider<CommandExecutor> commandExecutorProvider) {
    return new RingtoneActivity_MembersInjector(Providers.asDaggerProvider(commandExecutorProvider));
  }

  @Override
  public void injectMembers(RingtoneActivity instance) {
    injectCommandExecutor(instance, commandExecutorProvider.get());
  }

  public static void injectCommandExecutor(RingtoneActivity instance,
      CommandExecutor commandExecutor) {
    // Writes the field directly, so commandExecutor cannot be private in RingtoneActivity. The
    // static form lets a caller set the field with an executor it already holds, without going
    // through a provider.
    instance.commandExecutor = commandExecutor;
  }
}
