/*
 * Picks an icon for a file: audio gets a song thumbnail and everything else a generic file icon.
 * Depending on the overload, the choice rests on an extension lookup, the item's type string or a
 * MIME type.
 */
package org.openintents.filemanager.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.zendavel.qmail.R;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_FileListDefineValue;

public class MultiIcon {
    public static Drawable iconfilter(String extention, Context context) {
        // An extension counts as audio only when AUDIO_TYPE_LIST maps it to a non-empty string;
        // this overload looks up the extension exactly as given, without lower-casing.
        if (QCL_FileListDefineValue.AUDIO_TYPE_LIST.get(extention) != null && QCL_FileListDefineValue.AUDIO_TYPE_LIST.get(extention).length() > 0) {
            return context.getResources().getDrawable(R.drawable.thumbnail_view_song);
        } else {
            return context.getResources().getDrawable(R.drawable.icon_file_undefined);
        }
    }//End iconfilter

    public static int iconLargefilter(QCL_FileItem node) {
        String extention = node.getExtention().toLowerCase();
        // Only 'mp3' is checked by extension here, unlike the audio list that iconfilter consults.
        if (node.getType().equals("audio") || extention.equals("mp3")) {
            return R.drawable.thumbnail_view_song_large;
        } else {
            return R.drawable.icon_filebig_undefined;
        }
    }//End iconLargefilter

    public static int iconfilter(QCL_FileItem node) {
        String extention = node.getExtention().toLowerCase();
        if (node.getType().equals("audio") || (QCL_FileListDefineValue.AUDIO_TYPE_LIST.get(extention) != null && QCL_FileListDefineValue.AUDIO_TYPE_LIST.get(extention).length() > 0)) {
            return R.drawable.thumbnail_view_song;
        } else {
            return R.drawable.icon_file_undefined;
        }
    }//End iconfilter

    public static int iconfilter(String mime_type) {
        // A substring match, so a value like 'audio/mpeg' selects the song icon.
        if (mime_type.contains("audio")) {
            return R.drawable.thumbnail_view_song;
        } else {
            return R.drawable.icon_file_undefined;
        }
    }//End iconfilter
}
