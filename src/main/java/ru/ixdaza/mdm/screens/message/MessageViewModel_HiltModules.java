/*
 * Registers MessageViewModel in Dagger map multibindings under a lazily resolved class key.
 * BindsModule puts the view model into a map of ViewModel values, and KeyModule puts true under
 * the same key into a map of booleans.
 */
package ru.ixdaza.mdm.screens.message;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class MessageViewModel_HiltModules {
  private MessageViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(MessageViewModel.class)
    public abstract ViewModel binds(MessageViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(MessageViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
