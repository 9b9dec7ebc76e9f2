/*
 * Pins how RequestException's static predicates classify its error codes and how toResultCode maps
 * them, and that an exception built from a LoginError carries its code and message.
 */
package com.netease.mpay.oversea.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RequestExceptionTest {
    @Test
    public void expiredOrInvalidLoginsLogOutAndAreTokenErrors() {
        // Expired and invalid logins count as cancelled and an invalid session does not, yet all
        // three count as token errors while ERR_NO_ACCOUNT does not.
        assertTrue(RequestException.isCancelled(RequestException.ERR_LOGIN_EXPIRED));
        assertTrue(RequestException.isCancelled(RequestException.ERR_LOGIN_INVALID));
        assertFalse(RequestException.isCancelled(RequestException.ERR_SESSION_INVALID));
        assertTrue(RequestException.isTokenError(RequestException.ERR_SESSION_INVALID));
        assertTrue(RequestException.isTokenError(RequestException.ERR_LOGIN_EXPIRED));
        assertFalse(RequestException.isTokenError(RequestException.ERR_NO_ACCOUNT));
    }

    @Test
    public void aCancelIsForwardedAndOnlyServerCodesBecomeTheGenericFailure() {
        assertTrue(RequestException.isForwardedError(RequestException.ERR_USER_CANCEL));
        assertTrue(RequestException.isUserCancelled(RequestException.ERR_USER_CANCEL));
        assertFalse(RequestException.isGuestFallback(RequestException.ERR_USER_CANCEL));
        // ERR_DEVICE becomes 10001, while a value such as 10003 passes through unchanged.
        assertEquals(10001, RequestException.toResultCode(RequestException.ERR_DEVICE));
        assertEquals(10003, RequestException.toResultCode(10003));
        RequestException e = new RequestException(new LoginError(RequestException.ERR_NO_ACCOUNT, "gone"));
        assertEquals(RequestException.ERR_NO_ACCOUNT, e.code);
        assertEquals("gone", e.getError().message);
    }
}
