package ru.ixdaza.mdm.utils

import java.net.URI
import java.net.URISyntaxException

object UrlValidator {
    fun validateAndFormatUrl(url: String): String? {
        return try {
            val cleanedUrl = url.trim()
            val urlWithScheme = if (!cleanedUrl.startsWith("http://") && !cleanedUrl.startsWith("https://")) {
                "https://$cleanedUrl" // Default to HTTPS if scheme is missing
            } else {
                cleanedUrl
            }

            val uri = URI(urlWithScheme) // Throws URISyntaxException if invalid
            // Check if URI has a host to ensure it's valid
            if (uri.host != null) {
                uri.toString()
            } else {
                null // Invalid URI without host
            }
        } catch (e: URISyntaxException) {
            null
        }
    }
}
