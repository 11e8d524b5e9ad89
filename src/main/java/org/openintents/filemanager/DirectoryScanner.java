/*
 * Builds the listing of one folder on its own thread and hands it to the caller's handler. run()
 * sorts each visible child into the storage-root, folder or file list, notes the .nomedia marker,
 * sorts folders and files by name and posts the result once. The cancel flag is read between
 * entries and again on the handler's thread before delivery, so a cancelled scan delivers nothing.
 */
package org.openintents.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.zendavel.qmail.common.MultiIconUtil;

import org.openintents.filemanager.util.MessageDef;
import org.openintents.filemanager.util.MimeTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Lists one folder off the main thread and posts the result to the handler as
 * MessageDef.MESSAGE_SHOW_DIRECTORY_CONTENTS (obj = DirectoryContents). Setting cancel on the handler's
 * thread drops the result.
 * Hidden entries are skipped; writableOnly keeps only folders the app can write to, directoriesOnly drops files.
 */
public class DirectoryScanner extends Thread {

    public boolean cancel = false;

    private final File mDirectory;
    private final Context mContext;
    private final Handler mHandler;
    private final MimeTypes mMimeTypes;
    private final String mSdCardPath;
    private final boolean mWritableOnly;
    private final boolean mDirectoriesOnly;

    public DirectoryScanner(File directory, Context context, Handler handler, MimeTypes mimeTypes, String sdCardPath,
                            boolean writableOnly, boolean directoriesOnly) {
        super("DirectoryScanner");
        mDirectory = directory;
        mContext = context;
        mHandler = handler;
        mMimeTypes = mimeTypes;
        mSdCardPath = sdCardPath;
        mWritableOnly = writableOnly;
        mDirectoriesOnly = directoriesOnly;
    }

    @Override
    public void run() {
        DirectoryContents contents = new DirectoryContents();
        List<IconifiedText> listSdCard = new ArrayList<>();
        List<IconifiedText> listDir = new ArrayList<>();
        List<IconifiedText> listFile = new ArrayList<>();
        // listFiles returns null for a null folder, a plain file or an unreadable folder. In those
        // cases the three lists stay empty and an empty result is still posted.
        File[] files = mDirectory != null ? mDirectory.listFiles() : null;
        String parent = mDirectory != null ? mDirectory.getAbsolutePath() : "";
        // Loaded once and shared by every folder row.
        Drawable folderIcon = ContextCompat.getDrawable(mContext, MultiIconUtil.ICON_FOLDER);
        if (files != null) {
            for (File file : files) {
                // Cancelled mid-scan: returns before anything is posted, so the handler gets no
                // message at all.
                if (cancel) {
                    return;
                }
                String name = file.getName();
                // Checked before the hidden-name skip below, because ".nomedia" itself starts with
                // a dot and would never reach a later check.
                if (name.equals(".nomedia")) {
                    contents.noMedia = true;
                }
                if (name.startsWith(".")) {
                    continue;
                }
                Date date = new Date(file.lastModified());
                if (file.isDirectory()) {
                    // The write check applies to folders only; files are kept whatever their
                    // permission.
                    if (mWritableOnly && !file.canWrite()) {
                        continue;
                    }
                    IconifiedText item = new IconifiedText(name, "", folderIcon, date, true, parent);
                    // This is an exact string match on the absolute path. With mSdCardPath
                    // "/mnt/sd", the folder "/mnt/sd" goes to listSdCard and "/mnt/sd/x" goes to
                    // listDir.
                    if (mSdCardPath != null && !mSdCardPath.isEmpty() && file.getAbsolutePath().equals(mSdCardPath)) {
                        listSdCard.add(item);
                    } else {
                        listDir.add(item);
                    }
                } else if (!mDirectoriesOnly) {
                    // Takes the text after the last dot: "a.tar.gz" gives "gz", "readme" gives ""
                    // and "note." gives "".
                    String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "";
                    // Without a MIME table the icon lookup gets "" instead of
                    // MimeTypes.DEFAULT_MIME_TYPE.
                    String mimeType = mMimeTypes != null ? mMimeTypes.getMimeType(name) : "";
                    Drawable icon = ContextCompat.getDrawable(mContext, MultiIconUtil.getIconResIdByExtension(extension, mimeType));
                    String info = QCL_FileSizeConvert.convertToStringRepresentation(mContext, file.length());
                    listFile.add(new IconifiedText(name, info, icon, date, false, parent));
                }
            }
        }
        // Both lists are sorted case-insensitively by name through IconifiedText.compareTo;
        // listSdCard is left in listing order.
        Collections.sort(listDir);
        Collections.sort(listFile);
        contents.listSdCard = listSdCard;
        contents.listDir = listDir;
        contents.listFile = listFile;
        if (mHandler != null) {
            // cancel is set on the handler's thread, so it is checked there, right before the
            // result is handled: a scan cancelled while it posts is still dropped
            mHandler.post(() -> {
                if (!cancel) {
                    mHandler.dispatchMessage(mHandler.obtainMessage(MessageDef.MESSAGE_SHOW_DIRECTORY_CONTENTS, contents));
                }
            });
        }
    }
}
