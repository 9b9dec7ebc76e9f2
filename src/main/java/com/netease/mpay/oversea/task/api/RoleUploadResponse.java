package com.netease.mpay.oversea.task.api;

import java.util.HashMap;

/**
 * The role info as the server stored it.
 */
public class RoleUploadResponse {
    /**
     * Filled only by parseResult; empty, not null, when the answer carried no data.
     */
    public final HashMap<String, String> data = new HashMap<>();
}
