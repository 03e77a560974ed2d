/*
 * Exposes KeyModule.provide() as a Dagger factory for the marker value, and create() returns one
 * shared instance.
 */
package ru.ixdaza.mdm.screens;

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

  /**
   * Builds the shared instance only when create() first touches it, and JVM class initialisation
   * keeps it single across threads.
   */
  private static final class InstanceHolder {
    static final EnrollmentViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EnrollmentViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
