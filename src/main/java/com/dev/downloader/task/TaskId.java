/*
 * Gives each instance a random UUID text as its id, fixed at creation.
 */
package com.dev.downloader.task;

import java.util.UUID;

public class TaskId {

    private final String value = UUID.randomUUID().toString();

    public String value() {
        return value;
    }
}
