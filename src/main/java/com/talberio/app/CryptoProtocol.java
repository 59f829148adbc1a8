/*
 * Seals and opens voice frames with libsodium's XChaCha20-Poly1305 (IETF) AEAD through JNA, in the
 * same way OpusCodec calls libopus: functions are looked up by name and invoked on each call. Keys
 * are 32 bytes, nonces 24 bytes, and the 16-byte tag follows the ciphertext. The constructor loads
 * the library and initializes it once; the object holds no other state.
 */
package com.talberio.app;

import com.sun.jna.NativeLibrary;

final class CryptoProtocol {
    private static final int KEY_SIZE = 32;
    private static final int NONCE_SIZE = 24;
    private static final int TAG_SIZE = 16;

    private final NativeLibrary sodium;

    CryptoProtocol() {
        sodium = NativeLibrary.getInstance("sodium");
        // Returns 0 on the first call and 1 when already initialized; only a negative status fails.
        if (sodium.getFunction("sodium_init").invokeInt(new Object[0]) < 0) {
            throw new IllegalStateException("Could not initialize libsodium");
        }
    }

    byte[] random(int length) {
        byte[] bytes = new byte[length];
        sodium.getFunction("randombytes_buf").invokeVoid(new Object[]{bytes, (long) length});
        return bytes;
    }

    byte[] encrypt(byte[] plaintext, byte[] aad, byte[] nonce, byte[] key) {
        checkSizes(nonce, key);
        byte[] ciphertext = new byte[plaintext.length + TAG_SIZE];
        sodium.getFunction("crypto_aead_xchacha20poly1305_ietf_encrypt").invokeInt(new Object[]{
                ciphertext,
                null,
                plaintext,
                (long) plaintext.length,
                aad,
                (long) aad.length,
                null,
                nonce,
                key
        });
        return ciphertext;
    }

    /**
     * Throws IllegalArgumentException when the frame fails authentication, which the session's
     * frame parser catches to drop that frame.
     */
    byte[] decrypt(byte[] ciphertext, byte[] aad, byte[] nonce, byte[] key) {
        checkSizes(nonce, key);
        if (ciphertext.length < TAG_SIZE) {
            throw new IllegalArgumentException("Ciphertext is shorter than its tag");
        }
        byte[] plaintext = new byte[ciphertext.length - TAG_SIZE];
        int status = sodium.getFunction("crypto_aead_xchacha20poly1305_ietf_decrypt").invokeInt(new Object[]{
                plaintext,
                null,
                null,
                ciphertext,
                (long) ciphertext.length,
                aad,
                (long) aad.length,
                nonce,
                key
        });
        if (status != 0) {
            throw new IllegalArgumentException("Frame failed authentication");
        }
        return plaintext;
    }

    // The native calls read exactly 24 nonce bytes and 32 key bytes, so shorter arrays are refused.
    private static void checkSizes(byte[] nonce, byte[] key) {
        if (nonce.length != NONCE_SIZE || key.length != KEY_SIZE) {
            throw new IllegalArgumentException("Nonce must be 24 bytes and key 32 bytes");
        }
    }
}
