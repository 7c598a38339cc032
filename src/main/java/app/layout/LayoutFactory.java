/*
 * Declares one method that builds a StaticLayout from text parameters.
 */
package app.layout;

import android.text.StaticLayout;

interface LayoutFactory {
    StaticLayout createLayout(TextParams textParams);
}
