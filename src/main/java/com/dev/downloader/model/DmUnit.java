package com.dev.downloader.model;

import com.dev.downloader.task.GroupTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One client's queue of waiting jobs, its running jobs and the download ids in use.
 */
public class DmUnit {

    public final int clientIndex;
    public final Queue<SubStore> queue = new LinkedList<>();
    public final List<GroupTask> ingJob = new ArrayList<>();
    /**
     * idSet is a concurrent set; queue and ingJob are plain collections with no locking of their
     * own.
     */
    public final Set<String> idSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public DmUnit(int clientIndex) {
        this.clientIndex = clientIndex;
    }
}
