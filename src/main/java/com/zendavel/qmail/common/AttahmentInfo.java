/*
 * Mutable holder for a total size and a has-folder flag. The size is a boxed Long starting at 0
 * that the setter can set to null, and the flag starts false.
 */
package com.zendavel.qmail.common;

public class AttahmentInfo {
    Long totalSize = 0L;
    boolean hasFolder = false;

    public Long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(Long totalSize) {
        this.totalSize = totalSize;
    }

    public boolean isHasFolder() {
        return hasFolder;
    }

    public void setHasFolder(boolean hasFolder) {
        this.hasFolder = hasFolder;
    }
}
