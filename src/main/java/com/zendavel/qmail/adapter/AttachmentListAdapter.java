/*
 * Shows a mail's attachments as list rows and passes row taps to the fragment that hosts the list.
 * The adapter keeps its own copy of the entries. getView fills recycled rows through a ViewHolder
 * kept in each row's tag, and marks the side button and the row container with the row position.
 * onClick reads that position back to find the entry. Depending on whether the fragment is a
 * compose screen or a detail screen, it then asks the fragment to drop the attachment, download
 * it, or download and open it. Share links and Google Drive entries get their own icons and hide
 * the size.
 */
package com.zendavel.qmail.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zendavel.qdk.qtshttp.mailstation.MMSMailAttachmentEntry;
import com.zendavel.qmail.R;
import com.zendavel.qmail.downloadfoldermanager.FileListManagerUtil;
import com.zendavel.qmail.main.ComposeEmailFragment;
import com.zendavel.qmail.main.EmailDetailFragment;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class AttachmentListAdapter extends BaseAdapter implements View.OnClickListener{

    private final Context mContext;
    private final List<MMSMailAttachmentEntry> mAttachmentList;
    /**
     * When true, each bound row's side button gets the cancel icon; when false, getView leaves
     * that button's image as the layout provides it.
     */
    private boolean mIsUploadAttachment;
    /**
     * Host screen; onClick only acts when this is a ComposeEmailFragment or an EmailDetailFragment
     * and does nothing for any other type.
     */
    private Fragment mFragment;

    public AttachmentListAdapter(Context context, List<MMSMailAttachmentEntry> attachmentList, boolean isUploadAttachment, Fragment fragmentObject) {
        // Entries are copied into a fresh list, so later changes to the caller's list do not reach
        // this adapter; a null list makes addAll throw.
        mAttachmentList = new ArrayList<>();

        mContext = context;
        mAttachmentList.addAll(attachmentList);
        mIsUploadAttachment = isUploadAttachment;
        mFragment = fragmentObject;
    }

    @Override
    public int getCount() {
        return mAttachmentList == null ? 0 : mAttachmentList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAttachmentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MMSMailAttachmentEntry entry = mAttachmentList.get(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.attachment_list_row, null);
            // The holder is built once per inflated row and reused whenever ListView hands this
            // row back as convertView.
            convertView.setTag(new ViewHolder(convertView));
        }

        // Any failure while binding is only printed; the row is still returned, filled as far as
        // binding got.
        try {
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.fileName.setTag(entry);
            holder.fileName.setText(entry.getFileName());

            if (entry.isShareLink()){
                holder.fileSize.setVisibility(View.GONE);
                holder.fileIcon.setImageResource(R.drawable.ic_sharelink);
            }else if(entry.isGoogleDrive()){
                holder.fileSize.setVisibility(View.GONE);
                holder.fileIcon.setImageResource(R.drawable.ic_googlelink);
            }else {
                holder.fileSize.setVisibility(View.VISIBLE);
                holder.fileSize.setText(FileListManagerUtil.formatFileSize(mContext, entry.getSize()));
                holder.fileIcon.setImageResource(FileListManagerUtil.getFileIcon(entry.getFileName()));
            }

            holder.fileName.setOnClickListener(this);
            holder.deleteAttachment.setOnClickListener(this);
            // The position is stored as an Integer that onClick unboxes to look up the entry; it
            // is set on every bind because a recycled row may have shown another position before.
            holder.deleteAttachment.setTag(position);
            holder.fileItemContainer.setOnClickListener(this);
            holder.fileItemContainer.setTag(position);
            if(mIsUploadAttachment){
                holder.deleteAttachment.setImageResource(R.drawable.ic_cancel);
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }

        return convertView;
    }

    class ViewHolder {
        private TextView fileName;
        private ImageView fileIcon;
        private TextView fileSize;
        private ImageView deleteAttachment;
        private RelativeLayout fileItemContainer;

        ViewHolder(View convertView) {
            fileName = (TextView) convertView.findViewById(R.id.textView_fileName);
            fileIcon = (ImageView) convertView.findViewById(R.id.imageView_fileIcon);
            fileSize = (TextView) convertView.findViewById(R.id.file_size);
            deleteAttachment = (ImageView) convertView.findViewById(R.id.imageView_deleteAttachment);
            fileItemContainer = (RelativeLayout) convertView.findViewById(R.id.file_items_container);
        }
    }
    @Override
    public void onClick(View v) {
        // The side button has two roles: in compose it queues the entry for removal, in the detail
        // view it downloads that single attachment.
        if (v.getId() == R.id.imageView_deleteAttachment) { //condition for view download/delete button.
            DebugLog.log("Delete attachment clicked"+v.getId());
            if(mFragment instanceof  ComposeEmailFragment){ //condition for add compose attachment delete item.
                int position = (Integer) v.getTag();
                MMSMailAttachmentEntry entry=mAttachmentList.get(position);
                ((ComposeEmailFragment)mFragment).addDeleteAttachmentItem(entry);

            }else{
                int position = (Integer) v.getTag();
                MMSMailAttachmentEntry entry=mAttachmentList.get(position);
                if(mFragment instanceof EmailDetailFragment) {
                    DebugLog.log("Email attachment download clicked");
                    ((EmailDetailFragment)mFragment).downloadSingleAttachment(entry);
                }
            }
        }
        // A tap elsewhere on the row opens the file, but only from the detail view; from compose
        // the tap is ignored.
        if(v.getId()== R.id.file_items_container) { //condition for open item click
            DebugLog.log(" file_items_container clicked" +v.getId());
            int position = (Integer) v.getTag();
            MMSMailAttachmentEntry entry=mAttachmentList.get(position);
            if(mFragment instanceof  EmailDetailFragment){
                DebugLog.log("open file with cache");
                ((EmailDetailFragment)mFragment).downloadAndViewFile(entry);
            }
        }
    }

}
