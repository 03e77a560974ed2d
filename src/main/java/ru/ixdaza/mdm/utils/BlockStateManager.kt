/*
 * Shares a blocked flag that starts false, typed as read-only Flow.
 */
package ru.ixdaza.mdm.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

object BlockStateManager {
    val isBlocked: Flow<Boolean> = MutableStateFlow(false)
}
