/*
 * Supplies one app-wide SharedPreferences backed by the "device_info" file, reachable only through
 * the @Named("devicePrefs") qualifier. MODE_PRIVATE limits the file to this app's user ID.
 */
package ru.ixdaza.mdm.di

import android.content.Context
import android.content.SharedPreferences
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DeviceInfoManagerModule {

    @Provides
    @Singleton
    @Named("devicePrefs")
    fun provideDevicePrefs(@ApplicationContext context: Context): SharedPreferences {
        return context.getSharedPreferences("device_info", Context.MODE_PRIVATE)
    }
}
