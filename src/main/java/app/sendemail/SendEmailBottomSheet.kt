/*
 * Shows a bottom sheet that lists the email addresses from its arguments as radio buttons and
 * sends to the checked one. newInstance packs the list into the arguments, onCreateView inflates
 * the binding, and onViewCreated gets the phone book controller, builds the view model factory
 * from it and fills the radio group. The view model's map turns the checked button id back into an
 * address when OK is pressed. The controller is set up in onViewCreated and released in
 * onDestroyView.
 */
package app.sendemail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.viewModels
import app.binding.SendEmailBottomSheetBinding
import com.zenvavan.glocomgo.App
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.snetconnect.mobile6.R

class SendEmailBottomSheet : BottomSheetDialogFragment() {
    private var _binding: SendEmailBottomSheetBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in onViewCreated before viewModel is first read, because the viewModels delegate
     * only calls its factory lambda on first access.
     */
    private lateinit var sendEmailBottomSheetViewModelFactory: SendEmailViewModelFactory
    private val viewModel: SendEmailViewModel by viewModels {
        sendEmailBottomSheetViewModelFactory
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        App.instance.pjsipManager.initPhoneBookController()
        val contactDataContainer  = (App.instance.pjsipManager.getPhoneBookController())!!
        sendEmailBottomSheetViewModelFactory = SendEmailViewModelFactory(contactDataContainer)

        val radioGroup = binding.emailOptionsRadioGroup
        val emailsListArg: Array<*>? = arguments?.getStringArray(EMAILS_LIST_EXTRA)

        emailsListArg?.let { emailAddresses ->
            var counter = 0
            for (email in emailAddresses) {
                // The button id and the map key are both the address's hashCode, so onSendClick
                // can turn the checked id back into the address.
                viewModel.emailsById[email.hashCode()] = email as String
                val optionView = RadioButton(requireContext())
                optionView.id = email.hashCode()
                optionView.text = email
                optionView.typeface = App.instance.regularTypeface
                optionView.setButtonTintList(AppCompatResources.getColorStateList(requireContext(), R.color.radio_button_color))
                // The first address is selected by default
                if (counter++ == 0)
                    optionView.isChecked = true
                radioGroup.addView(optionView)
            }
        }

        val okButtonView = binding.okButtonView
        okButtonView.setOnClickListener { onSendClick(it) }

        val cancelButtonView = binding.cancelButtonView
        cancelButtonView.setOnClickListener { onCancelClick(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SendEmailBottomSheetBinding.inflate(inflater, container, false).also {
            it.titleTextView.typeface = App.instance.boldTypeface
            it.okTextView.typeface = App.instance.regularTypeface
            it.cancelTextView.typeface = App.instance.boldTypeface
        }
        return binding.root
    }

    override fun onDestroyView() {
        // Pairs with initPhoneBookController in onViewCreated, so the controller is handed back
        // whenever the view that took it goes away.
        App.instance.pjsipManager.releasePhoneBookController()
        super.onDestroyView()
        _binding = null
    }

    override fun onPause() {
        super.onPause()
        // Closing on pause means the sheet does not stay open after the screen leaves the
        // foreground.
        dismiss()
    }

    private fun onSendClick(view: View) {
        val selectedEmailOptionId = binding.emailOptionsRadioGroup.checkedRadioButtonId
        // Looks up the address that onViewCreated stored under the checked button's id.
        val emailOption: String = viewModel.emailsById[selectedEmailOptionId]!!

        viewModel.sendEmail(emailOption, requireContext())
        dismiss()
    }

    private fun onCancelClick(view: View) {
        dismiss()
    }

    companion object {
        const val EMAILS_LIST_EXTRA = "EMAILS_LIST_EXTRA"

        /**
         * Stores the list as a string array under EMAILS_LIST_EXTRA, which onViewCreated reads
         * back; an empty list gives an empty radio group.
         */
        fun newInstance(emailsList: List<String>): SendEmailBottomSheet {
            val args = Bundle()
            args.putStringArray(EMAILS_LIST_EXTRA, emailsList.toTypedArray())

            val fragment = SendEmailBottomSheet()
            fragment.arguments = args
            return fragment
        }
    }
}
