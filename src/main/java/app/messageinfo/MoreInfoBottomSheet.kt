/*
 * Bottom sheet that shows a message's sender and content. Once the caller supplies a
 * FetchMessageInfoResponse or an error, it replaces its progress bar with seen and delivered tabs
 * or with an error text. newInstance stores the sender name and content in the arguments, and
 * onViewCreated fills the header from them and shows the progress bar. updateSheetShowData or
 * updateSheetShowError must then arrive while the dialog is showing, since both do nothing
 * otherwise. The view binding exists only between onCreateView and onDestroyView.
 */
package app.messageinfo

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.MoreInfoBottomSheetBinding
import app.util.Logger
import util.AccountMode
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.snetconnect.mobile6.R
import net.selnedor.response.FetchMessageInfoResponse

class MoreInfoBottomSheet : BottomSheetDialogFragment() {

    companion object {
        private const val TAG = "MoreInfoBottomSheet"
        private const val BUNDLE_FROM_EXTENSION_NAME = "BUNDLE_FROM_EXTENSION_NAME"
        private const val BUNDLE_REPLY_CONTENT = "BUNDLE_REPLY_CONTENT"

        /**
         * Both values are read back in onViewCreated under the same keys.
         */
        fun newInstance(fromExtensionName: String, replyContent: String): MoreInfoBottomSheet {
            val sheet = MoreInfoBottomSheet()
            val bundle = Bundle()
            bundle.putString(BUNDLE_FROM_EXTENSION_NAME, fromExtensionName)
            bundle.putString(BUNDLE_REPLY_CONTENT, replyContent)
            sheet.arguments = bundle
            return sheet
        }
    }

    /**
     * This is null outside the view's lifetime, and reading mBinding then throws.
     */
    private var binding: MoreInfoBottomSheetBinding? = null
    private val mBinding: MoreInfoBottomSheetBinding get() = binding!!

    private fun initViewPagerAndTabLayout(response: FetchMessageInfoResponse) {
        Logger.log(TAG, "initViewPagerAndTabLayout: ")

        // Without an attached context neither the adapter nor the getString lookups below can run,
        // so the call returns early.
        if (context == null) {
            return
        }

        // childFragmentManager makes the tab fragments children of this sheet rather than of its
        // host.
        val pagerAdapter = MessageInfoPagerAdapter(
            context!!,
            childFragmentManager,
            ContactListFragment(response.getSeenUsers(), getString(R.string.no_contact_seen_msg)),
            ContactListFragment(response.getDeliveredUsers(), getString(R.string.no_contacts_end))
        )

        mBinding.messageInfoViewPager.adapter = pagerAdapter
        // The tabs take their titles from the adapter's getPageTitle, so the counts appear in the
        // tab labels.
        mBinding.messageInfoTabLayout.setupWithViewPager(mBinding.messageInfoViewPager)
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    override fun getTheme() = R.style.BottomSheetDialogTheme

    fun updateSheetShowData(response: FetchMessageInfoResponse) {
        //when the response comes update the ui
        Logger.log(TAG, "updateSheetShowData: dialog: ${dialog}")

        // A response that arrives when there is no dialog, or the dialog is not showing, is
        // ignored and the view stays as it was.
        if (dialog == null || !dialog!!.isShowing) {
            //not handling here
        } else {
            mBinding.messageInfoProgressBar.visibility = View.GONE
            mBinding.messageInfoErrorTextView.visibility = View.GONE
            initViewPagerAndTabLayout(response)
        }
    }

    /**
     * Uses the same showing check as updateSheetShowData, but shows the error text in place of the
     * tabs.
     */
    fun updateSheetShowError(errorMessage: String) {
        Logger.log(TAG, "updateSheetShowError: dialog:${dialog}")

        if (dialog == null || !dialog!!.isShowing) {
            //not handling here
        } else {
            mBinding.messageInfoProgressBar.visibility = View.GONE
            mBinding.messageInfoErrorTextView.visibility = View.VISIBLE
            mBinding.messageInfoErrorTextView.text = errorMessage
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //make the dialog window background transparent
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding = MoreInfoBottomSheetBinding.inflate(inflater, container, false)
        return mBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the views once they are destroyed; any mBinding read after this throws until
        // onCreateView runs again.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments or missing keys both fall back to an empty string.
        val fromExtensionName = arguments?.getString(BUNDLE_FROM_EXTENSION_NAME, "") ?: ""
        val replyContent = arguments?.getString(BUNDLE_REPLY_CONTENT, "") ?: ""

        mBinding.messageInfoCloseImageButton.setOnClickListener { onCloseClick(it) }

        mBinding.messageInfoNameTextView.text = fromExtensionName
        // The content goes through AccountMode.format before display and is set in italics.
        mBinding.messageInfoContentTextView.text = AccountMode.format(replyContent)
        mBinding.messageInfoContentTextView.setTypeface(null, Typeface.ITALIC)

        // The progress bar stays visible until updateSheetShowData or updateSheetShowError hides
        // it.
        mBinding.messageInfoProgressBar.visibility = View.VISIBLE
    }
}
