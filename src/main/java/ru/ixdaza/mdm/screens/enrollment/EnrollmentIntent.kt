/*
 * Actions for enrollment: submit a URL, retry enrollment, or return to idle.
 */
package ru.ixdaza.mdm.screens.enrollment

sealed class EnrollmentIntent {
    data class SubmitUrl(val url: String) : EnrollmentIntent()
    data object RetryEnrollment : EnrollmentIntent()
    data object SetIdle : EnrollmentIntent()
}
