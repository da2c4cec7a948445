package com.cydedex.cloud_memory.transfer;

/**
 * A cloud memory file as the page describes it when it asks for a download (JSON): its name,
 * its size in bytes and its MD5 hash.
 */
public class RemoteFileInfo {
    private String name;
    private String size;
    private String hash;

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getHash() {
        return hash;
    }
}
