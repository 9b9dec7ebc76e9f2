// Stand-in for Login with Amazon: the listener of a call that succeeds or fails.
package com.amazon.identity.auth.device.api;

public interface Listener<T, U> {
    void onSuccess(T result);

    void onError(U error);
}
