/*
 * Feeds a RecyclerView with download items, showing folders with a folder icon and files with
 * size, date and a type icon. Each bind installs a fresh ClickListener on the ViewHolder that
 * captures that row's item, and the holder's own click and long-click handlers forward to it. The
 * listener calls onItemClick or onItemLongClicked on the fragment only when the fragment is a
 * DownloadsFragment. The caller's list is held as is, so changes to it appear once the adapter is
 * notified.
 */
package com.zendavel.qmail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qmail.R;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmail.main.DownloadsFragment;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.List;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.ViewHolder> {
    private static final int EMPTY_VIEW = 10;

    private Context context;
    private List<QCL_FileItem> downloadsFileList;
    private Fragment mFragment;


    // Constructor
    public DownloadListAdapter(List<QCL_FileItem> fileList, Context mContext, Fragment DownloadsFragment) {
        // The list is kept by reference, not copied; a null list simply shows no rows.
        this.downloadsFileList = fileList;
        this.context = mContext;
        this.mFragment = DownloadsFragment;

    }

    // Create new views
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // inflates the list_row_downloads view
        // that is used to hold list item
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_downloads, parent, false);
        // Passing the parent lets the row's layout_* attributes from the XML apply.
        return new ViewHolder(view);
    }

    // Replace the contents of a view
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Get element from your data set at this position
        // Replace the contents of view with that element
        final QCL_FileItem file = downloadsFileList.get(position);
        // The type string must equal FOLDER_TYPE exactly; folders get a blank size and date.
        if (file.getType().equals(FileListManagerUtil.FOLDER_TYPE)) {
            holder.fileName.setText(file.getName());
            holder.fileSize.setText("");
            holder.fileDate.setText("");
            holder.fileThumbnail.setImageResource(R.drawable.downloadfolder);

        } else {
            holder.fileName.setText(file.getName());
            try{
                // The size is stored as text; a null or non-numeric value makes parseLong throw,
                // and the row then shows 0KB instead.
                holder.fileSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(context, Long.parseLong(file.getSize())));
            }catch(Exception e){
                DebugLog.log(e);
                holder.fileSize.setText("0KB");
            }

            holder.fileDate.setText(file.getTime());
            // The icon is picked from the file name's extension by FileListManagerUtil.
            int fileReource = FileListManagerUtil.getFileIcon(file.getName());
            holder.fileThumbnail.setImageResource(fileReource);
        }
        // A new listener is installed on every bind so that it captures this row's file. On a long
        // press it passes the position from bind time, not the adapterPosition it receives.
        holder.setClickListener(new ViewHolder.ClickListener() {
            @Override
            public void onClick(View view, int adapterPosition, boolean isLongClick) {

                // A long press hands the fragment the path and position; a plain tap hands it the
                // whole item.
                if (isLongClick) {
                    if (mFragment != null && mFragment instanceof DownloadsFragment) {
                        ((DownloadsFragment)mFragment).onItemLongClicked(file.getPath(),position);
                    }
                } else {
                    File acticalFile = new File(file.getPath());
                    if (mFragment != null && mFragment instanceof DownloadsFragment) {
                        ((DownloadsFragment)mFragment).onItemClick(file);
                    }

                }
            }
        });
    }

    // Return the size of your data set
    @Override
    public int getItemCount() {
        return downloadsFileList != null ? downloadsFileList.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ClickListener clickListener;

        // init the item view's
        protected TextView fileName;
        protected TextView fileSize;
        protected TextView fileDate;
        protected ImageView fileThumbnail;

        public ViewHolder(View itemView) {
            super(itemView);

            // get the reference of item view's
            fileName = (TextView) itemView.findViewById(R.id.file_name);
            fileSize = (TextView) itemView.findViewById(R.id.file_size);
            fileDate = (TextView) itemView.findViewById(R.id.file_date);
            fileThumbnail = (ImageView) itemView.findViewById(R.id.file_thumbnail);
            // Both handlers cover the whole row and call clickListener without a null check, so
            // onBindViewHolder must set it before the row can be tapped.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            clickListener.onClick(v, getAdapterPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getAdapterPosition(), true);
            // Returning true consumes the long press, so a plain click is not also delivered.
            return true;
        }

        public interface ClickListener {
            public void onClick(View view, int position, boolean isLongClick);
        }
    }

    /**
     * Callback for a long press, given the file's path and its row position.
     */
    public interface OnItemLongClickListener {
        boolean onItemLongClicked(String path, int position);
    }

    /**
     * Callback for a tap, given the whole file item.
     */
    public interface OnItemClickListener {
        boolean onItemClick(QCL_FileItem item);
    }

    /**
     * return the type icon
     *
     * @param type File Type
     * @return image resource id of the correct type
     */
    private int fileThumbnailID(final String type) {
        int thumbnailId = 0;
        // The extension is matched case-insensitively. For example, "PDF" yields ic_pdf, while
        // "jpg" falls through to icon_file_undefined because only png and jpeg are listed. csv and
        // xls share the spreadsheet icon.
        if (type.equalsIgnoreCase("pdf")) {
            thumbnailId = R.drawable.ic_pdf;

        } else if (type.equalsIgnoreCase("csv")) {

            thumbnailId = R.drawable.ic_xlsx;

        } else if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx")) {

            thumbnailId = R.drawable.ic_docx;

        } else if (type.equalsIgnoreCase("ppt") || type.equalsIgnoreCase("pptx")) {

            thumbnailId = R.drawable.ic_pptx;
        } else if (type.equalsIgnoreCase("html")) {

            thumbnailId = R.drawable.ic_html;
        } else if (type.equalsIgnoreCase("rtf")) {

            thumbnailId = R.drawable.ic_rtf;
        } else if (type.equalsIgnoreCase("xls")) {

            thumbnailId = R.drawable.ic_xlsx;
        } else if (type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpeg")) {

            thumbnailId = R.drawable.ic_image;
        } else if (type.equalsIgnoreCase("mp3") || type.equalsIgnoreCase("mp4")) {

            thumbnailId = R.drawable.ic_audio;
        } else if (type.equalsIgnoreCase("txt")) {

            thumbnailId = R.drawable.ic_txt;
        } else {
            thumbnailId = R.drawable.icon_file_undefined;
        }
        return thumbnailId;
    }

}
