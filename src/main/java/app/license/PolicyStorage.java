package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

import org.json.JSONArray;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import app.security.EncryptedPrefs;
import kotlin.text.StringsKt;

/**
 * SharedPreferences-backed storage; the storage kind selects the preferences file
 * (used activations, policy data or license state).
 *
 * Policy data covered by the seal:
 *
 *   - Last successful verification timestamp
 *   - License server token
 *   - Max allowed offline hours
 *   - Policy device tag
 *
 * A SHA-256 seal is stored alongside the data. If the seal doesn't match,
 * the policy data and the update cache are erased.
 */
public final class PolicyStorage {

    public final SharedPreferences prefs;

    public PolicyStorage(Context context, int storageKind) {
        switch (storageKind) {
            case 1: {
                prefs = EncryptedPrefs.open(context, "sarif_used_activations");
                break;
            }
            case 2: {
                Context appCtx = context.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(appCtx, "app");
                prefs = EncryptedPrefs.open(appCtx, "sarif_policy_secure");
                break;
            }
            default: {
                Context appCtx = context.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(appCtx, "getApplicationContext(...)");
                prefs = EncryptedPrefs.open(appCtx, "sarif_license_secure");
                break;
            }
        }
    }

    // ── License state ────────────────────────────────────────────────────────

    public boolean isLicensed() {
        return prefs.getBoolean("has_license", false) && getLicenseExpires() > 0L;
    }

    public long getLicenseExpires() {
        return prefs.getLong("license_expires", 0L);
    }

    /**
     * Timestamp of the first launch on this device.
     * Null when no positive install marker is stored.
     */
    public Long getInstallAt() {
        long ts = prefs.getLong("install_at", -1L);
        if (ts <= 0) return null;
        return ts;
    }

    public void clearLicense() {
        prefs.edit()
                .remove("license_expires")
                .remove("paid_license_seal")
                .putBoolean("has_license", false)
                .apply();
    }

    public void setAdminDeviceBlocked(boolean blocked) {
        prefs.edit().putBoolean("admin_device_blocked", blocked).apply();
    }

    // ── Update cache accessors ────────────────────────────────────────────

    /** Cached minimum version, or null when absent or blank */
    public String getCacheMinVersion() {
        String v = prefs.getString("cache_min_version", null);
        return (v == null || StringsKt.isBlank(v)) ? null : v;
    }

    /** Cached update URL, or null when absent or blank */
    public String getCacheUpdateUrl() {
        String u = prefs.getString("cache_update_url", null);
        return (u == null || StringsKt.isBlank(u)) ? null : u;
    }

    // ── Policy seal ──────────────────────────────────────────────────────────

    /**
     * Verify the seal on the policy data.
     *
     * @return true  — seal is valid or absent
     * @return false — seal mismatch; policy data and update cache have been cleared
     */
    public boolean verifyPolicySeal() {
        String storedSeal = prefs.getString("policy_seal", null);
        if (storedSeal == null) return true;

        String expected = computePolicySeal();
        if (HashUtil.constantTimeEquals(storedSeal, expected)) return true;

        Log.e("PolicySecureStorage",
                "Policy storage integrity mismatch — resetting policy cache");

        prefs.edit()
                .remove("last_verify_utc")
                .remove("license_server_token")
                .remove("policy_seal")
                .apply();

        // Clear the update cache too
        prefs.edit()
                .remove("cache_min_version")
                .remove("cache_latest_version")
                .remove("cache_force_update")
                .remove("cache_update_url")
                .remove("cache_version_fetch_utc")
                .remove("policy_seal")
                .apply();

        return false;
    }

    public void savePolicySeal() {
        prefs.edit().putString("policy_seal", computePolicySeal()).apply();
    }

    public String computePolicySeal() {
        long lastVerify = prefs.getLong("last_verify_utc", 0L);
        long maxOffline = prefs.getLong("max_offline_h", 24L);
        String token = prefs.getString("license_server_token", "");
        if (token == null) token = "";
        String devTag = prefs.getString("policy_device_tag", "");
        if (devTag == null) devTag = "";
        String tokenHash = HashUtil.sha256Hex(token);

        String data =
                devTag
                + "|" + lastVerify
                + "|" + maxOffline
                + "|" + tokenHash;

        String key = "sarif-policy-fallback";
        try {
            char[] k = new char[65];
            for (int i = 0; i < 65; i++) k[i] = (char)(HashUtil.keyData[i] ^ 0x2A);
            key = new String(k);
        } catch (Exception ignored) {}

        return HashUtil.sha256Hex(data + "|" + key);
    }

    // ── Used activation tracking ─────────────────────────────────────────────

    /**
     * Records that an activation ID has been used on this device.
     *
     * The most recent 200 IDs are stored as a JSON array together with an
     * integrity hash over the IDs and the device fingerprint.
     */
    public void recordActivation(String activationId,
                                 String deviceFingerprint) {
        Intrinsics.checkNotNullParameter(activationId, "activationId");
        Intrinsics.checkNotNullParameter(deviceFingerprint, "deviceFingerprint");
        Set<String> activations = getUsedActivations();
        activations = new LinkedHashSet<>(activations);
        activations.add(activationId);

        List<String> sorted = CollectionsKt.toList(activations);
        int cap = 200; // Keep only the last 200 entries
        Set<String> trimmed;
        if (cap >= sorted.size()) {
            trimmed = CollectionsKt.toSet(CollectionsKt.toList(sorted));
        } else if (sorted instanceof RandomAccess) {
            ArrayList list = new ArrayList(cap);
            int size = sorted.size();
            for (int i = size - cap; i < size; i++) {
                list.add(sorted.get(i));
            }
            trimmed = CollectionsKt.toSet(list);
        } else {
            ArrayList list2 = new ArrayList(cap);
            Iterator it = sorted.listIterator(sorted.size() - cap);
            while (it.hasNext()) list2.add(it.next());
            trimmed = CollectionsKt.toSet(list2);
        }

        JSONArray arr = new JSONArray(CollectionsKt.toList(trimmed));
        prefs.edit()
                .putString("used_ids", arr.toString())
                .putString("integrity", computeIntegrity(deviceFingerprint, trimmed))
                .apply();
    }

    /**
     * Returns the set of activation IDs stored on this device.
     * Returns an empty set if none are stored or the stored list is corrupt.
     */
    public Set<String> getUsedActivations() {
        String json = prefs.getString("used_ids", null);
        if (json == null) return SetsKt.emptySet();
        try {
            JSONArray arr = new JSONArray(json);
            Set<String> set = new LinkedHashSet<>();
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                String id = arr.optString(i);
                Intrinsics.checkNotNull(id);
                if (!StringsKt.isBlank(id)) set.add(id);
            }
            return set;
        } catch (Exception e) {
            Log.e("UsedActivationStore", "Corrupt used activation list", e);
            return SetsKt.emptySet();
        }
    }

    // ── Integrity hash ───────────────────────────────────────────────────────

    /** SHA-256 over the sorted IDs and the fingerprint, followed by the hashed activation vault key. */
    public static String computeIntegrity(String deviceFingerprint,
                                          Set<String> activations) {
        String ids = CollectionsKt.joinToString(CollectionsKt.sorted(activations), ",", "", "", -1, "...", null)
                     + "|" + deviceFingerprint;
        char[] k = new char[65];
        for (int i = 0; i < 65; i++) k[i] = (char)(HashUtil.keyData[i] ^ 0x2A);
        String key = HashUtil.sha256Hex(new String(k).concat("|activation-vault-v2"));
        return HashUtil.sha256Hex(ids + "|" + key);
    }
}
