/*
 * Supplies WebRtcControllerStub, which needs no dependencies. create() hands out one lazily built
 * shared factory from a holder class, and get() returns a fresh stub on each call.
 */
package ru.ixdaza.mdm.utils;

import dagger.internal.Factory;

public final class WebRtcControllerStub_Factory implements Factory<WebRtcControllerStub> {
  @Override
  public WebRtcControllerStub get() {
    return newInstance();
  }

  public static WebRtcControllerStub_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static WebRtcControllerStub newInstance() {
    return new WebRtcControllerStub();
  }

  private static final class InstanceHolder {
    static final WebRtcControllerStub_Factory INSTANCE = new WebRtcControllerStub_Factory();
  }
}
