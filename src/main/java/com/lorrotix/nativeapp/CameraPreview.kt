/*
 * Shows a CameraX preview inside Compose and, unless the quality profile is OFF, also binds a
 * VideoCapture whose surface requests go to the caller's callback. The PreviewView, the provider
 * future and the custom VideoOutput are remembered across recompositions. A launched effect
 * rebinds the use cases whenever enabled, camera side or quality changes, and each rebind starts
 * by unbinding everything. Disposal unbinds again, so the camera is released when the composable
 * leaves composition.
 */
package com.lorrotix.nativeapp

import android.util.Log
import android.util.Range
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.impl.ConstantObservable
import androidx.camera.core.impl.Observable
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.MediaSpec
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoOutput
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun CameraPreview(
    enabled: Boolean,
    frontCamera: Boolean,
    quality: VideoQualityProfile,
    modifier: Modifier = Modifier,
    onSurfaceRequested: (SurfaceRequest) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.PERFORMANCE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    val cameraProviderFuture = remember { ProcessCameraProvider.getInstance(context) }
    // Lets the remembered VideoOutput always call the latest callback, without being rebuilt when
    // the caller passes a new lambda.
    val onSurfaceRequestedState = rememberUpdatedState(onSurfaceRequested)
    val videoOutput = remember {
        object : VideoOutput {
            /**
             * Built once with default builder settings and handed to every observer as a constant
             * value.
             */
            private val mediaSpec: Observable<MediaSpec> = ConstantObservable.withValue(MediaSpec.builder().build())

            override fun onSurfaceRequested(request: SurfaceRequest) {
                onSurfaceRequestedState.value(request)
            }

            override fun getMediaSpec(): Observable<MediaSpec> {
                return mediaSpec
            }
        }
    }

    AndroidView(factory = { previewView }, modifier = modifier)

    LaunchedEffect(enabled, frontCamera, quality) {
        // get() blocks until the provider is ready; it runs inside the effect's coroutine. A newer
        // key set cancels this run.
        val provider = cameraProviderFuture.get()
        provider.unbindAll()
        if (!enabled) {
            return@LaunchedEffect
        }

        val selector = if (frontCamera) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        // OFF only decides whether video is bound. Its size target is taken from MEDIUM, so OFF
        // and MEDIUM request the same preview size.
        val captureQuality = quality.takeIf { it != VideoQualityProfile.OFF } ?: VideoQualityProfile.MEDIUM
        val targetCaptureSize = Size(captureQuality.captureWidth, captureQuality.captureHeight)
        // MAXIMUM prefers 16:9 and every other profile prefers 4:3. Either falls back to whatever
        // ratio the camera offers.
        val aspectRatioStrategy = if (captureQuality == VideoQualityProfile.MAXIMUM) {
            AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY
        } else {
            AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
        }
        // Shared by preview and capture so both streams aim at the same size. It picks the closest
        // size at or below the target, else the nearest one above.
        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(aspectRatioStrategy)
            .setResolutionStrategy(
                ResolutionStrategy(
                    targetCaptureSize,
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
                )
            )
            .build()
        val preview = Preview.Builder()
            .setResolutionSelector(resolutionSelector)
            .build()
            .also { it.setSurfaceProvider(previewView.surfaceProvider) }

        if (quality == VideoQualityProfile.OFF) {
            provider.bindToLifecycle(lifecycleOwner, selector, preview)
        } else {
            // Equal lower and upper bounds ask for a fixed rate, e.g. Range(30, 30) when targetFps
            // is 30.
            val videoCapture = VideoCapture.Builder(videoOutput)
                .setResolutionSelector(resolutionSelector)
                .setTargetFrameRate(Range(captureQuality.targetFps, captureQuality.targetFps))
                .build()

            // A failed bind is logged both to Logcat and to DiagnosticLog before the fallback.
            runCatching {
                provider.bindToLifecycle(lifecycleOwner, selector, preview, videoCapture)
            }.onFailure { throwable ->
                Log.e("LorroTixVideo", "Could not bind camera video pipeline", throwable)
                DiagnosticLog.error("camera.bind.failed", throwable)
                // Keep at least the preview running when video capture can't be bound.
                provider.unbindAll()
                // A failure of the preview-only retry is swallowed, so the effect never throws.
                runCatching {
                    provider.bindToLifecycle(lifecycleOwner, selector, preview)
                }
            }
        }
    }

    // Keyed on Unit, so it is set up once and unbinds only when the composable leaves composition,
    // not on parameter changes.
    DisposableEffect(Unit) {
        onDispose {
            runCatching { cameraProviderFuture.get().unbindAll() }
        }
    }
}
