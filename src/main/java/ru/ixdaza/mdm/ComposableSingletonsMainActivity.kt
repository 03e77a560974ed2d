/*
 * Holds a single composable lambda taking a navigation back-stack entry, built once with
 * composableLambdaInstance and exposed through an internal getter.
 */
package ru.ixdaza.mdm

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.navigation.NavBackStackEntry

object `ComposableSingletons$MainActivityKt` {
    // Cached composable content for a navigation destination
    @Suppress("UNCHECKED_CAST")
    private var lambda_1: (NavBackStackEntry, Composer, Int) -> Unit = composableLambdaInstance(
        1117619158,
        false,
        `ComposableSingletons$MainActivityKt$1`
    ) as (NavBackStackEntry, Composer, Int) -> Unit

    /**
     * Returns the same instance on each call, because nothing in this object reassigns the private
     * field.
     */
    internal fun getLambda_1(): (NavBackStackEntry, Composer, Int) -> Unit = lambda_1
}
