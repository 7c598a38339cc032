package com.zenvavan.glocomgo.pw.model;

import java.util.List;

import wh.c_2;

import app.chat.Extension;

/**
 * extensions and archived have no default and may be null. checksum starts as an empty string and
 * checksumResult as 0.
 */
public class ExtensionsResponse extends PwResponse {

    @c_2("extensions")
    private List<Extension> extensions;

    @c_2("archived")
    private List<Extension> archived;

    @c_2("checksum")
    private String checksum = "";

    @c_2("checksum_result")
    private int checksumResult = 0;

    public List<Extension> getArchived() {
        return archived;
    }

    public String getChecksum() {
        return checksum;
    }

    public int getChecksumResult() {
        return checksumResult;
    }

    public List<Extension> getExtensions() {
        return extensions;
    }
}
