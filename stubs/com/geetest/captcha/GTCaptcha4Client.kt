// Stand-in for the Geetest captcha SDK (com.geetest.captcha, not served by any registry here): a
// plain replacement of the outside captcha service that shows no page and answers at once.
package com.geetest.captcha

import android.content.Context
import java.security.MessageDigest

class GTCaptcha4Config private constructor(val language: String?, val debug: Boolean) {
    class Builder {
        private var language: String? = null
        private var debug = false

        fun setLanguage(language: String) = apply { this.language = language }
        fun setDebug(debug: Boolean) = apply { this.debug = debug }
        fun build() = GTCaptcha4Config(language, debug)
    }
}

class GTCaptcha4Client private constructor() {
    fun interface OnSuccessListener {
        fun onSuccess(isShowFullPage: Boolean, response: String)
    }

    fun interface OnFailureListener {
        fun onFailure(error: String)
    }

    private var captchaId: String? = null
    private var onSuccess: OnSuccessListener? = null
    private var onFailure: OnFailureListener? = null

    companion object {
        fun getClient(context: Context) = GTCaptcha4Client()
    }

    fun init(captchaId: String?, config: GTCaptcha4Config) = apply { this.captchaId = captchaId }
    fun addOnSuccessListener(listener: OnSuccessListener) = apply { onSuccess = listener }
    fun addOnFailureListener(listener: OnFailureListener) = apply { onFailure = listener }

    /** A blank captchaId fails; any other passes with a result made from the id and the time. */
    fun verifyWithCaptcha() = apply {
        val id = captchaId
        if (id.isNullOrBlank()) {
            onFailure?.onFailure("captchaId is missing")
            return@apply
        }
        val genTime = (System.currentTimeMillis() / 1000).toString()
        val response = org.json.JSONObject()
            .put("captcha_id", id)
            .put("lot_number", hash("lot", id, genTime))
            .put("pass_token", hash("pass", id, genTime))
            .put("gen_time", genTime)
            .put("captcha_output", hash("output", id, genTime))
        onSuccess?.onSuccess(true, response.toString())
    }

    private fun hash(vararg parts: String) = MessageDigest.getInstance("SHA-256")
        .digest(parts.joinToString(":").toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
}
