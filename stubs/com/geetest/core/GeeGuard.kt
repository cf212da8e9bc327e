// Stand-in for the GeeGuard device-risk SDK (com.geetest.core, not served by any registry here): a
// plain replacement of the outside service that makes its tokens locally.
package com.geetest.core

import android.app.Activity
import java.security.MessageDigest

class GeeGuardReceipt(
    val appID: String,
    val geeToken: String,
    val geeID: String,
    val geeIDTimestamp: String,
    val respondedGeeToken: String,
    val originalResponse: String
)

object GeeGuard {
    fun interface Callback {
        fun onResult(code: Int, receipt: GeeGuardReceipt)
    }

    private var appId: String? = null

    fun getVersion() = "1.0.0-stand-in"

    @JvmOverloads
    fun register(activity: Activity?, appId: String, serverURL: String? = null) {
        this.appId = appId
    }

    /** A receipt for [appId] with a token made from the appId and the time. */
    fun fetchReceipt(activity: Activity?, appId: String): GeeGuardReceipt {
        val time = System.currentTimeMillis().toString()
        return GeeGuardReceipt(appId, hash(appId, time), hash(appId), time, "", "")
    }

    /** Answers 200 with a responded token once register was called, 401 before. */
    @JvmOverloads
    fun submitReceipt(activity: Activity?, signData: String?, timeoutMillis: Int = 0, callback: Callback) {
        val registered = appId ?: return callback.onResult(401, GeeGuardReceipt("", "", "", "", "", "not registered"))
        val receipt = fetchReceipt(activity, registered)
        val responded = hash(signData.orEmpty(), receipt.geeToken)
        callback.onResult(200, GeeGuardReceipt(receipt.appID, receipt.geeToken, receipt.geeID,
            receipt.geeIDTimestamp, responded, "{\"respondedGeeToken\":\"$responded\"}"))
    }

    private fun hash(vararg parts: String) = MessageDigest.getInstance("SHA-256")
        .digest(parts.joinToString(":").toByteArray()).joinToString("") { "%02x".format(it) }.take(32)
}
