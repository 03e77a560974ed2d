/*
 * Keeps one WebSocket to a Pusher server and turns its JSON text frames into callbacks. connect()
 * opens the socket, the listener reads each frame's "event" field and routes it to onConnected,
 * onEvent or onError, and the send methods write through the current socket. The socket id comes
 * only from the server's connection_established message. On failure the socket is cleared and a
 * reconnect runs two seconds later unless disconnect() has set isManuallyClosed. The flag and the
 * socket are shared by the caller's thread, OkHttp's listener thread and the reconnect coroutine.
 */
package ru.ixdaza.mdm.utils

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * A lightweight WebSocket client for Pusher protocol.
 *
 * This class is responsible for connecting to the Pusher server via WebSocket,
 * waiting for connection_established, handling incoming events, sending pings,
 * and allowing disconnect.
 */
class PusherWS(
    private val host: String,
    private val key: String,
    private val onConnected: (socketId: String) -> Unit = {},
    private val onEvent: (channel: String?, event: String, jsonData: JSONObject) -> Unit = { _, _, _ -> },
    private val onError: (Throwable) -> Unit = {}
) {
    // Null before connect(), after a failure and after disconnect(), so every sender uses a safe
    // call and silently drops the message in those states.
    private var webSocket: WebSocket? = null
    // Set only from connection_established and cleared by disconnect(); onFailure leaves the old
    // value in place until the next connection_established replaces it.
    var socketId: String? = null
        private set

    // Used only for the delayed reconnects; SupervisorJob keeps one failed coroutine from
    // cancelling the scope for later ones.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient()

    // Set by disconnect() and cleared by connect(), so a failure reconnects only while the caller
    // wants the socket open.
    private var isManuallyClosed = false

    fun connect() {
        isManuallyClosed = false
        // Every call builds a new socket and overwrites the field, so callers should not call
        // connect() while a socket is still open.
        val url = "wss://$host:6001/app/$key?protocol=7&client=js&version=8.4.0&flash=false"
        Log.d(TAG, "Connecting to $url")

        val request = Request.Builder().url(url).build()

        // These callbacks run on OkHttp's threads, not on the caller's thread.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.d(TAG, "WebSocket opened")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.d(TAG, "Message: $text")
                try {
                    val obj = JSONObject(text)
                    // A frame with no "event" gives "", which falls through to the else branch and
                    // reaches onEvent.
                    val event = obj.optString("event", "")
                    // Pusher sends "data" as a JSON-encoded string, so
                    // {"event":"e","channel":"c","data":"{\"a\":1}"} gives dataStr {"a":1}, and
                    // onEvent("c", "e", {"a":1}) is called.
                    val dataStr = obj.optString("data", "{}")
                    // The null fallback makes a frame without a channel reach onEvent with a null
                    // channel.
                    val channel = obj.optString("channel", null)

                    // Pings from the server are answered at once; pongs are only logged.
                    when (event) {
                        "pusher:connection_established" -> {
                            val dataObj = JSONObject(dataStr)
                            // getString throws when socket_id is missing; the outer catch then
                            // reports it through onError.
                            socketId = dataObj.getString("socket_id")
                            Log.d(TAG, "Connected, socket_id=$socketId")
                            onConnected(socketId!!)
                        }
                        "pusher:ping" -> sendPong()
                        "pusher:pong" -> Log.d(TAG, "Pong received")
                        "pusher:error" -> {
                            val dataObj = JSONObject(dataStr)
                            Log.e(TAG, "Pusher error: ${dataObj.optString("message")}")
                            onError(RuntimeException(dataObj.optString("message")))
                        }
                        else -> {
                            // Malformed data in an ordinary event yields an empty object instead
                            // of an error.
                            val dataObj = try { JSONObject(dataStr) } catch (e: Exception) { JSONObject() }
                            onEvent(channel, event, dataObj)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Parse error", e)
                    onError(e)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket failure: ${t.message}", t)
                onError(t)
                this@PusherWS.webSocket = null

                if (!isManuallyClosed) {
                    scope.launch {
                        // The wait is a fixed two seconds; a failed retry fires onFailure again,
                        // so attempts repeat about every two seconds.
                        delay(2000) // backoff
                        // A disconnect during the wait cancels this reconnect.
                        if (isManuallyClosed) return@launch
                        Log.d(TAG, "Reconnecting WebSocket...")
                        connect()
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closing: $code $reason")
                // Replies to the server's close frame with the normal closure code 1000 so the
                // close handshake completes.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.d(TAG, "WebSocket closed: $code $reason")
            }
        })
    }


    // Sends pusher:subscribe with an auth string the caller obtained elsewhere; channel_data is
    // added only when it is given.
    fun subscribeAuthorized(channel: String, auth: String, channelData: String?) {
        val msg = JSONObject().apply {
            put("event", "pusher:subscribe")
            put("data", JSONObject().apply {
                put("channel", channel)
                put("auth", auth)
                if (channelData != null) put("channel_data", channelData)
            })
        }
        Log.d(TAG, "Subscribing (authorized) to $channel")
        webSocket?.send(msg.toString())
    }

    fun sendEvent(event: String, channel: String, data: JSONObject) {
        val json = JSONObject().apply {
            put("event", event)
            put("channel", channel)
            // Data is nested as a JSON object rather than as an encoded string.
            put("data", data)
        }.toString()

        Log.d(TAG, "Sending WS message: $json")
        // The result is null with no socket, false when OkHttp refuses the message because the
        // socket is closing or its buffer is full, and true once it is queued.
        val sent = webSocket?.send(json)
        Log.d(TAG, "Send result: $sent")
    }


    private fun sendPong() {
        val pong = JSONObject().apply {
            put("event", "pusher:pong")
            put("data", JSONObject())
        }
        webSocket?.send(pong.toString())
    }

    // A keepalive the client sends itself; the server's pusher:pong reply is only logged.
    fun ping() {
        val ping = JSONObject().apply {
            put("event", "pusher:ping")
            put("data", JSONObject())
        }
        webSocket?.send(ping.toString())
    }



    fun disconnect() {
        Log.d(TAG, "Disconnecting WebSocket")
        // Sending a close frame leads to onClosing and onClosed, not onFailure, so no reconnect is
        // scheduled here; the flag also stops one already waiting.
        isManuallyClosed = true
        webSocket?.close(1000, "Client disconnect")
        webSocket = null
        socketId = null
    }

    companion object {
        private const val TAG = "PusherWebSocket"
    }
}
