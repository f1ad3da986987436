/*
 * Drives a phone-to-PC screen cast from one screen. A PIN is verified on a background thread,
 * which then opens a signaling connection whose messages are handed to handleSignal on the UI
 * thread. handleSignal tracks whether the PC peer is online and feeds its answer and ICE
 * candidates into the current CastPeer. Sharing runs in order: runtime permissions, the system
 * capture dialog, ScreenShareService start, then a CastPeer built from the consent intent, whose
 * offer and candidates go out over signaling. hangup ends a share and resets the buttons.
 */
package com.aldaro.cast

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.aldaro.cast.databinding.ActivityMainBinding
import org.json.JSONObject
import org.webrtc.PeerConnection
import java.util.concurrent.Executors

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Replaced on each successful connect; the previous client is closed only after the new PIN
     * check passes.
     */
    private var signaling: SignalingClient? = null
    private var peer: CastPeer? = null
    /**
     * Gates beginShare and decides whether hangup re-enables the share button.
     */
    private var peerOnline = false
    /**
     * Becomes true only once a local offer has been sent; it decides whether losing the PC or
     * server ends a share or just updates the status.
     */
    private var sharing = false
    /**
     * Taken from the last successful verify and handed to every new CastPeer; written on the io
     * thread, read on the UI thread.
     */
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    /**
     * Runs the network calls of connect off the main thread, one attempt at a time.
     */
    private val io = Executors.newSingleThreadExecutor()

    /**
     * Every requested permission must be granted; a single denial stops before the capture dialog.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
            if (grants.values.all { it }) requestProjection()
            else setStatus("Mikrofon-Berechtigung nötig", error = true)
        }

    private val projectionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            // A cancelled dialog or missing result intent aborts before the foreground service is
            // started.
            if (result.resultCode != Activity.RESULT_OK || data == null) {
                setStatus("Bildschirmfreigabe abgebrochen", error = true)
                return@registerForActivityResult
            }
            // startWebRtc runs only when the service calls back, and is posted to the UI thread
            // because it touches views and state.
            ScreenShareService.start(this) { runOnUiThread { startWebRtc(data) } }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnConnect.setOnClickListener { connect() }
        binding.btnShare.setOnClickListener { beginShare() }
        binding.btnHangup.setOnClickListener { hangup(notify = true, label = "Getrennt") }
    }

    private fun connect() {
        // Null text becomes an empty string; input such as "12 " trims to "12", length 2, and is
        // rejected.
        val pin = binding.pin.text?.toString()?.trim().orEmpty()
        if (pin.length < 4) {
            setStatus("PIN eingeben", error = true)
            return
        }
        setStatus("Verbinde…")
        // Stays disabled until the attempt fails or the connection later closes.
        binding.btnConnect.isEnabled = false

        io.execute {
            try {
                val sig = SignalingClient(
                    baseUrl = getString(R.string.default_host),
                    onSignal = { msg -> runOnUiThread { handleSignal(msg) } },
                    onClose = { reason ->
                        runOnUiThread {
                            peerOnline = false
                            binding.peer.text = "PC: offline"
                            // The server is gone, so the hangup does not try to notify it.
                            if (sharing) hangup(notify = false, label = "Server getrennt")
                            else setStatus("Getrennt: $reason", error = true)
                            binding.btnConnect.isEnabled = true
                            binding.btnShare.isEnabled = false
                        }
                    },
                )
                // If verify throws, the catch block runs and the existing signaling client is left
                // untouched.
                val auth = sig.verify(pin)
                iceServers = auth.iceServers
                signaling?.close()
                signaling = sig
                sig.connect(auth.token)
                runOnUiThread {
                    setStatus("Verbunden — warte auf PC…")
                    binding.btnHangup.isEnabled = true
                }
            } catch (e: Exception) {
                runOnUiThread {
                    setStatus(e.message ?: "Verbindung fehlgeschlagen", error = true)
                    binding.btnConnect.isEnabled = true
                }
            }
        }
    }

    private fun handleSignal(msg: JSONObject) {
        // A missing type reads as an empty string and, like unknown types, matches no branch.
        when (msg.optString("type")) {
            "welcome" -> {
                peerOnline = msg.optBoolean("peerOnline", false)
                binding.peer.text = if (peerOnline) "PC: online" else "PC: offline"
                binding.btnShare.isEnabled = peerOnline
                if (peerOnline) setStatus("PC online — Bildschirm tippen")
            }
            "peer-online" -> if (msg.optString("role") == "pc") {
                peerOnline = true
                binding.peer.text = "PC: online"
                binding.btnShare.isEnabled = true
                if (!sharing) setStatus("PC online — Bildschirm tippen")
            }
            "peer-offline" -> if (msg.optString("role") == "pc") {
                peerOnline = false
                binding.peer.text = "PC: offline"
                binding.btnShare.isEnabled = false
                if (sharing) hangup(notify = false, label = "PC getrennt")
                else setStatus("PC offline", error = true)
            }
            "answer" -> {
                val ans = msg.optJSONObject("sdp") ?: return
                // With no active peer this returns before the status is changed.
                peer?.setRemoteAnswer(SignalingClient.parseSdp(ans)) ?: return
                setStatus("Live — am PC Tab casten")
            }
            "ice" -> {
                val c = msg.optJSONObject("candidate") ?: return
                // Candidates arriving while no peer exists are dropped.
                peer?.addIce(SignalingClient.parseIceCandidate(c))
            }
            "hangup" -> hangup(notify = false, label = "PC hat getrennt")
            "error" -> setStatus(msg.optString("error", "Fehler"), error = true)
        }
    }

    private fun beginShare() {
        if (!peerOnline) {
            setStatus("Zuerst PC verbinden", error = true)
            return
        }
        // POST_NOTIFICATIONS is only requested on API 33 and up; on API 32 the list holds only
        // RECORD_AUDIO.
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Only permissions not yet granted are requested; if none are missing the capture dialog
        // opens directly.
        val missing = needed.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
        else requestProjection()
    }

    private fun requestProjection() {
        setStatus("Systemdialog — Bildschirm freigeben…")
        val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        projectionLauncher.launch(mpm.createScreenCaptureIntent())
    }

    private fun startWebRtc(data: Intent) {
        try {
            // Any earlier peer is closed before a new one replaces it.
            peer?.close()
            peer = CastPeer(
                context = this,
                iceServers = iceServers,
                onLocalIce = { c -> signaling?.sendIce(c) },
                onLocalOffer = { sdp ->
                    signaling?.sendOffer(sdp)
                    runOnUiThread {
                        sharing = true
                        setKeepScreenOn(true)
                        binding.btnShare.isEnabled = false
                    }
                },
                onClosed = { err -> runOnUiThread { hangup(notify = true, label = err) } },
                onCaptureReady = { mode ->
                    runOnUiThread {
                        setStatus("Sende Bildschirm + $mode (Display bleibt an)")
                    }
                },
            )
            // On any failure here, the catch stops the service that was started before this call.
            peer!!.startScreenShare(data)
        } catch (e: Exception) {
            setStatus(e.message ?: "WebRTC-Fehler", error = true)
            ScreenShareService.stop(this)
        }
    }

    private fun hangup(notify: Boolean, label: String) {
        // notify is false when the PC or server already ended the session; send failures are
        // swallowed so teardown still completes.
        if (notify) try { signaling?.hangup() } catch (_: Exception) {}
        sharing = false
        setKeepScreenOn(false)
        try { peer?.close() } catch (_: Exception) {}
        // Cleared so later "answer" and "ice" messages find no peer and are dropped.
        peer = null
        ScreenShareService.stop(this)
        // Sharing can resume at once only if the PC is still online.
        binding.btnShare.isEnabled = peerOnline
        binding.btnConnect.isEnabled = true
        setStatus(label, idle = true)
    }

    private fun setKeepScreenOn(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * error wins over idle when both are set; only errors also show a toast.
     */
    private fun setStatus(text: String, error: Boolean = false, idle: Boolean = false) {
        binding.status.text = text
        binding.status.setTextColor(
            when { error -> 0xFFF07178.toInt(); idle -> 0xFFF0B429.toInt(); else -> 0xFF3ECF8E.toInt() },
        )
        if (error) Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // Ends any share with a notification first, then closes signaling and interrupts a pending
        // connect attempt.
        hangup(notify = true, label = "App beendet")
        signaling?.close()
        io.shutdownNow()
        super.onDestroy()
    }
}
