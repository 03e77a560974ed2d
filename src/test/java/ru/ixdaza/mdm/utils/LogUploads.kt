/*
 * Collects the (type_id, event_id) pairs of up to n uploads to /api/device/log. It skips other
 * paths and checks each upload's bearer token, then asserts that no further log upload arrives
 * within 300 ms. The result is a set, so order is ignored and duplicate pairs collapse.
 */
package ru.ixdaza.mdm.utils

import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull

/** (type_id, event_id) of the next [n] log uploads, then checks that no further one comes. */
fun MockWebServer.logUploads(n: Int): Set<Pair<Int, Int>> {
    val found = mutableListOf<Pair<Int, Int>>()
    while (found.size < n) {
        // A 5-second gap ends the loop with fewer than n pairs, which the caller's set comparison
        // then exposes.
        val request = takeRequest(5, TimeUnit.SECONDS) ?: break
        if (request.path != "/api/device/log") continue
        assertEquals("Bearer tok", request.getHeader("Authorization"))
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        found += body["type_id"].asInt to body["event_id"].asInt
    }
    // Only a trailing log upload fails here; one trailing request to another path is taken and
    // dropped.
    assertNull(takeRequest(300, TimeUnit.MILLISECONDS)?.takeIf { it.path == "/api/device/log" })
    return found.toSet()
}
