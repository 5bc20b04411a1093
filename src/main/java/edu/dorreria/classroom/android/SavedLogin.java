/*
 * Keeps one login session in private shared preferences, encrypted with an AES key held in the
 * Android Keystore. save serialises the session to JSON, encrypts it with AES-GCM and stores the
 * IV and ciphertext together as one Base64 string. load reverses this and discards any entry that
 * fails to decrypt, parse or validate, removing it through clear. key() creates the Keystore key
 * on first use and returns that same key afterwards, so save and load share it.
 */
package edu.dorreria.classroom.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.time.DateTimeException;
import java.time.Instant;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the already-negotiated session in Keystore-protected AES-GCM form.
 */
final class SavedLogin {
    /**
     * If this alias changes, earlier saved sessions can no longer be decrypted, and load then
     * clears them.
     */
    private static final String ALIAS = "guanke-remembered-session-v1";
    private final SharedPreferences preferences;

    SavedLogin(Context context) {
        preferences = context.getSharedPreferences("saved-login", Context.MODE_PRIVATE);
    }

    boolean exists() { return preferences.contains("session"); }

    void save(Session session) throws IOException {
        try {
            // No IV is passed here: the key requires randomized encryption, so the cipher
            // generates a fresh IV, which is read back below with getIV().
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            JSONObject json = new JSONObject()
                    .put("origin", session.origin()).put("username", session.username())
                    .put("token", session.token()).put("expiresAt", session.expiresAt());
            byte[] encrypted = cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8));
            // The stored form is "<iv>:<ciphertext>" in unwrapped Base64. A colon is outside the
            // Base64 alphabet, so load can split on the first one.
            String stored = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(encrypted, Base64.NO_WRAP);
            // commit writes synchronously and reports failure, which is turned into an IOException
            // rather than lost.
            if (!preferences.edit().putString("session", stored).commit()) {
                throw new IOException("无法保存登录状态");
            }
        } catch (GeneralSecurityException | JSONException e) {
            throw new IOException("无法安全保存登录状态", e);
        }
    }

    Session load() {
        String stored = preferences.getString("session", "");
        if (stored.isEmpty()) return null;
        try {
            // Anything longer than 4096 characters is rejected before decoding. The exception
            // lands in the catch below, which clears the entry.
            if (stored.length() > 4096) throw new GeneralSecurityException("Oversized saved session");
            String[] parts = stored.split(":", 2);
            if (parts.length != 2) throw new GeneralSecurityException("Invalid saved session");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit GCM tag is used, so tampered or foreign ciphertext fails authentication in
            // doFinal. That throws a GeneralSecurityException and clears the entry.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            JSONObject json = new JSONObject(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8));
            Session session = new Session(json.getString("origin"), json.getString("username"),
                    json.getString("token"), json.getString("expiresAt"));
            // The token must be exactly 43 characters drawn from letters, digits, underscore and
            // hyphen. expiresAt must be an ISO instant strictly in the future; an expired entry is
            // cleared rather than returned.
            if (!session.token().matches("[A-Za-z0-9_-]{43}")
                    || !Instant.parse(session.expiresAt()).isAfter(Instant.now())) {
                clear();
                return null;
            }
            return session;
        } catch (GeneralSecurityException | JSONException | IllegalArgumentException | DateTimeException | IOException e) {
            clear(); return null;
        }
    }

    void clear() {
        // When the removal commits, the method returns and the Keystore key stays for later saves.
        // Only if the commit fails is the key deleted, which leaves the still-stored ciphertext
        // undecryptable.
        if (preferences.edit().remove("session").commit()) return;
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            store.deleteEntry(ALIAS);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("无法清除本机登录状态", e);
        }
    }

    private SecretKey key() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        try {
            store.load(null);
        } catch (CertificateException e) {
            throw new GeneralSecurityException(e);
        }
        Key existing = store.getKey(ALIAS, null);
        // An existing secret key under the alias is reused; otherwise a new AES-GCM key is
        // generated under it.
        if (existing instanceof SecretKey key) return key;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    record Session(String origin, String username, String token, String expiresAt) {}
}
