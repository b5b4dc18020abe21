/*
 * Encrypts strings with a fixed key and IV built in the constructor from hex literals, and offers
 * static helpers to convert between bytes, hex text and UTF-8 strings. The constructor decodes the
 * key bytes, the key algorithm name and the cipher transformation name through hexToBytes and
 * hexToString. encrypt reinitialises the cipher before each use and returns raw cipher bytes,
 * which toHex can turn into text.
 */
package com.welravo.mygenie.core;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper {

    private Cipher cipher;
    private IvParameterSpec ivSpec;
    private SecretKeySpec keySpec;

    public EncryptionHelper(Context context) {
        try {
            ivSpec = new IvParameterSpec(hexToBytes("3f342b23662a245e564e6b385f575e52"));
            keySpec = new SecretKeySpec(hexToBytes("76374b4bd0b9f9995d9345a256f910c5447c54a109bf40e5c261e052c045db43"), hexToString("414553"));
            // The transformation literal goes through hexToString twice, so it is hex text of hex
            // text.
            cipher = Cipher.getInstance(hexToString(hexToString("34313435353332663433343234333266353034623433353333353530363136343634363936653637")));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException npe) {

        } catch (Exception e) {

        }
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return null;
        StringBuffer result = new StringBuffer();
        int len = buf.length;
        for (int i = 0; i < len; i++) {
            StringBuffer intString;
            // Bytes below 16 get a leading zero so each byte yields exactly two digits, e.g. 0x0a
            // becomes "0a" rather than "a".
            if ((buf[i] & 0xff) < 16) {
                intString = result.append("0").append(Integer.toHexString(0xFF & buf[i]));
                result = intString;
            } else {
                intString = result.append(Integer.toHexString(0xFF & buf[i]));
                result = intString;
            }
        }
        return result.toString();
    }

    public static byte[] hexToBytes(String hexString) {
        // Null, empty or one-character input gives null instead of an empty array.
        if (hexString == null || hexString.length() < 2) {
            return null;
        } else {
            // An odd-length string drops its last digit because len is length / 2: "abc" gives the
            // single byte 0xab.
            int len = hexString.length() / 2;
            byte[] buffer = new byte[len];
            for (int i = 0; i < len; i++) {
                // parseInt throws NumberFormatException on a non-hex pair, and the cast keeps only
                // the low 8 bits, so "ff" is stored as -1.
                buffer[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
            }
            return buffer;
        }
    }

    public static String hexToString(String hexString) throws UnsupportedEncodingException {
        if (hexString == null || hexString.length() < 2) {
            return null;
        } else {
            return new String(hexToBytes(hexString), "UTF-8");
        }
    }

    public byte[] encrypt(String seed)
            throws Exception {
        // Empty input is rejected before the cipher is touched.
        if (seed == null || seed.length() == 0) {
            throw new Exception("Empty string");
        }
        try {
            // Initialising on every call resets the cipher state with the same key and IV each
            // time.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(seed.getBytes("UTF-8"));
        } catch (Exception e) {
            // Any failure is rethrown as a plain Exception that carries only the original message.
            throw new Exception("" + e.getMessage());
        }
    }
}
