/*
 * Holds the class name used as the lazy map key for the BindsModule entry.
 */
package ru.ixdaza.mdm.screens;

public final class EnrollmentViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.ixdaza.mdm.screens.EnrollmentViewModel";

  static EnrollmentViewModel keepFieldType;
}
