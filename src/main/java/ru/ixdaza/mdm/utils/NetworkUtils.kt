package ru.ixdaza.mdm.utils

import ru.ixdaza.mdm.data.local.ISharedPreferenceHelper
import ru.ixdaza.mdm.data.network.RetrofitClient

/**
 * Applies the stored server URL to the Retrofit client, then runs the action with the stored
 * token, skipping it when no token exists.
 */
suspend inline fun withServerAndToken(
    sharedPref: ISharedPreferenceHelper,
    crossinline action: suspend (String) -> Unit
) {
    sharedPref.getServerUrl()?.let { RetrofitClient.updateBaseUrl(it) }
    sharedPref.getToken()?.let { token -> action(token) }
}
