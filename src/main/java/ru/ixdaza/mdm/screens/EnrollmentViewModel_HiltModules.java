/*
 * Registers EnrollmentViewModel in Hilt's ViewModel multibinding maps under a class-name key.
 * BindsModule maps that key to the injected instance, typed as ViewModel. KeyModule puts a true
 * marker under the same key.
 */
package ru.ixdaza.mdm.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class EnrollmentViewModel_HiltModules {
  private EnrollmentViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(EnrollmentViewModel.class)
    public abstract ViewModel binds(EnrollmentViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(EnrollmentViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
