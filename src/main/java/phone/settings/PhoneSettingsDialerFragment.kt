/*
 * Binds three switches to the repository's flows in both directions: a flow change moves the
 * switch, and a user toggle calls the matching setter.
 */
package phone.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.binding.DialerContactsSourcesBinding
import com.zenvavan.glocomgo.App
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The dialer's contact sources: one switch per source, shown from and written to the repository
 * of the account components (PhoneSettingsActivity keeps them alive while it runs).
 */
class PhoneSettingsDialerFragment : Fragment() {

    private var binding: DialerContactsSourcesBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialerContactsSourcesBinding.inflate(inflater, container, false)
        this.binding = binding
        // The double-bang throws if no account manager exists, so this screen needs the account
        // components running when its view is created.
        val repository = App.instance.pjsipManager.getAccountManager()!!.helper

        bindSwitch(binding.extensionsSourceSwitch, repository.extensionsSource, repository::setExtensionsSource)
        bindSwitch(binding.localPhoneBookSourceSwitch, repository.localPhoneBookSource, repository::setLocalPhoneBookSource)
        bindSwitch(binding.solsaBexSourceSwitch, repository.solsaBexSource, repository::setSolsaBexSource)
        return binding.root
    }

    private fun bindSwitch(switch: SwitchCompat, source: StateFlow<Boolean>, save: (Boolean) -> Unit) {
        // The first value is set before the listener is attached, so showing the stored state
        // never calls save.
        switch.isChecked = source.value
        // The listener also fires when the collector below moves the switch. Comparing with the
        // flow's current value skips saving then, so a stored value is not written back in a loop.
        switch.setOnCheckedChangeListener { _, checked ->
            if (checked != source.value) save(checked)
        }
        // Collection is tied to the view's lifecycle and stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            source.collect { switch.isChecked = it }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {
        fun newInstance(): PhoneSettingsDialerFragment = PhoneSettingsDialerFragment()
    }
}
