/*
 * Shows a bottom sheet where the user names a new group chat and, if the caller allows it, turns
 * on the full-history switch. The participant count and the shared-group flag travel in the
 * fragment arguments, which newInstance fills and onViewCreated reads back to set visibility.
 * Pressing create sends the name and switch state to the first callback it can find, then closes
 * the sheet. The view binding is only valid between onCreateView and onDestroyView.
 */
package com.zenvavan.glocomgo.ui.main

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.zenvavan.glocomgo.App
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.snetconnect.mobile6.R
import app.binding.GroupChatCreateBinding

class GroupChatCreateSheet : BottomSheetDialogFragment() {
    interface GroupChatCreateCallback {
        fun onGroupChatCreate(isShared: Boolean, name: String?)
    }

    /**
     * Kept only in memory, not in the arguments, so after the system recreates the fragment this
     * is null and the create button falls back to the parent fragment or the activity.
     */
    private var groupChatCreateCallback: GroupChatCreateCallback? = null

    private var _binding: GroupChatCreateBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because the backing field is null
     * then.
     */
    private val binding: GroupChatCreateBinding get() = _binding!!

    override fun getTheme() = R.style.BottomSheetDialogTheme
    private var participantCount = 0
    private var sharedGroupCreationEnabled = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = GroupChatCreateBinding.inflate(inflater, container, false)
        binding.newGroupChatParticipantsTextView.typeface = App.getInstance().boldTypeface
        binding.fullHistorySelectorTextView.typeface = App.getInstance().boldTypeface
        binding.joinTextView.typeface = App.getInstance().regularTypeface
        binding.cancelTextView.typeface = App.getInstance().boldTypeface
        binding.chatParticipantsCountTextView.typeface = App.getInstance().regularTypeface

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here stops the fragment from holding on to a destroyed view
        // hierarchy.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments count as disabled, which hides the info button, its label and the
        // switch.
        sharedGroupCreationEnabled = arguments?.getBoolean("IS_SHARED_GROUP_CREATION_ENABLED", false) ?: false
        if(sharedGroupCreationEnabled){
            binding.infoButton.visibility = View.VISIBLE
            binding.fullHistorySelectorTextView.visibility = View.VISIBLE
            binding.allowFullHistorySwitch.visibility = View.VISIBLE
        }else{
            binding.infoButton.visibility = View.GONE
            binding.fullHistorySelectorTextView.visibility = View.GONE
            binding.allowFullHistorySwitch.visibility = View.GONE
        }
        participantCount = arguments?.getInt("PARTICIPANT_NUMBER_EXTRA", 0) ?: 0
        // A count of 3 is shown as "3", while 0 or a negative count hides the text view instead of
        // showing it.
        if (participantCount > 0) {
            binding.chatParticipantsCountTextView.text = participantCount.toString()
        } else {
            binding.chatParticipantsCountTextView.visibility = View.GONE
        }
        binding.cancelButton.setOnClickListener {
            dismiss()
        }

        binding.createButton.setOnClickListener {
            val name: String =
                if (binding.groupNameEditText.getText().isEmpty()) requireContext().getString(R.string.group) else binding.groupNameEditText.getText()
                    .toString()
            val isShared = binding.allowFullHistorySwitch.isChecked
            (groupChatCreateCallback ?: parentFragment as? GroupChatCreateCallback ?: activity as? GroupChatCreateCallback)
                ?.onGroupChatCreate(isShared, name)
            dismiss()
        }
        binding.infoButton.setOnClickListener { v: View ->
            AlertDialog.Builder(v.context, R.style.AlertDialog)
                .setTitle(R.string.full_history_visible)
                .setMessage(R.string.full_history_visible_detail).setCancelable(true)
                .setPositiveButton(R.string.ok) { dialog: DialogInterface, id: Int -> dialog.dismiss() }
                .create()
                .show()
        }
    }

    companion object {
        /**
         * Use this instead of the constructor so the arguments bundle exists; the admin-free
         * groups flag is stored under the shared-group key.
         */
        fun newInstance(
            participantCount: Int,
            groupChatCreateCallback: GroupChatCreateCallback,
            areGroupsWithoutAdminEnabled: Boolean
        ): GroupChatCreateSheet {
            val bundle = Bundle()
            bundle.putInt("PARTICIPANT_NUMBER_EXTRA", participantCount)
            bundle.putBoolean("IS_SHARED_GROUP_CREATION_ENABLED", areGroupsWithoutAdminEnabled)
            val groupChatCreateSheet = GroupChatCreateSheet()
            groupChatCreateSheet.groupChatCreateCallback = groupChatCreateCallback
            groupChatCreateSheet.arguments = bundle
            return groupChatCreateSheet
        }
    }
}
