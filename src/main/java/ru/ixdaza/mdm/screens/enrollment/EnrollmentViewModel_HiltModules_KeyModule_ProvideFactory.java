/*
 * Exposes KeyModule's true marker as a Dagger Factory of Boolean. The create method returns one
 * shared instance from a holder class that the JVM initializes on first access. Both get and
 * provide return whatever KeyModule.provide gives.
 */
package ru.ixdaza.mdm.screens.enrollment;

import dagger.internal.Factory;

public final class EnrollmentViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static EnrollmentViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return EnrollmentViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final EnrollmentViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EnrollmentViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
