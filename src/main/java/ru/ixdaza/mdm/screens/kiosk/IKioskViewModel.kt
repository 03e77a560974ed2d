/*
 * Contract for the kiosk screen: observable state plus intent handling.
 */
package ru.ixdaza.mdm.screens.kiosk

import kotlinx.coroutines.flow.StateFlow

interface IKioskViewModel {
    val state: StateFlow<KioskState>
    fun handleIntent(intent: KioskIntent)
}
