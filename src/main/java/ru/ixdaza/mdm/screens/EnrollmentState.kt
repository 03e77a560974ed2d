/*
 * Closed set of enrollment states. Only Success carries a token, and the three data classes each
 * hold an Int message id.
 */
package ru.ixdaza.mdm.screens

sealed class EnrollmentState {
    data object Idle : EnrollmentState()

    data object Loading : EnrollmentState()

    data class Success(val messageResId: Int, val token: String) : EnrollmentState()

    data class AwaitingApproval(val messageResId: Int) : EnrollmentState()

    /**
     * args defaults to an empty list when omitted.
     */
    data class Error(val messageResId: Int, val args: List<Any> = emptyList()) : EnrollmentState()

    data object DeviceIsBlocked : EnrollmentState()

    data object FullKiosk : EnrollmentState()
}
