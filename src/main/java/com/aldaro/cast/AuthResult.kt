/*
 * Bundles a token string with a list of WebRTC ICE server entries.
 */
package com.aldaro.cast

import org.webrtc.PeerConnection

data class AuthResult(
    val token: String,
    val iceServers: List<PeerConnection.IceServer>
)
