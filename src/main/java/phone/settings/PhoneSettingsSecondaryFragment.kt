/*
 * Shows one row and forwards its taps to the hosting activity, which decides how to show the
 * sources screen.
 */
package phone.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.binding.PhoneSettingsMainBinding

/**
 * The first phone settings screen: one entry, the dialer's contact sources, which the host opens.
 */
class PhoneSettingsSecondaryFragment : Fragment() {

    private var binding: PhoneSettingsMainBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = PhoneSettingsMainBinding.inflate(inflater, container, false)
        this.binding = binding
        // If the activity does not implement PhoneSettingsHost, or activity is null because the
        // fragment is detached, the tap does nothing.
        binding.dialerContactResources.setOnClickListener {
            (activity as? PhoneSettingsHost)?.openSourcesScreen()
        }
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding in onDestroyView lets the view hierarchy be released while the
        // fragment itself is kept.
        binding = null
    }

    companion object {
        fun newInstance(): PhoneSettingsSecondaryFragment = PhoneSettingsSecondaryFragment()
    }
}
