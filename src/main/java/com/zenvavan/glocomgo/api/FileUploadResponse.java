/*
 * Holds the server's reply after a file upload, filled by Gson from the JSON keys named in each
 * SerializedName, and turns it into display text. The no-argument constructor lets Gson build an
 * instance. The name-only constructor creates a placeholder with empty strings, zero sizes and
 * type "other". getMessage picks a localized summary by type, and getScaledThumbDimensions parses
 * the thumbnail size into numbers.
 */
package com.zenvavan.glocomgo.api;

import android.content.Context;

import com.snetconnect.mobile6.R;

import com.google.gson.annotations.SerializedName;

/**
 * This class is response form server after pload file
 *
 */
public class FileUploadResponse {

    @SerializedName("id")
    String id;

    @SerializedName("name")
    String name;

    @SerializedName("size")
    int size;

    @SerializedName("type")
    String type;

    @SerializedName("dimensions")
    String dimensions;

    @SerializedName("thumbnail")
    String thumbnail;

    @SerializedName("thumb_size")
    int thumbSize;

    @SerializedName("thumb_dim")
    String thumbDim;

    @SerializedName("duration")
    String duration;

    public FileUploadResponse() {
    }

    /**
     * The placeholder leaves duration null. Its "other" type makes getMessage fall to the default
     * branch, which shows the file name.
     */
    public FileUploadResponse(String name) {
        this.id = "";
        this.name = name;
        this.size = 0;
        this.type = "other";
        this.dimensions = "";
        this.thumbnail = "";
        this.thumbSize = 0;
        this.thumbDim = "";
    }

    public String getDuration() {
        return duration;
    }


    /**
     * Returns "" when name or type is null. The types "video", "image" and "gif" get fixed
     * messages, and any other type gets a message built with the file name.
     */
    public String getMessage(Context context) {
        if (name != null && type != null) {
            // The String switch is case-sensitive, so "Image" takes the default branch.
            switch (type) {
                case "video":
                    return context.getString(R.string.video_message);
                case "image":
                    return context.getString(R.string.photo_message);
                case "gif":
                    return context.getString(R.string.gif_message);
                default:
                    return context.getString(R.string.last_message_file, name);
            }
        }
        return "";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public String getThumbDim() {
        return thumbDim;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * For example, thumbDim "40x30" gives {200, 150}. A null value, or one that does not split
     * into exactly two parts (such as "40"), gives {0, 0}. A part that is not a number throws
     * NumberFormatException.
     */
    public int[] getScaledThumbDimensions() {
        int[] dimensions = new int[]{0, 0};

        if(thumbDim == null){
            return dimensions;
        }
        String[] thumbDimensions = thumbDim.split("x");
        if (thumbDimensions.length != 2) {
            return dimensions;
        }

        dimensions[0] = Integer.parseInt(thumbDimensions[0]) * 5;
        dimensions[1] = Integer.parseInt(thumbDimensions[1]) * 5;

        return dimensions;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "FileUploadResponse{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", size=" + size +
                ", type='" + type + '\'' +
                ", dimensions='" + dimensions + '\'' +
                ", thumbnail='" + thumbnail + '\'' +
                ", thumbSize=" + thumbSize +
                ", thumbDim='" + thumbDim + '\'' +
                ", duration='" + duration + '\'' +
                '}';
    }
}
