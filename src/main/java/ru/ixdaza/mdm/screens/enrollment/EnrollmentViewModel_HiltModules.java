/*
 * Registers EnrollmentViewModel in two Dagger maps that are keyed lazily by its class. BindsModule
 * binds the view model into a map of ViewModel instances. KeyModule adds an entry holding true,
 * under the same key, to a map of Boolean markers.
 */
package ru.ixdaza.mdm.screens.enrollment;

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
