/*
 * Explains to the user which of the camera, microphone and storage permissions are denied, using a
 * list of permission names that newInstance stores in the fragment arguments. When the view is
 * created, applyPermissionState turns those names back into PermissionType values. It picks the
 * first matching combination, shows the matching icons and fills one formatted message. The
 * request button hands off to the hosting activity, which must implement
 * PermissionsActionListener, and the exit button triggers a back press.
 */
package com.zenvavan.glocomgo.ui.chat.camera

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import app.binding.CameraPermissionsBinding
import com.snetconnect.mobile6.R

class CameraPermissionsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. getBinding throws a
     * NullPointerException if it is called outside that window.
     */
    private var binding: CameraPermissionsBinding? = null
    /**
     * Written by newInstance and read by applyPermissionState. newInstance reaches this private
     * instance property because it runs inside apply on the new fragment.
     */
    private val permissionsExtraKey = "PERMISSIONS_EXTRA"

    private fun getBinding(): CameraPermissionsBinding = binding!!

    /**
     * The cast throws ClassCastException if the hosting activity does not implement
     * PermissionsActionListener.
     */
    private fun onRequestClick(view: View?) {
        (requireActivity() as PermissionsActionListener).onGrantRequested()
    }

    private fun onBackClick(view: View) {
        requireActivity().onBackPressed()
    }

    private fun applyPermissionState() {
        // Each stored string must equal a constant name, or valueOf throws
        // IllegalArgumentException. With no arguments or no list, the result is empty. Then no
        // branch below matches, and the icons and text keep their layout defaults.
        val permissionsDenied = arguments?.getStringArrayList(permissionsExtraKey)?.map {
           PermissionType.valueOf(it)
        } ?: emptyList()

        // Branches are tried from the largest set to single permissions, and the first match wins.
        // For example, [MICROPHONE, CAMERA] matches the camera-and-microphone branch before
        // reaching the camera-only one. The order inside the stored list does not matter because
        // containsAll and contains are used.
        when {
            permissionsDenied.containsAll(
                listOf(
                    PermissionType.CAMERA,
                    PermissionType.MICROPHONE,
                    PermissionType.WRITE_STORAGE
                )
            )
            -> showAllPermissionsDenied()
            permissionsDenied.containsAll(
                listOf(
                    PermissionType.CAMERA,
                    PermissionType.MICROPHONE,
                )
            )
            -> showCameraAndMicrophoneDenied()
            permissionsDenied.containsAll(
                listOf(
                    PermissionType.CAMERA,
                    PermissionType.WRITE_STORAGE,
                )
            ) -> showCameraAndStorageDenied()
            permissionsDenied.containsAll(
                listOf(
                    PermissionType.MICROPHONE,
                    PermissionType.WRITE_STORAGE,
                )
            ) -> showMicrophoneAndStorageDenied()
            permissionsDenied.contains(PermissionType.CAMERA) -> showCameraDenied()
            permissionsDenied.contains(PermissionType.MICROPHONE) -> showMicrophoneDenied()
            permissionsDenied.contains(PermissionType.WRITE_STORAGE) -> showStorageDenied()
        }
    }

    /**
     * The message resource is formatted with the app name and a single pre-joined list of
     * permission labels. Here the three labels are joined with ", ".
     */
    private fun showAllPermissionsDenied() {
        getBinding().cameraIconImageView.isVisible = true
        getBinding().microphoneIconImageView.isVisible = true
        getBinding().storageIconImageView.isVisible = true
        getBinding().notAllowedPermissionsTextView.text =
            requireContext().getString(
                R.string.take_picture_and_video_permissions_not_allowed,
                requireContext().getString(R.string.app_name),
                requireContext().getString(R.string.camera) + ", " +
                        requireContext().getString(R.string.microphone) + ", " +
                        requireContext().getString(R.string.storage_and_media)
            )
    }

    /**
     * Unlike the other two-permission cases, the labels here are joined with " and ".
     */
    private fun showCameraAndMicrophoneDenied() {
        getBinding().cameraIconImageView.isVisible = true
        getBinding().microphoneIconImageView.isVisible = true
        getBinding().storageIconImageView.isVisible = false
        getBinding().notAllowedPermissionsTextView.text =
            requireContext().getString(
                R.string.take_picture_and_video_permissions_not_allowed,
                requireContext().getString(R.string.app_name),
                requireContext().getString(R.string.camera) + " and " +
                        requireContext().getString(R.string.microphone)
            )
    }

    /**
     * Only CAMERA matched, so the other two icons are hidden explicitly rather than left at their
     * layout state.
     */
    private fun showCameraDenied() {
        getBinding().cameraIconImageView.isVisible = true
        getBinding().microphoneIconImageView.isVisible = false
        getBinding().storageIconImageView.isVisible = false
        getBinding().notAllowedPermissionsTextView.text =
            requireContext().getString(
                R.string.take_picture_and_video_permissions_not_allowed,
                requireContext().getString(R.string.app_name),
                requireContext().getString(R.string.camera)
            )
    }

    private fun showMicrophoneDenied() {
        getBinding().cameraIconImageView.isVisible = false
        getBinding().microphoneIconImageView.isVisible = true
        getBinding().storageIconImageView.isVisible = false
        getBinding().notAllowedPermissionsTextView.text =
            requireContext().getString(
                R.string.take_picture_and_video_permissions_not_allowed,
                requireContext().getString(R.string.app_name),
                requireContext().getString(R.string.microphone)
            )
    }

    private fun showCameraAndStorageDenied() {
        getBinding().cameraIconImageView.isVisible = true
        getBinding().microphoneIconImageView.isVisible = false
        getBinding().storageIconImageView.isVisible = true
        getBinding().notAllowedPermissionsTextView.text =
            requireContext().getString(
                R.string.take_picture_and_video_permissions_not_allowed,
                requireContext().getString(R.string.app_name),
                requireContext().getString(R.string.camera) + ", " +
                        requireContext().getString(R.string.storage_and_media)
            )
    }

    private fun showMicrophoneAndStorageDenied() {
        getBinding().cameraIconImageView.isVisible = false
        getBinding().microphoneIconImageView.isVisible = true
        getBinding().storageIconImageView.isVisible = true
        getBinding().notAllowedPermissionsTextView.text =
            requireContext().getString(
                R.string.take_picture_and_video_permissions_not_allowed,
                requireContext().getString(R.string.app_name),
                requireContext().getString(R.string.microphone) + ", " +
                        requireContext().getString(R.string.storage_and_media)
            )
    }

    /**
     * Reached only when WRITE_STORAGE is present and neither CAMERA nor MICROPHONE is.
     */
    private fun showStorageDenied() {
        getBinding().cameraIconImageView.isVisible = false
        getBinding().microphoneIconImageView.isVisible = false
        getBinding().storageIconImageView.isVisible = true
        getBinding().notAllowedPermissionsTextView.text =
            requireContext().getString(
                R.string.take_picture_and_video_permissions_not_allowed,
                requireContext().getString(R.string.app_name),
                requireContext().getString(R.string.storage_and_media),
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = CameraPermissionsBinding.inflate(inflater, container, false)
        getBinding().requestPermissionsTextView.setOnClickListener {
            onRequestClick(it)
        }
        getBinding().exitTextView.setOnClickListener {
            onBackClick(it)
        }
        return getBinding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after the click listeners are set. It rereads the arguments each time the view
        // is recreated, so a view rebuilt from the back stack shows the same state again.
        applyPermissionState()
    }

    interface PermissionsActionListener {

        fun onGrantRequested()
    }

    companion object CameraPermissionsFragmentFactory {

        /**
         * The list is stored via toString, which for these constants gives the constant name, so
         * valueOf in applyPermissionState reverses it. Duplicates are kept but change nothing,
         * because only containment is checked.
         */
        fun newInstance(
            permissionToRequest: List<PermissionType>,
        ) =
            CameraPermissionsFragment().apply {

                // An ArrayList is built because putStringArrayList accepts only ArrayList, not a
                // general List.
                val permissionsDeniedExtra = ArrayList<String>().apply {
                    permissionToRequest.forEach { add(it.toString()) }
                }

                arguments = Bundle().apply {
                    putStringArrayList(
                        permissionsExtraKey,
                        permissionsDeniedExtra
                    )
                }
            }

        /**
         * These names are what the arguments bundle holds, so renaming a constant makes valueOf
         * fail for arguments saved before the rename.
         */
        enum class PermissionType {
            CAMERA,
            MICROPHONE,
            WRITE_STORAGE
        }
    }
}
