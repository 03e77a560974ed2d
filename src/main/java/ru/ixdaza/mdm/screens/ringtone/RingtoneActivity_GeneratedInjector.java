/*
 * Declares the one member-injection entry point a Dagger component exposes for RingtoneActivity.
 */
package ru.ixdaza.mdm.screens.ringtone;

public interface RingtoneActivity_GeneratedInjector {
  void injectRingtoneActivity(RingtoneActivity ringActivity);
}
