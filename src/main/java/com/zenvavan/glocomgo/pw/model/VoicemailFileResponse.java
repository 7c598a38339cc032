/*
 * Maps the voicemail file reply: the file name, its folder and the encoded content. Only the file
 * request fills these fields; the other two commands leave them null.
 */
package com.zenvavan.glocomgo.pw.model;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to cmd_vm_get_file (the file base64 encoded in "data"), and to cmd_vm_delete and
 * cmd_vm_move_to_folder, which carry only the common result fields.
 */
public class VoicemailFileResponse extends PwResponse {

    /**
     * Holds the base64 text of the file; it stays null on the delete and move replies.
     */
    @SerializedName("data")
    private String data;

    @SerializedName("file")
    private String fileName;

    /**
     * "new" or "old".
     */
    @SerializedName("folder")
    private String folder;

    public String getData() {
        return data;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFolder() {
        return folder;
    }

    @Override
    public String toString() {
        // Prints the length of data instead of its content, giving 0 when data is null.
        return "VoicemailFileResponse{" +
                "fileName='" + fileName + '\'' +
                ", folder='" + folder + '\'' +
                ", dataLength=" + (data == null ? 0 : data.length()) +
                ", " + super.toString() +
                '}';
    }
}
