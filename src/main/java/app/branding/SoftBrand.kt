/*
 * Holds soft-brand details that Gson parses from JSON, and rebuilds them from SharedPreferences.
 * The constructor fields carry the JSON names. enabled sits outside the constructor, so it is left
 * out of equals, hashCode, copy and toString. load reads a stored flag first and only then the
 * string values.
 */
package app.branding

import android.content.SharedPreferences
import com.google.gson.annotations.SerializedName

data class SoftBrand(

    @SerializedName("platform")
    val platform: String? = "",

    @SerializedName("company_name")
    val companyName: String? = "",

    @SerializedName("company_page")
    val companyPage: String? = "",

    @SerializedName("help_page")
    val helpPage: String? = "",

    @SerializedName("product_page")
    val productPage: String? = "",

    @SerializedName("changelog_link")
    val changeLogLink: String? = "",

    @SerializedName("created_at")
    val createdAt: String? = "",

    @SerializedName("updated_at")
    val updatedAt: String? = "",

    @SerializedName("logo")
    val logo: String? = null
) {
    /**
     * This is not a constructor parameter, so instances start false; load sets it to true on the
     * object it builds.
     */
    var enabled: Boolean = false

    companion object {
        /**
         * Returns null when SOFT_BRAND_ENABLED is missing or false. Otherwise it builds from the
         * SOFTBRAND_ keys, and platform, createdAt and updatedAt are set to empty strings because
         * they are not read here.
         */
        fun load(prefs: SharedPreferences): SoftBrand? {
            val enabled = prefs.getBoolean("SOFT_BRAND_ENABLED", false)
            return if (enabled) {
                SoftBrand(
                    "",
                    prefs.getString("SOFTBRAND_COMPANY", ""),
                    prefs.getString("SOFTBRAND_COMPANY_URL", ""),
                    prefs.getString("SOFTBRAND_HELP", ""),
                    prefs.getString("SOFTBRAND_PRODUCT", ""),
                    prefs.getString("SOFTBRAND_CHANGELOG", ""),
                    "",
                    "",
                    prefs.getString("SOFTBRAND_LOGO", "")
                ).apply { this.enabled = true }
            } else {
                null
            }
        }
    }
}
