package app.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

/** Opens a named SharedPreferences file encrypted with the app's master key, or the plain file when the keystore is unavailable. */
public final class EncryptedPrefs {

    private EncryptedPrefs() {
    }

    public static SharedPreferences open(Context context, String name) {
        Context appContext = context.getApplicationContext();
        try {
            MasterKey masterKey = new MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            return EncryptedSharedPreferences.create(appContext, name, masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            Log.w("EncryptedPrefs", "Encrypted prefs unavailable, using fallback", e);
            return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }
}
