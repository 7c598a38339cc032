/*
 * Gson fills nonce from the get_nonce answer; buildLoginRequest then turns the credentials into
 * the serialized AuthRequest that is sent back.
 */
package app.auth

import api.request.AuthRequest
import app.meeting.WebAuth
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The connector's answer to get_nonce. The login proves the password without sending it: webauth is the
 * HMAC-SHA256, keyed with the nonce, of the JSON of the user's WebAuth, in hex.
 */
class NonceAction : Action() {

    @SerializedName("nonce")
    private val nonce: String? = null

    fun buildLoginRequest(email: String, password: String, gson: Gson): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(nonce.orEmpty().toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // The signed message is Gson's JSON of WebAuth, so it depends on how that class
        // serializes.
        val digest = mac.doFinal(gson.toJson(WebAuth(email, password)).toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a 64-character
        // string.
        val webAuth = digest.joinToString("") { "%02x".format(it) }
        return gson.toJson(AuthRequest(email, webAuth))
    }
}
