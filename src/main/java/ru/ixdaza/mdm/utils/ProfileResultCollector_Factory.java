/*
 * Supplies ProfileResultCollector, which takes no dependencies. create() returns one shared
 * factory kept in a lazily initialized holder class, while get() builds a new collector on each
 * call.
 */
package ru.ixdaza.mdm.utils;

import dagger.internal.Factory;

public final class ProfileResultCollector_Factory implements Factory<ProfileResultCollector> {
  @Override
  public ProfileResultCollector get() {
    return newInstance();
  }

  public static ProfileResultCollector_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ProfileResultCollector newInstance() {
    return new ProfileResultCollector();
  }

  private static final class InstanceHolder {
    static final ProfileResultCollector_Factory INSTANCE = new ProfileResultCollector_Factory();
  }
}
