package com.zalrebex.project.core.services.aws.interfaces;

/**
 * Events of one file transfer, by transfer id: the id once it is created, progress in bytes,
 * completion with the local file path, and failure.
 */
public interface AwsEventCallback {
    void onCreateId(int id);

    void onProgress(int id, long progress);

    void onComplete(int id, String filePath);

    void onError(int id, Object error);

    void onFailed(int id);

    void onLowMemory(int id);

    /** Nothing was found to transfer, so no transfer id was created. */
    void onFetchFailed();
}
