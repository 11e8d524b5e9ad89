package com.lanmetro.common.library.datastruct;

/** A volume (or storage pool) of the NAS an app can be installed on. */
public class QCL_VolumeInfo {

    private final boolean mIsStoragePool;
    private String mVolumeLabel = "";
    private String mVolumeNumber = "";

    public QCL_VolumeInfo() {
        this(false);
    }

    /** @param isStoragePool true when the entry is a storage pool rather than a volume */
    public QCL_VolumeInfo(boolean isStoragePool) {
        mIsStoragePool = isStoragePool;
    }

    public String getVolumeLabel() { return mVolumeLabel; }
    public void setVolumeLabel(String label) { mVolumeLabel = label == null ? "" : label; }
    public String getVolumeNumber() { return mVolumeNumber; }
    public void setVolumeNumber(String number) { mVolumeNumber = number == null ? "" : number; }
}
