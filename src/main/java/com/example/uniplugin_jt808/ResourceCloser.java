/*
 * Releases a resource with the call that matches its runtime type, checked in a fixed order:
 * AutoCloseable first, then executors through ExecutorShutdown, then Android types that use
 * recycle or release. Any other object, including null, ends in IllegalArgumentException.
 */
package com.example.uniplugin_jt808;

import android.content.ContentProviderClient;
import android.content.res.TypedArray;
import android.drm.DrmManagerClient;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

public final class ResourceCloser {

    public static void closeResource(Object resource) throws Exception {
        // Order matters: an object that is AutoCloseable and also one of the later types is
        // closed, not released.
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
        } else if (resource instanceof ExecutorService) {
            ExecutorShutdown.shutdownAndAwait((ExecutorService) resource);
        } else if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
        } else if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
        } else if (resource instanceof MediaDrm) {
            ((MediaDrm) resource).release();
        } else if (resource instanceof DrmManagerClient) {
            ((DrmManagerClient) resource).release();
        } else if (resource instanceof ContentProviderClient) {
            ((ContentProviderClient) resource).release();
        } else {
            IllegalArgumentThrower.fail(resource);
        }
    }

    private ResourceCloser() {}
}
