// Stand-in for Login with Amazon: a scope a sign-in asks for (the stand-in grants every scope).
package com.amazon.identity.auth.device.api.authorization;

public class Scope {
    private final String name;

    Scope(String name) {
        this.name = name;
    }
}
