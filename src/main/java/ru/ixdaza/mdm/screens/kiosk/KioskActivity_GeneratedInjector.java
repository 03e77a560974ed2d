/*
 * Declares the method through which a KioskActivity instance receives its injected members.
 */
package ru.ixdaza.mdm.screens.kiosk;

public interface KioskActivity_GeneratedInjector {
  void injectKioskActivity(KioskActivity kioskActivity);
}
