package app.applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

import o0.EncryptedPrefsFactory;
import o0.MasterKeyStore;

import q0.LicenseManagerFactory;
import Q1.Intrinsics;
import W1.TextCharsets;

public final class AppLockManager {
    public static volatile AppLockManager instance;
    public static final LicenseManagerFactory managerFactory = new LicenseManagerFactory(13);
    public volatile boolean unlocked;
    public final SharedPreferences lockPrefs;

    public AppLockManager(Context context) {
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        SharedPreferences prefs;
        try {
            prefs = EncryptedPrefsFactory.create(appContext, "zaad_app_lock", MasterKeyStore.getOrCreate(MasterKeyStore.DEFAULT_SPEC));
        } catch (Exception e) {
            Log.w("AppLockManager", "Encrypted prefs unavailable, using fallback", e);
            prefs = appContext.getSharedPreferences("zaad_app_lock", 0);
            Intrinsics.checkNotNull(prefs);
        }
        lockPrefs = prefs;
    }

    public final boolean hasPin() {
        return lockPrefs.contains("pin_hash");
    }

    public final boolean isLocked() {
        return hasPin() && !unlocked;
    }

    public static String hashPin(String pin, byte[] salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            byte[] bytes = pin.getBytes(TextCharsets.DEFAULT_CHARSET);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            digest.update(bytes);
            byte[] hash = digest.digest();
            String encodeToString = Base64.encodeToString(hash, 2);
            Intrinsics.checkNotNullExpressionValue(encodeToString, "encodeToString(...)");
            return encodeToString;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
