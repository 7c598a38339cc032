/*
 * Shows a captured camera image passed in through the fragment arguments, and lets the user save
 * it or send it to the hosting activity, which must implement CameraImagePreviewListener. In
 * onViewCreated it starts the message manager on App's pjsipManager, builds the view-model factory
 * from it, loads the image with Glide and starts observing the download state. onDestroyView
 * releases that manager again. Save and send both lock the buttons and call the view model's
 * downloadImageToExternalStorage. They differ only in what they do with a successful MediaItem.
 */
package app.camera

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.binding.CameraImagePreviewBinding
import app.mediapicker.MediaItem
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ui.chat.camera.CameraImagePreviewViewModel
import com.zenvavan.glocomgo.ui.chat.camera.CameraImagePreviewViewModel.DownloadState
import com.bumptech.glide.Glide
import com.snetconnect.mobile6.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import media.save.CameraFileInfo

class CameraImagePreviewFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; getBinding throws a
     * NullPointerException if called outside that window.
     */
    private var binding: CameraImagePreviewBinding? = null
    /**
     * Assigned in onViewCreated, and the viewModel delegate reads it lazily, so the first access
     * to viewModel must come after that assignment.
     */
    private lateinit var cameraImagePreviewFragmentViewModelFactory: CameraPreviewViewModelFactory
    private val viewModel: CameraImagePreviewViewModel by viewModels { cameraImagePreviewFragmentViewModelFactory }
    /**
     * Shared by newInstance, which writes the argument, and onViewCreated, which reads it back.
     */
    private val fileInfoArgKey = "IMAGE_PREVIEW_CAMERA_FILE_INFO"
    private val getBinding get() = binding!!

    /**
     * Filled from the arguments in onViewCreated; the later force-unwraps assume newInstance
     * supplied it.
     */
    private var cameraFileInfo: CameraFileInfo? = null

    /**
     * Only the click and focus flags change; the buttons stay visible while a save or send is
     * running.
     */
    private fun disableDownloadButton() {
        getBinding.downloadButton.isClickable = false
        getBinding.downloadButton.isFocusable = false
    }

    private fun disableSendButton() {
        getBinding.sendButton.isClickable = false
        getBinding.sendButton.isFocusable = false
    }

    private fun enableDownloadButton() {
        getBinding.downloadButton.isClickable = true
        getBinding.downloadButton.isFocusable = true
    }

    private fun enableSendButton() {
        getBinding.sendButton.isClickable = true
        getBinding.sendButton.isFocusable = true
    }

    private fun downloadImage() {
        // Runs in the view lifecycle scope, so the coroutine is cancelled when the view is
        // destroyed.
        this@CameraImagePreviewFragment.viewLifecycleOwner.lifecycleScope.launch {
            Toast.makeText(this@CameraImagePreviewFragment.requireContext(),
                R.string.saving,Toast.LENGTH_SHORT).show()

            disableDownloadButton()
            disableSendButton()

            // A null result means the save failed; sendImage makes the same call and treats null
            // the same way.
            val mediaItem = viewModel.downloadImageToExternalStorage(cameraFileInfo!!,this@CameraImagePreviewFragment.requireContext())

            withContext(Dispatchers.Main) {
                enableDownloadButton()
                enableSendButton()
                if(mediaItem == null) {
                    Toast.makeText(this@CameraImagePreviewFragment.requireContext(),
                        R.string.download_failed,Toast.LENGTH_SHORT).show()
                } else {
                    // Success does not touch the views here; the new state reaches
                    // applyDownloadState through the observer set up in observeState, which swaps
                    // in the saved button.
                    viewModel.updateDownloadState(DownloadState.DOWNLOADED)
                }
            }

        }
    }

    /**
     * DOWNLOAD shows the save button with a white "save" label. DOWNLOADED hides it and shows
     * downloadedButton with a "saved" label in the secondary colour. Any other state leaves the
     * views unchanged.
     */
    private fun applyDownloadState(state: DownloadState) {

        when (state) {
            DownloadState.DOWNLOAD -> {
                getBinding.downloadButton.visibility = View.VISIBLE
                getBinding.downloadedButton.visibility = View.GONE
                getBinding.downloadStateTextView.text = requireContext().getString(R.string.save)
                getBinding.downloadStateTextView.setTextColor(ContextCompat.getColor(requireContext(),android.R.color.white))
            }
            DownloadState.DOWNLOADED -> {
                getBinding.downloadedButton.visibility = View.VISIBLE
                getBinding.downloadButton.visibility = View.GONE
                getBinding.downloadStateTextView.text = requireContext().getString(R.string.saved)
                getBinding.downloadStateTextView.setTextColor(ContextCompat.getColor(requireContext(),R.color.secondaryColor))
            }
            else -> { }
        }

    }

    private fun setupClickListeners() {
        getBinding.exitButton.setOnClickListener { onCloseClicked(it) }
        getBinding.downloadButton.setOnClickListener { onDownloadClicked(it) }
        getBinding.sendButton.setOnClickListener { onSendClicked(it) }
    }

    /**
     * The cast throws a ClassCastException if the hosting activity does not implement
     * CameraImagePreviewListener; onSendClicked's path relies on the same cast.
     */
    private fun onCloseClicked(v: View) {
        (requireActivity() as CameraImagePreviewListener).onCancel()
    }

    private fun onDownloadClicked(v: View) {
        downloadImage()
    }

    private fun onSendClicked(v: View) {
        sendImage()
    }

    /**
     * Same lock, save and unlock sequence as downloadImage. On success the MediaItem goes to the
     * activity's onImagePrepared instead of changing the download state.
     */
    private fun sendImage() {
        this@CameraImagePreviewFragment.viewLifecycleOwner.lifecycleScope.launch {
            Toast.makeText(this@CameraImagePreviewFragment.requireContext(),
                R.string.preparing,Toast.LENGTH_SHORT).show()

            disableDownloadButton()
            disableSendButton()

            val mediaItem= viewModel.downloadImageToExternalStorage(cameraFileInfo!!,this@CameraImagePreviewFragment.requireContext())

            withContext(Dispatchers.Main) {
                enableDownloadButton()
                enableSendButton()
                if(mediaItem == null) {
                    Toast.makeText(this@CameraImagePreviewFragment.requireContext(),
                        R.string.preparing_failed,Toast.LENGTH_SHORT).show()
                } else {
                    (requireActivity() as CameraImagePreviewListener).onImagePrepared(mediaItem)
                }
            }
        }
    }

    private fun observeState() {
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and the current
        // state is delivered again when a new view observes.
        viewModel.downloadState.observe(this@CameraImagePreviewFragment.viewLifecycleOwner)
        { applyDownloadState(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = CameraImagePreviewBinding.inflate(inflater, container, false)

        // Both system bars turn black, and the light-appearance flags below are cleared so their
        // icons are drawn light on that background.
        this.requireActivity().window.navigationBarColor = ContextCompat.getColor(this@CameraImagePreviewFragment.requireContext(), android.R.color.black)
        this.requireActivity().window.statusBarColor = ContextCompat.getColor(this@CameraImagePreviewFragment.requireContext(), android.R.color.black)

        WindowCompat.getInsetsController(this.requireActivity().window,
            getBinding.root
        )?.isAppearanceLightStatusBars = false

        WindowCompat.getInsetsController(this.requireActivity().window,
            getBinding.root
        )?.isAppearanceLightNavigationBars = false

        return getBinding.root
    }

    override fun onDestroyView() {
        // Pairs with initMessageManager in onViewCreated, so each created view starts and releases
        // the manager once.
        App.getInstance().pjsipManager.releaseMessageManager()
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before getMessageManager, whose result is force-unwrapped on the next line.
        App.getInstance().pjsipManager.initMessageManager()

        val storageProvider = App.getInstance()
            .pjsipManager.getMessageManager()!!

        cameraImagePreviewFragmentViewModelFactory = CameraPreviewViewModelFactory(storageProvider)

        // If the fragment was not created through newInstance, this is null and the next statement
        // throws.
        cameraFileInfo = this@CameraImagePreviewFragment.arguments
            ?.getParcelable(fileInfoArgKey)

        // With a null uri nothing is loaded, but the buttons and state handling still work.
        cameraFileInfo!!.uri?.let { Glide
            .with(this@CameraImagePreviewFragment)
            .load(it)
            .into(getBinding.imagePreviewView) }

        // This is the first access to viewModel, so it has to follow the factory assignment above.
        observeState()

        setupClickListeners()

    }

    /**
     * Callbacks the hosting activity must implement: onImagePrepared receives the saved item after
     * a send, and onCancel is called from the close button.
     */
    interface CameraImagePreviewListener {
        fun onImagePrepared(previewFile: MediaItem)
        fun onCancel()
    }

    companion object {
        /**
         * fileInfoArgKey is an instance property, so it resolves here through the new fragment
         * that is the receiver of the outer apply.
         */
        fun newInstance(cameraFileInfo: CameraFileInfo): CameraImagePreviewFragment {
            return CameraImagePreviewFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(fileInfoArgKey,cameraFileInfo)
                }
            }
        }
    }

}
