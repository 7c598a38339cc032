/*
 * Describes a local file attached to a chat message: its URI, MIME type, name and size, plus
 * whether it should be compressed and where a compressed copy is kept. getKind sorts the MIME type
 * into a coarse category, and isPreviewable checks that category against the file name's extension
 * to decide whether a preview can be shown. The fields carry Gson names, so an instance can be
 * written to JSON and read back.
 */
package com.zenvavan.glocomgo.ui.chat;

import app.util.FileInfoResolver;

import com.google.gson.annotations.SerializedName;

public class LocalFileInfo {

    /**
     * Package-private, so code in this package can read it directly; the media view holder does so
     * and parses it as a Uri.
     */
    @SerializedName("file_uri")
    String fileUri;
    @SerializedName("content_type")
    String contentType;
    @SerializedName("file_name")
    String fileName;
    @SerializedName("file_size")
    long fileSize;
    /**
     * Whether the media should be compressed.
     */
    @SerializedName("compress_media")
    boolean compressMedia;
    /**
     * Path of the compressed file.
     */
    @SerializedName("compressed_path")
    String compressedPath;

    /**
     * compressMedia starts false and compressedPath null until their setters are called.
     */
    public LocalFileInfo(String fileUri, String contentType, String fileName, long fileSize) {
        this.fileUri = fileUri;
        this.contentType = contentType;
        this.fileName = fileName;
        this.fileSize = fileSize;
    }

    /**
     * image, video, audio, gif, pdf, other
     *
     * @return media kind
     */
    public String getKind() {
        // A missing type is classed as other rather than raising an error.
        if (contentType == null) {
            return "other";
        }
        // The exact gif and pdf checks run before the prefix checks, so image/gif yields gif and
        // not image.
        if (contentType.equals("image/gif")) {
            return "gif";
        }
        if (contentType.equals("application/pdf")) {
            return "pdf";
        }
        if (contentType.startsWith("image/")) {
            return "image";
        }
        if (contentType.startsWith("video/")) {
            return "video";
        }
        if (contentType.startsWith("audio/")) {
            return "audio";
        }
        return "other";
    }

    /**
     * Unlike getKind, this counts image/gif as an image, because it only checks the prefix.
     */
    public boolean isImage() {
        return contentType != null && contentType.startsWith("image/");
    }

    public boolean isVideo() {
        return contentType != null && contentType.startsWith("video/");
    }

    /**
     * Whether this file can be previewed.
     */
    public boolean isPreviewable() {
        // Without a name there is no extension to check, so nothing is previewable.
        if (fileName == null) {
            return false;
        }

        // The kind and the extension must both match. For example, image/png named a.png is
        // previewable, image/png named a.tiff is not, and image/gif never is, because its kind is
        // gif. The extension is compared exactly as getExtension returns it.
        if ("image".equals(getKind())) {
            String ext = FileInfoResolver.getExtension(fileName);
            if (ext != null) {
                switch (ext) {
                    case "png":
                    case "jpg":
                    case "jpeg":
                    case "bmp":
                    case "webp":
                        return true;
                }
            }
        } else if ("video".equals(getKind())) {
            // Among videos, only the mp4 extension is accepted.
            String ext = FileInfoResolver.getExtension(fileName);
            if (ext != null) {
                switch (ext) {
                    case "mp4":
                        return true;
                }
            }
        }
        return false;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }


    @Override
    public String toString() {
        return "LocalFileInfo{" +
                "fileUri='" + fileUri + '\'' +
                ", contentType='" + contentType + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", compressMedia=" + compressMedia +
                ", compressedFilePath='" + compressedPath + '\'' +
                '}';
    }

    public String getCompressedPath() {
        return compressedPath;
    }

    /**
     * The parameter name differs, but this sets compressedPath, which toString prints as
     * compressedFilePath.
     */
    public void setCompressedPath(String compressedFilePath) {
        this.compressedPath = compressedFilePath;
    }

    public boolean isCompressMedia() {
        return compressMedia;
    }

    public void setCompressMedia(boolean compressMedia) {
        this.compressMedia = compressMedia;
    }
}
