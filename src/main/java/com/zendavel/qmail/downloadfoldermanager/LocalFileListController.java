/*
 * Lists one local directory as QCL_FileItem entries, filling name, path, formatted time, size,
 * folder flag, extension, ID3 data and a type derived from the MIME type, and skipping hidden
 * entries unless they are requested.
 */
package com.zendavel.qmail.downloadfoldermanager;

import android.content.Context;
import android.os.Handler;

import com.lanmetro.common.library.datastruct.QCL_FileItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.openintents.filemanager.util.MimeTypes;

public class LocalFileListController {
    /**
     * Returns null, not an empty list, for a path that is not a directory, that cannot be listed
     * or that has no entries; if all entries are hidden and filtered out, it returns an empty
     * list.
     */
    public static ArrayList<QCL_FileItem> getFileListInFolder(final String path, Context context, Handler handler, boolean hasHiddenFiles) {
        File rootFolder = new File(path);
        if (!rootFolder.isDirectory()) {
            return null;
        }
        File[] fileList = rootFolder.listFiles();
        if (fileList == null || fileList.length <= 0) {
            return null;
        }
        ArrayList<QCL_FileItem> fileItems = new ArrayList<QCL_FileItem>();
        // Times are formatted as year/month/day followed by 24-hour time.
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        for (File file : fileList) {
            if (!hasHiddenFiles && file.isHidden()) {
                continue;
            }
            QCL_FileItem itemData = new QCL_FileItem();
            String fileName = file.getName();
            itemData.setName(fileName);
            itemData.setLocalFile(true);
            itemData.setPath(path);
            itemData.setOriginalPath(path);
            Date lastModDate = new Date(file.lastModified());
            String displayStr = df.format(lastModDate).toString();
            itemData.setTime(displayStr);
            // For a directory this is File.length's value, not the total of its contents.
            String size = String.valueOf(file.length());
            String fileExtension = "";
            itemData.setSize(size);
            boolean isFolder = file.isDirectory();
            itemData.setHasSubFolder(isFolder);
            if (isFolder) {
                itemData.setType("Folder");
            } else {
                // Takes the text after the last dot: "archive.tar.gz" gives "gz", and a name with
                // no dot, such as "README", gives the whole name.
                fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1);
                itemData.setExtention(fileExtension);
            }
            String folderPath = path;
            String fullPath = folderPath + "/" + fileName;
            FileListManagerUtil.getID3Info(fullPath, itemData); //.mp3 parser;
            MimeTypes mimetypes = FileListManagerUtil.getMimeTypes(context);
            // getMimeType must not return null, since startsWith is called on it. These checks
            // also run for folders, so a matching audio, video or image type replaces "Folder".
            String mimeType = mimetypes.getMimeType(fileName);
            if (mimeType.startsWith("audio/")) {
                itemData.setType("audio");
            } else if (mimeType.startsWith("video/")) {
                itemData.setType("video");
            } else if (mimeType.startsWith("image/")) {
                itemData.setType("image");
            }

            fileItems.add(itemData);
        }
        return fileItems;
    }
}
