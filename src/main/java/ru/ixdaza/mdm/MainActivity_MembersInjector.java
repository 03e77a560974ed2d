/*
 * Injects three MainActivity fields from Dagger providers: a remote-control manager, a
 * shared-preference helper and a permission checker. An instance is built from the three
 * providers, either directly or through create. The create overload for javax.inject providers
 * first adapts them with Providers.asDaggerProvider. Each injectMembers call resolves every
 * provider once and assigns the values through the static inject* setters. Those setters write the
 * activity fields directly, so the fields must be reachable from this package.
 */
package ru.ixdaza.mdm;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.PermissionChecker;
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper;
import ru.ixdaza.mdm.utils.RemoteControlManager;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  /**
   * Providers are stored unresolved, so no dependency is created until injectMembers runs.
   */
  private final Provider<RemoteControlManager> remoteControlManagerProvider;

  private final Provider<SharedPreferenceHelper> sharedPrefProvider;

  /**
   * The PermissionChecker binding is stored under the name usageStatsPermissionCheckerProvider,
   * and injectUsageStatsPermissionChecker writes its value into the activity field of that name.
   */
  private final Provider<PermissionChecker> usageStatsPermissionCheckerProvider;

  public MainActivity_MembersInjector(
      Provider<RemoteControlManager> remoteControlManagerProvider,
      Provider<SharedPreferenceHelper> sharedPrefProvider,
      Provider<PermissionChecker> usageStatsPermissionCheckerProvider) {
    this.remoteControlManagerProvider = remoteControlManagerProvider;
    this.sharedPrefProvider = sharedPrefProvider;
    this.usageStatsPermissionCheckerProvider = usageStatsPermissionCheckerProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<RemoteControlManager> remoteControlManagerProvider,
      Provider<SharedPreferenceHelper> sharedPrefProvider,
      Provider<PermissionChecker> usageStatsPermissionCheckerProvider) {
    return new MainActivity_MembersInjector(remoteControlManagerProvider, sharedPrefProvider, usageStatsPermissionCheckerProvider);
  }

  public static MembersInjector<MainActivity> create(
      javax.inject.Provider<RemoteControlManager> remoteControlManagerProvider,
      javax.inject.Provider<SharedPreferenceHelper> sharedPrefProvider,
      javax.inject.Provider<PermissionChecker> usageStatsPermissionCheckerProvider) {
    // Each javax.inject provider is wrapped before use, so after construction this instance
    // behaves the same as one made by the other create overload.
    return new MainActivity_MembersInjector(Providers.asDaggerProvider(remoteControlManagerProvider), Providers.asDaggerProvider(sharedPrefProvider), Providers.asDaggerProvider(usageStatsPermissionCheckerProvider));
  }

  /**
   * The order is remote-control manager, then shared preferences, then permission checker. Each
   * provider is queried once per call, so injecting twice may hand over fresh objects for bindings
   * without a scope.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    injectRemoteControlManager(instance, remoteControlManagerProvider.get());
    injectSharedPref(instance, sharedPrefProvider.get());
    injectUsageStatsPermissionChecker(instance, usageStatsPermissionCheckerProvider.get());
  }

  /**
   * Each static setter assigns one field without touching the others, which allows a field to be
   * set on its own from a known value.
   */
  public static void injectRemoteControlManager(MainActivity instance,
      RemoteControlManager remoteControlManager) {
    instance.remoteControlManager = remoteControlManager;
  }

  public static void injectSharedPref(MainActivity instance, SharedPreferenceHelper sharedPref) {
    instance.sharedPref = sharedPref;
  }

  public static void injectUsageStatsPermissionChecker(MainActivity instance,
      PermissionChecker usageStatsPermissionChecker) {
    instance.usageStatsPermissionChecker = usageStatsPermissionChecker;
  }
}
