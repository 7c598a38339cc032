/*
 * Shows one registered device's name, IP address and port, and country flag in an alert dialog.
 * newInstance packs three strings from the model into the fragment arguments. onCreateDialog
 * inflates the layout and stores its three views in lateinit fields. onActivityCreated, which runs
 * after onCreateDialog, reads the arguments and fills those views. The fields must be set before
 * onActivityCreated runs, or reading them throws.
 */
package com.zenvavan.glocomgo.ui.settings

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.snetconnect.mobile6.R

class RegisteredDeviceInfoDialogFragment : DialogFragment() {

    private  lateinit var userAgentTextView : TextView
    private  lateinit var ipAddrAndPortTextView : TextView
    private  lateinit var countryFlagImageView : ImageView

    companion object {

        private const val EXTRA_USER_AGENT = "RegisteredDeviceInfoDialogFragment.EXTRA_USER_AGENT"
        private const val EXTRA_IP_AND_PORT = "RegisteredDeviceInfoDialogFragment.EXTRA_IP_AND_PORT"
        private const val EXTRA_COUNTRY_CODE = "RegisteredDeviceInfoDialogFragment.EXTRA_COUNTRY_CODE"


        fun newInstance(registeredDeviceModel: RegisteredDeviceModel): RegisteredDeviceInfoDialogFragment {
            val fragment = RegisteredDeviceInfoDialogFragment()
            val args = Bundle()
            // The device name is stored under the user-agent key, so it appears in the user-agent
            // text view.
            args.putString(EXTRA_USER_AGENT, registeredDeviceModel.deviceName)
            args.putString(EXTRA_IP_AND_PORT, registeredDeviceModel.ipAddrAndPort)
            args.putString(EXTRA_COUNTRY_CODE, registeredDeviceModel.countryCode)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val layoutInflater = requireActivity().layoutInflater
        // There is no parent here because the AlertDialog takes the view through setView.
        val view = layoutInflater.inflate(R.layout.view_registered_device_info,null)
        userAgentTextView = view.findViewById(R.id.view_dashboard_registered_device_user_agent)
        ipAddrAndPortTextView = view.findViewById(R.id.view_dashboard_registered_device_ip)
        countryFlagImageView = view.findViewById(R.id.view_dashboard_registered_device_country_flag)
        val builder = AlertDialog.Builder(requireActivity(),R.style.AlertDialog)
        builder.setView(view)
        builder.setTitle(R.string.device_info)
        // With a null listener, the close button only dismisses the dialog.
        builder.setPositiveButton(R.string.close,null)

        val dialog = builder.create()

        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val args = arguments
        if (args != null){
            // The blank default is used only when the key is absent from the arguments.
            userAgentTextView.text = args.getString(EXTRA_USER_AGENT, " ")
            ipAddrAndPortTextView.text = args.getString(EXTRA_IP_AND_PORT, " ")
            val countryCode = args.getString(EXTRA_COUNTRY_CODE)

            // Flag drawables are named after the country code
            val drawableResourceId = this.resources.getIdentifier(countryCode, "drawable", requireContext().packageName)

            // getIdentifier returns 0 when no drawable has that name.
            countryFlagImageView.setImageResource(drawableResourceId)
        }
    }
}
