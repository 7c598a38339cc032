/*
 * Gson-mapped response that adds an uploaded-file descriptor and a timestamp to the fields
 * inherited from PwResponse. Its getters expose both values, and toString renders them.
 */
package com.zenvavan.glocomgo.ui.chat;

import com.zenvavan.glocomgo.api.FileUploadResponse;
import com.zenvavan.glocomgo.pw.model.PwResponse;

import com.google.gson.annotations.SerializedName;

public class ChatFileSyncResponse extends PwResponse {
    @SerializedName("file")
    private FileUploadResponse file;

    /**
     * Remains 0 when the JSON has no "timestamp" key, because Gson leaves a primitive field at its
     * default.
     */
    @SerializedName("timestamp")
    private long timestamp;

    public FileUploadResponse getFile() {
        return file;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "ChatFileSyncResponse{" +
                "file=" + file +
                ", timestamp=" + timestamp +
                '}';
    }
}
