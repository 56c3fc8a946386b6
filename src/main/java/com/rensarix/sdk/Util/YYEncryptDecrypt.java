/*
 * Hex, MD5 and AES helpers. encrypt turns a string into UTF-8 bytes, AES-encrypts them and
 * hex-encodes the result; decrypt reverses each step. No key is stored: each AES call regenerates
 * one from a SHA1PRNG seeded with AES_KEY, and a round trip works only when both directions derive
 * the same key. Every method catches its own exceptions; the byte-array methods then return null
 * and the string methods return an empty string.
 */
package com.rensarix.sdk.Util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class YYEncryptDecrypt {
    private static final String  AES_KEY    = "YOUR_AES_KEY";

    private final static char[] s_hexDigits = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
    /**
     * Reverse lookup for hex2bin, indexed by the character itself and sized so that 'f' fits;
     * upper- and lower-case letters map to the same values, 10 to 15.
     */
    private final static byte[] s_binDigits = new byte[103];
    static {
        s_binDigits['0'] = 0;
        s_binDigits['1'] = 1;
        s_binDigits['2'] = 2;
        s_binDigits['3'] = 3;
        s_binDigits['4'] = 4;
        s_binDigits['5'] = 5;
        s_binDigits['6'] = 6;
        s_binDigits['7'] = 7;
        s_binDigits['8'] = 8;
        s_binDigits['9'] = 9;
        s_binDigits['A'] = 10;
        s_binDigits['B'] = 11;
        s_binDigits['C'] = 12;
        s_binDigits['D'] = 13;
        s_binDigits['E'] = 14;
        s_binDigits['F'] = 15;
        s_binDigits['a'] = 10;
        s_binDigits['b'] = 11;
        s_binDigits['c'] = 12;
        s_binDigits['d'] = 13;
        s_binDigits['e'] = 14;
        s_binDigits['f'] = 15;
    }

    public static String bin2hex(byte[] bin) {
        int len = bin.length;
        char[] hex = new char[2*len];
        int k = 0;
        for (int i = 0; i < len; i++) {
            // Each byte becomes two lowercase digits, high nibble first: byte 0xAB (-85) gives 'a'
            // then 'b'. Masking before the shift keeps sign extension out of the index.
            int byteValue = (bin[i] & 0xF0) >>> 4;
            hex[k++] = s_hexDigits[byteValue];
            byteValue = bin[i] & 0x0F;
            hex[k++] = s_hexDigits[byteValue];
        }
        return String.valueOf(hex);
    }

    public static byte[] hex2bin(String hex) {
        byte[] bin = null;
        int hexLen = hex.length();
        // Input shorter than two characters returns null, and an odd length drops the last
        // character, so "abc" yields the single byte 0xAB.
        if (hexLen < 2) {
            return bin;
        }

        bin = new byte[hexLen/2];
        for (int i = 0; i < hexLen/2; i++) {
            byte c = (byte)(s_binDigits[hex.charAt(i*2)] << 4);
            bin[i] = (byte)(c | s_binDigits[hex.charAt(i*2+1)]);
        }
        return bin;
    }

    public static String MD5(String s) {
        String strMd5 = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The string is hashed in the platform default charset, and the 16-byte digest comes
            // back as 32 lowercase hex characters.
            md5.update(s.getBytes());
            byte[] digest = md5.digest();
            strMd5 = bin2hex(digest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strMd5;
    }

    public static byte[] encryptAES(byte[] content) {
        byte[] result = null;
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            // Key derivation relies on CryptoProvider's SHA1PRNG giving the same stream for the
            // same seed; only then do encryptAES and decryptAES share a key.
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", new CryptoProvider());
            sr.setSeed(AES_KEY.getBytes());
            kgen.init(128, sr);
            SecretKeySpec key = new SecretKeySpec(kgen.generateKey().getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // decryptAES builds the same IV, which the CBC round trip requires.
            IvParameterSpec zeroIv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
            cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);
            // PKCS5 padding rounds the output up to whole 16-byte blocks: a 5-byte input gives 16
            // bytes, and a 16-byte input gives 32.
            result = cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static byte[] decryptAES(byte[] content) {
        byte[] result = null;
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", new CryptoProvider());
            sr.setSeed(AES_KEY.getBytes());
            kgen.init(128, sr);
            SecretKeySpec key = new SecretKeySpec(kgen.generateKey().getEncoded(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec zeroIv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
            cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);
            result = cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String encrypt(String str) {
        String s = "";
        try {
            byte[] bin = encryptAES(str.getBytes("utf-8"));
            // If encryptAES failed, the null it returns makes bin2hex throw; the catch here leaves
            // the result empty.
            s = bin2hex(bin);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    public static String decrypt(String str) {
        String s = "";
        try {
            byte[] bin = hex2bin(str);
            // A wrong key, bad padding or malformed hex makes decryptAES return null, and the
            // String constructor's exception is caught, leaving the result empty.
            s = new String(decryptAES(bin), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }
}
