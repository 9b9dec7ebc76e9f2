// Stand-in for Login with Amazon: a sign-in the user backed out of.
package com.amazon.identity.auth.device.api.authorization;

public class AuthCancellation {
}
