/*
 * Holds the class name that keys the KeyModule entry, the same key as the BindsModule entry.
 */
package ru.ixdaza.mdm.screens;

public final class EnrollmentViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.ixdaza.mdm.screens.EnrollmentViewModel";

  static EnrollmentViewModel keepFieldType;
}
