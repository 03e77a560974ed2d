/*
 * Declares one method that accepts a MainActivity to inject its members.
 */
package ru.ixdaza.mdm;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
