/*
 * Hosts the chat camera flow in one fragment container and hands the chosen photo or video back to
 * the caller. CameraPermissionViewModel's result picks the fragment: the permissions fragment when
 * it is false and the camera fragment when it is true. A capture pushes an image or video preview
 * onto the back stack, and cancelling or pressing back pops to the camera. A confirmed item is
 * returned with RESULT_OK and the activity finishes. The presence manager is initialised in
 * onCreate, feeds the view model factory, and is released in onDestroy.
 */
package com.zenvavan.glocomgo.ui.chat.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.binding.ChatCameraBinding
import app.camera.CameraFragment
import app.camera.CameraImagePreviewFragment
import app.camera.CameraPermissionViewModel
import app.camera.CameraViewModelFactory
import app.camera.preview.CameraVideoPreviewFragment
import app.mediapicker.MediaItem
import com.zenvavan.glocomgo.App
import media.save.CameraFileInfo

class ChatCameraActivity: AppCompatActivity(),
    CameraPermissionsFragment.PermissionsActionListener,
    CameraFragment.CaptureListener,
    CameraImagePreviewFragment.CameraImagePreviewListener,
    CameraVideoPreviewFragment.Callbacks {

    companion object {
        fun createIntent(context: Context): Intent = Intent(context, ChatCameraActivity::class.java)
    }

    private lateinit var binding: ChatCameraBinding
    /**
     * viewModels is lazy, so the factory must be assigned in onCreate before observeVisibility
     * first touches viewModel.
     */
    private val viewModel: CameraPermissionViewModel by viewModels { chatCameraViewModelFactory }
    private lateinit var chatCameraViewModelFactory: CameraViewModelFactory

    private fun onCameraVisibilityChanged(isReady: Boolean?) {
        // A null result is ignored. On true, the camera is shown only if neither it nor a preview
        // is already on screen, so a repeated true leaves an open preview in place.
        isReady ?: return
        if (!isReady) {
            showCameraFragmentWithFactory()
        } else {
            val currentFragment = supportFragmentManager.findFragmentById(binding.fragmentContainer.id)
            if (currentFragment !is CameraFragment &&
                currentFragment !is CameraImagePreviewFragment &&
                currentFragment !is CameraVideoPreviewFragment
            ) {
                showCameraFragment()
            }
        }
    }

    private fun observeCameraFinish() {
        // Asks the view model to request the permissions that are still missing, with this
        // activity as host.
        viewModel.requestMissingPermissions(this)
    }

    private fun returnMediaResult(mediaFile: MediaItem) {
        // The caller receives the item's URI as the intent data and a one-element list under
        // EXTRA_MEDIA_FILES.
        setResult(Activity.RESULT_OK, Intent().apply {
            data = mediaFile.uri
            putParcelableArrayListExtra("EXTRA_MEDIA_FILES", arrayListOf(mediaFile))
        })
        finish()
    }

    private fun observeVisibility() {
        viewModel.result.observe(this) { isReady ->
            onCameraVisibilityChanged(isReady)
        }
    }

    private fun showCameraFragment() {
        val currentFragment = supportFragmentManager.findFragmentById(binding.fragmentContainer.id)
        // An empty container, or one holding the camera or permissions fragment, gets a fresh
        // CameraFragment without a back stack entry. Otherwise a preview is showing, and popping
        // restores the camera fragment that the preview replaced.
        if (currentFragment == null || currentFragment is CameraFragment ||
            currentFragment is CameraPermissionsFragment) {
            val fragment = CameraFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(binding.fragmentContainer.id, fragment)
                .commit()
        } else {
            // A preview is on top of the camera: go back to it
            supportFragmentManager.popBackStack()
        }
    }

    private fun showPhotoPreview(cameraFileInfo: CameraFileInfo) {
        // Added to the back stack so popBackStack in showCameraFragment can return to the camera.
        supportFragmentManager
            .beginTransaction()
            .setReorderingAllowed(true)
            .replace(binding.fragmentContainer.id, CameraImagePreviewFragment.newInstance(cameraFileInfo))
            .addToBackStack(null)
            .commit()
    }

    private fun showCameraFragmentWithFactory() {
        // Shows CameraPermissionsFragment with the permissions the view model reports as missing.
        // There is no back stack entry, so back leaves the activity.
        val fragment = CameraPermissionsFragment.newInstance(viewModel.getMissingPermissions(this))

        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(binding.fragmentContainer.id, fragment)
            .commit()
    }

    private fun showVideoPreview(cameraFileInfo: CameraFileInfo) {
        supportFragmentManager
            .beginTransaction()
            .setReorderingAllowed(true)
            .replace(binding.fragmentContainer.id, CameraVideoPreviewFragment.newInstance(cameraFileInfo))
            .addToBackStack(null)
            .commit()
    }

    override fun onImagePrepared(mediaFile: MediaItem) {
        returnMediaResult(mediaFile)
    }
    override fun onVideoSelected(mediaFile: MediaItem) {
        returnMediaResult(mediaFile)
    }
    /**
     * Cancelling a preview returns to the camera rather than finishing.
     */
    override fun onCancel() {
        showCameraFragment()
    }

    override fun onGrantRequested() {
        observeCameraFinish()
    }

    override fun onPhotoCaptured(cameraFileInfo: CameraFileInfo) {
        showPhotoPreview(cameraFileInfo)
    }

    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.findFragmentById(binding.fragmentContainer.id)
        // Back from a preview goes to the camera; anywhere else it uses the default behaviour.
        if (currentFragment is CameraImagePreviewFragment || currentFragment is CameraVideoPreviewFragment) {
            showCameraFragment()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ChatCameraBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The presence manager must exist before getPresenceManager is called; the !! throws if it
        // is still null.
        App.getInstance().pjsipManager.initPresenceManager()

        val serviceHolder = App.getInstance().pjsipManager.getPresenceManager()!!

        chatCameraViewModelFactory = CameraViewModelFactory(serviceHolder)

        observeVisibility()
    }

    override fun onDestroy() {
        // Pairs with initPresenceManager in onCreate.
        App.getInstance().pjsipManager.releasePresenceManager()

        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // Volume down is consumed and broadcast locally as key_event_action with the key code, but
        // only while CameraFragment is showing. Elsewhere it returns false without calling super.
        // All other keys get default handling.
        return if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            val currentFragment = supportFragmentManager.findFragmentById(binding.fragmentContainer.id)
            if (currentFragment is CameraFragment) {
                val intent = Intent("key_event_action").apply {
                    putExtra("key_event_extra", keyCode)
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                true
            } else {
                false
            }

        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        // Only results with request code 106 go to the view model; every result still reaches
        // super.
        if (requestCode == 106) {
            viewModel.onRequestPermissionsResult(this, grantResults)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Asks the view model to recheck permissions on every resume, including the first one
        // after onCreate.
        viewModel.refreshPermissions(this)
    }

    override fun onVideoRecorded(cameraFileInfo: CameraFileInfo) {
        showVideoPreview(cameraFileInfo)
    }
}
