/*
 * Decides whether the app may run its automation features by checking app version rules first and
 * license state second, returning null or an allowed result when nothing blocks. Version rules
 * come from a GET to the policy version endpoint and are cached in the storage's preferences so
 * they still apply offline. License state comes from a POST to the verify endpoint, whose answer
 * stores a token, an offline-hours limit and the last verification time. When the network or
 * server fails, the cached values decide through the offline rules, which allow use only for a
 * bounded time after the last successful verification. Most writes to those preferences are
 * followed by savePolicySeal, and several blocking paths call AutomationState.instance.refresh
 * before returning.
 */
package policy

import app.license.AutomationState
import app.license.ClockStatus
import app.license.PolicyStorage
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import android.util.Log
import com.zenterex.automation.R
import com.zenterex.automation.license.LicenseManager
import device.DeviceIdProvider
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * Policy gate:
 * Order: version (minimum/force) → license/offline.
 */
object PolicyChecker {
    /**
     * Offline allowance used when the server sends no maxOfflineHours or none has been stored;
     * every stored or received value is clamped to the 1..8760 hour range below before use.
     */
    private const val DEFAULT_MAX_OFFLINE_HOURS = 24L
    private const val MIN_OFFLINE_HOURS_CLAMP = 1L
    private const val MAX_OFFLINE_HOURS_CLAMP = 8760L
    /**
     * Added to the offline deadline in evaluateLicense, so use is still allowed up to 30 seconds
     * past it.
     */
    private const val POLICY_GRACE_MS = 30_000L

    private const val BASE_URL = "https://license.example/api"
    private const val API_KEY = "YOUR_API_KEY"
    private const val EP_POLICY_VERSION = "/policy/version"
    private const val EP_POLICY_VERIFY = "/policy/verify"
    private const val CURRENT_VERSION = "1.15"
    private const val CURRENT_BUILD_NUMBER = 18
    private const val SECURE_PREFS_NAME = "sarif_license_secure"

    /**
     * Preference keys in the storage's prefs: the cache_* keys hold the last fetched version
     * policy, and the rest hold device and license verification state.
     */
    private const val KEY_CACHE_MIN_VERSION = "cache_min_version"
    private const val KEY_CACHE_LATEST_VERSION = "cache_latest_version"
    private const val KEY_CACHE_FORCE_UPDATE = "cache_force_update"
    private const val KEY_CACHE_UPDATE_URL = "cache_update_url"
    private const val KEY_CACHE_VERSION_FETCH_UTC = "cache_version_fetch_utc"
    private const val KEY_POLICY_DEVICE_TAG = "policy_device_tag"
    private const val KEY_LICENSE_TOKEN = "license_server_token"
    private const val KEY_LAST_VERIFY_UTC = "last_verify_utc"
    private const val KEY_MAX_OFFLINE_H = "max_offline_h"
    private const val KEY_POLICY_SEAL = "policy_seal"

    @Volatile
    @JvmField var policyReady = false
    private val syncLock = Any()

    @Volatile
    private var lastCheckUtc = 0L

    /**
     * Answers from cache alone, with no network: true only when the policy seal verifies and the
     * cached minimum, or forced latest, version is newer than the running version.
     */
    fun isPolicyCheckNeeded(context: Context): Boolean {
        if (BASE_URL.isBlank()) return false
        val appContext = context.applicationContext
        val storage = PolicyStorage(appContext, 2)
        if (!storage.verifyPolicySeal()) return false

        return isForceUpdateRequired(storage)
    }

    /**
     * Returns a blocking decision for version policy, or null when this version may run. Fresh
     * server data wins when it can be fetched and parsed; otherwise, and also after a fresh fetch
     * that did not block, the cached values are checked, so the cache path rereads what was just
     * written.
     */
    fun checkPolicyUpdate(
        context: Context,
        storage: PolicyStorage,
        canAttemptNetwork: Boolean
    ): PolicyDecision? {
        val prefs = storage.prefs
        // Both the caller's flag and a validated network are needed before any request; a fetch or
        // parse failure leaves info null and falls through to the cache.
        if (canAttemptNetwork && hasValidatedInternet(context)) {
            val info = fetchPolicyVersion(context).getOrNull()?.let { parseVersionInfo(it) }
            if (info != null) {
                val now = System.currentTimeMillis()
                // The whole response is cached before deciding, so the cache branch below and
                // later offline calls see the same rules; a missing updateUrl is stored as an
                // empty string.
                prefs.edit()
                    .putString(KEY_CACHE_MIN_VERSION, info.minimumSupportedVersion)
                    .putString(KEY_CACHE_LATEST_VERSION, info.latestVersion)
                    .putBoolean(KEY_CACHE_FORCE_UPDATE, info.forceUpdate)
                    .putString(KEY_CACHE_UPDATE_URL, info.updateUrl ?: "")
                    .putLong(KEY_CACHE_VERSION_FETCH_UTC, now)
                    .apply()
                storage.savePolicySeal()

                // The minimum is checked before the forced-latest rule, so an app below minimum
                // gets BelowMinimumVersion even when forceUpdate is also set.
                if (isBelowMinimum(info.minimumSupportedVersion)) {
                    val result = belowMinimumResult(context, info.updateUrl)
                    AutomationState.instance.refresh(context)
                    return result
                }
                // forceUpdate alone does not block; the running version must also be older than
                // latestVersion. For example, running 1.15 with latest 1.15 yields 0 and passes,
                // while latest 1.16 yields -1 and blocks.
                if (info.forceUpdate && compareVersion(info.latestVersion) < 0) {
                    // A non-blank server message replaces the default text; the cached path below
                    // has no stored message and uses the resource string.
                    val msg = info.message?.takeIf { it.isNotBlank() }
                        ?: context.getString(R.string.policy_force_update)
                    val result = PolicyDecision(
                        BlockingReason.SoftForceUpdate,
                        PolicyMessage(msg, updateUrl = info.updateUrl)
                    )
                    AutomationState.instance.refresh(context)
                    return result
                }
            }
        }

        val cachedMin = storage.getCacheMinVersion()
        if (cachedMin != null && isBelowMinimum(cachedMin)) {
            val result = belowMinimumResult(context, storage.getCacheUpdateUrl())
            AutomationState.instance.refresh(context)
            return result
        }
        // The same forced-latest rule as above, using the cached flag and version; a blank cached
        // version disables it.
        val forceCache = prefs.getBoolean(KEY_CACHE_FORCE_UPDATE, false)
        val latestCache = prefs.getString(KEY_CACHE_LATEST_VERSION, null)?.takeIf { it.isNotBlank() }
        if (forceCache && latestCache != null && compareVersion(latestCache) < 0) {
            val result = PolicyDecision(
                BlockingReason.SoftForceUpdate,
                PolicyMessage(
                    context.getString(R.string.policy_force_update),
                    storage.getCacheUpdateUrl()
                )
            )
            AutomationState.instance.refresh(context)
            return result
        }
        // No cached minimum and no recorded fetch time means version policy was never fetched.
        // Without a validated network this returns the first-run decision; with one it returns
        // null, leaving the fetch for a later call.
        if (storage.getCacheMinVersion() == null &&
            prefs.getLong(KEY_CACHE_VERSION_FETCH_UTC, 0L) <= 0L
        ) {
            val hasNet = hasValidatedInternet(context)
            if (!hasNet) return firstRunResult(context, storage.getCacheUpdateUrl())
        }
        return null
    }

    /**
     * Writes at most the first 24 characters of the device id under the device tag key and
     * reseals; a blank id leaves storage untouched.
     */
    fun alertDeviceWiringFirst(context: Context, storage: PolicyStorage) {
        val deviceId = DeviceIdProvider(context, false).getDeviceId()
        if (deviceId.isBlank()) return
        storage.prefs.edit()
            .putString(KEY_POLICY_DEVICE_TAG, deviceId.take(32).take(24))
            .apply()
        storage.savePolicySeal()
    }

    /**
     * Detects a clock set backwards by comparing against the last time seen, kept in encrypted
     * prefs apart from the policy storage; returns null when the clock looks fine.
     */
    fun checkClockIntegrity(context: Context): PolicyDecision? {
        val securePrefs = app.security.EncryptedPrefs.open(
            context.applicationContext.applicationContext,
            SECURE_PREFS_NAME
        )
        val now = System.currentTimeMillis()
        // A clock more than 5 minutes behind the last seen time counts as rolled back.
        val status = if (now <= 0L) {
            ClockStatus.InvalidSystemTime
        } else {
            val lastSeen = securePrefs.getLong("last_seen_utc", 0L)
            // For example, last seen 1,000,000 ms and now 800,000 gives -200,000, which is
            // tolerated; now 600,000 gives -400,000 and counts as a rollback.
            if (lastSeen > 0L && now - lastSeen < -300_000L) {
                ClockStatus.RollbackDetected
            } else {
                // The stored time only moves forward. A clock slightly behind, within the
                // tolerance, is accepted but not saved, so later checks still measure against the
                // newer value.
                if (now >= lastSeen) {
                    securePrefs.edit().putLong("last_seen_utc", now).apply()
                }
                ClockStatus.Ok
            }
        }
        return when (status) {
            ClockStatus.Ok -> null
            // A rollback and a non-positive clock both map to the same DeviceTimeSuspect decision,
            // with a fixed message and no update URL.
            ClockStatus.RollbackDetected, ClockStatus.InvalidSystemTime ->
                PolicyDecision(
                    BlockingReason.DeviceTimeSuspect,
                    PolicyMessage("Noocani Waa Mida Hore Fadlan Laxidhiidh Lanbarkan Taageerada Uhesho Kii Ugu Danbeeyay +15550100000", null)
                )
        }
    }

    /**
     * Blank update URLs become null in the message.
     */
    private fun belowMinimumResult(context: Context, updateUrl: String?): PolicyDecision =
        PolicyDecision(
            BlockingReason.BelowMinimumVersion,
            PolicyMessage(context.getString(R.string.policy_force_update), updateUrl?.takeIf { it.isNotBlank() })
        )

    /** Compares the running app version with [version]; negative when the app is older. */
    fun compareVersion(version: String): Int {
        val a = parseVersionParts(CURRENT_VERSION)
        val b = parseVersionParts(version)
        val max = maxOf(a.size, b.size)
        // Compares part by part and pads the shorter list with zeros. 1.15 against 1.9 compares 15
        // with 9 and returns 1; against 1.15.1 the missing third part counts as 0, so it returns
        // -1.
        repeat(max) { i ->
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return if (x < y) -1 else 1
        }
        return 0
    }

    /**
     * Each dot-separated part keeps the first run of digits after any leading non-digits, so "v2"
     * gives 2, "3b" gives 3 and the empty part in "1..2" gives 0; blank input gives [0].
     */
    private fun parseVersionParts(version: String): List<Int> {
        val normalized = version.trim()
        if (normalized.isEmpty()) return listOf(0)
        return normalized.split(".").map { part ->
            part.dropWhile { !it.isDigit() }.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }.ifEmpty { listOf(0) }
    }

    /**
     * A cache-only version test shared by isPolicyCheckNeeded and gate. It does not report which
     * rule matched, so gate checks the minimum first to pick the reason.
     */
    private fun isForceUpdateRequired(storage: PolicyStorage): Boolean {
        storage.getCacheMinVersion()?.let { minV ->
            if (isBelowMinimum(minV)) return true
        }
        val prefs = storage.prefs
        if (prefs.getBoolean(KEY_CACHE_FORCE_UPDATE, false)) {
            prefs.getString(KEY_CACHE_LATEST_VERSION, null)
                ?.takeIf { it.isNotBlank() }
                ?.let { latest ->
                    if (compareVersion(latest) < 0) return true
                }
        }
        return false
    }

    private fun isBelowMinimum(minVersion: String): Boolean =
        compareVersion(minVersion) < 0

    /**
     * A synchronous gate with no network access: a cached version block is returned first, and
     * only when none applies are the offline license rules evaluated against the caller's clock
     * value.
     */
    fun gate(context: Context, storage: PolicyStorage, nowMs: Long): LicenseResult {
        // 1) Version (block early, no license/activation)
        storage.getCacheMinVersion()?.let { minV ->
            if (isBelowMinimum(minV)) {
                // BelowMinimumVersion is returned here before isForceUpdateRequired, which would
                // also match this case but gives the SoftForceUpdate reason.
                return belowMinimumResult(context, storage.getCacheUpdateUrl()).also {
                    AutomationState.instance.refresh(context)
                }
            }
        }
        if (isForceUpdateRequired(storage)) {
            return PolicyDecision(
                BlockingReason.SoftForceUpdate,
                PolicyMessage(context.getString(R.string.policy_force_update), storage.getCacheUpdateUrl())
            ).also {
                AutomationState.instance.refresh(context)
            }
        }
        // 2) License/offline
        return evaluateLicense(context, storage, nowMs)
    }

    /**
     * True only for an active network that reports internet capability and has been validated; a
     * missing service, network or capabilities object yields false.
     */
    private fun hasValidatedInternet(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    // ---- Newest version fetch (GET, 25s connect timeout, API key only if not blank) ----
    private fun fetchPolicyVersion(context: Context): Result<String> {
        if (!hasValidatedInternet(context)) return Result.failure(Exception("no_internet"))

        // Joins base and endpoint with exactly one slash: trailing slashes on the base are
        // removed, and a leading slash is added to the endpoint when missing.
        val url = BASE_URL.trim().trimEnd('/') + EP_POLICY_VERSION.trim().let { ep ->
            if (ep.isNotEmpty() && ep[0] == '/') ep else "/$ep"
        }
        var conn: HttpURLConnection? = null
        // Exceptions from opening, connecting or reading are logged and returned as a failure; the
        // connection is disconnected in every case, after the body has been read.
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 25_000
            conn.readTimeout = 30_000
            val apiKey = API_KEY.trim()
            if (apiKey.isNotBlank()) {
                conn.setRequestProperty("X-Api-Key", apiKey)
            }
            conn.connect()
            readResponse(conn)
        } catch (e: Exception) {
            Log.w("PolicyHttp", "GET $url failed", e)
            Result.failure(e)
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Missing version fields default to "0", which compares below 1.15 and so never blocks; blank
     * url and message become null; malformed JSON gives null, which the caller treats as no fresh
     * data.
     */
    private fun parseVersionInfo(body: String): VersionInfo? =
        try {
            val json = JSONObject(body)
            VersionInfo(
                latestVersion = json.optString("latestVersion", "0"),
                minimumSupportedVersion = json.optString("minimumSupportedVersion", "0"),
                forceUpdate = json.optBoolean("forceUpdate", false),
                updateUrl = json.optString("updateUrl").takeIf { it.isNotBlank() },
                message = json.optString("message").takeIf { it.isNotBlank() }
            )
        } catch (_: Exception) {
            null
        }

    /**
     * Online license check. Any failure along the way (no validated network, transport error,
     * non-2xx status, unparseable body) is decided by evaluateLicense from stored state instead.
     */
    fun verifyLicenseOnline(context: Context, storage: PolicyStorage, nowMs: Long): LicenseResult {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val network = cm?.activeNetwork
        val caps = network?.let { cm.getNetworkCapabilities(it) }
        if (caps == null ||
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        ) {
            return evaluateLicense(context, storage, nowMs)
        }
        val mgr = LicenseManager.getInstance(context.applicationContext)
        // The user id sent is the stored activation id when present and non-blank, otherwise the
        // license manager's display device id.
        val userId = app.security.EncryptedPrefs.open(
            context.applicationContext.applicationContext,
            SECURE_PREFS_NAME
        ).getString("active_activation_id", null)
            ?.takeIf { it.isNotBlank() }
            ?: mgr.displayDeviceId()
        val deviceFp = mgr.deviceFingerprint()

        val prefs = storage.prefs
        // A cached token is sent back to the server; with none, licenseToken is sent as JSON null
        // rather than omitted.
        val cachedToken = prefs.getString(KEY_LICENSE_TOKEN, null)
            ?.takeIf { it.isNotBlank() }

        val body = JSONObject()
            .put("userId", userId)
            .put("deviceId", deviceFp)
            .put("appVersion", CURRENT_VERSION)
            .put("buildNumber", CURRENT_BUILD_NUMBER)
            .put("platform", "android")
            .put("licenseToken", cachedToken ?: JSONObject.NULL)

        val url = BASE_URL.trim().trimEnd('/') + EP_POLICY_VERIFY.trim().let { ep ->
            if (ep.isNotEmpty() && ep[0] == '/') ep else "/$ep"
        }
        val payload = body.toString()
        var conn: HttpURLConnection? = null
        val response: Result<String> = try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 25_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val apiKey = API_KEY.trim()
            if (apiKey.isNotBlank()) {
                conn.setRequestProperty("X-Api-Key", apiKey)
            }
            conn.connect()
            // The body is written after connect and before readResponse, whose request for the
            // response code completes the exchange.
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(payload) }
            readResponse(conn)
        } catch (e: Exception) {
            Log.w("PolicyHttp", "POST $url failed", e)
            Result.failure(e)
        } finally {
            conn?.disconnect()
        }

        if (response.isFailure) {
            return evaluateLicense(context, storage, nowMs)
        }

        val respJson = response.getOrNull() ?: return evaluateLicense(context, storage, nowMs)

        // optBoolean defaults every flag to false when absent, so a response without authorized
        // and subscriptionActive both true is treated as a verification failure in applyResponse.
        val policyResponse = try {
            val json = JSONObject(respJson)
            PolicyResponse(
                authorized = json.optBoolean("authorized", false),
                subscriptionActive = json.optBoolean("subscriptionActive", false),
                blocked = json.optBoolean("blocked", false),
                updateRequired = json.optBoolean("updateRequired", false),
                updateUrl = json.optString("updateUrl").takeIf { it.isNotBlank() },
                maxOfflineHours = json.optLong("maxOfflineHours", DEFAULT_MAX_OFFLINE_HOURS),
                message = json.optString("message").takeIf { it.isNotBlank() },
                licenseToken = json.optString("licenseToken").takeIf { it.isNotBlank() }
            )
        } catch (_: Exception) {
            return evaluateLicense(context, storage, nowMs)
        }

        return applyResponse(context, storage, nowMs, policyResponse)
    }

    /**
     * Applies a parsed verify response in priority order: update required, then blocked or
     * unlicensed, then success. Only the success path updates the token, offline limit and last
     * verification time.
     */
    private fun applyResponse(
        context: Context,
        storage: PolicyStorage,
        nowMs: Long,
        resp: PolicyResponse
    ): LicenseResult {
        if (resp.updateRequired) {
            return PolicyDecision(
                BlockingReason.SoftForceUpdate,
                PolicyMessage(
                    resp.message ?: context.getString(R.string.policy_force_update),
                    resp.updateUrl ?: storage.getCacheUpdateUrl()
                )
            ).also { AutomationState.instance.refresh(context) }
        }

        // Removing the last verification time makes a later evaluateLicense take the first-run
        // branch until a successful verify writes it again; the seal key is removed too, and no
        // new seal is written here.
        if (resp.blocked || !resp.authorized || !resp.subscriptionActive) {
            storage.prefs.edit()
                .remove(KEY_LAST_VERIFY_UTC)
                .remove(KEY_LICENSE_TOKEN)
                .remove(KEY_POLICY_SEAL)
                .apply()
            return PolicyDecision(
                BlockingReason.VerificationFailed,
                PolicyMessage(
                    resp.message ?: context.getString(R.string.policy_license_invalid),
                    storage.getCacheUpdateUrl()
                )
            )
        }

        val prefs = storage.prefs

        // The token is replaced only when the server sends one; otherwise the stored token stays,
        // and its exp still bounds offline use.
        resp.licenseToken?.let { token ->
            if (token.isNotBlank()) {
                prefs.edit().putString(KEY_LICENSE_TOKEN, token).apply()
                storage.savePolicySeal()
            }
        }

        // For example, 0 from the server becomes 1 hour, and 10000 becomes 8760.
        val offlineHours = resp.maxOfflineHours
            .coerceIn(MIN_OFFLINE_HOURS_CLAMP, MAX_OFFLINE_HOURS_CLAMP)

        prefs.edit().putLong(KEY_MAX_OFFLINE_H, offlineHours).apply()
        storage.savePolicySeal()

        // If the given time is earlier than the stored last verification, the stored time is kept
        // and the result is still allowed; otherwise the time is stamped, which restarts the
        // offline window.
        val lastUtc = prefs.getLong(KEY_LAST_VERIFY_UTC, 0L)
        if (nowMs < lastUtc && lastUtc > 0L) {
            android.util.Log.w("PolicySecureStorage", "Reject stale clock for policy verify timeline")
            return AllowedResult
        }
        prefs.edit().putLong(KEY_LAST_VERIFY_UTC, nowMs).apply()
        storage.savePolicySeal()

        return AllowedResult
    }

    private fun firstRunResult(context: Context, updateUrl: String?): PolicyDecision =
        PolicyDecision(
            BlockingReason.InternetRequiredFirstRun,
            PolicyMessage(
                context.getString(R.string.policy_internet_required_first_run),
                updateUrl?.takeIf { it.isNotBlank() }
            )
        )

    /** Offline rules; updateUrl always from storage. */
    private fun evaluateLicense(context: Context, storage: PolicyStorage, nowMs: Long): LicenseResult {
        // The license manager's own check runs first and blocks regardless of timing; only a
        // license it accepts is then held to the offline window.
        val mgr = LicenseManager.getInstance(context.applicationContext)
        val licStatus = mgr.validateForAutomationGate(nowMs)
        if (!licStatus.allowsAutomationFeatures) {
            return PolicyDecision(
                BlockingReason.VerificationFailed,
                PolicyMessage(
                    context.getString(R.string.policy_license_invalid),
                    storage.getCacheUpdateUrl()
                )
            )
        }

        val prefs = storage.prefs
        val lastUtc = prefs.getLong(KEY_LAST_VERIFY_UTC, 0L)
        // No recorded verification, either because none has happened online or because a failed
        // verify cleared it, refuses use with the first-run message.
        if (lastUtc == 0L) return firstRunResult(context, storage.getCacheUpdateUrl())

        val rawOfflineHours = prefs.getLong(KEY_MAX_OFFLINE_H, DEFAULT_MAX_OFFLINE_HOURS)
        val maxOfflineHours = rawOfflineHours.coerceIn(MIN_OFFLINE_HOURS_CLAMP, MAX_OFFLINE_HOURS_CLAMP)
        // Offline deadline in ms; for example, a last verify at 1,000,000,000,000 with 24 hours
        // allowed gives 1,000,086,400,000.
        val hoursLimit = lastUtc + (maxOfflineHours * 60L * 60L * 1000L)
        // The token is read as a JWT: the middle of three dot-separated parts is base64url-decoded
        // and its exp claim, in seconds, is taken. Any other shape, a bad encoding or a missing or
        // non-positive exp yields null, and only the hours limit applies.
        val jwtExpirySec = prefs.getString(KEY_LICENSE_TOKEN, null)
            ?.takeIf { it.isNotBlank() }
            ?.let { token ->
                val parts = token.split(".")
                if (parts.size != 3) return@let null
                return@let try {
                    val raw = Base64.decode(padBase64(parts[1]), Base64.URL_SAFE)
                    val payload = JSONObject(String(raw, Charsets.UTF_8))
                    if (!payload.has("exp")) null else payload.optLong("exp", 0L).takeIf { it > 0L }
                } catch (_: Exception) {
                    null
                }
            }

        // The earlier of the two deadlines wins. For example, exp 1,000,050,000 seconds becomes
        // 1,000,050,000,000 ms, earlier than the hours limit above, so it decides.
        val effectiveLimit =
            if (jwtExpirySec != null && jwtExpirySec > 0L) minOf(hoursLimit, jwtExpirySec * 1000L) else hoursLimit

        // Blocked only once the deadline plus the 30-second grace has passed; exactly at that
        // point, use is still allowed.
        if (nowMs > effectiveLimit + POLICY_GRACE_MS) {
            return PolicyDecision(
                BlockingReason.OfflinePeriodExpired,
                PolicyMessage(
                    context.getString(R.string.policy_connect_internet_once),
                    storage.getCacheUpdateUrl()
                )
            )
        }
        return AllowedResult
    }

    /** Restores the '=' padding that base64url token parts omit. */
    private fun padBase64(s: String): String = s + "=".repeat((4 - s.length % 4) % 4)

    /**
     * Returns the body only for 2xx codes. For other codes, the error body, if any, is read and
     * discarded, and the failure carries the status, for example "HTTP 403".
     */
    private fun readResponse(conn: HttpURLConnection): Result<String> {
        val code = conn.responseCode
        // The elvis applies only to errorStream, which can be null for an error response without a
        // body; that case fails before any read.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            ?: return Result.failure(Exception("HTTP $code"))
        val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        return if (code !in 200..299) Result.failure(Exception("HTTP $code")) else Result.success(text)
    }
}
