/*
 * Supplies a single app-wide ISharedPreferenceHelper built on the application context. Code that
 * injects the concrete SharedPreferenceHelper type does not receive this instance.
 */
package ru.ixdaza.mdm.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.local.SharedPreferenceHelper

@Module
@InstallIn(SingletonComponent::class)
object SharedPreferenceModule {

    @Provides
    @Singleton
    fun provideSharedPreferenceHelper(@ApplicationContext context: Context): ISharedPreferenceHelper {
        return SharedPreferenceHelper(context)
    }
}
