/*
 * Closed set of enrollment actions: submitting a URL string, or retrying.
 */
package ru.ixdaza.mdm.screens

sealed class EnrollmentIntent {
    data class SubmitUrl(val url: String) : EnrollmentIntent()
    object RetryEnrollment : EnrollmentIntent()
}
