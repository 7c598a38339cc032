/*
 * Gson-mapped branding payload holding a color list, optional soft-brand details and an integer
 * enabled flag.
 */
package app.branding

import com.google.gson.annotations.SerializedName

data class BrandingInfoResponse(

	@SerializedName("colors")
	var colors: List<Any> = ArrayList(),

	@SerializedName("softbrand")
	var softBrand: SoftBrand? = null,

	@field:SerializedName("enabled")
	val enabled: Int = 0
)
