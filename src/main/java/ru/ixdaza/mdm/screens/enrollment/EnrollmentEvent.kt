/*
 * Events sent to the enrollment screen; ShowIdleState carries no data.
 */
package ru.ixdaza.mdm.screens.enrollment

sealed class EnrollmentEvent {
    data object ShowIdleState : EnrollmentEvent()
}
