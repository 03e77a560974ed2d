/*
 * Fills three AppClass fields, the worker factory, device controller and exception reporter, from
 * Dagger providers. The constructor or a static create method stores one provider per field. Each
 * injectMembers call then asks each provider for a value and assigns it. The static inject*
 * methods write a single field. They assign the fields directly, so those fields must not be
 * private in AppClass.
 */
package ru.ixdaza.mdm;

import androidx.hilt.work.HiltWorkerFactory;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.utils.DeviceController;
import ru.ixdaza.mdm.utils.ExceptionReporter;

public final class AppClass_MembersInjector implements MembersInjector<AppClass> {
  /**
   * Each provider is kept as given and only queried inside injectMembers, so whether a value is
   * shared or new depends on its binding's scope.
   */
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<DeviceController> deviceControllerProvider;

  private final Provider<ExceptionReporter> exceptionReporterProvider;

  public AppClass_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<DeviceController> deviceControllerProvider,
      Provider<ExceptionReporter> exceptionReporterProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.deviceControllerProvider = deviceControllerProvider;
    this.exceptionReporterProvider = exceptionReporterProvider;
  }

  public static MembersInjector<AppClass> create(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<DeviceController> deviceControllerProvider,
      Provider<ExceptionReporter> exceptionReporterProvider) {
    return new AppClass_MembersInjector(workerFactoryProvider, deviceControllerProvider, exceptionReporterProvider);
  }

  /**
   * This overload takes javax.inject providers and wraps each one with Providers.asDaggerProvider,
   * then builds the same injector as the overload above.
   */
  public static MembersInjector<AppClass> create(
      javax.inject.Provider<HiltWorkerFactory> workerFactoryProvider,
      javax.inject.Provider<DeviceController> deviceControllerProvider,
      javax.inject.Provider<ExceptionReporter> exceptionReporterProvider) {
    return new AppClass_MembersInjector(Providers.asDaggerProvider(workerFactoryProvider), Providers.asDaggerProvider(deviceControllerProvider), Providers.asDaggerProvider(exceptionReporterProvider));
  }

  /**
   * Fields are filled in a fixed order: worker factory, then device controller, then exception
   * reporter. Each provider is called exactly once per call.
   */
  @Override
  public void injectMembers(AppClass instance) {
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectDeviceController(instance, deviceControllerProvider.get());
    injectExceptionReporter(instance, exceptionReporterProvider.get());
  }

  /**
   * These static setters need no injector instance, so a single field can be assigned from an
   * already-resolved value.
   */
  public static void injectWorkerFactory(AppClass instance, HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectDeviceController(AppClass instance, DeviceController deviceController) {
    instance.deviceController = deviceController;
  }

  public static void injectExceptionReporter(AppClass instance,
      ExceptionReporter exceptionReporter) {
    instance.exceptionReporter = exceptionReporter;
  }
}
