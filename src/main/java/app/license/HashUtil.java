/*
 * Computes hex digests for license data: an HMAC-SHA256 seal over pipe-joined fields, a SHA-256
 * hash bound to the unmasked key, and a general SHA-256 hex helper, plus an equality check that
 * scans every character of equal-length strings. hmacSeal and trialVaultHash each rebuild the key
 * by XOR-ing keyData entries with 0x2A. Checked exceptions from the crypto providers are rethrown
 * unchanged through sneakyThrow, so no method declares them.
 */
package app.license;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Centralised cryptographic helpers for license operations.
 */
public abstract class HashUtil {

    /** Key material, XOR-masked with 0x2A. */
    public static final int[] keyData = {};

    /**
     * HMAC-SHA256 signature over (deviceFingerprint | registeredAtUtc | activationId | ""),
     * using "none" for a blank activation ID.
     */
    public static String hmacSeal(long registeredAtUtc, String deviceFingerprint, String activationId) {
        Intrinsics.checkNotNullParameter(deviceFingerprint, "deviceFingerprint");
        Intrinsics.checkNotNullParameter(activationId, "activationId");
        // The trailing empty element leaves a final pipe, e.g. fingerprint "abc", time 1700 and
        // blank ID give "abc|1700|none|"; -1 sets no truncation limit.
        String data = CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{deviceFingerprint, String.valueOf(registeredAtUtc), StringsKt.isBlank(activationId) ? "none" : activationId, ""}), "|", "", "", -1, "...", null);
        char[] key = new char[65];
        // Unmasks the first 65 keyData entries into key characters.
        for (int i = 0; i < 65; i++) {
            key[i] = (char) (keyData[i] ^ 0x2A);
        }
        String hmacKey = new String(key);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            Charset charset = Charsets.UTF_8;
            byte[] keyBytes = hmacKey.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(keyBytes, "getBytes(...)");
            mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
            byte[] dataBytes = data.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(dataBytes, "getBytes(...)");
            byte[] doFinal = mac.doFinal(dataBytes);
            Intrinsics.checkNotNullExpressionValue(doFinal, "doFinal(...)");
            String hex = ArraysKt.joinToString(doFinal, "", "", "", -1, "...", HexFormatter.HEX_BYTE);
            return hex;
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally; the throw only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * trialVaultHash — SHA-256 of the decoded key followed by "|trial-vault-v1".
     */
    public static String trialVaultHash() {
        char[] k = new char[65];
        for (int i = 0; i < 65; i++) k[i] = (char)(keyData[i] ^ 0x2A);
        // The suffix separates this hash from other digests of the same key, such as the
        // "|activation-vault-v2" one in PolicyStorage.
        String data = new String(k) + "|trial-vault-v1";

        return sha256Hex(data);
    }


    /** SHA-256 hex string of any input. */
    public static String sha256Hex(String input) {
        try {
            Intrinsics.checkNotNullParameter(input, "input");
            byte[] bytes = input.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
            String hex = ArraysKt.joinToString(digest, "", "", "", -1, "...", HexFormatter.HEX_BYTE_PADDED);
            return hex;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Constant-time string equality for equal-length strings.
     */
    public static boolean constantTimeEquals(String a, String b) {
        // The early return on unequal lengths means only the length affects timing.
        if (a.length() != b.length()) return false;
        int result = 0;
        for (int i = 0; i < a.length(); i++) {
            // Any differing bit stays set in result, e.g. 'a' ^ 'b' is 3, so result is zero only
            // when every pair matches.
            result |= a.charAt(i) ^ b.charAt(i);
        }
        return result == 0;
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unwrapped.
        throw (T) thrown;
    }
}
