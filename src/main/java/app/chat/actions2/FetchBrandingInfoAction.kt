/*
 * Downloads soft-branding settings for a license over Retrofit and copies them into the app's
 * shared preferences. fetchBrandingInfo calls the tenant-specific endpoint when the profile has a
 * tenant code and the generic endpoint otherwise, and both calls enqueue the same
 * BrandingCallback. On a 200 reply the callback stores the response's Etag under SOFTBRAND_TS. It
 * writes the branding keys only when the body and its softBrand are both present. The SOFTBRAND_TS
 * value logged at the start is whatever an earlier callback stored.
 */
package app.chat.actions2

import android.text.TextUtils
import app.branding.BrandingInfoResponse
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.api.ServiceProvider
import com.zenvavan.glocomgo.pw.PwService
import app.util.Logger

class FetchBrandingInfoAction(
    private val license: String
) {

    private val callback = BrandingCallback()

    fun fetchBrandingInfo() {
        Logger.debug(TAG, "softBrandTS: ${App.getInstance().prefs.getString("SOFTBRAND_TS", "0")}")
        val headers = HashMap<String, String>()
        headers["User-Agent"] = "communicatorgo_6.7.0+build.290_android_3x"
        headers["If-None-Match"] = "0"
        val tenant = App.getInstance().profile.tenantCode

        Logger.debug(TAG, "tenant: $tenant")

        // A null tenant code and a zero-length one both take the generic getBranding path.
        if (!TextUtils.isEmpty(tenant)) {
            ServiceProvider.uploadService().getBrandingForTenant(license, tenant, headers).enqueue(callback)
        } else {
            ServiceProvider.uploadService().getBranding(license, headers).enqueue(callback)
        }
    }

    class BrandingCallback : retrofit2.Callback<BrandingInfoResponse?> {
        override fun onResponse(call: retrofit2.Call<BrandingInfoResponse?>, response: retrofit2.Response<BrandingInfoResponse?>) {
            if (response.isSuccessful()) {
                val infoResponse = response.body()
                val etag = response.headers()["Etag"]
                Logger.debug(TAG, "expires: ${response.headers()["Expires"]}")
                // isSuccessful also accepts other 2xx codes such as 204. Those replies skip every
                // preference write but still reach the body close below.
                if (response.code() == 200) {
                    App.getInstance().prefs.edit().putString("SOFTBRAND_TS", etag).apply()
                    if (infoResponse != null) {
                        val softBrand = infoResponse.softBrand
                        if (softBrand != null) {
                            Logger.debug(TAG, "softBrand: $softBrand")
                            // SOFT_BRAND_ENABLED is true for any nonzero enabled value: 2 gives
                            // true and 0 gives false. All seven keys go through one editor, and
                            // apply() writes them asynchronously.
                            App.getInstance().prefs.edit()
                                .putBoolean("SOFT_BRAND_ENABLED", infoResponse.enabled != 0)
                                .putString(
                                    "SOFTBRAND_COMPANY",
                                    softBrand.companyName
                                )
                                .putString(
                                    "SOFTBRAND_COMPANY_URL",
                                    softBrand.companyPage
                                )
                                .putString("SOFTBRAND_LOGO", softBrand.logo)
                                .putString("SOFTBRAND_HELP", softBrand.helpPage)
                                .putString(
                                    "SOFTBRAND_PRODUCT",
                                    softBrand.productPage
                                )
                                .putString(
                                    "SOFTBRAND_CHANGELOG",
                                    softBrand.changeLogLink
                                ).apply()
                        }
                    }
                }
            } else {
                val message = response.message()
                Logger.error(TAG, "fetchBrandingInfo error $message")
            }
            // Runs on both branches to close the raw OkHttp body. The !! throws when raw() has no
            // body, and that exception is caught and printed.
            try {
                response.raw().body!!.close()
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }

        override fun onFailure(call: retrofit2.Call<BrandingInfoResponse?>, t: Throwable) {
            Logger.error(PwService.TAG, "fetchBrandingInfo onFailure")
            t.printStackTrace()
        }
    }

    companion object {
        private val TAG = "FetchBrandingInfo"
    }
}
