package com.aldaro.cast.stubs

import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.webrtc.*
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/*
 * Stand-in for WebRTC's native engine, which can't load here: shadows of the natives a share reaches.
 * A track's handle maps to its kind and id and is its sender's too; a connection's, to its observer.
 */
private val next = AtomicLong(1)
private val handles = ConcurrentHashMap<Long, Any>()

private fun handle(value: Any) = next.getAndIncrement().also { handles[it] = value }

@Implements(PeerConnectionFactory::class)
class FactoryShadow {
    companion object {
        @JvmStatic @Implementation
        fun nativeCreatePeerConnectionFactory(
            context: Context, options: PeerConnectionFactory.Options?, audioDevices: Long, audioEncoders: Long,
            audioDecoders: Long, videoEncoders: VideoEncoderFactory?, videoDecoders: VideoDecoderFactory?,
            audioProcessing: Long, fecController: Long, networkController: Long, networkStatePredictor: Long, neteq: Long,
        ): PeerConnectionFactory =
            ReflectionHelpers.callConstructor(PeerConnectionFactory::class.java, ClassParameter.from(Long::class.java, handle("factory")))

        @JvmStatic @Implementation
        fun nativeCreatePeerConnection(
            factory: Long, config: PeerConnection.RTCConfiguration, constraints: MediaConstraints?, observer: Long,
            verifier: SSLCertificateVerifier?,
        ) = observer

        @JvmStatic @Implementation
        fun nativeCreateVideoSource(factory: Long, screencast: Boolean, alignTimestamps: Boolean) = handle("source")

        @JvmStatic @Implementation
        fun nativeCreateAudioSource(factory: Long, constraints: MediaConstraints) = handle("source")

        @JvmStatic @Implementation
        fun nativeCreateVideoTrack(factory: Long, id: String, source: Long) = handle(listOf("video", id))

        @JvmStatic @Implementation
        fun nativeCreateAudioTrack(factory: Long, id: String, source: Long) = handle(listOf("audio", id))
    }
}

@Implements(RtpSender::class)
class SenderShadow {
    companion object {
        @JvmStatic @Implementation
        fun nativeGetMediaType(sender: Long) = (handles[sender] as List<*>)[0] as String
    }
}

@Implements(PeerConnection::class)
class ConnectionShadow {
    @RealObject private lateinit var real: PeerConnection
    private var mediaLines = ""
    private var mids = 0

    companion object {
        @JvmStatic @Implementation
        fun nativeCreatePeerConnectionObserver(observer: PeerConnection.Observer) = handle(observer)
    }

    @Implementation
    fun nativeAddTrack(track: Long, streamIds: List<String>): RtpSender {
        val (kind, id) = handles[track] as List<*>
        mediaLines += "m=$kind 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:${mids++}\r\n" +
            "a=sendonly\r\na=msid:${streamIds[0]} $id\r\n"
        return RtpSender(track)
    }

    /**
     * Calls onCreateSuccess at once on the calling thread with a fixed SDP built only from the
     * added tracks' m= lines; real WebRTC answers on its signaling thread with a full offer.
     */
    @Implementation
    fun nativeCreateOffer(observer: SdpObserver, constraints: MediaConstraints) = observer.onCreateSuccess(
        SessionDescription(SessionDescription.Type.OFFER, "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n$mediaLines"),
    )

    /**
     * Reports success and then one host candidate per m= line inside this call, while real WebRTC
     * sets the description and gathers candidates asynchronously.
     */
    @Implementation
    fun nativeSetLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        observer.onSetSuccess()
        val events = handles[ReflectionHelpers.getField<Long>(real, "nativePeerConnection")] as PeerConnection.Observer
        repeat(sdp.description.split("\nm=").size - 1) {
            events.onIceCandidate(IceCandidate("$it", it, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
        }
    }
}
