/*
 * Checks toErrorCode: each LOGIN_FAILED code in codes maps to the error at the same index, e.g. 3
 * gives 10007, and a cancel without a code and a null failure both give 10001.
 */
package com.netease.mpay.oversea.thirdapi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GoogleLoginProviderTest {

    @Test
    public void failureCodesMapToTheLoginErrors() {
        int[] codes = {1, 9, 3, 19, 2, 18, 16, 13};
        int[] errors = {10005, 10005, 10007, 10007, 10006, 10006, 10001, 10001};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(errors[i], GoogleLoginProvider.toErrorCode(new LoginFailure(LoginFailure.FailureKind.LOGIN_FAILED, codes[i])));
        }
        // a cancel carries no code
        assertEquals(10001, GoogleLoginProvider.toErrorCode(new LoginFailure(LoginFailure.FailureKind.LOGIN_CANCEL)));
        assertEquals(10001, GoogleLoginProvider.toErrorCode(null));
    }
}
