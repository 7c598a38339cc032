/*
 * Inflates the profile dashboard layout into the root it is given and keeps references to the
 * avatar, name, extension and presence views, then wires clicks and subscribes to the view model's
 * profile streams. Each stream value goes through an apply method to a setter that writes to one
 * view. Setters use safe calls, so they do nothing until attach has looked the views up; attach
 * must therefore run before updates reach the screen. A click on the avatar opens the profile
 * screen, and a click on the presence indicator shows the presence dialog inside the host
 * fragment.
 */
package app.dashboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import app.dashboard2.DashboardModule
import app.settings.PresenceDialogFragment
import com.zenvavan.glocomgo.pw.model.ExtensionPresence
import com.zenvavan.glocomgo.ui.settings.ProfileActivity
import com.zenvavan.glocomgo.ui.widgets.ContactIconView
import com.snetconnect.mobile6.R
import androidx.core.content.res.ResourcesCompat

class ProfileDashboardModule(private val viewModel: ProfileDashboardModuleViewModel,
                             private val lifecycleOwner: LifecycleOwner,
                             private val fragment: Fragment) : DashboardModule() {
    /**
     * These stay null until attach runs, and every setter below tolerates that through safe calls.
     */
    private var avatarView: ContactIconView? = null
    private var nameView: TextView? = null
    private var extensionView: TextView? = null
    private var presenceView: TextView? = null
    private var presenceIndicator: View? = null

    override fun attach(context: Context, root: ViewGroup, fragment: Fragment) {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing true adds the layout to root, so the returned view is root itself and the
        // lookups below search everything under it.
        val view = layoutInflater.inflate(R.layout.dashboard_module_profile, root, true)

        avatarView = view.findViewById(R.id.profileDashboardModuleImageViewAvatar)
        nameView = view.findViewById(R.id.profileDashboardModuleTextViewName)
        extensionView = view.findViewById(R.id.profileDashboardModuleTextViewExtension)
        presenceView = view.findViewById(R.id.profileDashboardModuleTextViewPresence)
        presenceIndicator = view.findViewById(R.id.profileDashboardModuleViewPresence)

        // Listeners and observers are set only after the lookups above, because both read the view
        // fields.
        bindClickListeners()
        observeProfile()
    }

    private fun setAvatar(avatarUrl: String) {
        // let runs even when avatarView is null, and the inner safe calls then skip both branches.
        avatarView.let {
            // A non-empty URL is loaded directly; an empty one falls back to refreshAvatar.
            if (avatarUrl.isNotEmpty()) {
                it?.setAvatarUrl(avatarUrl)
            } else {
                it?.refreshAvatar()
            }
        }
    }

    private fun updateLetter(userName: String) {
        // The whole user name is passed on, and ContactIconView derives the letter from it.
        avatarView?.setLetter(userName)
    }

    private fun setExtensionText(extension: String) {
        extensionView?.text = extension
    }

    private fun setNameText(userName: String) {
        nameView?.text = userName
    }

    private fun updatePresenceIcon(icon: Int) {
        avatarView?.setPresenceIcon(icon)
    }

    private fun updatePresenceText(text: String) {
        presenceView?.text = text
    }

    private fun updateStatusColor(statusCode: Int) {
        // The presence text becomes visible once the first status code arrives, and its colour
        // resource comes from ExtensionPresence.colorForStatusCode; a null theme resolves that
        // colour without theme attributes.
        presenceView?.let { view ->
            view.visibility = View.VISIBLE
            view.setTextColor(ResourcesCompat.getColor(view.resources, ExtensionPresence.colorForStatusCode(statusCode), null))
        }
    }

    private fun bindClickListeners() {
        avatarView?.setOnClickListener {
            openProfile(it)
        }
        presenceIndicator?.setOnClickListener {
            showCallDialog(it)
        }
    }

    private fun openProfile(view: View) {
        // The context comes from the fragment given to the constructor, not the one given to
        // attach, and requireContext throws if that fragment is detached.
        fragment.startActivity(ProfileActivity.newIntent(fragment.requireContext()))
    }

    private fun showCallDialog(view: View) {
        val fragment = PresenceDialogFragment.newInstance()
        // this.fragment is needed because the local val shadows the property; the dialog is shown
        // with no tag.
        fragment.show(this.fragment.childFragmentManager, null)
    }

    private fun observeProfile() {
        viewModel.let {
            // Every subscription is tied to the lifecycleOwner given to the constructor, not to
            // the fragment passed to attach.
            observe(it.avatarUrl(), lifecycleOwner) { avatarUrl ->
                applyAvatarUrl(avatarUrl)
            }
            observe(it.extension(), lifecycleOwner) { extension ->
                applyExtension(extension)
            }
            observe(it.userName(), lifecycleOwner) { userName ->
                applyUserName(userName)
            }
            observe(it.statusCode(), lifecycleOwner) { statusCode ->
                applyStatusCode(statusCode)
            }
            observe(it.presenceText(), lifecycleOwner) { presenceText ->
                applyPresenceText(presenceText)
            }
            observe(it.presenceIcon(), lifecycleOwner) { presenceIcon ->
                applyPresenceIcon(presenceIcon)
            }
        }
    }

    private fun applyAvatarUrl(avatarUrl: String) {
        setAvatar(avatarUrl)
    }

    private fun applyExtension(extension: String) {
       setExtensionText(extension)
    }

    private fun applyUserName(userName: String) {
        // A name change updates both the name text and the avatar letter.
        setNameText(userName)
        updateLetter(userName)
    }

    private fun applyStatusCode(statusCode: Int) {
        updateStatusColor(statusCode)
    }

    private fun applyPresenceText(presenceText: String) {
        updatePresenceText(presenceText)
    }

    private fun applyPresenceIcon(presenceIcon: Int) {
        updatePresenceIcon(presenceIcon)
    }
}
