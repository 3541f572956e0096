/*
 * Shows decoded video in a TextureView scaled to cover this layout and rotated by quarter turns.
 * Callers get a Surface when the texture becomes available and lose it when the texture is
 * destroyed. updateVideoLayout stores the frame size and rotation that later layout passes and
 * texture creation rely on. Layout is recomputed on every size change of this view or its texture.
 */
package com.lorrotix.nativeapp

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import kotlin.math.ceil
import kotlin.math.max

internal class RemoteVideoSurfaceView(
    context: Context,
    private val onAvailable: (Surface) -> Unit,
    private val onDestroyed: (Surface) -> Unit,
) : FrameLayout(context), TextureView.SurfaceTextureListener {
    private val texture = TextureView(context)
    private var surface: Surface? = null
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Quarter turns clockwise, kept in 0..3.
     */
    private var rotationQuarter = 0

    init {
        setBackgroundColor(Color.TRANSPARENT)
        texture.surfaceTextureListener = this
        addView(texture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        // applyVideoLayout depends on this view's own size, so it must run again whenever this
        // layout is resized.
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyVideoLayout() }
    }

    fun updateVideoLayout(width: Int, height: Int, rotation: Int) {
        videoWidth = width
        videoHeight = height
        // Masking keeps any input within 0..3, e.g. 5 becomes 1 and -1 becomes 3.
        rotationQuarter = rotation and 3
        if (width > 0 && height > 0) {
            // The texture may not exist yet; onSurfaceTextureAvailable then applies the stored
            // size.
            texture.surfaceTexture?.setDefaultBufferSize(width, height)
        }
        applyVideoLayout()
    }

    // Scales the texture to cover the whole view, swapping axes for quarter-turn rotations.
    private fun applyVideoLayout() {
        // Before the first layout, or before any frame size is known, there is nothing to scale
        // against.
        if (width <= 0 || height <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return
        }

        val displayWidth = if (rotationQuarter % 2 == 0) videoWidth else videoHeight
        val displayHeight = if (rotationQuarter % 2 == 0) videoHeight else videoWidth
        // Taking the larger ratio covers the view and crops the overflow. Example: view 1080x1920,
        // video 1280x720 with rotation 1 gives display 720x1280, scale 1.5, size 1080x1920.
        val fillScale = max(width.toFloat() / displayWidth, height.toFloat() / displayHeight)
        val scaledWidth = ceil(displayWidth * fillScale).toInt()
        val scaledHeight = ceil(displayHeight * fillScale).toInt()
        val rotatedWidth = if (rotationQuarter % 2 == 0) scaledWidth else scaledHeight
        val rotatedHeight = if (rotationQuarter % 2 == 0) scaledHeight else scaledWidth
        // Laid out before rotation, so the example lays out 1920x1080 and the 90 degree turn shows
        // it as 1080x1920, centered.
        texture.layoutParams = LayoutParams(rotatedWidth, rotatedHeight, Gravity.CENTER)
        texture.rotation = rotationQuarter * 90f
    }

    override fun onSurfaceTextureAvailable(value: SurfaceTexture, width: Int, height: Int) {
        if (videoWidth > 0 && videoHeight > 0) {
            // Setting the buffer size before creating the Surface gives the producer frames of the
            // video's size.
            value.setDefaultBufferSize(videoWidth, videoHeight)
        }
        Surface(value).also {
            onAvailable(it)
            surface = it
        }
    }

    override fun onSurfaceTextureSizeChanged(value: SurfaceTexture, width: Int, height: Int) {
        applyVideoLayout()
    }

    override fun onSurfaceTextureDestroyed(value: SurfaceTexture): Boolean {
        surface?.let {
            onDestroyed(it)
            it.release()
        }
        surface = null
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(value: SurfaceTexture) = Unit
}
