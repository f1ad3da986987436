/*
 * Drives MainActivity under Robolectric against the stub signaling server, checking status texts
 * and button states through pairing, a wrong PIN, the PC leaving and a full share. The test thread
 * plays the PC with its own WebSocket, and its incoming messages are read from toPc. waitFor idles
 * the main looper so that callbacks posted from network threads reach the views. Each test gets a
 * fresh activity and server, and close() tears both down.
 */
package com.aldaro.cast

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.aldaro.cast.stubs.SignalingServer
import com.aldaro.cast.stubs.grantScreenCapture
import okhttp3.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = app.getString(R.string.default_host)
    /**
     * Listens on the port of the app's default host, so the activity's client reaches it
     * unchanged; every successful verify returns this single STUN entry.
     */
    private val server = SignalingServer("1234", """[{"urls":["stun:localhost:3478"]}]""", URI(host).port)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val toPc = LinkedBlockingQueue<JSONObject>()

    @After
    fun close() {
        activity.destroy()
        server.stop()
    }

    private fun view(id: Int) = activity.get().findViewById<TextView>(id)!!

    private fun connect(pin: String) {
        view(R.id.pin).text = pin
        view(R.id.btnConnect).performClick()
    }

    // The main looper runs what other threads post to the UI thread.
    private fun waitFor(status: String) = repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (view(R.id.status).text == status) return
        Thread.sleep(20)
    }.also { assertEquals(status, view(R.id.status).text) }

    /** Pairs, then joins as the PC, whose messages land in toPc. */
    private fun pairWithPc(): WebSocket {
        connect("1234")
        waitFor("Verbunden — warte auf PC…")
        // A second verify with the same PIN gets its own token, which lets the test join as pc.
        val token = SignalingClient(host, {}, {}).verify("1234").token
        return OkHttpClient().newWebSocket(Request.Builder().url("$host/ws?token=$token&role=pc").build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                toPc += JSONObject(text)
            }
        }).also {
            // Waiting for welcome means the PC is registered before the test checks that the phone
            // saw it come online.
            nextToPc("welcome")
            waitFor("PC online — Bildschirm tippen")
        }
    }

    private fun nextToPc(type: String) = toPc.poll(10, TimeUnit.SECONDS)!!.also { assertEquals(type, it.getString("type")) }

    private fun share(resultCode: Int, data: Intent?) {
        view(R.id.btnShare).performClick()
        // Answers the activity's capture-consent request with the given result, as the system
        // dialog would.
        shadowOf(activity.get()).run { receiveResult(nextStartedActivityForResult.intent, resultCode, data) }
    }

    @Test
    fun startsAndAsksForAPin() {
        assertEquals("PC: offline", view(R.id.peer).text)
        assertFalse(view(R.id.btnShare).isEnabled || view(R.id.btnHangup).isEnabled)
        // The status is checked at once, without idling the looper, so this PIN is turned down on
        // the click itself.
        connect("  12 ")
        assertEquals("PIN eingeben", view(R.id.status).text)
        assertTrue(view(R.id.btnConnect).isEnabled)
    }

    @Test
    fun pairsAndFollowsThePc() {
        val pc = pairWithPc()
        assertEquals("PC: online", view(R.id.peer).text)
        assertTrue(view(R.id.btnShare).isEnabled && view(R.id.btnHangup).isEnabled)

        // A wrong PIN shows the server's error and leaves the paired connection in place.
        connect("0000")
        waitFor("Falsche PIN")
        assertTrue(view(R.id.btnConnect).isEnabled)
        // Closing the PC's socket makes the server tell the phone peer-offline.
        pc.close(1000, null)
        waitFor("PC offline")
        assertEquals("PC: offline", view(R.id.peer).text)
        assertFalse(view(R.id.btnShare).isEnabled)

        // With no PC there, the server answers the hangup with an error.
        view(R.id.btnHangup).performClick()
        waitFor("PC nicht verbunden")
    }

    @Test
    fun sharesTheScreenUntilThePcHangsUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val pc = pairWithPc()
        share(Activity.RESULT_CANCELED, null)
        assertEquals("Bildschirmfreigabe abgebrochen", view(R.id.status).text)

        share(Activity.RESULT_OK, grantScreenCapture())
        // Robolectric only records the service; it is run as Android would.
        val started = shadowOf(app).nextStartedService
        // startCommand makes the service go into the foreground and run the callback stored by
        // start(); the offer read below arrives after that.
        val service = Robolectric.buildService(ScreenShareService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val offer = nextToPc("offer").getJSONObject("sdp")
        // The shadowed offer has one m= line per added track, so both lines are present only if
        // both tracks were added.
        assertTrue(offer.getString("sdp").run { contains("m=video") && contains("m=audio") })
        // The shadow reports one candidate per m= line when the local description is set; only the
        // first is read here.
        nextToPc("ice")
        // Sends the offer's SDP back as the answer; offer.put changes the offer object itself and
        // returns it.
        val answer = JSONObject().put("type", "answer").put("sdp", offer.put("type", "answer")).toString()
        pc.send(answer)
        waitFor("Live — am PC Tab casten")

        pc.send("""{"type":"hangup"}""")
        waitFor("PC hat getrennt")
        // The PC's hangup must stop the same foreground service that the share started.
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
        // An answer with no peer left is dropped.
        pc.send(answer)
        // Gives the late answer time to arrive before the test checks that the status stayed the
        // same.
        Thread.sleep(500)
        waitFor("PC hat getrennt")
    }
}
