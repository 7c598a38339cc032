/*
 * Lists licences from the activity-scoped LicencesViewModel in a RecyclerView and, on a tap,
 * stores the tapped position as the selected index before telling the host activity. The detail
 * screen reads that same index from the shared view model, so the index must be set before
 * onLicenceSelected is called. The host activity must implement LicencesListener, which also
 * receives the list title.
 */
package app.licences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.LayoutBinding
import app.binding.TextBinding
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R

class LicencesFragment : Fragment() {

    private val viewModel: LicencesViewModel by activityViewModels {
        LicencesViewModelFactory(requireActivity().assets, App.getInstance().gson)
    }
    private var mBinding: LayoutBinding? = null
    private val binding get() = mBinding!!

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (requireActivity() as LicencesListener).setTitle(getString(R.string.prefs_licences))

        // The adapter keeps the list it receives here; when the asset failed to load that list is
        // empty and no rows are shown.
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = LicenceAdapter(viewModel.getLicences())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_licences, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        mBinding = null
        super.onDestroyView()
    }

    private inner class LicenceAdapter(private val licences: List<LicenceModel>) : RecyclerView.Adapter<LicenceViewHolder>() {
        override fun onBindViewHolder(holder: LicenceViewHolder, position: Int) {
            holder.bind(licences[position], position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, position: Int): LicenceViewHolder {
            val binding = DataBindingUtil.inflate<TextBinding>(layoutInflater, R.layout.view_item_licence, parent, false)
            return LicenceViewHolder(binding)
        }

        override fun getItemCount() = licences.size
    }

    private inner class LicenceViewHolder(private val binding: TextBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.apply {
                // Each holder creates its own state object once; bind only swaps the licence
                // inside it, so recycled rows reuse it.
                state = ChatViewModel()
            }
        }

        fun bind(licenceModel: LicenceModel, position: Int) {
            binding.state?.setLicence(licenceModel)

            // Forcing pending bindings applies the new licence at once, so a recycled row does not
            // show the previous item's text while scrolling.
            binding.executePendingBindings()

            // The listener captures the position passed at bind time and is replaced on every
            // bind, so it always matches the row's current item.
            binding.root.setOnClickListener { view ->
                onItemClick(this@LicencesFragment, position, view)
            }
        }

        private fun onItemClick(fragment: LicencesFragment, position: Int, view: View) {
            // Index first, then notify: the activity's handler may open the detail screen, which
            // reads this index.
            fragment.viewModel.setSelectedIndex(position)
            (fragment.requireActivity() as LicencesListener).onLicenceSelected()
        }
    }

    interface LicencesListener {
        fun onLicenceSelected()
        fun setTitle(title: String)
    }

    companion object {
        fun newInstance(): LicencesFragment {
            val bundle = Bundle()
            val fragment = LicencesFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
