/*
 * Records KioskViewModel's fully qualified name as the string key for its Boolean marker entry.
 */
package ru.ixdaza.mdm.screens.kiosk;

public final class KioskViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.ixdaza.mdm.screens.kiosk.KioskViewModel";

  static KioskViewModel keepFieldType;
}
