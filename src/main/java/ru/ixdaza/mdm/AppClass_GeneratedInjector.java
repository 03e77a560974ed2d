/*
 * Declares one method that accepts an AppClass to inject its members.
 */
package ru.ixdaza.mdm;

public interface AppClass_GeneratedInjector {
  void injectAppClass(AppClass appClass);
}
