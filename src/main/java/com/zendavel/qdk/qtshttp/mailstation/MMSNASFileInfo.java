/*
 * Holds one parsed file-list answer from parseFileInfo: the items on this page and the total count
 * the NAS reported, which can exceed the list size when results are paged.
 */
package com.zendavel.qdk.qtshttp.mailstation;

import com.lanmetro.common.library.datastruct.QCL_FileItem;
import java.util.ArrayList;

/**
 * A page of NAS files or the shared folders (filemanager.php get_list, get_tree).
 */
public class MMSNASFileInfo {

    /**
     * Replaced, not copied, by setNasFileList, so this object and the caller share the list that
     * is passed in.
     */
    private ArrayList<QCL_FileItem> mNasFileList = new ArrayList<>();
    private int mTotal = 0;

    public ArrayList<QCL_FileItem> getNasFileList() {
        return mNasFileList;
    }

    public void setNasFileList(ArrayList<QCL_FileItem> value) {
        mNasFileList = value;
    }

    public int getTotal() {
        return mTotal;
    }

    public void setTotal(int value) {
        mTotal = value;
    }
}
