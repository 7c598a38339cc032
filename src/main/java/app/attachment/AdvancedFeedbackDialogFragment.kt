/*
 * Presents a feedback form in a dialog where the user picks a feedback type and a product, answers
 * five questions and attaches up to three images and one video. The form is kept as a single draft
 * in the app database. It is read back when the view is created, and written each time the dialog
 * pauses or the user sends. Sending saves the draft and enqueues a uniquely named WorkManager job
 * that waits for a network connection. The dialog watches that job by name and switches the
 * toolbar action between send and cancel while it is queued or running. Attachments come from a
 * media picker started for result after a storage permission check, and a bus event clears the
 * form while the dialog is resumed.
 */
package app.attachment

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.net.toUri
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.pw.model.PwEvents
import com.zenvavan.glocomgo.ui.chat.mediapicker.MediaPickerActivity
import com.zenvavan.glocomgo.ui.settings.feedbackform.UploadAdvancedFeedbackWorker
import app.binding.FeedbackBinding
import app.util.Logger
import app.util.PermissionUtils
import app.util.ImageLoader
import app.mediapicker.MediaItem
import feedback.FeedbackEntity as Feedback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import androidx.core.app.ActivityCompat
import androidx.appcompat.app.AlertDialog as AppAlertDialog
import androidx.work.ExistingWorkPolicy
import androidx.fragment.app.DialogFragment
import com.snetconnect.mobile6.R

class AdvancedFeedbackDialogFragment : DialogFragment(), AttachmentAdapter.AttachmentListener {

    /**
     * Holds the view binding only between onCreateView and onDestroyView, and is null outside that
     * span, so the fragment keeps no views after they are destroyed.
     */
    private var binding: FeedbackBinding? = null
    /**
     * Created once with the fragment, so it outlives each view; this fragment receives the
     * adapter's click callbacks through AttachmentListener.
     */
    private val adapter: AttachmentAdapter = AttachmentAdapter(this)

    /**
     * Non-null access for code that runs while the view exists; reading it before onCreateView or
     * after onDestroyView throws NullPointerException.
     */
    private val feedbackBinding: FeedbackBinding
        get() = binding!!

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToParent is false because the dialog fragment adds the returned root itself.
        binding = FeedbackBinding.inflate(inflater, container, false)
        val root = feedbackBinding.root
        return root
    }

    public override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    public override fun onResume() {
        super.onResume()
        // Subscribing here and unsubscribing in onPause means ClearFeedbackFields events are
        // handled only while the dialog is in the foreground.
        registerEventBus()
    }

    public override fun onPause() {
        super.onPause()
        unregisterEventBus()
        // The form is captured on every pause, not only on send, so a partly filled form survives
        // closing and reopening the dialog; the binding still exists here because onPause comes
        // before onDestroyView.
        val feedback = collectFeedback()
        saveFeedbackDraft(feedback)
    }

    /**
     * Returns every input to its starting state: bug type, first product, empty answers, and an
     * attachment list holding only a null entry like the one setupRecyclerView starts with, which
     * collectFeedback and the attachment counts skip.
     */
    private fun resetFields() {
        feedbackBinding.bugRadioButton.isChecked = true
        feedbackBinding.featureRadioButton.isChecked = false
        feedbackBinding.spinner.setSelection(0)
        feedbackBinding.question1EditText.setText("")
        feedbackBinding.question2EditText.setText("")
        feedbackBinding.question3EditText.setText("")
        feedbackBinding.question4EditText.setText("")
        feedbackBinding.question5EditText.setText("")
        val attachments = adapter.getAttachments() as MutableList<MediaItem?>
        attachments.clear()
        adapter.addAttachment(null)
        adapter.notifyDataSetChanged()
    }

    private fun registerEventBus() {
        // Checking first avoids EventBus's error on registering the same subscriber twice, since
        // onResume can run many times.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private fun unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * NetworkType.CONNECTED keeps the job ENQUEUED until a connection exists, which
     * showUploadStatus reports as waiting for the network.
     */
    private fun enqueueFeedbackUpload() {
        val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        val enqueueRequest = OneTimeWorkRequest.Builder(UploadAdvancedFeedbackWorker::class.java)
                .setConstraints(constraints)
                .addTag("UPLOAD_ADVANCED_FEEDBACK_TAG")
                .build()
        val workManager = WorkManager.getInstance(App.getInstance())
        // REPLACE means a second send while an upload is queued or running cancels that one and
        // starts this request under the same name. The name must match cancelFeedbackUpload and
        // observeUploadWork, since all three find the job only by it.
        workManager.enqueueUniqueWork("UPLOAD_FEEDBACK_WORK_NAME", ExistingWorkPolicy.REPLACE, enqueueRequest)
    }

    private fun cancelFeedbackUpload() {
        val workManager = WorkManager.getInstance(App.getInstance())
        // The saved draft stays in place; the observer then sees CANCELLED and returns the dialog
        // to idle with the send action.
        workManager.cancelUniqueWork("UPLOAD_FEEDBACK_WORK_NAME")
    }

    private fun observeUploadWork() {
        val workInfos = WorkManager.getInstance(requireContext()).getWorkInfosForUniqueWorkLiveData("UPLOAD_FEEDBACK_WORK_NAME")
        // LiveData delivers the latest state when observation starts, so reopening the dialog
        // during an upload shows its progress and cancel action at once.
        workInfos.observe(this, Observer { workInfo -> onWorkInfoChanged(workInfo) })
    }

    private fun onWorkInfoChanged(workInfo: List<WorkInfo>?) {
        // Acts only when the unique name maps to exactly one WorkInfo; a null or empty list, as
        // before anything was enqueued, returns without touching the views or the menu.
        val value = workInfo?.takeIf { it.size == 1 }?.first()?.state ?: return
        Logger.e(TAG, "workInfo: $value")
        updateMenuAction(value)
        when (value) {
            // Only RUNNING and ENQUEUED show progress; SUCCEEDED, FAILED, CANCELLED and BLOCKED
            // all fall back to idle.
            WorkInfo.State.SUCCEEDED -> showIdleState()
            WorkInfo.State.RUNNING -> showUploadStatus(value)
            WorkInfo.State.ENQUEUED -> showUploadStatus(value)
            WorkInfo.State.FAILED -> showIdleState()
            WorkInfo.State.CANCELLED -> showIdleState()
            else -> showIdleState()
        }
    }

    private fun showIdleState() {
        feedbackBinding.progressBar.visibility = View.GONE
        feedbackBinding.progressBarLabel.visibility = View.GONE
        feedbackBinding.feedbackInfoTextView.visibility = View.GONE
    }

    private fun showUploadStatus(state: WorkInfo.State) {
        feedbackBinding.progressBar.visibility = View.VISIBLE
        feedbackBinding.progressBarLabel.visibility = View.VISIBLE
        feedbackBinding.feedbackInfoTextView.visibility = View.VISIBLE
        // The else branch gives an empty message, though the only callers pass RUNNING or
        // ENQUEUED.
        val statusMessage = when (state) {
            WorkInfo.State.RUNNING -> getString(R.string.uploading_feedback)
            WorkInfo.State.ENQUEUED -> getString(R.string.waiting_for_network_)
            else -> ""
        }
        feedbackBinding.feedbackInfoTextView.text = statusMessage
    }

    /**
     * Rebinds the single submit item on each state change. While the job is RUNNING or ENQUEUED it
     * reads cancel and cancels the work; otherwise it reads send and validates and submits. It
     * expects the toolbar menu to already contain menu_feedback_submit.
     */
    private fun updateMenuAction(state: WorkInfo.State) {
        val menu = feedbackBinding.feedbackToolbar.menu
        val item = menu.findItem(R.id.menu_feedback_submit)
        if (state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED) {
            item.setTitle(R.string.cancel)
            item.setOnMenuItemClickListener { onCancelMenuClick(item) }
        } else {
            item.setTitle(R.string.send)
            item.setOnMenuItemClickListener { onSubmitMenuClick(item) }
        }
    }

    private fun onSubmitMenuClick(item: MenuItem): Boolean {
        // The click listener returns this result, so a failed validation reports the click as not
        // handled.
        return validateAndSubmit()
    }

    private fun onCancelMenuClick(item: MenuItem): Boolean {
        cancelFeedbackUpload()
        return true
    }

    /**
     * setupRecyclerView runs first, so its null entry comes before any attachments the draft
     * restores. markRequiredLabel runs once per freshly inflated view, so each label gets one
     * prefix. The work observer may replace the menu action that setupToolbar sets.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
        setupRecyclerView()
        setBoldLabels()
        markRequiredLabel(feedbackBinding.typeOfFeedbackLabel)
        markRequiredLabel(feedbackBinding.productNameLabel)
        markRequiredLabel(feedbackBinding.question1TextView)
        setupFeedbackTypeSpinner()
        observeUploadWork()
        retrieveDraftFeedback()
        showAttachmentsInfo()
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    private fun retrieveDraftFeedback(): Job {
        // Reads the stored draft off the main thread. When none is stored, the form keeps the
        // defaults from the layout and the spinner setup.
        return GlobalScope.launch(Dispatchers.IO) {
            val feedback = App.roomDb.settingsDao.getFeedback()
            if (feedback == null) {
                return@launch
            }
            restoreDraft(feedback)
        }
    }

    private fun restoreDraft(feedback: Feedback): Job {
        return GlobalScope.launch(Dispatchers.Main) {
            // The form may have been closed while the draft was read.
            if (binding == null) return@launch
            // Type 0 is the bug report and any other value is the feature request, matching the 0
            // or 1 written by collectFeedback.
            if (feedback.type == 0) {
                feedbackBinding.bugRadioButton.isChecked = true
                feedbackBinding.featureRadioButton.isChecked = false
            } else {
                feedbackBinding.bugRadioButton.isChecked = false
                feedbackBinding.featureRadioButton.isChecked = true
            }
            // product is the spinner position saved by collectFeedback, an index into
            // FEEDBACK_TYPES.
            feedbackBinding.spinner.setSelection(feedback.product)
            feedbackBinding.question1EditText.setText(feedback.question1)
            feedbackBinding.question2EditText.setText(feedback.question2)
            feedbackBinding.question3EditText.setText(feedback.question3)
            feedbackBinding.question4EditText.setText(feedback.question4)
            feedbackBinding.question5EditText.setText(feedback.question5)

            // Each stored attachment is appended only when its name is set. Images come back with
            // MIME prefix image/ and size 0, and the video comes back with its stored size. The
            // path string goes first and the name string third, mirroring collectFeedback's video
            // fields, where the path holds the content URI and the name holds the file URI.
            if (feedback.image1Name != null) {
                adapter.addAttachment(MediaItem(feedback.image1Path!!.toUri(), "image/", feedback.image1Name!!.toUri(), 0))
            }
            if (feedback.image2Name != null) {
                adapter.addAttachment(MediaItem(feedback.image2Path!!.toUri(), "image/", feedback.image2Name!!.toUri(), 0))
            }
            if (feedback.image3Name != null) {
                adapter.addAttachment(MediaItem(feedback.image3Path!!.toUri(), "image/", feedback.image3Name!!.toUri(), 0))
            }
            if (feedback.videoName != null) {
                adapter.addAttachment(MediaItem(feedback.videoPath!!.toUri(), "video/", feedback.videoName!!.toUri(), feedback.videoSize))
            }
        }
    }

    private fun setupRecyclerView() {
        adapter.addAttachment(null)
        adapter.setUtilsCallback(ImageLoader.getInstance(this))
        feedbackBinding.attachmentRecyclerView.adapter = adapter
        // Four attachment tiles per row.
        feedbackBinding.attachmentRecyclerView.layoutManager = GridLayoutManager(requireContext(), 4)
    }

    private fun setupFeedbackTypeSpinner() {
        // Spinner positions follow FEEDBACK_TYPES order, and that position is what collectFeedback
        // saves as product.
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, FEEDBACK_TYPES)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val feedbackTypeSpinner = feedbackBinding.spinner
        feedbackTypeSpinner.adapter = adapter
    }

    private fun showAttachmentsInfo() {
        // len is 3, the same image limit onActivityResult enforces; both values are formatted into
        // attachments_optional_info.
        val len = 3
        val size = 1
        val infoMessage = getString(R.string.attachments_optional_info, len, size)
        feedbackBinding.attachmentInfoTextView.text = infoMessage
    }

    private fun setupToolbar() {
        val toolbar = feedbackBinding.feedbackToolbar
        toolbar.setNavigationOnClickListener { view -> onNavigationClick(view) }
        // Starts with the send action, as if the last upload had succeeded, until the work
        // observer reports a real state.
        updateMenuAction(WorkInfo.State.SUCCEEDED)
    }

    private fun onNavigationClick(view: View) {
        dismiss()
    }

    override fun onAttachmentClicked(mediaFile: MediaItem) {
        val intent = Intent()
        intent.action = "android.intent.action.VIEW"
        // Opens the attachment in whatever app handles its MIME type; startActivity throws
        // ActivityNotFoundException if no app does.
        intent.setDataAndType(mediaFile.contentUri(), mediaFile.mimeType())
        startActivity(intent)
    }

    fun getAdapter(): AttachmentAdapter {
        return adapter
    }

    private fun saveFeedbackDraft(feedback: Feedback) {
        // The write runs on the IO dispatcher in GlobalScope, so it is not tied to the fragment's
        // lifecycle and still completes after the dialog is gone.
        GlobalScope.launch(Dispatchers.IO) {
            App.roomDb.settingsDao.saveFeedback(feedback)
        }
    }

    private fun collectFeedback(): Feedback {
        val feedback = Feedback()
        // Any checked id other than the bug button maps to 1, including -1 when nothing is
        // checked.
        feedback.type = (if (feedbackBinding.toggle.checkedRadioButtonId != R.id.bugRadioButton) 1 else 0)
        feedback.product = feedbackBinding.spinner.selectedItemPosition
        feedback.question1 = feedbackBinding.question1EditText.text.toString()
        feedback.question2 = feedbackBinding.question2EditText.text.toString()
        feedback.question3 = feedbackBinding.question3EditText.text.toString()
        feedback.question4 = feedbackBinding.question4EditText.text.toString()
        feedback.question5 = feedbackBinding.question5EditText.text.toString()
        val mediaFiles = adapter.getAttachments()
        // Null entries are skipped. Each video overwrites the three video fields, so only the last
        // video in the list is kept, and onActivityResult already allows only one.
        for (mediaFile in mediaFiles) {
            if (mediaFile != null) {
                if (mediaFile.isVideo()) {
                    feedback.setVideoName(mediaFile.fileUri().toString())
                    feedback.setVideoPath(mediaFile.contentUri().toString())
                    feedback.setVideoSize(mediaFile.size)
                } else {
                    val contentUri = mediaFile.contentUri()
                    val fileUri = mediaFile.fileUri()
                    feedback.addImage(contentUri, fileUri)
                }
            }
        }
        return feedback
    }

    /**
     * Runs on the main thread when another part of the app posts ClearFeedbackFields.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PwEvents.ClearFeedbackFields) {
        Logger.e(TAG, "onEvent: clearFeedbackFileds")
        resetFields()
    }

    private fun validateAndSubmit(): Boolean {
        // Only the first answer is required. On failure the field shows its error and takes focus,
        // and nothing is saved or enqueued.
        if (TextUtils.isEmpty(feedbackBinding.question1EditText.text.toString())) {
            feedbackBinding.question1EditText.error = getString(R.string.label_field_neccessary)
            feedbackBinding.question1EditText.requestFocus()
            return false
        } else {
            val feedback = collectFeedback()
            // The form is stored as the draft and the upload is enqueued in one step; in this
            // class only the ClearFeedbackFields handler empties the fields afterwards.
            saveFeedbackDraft(feedback)
            enqueueFeedbackUpload()
        }
        return true
    }

    private fun setBoldLabels() {
        feedbackBinding.typeOfFeedbackLabel.setTypeface(null, Typeface.BOLD)
        feedbackBinding.question1TextView.setTypeface(null, Typeface.BOLD)
        feedbackBinding.question2TextView.setTypeface(null, Typeface.BOLD)
        feedbackBinding.question3TextView.setTypeface(null, Typeface.BOLD)
        feedbackBinding.question4TextView.setTypeface(null, Typeface.BOLD)
        feedbackBinding.question5TextView.setTypeface(null, Typeface.BOLD)
        feedbackBinding.attachmentTextView.setTypeface(null, Typeface.BOLD)
        feedbackBinding.productNameLabel.setTypeface(null, Typeface.BOLD)
    }

    /**
     * Prefixes the label with an asterisk and a space and colours those two characters red. For a
     * label "Product" this gives "* Product", with red over indices 0 and 1 because the span end
     * is exclusive. Each call adds another prefix.
     */
    private fun markRequiredLabel(view: TextView) {
        val text = view.text
        val concat = "* $text"
        val spannableString = SpannableString(concat)
        val color = ForegroundColorSpan(Color.RED)
        spannableString.setSpan(color, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.setText(spannableString, TextView.BufferType.SPANNABLE)
    }

    private fun showWarning(msg: String) {
        // Uses a single-button framework AlertDialog; pressing OK only closes it.
        AlertDialog.Builder(requireContext())
                .setTitle(context?.getString(R.string.warning))
                .setMessage(msg)
                .setPositiveButton(R.string.ok) { dialogInterface, i -> onWarningDismissed(dialogInterface, i) }
                .create()
                .show()
    }

    private fun onWarningDismissed(dialogInterface: DialogInterface, i: Int) {
        // no-op
    }

    override fun onAddClicked() {
        // Without read storage permission the picker is not opened. The request goes to the
        // activity, and the picker opens only on a later tap once the permission is held.
        if (!PermissionUtils.hasPermission(requireContext(), "android.permission.READ_EXTERNAL_STORAGE")) {
            val reason = getString(R.string.rationale_external_storage_, getString(com.masoudss.lib.R.string.app_name))
            requestStoragePermission(
                    "android.permission.READ_EXTERNAL_STORAGE",
                    REQUEST_PERMISSION_PICK_IMAGE,
                    reason
            )
        } else {
            // Opens the picker for one item, with 10 passed as EXTRA_MAX_FILE_SIZE. Request code
            // 100 must match the check in onActivityResult.
            val intent = Intent(requireContext(), MediaPickerActivity::class.java)
            intent.putExtra("EXTRA_CHAT_NAME", getString(R.string.feedback))
            intent.putExtra("EXTRA_MAX_FILE_SIZE", 10)
            intent.putExtra("EXTRA_IS_MULTISELECT", false)
            intent.addFlags(64)
            startActivityForResult(intent, 100)
        }
    }

    private fun requestStoragePermission(permission: String, requestId: Int, reason: String?) {
        val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission)
        val permissions = arrayOf(permission)
        // Asks directly when there is no reason text or the system reports that no rationale is
        // needed, as on a first request. Otherwise it explains first and asks only after OK, while
        // Cancel drops the request.
        if (reason == null || !shouldShowRationale) {
            ActivityCompat.requestPermissions(requireActivity(), permissions, requestId)
        } else {
            showPermissionRationale(reason, permissions, requestId)
        }
    }

    private fun showPermissionRationale(reason: String, permissions: Array<String>, requestId: Int) {
        AppAlertDialog.Builder(requireContext(), R.style.AlertDialog)
                .setTitle(R.string.permission_needed)
                .setMessage(reason)
                .setPositiveButton(R.string.ok) { dialog, _ -> onPermissionRationaleConfirmed(permissions, requestId, dialog) }
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun onPermissionRationaleConfirmed(permissions: Array<String>, requestId: Int, dialog: DialogInterface) {
        ActivityCompat.requestPermissions(requireActivity(), permissions, requestId)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // -1 is Activity.RESULT_OK, so a cancelled or failed pick changes nothing.
        if (resultCode != -1) {
            return
        }
        data?.let {
            if (requestCode == 100) {
                // The picker returns one MediaItem as a Parcelable extra; a missing extra gives
                // null and nothing is added.
                val extraMediaFiles = it.getParcelableExtra<Parcelable>("EXTRA_MEDIA_FILES") as MediaItem?
                extraMediaFiles?.let { newAttachment ->
                    // At most three images and one video may be attached
                    val videoCount = adapter.getAttachments().count { item -> item?.isVideo() == true }
                    // Null entries count as neither kind, because null?.isVideo() is null. For
                    // example, with three images held, a fourth image shows the max_image_upload
                    // warning, while a first video is still added.
                    val imageCount = adapter.getAttachments().count { item -> item?.isVideo() == false }
                    val errorMsg = when {
                        !newAttachment.isVideo() && imageCount >= 3 -> requireContext().getString(R.string.max_image_upload, 3)
                        newAttachment.isVideo() && videoCount >= 1 -> requireContext().getString(R.string.max_video_upload, 1)
                        else -> null
                    }
                    if (errorMsg != null) {
                        showWarning(msg = errorMsg)
                    } else {
                        adapter.addAttachment(newAttachment)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * 23 characters, the length limit older Android versions place on log tags.
         */
        private const val TAG = "AdvancedFeedbackDialogF"
        /**
         * Request code passed with the storage permission request in onAddClicked.
         */
        private const val REQUEST_PERMISSION_PICK_IMAGE = 1231
        /**
         * Spinner entries. Their index is stored as the draft's product, so reordering them
         * changes what saved drafts mean.
         */
        private val FEEDBACK_TYPES = arrayOf("gloCOM", "Meeting", "PBXware", "SERVERware", "Business Intelligence", "Other")
    }
}
