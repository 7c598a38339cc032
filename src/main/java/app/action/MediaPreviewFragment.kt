/*
 * Shows one media item full screen and lets the user toggle a bottom bar with the sender name. In
 * onViewCreated it builds the view model factory, reads the URI from the activity-scoped
 * MediaPreviewViewModel, then picks a GIF view or a still image view by MIME type. After that it
 * wires insets, the tap listener and the LiveData observers. Taps on the photo flip controlsHidden
 * in the view model, and the observer feeds the flag back into updateVisibility. The binding
 * exists only between onCreateView and onDestroyView.
 */
package app.action

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.binding.ImagePreviewBinding
import app.chat.Extension
import app.util.FileInfoResolver
import com.zenvavan.glocomgo.App
import com.bumptech.glide.Glide

class MediaPreviewFragment : Fragment() {

    companion object {
        fun newInstance(): MediaPreviewFragment {
            return MediaPreviewFragment()
        }
    }

    /**
     * Non-null only while the view exists; onDestroyView clears it so the fragment does not keep
     * views past their lifetime.
     */
    private var binding: ImagePreviewBinding? = null

    /**
     * Scoped to the activity, so every fragment of the same activity gets the same instance. The
     * lazy delegate calls the factory lambda on first access, so
     * mediaPreviewActivityViewModelFactory must be assigned before viewModel is first read.
     */
    private val viewModel: MediaPreviewViewModel by activityViewModels {
        mediaPreviewActivityViewModelFactory
    }
    private lateinit var mediaPreviewActivityViewModelFactory: MediaPreviewViewModelFactory

    /**
     * Throws a NullPointerException if read before onCreateView or after onDestroyView.
     */
    private val bindingNonNull: ImagePreviewBinding
        get() = binding!!

    private fun bindClickListeners() {
        bindingNonNull.photoView.setOnClickListener {
            viewModel.toggleControls()
        }
    }

    private fun observeViewModel() {
        // Observers are bound to viewLifecycleOwner, so they stop before onDestroyView nulls the
        // binding. controlsHidden starts as false, so the first emission shows the bar when
        // deletion is allowed.
        viewModel.getContact().observe(viewLifecycleOwner) {
            showName(it)
        }
        viewModel.getControlsHidden().observe(viewLifecycleOwner) {
            onControlsHiddenChanged(it)
        }
    }

    private fun applyInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(bindingNonNull.root) { v, insets ->
            onApplyInsets(v, insets)
        }
    }

    // Keeps the bottom bar clear of the system bars
    private fun onApplyInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

        // Each system-bar inset becomes the matching margin, for example a 24 px status bar and a
        // 48 px navigation bar give topMargin 24 and bottomMargin 48. Re-assigning layoutParams
        // requests a new layout.
        val mlp = bindingNonNull.bottomBar.layoutParams as ViewGroup.MarginLayoutParams
        mlp.topMargin = systemBars.top
        mlp.rightMargin = systemBars.right
        mlp.leftMargin = systemBars.left
        mlp.bottomMargin = systemBars.bottom
        bindingNonNull.bottomBar.layoutParams = mlp
        return insets
    }

    /**
     * The bar is visible only when deletion is allowed and controls are not hidden; with deletion
     * disallowed it stays GONE whatever the flag.
     */
    private fun updateVisibility(hidden: Boolean) {
        if (viewModel.isDeleteAllowed()) {
            if (hidden) {
                bindingNonNull.bottomBar.visibility = View.GONE
            } else {
                bindingNonNull.bottomBar.visibility = View.VISIBLE
            }
        } else {
            bindingNonNull.bottomBar.visibility = View.GONE
        }
    }

    private fun showName(contact: Extension) {
        // When deletion is not allowed the name is never written, so senderName keeps its layout
        // text.
        if (viewModel.isDeleteAllowed()) {
            bindingNonNull.senderName.text = contact.name
        }
    }

    /**
     * Receives the controls-hidden flag from getControlsHidden.
     */
    private fun onControlsHiddenChanged(hidden: Boolean) {
        updateVisibility(hidden)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = ImagePreviewBinding.inflate(inflater, container, false)
        return bindingNonNull.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the first viewModel access below, which resolves the lazy view model
        // through this factory.
        mediaPreviewActivityViewModelFactory = MediaPreviewViewModelFactory(
            App.getInstance().pjsipManager.getCallHistoryManager()!!
        )
        val type = FileInfoResolver.getMimeType(requireContext(), viewModel.getMediaUri())
        // Only an exact "image/gif" match goes to Glide, which can play the animation; every other
        // type is shown as a still image. Exactly one of the two views is left visible.
        if (type == "image/gif") {
            bindingNonNull.photoView.visibility = View.GONE
            bindingNonNull.gifView.visibility = View.VISIBLE
            Glide.with(bindingNonNull.gifView)
                .load(viewModel.getMediaUri())
                .into(bindingNonNull.gifView)
        } else {
            bindingNonNull.gifView.visibility = View.GONE
            bindingNonNull.photoView.visibility = View.VISIBLE
            bindingNonNull.photoView.setImageURI(viewModel.getMediaUri())
        }
        applyInsets()
        bindClickListeners()
        observeViewModel()
    }
}
