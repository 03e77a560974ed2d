/*
 * Binds IPermissionChecker to an implementation that is built with the application context.
 */
package ru.ixdaza.mdm.data

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import ru.ixdaza.mdm.domain.IPermissionChecker

class PermissionChecker @Inject constructor(@ApplicationContext context: Context) : IPermissionChecker
