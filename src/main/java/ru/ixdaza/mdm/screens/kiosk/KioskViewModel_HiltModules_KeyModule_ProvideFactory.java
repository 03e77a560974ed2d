/*
 * Serves KioskViewModel's true map marker as a Dagger Factory. The create method returns one
 * instance from a holder class that is initialized on first use, and get forwards to
 * KeyModule.provide.
 */
package ru.ixdaza.mdm.screens.kiosk;

import dagger.internal.Factory;

public final class KioskViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static KioskViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return KioskViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final KioskViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new KioskViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
