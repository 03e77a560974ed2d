/*
 * Records the view model's fully qualified class name as the string key for the ViewModel map
 * binding.
 */
package ru.ixdaza.mdm.screens.enrollment;

public final class EnrollmentViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.ixdaza.mdm.screens.enrollment.EnrollmentViewModel";

  static EnrollmentViewModel keepFieldType;
}
