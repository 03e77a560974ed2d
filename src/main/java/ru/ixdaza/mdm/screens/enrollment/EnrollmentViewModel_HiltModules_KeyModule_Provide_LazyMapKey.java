/*
 * Records the view model's fully qualified class name as the string key for KeyModule's Boolean
 * map entry.
 */
package ru.ixdaza.mdm.screens.enrollment;

public final class EnrollmentViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.ixdaza.mdm.screens.enrollment.EnrollmentViewModel";

  static EnrollmentViewModel keepFieldType;
}
