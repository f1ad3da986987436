/*
 * Talks to the signaling server over HTTP and a WebSocket. verify() exchanges the PIN for a token
 * and ICE servers, and connect() opens the socket with that token, blocking until it opens or
 * fails. The send methods then write typed JSON messages on that socket. Incoming messages go to
 * onSignal, and a drop after opening is reported once to onClose unless close() came first. The
 * companion turns received JSON back into WebRTC objects.
 */
package com.aldaro.cast

import okhttp3.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import java.io.IOException
import java.util.concurrent.CompletableFuture

class SignalingClient(
    private val baseUrl: String,
    private val onSignal: (JSONObject) -> Unit,
    private val onClose: (String) -> Unit,
) {
    private val http = OkHttpClient()
    private var socket: WebSocket? = null
    // Set by close(), so a socket the app closed itself is not reported as a disconnect.
    @Volatile private var closed = false

    /**
     * Blocks the calling thread. The body is parsed before the status is checked, so a non-2xx
     * response throws an IOException with the server's error field, for example Falsche PIN for a
     * 401.
     */
    fun verify(pin: String): AuthResult {
        val body = JSONObject().put("pin", pin).toString().toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url("$baseUrl/api/verify").post(body).build()).execute().use { res ->
            val json = JSONObject(res.body!!.string())
            if (!res.isSuccessful) throw IOException(json.optString("error"))
            val list = json.getJSONArray("iceServers")
            val servers = (0 until list.length()).map { i ->
                val server = list.getJSONObject(i)
                val urls = server.getJSONArray("urls")
                // One server may list several urls; a missing username or credential becomes an
                // empty string through optString.
                PeerConnection.IceServer.builder((0 until urls.length()).map(urls::getString))
                    .setUsername(server.optString("username"))
                    .setPassword(server.optString("credential"))
                    .createIceServer()
            }
            return AuthResult(json.getString("token"), servers)
        }
    }

    fun connect(token: String) {
        // Null once open, else what kept it from opening.
        val opened = CompletableFuture<Throwable?>()
        socket = http.newWebSocket(Request.Builder().url("$baseUrl/ws?token=$token&role=phone").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened.complete(null)
            }

            override fun onMessage(webSocket: WebSocket, text: String) = onSignal(JSONObject(text))

            // Answers the server's close and then takes the failure path with its reason, so both
            // ways of ending meet in onFailure.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                onFailure(webSocket, IOException(reason), null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // complete() returns true only for the first completion, so a failure before
                // opening just wakes connect(). A later failure is reported once, and a close()
                // made by the app is not reported at all.
                if (!opened.complete(t) && !closed) {
                    closed = true
                    onClose(t.message ?: "Verbindung verloren")
                }
            }
        })
        // Waits until onOpen or onFailure runs, then rethrows the cause if the socket never
        // opened.
        opened.get()?.let { throw it }
    }

    fun sendOffer(sdp: SessionDescription) =
        send("offer", "sdp" to JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description))

    fun sendIce(c: IceCandidate) = send(
        "ice",
        "candidate" to JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex),
    )

    fun hangup() = send("hangup")

    fun close() {
        closed = true
        socket?.close(1000, null)
    }

    /**
     * Gives null when there is no socket, else OkHttp's answer on whether the message was queued;
     * for example, hangup() sends {"type":"hangup"}, and sendOffer nests the SDP object under sdp.
     */
    private fun send(type: String, vararg fields: Pair<String, JSONObject>) =
        socket?.send(JSONObject(mapOf("type" to type, *fields)).toString())

    companion object {
        fun parseSdp(o: JSONObject) =
            SessionDescription(SessionDescription.Type.fromCanonicalForm(o.getString("type")), o.getString("sdp"))

        fun parseIceCandidate(o: JSONObject) =
            IceCandidate(o.getString("sdpMid"), o.getInt("sdpMLineIndex"), o.getString("candidate"))
    }
}
