/*
 * Supplies IPermissionChecker as a PermissionChecker over the application context. With no scope
 * annotation, each injection creates a new checker.
 */
package ru.ixdaza.mdm.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import ru.ixdaza.mdm.data.PermissionChecker
import ru.ixdaza.mdm.domain.IPermissionChecker

@Module
@InstallIn(SingletonComponent::class)
object PermissionModule {

    @Provides
    fun providePermissionChecker(
        @ApplicationContext context: Context // Hilt автоматически предоставит ApplicationContext
    ): IPermissionChecker {
        return PermissionChecker(context)
    }
}
