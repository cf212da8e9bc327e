/*
 * Runs a VPN tunnel from start to stop. It loads server JSON from a list of API URLs, falling back
 * to an encrypted backup address. It turns key entries into configs, raises the single GoBackend
 * tunnel, checks it with the VpnDetector monitor, and returns results as Deferreds run on an
 * IO-bound scope. All steps share the tunnel, tunnelName and one errorCode field, which keeps only
 * the first failure until it is reset or a validated connection clears it. Connection attempts are
 * zero-based: a null result from establishVpnConnection means "try the next attempt", and a Result
 * ends the attempt loop.
 */
package org.amnezia.awg.trisoaring

import android.content.Context
import android.util.Log
import app.vpn.AmneziaTunnel
import app.vpn.backupApiUrl
import app.vpn.ConfigDecryptor
import app.vpn.defaultApiUrls
import app.vpn.ErrorCodes
import app.vpn.FirstUrlFromJson
import app.vpn.HttpDataFetcher
import app.vpn.JsonFetcher
import app.vpn.JsonUrlsLoader
import app.vpn.versionCode
import app.vpn.VpnDetector
import app.vpn.VpnValidationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.json.JSONObject
import org.json.JSONTokener

class AmneziaService(context: Context) {
    
    companion object {
        const val VERSION = "2.1"
        /**
         * Computed once, on first read, from versionCode().
         */
        val DEFAULT_BACKEND by lazy { versionCode() }
        /**
         * These codes, and the ones below, are what recordErrorCode stores. Whichever one is
         * stored first appears in brackets in failure messages.
         */
        val ERROR_CODE_VPN_START = ErrorCodes.errorCode(1)
        val ERROR_CODE_SET_UP_STATE = ErrorCodes.errorCode(2)
        val ERROR_CODE_CONFIG_FETCH = ErrorCodes.errorCode(3)
        val ERROR_CODE_KEY_FETCH = ErrorCodes.errorCode(4)
        val ERROR_CODE_VALIDATION = ErrorCodes.errorCode(5)
        val ERROR_CODE_JSON_FETCH = ErrorCodes.errorCode(6)
        val ERROR_CODE_CONFIG_MISSING = ErrorCodes.errorCode(7)
        val ERROR_CODE_NETWORK = ErrorCodes.errorCode(8)
        val ERROR_CODE_BACKUP_MISSING = ErrorCodes.errorCode(9)
        val ERROR_CODE_RETRY = ErrorCodes.errorCode(10)
        val ERROR_CODE_TIMEOUT = ErrorCodes.errorCode(11)
        val ERROR_CODE_VALIDATION_RETRY = ErrorCodes.errorCode(12)
        const val ERROR_PERMISSION_DENIED = 1001
        const val ERROR_PING_TIMEOUT = 1002
        const val ERROR_PING_FAILED = 1003
        const val ERROR_VPN_STOP_FAILED = 1004
        const val ERROR_VPN_STATE_UP_FAILED = 1005
        const val ERROR_VPN_STATE_DOWN_FAILED = 1006
        const val ERROR_JSON_RETRIEVAL_FAILED = 1007
        const val ERROR_URL_CONNECTION_FAILED = 1008
        const val ERROR_CONFIG_RETRIEVAL_FAILED = 1009
        const val ERROR_VPN_VALIDATION_FAILED = 1010
        const val ERROR_DECRYPT_FAILED = 1011
        const val ERROR_CONFIG_PARSING_FAILED = 1012
        /**
         * Both URL sources are resolved lazily, on the first fetch that needs them.
         */
        private val DEFAULT_SERVER_APIS: List<String> by lazy { defaultApiUrls() }
        private val BACKUP_SERVER_API: String by lazy { backupApiUrl() }
    }

    /**
     * The first call here, or any tunnel state change, creates the GoBackend through the lazy
     * backend field.
     */
    fun getVPNState(): Tunnel.State {
        return backend.value.getState(tunnel)
    }
    
    val lastErrorCode: Int
        get() = errorCode
    
    // First error code stored here
    internal var errorCode: Int = 0

    internal val appContext: Context = context
    /**
     * startVPN and stopVPN both run their work on this scope, which uses the IO dispatcher.
     */
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    internal val tunnel: AmneziaTunnel = AmneziaTunnel()
    internal val backend = lazy { GoBackend(appContext) }
    /**
     * Stays empty unless set elsewhere. In the code shown it is only used in logs and in
     * VpnResult.name.
     */
    internal var tunnelName: String = ""
    internal val vpnMonitor = VpnDetector(context)

    /** 
     * Record the first error code that occurs
     * Subsequent errors don't overwrite the first one
     */
    internal fun recordErrorCode(code: Int) {
        // This is a latch. For example, recordErrorCode(2) followed by recordErrorCode(12) leaves
        // errorCode equal to 2.
        if (errorCode == 0) {
            errorCode = code
            Log.d("AmneziaService", "First error code set: $code")
        }
    }

    internal fun resetErrorCode() {
        errorCode = 0
    }

    internal fun initializeVpnValidation() = vpnMonitor.initializeNetworkMonitoring()

    internal fun cleanupVpnResources() = vpnMonitor.cleanup()

    /**
     * The config is chosen by ConfigRetrievalLambda, which gets this service and the service
     * scope.
     */
    internal suspend fun prepareConfig(): ConfigResult? = ConfigRetrievalLambda(this)(scope)

    /** The JSON from the API URLs, else from the backup API. */
    internal suspend fun getServerJson(): JSONObject? = getJsonFromUrl(DEFAULT_SERVER_APIS) ?: fetchBackupJson()

    internal suspend fun getJsonFromMultipleUrls(urls: List<String>): JSONObject? = JsonFetcher(urls, this).fetch()

    /**
     * Returns at once. The Deferred completes with whatever VpnConnectionLambda produces, so
     * callers must await it.
     */
    fun startVPN(): Deferred<Result<VpnResult>> {
       return scope.async {
           VpnConnectionLambda(this@AmneziaService)(this)
       }
   }

   /** Stops the VPN */
   fun stopVPN(): Deferred<Result<VpnResult>> {
       // Runs VpnStopLambda on the same scope. handleConnectionFailure awaits this Deferred.
       return scope.async {
           VpnStopLambda(this@AmneziaService)(this)
       }
   }

   /**
    * attempt counts from 0, so with maxAttempts = 3 the attempts are 0, 1 and 2. Attempts 0 and 1
    * return null when they fail, and attempt 2 returns a failure.
    */
   internal suspend fun establishVpnConnection(
    result: ConfigResult,
    attempt: Int,
    maxAttempts: Int
    ): Result<VpnResult>? {
        val setResult = backend.value.setState(
            tunnel,
            Tunnel.State.UP,
            result.config
        )
        
        if (setResult != Tunnel.State.UP) {
            Log.w("AmneziaService", "Failed to set UP state for $tunnelName")
            // On the final attempt no code is recorded first. The message therefore shows
            // whichever code an earlier attempt stored, or 0.
            if (attempt == maxAttempts - 1) {
                return Result.failure(
                    Exception("[$errorCode] Failed to set UP state after $maxAttempts attempts")
                )
            }
            recordErrorCode(ERROR_CODE_SET_UP_STATE)     
            // Before returning null, the code for this failure is recorded.
            return null // Continue to next iteration
        }
        
        Log.d("AmneziaService", "VPN state set to UP: $tunnelName")
        return performVpnValidation(setResult, attempt, maxAttempts)
   }

   private suspend fun performVpnValidation(
    setResult: Tunnel.State,
    attempt: Int,
    maxAttempts: Int
    ): Result<VpnResult>? {        
        // Waits for the tunnel to settle before validating, so the check sees the state after
        // setState.
        vpnMonitor.waitForVpnStabilization()
        val validationResult = vpnMonitor.validateVpnStatus()
        
        // A failed check retries only on non-final attempts. On the last attempt it falls through,
        // and the call succeeds with isReallyActive = false instead of failing.
        if (!validationResult.isValid && attempt != maxAttempts - 1) {
            Log.w("AmneziaService", "Full validation failed, retrying: ${validationResult.details}")
            recordErrorCode(ERROR_CODE_VALIDATION_RETRY) 
            return null 
        }
        return buildVpnResult(setResult, validationResult)
    }

    private fun buildVpnResult(setResult: Tunnel.State, validationResult: VpnValidationResult): Result<VpnResult> {
        val result = if (validationResult.isValid) {
            Log.d("AmneziaService", "VPN successfully validated: $tunnelName")
            // Clears errorCode directly, bypassing the latch, so codes recorded by earlier retried
            // attempts do not survive a verified connection.
            errorCode = 0
            VpnResult(
                state = setResult,
                name = tunnelName,
                message = "VPN successfully connected and verified",
                isReallyActive = true,
                validationDetails = validationResult.details
            )
        } else {
            // Still returned as a success. Callers must check isReallyActive to tell this case
            // apart from a verified connection.
            Log.w("AmneziaService", "VPN validation incomplete: ${validationResult.details}")
            VpnResult(
                state = setResult,
                name = tunnelName,
                message = "VPN connected but validation incomplete",
                isReallyActive = false,
                validationDetails = validationResult.details
            )
        }
        
        return Result.success(result)
    }

   /**
    * Records SET_UP_STATE only if no earlier code exists. It stops monitoring and waits for
    * stopVPN before building the failure, and the result of stopVPN is ignored.
    */
   suspend fun handleConnectionFailure(maxAttempts: Int): Result<VpnResult> {
        recordErrorCode(ERROR_CODE_SET_UP_STATE)
        
        vpnMonitor.cleanup()
        stopVPN().await()
                
        // return error
        return Result.failure(
            Exception("[$errorCode] Failed to start VPN with any configuration after $maxAttempts attempts")
        )
   }

    data class ConfigResult(
        val config: Config,
        val vpnName: String
    )
    
    data class VpnResult(
        val state: Tunnel.State,
        val name: String,
        val message: String,
        val isReallyActive: Boolean = false,
        val validationDetails: String = ""
    )   

    /**
     * Get detailed VPN connection status
     * @return validation result with detailed information
     */
    suspend fun getDetailedVPNStatus(): VpnValidationResult {
        /**
         * Checks other than UP return a negative result without running any network validation.
         */
        val currentState = getVPNState()
        
        return if (currentState == Tunnel.State.UP) {
            vpnMonitor.validateVpnStatus()
        } else {
            VpnValidationResult(
                isVpnActive = false,
                isTunnelInterfaceUp = false,
                canReachExternal = false,
                details = "VPN is not in UP state"
            )
        }
    }

    suspend fun fetchConfigFromKey(element: JSONObject): ConfigResult? {
        // getString throws on a missing field. These lookups are outside the try, so a missing
        // name, key or key_index reaches the caller instead of returning null.
        val keyName = element.getString("name")
        
        val key = element.getString("key")
        
        Log.d("AmneziaService", "key_index:[${element.getString("key_index")}] - Getting key from URL: $key")
        
        return try { 
                // Decryption runs on the IO dispatcher.
                val config = withContext(Dispatchers.IO) {
                    ConfigDecryptor(key, this@AmneziaService).decrypt()
                }
                
                // A null config and an exception are handled the same way: CONFIG_MISSING is
                // recorded and null is returned.
                if (config != null) {
                    ConfigResult(config, keyName)
                } else {
                    recordErrorCode(ERROR_CODE_CONFIG_MISSING)
                    null
                }            
        } catch (e: Exception) {
            Log.d("AmneziaService", "Failed to get config from Key: $key")
            recordErrorCode(ERROR_CODE_CONFIG_MISSING)
            null
        }
    }

    /**
     * Works in two stages. It downloads a string from BACKUP_SERVER_API, decrypts it with AesUtils
     * into a URL, and then loads JSON from that URL as a one-element list. A failed download
     * records JSON_FETCH, and a failed decrypt records BACKUP_MISSING.
     */
    suspend fun fetchBackupJson(): JSONObject? { 
        var jsonObject: JSONObject? = null
        val jsonString = getJsonFromUrl(BACKUP_SERVER_API)
        
        if (jsonString != null) {
            val apiResponse = AesUtils.decrypt(jsonString) 
            
            if (apiResponse != null) {
                Log.d("AmneziaService", "Got backup URL: $apiResponse")
                // If the final load returns null, no code is recorded here.
                jsonObject = getJsonFromUrl(listOf(apiResponse))
            } else {
                recordErrorCode(ERROR_CODE_BACKUP_MISSING)
            }
        } else {
            recordErrorCode(ERROR_CODE_JSON_FETCH)
        }
        
        return jsonObject
    }

    /**
     * Fetches a JSON object from the given URLs
     * @param urls List of URLs to try
     * @return JSONObject, or null on failure
     */
    private suspend fun getJsonFromUrl(urls: List<String>): JSONObject? {
        // The list overload of getJsonFromUrl returns parsed JSON. The String overload below
        // returns raw text. Kotlin picks between them by argument type, and fetchBackupJson uses
        // both.
        return withContext(Dispatchers.IO) { 
            JsonUrlsLoader(urls, this@AmneziaService).load()
        }
    }

    /**
     * Downloads content from the given URL
     * @param jsonUrl URL to download from
     * @return String content, or null on failure
     */
    suspend fun getJsonFromUrl(jsonUrl: String): String? {
        return withContext(Dispatchers.IO) { 
            FirstUrlFromJson(jsonUrl, this@AmneziaService).fetch()
        }
    }

    /**
     * Raw download with no parsing. readJsonFromUrl builds on this.
     */
    suspend fun readDataFromUrl(dataUrl: String): String? {
        return withContext(Dispatchers.IO) { 
            HttpDataFetcher(dataUrl, this@AmneziaService).fetch()
        }
    }

    suspend fun readJsonFromUrl(urlAddress: String): JSONObject? {
        return try {
            Log.d("AmneziaService", "Trying to get JSON from URL: $urlAddress")        
            val urlData = readDataFromUrl(urlAddress)
            
            if (urlData != null) {
                // Malformed text, or text that is not a JSON object, throws here. The catch below
                // treats that as JSON_FETCH, the same code as a download that returned null.
                val jsonObject = JSONObject(JSONTokener(urlData))
                Log.d("AmneziaService", "Successfully retrieved JSON from URL: $urlAddress")        
                jsonObject
            } else {
                recordErrorCode(ERROR_CODE_JSON_FETCH)
                Log.d("AmneziaService", "Failed to get data from URL: $urlAddress") 
                null
            }
        } catch (e: Exception) {
            recordErrorCode(ERROR_CODE_JSON_FETCH)
            Log.d("AmneziaService", "Failed to get JSON from URL: $urlAddress") 
            null
        }
    }

}
