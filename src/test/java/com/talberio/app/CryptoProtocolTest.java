/*
 * Checks that a frame sealed with a random key, nonce and 69-byte header opens back to its
 * plaintext, and that decrypt throws IllegalArgumentException once one header bit, one ciphertext
 * bit or the key changes.
 */
package com.talberio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public final class CryptoProtocolTest {
    @Test
    public void onlyAnIntactFrameOpens() {
        CryptoProtocol crypto = new CryptoProtocol();
        byte[] key = crypto.random(32);
        byte[] nonce = crypto.random(24);
        // The header goes in as associated data, as a frame's 69-byte header does, so it is
        // authenticated but not encrypted.
        byte[] header = crypto.random(69);
        byte[] voice = crypto.random(40);
        byte[] sealed = crypto.encrypt(voice, header, nonce, key);
        assertArrayEquals(voice, crypto.decrypt(sealed, header, nonce, key));

        byte[] alteredHeader = header.clone();
        alteredHeader[30] ^= 1;
        byte[] alteredCiphertext = sealed.clone();
        alteredCiphertext[3] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> crypto.decrypt(sealed, alteredHeader, nonce, key));
        assertThrows(IllegalArgumentException.class, () -> crypto.decrypt(alteredCiphertext, header, nonce, key));
        assertThrows(IllegalArgumentException.class, () -> crypto.decrypt(sealed, header, nonce, crypto.random(32)));
    }
}
