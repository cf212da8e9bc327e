/*
 * Runs one shared VPN session on an AmneziaWG service and reports each start outcome to the
 * current callback. initWithActivity must run first so the consent launcher exists. startVpn then
 * asks for VPN consent, and the service starts once consent is given. The start result sets the
 * open flag that release checks.
 */
package com.plugin.vpn.plugin_vpn.manager

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.trisoaring.AmneziaService

class VpnManager private constructor(): IVpnManager {

    /**
     * This stays null until initWithActivity runs. If consent is needed before then, launch is
     * skipped and the callback never fires.
     */
    private var vpnLauncher: ActivityResultLauncher<Intent>? = null

    private var mVpnCallback: VpnCallback? = null

    private var mActivity:ComponentActivity? = null

    companion object {
        @get:JvmName("lazyInstance")
        private val instance : IVpnManager by lazy { VpnManager() }

        fun getInstance() : IVpnManager {
            return instance
        }

        const val CODE_START_FAILED = 20000
        const val CODE_INNER_START_FAILED = 20001
    }

    private val mMainScope = MainScope()

    private lateinit var vpnService : AmneziaService
    private var vpnOpenStatus : Boolean = false

    override fun initWithActivity(activity: ComponentActivity) {
        mActivity = activity
        // This registration happens at attach time because AndroidX allows registering only before
        // the activity is started.
        vpnLauncher = activity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                startVpnService()
            } else {
                mVpnCallback?.onVpnConnectionFailed(CODE_START_FAILED,"VPN Startup Failure")
            }
        }
    }
    private fun startVpnService() {
        // Each start builds a new service object, and mActivity must be non-null here.
        vpnService = AmneziaService(mActivity!!)
        mMainScope.launch {
            val deferred = vpnService.startVPN()
            try {

                var result : Result<AmneziaService.VpnResult> = deferred.await()

                if (result.isSuccess) {
                    // A successful result can still be a failed connection when isReallyActive is
                    // false. That case reports the service's last error code.
                    vpnOpenStatus = result.getOrThrow().isReallyActive

                    if (vpnOpenStatus) {
                        mVpnCallback?.onVpnConnectionSucceeded()
                    }
                    else{
                        mVpnCallback?.onVpnConnectionFailed(vpnService.lastErrorCode, "VPN Connection Failure")
                    }
                } else {
                    vpnOpenStatus = false
                    mVpnCallback?.onVpnConnectionFailed(vpnService.lastErrorCode, result.exceptionOrNull()?.message ?: "")
                }
            }
            catch (e: Exception) {
                vpnOpenStatus = false
                mVpnCallback?.onVpnConnectionFailed(CODE_INNER_START_FAILED, e.message?: "")
            }
        }
    }

    override fun isVpnOpen(): Boolean {
        return vpnOpenStatus
    }

    override fun startVpn(activity: ComponentActivity) {
        mActivity = activity
        prepareVpn()
    }

    private fun prepareVpn() {
        // prepare returns null when consent is already held, so the service starts at once without
        // showing the consent screen.
        val vpnIntent = GoBackend.VpnService.prepare(mActivity)
        if (vpnIntent != null) {
            vpnLauncher?.launch(vpnIntent)
        } else {
            startVpnService()
        }
    }

    override fun setVpnCallback(callback: VpnCallback) {
        mVpnCallback = callback
    }
    override fun clearVpnCallback() {
        mVpnCallback = null
        mActivity = null
    }

    override fun release() {
        vpnLauncher?.unregister()
        if(vpnOpenStatus) {
            vpnOpenStatus = false
            vpnService.stopVPN()
        }
    }
}
