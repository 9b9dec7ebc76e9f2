package com.dev.downloader.constant;

/**
 * None: a request of its own. Parent: the first block of a merged range request, which carries the
 * request. Child: a later block served by its parent's request.
 */
public enum MultiRangeState {
    /**
     * Only a Parent gets ClientMergeResponseIo, and a Child is never handed to Worker.
     */
    None, Parent, Child
}
