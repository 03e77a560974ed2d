/*
 * Holds one ICE candidate and turns it into a JSON object whose keys match its field names.
 */
package ru.ixdaza.mdm.utils

import org.json.JSONObject

data class IceCandidateData(
    val candidate: String,
    val sdpMid: String,
    val sdpMLineIndex: Int
) {
    fun toJsonPayload(): JSONObject = JSONObject().apply {
        put("candidate", candidate)
        put("sdpMid", sdpMid)
        put("sdpMLineIndex", sdpMLineIndex)
    }
}
