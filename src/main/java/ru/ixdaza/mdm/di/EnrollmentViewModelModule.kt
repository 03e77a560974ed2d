/*
 * Builds EnrollmentViewModel by hand for injection in activities, passing through every dependency
 * Hilt resolves for it. The provider is unscoped, so each injection point receives its own
 * instance.
 */
package ru.ixdaza.mdm.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.qualifiers.ApplicationContext
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.network.ApiService
import ru.ixdaza.mdm.domain.IDeviceInfoFetcher
import ru.ixdaza.mdm.screens.enrollment.EnrollmentViewModel
import ru.ixdaza.mdm.utils.CommandExecutor
import ru.ixdaza.mdm.utils.DevicePolicyController
import ru.ixdaza.mdm.utils.SettingsExecutor

@Module
@InstallIn(ActivityComponent::class)
object EnrollmentViewModelModule {

    @Provides
    fun provideEnrollmentViewModel(
        sharedPref: ISharedPreferenceHelper,
        apiService: ApiService,
        deviceInfoFetcher: IDeviceInfoFetcher,
        @ApplicationContext context: Context,
        devicePolicyController: DevicePolicyController,
        commandExecutor: CommandExecutor,
        settingsExecutor: SettingsExecutor
    ): EnrollmentViewModel = EnrollmentViewModel(
        sharedPref,
        apiService,
        deviceInfoFetcher,
        context,
        devicePolicyController,
        commandExecutor,
        settingsExecutor
    )
}
