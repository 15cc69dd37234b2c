package binding;

import android.content.Context;
import android.util.Log;

import app.license.HashUtil;
import app.license.TrialConsumedRecord;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import org.json.JSONObject;

/**
 * LicenseManager's helper stores, chosen by kind: 25 holds the context the restore check reads
 * the network state through; 26 is the trial record store, a JSON file holding the
 * TrialConsumedRecord whose hash is made with the trial vault key.
 */
public final class MainBinding {

    public final Context context;

    public final int kind;

    /** Kind 26: the trial record file (absent until a consumed trial is recorded); null otherwise. */
    public final File file;

    public MainBinding(Context context, int kind) {
        this.context = context;
        this.kind = kind;
        switch (kind) {
            case 26:
                this.file = new File(context.getFilesDir(), "trial_record.json");
                break;
            default:
                this.file = null;
                break;
        }
    }

    /** The stored record, or null when the file is missing or unreadable. */
    public TrialConsumedRecord readRecord() {
        try {
            JSONObject json = new JSONObject(FilesKt.readText(file, Charsets.UTF_8));
            return new TrialConsumedRecord(json.getLong("consumedAtMillis"), json.getString("deviceFingerprint"),
                    json.getString("integrityHash"));
        } catch (Exception e) {
            Log.w("TrialRecordStore", "Trial record unreadable: " + e);
            return null;
        }
    }

    public void writeRecord(TrialConsumedRecord record) throws IOException {
        try {
            String text = new JSONObject()
                    .put("deviceFingerprint", record.deviceFingerprint)
                    .put("consumedAtMillis", record.consumedAtMillis)
                    .put("integrityHash", record.integrityHash)
                    .toString();
            FilesKt.writeText(file, text, Charsets.UTF_8);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** Integrity hash of a consumed-trial record; throws while the trial vault key is unavailable. */
    public static String recordHash(String deviceFingerprint, long consumedAtMillis) {
        return HashUtil.sha256Hex(deviceFingerprint + "|" + consumedAtMillis + "|" + HashUtil.trialVaultHash());
    }

    /** True when the record's hash matches; a hash that cannot be made counts as a mismatch. */
    public static boolean isValid(TrialConsumedRecord record) {
        try {
            return HashUtil.constantTimeEquals(record.integrityHash,
                    recordHash(record.deviceFingerprint, record.consumedAtMillis));
        } catch (RuntimeException e) {
            Log.w("TrialRecordStore", "Trial record hash unavailable", e);
            return false;
        }
    }
}
