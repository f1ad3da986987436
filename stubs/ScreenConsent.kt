package com.aldaro.cast.stubs

import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder

/** Stand-in for Android's screen-capture consent dialog: the Intent it returns on consent. */
fun grantScreenCapture(): Intent {
    val binder = Binder().apply { attachInterface(IMediaProjection.Default(), IMediaProjection::class.java.name) }
    return Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder)
}
