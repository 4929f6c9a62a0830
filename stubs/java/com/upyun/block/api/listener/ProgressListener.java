/*
 * Stand-in for the UpYun block upload SDK (com.upyun.block.api.listener.ProgressListener), which
 * no registry serves.
 */
package com.upyun.block.api.listener;

/**
 * Told how many bytes of the file have been stored.
 */
public interface ProgressListener {
    void transferred(long transferredBytes, long totalBytes);
}
