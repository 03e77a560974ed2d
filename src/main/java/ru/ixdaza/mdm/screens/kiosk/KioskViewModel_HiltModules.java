/*
 * Registers KioskViewModel under a lazy class key in two Dagger maps. BindsModule binds it into
 * the ViewModel map, and KeyModule puts a true Boolean marker under the same key.
 */
package ru.ixdaza.mdm.screens.kiosk;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class KioskViewModel_HiltModules {
  private KioskViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(KioskViewModel.class)
    public abstract ViewModel binds(KioskViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(KioskViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
