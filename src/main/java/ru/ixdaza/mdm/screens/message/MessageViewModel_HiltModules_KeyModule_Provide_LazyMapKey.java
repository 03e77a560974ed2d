/*
 * Gives the fully qualified MessageViewModel name used as the lazy class key of KeyModule.provide.
 */
package ru.ixdaza.mdm.screens.message;

public final class MessageViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MessageViewModel keepFieldType = null;

  public static String lazyClassKeyName = "ru.ixdaza.mdm.screens.message.MessageViewModel";
}
