/*
 * Shows a full-screen preview of one chat media message and offers delete, forward and share
 * actions on it. A caller builds the launch Intent with newIntent. onCreate sets up the window and
 * toolbar, builds the view model factory from the app's call history manager, starts observing,
 * and only then feeds the Intent extras into the view model. The observers turn view model state
 * back into UI: the toolbar title, whether the system bars and toolbar are hidden, and which
 * preview fragment or fallback content is shown. The manager is initialised in onCreate and
 * released in onDestroy unless the activity is only being recreated for a configuration change.
 */
package com.zenvavan.glocomgo.ui.chat.media_preview

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.MessageActions
import databinding.ActivityMediaPreviewBinding
import app.chat.Extension
import app.action.MediaPreviewFragment
import app.action.MediaPreviewFragment2
import app.action.MediaPreviewViewModel
import app.action.MediaPreviewViewModelFactory
import com.snetconnect.mobile6.R

class MediaPreviewActivity : AppCompatActivity() {

    /**
     * Travels through the Intent as its name string; OTHER has no fragment and shows the fallback
     * content instead.
     */
    enum class MediaType {
        OTHER, IMAGE, VIDEO
    }

    companion object {
        /**
         * Keys shared by newIntent and readIntentExtras, so values only come back out when both
         * sides use the same constant.
         */
        private const val EXTRA_SENDER_EXTENSION = "EXTRA_SENDER_EXTENSION"
        private const val EXTRA_CHAT_ID = "EXTRA_CHAT_ID"
        private const val EXTRA_CHAT_MESSAGE_ID = "EXTRA_CHAT_MESSAGE_ID"
        private const val EXTRA_CHAT_NAME = "EXTRA_CHAT_NAME"
        private const val EXTRA_MEDIA_TYPE = "EXTRA_MEDIA_TYPE"
        private const val EXTRA_MEDIA_URI = "EXTRA_MEDIA_URI"
        private const val EXTRA_GROUP_CHAT_FLAG = "EXTRA_GROUP_CHAT_FLAG"
        private const val EXTRA_MESSAGE_BODY = "EXTRA_MESSAGE_BODY"
        private const val EXTRA_LOCAL_FILE_PATH = "EXTRA_LOCAL_FILE_PATH"
        private const val EXTRA_MESSAGE_INFO = "EXTRA_MESSAGE_INFO"
        private const val EXTRA_MESSAGE_TYPE = "EXTRA_MESSAGE_TYPE"

        /**
         * Packs every argument into extras, with the media type sent as its enum name;
         * localFilePath and messageInfo may be null and are then read back as null.
         */
        fun newIntent(
            context: Context,
            senderExtension: Extension,
            chatId: Long,
            messageId: Long,
            chatName: String,
            mediaType: MediaType,
            mediaUri: Uri,
            isGroupChat: Boolean,
            messageBody: String,
            localFilePath: String?,
            messageInfo: String?,
            messageType: String
        ): Intent {
            val intent = Intent(context, MediaPreviewActivity::class.java)

            intent.putExtra(EXTRA_SENDER_EXTENSION, senderExtension)
            intent.putExtra(EXTRA_CHAT_ID, chatId)
            intent.putExtra(EXTRA_CHAT_MESSAGE_ID, messageId)
            intent.putExtra(EXTRA_CHAT_NAME, chatName)
            intent.putExtra(EXTRA_MEDIA_TYPE, mediaType.name)
            intent.putExtra(EXTRA_MEDIA_URI, mediaUri)
            intent.putExtra(EXTRA_GROUP_CHAT_FLAG, isGroupChat)
            intent.putExtra(EXTRA_MESSAGE_BODY, messageBody)
            intent.putExtra(EXTRA_LOCAL_FILE_PATH, localFilePath)
            intent.putExtra(EXTRA_MESSAGE_INFO, messageInfo)
            intent.putExtra(EXTRA_MESSAGE_TYPE, messageType)

            return intent
        }
    }

    /**
     * Created lazily on first access, so viewModelFactory must be assigned before anything touches
     * viewModel; onCreate keeps that order.
     */
    private val viewModel: MediaPreviewViewModel by viewModels { viewModelFactory }
    private lateinit var binding: ActivityMediaPreviewBinding
    private lateinit var viewModelFactory: MediaPreviewViewModelFactory

    /**
     * Kept so the bars can be hidden and shown later; it is null before onCreate, hence the safe
     * calls.
     */
    private var windowInsetsController: WindowInsetsControllerCompat? = null

    // ────────────────────────────── LIFECYCLE ──────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMediaPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        /* ---------- status-bar icons ---------- */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A bitwise and with the inverse clears only the light-status-bar flag and keeps the
            // other flags, which gives light icons.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility and
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()        // light icons
        }

        windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)!!.apply {
                // While the bars are hidden, a swipe shows them briefly without changing the view
                // model state.
                systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                isAppearanceLightStatusBars = false
            }
        /* ----------------------------------------------------------- */

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setupWindowInsets()

        // Must run before getCallHistoryManager, whose result is asserted non-null, so a null
        // result throws here.
        App.getInstance().pjsipManager.initCallHistoryManager()

        val fatory: MessageActions = App.getInstance().pjsipManager.getCallHistoryManager()!!
        // Assigned before observeViewModel, which is the first access of viewModel.
        viewModelFactory = MediaPreviewViewModelFactory(fatory)

        observeViewModel()

        // The values set here reach the UI through the observers registered just above.
        readIntentExtras(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.media_preview_menu, menu)
        // Delete is dropped from the menu when the view model reports that deleting is not
        // allowed.
        if (!viewModel.canDeleteMessages()) {
            menu.removeItem(R.id.action_delete)
        }
        return true
    }

    override fun onDestroy() {
        // A rotation recreates the activity and onCreate initialises the manager again, so it is
        // released only when the activity is really going away.
        if (!isChangingConfigurations) App.getInstance().pjsipManager.releaseCallHistoryManager()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val handled = when (keyCode) {
            // Volume keys ask the view model to stop showing the controls; returning false leaves
            // the key unhandled, so the system still changes the volume.
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                viewModel.setShowControls(false)
                false
            }
            else -> super.onKeyDown(keyCode, event)
        }
        return handled
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_delete -> {
                // The callback closes the preview once the view model has finished deleting.
                viewModel.deleteMessage(this) { finish() }
                true
            }
            R.id.action_forward -> {
                viewModel.forwardMessage(this)
                true
            }
            R.id.action_share -> {
                viewModel.shareMedia(this)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // ─────────────────────────── UI HELPERS ───────────────────────────

    private fun setupWindowInsets() {
        // Keeps the toolbar clear of the system bars
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Example: a 24px status bar and a 48px navigation bar at the bottom give the toolbar
            // topMargin 24 and bottomMargin 48. The insets are returned unconsumed, so child views
            // see them too.
            binding.toolbar.layoutParams = (binding.toolbar.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = systemBars.top
                rightMargin = systemBars.right
                leftMargin = systemBars.left
                bottomMargin = systemBars.bottom
            }
            insets
        }
    }

    private fun toggleSystemBars(hide: Boolean) {
        // System bars and the action bar are hidden or shown together, so the preview is either
        // fully immersive or fully decorated.
        if (hide) hideSystemBars() else showSystemBars()
    }

    private fun showSystemBars() {
        windowInsetsController?.show(WindowInsetsCompat.Type.systemBars())
        supportActionBar?.show()
    }

    private fun hideSystemBars() {
        windowInsetsController?.hide(WindowInsetsCompat.Type.systemBars())
        supportActionBar?.hide()
    }

    private fun showChatName(chatName: String) {
        // An empty name, such as the default when the extra is missing, leaves the current toolbar
        // title in place.
        if (chatName.isNotEmpty()) {
            supportActionBar?.title = chatName
        }
    }

    private fun showMediaType(mediaType: MediaType) {
        when (mediaType) {
            MediaType.IMAGE -> {
                binding.fragmentContainer.visibility = View.VISIBLE
                binding.otherContent.visibility = View.GONE
                // Each emission replaces the fragment in the container, so repeating the same type
                // still leaves a single preview fragment.
                showImageFragment()
            }
            MediaType.VIDEO -> {
                binding.fragmentContainer.visibility = View.VISIBLE
                binding.otherContent.visibility = View.GONE
                showVideoFragment()
            }
            // No fragment is removed here; one already in the container stays attached but is
            // hidden along with it.
            MediaType.OTHER -> {
                binding.fragmentContainer.visibility = View.GONE
                binding.otherContent.visibility = View.VISIBLE
            }
        }
    }

    private fun showImageFragment() {
        // Allowing reordering lets the fragment manager optimise the swap; commit only schedules
        // the transaction and does not run it at once.
        supportFragmentManager
            .beginTransaction()
            .setReorderingAllowed(true)
            .replace(binding.fragmentContainer.id, MediaPreviewFragment.newInstance())
            .commit()
    }

    private fun showVideoFragment() {
        supportFragmentManager
            .beginTransaction()
            .setReorderingAllowed(true)
            .replace(binding.fragmentContainer.id, MediaPreviewFragment2.create())
            .commit()
    }

    private fun readIntentExtras(intent: Intent) {
        // If the extras are absent, the IDs default to -1 and the chat name to an empty string.
        viewModel.setContact(intent.getParcelableExtra(EXTRA_SENDER_EXTENSION))
        viewModel.setChatName(intent.getStringExtra(EXTRA_CHAT_NAME) ?: "")
        viewModel.setChatId(intent.getLongExtra(EXTRA_CHAT_ID, -1))
        viewModel.setMessageId(intent.getLongExtra(EXTRA_CHAT_MESSAGE_ID, -1))
        // A missing type falls back to OTHER, while a string that is not an enum name makes
        // valueOf throw IllegalArgumentException.
        viewModel.setMediaType(MediaType.valueOf(intent.getStringExtra(EXTRA_MEDIA_TYPE) ?: MediaType.OTHER.name))
        viewModel.setMediaUri(intent.getParcelableExtra(EXTRA_MEDIA_URI))
        viewModel.setDeleteAllowed(intent.getBooleanExtra(EXTRA_GROUP_CHAT_FLAG, false))
        // The forward fields are filled from the message body, local file path, message info and
        // message type extras, in that order.
        viewModel.setForwardTitle(intent.getStringExtra(EXTRA_MESSAGE_BODY))
        viewModel.setForwardSubtitle(intent.getStringExtra(EXTRA_LOCAL_FILE_PATH))
        viewModel.setForwardText(intent.getStringExtra(EXTRA_MESSAGE_INFO))
        viewModel.setForwardUrl(intent.getStringExtra(EXTRA_MESSAGE_TYPE))
    }

    private fun observeViewModel() {
        // Registered with the activity as owner, so updates arrive only while it is started and
        // stop when it is destroyed.
        viewModel.getControlsHidden().observe(this) { hide ->
            toggleSystemBars(hide)
        }

        viewModel.getChatName().observe(this) { resolvedSenderOrChatName ->
            showChatName(resolvedSenderOrChatName)
        }

        viewModel.getMediaType().observe(this) { type ->
            showMediaType(type)
        }
    }

}
