package com.netease.mpay.oversea.login2;

/**
 * The hash of the role info last sent, shared by all API instances of the process.
 */
public class RoleInfoCache {
    /**
     * Static and not persisted: it lasts until the process ends.
     */
    public static String infoHash = "";
}
