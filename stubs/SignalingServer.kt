package com.aldaro.cast.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Stand-in for the signaling server: checks its PIN, issues tokens and relays between phone and PC. */
class SignalingServer(private val pin: String, private val iceServers: String, port: Int) : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this; it.start(port) }
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val sockets = ConcurrentHashMap<String, WebSocket>()

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        if (url.encodedPath == "/api/verify") {
            if (JSONObject(request.body.readUtf8()).optString("pin") != pin) {
                return MockResponse().setResponseCode(401).setBody("""{"error":"Falsche PIN"}""")
            }
            val token = UUID.randomUUID().toString().also { tokens += it }
            return MockResponse().setBody("""{"token":"$token","iceServers":$iceServers}""")
        }
        val role = url.queryParameter("role").orEmpty()
        val other = mapOf("phone" to "pc", "pc" to "phone")[role]
        if (url.encodedPath != "/ws" || url.queryParameter("token") !in tokens || other == null) {
            return MockResponse().setResponseCode(403)
        }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets[role] = webSocket
                webSocket.send("""{"type":"welcome","peerOnline":${sockets.containsKey(other)}}""")
                sockets[other]?.send("""{"type":"peer-online","role":"$role"}""")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (sockets[other]?.send(text) != true) webSocket.send("""{"type":"error","error":"PC nicht verbunden"}""")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                onFailure(webSocket, Exception(reason), null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (sockets.remove(role, webSocket)) sockets[other]?.send("""{"type":"peer-offline","role":"$role"}""")
            }
        })
    }
}
