package lib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Resumen de 16 bytes con el que se guardan las contraseñas (DBA.key, SYS.USERS.PASSWORD).
 */
public final class PasswordHash {
    private PasswordHash() {}

    public static byte[] hash(String password) {
        try {
            // A null password throws NullPointerException here.
            return MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean matches(byte[] key, String password) {
        // A null key or password never matches; a key of another length gives false.
        return key != null && password != null && MessageDigest.isEqual(key, hash(password));
    }
}
