package com.netease.mpay.oversea.storage.model;

import java.io.Serializable;

/**
 * A host picked by the speed test, valid until expireTime for one server-list version.
 */
public class HostEntry implements Serializable {
    /**
     * Java-serialized inside HostList, so changing fields changes the stored bytes.
     */
    public String name;
    public String host;
    public String version;
    public long expireTime;
    public String defaultHost;
}
