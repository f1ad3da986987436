/*
 * Sets up one outgoing WebRTC session and reports its progress through the constructor callbacks.
 * startScreenShare must run first: it creates the factory, connection, screen capture and both
 * tracks, then requests an offer. sdpObserver passes that offer to onLocalOffer before setting it
 * locally, while observer forwards each local candidate to onLocalIce. setRemoteAnswer and addIce
 * do nothing while pc is null, which is before startScreenShare and after close. Each native
 * object goes into releases as it is made, and failures of offer or description, a failed ICE
 * connection or a stopped projection end in onClosed.
 */
package com.aldaro.cast

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import org.webrtc.*
import org.webrtc.audio.JavaAudioDeviceModule

/** One screen share: screen and microphone to the PC. */
class CastPeer(
    private val context: Context,
    private val iceServers: List<PeerConnection.IceServer>,
    private val onLocalIce: (IceCandidate) -> Unit,
    private val onLocalOffer: (SessionDescription) -> Unit,
    private val onClosed: (String) -> Unit,
    private val onCaptureReady: (String) -> Unit,
) {
    // What close() releases, newest first; emptied as it goes, so a second close does nothing.
    private val releases = ArrayList<() -> Unit>()
    private var pc: PeerConnection? = null

    /**
     * Returns item unchanged after queuing its release, so creating an object and registering its
     * cleanup happen in one expression; if a later step throws, the objects made before it are
     * still released by close().
     */
    private fun <T> keep(item: T, release: (T) -> Unit) = item.also { releases += { release(it) } }

    fun startScreenShare(data: Intent) {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        val egl = keep(EglBase.create()) { it.release() }
        val audio = keep(JavaAudioDeviceModule.builder(context).createAudioDeviceModule()) { it.release() }
        val factory = keep(
            PeerConnectionFactory.builder()
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
                .setAudioDeviceModule(audio)
                .createPeerConnectionFactory(),
        ) { it.dispose() }
        // The !! makes a null connection throw here, while the factory and modules kept above stay
        // in releases for close().
        val pc = keep(factory.createPeerConnection(PeerConnection.RTCConfiguration(iceServers), observer)!!) { it.dispose() }
        this.pc = pc

        val helper = keep(SurfaceTextureHelper.create("ScreenCapture", egl.eglBaseContext)) { it.dispose() }
        val capturer = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
            override fun onStop() = onClosed("Bildschirmaufnahme beendet")
        })
        val videoSource = keep(factory.createVideoSource(true)) { it.dispose() }
        capturer.initialize(helper, context, videoSource.capturerObserver)
        // Captures at the width and height that displayMetrics reports, for example 1080 by 2340,
        // at 30 frames per second.
        context.resources.displayMetrics.run { capturer.startCapture(widthPixels, heightPixels, 30) }
        // Kept only after startCapture, so close() stops the capturer before it disposes the older
        // video source and texture helper.
        keep(capturer) { it.stopCapture(); it.dispose() }
        val audioSource = keep(factory.createAudioSource(MediaConstraints())) { it.dispose() }
        // Both tracks carry the stream id cast, so the remote side can group them as one stream.
        pc.addTrack(keep(factory.createVideoTrack("screen", videoSource)) { it.dispose() }, listOf("cast"))
        pc.addTrack(keep(factory.createAudioTrack("mic", audioSource)) { it.dispose() }, listOf("cast"))
        // The audio module records the microphone only.
        onCaptureReady("Mikrofon")

        // The result arrives in sdpObserver.onCreateSuccess, not as a return value.
        pc.createOffer(sdpObserver, MediaConstraints())
    }

    fun setRemoteAnswer(sdp: SessionDescription) = pc?.setRemoteDescription(sdpObserver, sdp)

    fun addIce(candidate: IceCandidate) = pc?.addIceCandidate(candidate)

    fun close() {
        // Cleared first, so callbacks that come during or after teardown, such as a late answer,
        // candidate or offer callback, find no connection.
        pc = null
        // For example, the audio track goes first and the EGL context last, so each object is gone
        // before the one it was made from.
        while (releases.isNotEmpty()) releases.removeAt(releases.lastIndex)()
    }

    /**
     * One observer serves createOffer, setLocalDescription and setRemoteDescription; a successful
     * set needs no action.
     */
    private val sdpObserver = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {
            // The offer goes out first, so that no candidate of it can overtake it.
            onLocalOffer(sdp)
            pc?.setLocalDescription(this, sdp)
        }
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) = onClosed(error)
        override fun onSetFailure(error: String) = onClosed(error)
    }

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) = onLocalIce(candidate)
        // Only FAILED ends the share; DISCONNECTED and other states are not reported.
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            if (state == PeerConnection.IceConnectionState.FAILED) onClosed("Verbindung fehlgeschlagen")
        }
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }
}
