/*
 * Carries a shared file's display name and its size in bytes.
 */
package com.smiletiger.wpcommon;

public class FileInfo {
    public String name;
    public long size;

    public FileInfo(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
