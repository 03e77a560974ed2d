/*
 * Declares a WebRTC session contract. init takes callbacks for local ICE candidates and offers.
 * Offers, answers and candidates are passed as JSON, and handleOffer suspends until it returns a
 * JSON reply. A MediaProjection screen capture can be attached, and release frees the session.
 */
package ru.ixdaza.mdm.utils

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import org.json.JSONObject

interface WebRtcController {
    fun init(
        context: Context,
        turnConfig: TurnConfig?,
        onLocalCandidate: (IceCandidateData) -> Unit,
        onLocalOffer: (JSONObject) -> Unit
    )

    suspend fun handleOffer(offerPayload: JSONObject): JSONObject
    suspend fun handleAnswer(answerPayload: JSONObject)
    fun addIceCandidate(candidatePayload: JSONObject)
    fun attachScreenShare(
        context: Context,
        projectionIntent: Intent,
        projection: MediaProjection
    )
    fun release()
}
