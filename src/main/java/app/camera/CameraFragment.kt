/*
 * Runs a CameraX screen that takes photos or records videos of up to two minutes, and hands each
 * result to the host activity through CaptureListener. onViewCreated posts startCamera to the
 * preview view. Once the camera provider is ready, the fragment picks a lens, binds the camera and
 * then observes four view-model values: lens facing (read through getTorchState), flash mode,
 * device rotation and camera mode. Most changes to these values lead to bindCamera, which unbinds
 * everything and rebinds the preview with either an ImageCapture or a VideoCapture. The view model
 * holds that UI state, while this fragment holds the camera objects, the active Recording and the
 * view binding.
 */
package app.camera

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zenvavan.glocomgo.ui.chat.camera.CameraFragmentViewModel
import com.google.common.util.concurrent.ListenableFuture
import com.snetconnect.mobile6.R
import app.binding.FragmentCameraBinding
import app.util.AppUtils
import app.util.Logger
import media.save.CameraFileInfo
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class CameraFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; every binding!! read assumes it runs while
     * the view exists.
     */
    private var binding: FragmentCameraBinding? = null
    /**
     * Replaced on every bindCamera; gestures, flash visibility and torch control act on whichever
     * camera was bound last.
     */
    private var camera: Camera? = null
    /**
     * Filled asynchronously in onCameraProviderReady; until then hasBackCamera and hasFrontCamera
     * return false, and bindCamera fails into the error view.
     */
    private var cameraProvider: ProcessCameraProvider? = null

    private var preview: Preview? = null
    /**
     * Rebuilt on each bindCamera, so its flash mode and target rotation are the values read at the
     * last bind; takePicture returns early while it is null.
     */
    private var imageCapture: ImageCapture? = null

    /**
     * Rebuilt together with imageCapture but bound only outside PICTURE mode; its targetRotation
     * is copied into the video result.
     */
    private var videoCapture: VideoCapture<Recorder?>? = null
    /**
     * Returned by start in startRecording and stopped by stopRecording, onPause and the two-minute
     * limit; it is not cleared after the recording finalizes.
     */
    private var activeRecording: Recording? = null

    /**
     * Path half of the pair from createVideoOutput, kept until the Finalize event builds the
     * CameraFileInfo.
     */
    private var videoPath: String? = null
    private var orientationListener: OrientationEventListener? = null

    /**
     * Single background thread created in onViewCreated and shut down in onDestroyView;
     * takePicture's save callbacks run on it.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Resolved on first use in startRecording, so recording events and the UI updates they make
     * arrive on the main thread.
     */
    private val mainExecutor by lazy { ContextCompat.getMainExecutor(requireContext()) }

    companion object {
        fun newInstance(): CameraFragment {
            return CameraFragment()
        }
    }

    /**
     * Fragment-scoped, so its camera mode, flash and lens values outlive a recreated view.
     */
    private val cameraViewModel: CameraFragmentViewModel by viewModels()
    interface CaptureListener {
        // Called on the cameraExecutor thread, not the main thread, because takePicture hands its
        // callback to that executor.
        fun onPhotoCaptured(data: CameraFileInfo)
        // Called on the main thread from the recording listener after a Finalize event.
        fun onVideoRecorded(data: CameraFileInfo)
    }

    /**
     * Paints the status and navigation bars black; clearing both light-appearance flags makes the
     * system draw light icons on that dark background.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentCameraBinding.inflate(inflater, container, false)
        requireActivity().window.navigationBarColor = ContextCompat.getColor(requireContext(), android.R.color.black)
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), android.R.color.black)
        WindowCompat.getInsetsController(requireActivity().window, binding!!.root)?.isAppearanceLightStatusBars = false
        WindowCompat.getInsetsController(requireActivity().window, binding!!.root)?.isAppearanceLightNavigationBars = false
        return binding!!.root
    }

    /**
     * Unregisters the key receiver and stops orientation callbacks before the binding is dropped,
     * since both paths read binding!!.
     */
    override fun onDestroyView() {
        broadcastManager.unregisterReceiver(keyEventReceiver)
        orientationListener?.disable()
        orientationListener = null

        cameraExecutor.shutdown()
        super.onDestroyView()
        binding = null
    }

    /**
     * Stopping here produces a Finalize event, which goes through onRecordingEvent like a manual
     * stop and passes the video to the host.
     */
    override fun onPause() {
        super.onPause()
        activeRecording?.stop()
    }

    /**
     * Shows the flash control only when the bound camera reports a flash unit; it does nothing
     * while camera is null.
     */
    private fun updateTorchButton() {
        val cameraLocal = camera ?: return
        val cameraInfo = cameraLocal.cameraInfo ?: return
        binding!!.flashButtonContainer.visibility = if (cameraInfo.hasFlashUnit()) View.VISIBLE else View.GONE
    }

    /**
     * hasCamera may throw CameraInfoUnavailableException, in which case the switch button is
     * hidden as if only one lens existed.
     */
    private fun updateCameraSwitchVisibility() {
        try {
            binding!!.switchLensButton.visibility = if (hasBackCamera() && hasFrontCamera()) View.VISIBLE else View.GONE
        } catch (e: CameraInfoUnavailableException) {
            binding!!.switchLensButton.visibility = View.GONE
        }
    }

    /**
     * Rebuilds all use cases from the current view-model values. It needs cameraProvider set and
     * non-null torch and flash values; otherwise a throw lands in the catch, which hides the
     * camera UI and shows the retry container whose button calls this method again. The mode
     * chooses the second use case: PICTURE binds imageCapture, while VIDEO and RECORDING_VIDEO
     * bind videoCapture.
     */
    @SuppressLint("RestrictedApi")
    private fun bindCamera() {
        binding!!.cameraUiContainer.visibility = View.VISIBLE
        binding!!.unableToStartCameraContainer.visibility = View.GONE
        try {
            // The lens-facing constant stored under getTorchState picks the camera, for example
            // LENS_FACING_BACK after onCameraProviderReady on a device with a back camera.
            val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(cameraViewModel.getTorchState().value!!)
                .build()

            val cameraProviderLocal = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")
            // LANDSCAPE_LEFT gives ROTATION_90, LANDSCAPE_RIGHT gives ROTATION_270, and PORTRAIT
            // or a null value gives ROTATION_0; only the capture outputs use this.
            val rotation = when (cameraViewModel.getDeviceRotation().value) {
                CameraFragmentViewModel.DeviceRotation.LANDSCAPE_LEFT -> Surface.ROTATION_90
                CameraFragmentViewModel.DeviceRotation.LANDSCAPE_RIGHT -> Surface.ROTATION_270
                else -> Surface.ROTATION_0
            }

            preview = Preview.Builder()
                .setTargetRotation(Surface.ROTATION_0)
                .build()

            // Flash mode is set at build time, which is why onFlashModeChanged rebinds in picture
            // mode rather than changing a running use case.
            imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .setFlashMode(cameraViewModel.getFlashState().value!!)
                .setTargetRotation(rotation)
                .build()

            val recorderBuilder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.HD))
                .build()

            videoCapture = VideoCapture.withOutput(recorderBuilder)
            videoCapture!!.targetRotation = rotation

            // Clears the previous preview and capture use cases, so only the newly built ones
            // remain bound to this fragment's lifecycle.
            cameraProviderLocal.unbindAll()

            // Preview is always bound; imageCapture and videoCapture are never bound together.
            camera = if (cameraViewModel.getCameraMode().value == CameraFragmentViewModel.CameraMode.PICTURE) {
                cameraProviderLocal.bindToLifecycle(this, cameraSelector, preview, imageCapture)
            } else {
                cameraProviderLocal.bindToLifecycle(this, cameraSelector, preview, videoCapture)
            }

            // The surface is attached after binding, and the touch handlers and flash visibility
            // are then refreshed for the new camera object.
            preview?.setSurfaceProvider(binding!!.previewView.surfaceProvider)
            setupGestures()
            updateTorchButton()
        } catch (e: Exception) {
            e.printStackTrace()

            Logger.e("CameraFragment", "Unable to bind camera $e")
            binding!!.cameraUiContainer.visibility = View.GONE
            binding!!.unableToStartCameraContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Wraps onRecordingEvent so one Consumer instance serves every recording started here.
     */
    @SuppressLint("RestrictedApi")
    private val recordingListener: Consumer<VideoRecordEvent> = Consumer { event: VideoRecordEvent ->
        onRecordingEvent(event)
    }

    /**
     * Handles every event of a recording. A Finalize event returns the mode to VIDEO and passes
     * the file to the host, and every event, Finalize included, refreshes the timer and checks the
     * time limit.
     */
    private fun onRecordingEvent(videoRecordEvent: VideoRecordEvent) {
        if (videoRecordEvent is VideoRecordEvent.Finalize) {
            // Setting VIDEO triggers the camera-mode observer, which redraws the video controls
            // and rebinds the camera before the host is notified.
            cameraViewModel.setCameraMode(CameraFragmentViewModel.CameraMode.VIDEO)
            try {
                // videoPath is set in startRecording. Width and height are 0 when the resolution
                // is unknown. The host activity must implement CaptureListener; otherwise the cast
                // fails and the error is only logged. A recording whose error left no usable file
                // is only logged as well.
                if (videoRecordEvent.hasError() &&
                    videoRecordEvent.error != VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE &&
                    videoRecordEvent.error != VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE
                ) throw IllegalStateException("Recording finalized with error ${videoRecordEvent.error}")
                // Size comes from the recorder's statistics rather than the file on disk, and the
                // duration stays in nanoseconds.
                val mediaInfo = CameraFileInfo(
                    videoRecordEvent.outputResults.outputUri,
                    videoPath!!,
                    "video/mp4",
                    videoRecordEvent.recordingStats.numBytesRecorded,
                    videoCapture?.resolutionInfo?.resolution?.width ?: 0,
                    videoCapture?.resolutionInfo?.resolution?.height ?: 0,
                    videoCapture!!.targetRotation,
                    videoRecordEvent.recordingStats.recordedDurationNanos
                )
                (requireActivity() as CaptureListener).onVideoRecorded(mediaInfo)
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.e("CameraFragment", "Unable to navigate to video preview $e")
            }
        }
        val duration = videoRecordEvent.recordingStats.recordedDurationNanos
        // convert truncates toward zero, so 119,999,999,999 ns reads as 119 s and the check below
        // first passes at a reported 120 s.
        val durationInSeconds = TimeUnit.SECONDS.convert(duration, TimeUnit.NANOSECONDS)
        binding!!.recordingTimerTextView.text = AppUtils.formatMinutesSeconds(durationInSeconds.toInt())
        // Recordings are limited to two minutes
        if (durationInSeconds >= 2 * 60) {
            // Ends the recording through the same path as the stop button; the Finalize event that
            // follows delivers the file.
            stopRecording()
        }
    }

    /**
     * PICTURE and VIDEO layouts rebind the camera, while RECORDING_VIDEO only swaps controls so
     * the bound VideoCapture keeps running.
     */
    private fun onCaptureModeChanged(cameraMode: CameraFragmentViewModel.CameraMode) {
        when (cameraMode) {
            CameraFragmentViewModel.CameraMode.PICTURE -> showPictureMode()
            CameraFragmentViewModel.CameraMode.VIDEO -> showVideoMode()
            CameraFragmentViewModel.CameraMode.RECORDING_VIDEO -> showRecordingMode()
        }
    }

    /**
     * Shows exactly one of the three flash buttons for AUTO, ON and OFF; any other value leaves
     * the buttons unchanged.
     */
    private fun onFlashModeChanged(flashMode: Int) {
        when (flashMode) {
            ImageCapture.FLASH_MODE_AUTO -> {
                binding!!.flashAutoButton.visibility = View.VISIBLE
                binding!!.flashOnButton.visibility = View.GONE
                binding!!.flashOffButton.visibility = View.GONE
            }
            ImageCapture.FLASH_MODE_ON -> {
                binding!!.flashOnButton.visibility = View.VISIBLE
                binding!!.flashAutoButton.visibility = View.GONE
                binding!!.flashOffButton.visibility = View.GONE
            }
            ImageCapture.FLASH_MODE_OFF -> {
                binding!!.flashOffButton.visibility = View.VISIBLE
                binding!!.flashOnButton.visibility = View.GONE
                binding!!.flashAutoButton.visibility = View.GONE
            }
        }
        // In picture mode the new flash mode takes effect only through a rebind. In the video
        // modes the torch stands in for flash: ON lights it, OFF turns it off, and AUTO leaves it
        // as it was.
        if (cameraViewModel.getCameraMode().value == CameraFragmentViewModel.CameraMode.PICTURE) {
            bindCamera()
        } else {
            if (flashMode == ImageCapture.FLASH_MODE_ON) {
                camera?.cameraControl?.enableTorch(true)
            } else if (flashMode == ImageCapture.FLASH_MODE_OFF) {
                camera?.cameraControl?.enableTorch(false)
            }
        }
    }

    /**
     * Turns the lens, mode and flash controls to follow the device while the layout stays
     * portrait; LANDSCAPE_LEFT uses 90 degrees to match the ROTATION_90 chosen in bindCamera, and
     * LANDSCAPE_RIGHT uses 270.
     */
    private fun applyOrientation(deviceRotation: CameraFragmentViewModel.DeviceRotation) {
        when (deviceRotation) {
            CameraFragmentViewModel.DeviceRotation.PORTRAIT -> {
                binding!!.switchLensButton.rotation = 0f
                binding!!.switchModeButtonFrame.rotation = 0f
                binding!!.flashButtonContainer.rotation = 0f
            }
            CameraFragmentViewModel.DeviceRotation.LANDSCAPE_LEFT -> {
                binding!!.switchLensButton.rotation = 90f
                binding!!.switchModeButtonFrame.rotation = 90f
                binding!!.flashButtonContainer.rotation = 90f
            }
            CameraFragmentViewModel.DeviceRotation.LANDSCAPE_RIGHT -> {
                binding!!.switchLensButton.rotation = 270f
                binding!!.switchModeButtonFrame.rotation = 270f
                binding!!.flashButtonContainer.rotation = 270f
            }
        }
    }

    /**
     * Runs for every lens-facing change, including the first value delivered when
     * onCameraProviderReady registers its observer. The rebind sets flash visibility from the
     * flash unit, and this check then overrides it: the back lens shows the control and the front
     * lens hides it.
     */
    private fun updateLensFacing(lensFacing: Int) {
        bindCamera()
        if (lensFacing == CameraSelector.LENS_FACING_BACK) {
            binding!!.flashButtonContainer.visibility = View.VISIBLE
        } else {
            binding!!.flashButtonContainer.visibility = View.GONE
        }
    }

    private fun hasBackCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    private fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }

    /**
     * switchModeButtonFrame goes to onFlipCameraClick, which toggles the camera mode, and
     * switchLensButton goes to onSwitchCameraClick, which toggles the lens-facing value held under
     * the torch state.
     */
    private fun bindClickListeners() {
        binding!!.switchModeButtonFrame.setOnClickListener(this::onFlipCameraClick)
        binding!!.exitButton.setOnClickListener(this::onBackClick)
        binding!!.switchLensButton.setOnClickListener(this::onSwitchCameraClick)
        binding!!.flashButtonContainer.setOnClickListener(this::onFlashToggleClick)
        binding!!.takePhotoButton.setOnClickListener(this::onShutterClick)
        binding!!.unableToStartCameraTryAgainButton.setOnClickListener(this::onRetryClick)
        binding!!.takeVideoButton.setOnClickListener(this::onStartRecordingClick)
        binding!!.stopVideoButton.setOnClickListener(this::onStopRecordingClick)
    }

    private fun onFlipCameraClick(view: View) {
        cameraViewModel.toggleCameraMode()
    }

    private fun onBackClick(view: View) {
        requireActivity().onBackPressed()
    }

    /**
     * The toggled value reaches updateLensFacing through its observer, which rebinds to the other
     * lens.
     */
    private fun onSwitchCameraClick(view: View) {
        cameraViewModel.toggleTorch()
    }

    private fun onFlashToggleClick(view: View) {
        cameraViewModel.cycleFlashState()
    }

    private fun onShutterClick(view: View) {
        takePicture()
    }

    private fun onRetryClick(view: View) {
        bindCamera()
    }

    private fun onStartRecordingClick(view: View) {
        startRecording()
    }

    private fun onStopRecordingClick(view: View) {
        stopRecording()
    }

    /**
     * Runs from previewView.post, so the preview view has been attached and laid out before the
     * camera starts.
     */
    private fun onViewReady() {
        startCamera()
    }

    private fun startCamera() {
        // The listener runs on the main thread once the process-wide provider future completes.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        cameraProviderFuture.addListener({
            onCameraProviderReady(cameraProviderFuture)
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    private fun onCameraProviderReady(cameraProviderFuture: ListenableFuture<ProcessCameraProvider>) {
        // get does not block here because the listener runs only after the future has completed; a
        // failed future rethrows from get.
        cameraProvider = cameraProviderFuture.get()
        // Prefers the back lens and falls back to the front one; with neither, the exception is
        // not caught in this listener.
        val cameraLensFacing: Int = if (hasBackCamera()) {
            CameraSelector.LENS_FACING_BACK
        } else if (hasFrontCamera()) {
            CameraSelector.LENS_FACING_FRONT
        } else {
            throw IllegalStateException("Back and front camera are unavailable")
        }
        // Must come before bindCamera, which reads this value with !!.
        cameraViewModel.setTorchState(cameraLensFacing)
        updateCameraSwitchVisibility()
        bindCamera()
        // LiveData delivers an already-set value to a new observer once the view lifecycle is
        // active, so these four registrations call their handlers right away, and several of them
        // rebind again.
        cameraViewModel.getTorchState().observe(viewLifecycleOwner) { updateLensFacing(it) }
        cameraViewModel.getFlashState().observe(viewLifecycleOwner) { onFlashModeChanged(it) }
        // Second observer on device rotation: the one from observeOrientation turns the buttons,
        // and this one rebuilds the outputs with the new target rotation.
        cameraViewModel.getDeviceRotation().observe(viewLifecycleOwner) { onOrientationRebind(it) }
        cameraViewModel.getCameraMode().observe(viewLifecycleOwner) { onCaptureModeChanged(it) }
    }

    /**
     * Skips rebinding while recording, because unbindAll in bindCamera would end the running
     * recording; a video therefore keeps the rotation it started with.
     */
    private fun onOrientationRebind(deviceRotation: CameraFragmentViewModel.DeviceRotation) {
        if (cameraViewModel.getCameraMode().value != CameraFragmentViewModel.CameraMode.RECORDING_VIDEO) {
            bindCamera()
        }
    }

    /**
     * Sorts raw sensor degrees into three rotations and writes to the view model only when the
     * result changes, so observers fire once per change rather than for every sensor reading.
     */
    private fun setupOrientationListener() {
        val orientationEventListener: OrientationEventListener = object : OrientationEventListener(requireActivity().applicationContext) {
            override fun onOrientationChanged(orientation: Int) {
                // For example, 90 gives LANDSCAPE_RIGHT, 270 gives LANDSCAPE_LEFT, and 180, 350
                // and the -1 reported when the device lies flat all give PORTRAIT.
                val deviceRotation = if (orientation in 45..145) {
                    CameraFragmentViewModel.DeviceRotation.LANDSCAPE_RIGHT
                } else if (orientation in 230..319) {
                    CameraFragmentViewModel.DeviceRotation.LANDSCAPE_LEFT
                } else {
                    CameraFragmentViewModel.DeviceRotation.PORTRAIT
                }
                if (cameraViewModel.getDeviceRotation().value != deviceRotation) {
                    cameraViewModel.setDeviceRotation(deviceRotation)
                }
            }
        }
        orientationListener = orientationEventListener
        // Without an orientation sensor, the listener stays disabled and the rotation keeps the
        // view model's own value.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable()
        }
    }

    /**
     * Called after each bind; the listeners read the camera field when they fire, and the new
     * touch listener replaces the previous one on previewView.
     */
    private fun setupGestures() {
        val scaleGestureListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector?): Boolean {
                // Multiplies the current ratio by this frame's scale factor; a ratio of 2.0 with a
                // factor of 1.1 requests 2.2.
                val currentZoomRatio = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: 0F
                val delta = detector?.scaleFactor
                if (delta != null) {
                    camera?.cameraControl?.setZoomRatio(currentZoomRatio * delta)
                    return true
                }
                return true
            }
        }

        val scaleGestureDetector = ScaleGestureDetector(context, scaleGestureListener)

        val doubleTapGestureListener = object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // Flips the lens through the same click path as the lens button, except while
                // recording, when that button is hidden.
                if (cameraViewModel.getCameraMode().value != CameraFragmentViewModel.CameraMode.RECORDING_VIDEO) {
                    binding!!.switchLensButton.performClick()
                    return true
                }
                return false
            }
        }
        val doubleTapGestureDetector = GestureDetector(requireContext(), doubleTapGestureListener)

        binding!!.previewView.setOnTouchListener { view: View?, motionEvent: MotionEvent ->
            onTouchFocus(scaleGestureDetector, doubleTapGestureDetector, view, motionEvent)
        }
    }

    /**
     * Feeds every event to both detectors and starts tap-to-focus at each finger-down point, so
     * the first touch of a pinch or double tap also refocuses. Returning true keeps the rest of
     * the gesture coming to this listener.
     */
    private fun onTouchFocus(scaleGestureDetector: ScaleGestureDetector, doubleTapGestureDetector: GestureDetector, view: View?, motionEvent: MotionEvent): Boolean {
        scaleGestureDetector.onTouchEvent(motionEvent)
        doubleTapGestureDetector.onTouchEvent(motionEvent)
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            val factory: MeteringPointFactory = binding!!.previewView.meteringPointFactory
            // The PreviewView factory maps view coordinates to the camera's metering coordinates.
            val autoFocusPoint = factory.createPoint(motionEvent.x, motionEvent.y)
            val focusMeteringAction = FocusMeteringAction.Builder(autoFocusPoint).build()
            camera?.cameraControl?.startFocusAndMetering(focusMeteringAction)
        }
        return true
    }

    /**
     * Registered in onViewCreated, before the camera starts, so the buttons turn even if binding
     * fails.
     */
    private fun observeOrientation() {
        cameraViewModel.getDeviceRotation().observe(viewLifecycleOwner) { deviceRotation ->
            applyOrientation(deviceRotation)
        }
    }

    /**
     * Switches to RECORDING_VIDEO first so the controls change at once; any failure resets the
     * mode to VIDEO and shows a toast. Audio capture assumes the record-audio permission was
     * granted earlier, since the missing-permission lint check is suppressed here.
     */
    @SuppressLint("MissingPermission")
    private fun startRecording() {
        try {
            cameraViewModel.setCameraMode(CameraFragmentViewModel.CameraMode.RECORDING_VIDEO)
            // The first item is the output File; the second is the path string kept for the
            // Finalize event.
            val outputPair = cameraViewModel.createVideoOutput(requireContext())
            val outputFile = outputPair.first
            videoPath = outputPair.second
            val fileOptions = FileOutputOptions.Builder(outputFile!!).build()
            // A null videoCapture means no bind has succeeded yet; the bare exception sends
            // control to the catch.
            val videoCaptureLocal = videoCapture ?: throw Exception()
            // Events for this recording go to recordingListener on the main executor.
            activeRecording = videoCaptureLocal.output.prepareRecording(requireContext(), fileOptions).withAudioEnabled().start(mainExecutor, recordingListener)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e("CameraFragment", "Unable to start recording $e")
            // Returning to VIDEO also rebinds the camera through showVideoMode.
            cameraViewModel.setCameraMode(CameraFragmentViewModel.CameraMode.VIDEO)

            Toast.makeText(requireContext(), R.string.unable_to_start_recording, Toast.LENGTH_SHORT).show()
        }
    }

    private fun stopRecording() {
        try {
            // With no recording, the elvis throws so the null case gets the same log and toast as
            // a failed stop.
            activeRecording?.stop() ?: throw IllegalStateException()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Logger.e("CameraFragment", "Unable to stop recording $e")

            Toast.makeText(requireContext(), R.string.stop_recording_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Rebinds with imageCapture, then shows the photo controls and hides the stop button and the
     * recording indicator.
     */
    private fun showPictureMode() {
        bindCamera()
        binding!!.switchToPhotoButton.visibility = View.GONE
        binding!!.switchToVideoButton.visibility = View.VISIBLE
        binding!!.takePhotoButton.visibility = View.VISIBLE
        binding!!.takeVideoButton.visibility = View.GONE
        binding!!.flashButtonContainer.visibility = View.VISIBLE
        binding!!.switchLensButton.visibility = View.VISIBLE
        binding!!.stopVideoButton.visibility = View.GONE
        binding!!.switchLensButton.visibility = View.VISIBLE
        binding!!.exitButton.visibility = View.VISIBLE
        binding!!.switchModeButtonFrame.visibility = View.VISIBLE
        binding!!.recordingIndicatorContainer.visibility = View.GONE
    }

    /**
     * Swaps controls without rebinding, because the bound VideoCapture is recording; the indicator
     * takes its active colors.
     */
    private fun showRecordingMode() {
        binding!!.switchToPhotoButton.visibility = View.VISIBLE
        binding!!.switchToVideoButton.visibility = View.GONE
        binding!!.takePhotoButton.visibility = View.GONE
        binding!!.takeVideoButton.visibility = View.GONE
        binding!!.stopVideoButton.visibility = View.VISIBLE
        binding!!.flashButtonContainer.visibility = View.VISIBLE
        binding!!.switchLensButton.visibility = View.GONE
        binding!!.switchModeButtonFrame.visibility = View.GONE
        binding!!.exitButton.visibility = View.GONE
        binding!!.recordingIndicatorContainer.visibility = View.VISIBLE
        binding!!.recordingIndicatorContainer.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.video_recording_indicator_active))
        binding!!.recordingIndicatorCircle.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.video_recording_indicator_circle_active))
    }

    /**
     * Rebinds with videoCapture, resets the timer and gives the indicator its inactive colors.
     * AUTO has no torch equivalent, so it is replaced with OFF, which then reaches
     * onFlashModeChanged and turns the torch off.
     */
    private fun showVideoMode() {
        bindCamera()
        binding!!.switchToPhotoButton.visibility = View.VISIBLE
        binding!!.switchToVideoButton.visibility = View.GONE
        binding!!.takePhotoButton.visibility = View.GONE
        binding!!.takeVideoButton.visibility = View.VISIBLE
        binding!!.flashButtonContainer.visibility = View.VISIBLE
        binding!!.switchLensButton.visibility = View.VISIBLE
        binding!!.stopVideoButton.visibility = View.GONE
        binding!!.switchLensButton.visibility = View.VISIBLE
        binding!!.exitButton.visibility = View.VISIBLE
        binding!!.switchModeButtonFrame.visibility = View.VISIBLE
        binding!!.recordingIndicatorContainer.visibility = View.VISIBLE
        binding!!.recordingTimerTextView.text = "00:00"
        binding!!.recordingIndicatorContainer.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.video_recording_indicator_inactive))
        binding!!.recordingIndicatorCircle.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.video_recording_indicator_circle_inactive))
        val flashState = cameraViewModel.getFlashState().value
        if (flashState != null && flashState == ImageCapture.FLASH_MODE_AUTO) {
            cameraViewModel.setFlashState(ImageCapture.FLASH_MODE_OFF)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Created here and shut down in onDestroyView, so each view gets its own capture thread.
        cameraExecutor = Executors.newSingleThreadExecutor()
        cameraViewModel.clearInternalStorageImages(requireContext())
        // Deferred so startCamera runs after the preview view is laid out.
        binding!!.previewView.post {
            onViewReady()
        }
        observeOrientation()
        bindClickListeners()
        setupOrientationListener()

        // Assigned before registering, and onDestroyView later unregisters through the same
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(view.context)
        val intentFilter = IntentFilter()
        intentFilter.addAction("key_event_action")
        broadcastManager.registerReceiver(keyEventReceiver, intentFilter)

        // Keeps the display awake while this window shows the camera.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Saves a JPEG to the file from createImageOutput; it does nothing before the first successful
     * bind.
     */
    private fun takePicture() {
        val imageCapture = imageCapture ?: return
        val photoFileInfo = cameraViewModel.createImageOutput(requireContext())
        val photoFile = photoFileInfo.first
        val filePath = photoFileInfo.second
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile!!).build()
        imageCapture.takePicture(
            outputOptions,
            cameraExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // Used when savedUri is null.
                    val file = Uri.fromFile(photoFile)
                    // Size is read from the saved file's length; duration is null for photos.
                    val data = CameraFileInfo(
                        outputFileResults.savedUri ?: file,
                        filePath!!,
                        "image/jpeg",
                        photoFile.length(),
                        imageCapture.resolutionInfo?.resolution?.width ?: 0,
                        imageCapture.resolutionInfo?.resolution?.height ?: 0,
                        imageCapture.targetRotation,
                        null
                    )
                    (requireActivity() as CaptureListener).onPhotoCaptured(data)
                }

                // Failures are only logged, and the screen stays as it was.
                override fun onError(exception: ImageCaptureException) {
                    exception.printStackTrace()
                    Logger.w("CameraFragment", "Unable to take photo $exception")
                }
            }
        )
    }

    private lateinit var broadcastManager: LocalBroadcastManager

    /**
     * Listens for local broadcasts with action "key_event_action", so key presses forwarded as
     * broadcasts can trigger the shutter; presses in other modes are ignored.
     */
    private val keyEventReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra gives KEYCODE_UNKNOWN, which matches no key and is ignored.
            val keyCode = intent.getIntExtra("key_event_extra", KeyEvent.KEYCODE_UNKNOWN)
            // Volume-down key acts as the shutter in picture mode
            if (keyCode == 25) {
                if (cameraViewModel.getCameraMode().value == CameraFragmentViewModel.CameraMode.PICTURE) {
                    binding!!.takePhotoButton.performClick()
                }
            }
        }
    }
}
