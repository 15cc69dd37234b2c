/*
 * Keeps the app-lock state for the process: whether a PIN hash key is stored in a preferences
 * file, and whether the user has unlocked since the process started. The constructor opens that
 * file with encryption and falls back to ordinary private preferences if that fails. forContext
 * hands out one shared instance. isLocked combines the stored key with the in-memory flag, and
 * hashPin turns a PIN and a salt into a Base64 SHA-256 string.
 */
package app.applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import q0.LicenseManagerFactory;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class AppLockManager {
    public static volatile AppLockManager instance;
    public static final LicenseManagerFactory managerFactory = new LicenseManagerFactory(13);
    /**
     * Volatile, so a change made on one thread is seen by isLocked on any other; it starts false,
     * so a stored PIN means locked until this is set.
     */
    public volatile boolean unlocked;
    public final SharedPreferences lockPrefs;

    public AppLockManager(Context context) {
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        SharedPreferences prefs;
        try {
            // Key names use AES256-SIV and values use AES256-GCM under the shared master key; any
            // exception here, such as a keystore failure, takes the fallback below.
            prefs = EncryptedSharedPreferences.create("zaad_app_lock", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), appContext, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            Log.w("AppLockManager", "Encrypted prefs unavailable, using fallback", e);
            // Same file name as the encrypted store, but entries written here are not encrypted.
            prefs = appContext.getSharedPreferences("zaad_app_lock", Context.MODE_PRIVATE);
            Intrinsics.checkNotNull(prefs);
        }
        lockPrefs = prefs;
    }

    // One manager per process, on the application context, so the unlocked flag is shared by every screen.
    public static AppLockManager forContext(Context context) {
        AppLockManager manager = instance;
        if (manager == null) {
            synchronized (AppLockManager.class) {
                // Read again inside the lock because another thread may have built the manager
                // while this one waited.
                manager = instance;
                if (manager == null) {
                    manager = new AppLockManager(context.getApplicationContext());
                    instance = manager;
                }
            }
        }
        return manager;
    }

    public final boolean hasPin() {
        // Only the key's presence counts; its value is not checked.
        return lockPrefs.contains("pin_hash");
    }

    public final boolean isLocked() {
        return hasPin() && !unlocked;
    }

    /**
     * The salt goes into the digest before the PIN, so the same PIN under two salts gives two
     * strings; the 32-byte hash always encodes to 44 characters with no line break.
     */
    public static String hashPin(String pin, byte[] salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            byte[] bytes = pin.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            digest.update(bytes);
            byte[] hash = digest.digest();
            String encodeToString = Base64.encodeToString(hash, Base64.NO_WRAP);
            Intrinsics.checkNotNullExpressionValue(encodeToString, "encodeToString(...)");
            return encodeToString;
        } catch (Throwable thrown) {
            // MessageDigest.getInstance declares a checked exception; sneakyThrow rethrows it
            // unwrapped and never returns, so this throw only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
