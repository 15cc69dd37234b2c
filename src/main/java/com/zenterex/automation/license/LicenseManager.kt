/*
 * Decides whether automation features may run on this device by combining a cached paid license, a
 * local two-day trial and answers from a license server. evaluateLicense does the core work. It
 * checks, in order, an admin block flag, device and clock checks, a sealed paid license, and then,
 * off the main thread only, server restore and trial gating, ending in a LicenseStatus. validate,
 * validateForLaunch, validateForAutomationGate, syncWithServerOnResume and applyRemoteTrialGate
 * wrap it with different network assumptions. activateWithKey verifies a signed key locally,
 * redeems it on the server, stores the license and re-runs validate. All state lives in shared
 * preferences behind PolicyStorage, shared by every method through the single instance from
 * getInstance.
 */
package com.zenterex.automation.license

import app.license.ActivateLicenseCallback
import app.license.ActivationError
import app.license.ActivationPayload
import app.license.ActiveTrial
import app.license.ClockStatus
import app.license.HttpResponseReader
import app.license.HashUtil
import app.license.DeviceRegisterTask
import app.license.LicenseServerClient
import app.license.PolicyStorage
import app.license.RedeemError
import app.license.RedeemResult
import app.license.RestoreOutcome
import app.license.RestoreResult
import app.license.SystemTimeSource
import app.license.TrialConsumed
import app.license.TrialExpired
import app.license.TrialManager
import app.license.TrialNotStarted
import app.license.TrialState
import app.license.TrialTampered
import app.license.VerifyResult
import binding.MainBinding
import clock.ClockGuard
import com.zenterex.automation.license.model.LicenseStatus
import device.DeviceIdProvider
import trial.TrialStore
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Debug
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Every server path is switched on or off by this value: a blank or whitespace-only base makes
 * isServerConfigured false, and all methods then fall back to local evaluation only.
 */
internal const val LICENSE_API_BASE = "https://license-server.example/api"
/**
 * Sent as an X-Api-Key header on the activation requests, and only when it is non-blank after
 * trimming.
 */
internal const val LICENSE_API_KEY = "YOUR_API_KEY"

/**
 * Only checks that the base is non-empty after trimming, so "  " counts as not configured; it does
 * not check whether the server can be reached.
 */
private fun isServerConfigured(): Boolean = LICENSE_API_BASE.trim().isNotEmpty()

/** True when the active network has Wi-Fi, cellular or ethernet transport. */
private fun isNetworkAvailable(context: Context): Boolean {
    // Returns false when the service is missing, there is no active network or it has no
    // capabilities. Only the transport type is checked, not whether the network has working
    // internet, so a connected Wi-Fi without internet still counts as available.
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    val net = connectivity.activeNetwork ?: return false
    val caps = connectivity.getNetworkCapabilities(net) ?: return false
    return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
}

/** Compares without stopping at the first differing character. */
private fun constantTimeEquals(a: String, b: String): Boolean {
    // Strings of different length return false at once. For equal lengths every position is XORed
    // into diff, so the loop runs the full length however early they differ. Example: "ab" vs "ac"
    // gives diff = 'b' xor 'c' = 1, so the result is false.
    if (a.length != b.length) return false
    var diff = 0
    for (i in a.indices) {
        diff = diff or (a[i].code xor b[i].code)
    }
    return diff == 0
}

/**
 * Local trial and signed activation keys, reconciled with the license server.
 */
class LicenseManager private constructor(context: Context) {

    /**
     * The application context is kept rather than the caller's, because the instance lives for the
     * whole process through the companion singleton.
     */
    private val appContext = context.applicationContext
    /**
     * Main policy store, read and written under keys such as license_expires, has_license,
     * paid_license_seal, last_seen_utc, install_at, trial_ends, device_fp and
     * admin_device_blocked. It is exposed as a field so Java code can reach it directly.
     */
    @JvmField val prefs = PolicyStorage(appContext, 0)
    private val deviceIds = run { DeviceIdProvider(appContext, false) }
    /**
     * Only its context is used, to build the provider for the fallback-id comparison in
     * evaluateLicense.
     */
    private val fallbackDeviceIds = run { DeviceIdProvider(appContext, false) }
    private val clockGuard = ClockGuard(prefs)
    /**
     * Holds the trial record and syncs it with the server. evaluateLicense casts its recordStore
     * and storage to MainBinding and PolicyStorage, so those must be the concrete types passed in
     * here.
     */
    private val trialStore = TrialStore(appContext, prefs, MainBinding(appContext, 26), SystemTimeSource())
    /**
     * Second policy store (mode 1) holding used activation ids and their integrity value. The same
     * instance is handed to activationFlow, so both see one used-id list.
     */
    private val activationStore = PolicyStorage(appContext, 1)
    /**
     * Only its context is used, for the network check inside the forced restore loop.
     */
    private val restoreHelper = MainBinding(appContext, 25)
    val activationFlow = TrialManager(appContext, activationStore)

    /**
     * The full device id; seals, server lookups and activation keys are all bound to this exact
     * string.
     */
    fun deviceFingerprint(): String = deviceIds.deviceId()

    fun displayDeviceId(): String {
        val id = deviceIds.deviceId()
        // Shows the first 16 characters upper-cased; an id shorter than 16 is shown whole.
        return id.take(16).uppercase()
    }

    fun licenseExpiresAtMillis(): Long = prefs.licenseExpires

    /**
     * Reads the raw key with a default of 0, so a device that never started a trial reports 0.
     */
    fun trialEndsAtMillis(): Long = prefs.prefs.getLong("trial_ends", 0)

    fun debugResetActivationTesting(): Boolean {
        return false
    }

    fun debugForceExpired(): Boolean {
        return false
    }

    fun debugRestoreTrial(): Boolean {
        return false
    }

    /**
     * Fire-and-forget with the current time; it does nothing when the server is unconfigured or
     * the device is offline.
     */
    fun syncProfileToServer() {
        pushProfileAsync(deviceIds.deviceId(), System.currentTimeMillis())
    }

    /**
     * Reverify server, pull synced trial/license, push local bits up.
     * Call when app returns to the foreground.
     */
    fun syncWithServerOnResume(nowUtcMillis: Long = System.currentTimeMillis()): LicenseStatus {
        if (!isServerConfigured()) {
            return validate(nowUtcMillis)
        }
        // Offline, the cached remote_trial_consumed flag still applies on top of local evaluation,
        // via applyRemoteTrialGate.
        if (!isNetworkAvailable(appContext)) {
            Log.w("LicenseManager", "syncWithServerOnResume: offline — local license only")
            return applyRemoteTrialGate(nowUtcMillis)
        }
        val fingerprint = deviceIds.deviceId()
        // The profile push runs on its own thread and is not awaited, so it may finish before or
        // after the reconcile below.
        pushProfileAsync(fingerprint, nowUtcMillis)
        // A non-null result means the server decided (revoked or licensed); otherwise a full local
        // validate runs.
        reconcileWithServer(fingerprint, nowUtcMillis)?.let { return it }
        return validate(nowUtcMillis)
    }

    fun applyRemoteTrialGate(nowUtcMillis: Long): LicenseStatus {
        // Local evaluation comes first, and the gate below can only turn an allowing status into
        // TrialAlreadyUsed, never grant access.
        val local = validate(nowUtcMillis)
        if (!isServerConfigured()) return local
        if (!local.allowsAutomationFeatures) return local
        // A device that the server once marked as having used its trial is refused while
        // unlicensed, even when local trial data would allow it.
        if (prefs.prefs.getBoolean("remote_trial_consumed", false) && !prefs.isLicensed) {
            return LicenseStatus.TrialAlreadyUsed
        }
        return local
    }

    fun pushProfileAsync(fingerprint: String, nowUtcMillis: Long) {
        // Each call starts a new thread, and nothing de-duplicates overlapping pushes.
        if (!isServerConfigured()) return
        if (!isNetworkAvailable(appContext)) return
        val app = DeviceRegisterTask(nowUtcMillis, this, fingerprint)
        val t = Thread(app)
        t.start()
    }

    /**
     * Pulls license state from the server and updates the local cache.
     * Returns a gate status when the server decides, or null if local eval is enough.
     */
    fun reconcileWithServer(fingerprint: String, nowUtcMillis: Long): LicenseStatus? {
        if (!isServerConfigured()) return null
        if (!isNetworkAvailable(appContext)) return null

        // evaluateLicense only calls this from off the main thread, but syncWithServerOnResume
        // calls it on whatever thread it runs on.
        val server = LicenseServerClient.fetchStatus(fingerprint)
        // A null reply counts as unreachable. A cached, unexpired license is still honoured.
        // Example: expiry = now + 3.5 days gives Licensed(expiry, 3). Otherwise null lets the
        // caller decide locally.
        if (server == null) {
            Log.w("LicenseManager", "reconcile: server unreachable — keeping cached license if valid")
            return if (prefs.isLicensed &&
                nowUtcMillis < prefs.licenseExpires
            ) {
                LicenseStatus.Licensed(
                    prefs.licenseExpires,
                    daysBetween(nowUtcMillis, prefs.licenseExpires)
                )
            } else {
                null
            }
        }

        // The sync time is stored only when the server actually answered.
        prefs.prefs.edit().putLong("last_server_license_sync", nowUtcMillis).apply()

        // A block clears the license and sets a persistent flag. evaluateLicense checks that flag
        // before anything else, so the device stays revoked even offline.
        if (server.blocked) {
            prefs.setAdminDeviceBlocked(true)
            prefs.clearLicense()
            Log.w("LicenseManager", "reconcile: admin_stop blocked=true")
            return LicenseStatus.DeviceRevoked
        }
        // Any non-blocked answer lifts an earlier block; this is the only place in the class that
        // sets the flag back to false.
        prefs.setAdminDeviceBlocked(false)

        // A server license only counts while its expiry is still in the future.
        if (server.licensed &&
            server.licenseExpiresAtMillis > nowUtcMillis
        ) {
            val serverActivationId = server.activationId
            // A null activation id is stored as "". evaluateLicense reads the id back with
            // orEmpty, so the seal it recomputes matches the one saved here.
            saveLicense(
                fingerprint,
                server.licenseExpiresAtMillis,
                serverActivationId ?: "",
                nowUtcMillis
            )
            val actId = serverActivationId
            // Blank ids are not added to the used-activation list.
            if (!actId.isNullOrBlank()) {
                activationStore.recordActivation(actId, fingerprint)
            }
            trialStore.pushToServer(fingerprint)
            return LicenseStatus.Licensed(
                server.licenseExpiresAtMillis,
                daysBetween(nowUtcMillis, server.licenseExpiresAtMillis)
            )
        }

        // The server says unlicensed, but an unexpired local license still wins. An expired one is
        // cleared and null is returned, so the caller falls through to trial evaluation.
        if (prefs.isLicensed) {
            val expiry = prefs.licenseExpires
            if (nowUtcMillis < expiry) {
                return LicenseStatus.Licensed(
                    expiry,
                    daysBetween(nowUtcMillis, expiry)
                )
            }
            prefs.clearLicense()
        }
        return null
    }

    /**
     * Re-reads this device's paid license from the server and caches it locally.
     */
    fun tryRestorePaidLicenseFromServer(
        deviceFingerprint: String = deviceIds.deviceId(),
        nowUtcMillis: Long = System.currentTimeMillis(),
        forceCheck: Boolean = true
    ): RestoreResult {
        if (!isServerConfigured()) return RestoreResult.NotConfigured
        if (!isNetworkAvailable(appContext)) return RestoreResult.NoNetwork
        // An unexpired local license returns Restored without contacting the server, whatever
        // forceCheck says.
        if (prefs.isLicensed && nowUtcMillis < prefs.licenseExpires) return RestoreResult.Restored

        // The labelled run collects one RestoreOutcome; return@restore exits only this block, so
        // the cache updates below still run.
        val outcome: RestoreOutcome = run restore@{
            if (forceCheck) {
                if (!isServerConfigured()) {
                    return@restore RestoreOutcome(RestoreResult.NotConfigured, 0L, null)
                }
                // The cast assumes the helper's context field holds a Context; the network is
                // checked again here because the loop below may run long.
                val helperContext = (restoreHelper.context as Context).applicationContext
                if (!isNetworkAvailable(helperContext)) {
                    return@restore RestoreOutcome(RestoreResult.NoNetwork, 0L, null)
                }
                // Up to 4 attempts with a growing pause between them.
                for (attempt in 0 until 4) {
                    // Only a null reply triggers a retry. Any real answer (blocked, licensed or
                    // not licensed) returns at once.
                    val server = LicenseServerClient.fetchStatus(deviceFingerprint)
                    if (server != null) {
                        if (server.blocked) {
                            return@restore RestoreOutcome(RestoreResult.DeviceBlocked, 0L, null)
                        }
                        if (server.licensed && server.licenseExpiresAtMillis > nowUtcMillis) {
                            return@restore RestoreOutcome(
                                RestoreResult.Restored,
                                server.licenseExpiresAtMillis,
                                server.activationId
                            )
                        }
                        return@restore RestoreOutcome(RestoreResult.NotLicensedOnServer, 0L, null)
                    }
                    // Pauses are 2.5 s, 5 s and 7.5 s after attempts 0, 1 and 2, with none after
                    // the last. That is up to 15 s of sleep on the calling thread, plus the time
                    // of four requests.
                    if (attempt < 3) {
                        Thread.sleep((attempt + 1) * 2500L)
                    }
                }
                Log.w("ServerLicenseRestore", "License restore failed after 4 attempts")
                RestoreOutcome(RestoreResult.ServerUnreachable, 0L, null)
            } else {
                val server = LicenseServerClient.fetchStatus(deviceFingerprint)
                if (server == null) {
                    RestoreOutcome(RestoreResult.ServerUnreachable, 0L, null)
                } else if (server.blocked) {
                    RestoreOutcome(RestoreResult.DeviceBlocked, 0L, null)
                } else if (server.licensed && server.licenseExpiresAtMillis > nowUtcMillis) {
                    RestoreOutcome(RestoreResult.Restored, server.licenseExpiresAtMillis, server.activationId)
                } else {
                    RestoreOutcome(RestoreResult.NotLicensedOnServer, 0L, null)
                }
            }
        }
        // Only Blocked and Restored change the cache; NoNetwork, NotConfigured, ServerUnreachable
        // and NotLicensedOnServer leave stored state as it was.
        when (outcome.result) {
            RestoreResult.DeviceBlocked -> {
                prefs.setAdminDeviceBlocked(true)
                prefs.clearLicense()
            }
            RestoreResult.Restored -> {
                // Prefers the server's activation id, then the id stored earlier, then "". The
                // chosen id is sealed by saveLicense, so the next evaluateLicense seal check
                // passes.
                val aid = outcome.activationId.orEmpty().ifBlank {
                    prefs.prefs.getString("active_activation_id", null) ?: ""
                }
                saveLicense(deviceFingerprint, outcome.licenseExpiresAtMillis, aid, nowUtcMillis)
                if (aid.isNotBlank()) {
                    activationStore.recordActivation(aid, deviceFingerprint)
                }
            }
            else -> { }
        }
        return outcome.result
    }

    /**
     * The gates run in a fixed order, and the first one that decides wins. forLaunch only widens
     * which server restore and trial sync steps may run.
     */
    fun evaluateLicense(nowUtcMillis: Long, forLaunch: Boolean): LicenseStatus {
        // Every blocking server step below is guarded by this flag, so a main-thread call
        // evaluates from cached state only.
        val offMainThread = Looper.myLooper() != Looper.getMainLooper()
        val fingerprint = deviceIds.deviceId()
        // This is checked before the clock and license checks, so a revoked device cannot get past
        // it by any local state until reconcileWithServer sees a non-blocked answer.
        if (prefs.prefs.getBoolean("admin_device_blocked", false)) {
            Log.w("LicenseManager", "validate: cached admin_device_blocked=true")
            return LicenseStatus.DeviceRevoked
        }

        // Heuristic: a build tagged test-keys, or an su binary or Superuser app at one of these
        // paths.
        val rooted = run {
            val tags = Build.TAGS
            val testKeys = tags != null && tags.contains("test-keys")
            val paths = listOf(
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su"
            )
            testKeys || paths.any { File(it).exists() }
        }
        // True when a debugger is attached or the app is waiting for one.
        val debugged = Debug.isDebuggerConnected() || Debug.waitingForDebugger()
        // Substring checks on lower-cased build properties; any single match marks the device as
        // an emulator.
        val emulator = run {
            val fp = Build.FINGERPRINT.lowercase()
            val model = Build.MODEL.lowercase()
            val brand = Build.BRAND.lowercase()
            val device = Build.DEVICE.lowercase()
            val product = Build.PRODUCT.lowercase()
            fp.contains("generic") ||
            fp.contains("unknown") ||
            model.contains("google_sdk") ||
            model.contains("emulator") ||
            model.contains("android sdk built for") ||
            brand.startsWith("generic") ||
            device.startsWith("generic") ||
                product.contains("sdk_gphone") ||
                product.contains("sdk") ||
                product.contains("simulator")
        }
        // A blank expected fallback id disables the device checks below.
        val expectedFallbackId = ""
        val fallbackMatches = expectedFallbackId.isBlank() ||
            DeviceIdProvider(fallbackDeviceIds.context, false).fallbackId()
                .equals(expectedFallbackId, ignoreCase = true)
        val passesDeviceChecks = !rooted && !debugged && !emulator && fallbackMatches
        if (!passesDeviceChecks && !expectedFallbackId.isBlank()) {
            return LicenseStatus.SecurityBlocked
        }

        // A non-positive time is invalid. Rollback means the clock is more than 5 minutes behind
        // the last seen time. Example: last seen 10:00, now 9:54 gives a 6 minute difference, so
        // RollbackDetected and TimeTampered. Now 9:57 passes but is not stored, so the high-water
        // mark stays at 10:00.
        val clockGate = if (nowUtcMillis <= 0L) {
            ClockStatus.InvalidSystemTime
        } else {
            val lastSeen = prefs.prefs.getLong("last_seen_utc", 0)
            val skewLimitMs = 5L * 60 * 1000
            if (lastSeen > 0 && (nowUtcMillis - lastSeen) < -skewLimitMs) {
                ClockStatus.RollbackDetected
            } else {
                // last_seen_utc only moves forward, so small backward drift inside the 5-minute
                // window cannot lower the baseline.
                if (nowUtcMillis >= lastSeen) {
                    prefs.prefs.edit().putLong("last_seen_utc", nowUtcMillis).apply()
                }
                ClockStatus.Ok
            }
        }
        if (clockGate != ClockStatus.Ok) {
            return LicenseStatus.TimeTampered
        }

        val policyPrefs = prefs.prefs
        val storedFingerprint = policyPrefs.getString("device_fp", null)
        // A changed device id invalidates the cached license; the new id is then stored, so this
        // fires only once per change.
        if (storedFingerprint != null && storedFingerprint != fingerprint) {
            prefs.clearLicense()
        }
        policyPrefs.edit().putString("device_fp", fingerprint).apply()

        if (prefs.isLicensed) {
            val expiry = prefs.licenseExpires
            val activationId = policyPrefs.getString("active_activation_id", null).orEmpty()

            // A license with no seal yet is sealed now from the current expiry, fingerprint and
            // activation id, so the comparison below passes for it.
            if (policyPrefs.getString("paid_license_seal", null) == null) {
                val seal = HashUtil.hmacSeal(expiry, fingerprint, activationId)
                policyPrefs.edit().putString("paid_license_seal", seal).apply()
            }
            val storedSeal = policyPrefs.getString("paid_license_seal", null)
            if (storedSeal.isNullOrBlank()) {
                prefs.clearLicense()
                return LicenseStatus.InvalidActivation
            }
            // The seal binds expiry, fingerprint and activation id. Changing any of them in prefs
            // after sealing makes this comparison fail and clears the license.
            val expectedSeal = HashUtil.hmacSeal(expiry, fingerprint, activationId)
            if (!constantTimeEquals(storedSeal, expectedSeal)) {
                prefs.clearLicense()
                return LicenseStatus.InvalidActivation
            }

            // Expiry is inclusive: now == expiry already counts as expired.
            if (nowUtcMillis >= expiry) {
                prefs.clearLicense()
                return LicenseStatus.LicenseExpired
            }

            // Off the main thread the server may revoke or confirm the license; a null result
            // falls through to the local answer.
            if (offMainThread) {
                reconcileWithServer(fingerprint, nowUtcMillis)?.let { return it }
            }
            // Checked again because reconcileWithServer may have cleared the license. If it did,
            // evaluation continues into the trial logic below.
            if (prefs.isLicensed) {
                trialStore.pushToServer(fingerprint)
                return LicenseStatus.Licensed(
                    expiry,
                    daysBetween(nowUtcMillis, expiry)
                )
            }
        }

        // Server and network state are captured once and reused for all the branches below.
        val serverConfigured = isServerConfigured()
        val serverOnline = isNetworkAvailable(appContext)
        val unlicensed = !prefs.isLicensed
        val noInstallRecord = prefs.installAt == null
        // A fresh install (no install_at record) that is unlicensed and offline with a server
        // configured must go online before anything else, even on the main thread.
        val mustRestoreFromServer =
            serverConfigured &&
                unlicensed &&
                noInstallRecord &&
                !serverOnline
        if (mustRestoreFromServer) {
            return LicenseStatus.NetworkRequiredForRestore
        }
        // A paid license is restored from the server at launch or on a fresh install. This can
        // block for up to about 15 seconds in the retry loop.
        if (offMainThread &&
            serverConfigured &&
            unlicensed &&
            serverOnline &&
            (forLaunch || noInstallRecord)
        ) {
            val paidOutcome = tryRestorePaidLicenseFromServer(fingerprint, nowUtcMillis, true)
            if (paidOutcome == RestoreResult.DeviceBlocked) {
                prefs.setAdminDeviceBlocked(true)
                prefs.clearLicense()
                return LicenseStatus.DeviceRevoked
            }
            if (paidOutcome == RestoreResult.Restored) {
                val expiry = prefs.licenseExpires
                return LicenseStatus.Licensed(
                    expiry,
                    daysBetween(nowUtcMillis, expiry)
                )
            }
        }
        // On a fresh install the server must confirm the trial status before a new trial starts;
        // offline or unknown status returns NetworkRequiredForRestore rather than starting a
        // trial.
        if (noInstallRecord && serverConfigured && offMainThread) {
            val blockNewTrial = when {
                !serverOnline ->
                    LicenseStatus.NetworkRequiredForRestore
                !trialStore.fetchServerTrialStatus(fingerprint) -> {
                    Log.w("LicenseManager", "gateTrialForBlankSlate: server trial status unknown — blocking new trial")
                    LicenseStatus.NetworkRequiredForRestore
                }
                trialStore.isRemoteTrialUsed(fingerprint) -> LicenseStatus.TrialAlreadyUsed
                else -> null
            }
            if (blockNewTrial != null) {
                return blockNewTrial
            }
        }
        // For an existing install at launch, the remote trial status is refreshed before the trial
        // state is worked out.
        val serverSyncTrial =
            offMainThread &&
                serverConfigured &&
                serverOnline &&
                unlicensed &&
                forLaunch &&
                !noInstallRecord

        // A missing record file counts as untampered. A file that is present but unreadable or
        // invalid counts as tampered.
        val recordStore = trialStore.recordStore as MainBinding
        val recordTampered = if (!(recordStore.file as File).exists()) {
            false
        } else {
            val record = recordStore.readRecord()
            record == null || !MainBinding.isValid(record)
        }
        val trialStorage = trialStore.storage as PolicyStorage
        val trialState: TrialState = run trial@{
            if (recordTampered) return@trial TrialTampered
            // Only a stored integrity value that disagrees counts as tampering; an absent value
            // passes.
            val storedIntegrity = trialStorage.prefs.getString("integrity", null)
            if (storedIntegrity != null &&
                !constantTimeEquals(storedIntegrity, trialStore.expectedIntegrity(fingerprint))
            ) {
                return@trial TrialTampered
            }
            if (serverSyncTrial && isServerConfigured()) {
                trialStore.fetchServerTrialStatus(fingerprint)
            }
            // When the server says the trial is used, a still-running, unconsumed local trial
            // keeps going. A device with no install record or an ended trial gets TrialConsumed
            // instead.
            val remoteTrialUsed = trialStore.isRemoteTrialUsed(fingerprint)
            val trialPrefs = trialStorage.prefs
            if (remoteTrialUsed) {
                val trialEnd = trialPrefs.getLong("trial_ends", 0L)
                if (trialStorage.installAt != null &&
                    trialEnd > nowUtcMillis &&
                    !trialPrefs.getBoolean("trial_consumed", false)
                ) {
                    ActiveTrial(trialEnd)
                } else {
                    TrialConsumed
                }
            } else if (trialStorage.installAt == null) {
                TrialNotStarted
            } else {
                val trialEnd = trialPrefs.getLong("trial_ends", 0L)
                if (trialEnd > nowUtcMillis) {
                    ActiveTrial(trialEnd)
                } else {
                    // The end of the trial is reported to the server record before TrialExpired is
                    // returned.
                    trialStore.markServerSeen(fingerprint, nowUtcMillis)
                    TrialExpired
                }
            }
        }
        when (trialState) {
            // A tampered trial record is reported with the same status as a clock rollback.
            TrialTampered -> return LicenseStatus.TimeTampered
            TrialConsumed -> return LicenseStatus.TrialAlreadyUsed
            TrialExpired -> return LicenseStatus.TrialExpired
            TrialNotStarted -> {
                // Checked again because the server flag may have been set by the fetches above.
                if (serverConfigured && trialStore.isRemoteTrialUsed(fingerprint)) {
                    return LicenseStatus.TrialAlreadyUsed
                }
                // Starts a two-day trial. Example: now = T gives trial_ends = T + 172,800,000 ms.
                // The clock baseline and device id are set at the same moment, and the trial is
                // then pushed to the server.
                if (prefs.installAt == null) {
                    if (prefs.installAt == null) {
                        policyPrefs.edit().putLong("install_at", nowUtcMillis).apply()
                    }
                    val end = nowUtcMillis + TimeUnit.DAYS.toMillis(2)
                    policyPrefs.edit().putLong("trial_ends", end).apply()
                    policyPrefs.edit().putLong("last_seen_utc", nowUtcMillis).apply()
                    policyPrefs.edit().putString("device_fp", fingerprint).apply()
                    trialStorage.prefs.edit().putBoolean("trial_consumed", false).apply()
                    trialStorage.prefs.edit().putLong("trial_consumed_at", 0L).apply()
                    trialStore.pushToServer(fingerprint)
                    trialStore.pushToServer(fingerprint)
                    pushProfileAsync(fingerprint, nowUtcMillis)
                }
                // Read back from prefs, so an existing install without a fresh trial reports
                // whatever end is stored. Days are floored: an end 47 hours away gives 1.
                val trialEnd = policyPrefs.getLong("trial_ends", 0)
                val left = daysBetween(nowUtcMillis, trialEnd)
                return LicenseStatus.TrialActive(trialEnd, left.coerceAtLeast(0))
            }
            else -> {
                // Only ActiveTrial reaches this branch, because every other TrialState is handled
                // above.
                val trialEnd = (trialState as ActiveTrial).trialEndsAtMillis
                val left = daysBetween(nowUtcMillis, trialEnd)
                return LicenseStatus.TrialActive(trialEnd, left.coerceAtLeast(0))
            }
        }
    }

    /**
     * forLaunch = false skips the launch-only paid restore and trial sync for existing installs;
     * fresh installs still get the server steps when off the main thread.
     */
    fun validate(nowUtcMillis: Long = System.currentTimeMillis()): LicenseStatus =
        evaluateLicense(nowUtcMillis, forLaunch = false)

    fun validateForLaunch(nowUtcMillis: Long = System.currentTimeMillis()): LicenseStatus =
        evaluateLicense(nowUtcMillis, forLaunch = true)

    fun validateForAutomationGate(nowUtcMillis: Long = System.currentTimeMillis()): LicenseStatus {
        val local = validate(nowUtcMillis)
        if (!isServerConfigured()) return local
        // With a network the local result is returned unchanged, because evaluateLicense already
        // consulted the server when off the main thread.
        if (isNetworkAvailable(appContext)) return local
        // Offline: fall back to the cached remote trial gate.
        return applyRemoteTrialGate(nowUtcMillis)
    }

    /**
     * Floors to whole days, and negative spans become 0. Example: 36 hours gives 1 and -5 hours
     * gives 0.
     */
    private fun daysBetween(from: Long, to: Long): Int {
        val ms = to - from
        return (ms / TimeUnit.DAYS.toMillis(1)).toInt().coerceAtLeast(0)
    }

    /**
     * Each key is written with its own apply. The seal covers the same three values
     * evaluateLicense recomputes, and setting last_seen_utc to now also resets the rollback
     * baseline.
     */
    fun saveLicense(fingerprint: String, expiresAtMillis: Long, activationId: String, now: Long) {
        prefs.prefs.edit()
            .putLong("license_expires", expiresAtMillis)
            .putBoolean("has_license", true)
            .apply()
        prefs.prefs.edit().putString("active_activation_id", activationId).apply()
        val seal = HashUtil.hmacSeal(expiresAtMillis, fingerprint, activationId)
        prefs.prefs.edit().putString("paid_license_seal", seal).apply()
        prefs.prefs.edit().putLong("last_seen_utc", now).apply()
        prefs.prefs.edit().putLong("last_server_license_sync", now).apply()
        trialStore.markServerSeen(fingerprint, now)
        trialStore.pushToServer(fingerprint)
    }

    fun activateWithKey(activationKey: String, clockUtcMillis: Long = System.currentTimeMillis()): LicenseStatus {
        if (isServerConfigured()) {
            // With a server configured, having no usable transport refuses activation before the
            // key is even parsed.
            val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return LicenseStatus.NetworkRequiredForRestore
            val net = connectivity.activeNetwork ?: return LicenseStatus.NetworkRequiredForRestore
            val caps = connectivity.getNetworkCapabilities(net)
            val online = caps != null && (
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            )
            if (!online) return LicenseStatus.NetworkRequiredForRestore
        }
        val fingerprint = deviceIds.deviceId()
        // The callback is invoked with the final expiry and activation id once a redemption
        // succeeds, and is handed to redeemLicense for keys already seen.
        val ctx = ActivateLicenseCallback(clockUtcMillis, this, fingerprint)
        val status: LicenseStatus = run activation@{
            val flow = activationFlow
            if (isServerConfigured() && !isNetworkAvailable(flow.context)) {
                return@activation LicenseStatus.NetworkRequiredForRestore
            }
            val storage = flow.originalPrefs
            val usedIds = storage.usedActivations
            var tampered = false
            // The used-id list must match its stored integrity value, and only a non-empty list is
            // checked. A missing or different value gives TimeTampered.
            if (usedIds.isNotEmpty()) {
                val storedIntegrity = storage.prefs.getString("integrity", null)
                tampered = storedIntegrity == null ||
                    !constantTimeEquals(storedIntegrity, PolicyStorage.computeIntegrity(fingerprint, usedIds))
            }
            if (tampered) {
                return@activation LicenseStatus.TimeTampered
            }

            // Signing key is kept XOR-masked.
            val signingKey = String(CharArray(65) { (HashUtil.keyData[it] xor 0x2a).toChar() })
            // The expected format is four dot-separated parts: the literal SS1, a version, a
            // base64url payload, and a base64url HMAC-SHA256 signature without padding.
            val parts = activationKey.trim().split(".")
            val verification: VerifyResult = run verify@{
                if (parts.size != 4 || parts[0] != "SS1") {
                    return@verify VerifyResult(false, null, ActivationError.INVALID_FORMAT)
                }
                // Both "v2" and "2" parse to 2; any other version, or non-numeric text, is
                // rejected as unsupported.
                val version = parts[1].removePrefix("v").toIntOrNull()
                if (version == null || version != 2) {
                    return@verify VerifyResult(false, null, ActivationError.UNSUPPORTED_VERSION)
                }
                val payloadText = try {
                    String(Base64.getUrlDecoder().decode(parts[2]), Charsets.UTF_8)
                } catch (e: Exception) {
                    return@verify VerifyResult(false, null, ActivationError.INVALID_FORMAT)
                }
                val encoder = Base64.getUrlEncoder().withoutPadding()
                val mac = Mac.getInstance("HmacSHA256")
                mac.init(SecretKeySpec(signingKey.toByteArray(Charsets.UTF_8), "HmacSHA256"))
                // The signature is computed over the decoded payload text and compared with the
                // fourth part as written. A padded signature therefore never matches, because the
                // encoder omits padding.
                val expectedSignature = encoder.encodeToString(mac.doFinal(payloadText.toByteArray(Charsets.UTF_8)))
                if (!HashUtil.constantTimeEquals(expectedSignature, parts[3])) {
                    return@verify VerifyResult(false, null, ActivationError.BAD_SIGNATURE)
                }
                // The payload must be exactly five pipe-separated fields with numeric third,
                // fourth and fifth fields; anything else becomes INVALID_FORMAT.
                val fields = payloadText.split("|")
                val payload = if (fields.size == 5) {
                    try {
                        ActivationPayload(
                            fields[0],
                            fields[1],
                            fields[2].toLong(),
                            fields[3].toLong(),
                            fields[4].toInt()
                        )
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }
                if (payload == null) {
                    return@verify VerifyResult(false, null, ActivationError.INVALID_FORMAT)
                }
                // The device match is exact and case-sensitive. After it, expiry is strict: a
                // clock equal to expiresAtMillis is still valid.
                if (constantTimeEquals(payload.deviceFingerprint, fingerprint)) {
                    if (clockUtcMillis > payload.expiresAtMillis) {
                        return@verify VerifyResult(false, payload, ActivationError.EXPIRED)
                    }
                    return@verify VerifyResult(true, payload, null)
                }
                VerifyResult(false, null, ActivationError.WRONG_DEVICE)
            }

            val payload = verification.payload
            if (!verification.valid || payload == null) {
                // Every failure other than an expired code, including BAD_SIGNATURE and
                // WRONG_DEVICE, ends as InvalidActivation.
                return@activation when (verification.reason) {
                    ActivationError.EXPIRED -> LicenseStatus.ActivationCodeExpired
                    ActivationError.ALREADY_USED -> LicenseStatus.ActivationAlreadyUsed
                    else -> LicenseStatus.InvalidActivation
                }
            }
            val activationId = payload.activationId
            // A key whose id is already in the local used list goes only through redeemLicense,
            // with no server calls; a null result means already used.
            if (storage.usedActivations.contains(activationId)) {
                return@activation flow.redeemLicense(fingerprint, clockUtcMillis, payload.activationId, ctx)
                    ?: LicenseStatus.ActivationAlreadyUsed
            }

            // Server-side status lookup; its result is not used further.
            val statusBase = LICENSE_API_BASE.trim().trim()
            if (statusBase.isNotEmpty()) {
                try {
                    val charset = StandardCharsets.UTF_8
                    val encodedId = URLEncoder.encode(activationId, charset.name())
                    val encodedDevice = URLEncoder.encode(fingerprint, charset.name())
                    val connection = URL("$statusBase/activation/status?activationId=$encodedId&device=$encodedDevice")
                        .openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = HttpResponseReader.CONNECT_TIMEOUT_MILLIS.toInt()
                    connection.readTimeout = HttpResponseReader.READ_TIMEOUT_MILLIS.toInt()
                    val apiKey = LICENSE_API_KEY.trim()
                    if (!apiKey.isBlank()) {
                        connection.setRequestProperty("X-Api-Key", apiKey)
                    }
                    val responseCode = connection.responseCode
                    val body = HttpResponseReader.readResponseBody(connection)
                    connection.disconnect()
                    if (responseCode == 200) {
                        JSONObject(body).optBoolean("used", false)
                    }
                } catch (e: Exception) {
                    Log.w("ActivationRedeemClient", "Activation status check failed", e)
                }
            }

            // Starts at the key's own expiry, and is replaced below by the server's
            // licenseExpiresAt when that is positive.
            var expiresAt = payload.expiresAtMillis
            val redeemBase = LICENSE_API_BASE.trim().trim()
            val redeem: RedeemResult = if (redeemBase.isEmpty()) {
                if (LICENSE_API_BASE.trim().isEmpty()) {
                    RedeemResult(true, payload.expiresAtMillis, null, 0)
                } else {
                    RedeemResult(false, 0L, RedeemError.NETWORK, 0)
                }
            } else {
                try {
                    val connection = URL("$redeemBase/activation/redeem").openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.connectTimeout = HttpResponseReader.CONNECT_TIMEOUT_MILLIS.toInt()
                    connection.readTimeout = HttpResponseReader.READ_TIMEOUT_MILLIS.toInt()
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    val apiKey = LICENSE_API_KEY.trim()
                    if (!apiKey.isBlank()) {
                        connection.setRequestProperty("X-Api-Key", apiKey)
                    }
                    // The server gets the trimmed key together with its parsed id, device, issue
                    // and expiry times.
                    val requestBody = JSONObject()
                        .put("device", fingerprint)
                        .put("activationId", activationId)
                        .put("activationKey", activationKey.trim())
                        .put("issuedAt", payload.issuedAtMillis)
                        .put("expiresAt", expiresAt)
                        .toString()
                    connection.outputStream.use { it.write(requestBody.toByteArray(StandardCharsets.UTF_8)) }
                    val responseCode = connection.responseCode
                    val responseBody = HttpResponseReader.readResponseBody(connection)
                    connection.disconnect()
                    when {
                        // If a 2xx body has no licenseExpiresAt, the key's expiry is used. A body
                        // that is not JSON makes the JSONObject constructor throw, which the catch
                        // below maps to NETWORK.
                        responseCode in 200..299 -> RedeemResult(
                            true,
                            JSONObject(responseBody).optLong("licenseExpiresAt", expiresAt),
                            null, 0
                        )
                        // 409 means already used and 410 means expired. 403 is split on the body's
                        // error field, and 400 means an invalid request.
                        responseCode == 409 -> RedeemResult(false, 0L, RedeemError.ALREADY_USED, 0)
                        responseCode == 410 -> RedeemResult(false, 0L, RedeemError.EXPIRED, 0)
                        responseCode == 403 -> {
                            val error = runCatching { JSONObject(responseBody).optString("error", "") }
                                .getOrDefault("")
                            // Only the exact error "device_blocked" means revocation; any other
                            // 403, including one with an unparsable body, counts as a wrong
                            // device.
                            val reason = if (error == "device_blocked") {
                                RedeemError.DEVICE_BLOCKED
                            } else {
                                RedeemError.WRONG_DEVICE
                            }
                            RedeemResult(false, 0L, reason, 0)
                        }
                        responseCode == 400 -> RedeemResult(false, 0L, RedeemError.INVALID, 0)
                        else -> {
                            Log.w("ActivationRedeemClient", "Redeem HTTP $responseCode: $responseBody")
                            RedeemResult(false, 0L, RedeemError.SERVER, 0)
                        }
                    }
                } catch (e: Exception) {
                    Log.w(
                        "ActivationRedeemClient",
                        "Activation redeem failed: ${e.javaClass.simpleName}: ${e.message}",
                        e
                    )
                    RedeemResult(false, 0L, RedeemError.NETWORK, 0)
                }
            }

            if (!redeem.success) {
                when (redeem.error) {
                    null -> LicenseStatus.InvalidActivation
                    // A server that reports the key as used may still be resolved locally by
                    // redeemLicense; null becomes ActivationAlreadyUsed.
                    RedeemError.ALREADY_USED ->
                        flow.redeemLicense(fingerprint, clockUtcMillis, payload.activationId, ctx)
                            ?: LicenseStatus.ActivationAlreadyUsed
                    RedeemError.EXPIRED -> LicenseStatus.ActivationCodeExpired
                    RedeemError.DEVICE_BLOCKED -> LicenseStatus.DeviceRevoked
                    RedeemError.WRONG_DEVICE, RedeemError.INVALID -> LicenseStatus.InvalidActivation
                    RedeemError.NETWORK, RedeemError.SERVER -> {
                        // With a server configured, a network or server error never grants a
                        // license; activation has to be retried online.
                        if (isServerConfigured()) {
                            LicenseStatus.ActivationServerRequired
                        } else {
                            storage.recordActivation(activationId, fingerprint)
                            ctx.invoke(expiresAt, activationId)
                            LicenseStatus.Licensed(expiresAt, TrialManager.daysBetween(clockUtcMillis, expiresAt))
                        }
                    }
                }
            } else {
                val serverExpiry = redeem.licenseExpiresAtMillis
                // A non-positive server expiry keeps the key's expiry.
                if (serverExpiry > 0L) {
                    expiresAt = serverExpiry
                }
                // The id is recorded before the callback runs, so presenting the same key again
                // takes the used-id path above.
                storage.recordActivation(activationId, fingerprint)
                ctx.invoke(expiresAt, activationId)
                LicenseStatus.Licensed(expiresAt, TrialManager.daysBetween(clockUtcMillis, expiresAt))
            }
        }
        // A Licensed result is replaced by a full validate, so the seal, clock and device checks
        // apply to the license just saved; every other status is returned as it is.
        return if (status is LicenseStatus.Licensed) validate(clockUtcMillis) else status
    }

    companion object {
        /**
         * Volatile so that a thread reading instance outside the lock sees a fully built object.
         */
        @Volatile
        var instance: LicenseManager? = null

        /**
         * Double-checked locking creates a single instance. Only the first caller's context is
         * used, and later contexts are ignored.
         */
        fun getInstance(context: Context): LicenseManager =
            instance ?: synchronized(this) {
                instance ?: LicenseManager(context).also { instance = it }
            }
    }
}
