/*
 * Hashes and checks passwords and tokens with BCrypt, reading the cost factor from the config at
 * each hash call. Checking reads salt and cost from the stored hash, so a changed cost affects
 * only new hashes.
 */
package com.vellato.util;

import com.vellato.config.VellaToConfig;

import org.mindrot.jbcrypt.BCrypt;

public class PasswordUtil {

    public static String hash(String password) {
        int costFactor = VellaToConfig.get().bcryptCostFactor;
        return BCrypt.hashpw(password, BCrypt.gensalt(costFactor));
    }

    public static boolean verify(String password, String hash) {
        return BCrypt.checkpw(password, hash);
    }

    public static String hashToken(String token) {
        int costFactor = VellaToConfig.get().bcryptCostFactor;
        return BCrypt.hashpw(token, BCrypt.gensalt(costFactor));
    }

    public static boolean verifyToken(String token, String hash) {
        return BCrypt.checkpw(token, hash);
    }
}
