/*
 * Builds RemoteControlManager instances for Dagger from four providers: the Application, the API
 * service, the preference helper and the WebRTC controller. The factory holds providers rather
 * than values, so nothing is resolved until get() runs. Each get() then resolves all four and
 * passes them through newInstance in constructor order. Two create() overloads accept either
 * javax.inject or Dagger providers.
 */
package ru.ixdaza.mdm.utils;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper;
import ru.ixdaza.mdm.data.network.ApiService;

public final class RemoteControlManager_Factory implements Factory<RemoteControlManager> {
  private final Provider<Application> applicationProvider;

  private final Provider<ApiService> apiServiceProvider;

  private final Provider<ISharedPreferenceHelper> sharedPrefProvider;

  /**
   * Resolved by type, so the manager receives whatever binding the component holds for
   * WebRtcController.
   */
  private final Provider<WebRtcController> webRtcControllerProvider;

  public RemoteControlManager_Factory(Provider<Application> applicationProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<ISharedPreferenceHelper> sharedPrefProvider,
      Provider<WebRtcController> webRtcControllerProvider) {
    this.applicationProvider = applicationProvider;
    this.apiServiceProvider = apiServiceProvider;
    this.sharedPrefProvider = sharedPrefProvider;
    this.webRtcControllerProvider = webRtcControllerProvider;
  }

  @Override
  public RemoteControlManager get() {
    // Providers are resolved in parameter order. If one throws, construction stops before the
    // later providers are touched.
    return newInstance(applicationProvider.get(), apiServiceProvider.get(), sharedPrefProvider.get(), webRtcControllerProvider.get());
  }

  public static RemoteControlManager_Factory create(javax.inject.Provider<Application> applicationProvider,
      javax.inject.Provider<ApiService> apiServiceProvider,
      javax.inject.Provider<ISharedPreferenceHelper> sharedPrefProvider,
      javax.inject.Provider<WebRtcController> webRtcControllerProvider) {
    // The javax.inject providers are wrapped one by one, so only Dagger's Provider type is stored.
    return new RemoteControlManager_Factory(Providers.asDaggerProvider(applicationProvider), Providers.asDaggerProvider(apiServiceProvider), Providers.asDaggerProvider(sharedPrefProvider), Providers.asDaggerProvider(webRtcControllerProvider));
  }

  public static RemoteControlManager_Factory create(Provider<Application> applicationProvider,
      Provider<ApiService> apiServiceProvider,
      Provider<ISharedPreferenceHelper> sharedPrefProvider,
      Provider<WebRtcController> webRtcControllerProvider) {
    return new RemoteControlManager_Factory(applicationProvider, apiServiceProvider, sharedPrefProvider, webRtcControllerProvider);
  }

  /**
   * Constructs the manager without providers. The argument order must stay aligned with
   * RemoteControlManager's constructor.
   */
  public static RemoteControlManager newInstance(Application application, ApiService apiService,
      ISharedPreferenceHelper sharedPref, WebRtcController webRtcController) {
    return new RemoteControlManager(application, apiService, sharedPref, webRtcController);
  }
}
