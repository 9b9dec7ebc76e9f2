/*
 * Wraps a JDK MessageDigest for the named algorithm, so that results come out as lowercase hex.
 * Each call makes a fresh digest whose state carries across update calls until a result is taken.
 */
package com.dev.downloader.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the hash a file names as its "chf" (any MessageDigest name: MD5, SHA-1, SHA-256).
 */
public class HashBytesFactory {

    public static HashBytesInterface createImpl(String chf) {
        try {
            final MessageDigest digest = MessageDigest.getInstance(chf);
            return new HashBytesInterface() {
                @Override
                public void reset() {
                    digest.reset();
                }

                @Override
                public void update(byte[] bytes, int offset, int len) {
                    digest.update(bytes, offset, len);
                }

                @Override
                public String getResult() {
                    StringBuilder hex = new StringBuilder();
                    // digest() finishes the hash and resets the digest, so a second getResult with
                    // no new input gives the hash of nothing.
                    for (byte b : digest.digest()) {
                        hex.append(String.format("%02x", b));
                    }
                    return hex.toString();
                }

                @Override
                public String getResult(byte[] bytes, int offset, int len) {
                    // Resets first, so bytes fed in earlier do not mix into this one-shot hash.
                    reset();
                    update(bytes, offset, len);
                    return getResult();
                }
            };
        } catch (NoSuchAlgorithmException e) {
            // An unknown name fails here, when the hash is made, rather than later during the file
            // check.
            throw new IllegalArgumentException("unknown chf: " + chf);
        }
    }
}
