package com.vellato.auth;

/**
 * Outcome of a login or register attempt: success, or failure with the message shown to the
 * player.
 */
public class AuthResult {
    private final boolean success;
    private final String message;

    private AuthResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static AuthResult success() {
        return new AuthResult(true, "");
    }

    public static AuthResult fail(String message) {
        return new AuthResult(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
