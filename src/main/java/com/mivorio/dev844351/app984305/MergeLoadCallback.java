/*
 * FileDeleteTask callback for deleting a merged cache file; it keeps the service and path, and
 * onComplete takes no action.
 */
package com.mivorio.dev844351.app984305;

import unnamed.FileDeleteTask;

final class MergeLoadCallback
        implements FileDeleteTask.Callback {
    final String path;
    final AudioCacheService service;

    MergeLoadCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean success) {
    }
}
