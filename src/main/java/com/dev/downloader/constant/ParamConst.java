package com.dev.downloader.constant;

public class ParamConst {

    /**
     * The unit of the client named "default", as DownloadManager.process indexes clients by name
     * hash.
     */
    public static final int DEFAULT_CLIENT_INDEX = "default".hashCode();
}
