/*
 * Binds IDeviceInfoFetcher to DeviceInfoFetcher. The provider is unscoped, so every injection gets
 * a new fetcher built on the application context.
 */
package ru.ixdaza.mdm.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper
import ru.ixdaza.mdm.domain.IDeviceInfoFetcher
import ru.ixdaza.mdm.utils.DeviceInfoFetcher

@Module
@InstallIn(SingletonComponent::class)
object DeviceInfoModule {

    @Provides
    fun provideDeviceInfoFetcher(
        @ApplicationContext context: Context,
        sharedPreferenceHelper: SharedPreferenceHelper
    ): IDeviceInfoFetcher {
        return DeviceInfoFetcher(context, sharedPreferenceHelper)
    }

}
