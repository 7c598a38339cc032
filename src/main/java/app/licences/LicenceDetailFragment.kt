/*
 * Shows the full text of the licence currently selected in the activity-scoped LicencesViewModel,
 * reports its name to the host activity as the title, and enters with a move shared-element
 * transition.
 */
package app.licences

import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.binding.TextInfoBinding
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R

class LicenceDetailFragment : Fragment() {

    /**
     * Scoped to the activity, so this is the same instance the list screen wrote the selected
     * index into.
     */
    private val viewModel: LicencesViewModel by activityViewModels {
        LicencesViewModelFactory(requireActivity().assets, App.getInstance().gson)
    }
    private var mBinding: TextInfoBinding? = null
    private val binding get() = mBinding!!

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (requireActivity() as TitleListener).setTitle(viewModel.getSelectedLicence().name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        sharedElementEnterTransition = TransitionInflater.from(requireContext())
                .inflateTransition(android.R.transition.move)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_licence_detail, container, false)
        binding.apply {
            // Inside apply, viewModel is the binding's layout variable; the fragment's own view
            // model is reached through the labelled this.
            viewModel = ChatViewModel().apply {
                setLicence(this@LicenceDetailFragment.viewModel.getSelectedLicence())
            }
        }

        return binding.root
    }

    override fun onDestroyView() {
        // Dropping the binding here lets the destroyed view be collected; the binding getter
        // throws after this point.
        mBinding = null
        super.onDestroyView()
    }

    interface TitleListener {
        fun setTitle(title: String)
    }

    companion object {
        fun newInstance(): LicenceDetailFragment {
            val bundle = Bundle()
            val fragment = LicenceDetailFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
