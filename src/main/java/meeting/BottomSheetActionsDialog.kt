/*
 * A bottom sheet that offers three meeting actions. Each tapped row calls the matching method on
 * an optional ActionListener and then closes the sheet. The caller hands over the listener with
 * setListener after newInstance. The listener sits in a plain field, not in the arguments, so it
 * is not restored when the fragment is recreated. For that reason a restored sheet closes itself.
 * The view binding exists only between onCreateView and onDestroyView.
 */
package meeting

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.binding.MeetingBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.snetconnect.mobile6.R

class BottomSheetActionsDialog: BottomSheetDialogFragment() {

    private var binding: MeetingBottomSheetBinding? = null
    /**
     * The non-null assertion throws if this is called before onCreateView or after onDestroyView
     * has cleared the binding.
     */
    private fun getBinding() = binding!!

    private var listener: ActionListener? = null

    companion object {
        fun newInstance(): BottomSheetActionsDialog {
            val fragment = BottomSheetActionsDialog()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    interface ActionListener {
        fun onActionFirst()
        fun onActionSecond()
        fun onActionThird()
    }

    override fun getTheme(): Int = R.style.BottomSheetDialogTheme

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Makes the dialog window's own background transparent, so that only the inflated layout's
        // background is drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        binding = MeetingBottomSheetBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    fun setListener(listener: ActionListener?)  {
        this.listener = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A restored instance has lost its listener, so it is dismissed instead of showing rows
        // that would do nothing.
        if (savedInstanceState != null) {
            dismiss()
        }

        // The join row maps to onActionFirst, the create row to onActionSecond and the schedule
        // row to onActionThird. Each row dismisses the sheet even when no listener is set.
        getBinding().joinMeetingLayout.setOnClickListener {
            listener?.onActionFirst()
            dismiss()
        }
        getBinding().createMeetingLayout.setOnClickListener {
            listener?.onActionSecond()
            dismiss()
        }
        getBinding().scheduleMeetingLayout.setOnClickListener {
            listener?.onActionThird()
            dismiss()
        }
    }
}
