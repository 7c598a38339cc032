/*
 * A Robolectric shadow of the framework's ContextImpl whose getDisplay returns the default shadow
 * display. Tests that install it can run code that asks an activity's base context for its
 * display.
 */
package com.zenvavan.glocomgo.ui.chat;

import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplay;

/**
 * Test support: Robolectric gives activities the application's context as their base, which Android 11+ refuses
 * getDisplay() on; on a device an activity's base context has its display (app/util/DisplayHelper reads it).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowUiContext extends ShadowContextImpl {

    @Implementation
    protected Display getDisplay() {
        return ShadowDisplay.getDefaultDisplay();
    }
}
