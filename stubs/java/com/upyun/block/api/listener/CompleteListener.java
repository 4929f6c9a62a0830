/*
 * Stand-in for the UpYun block upload SDK (com.upyun.block.api.listener.CompleteListener), which
 * no registry serves.
 */
package com.upyun.block.api.listener;

/**
 * Called once when an upload ends.
 */
public interface CompleteListener {
    /**
     * @param isComplete true if the file was stored
     * @param result     the service's answer (JSON with "path", the stored path), null on failure
     * @param error      why the upload failed, null on success
     */
    void result(boolean isComplete, String result, String error);
}
