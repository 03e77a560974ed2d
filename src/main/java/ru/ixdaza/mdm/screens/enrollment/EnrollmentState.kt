/*
 * Sealed set of enrollment screen states, so a when over them is exhaustive; messages are string
 * resource ids, not text.
 */
package ru.ixdaza.mdm.screens.enrollment

import androidx.annotation.StringRes

sealed class EnrollmentState {
    data object Idle : EnrollmentState()
    data object Loading : EnrollmentState()
    data class Success(@StringRes val messageResId: Int, val token: String) : EnrollmentState()
    data class AwaitingApproval(@StringRes val messageResId: Int) : EnrollmentState()
    /**
     * Both extra fields have defaults, so only the message id is required.
     */
    data class Error(
        @StringRes val messageResId: Int,
        val args: List<Any> = emptyList(),
        val debugMessage: String? = null
    ) : EnrollmentState()
}
