/*
 * Declares the method through which a BlockActivity instance receives its injected members.
 */
package ru.ixdaza.mdm.screens;

public interface BlockActivity_GeneratedInjector {
  void injectBlockActivity(BlockActivity blockActivity);
}
