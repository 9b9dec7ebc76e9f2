// Stand-in for Login with Amazon: an error of an authorization call.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
