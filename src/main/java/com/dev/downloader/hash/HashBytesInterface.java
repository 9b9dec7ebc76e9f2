package com.dev.downloader.hash;

/**
 * A hash over bytes, given as lowercase hex.
 */
public interface HashBytesInterface {

    void reset();

    void update(byte[] bytes, int offset, int len);

    /**
     * Hex of everything fed since the last reset.
     */
    String getResult();

    String getResult(byte[] bytes, int offset, int len);
}
