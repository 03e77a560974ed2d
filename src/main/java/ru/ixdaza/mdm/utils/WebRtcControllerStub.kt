package ru.ixdaza.mdm.utils

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import javax.inject.Inject
import org.json.JSONObject

/**
 * Stand-in binding for WebRtcController (see RemoteControlModule): the project has no WebRTC
 * implementation of it, so every call does nothing and handleOffer answers with an empty payload.
 */
class WebRtcControllerStub @Inject constructor() : WebRtcController {
    /**
     * The callbacks are never invoked, so no local candidate or offer is ever produced.
     */
    override fun init(
        context: Context,
        turnConfig: TurnConfig?,
        onLocalCandidate: (IceCandidateData) -> Unit,
        onLocalOffer: (JSONObject) -> Unit
    ) {}

    /**
     * Callers that send this back as the answer send "{}".
     */
    override suspend fun handleOffer(offerPayload: JSONObject): JSONObject = JSONObject()

    override suspend fun handleAnswer(answerPayload: JSONObject) {}

    override fun addIceCandidate(candidatePayload: JSONObject) {}

    override fun attachScreenShare(
        context: Context,
        projectionIntent: Intent,
        projection: MediaProjection
    ) {}

    override fun release() {}
}
