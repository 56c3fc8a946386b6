/*
 * Registers a SHA1PRNG SecureRandom under the provider name "Crypto", so callers that name this
 * provider replay one byte stream for one seed. Seeding hashes the current state together with the
 * seed. Each 20-byte output block is the SHA-1 of that state and a running counter written in
 * decimal. The state is never advanced by output, only the counter.
 */
package com.rensarix.sdk.Util;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * 旧平台 "Crypto" 提供者的 SHA1PRNG：输出只由种子决定，
 * YYEncryptDecrypt 以此从 AES_KEY 派生出同一个 AES 密钥
 */
public final class CryptoProvider extends Provider {
    public CryptoProvider() {
        super("Crypto", 1.0, "SHA1PRNG SecureRandom");
        put("SecureRandom.SHA1PRNG", Sha1PrngImpl.class.getName());
    }

    public static final class Sha1PrngImpl extends SecureRandomSpi {
        private byte[] m_state = null;
        private long m_counter = 0;

        @Override
        protected void engineSetSeed(byte[] seed) {
            // The first seed is hashed after an empty state; later seeds are chained onto the
            // current state rather than replacing it, so the order of seeds matters.
            m_state = sha1(m_state == null ? new byte[0] : m_state, seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            if (m_state == null) {
                // An unseeded instance seeds itself with 20 system seed bytes, so its output does
                // not repeat between instances.
                engineSetSeed(engineGenerateSeed(20));
            }
            for (int i = 0; i < bytes.length; i += 20) {
                // The counter runs 0, 1, 2… across calls; a 32-byte request takes block 0 whole
                // and the first 12 bytes of block 1.
                byte[] block = sha1(m_state, Long.toString(m_counter++).getBytes());
                System.arraycopy(block, 0, bytes, i, Math.min(block.length, bytes.length - i));
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return SecureRandom.getSeed(numBytes);
        }

        private static byte[] sha1(byte[] state, byte[] input) {
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(state);
                sha1.update(input);
                return sha1.digest();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
