/*
 * A single app-wide bus that passes EnrollmentEvent values from send to each current collector of
 * events.
 */
package ru.ixdaza.mdm.screens.enrollment

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object EnrollmentEventBus {
    /**
     * With no replay or buffer, emit waits for the current collectors, and an event sent with no
     * collector is lost.
     */
    private val _events = MutableSharedFlow<EnrollmentEvent>()
    val events = _events.asSharedFlow()

    suspend fun send(event: EnrollmentEvent) {
        _events.emit(event)
    }
}
