// Stand-in for Login with Amazon: the signed-in user.
package com.amazon.identity.auth.device.api.authorization;

public class User {
    private final String userId;

    User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
