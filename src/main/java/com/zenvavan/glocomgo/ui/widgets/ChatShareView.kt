/*
 * Wraps a share button with Gallery, Files and Camera buttons that fan out around it. Every path
 * that opens or closes the menu goes through the share button's click handler, toggleMenu. Clicks
 * on a sub-button and calls to closeMenu do this by calling performClick on the share button. That
 * call flips menuOpen, plays the animations and tells both listeners. While the menu is suspended
 * the share button still reports onMenuToggle but no longer opens or closes the menu. The camera
 * button is included only while cameraMenuOptionPresent is true.
 */
package com.zenvavan.glocomgo.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.snetconnect.mobile6.R

class ChatShareView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    /**
     * Callbacks for the menu user; onMenuToggle fires on every share-button click, even while the
     * menu is suspended.
     */
    interface MenuListener {

        fun onMenuToggle()

        fun onGalleryClick()

        fun onCameraClick()

        fun onFilesClick()

    }

    /**
     * Callbacks fired after the open or close animations have started.
     */
    interface MenuOpenListener {

        fun onMenuOpened()

        fun onMenuClosed()

    }

    private lateinit var fabShareMenu: FloatingActionButton
    private lateinit var fabFiles: FloatingActionButton
    private lateinit var fabGallery: FloatingActionButton
    private lateinit var fabCamera: FloatingActionButton

    private lateinit var fabAnimationScaleOut: Animation
    private lateinit var fabAnimationScaleIn: Animation
    private lateinit var fabAnimationRotateClock: Animation
    private lateinit var fabAnimationRotateAntiClock: Animation

    /**
     * Tracks whether the sub-buttons are shown; toggleMenu flips it after each expand or collapse.
     */
    private var menuOpen: Boolean = false
    /**
     * While true, toggleMenu skips expanding and collapsing but still calls onMenuToggle.
     */
    private var menuSuspended: Boolean = false
    private var cameraMenuOptionPresent: Boolean = true

    private var menuListener: MenuListener? = null
    private var menuOpenListener: MenuOpenListener? = null

    init {
        // Passing this as the root attaches the layout's children to this view, so onFinishInflate
        // can find them by id.
        inflateLayout(context)
    }

    /**
     * The lateinit views and animations are bound only here, so any toggle or hideCameraOption
     * call before the view finishes inflating from XML would throw.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        fabShareMenu = findViewById(R.id.fab_view_chat_share_menu)
        fabFiles = findViewById(R.id.fab_view_chat_share_files)
        fabGallery = findViewById(R.id.fab_view_chat_share_galery)
        fabCamera = findViewById(R.id.fab_view_chat_share_camera)

        fabAnimationScaleOut = AnimationUtils.loadAnimation(context, R.anim.fab_scale_out)
        fabAnimationScaleIn = AnimationUtils.loadAnimation(context, R.anim.fab_scale_in)
        fabAnimationRotateClock = AnimationUtils.loadAnimation(context, R.anim.fab_rotate_clock_45)
        fabAnimationRotateAntiClock = AnimationUtils.loadAnimation(context, R.anim.fab_rotate_anticlock_45)

        fabShareMenu.setOnClickListener { toggleMenu() }
        fabFiles.setOnClickListener { onFilesClicked() }
        fabGallery.setOnClickListener { onGalleryClicked() }
        fabCamera.setOnClickListener { onCameraClicked() }
    }

    fun setCameraMenuOptionPresent(cameraMenuOptionPresent: Boolean) {
        this.cameraMenuOptionPresent = cameraMenuOptionPresent
    }

    /**
     * Only changes the flag, with no animation or visibility change, so the next share click will
     * act as if the menu were in this state.
     */
    fun setMenuVisible(visible: Boolean) {
        menuOpen = visible
    }

    /**
     * Takes a MenuListener rather than a View.OnClickListener, so it overloads
     * View.setOnClickListener instead of replacing it.
     */
    fun setOnClickListener(listener: MenuListener) {
        menuListener = listener
    }

    fun setOnShareMenuOpenListener(listener: MenuOpenListener) {
        menuOpenListener = listener
    }

    private fun toggleMenu() {
        if (!menuSuspended) {
            if (menuOpen) {
                collapseMenu()
            } else {
                expandMenu()
            }
            // The flip comes after the animation calls; it is skipped while suspended, so state
            // matches what is shown.
            menuOpen = !menuOpen
        }

        menuListener?.onMenuToggle()
    }

    private fun collapseMenu() {
        // Closing rotates clockwise to undo the anticlockwise turn from expandMenu.
        fabShareMenu.startAnimation(fabAnimationRotateClock)

        fabGallery.startAnimation(fabAnimationScaleIn)
        fabFiles.startAnimation(fabAnimationScaleIn)
        if (cameraMenuOptionPresent) {
            fabCamera.startAnimation(fabAnimationScaleIn)
        }

        // Turning off clickability, not just visibility, keeps hidden sub-buttons from taking
        // touches.
        fabGallery.isClickable = false
        fabFiles.isClickable = false
        fabGallery.visibility = View.INVISIBLE
        fabFiles.visibility = View.INVISIBLE
        if (cameraMenuOptionPresent) {
            fabCamera.isClickable = false
            fabCamera.visibility = View.INVISIBLE
        }

        menuOpenListener?.onMenuClosed()
    }

    private fun expandMenu() {
        // The buttons are made visible before their scale animations start, so the animations play
        // on views that can be seen.
        fabGallery.visibility = View.VISIBLE
        fabFiles.visibility = View.VISIBLE
        if (cameraMenuOptionPresent) {
            fabCamera.visibility = View.VISIBLE
        }

        fabGallery.isClickable = true
        fabFiles.isClickable = true
        if (cameraMenuOptionPresent) {
            fabCamera.isClickable = true
        }

        fabShareMenu.startAnimation(fabAnimationRotateAntiClock)

        fabFiles.startAnimation(fabAnimationScaleOut)
        fabGallery.startAnimation(fabAnimationScaleOut)
        if (cameraMenuOptionPresent) {
            fabCamera.startAnimation(fabAnimationScaleOut)
        }

        menuOpenListener?.onMenuOpened()
    }

    /**
     * closeMenu must run before the flag is set, because toggleMenu does not collapse the menu
     * once menuSuspended is true.
     */
    fun suspendMenu() {
        closeMenu()
        menuSuspended = true
    }

    fun resumeMenu() {
        menuSuspended = false
    }

    /**
     * Goes through performClick so that toggleMenu runs: state, animations, onMenuClosed and
     * onMenuToggle all happen together.
     */
    fun closeMenu() {
        if (menuOpen) {
            fabShareMenu.performClick()
        }
    }

    fun isMenuOpen(): Boolean {
        return menuOpen
    }

    private fun inflateLayout(context: Context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.view_chat_share, this)
    }

    /**
     * First collapses the open menu through the share button, then reports which option was
     * picked.
     */
    private fun onGalleryClicked() {
        fabShareMenu.performClick()
        menuListener?.onGalleryClick()
    }

    private fun onCameraClicked() {
        fabShareMenu.performClick()
        menuListener?.onCameraClick()
    }

    private fun onFilesClicked() {
        fabShareMenu.performClick()
        menuListener?.onFilesClick()
    }

    /**
     * GONE removes the camera button from the layout, and clearing the flag keeps expandMenu from
     * showing it again.
     */
    fun hideCameraOption() {
        fabCamera.visibility = View.GONE
        cameraMenuOptionPresent = false
    }

}
