package app.typeface

import android.graphics.Typeface

object TypefaceHelper {

    /**
     * Builds a typeface from a base family with the given weight and italic flag.
     */
    fun createTypeface(typeface: Typeface, fontWeight: Int, italic: Boolean): Typeface {
        return Typeface.create(typeface, fontWeight, italic)
    }
}
