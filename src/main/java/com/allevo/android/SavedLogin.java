/*
 * Stores a user name and password encrypted with an AES-GCM key kept in the Android Keystore, with
 * one SharedPreferences entry per server profile. seal() builds the Base64 blob (a 12-byte IV
 * followed by ciphertext and tag), save() stores it under slot(), and read() reverses both. The
 * profile's host, port, site and fingerprint serve as GCM associated data and, hashed, as the
 * preference key, so a blob decrypts only for the profile it was sealed with.
 */
package com.allevo.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.allevo.core.Profile;
import com.allevo.core.Wire;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SavedLogin {
    private static final String ALIAS = "pcr.saved-login.v1";

    /**
     * Creates the key on first use under the fixed alias; later calls load the same key.
     */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded with a null parameter before its aliases can be
        // queried.
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            g.generateKey();
        }
        return (SecretKey) ks.getKey(ALIAS, null);
    }

    private static byte[] scope(Profile profile) {
        // Binds the ciphertext to this server's address, site and fingerprint.
        return (profile.host + ":" + profile.port + "|" + profile.site + "|" + profile.fingerprint).getBytes(StandardCharsets.UTF_8);
    }

    // Encrypts user and password into a Base64 string for save().
    static String seal(Profile profile, String user, char[] password) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Layout: the user in modified UTF-8, the char count as an int, then two bytes per char.
        // Example: a 3-char password adds 4 + 6 bytes after the user.
        try (DataOutputStream out = new DataOutputStream(bytes)) { out.writeUTF(user); out.writeInt(password.length); for (char c : password) out.writeChar(c); }
        byte[] plaintext = bytes.toByteArray();
        // The plaintext array is zeroed in the finally block, whether encryption succeeds or
        // throws.
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher chooses one; getIV reads it back and it is stored in
            // front of the ciphertext.
            c.init(Cipher.ENCRYPT_MODE, key());
            c.updateAAD(scope(profile));
            byte[] data = c.doFinal(plaintext);
            ByteArrayOutputStream sealed = new ByteArrayOutputStream();
            sealed.write(c.getIV());
            sealed.write(data);
            return Base64.encodeToString(sealed.toByteArray(), Base64.NO_WRAP);
        } finally { Arrays.fill(plaintext, (byte) 0); }
    }

    private static String slot(Profile profile) throws Exception {
        // Hashing the scope gives each profile a fixed-length preference key.
        byte[] name = MessageDigest.getInstance("SHA-256").digest(scope(profile));
        return "cipher." + Wire.hex(name);
    }

    // Decrypted user name and password.
    static final class Login {
        final String user;
        final char[] password;

        Login(String user, char[] password) { this.user = user; this.password = password; }
    }

    // Falls back to the legacy global "cipher" entry and moves it into this profile's slot.
    static Login read(Context context, Profile profile) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("saved-login", Context.MODE_PRIVATE);
        String slot = slot(profile);
        // The per-profile slot wins; without it the shared "cipher" entry is used, and an empty
        // result means nothing is saved.
        String payload = preferences.getString(slot, preferences.getString("cipher", ""));
        if (payload.isEmpty()) return null;
        byte[] sealed = Base64.decode(payload, Base64.NO_WRAP);
        // The minimum is a 12-byte IV plus the 16-byte tag.
        if (sealed.length < 12 + 16) throw new IOException("Invalid saved login");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOf(sealed, 12)));
        c.updateAAD(scope(profile));
        // doFinal throws if the tag fails, for example for a blob sealed under a different profile
        // scope.
        byte[] plaintext = c.doFinal(sealed, 12, sealed.length - 12);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(plaintext))) {
            String user = in.readUTF();
            int length = in.readInt();
            // A count outside 1..1024 is rejected before the char array is allocated.
            if (length < 1 || length > 1024) throw new IOException("Invalid saved credential length");
            char[] password = new char[length];
            for (int i = 0; i < length; i++) password[i] = in.readChar();
            // The payload is copied into this profile's slot only after it decrypted and parsed.
            if (!preferences.contains(slot)) preferences.edit().putString(slot, payload).remove("cipher").apply();
            return new Login(user, password);
        } finally { Arrays.fill(plaintext, (byte) 0); }
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    static boolean save(Context context, Profile profile, String sealed) throws Exception {
        return context.getSharedPreferences("saved-login", Context.MODE_PRIVATE)
                .edit()
                .putString(slot(profile), sealed)
                .commit();
    }

    /**
     * Removes every slot and the shared entry; the Keystore key is kept.
     */
    static void clear(Context context) {
        context.getSharedPreferences("saved-login", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
