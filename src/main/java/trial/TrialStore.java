/*
 * Keeps the trial state in the licence preferences and mirrors it to the licence server.
 * pushToServer builds a JSON body from the preferences on the calling thread, then sends it on a
 * new thread, so the body matches the state at call time. fetchServerTrialStatus stores the
 * server's consumed flag, and isRemoteTrialUsed later reads that flag back. markServerSeen sets
 * the local consumed flag and writes the consumed record once, storing its hash under "integrity".
 * expectedIntegrity recomputes that hash from the stored time so the two can be compared.
 */
package trial;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.license.LicenseServerClient;
import app.license.PolicyStorage;
import app.license.RemoteTrialStatus;
import app.license.SystemTimeSource;
import app.license.TrialConsumedRecord;
import binding.MainBinding;

import com.zenterex.automation.license.LicenseManagerKt;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The trial's local state (in the licence storage) and its copy on the licence server:
 * GET {LICENSE_API_BASE}/trial/status?device=FP answers {"consumed", "verified"};
 * POST {LICENSE_API_BASE}/trial/sync sends this device's trial state.
 */
public final class TrialStore {

    public final Context context;

    public final PolicyStorage storage;

    public final MainBinding recordStore;

    public final SystemTimeSource clock;

    public TrialStore(Context context, PolicyStorage storage, MainBinding recordStore, SystemTimeSource clock) {
        this.context = context;
        this.storage = storage;
        this.recordStore = recordStore;
        this.clock = clock;
    }

    /** Sends the local trial state on a background thread; never blocks the caller, failures are logged. */
    public void pushToServer(String deviceFingerprint) {
        // A blank base address turns syncing off: nothing is built or sent.
        String base = LicenseManagerKt.LICENSE_API_BASE.trim();
        if (base.isEmpty()) {
            return;
        }
        SharedPreferences prefs = storage.prefs;
        final String body;
        try {
            // Missing values are sent as 0 or false, so a device with no trial yet sends installAt
            // 0.
            body = new JSONObject()
                    .put("device", deviceFingerprint)
                    .put("installAt", prefs.getLong("install_at", 0L))
                    .put("trialEnds", prefs.getLong("trial_ends", 0L))
                    .put("trialConsumed", prefs.getBoolean("trial_consumed", false))
                    .put("trialConsumedAt", prefs.getLong("trial_consumed_at", 0L))
                    .put("licensed", storage.isLicensed())
                    .put("sentAt", clock.now())
                    .toString();
        } catch (Exception e) {
            Log.w("TrialStore", "Trial push not built", e);
            return;
        }
        // The thread is neither kept nor joined, so the outcome reaches only the log.
        Thread thread = new Thread(() -> {
            try {
                HttpURLConnection connection = SystemTimeSource.openConnection(new URL(base + "/trial/sync"));
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                // Any status outside 200 to 299 counts as a failure, for example 404 or 500.
                if (responseCode < 200 || responseCode > 299) {
                    Log.w("TrialStore", "Trial push HTTP " + responseCode);
                }
            } catch (Exception e) {
                Log.w("TrialStore", "Trial push failed: " + e);
            }
        }, "trial-push");
        thread.start();
    }

    /**
     * Blocking (call off the main thread). Asks the server whether this device's trial was used
     * and caches the answer as remote_trial_consumed. True only when the server answered.
     */
    public boolean fetchServerTrialStatus(String deviceFingerprint) {
        try {
            JSONObject json = LicenseServerClient.getJson("/trial/status", deviceFingerprint);
            // A null answer counts as no answer and leaves the cached flag unchanged.
            if (json == null) {
                return false;
            }
            // Missing fields read as false; the verified flag is only logged, not stored.
            RemoteTrialStatus status = new RemoteTrialStatus(json.optBoolean("consumed", false),
                    json.optBoolean("verified", false));
            // The cached flag written here is the value isRemoteTrialUsed returns later.
            storage.prefs.edit().putBoolean("remote_trial_consumed", status.consumed).apply();
            Log.i("TrialStore", "Server trial status: " + status);
            return true;
        } catch (Exception e) {
            Log.w("TrialStore", "Trial status check failed: " + e);
            return false;
        }
    }

    /** The cached server answer only; never touches the network. */
    public boolean isRemoteTrialUsed(String deviceFingerprint) {
        // Stays false until a successful fetchServerTrialStatus has stored an answer.
        return storage.prefs.getBoolean("remote_trial_consumed", false);
    }

    /**
     * Marks the trial as consumed (first time kept) and records it: the TrialConsumedRecord file and
     * its hash under "integrity". Both need the trial vault key; without it they are not written.
     */
    public void markServerSeen(String deviceFingerprint, long nowUtcMillis) {
        SharedPreferences prefs = storage.prefs;
        long consumedAt = prefs.getLong("trial_consumed_at", 0L);
        // The time is replaced only when the flag is unset or the stored time is not positive. For
        // example, consumed=true with time 0 takes nowUtcMillis.
        if (!prefs.getBoolean("trial_consumed", false) || consumedAt <= 0L) {
            consumedAt = nowUtcMillis;
        }
        prefs.edit().putBoolean("trial_consumed", true).putLong("trial_consumed_at", consumedAt).apply();
        // An existing record file ends the call, so the record and the integrity hash are written
        // at most once, with the first consumedAt.
        if (recordStore.file.exists()) {
            return;
        }
        try {
            // The hash uses the fingerprint and consumedAt, the same inputs as expectedIntegrity,
            // so the two agree while trial_consumed_at is unchanged.
            String hash = MainBinding.recordHash(deviceFingerprint, consumedAt);
            recordStore.writeRecord(new TrialConsumedRecord(consumedAt, deviceFingerprint, hash));
            prefs.edit().putString("integrity", hash).apply();
        } catch (Exception e) {
            // A failure here leaves the consumed flag set but writes no record and no integrity
            // value.
            Log.w("TrialStore", "Trial record not written: " + e);
        }
    }

    /** What "integrity" holds once the trial is recorded: the record hash of the consumed trial. */
    public String expectedIntegrity(String deviceFingerprint) {
        // When no time is stored, the hash is built with 0 as the time.
        return MainBinding.recordHash(deviceFingerprint, storage.prefs.getLong("trial_consumed_at", 0L));
    }
}
