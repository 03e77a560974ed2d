/*
 * Builds a DeviceController from a single DevicePolicyController. get() fetches the controller
 * from the stored provider and passes it to newInstance, which calls the constructor. The
 * javax.inject overload of create wraps its argument with Providers.asDaggerProvider before
 * storing it.
 */
package ru.ixdaza.mdm.utils;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class DeviceController_Factory implements Factory<DeviceController> {
  private final Provider<DevicePolicyController> policyControllerProvider;

  public DeviceController_Factory(Provider<DevicePolicyController> policyControllerProvider) {
    this.policyControllerProvider = policyControllerProvider;
  }

  @Override
  public DeviceController get() {
    return newInstance(policyControllerProvider.get());
  }

  public static DeviceController_Factory create(
      javax.inject.Provider<DevicePolicyController> policyControllerProvider) {
    // Both create overloads end in the same constructor, so either provider type gives the same
    // behaviour.
    return new DeviceController_Factory(Providers.asDaggerProvider(policyControllerProvider));
  }

  public static DeviceController_Factory create(
      Provider<DevicePolicyController> policyControllerProvider) {
    return new DeviceController_Factory(policyControllerProvider);
  }

  public static DeviceController newInstance(DevicePolicyController policyController) {
    return new DeviceController(policyController);
  }
}
