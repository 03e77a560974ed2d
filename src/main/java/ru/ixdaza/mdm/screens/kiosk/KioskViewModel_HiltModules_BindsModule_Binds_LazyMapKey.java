/*
 * Records KioskViewModel's fully qualified name as the string key for its ViewModel map binding.
 */
package ru.ixdaza.mdm.screens.kiosk;

public final class KioskViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "ru.ixdaza.mdm.screens.kiosk.KioskViewModel";

  static KioskViewModel keepFieldType;
}
