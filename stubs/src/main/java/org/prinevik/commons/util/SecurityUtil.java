/* Plain stand-in for the platform class of the same name. */
package org.prinevik.commons.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Reversible encryption (AES-GCM, key derived from the system property prinevik.secret),
 * per-session CSRF tokens, signed expiring nonces and input checks.
 */
public class SecurityUtil {

    private static final String CSRF_TOKEN_NAME = "CSRFTOKEN";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final SecretKeySpec KEY = new SecretKeySpec(
            sha256(System.getProperty("prinevik.secret", "prinevik-stand-in-secret")), "AES");

    public static String encrypt(String content) {
        if (content == null) {
            return null;
        }
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /** The decrypted text, or null when content is null or not a value made by encrypt. */
    public static String decrypt(String content) {
        if (content == null) {
            return null;
        }
        try {
            byte[] data = Base64.getUrlDecoder().decode(content);
            if (data.length < 28) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The encryption key in use (null would mean encryption is unavailable). */
    public static Object getDataEncryption() {
        return KEY;
    }

    public static String getCsrfTokenName() {
        return CSRF_TOKEN_NAME;
    }

    /** The CSRF token of the request's session; created on first use. */
    public static String getCsrfTokenValue(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        String token = (String) session.getAttribute(CSRF_TOKEN_NAME);
        if (token == null) {
            byte[] bytes = new byte[24];
            RANDOM.nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            session.setAttribute(CSRF_TOKEN_NAME, token);
        }
        return token;
    }

    /** A nonce bound to the attributes, valid for lifetime hours. */
    public static String generateNonce(String[] attributes, int lifetime) {
        long expiry = System.currentTimeMillis() + lifetime * 3600_000L;
        return expiry + "_" + sign(attributes, expiry);
    }

    public static boolean verifyNonce(String nonce, String[] attributes) {
        if (nonce == null || nonce.indexOf('_') < 1) {
            return false;
        }
        try {
            long expiry = Long.parseLong(nonce.substring(0, nonce.indexOf('_')));
            String signature = nonce.substring(nonce.indexOf('_') + 1);
            return expiry >= System.currentTimeMillis() && MessageDigest.isEqual(
                    signature.getBytes(StandardCharsets.UTF_8), sign(attributes, expiry).getBytes(StandardCharsets.UTF_8));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Returns the value unchanged; refuses a value that carries markup or quote characters. */
    public static String validateStringInput(String value) {
        if (value != null && value.matches("(?s).*[<>\"'].*")) {
            throw new IllegalArgumentException("Invalid input");
        }
        return value;
    }

    private static String sign(String[] attributes, long expiry) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY.getEncoded(), "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    mac.doFinal((String.join("\u0000", attributes) + "\u0000" + expiry).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("Signing failed", e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
