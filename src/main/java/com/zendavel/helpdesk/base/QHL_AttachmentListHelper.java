/*
 * Keeps the attachments chosen for a ticket or reply in a list without duplicates and shows them
 * in a QBU_NoDividerGridListView as one untitled group of rows. Callers change the list with
 * addAttachment, removeAttachment and reset, then call setupList to rebuild the view; nothing
 * reaches the screen before that call. AttachmentHolder binds each row and sends taps on its
 * delete icon to the info listener given to the constructor, while taps on the rest of the row go
 * to the item click listener.
 */
package com.zendavel.helpdesk.base;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zendavel.helpdesk.R;
import com.zendavel.helpdesk.base.basic.QBU_NoDividerGridListView;
import com.zendavel.helpdesk.base.basic.SubmitAttachmentItem;
import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the files to send with a ticket or reply, one row each with its name and a delete icon.
 * A tap on the delete icon goes to the OnItemInfoClickListener with the SubmitAttachmentItem.
 */
public class QHL_AttachmentListHelper {
    private final QBU_DisplayConfig defaultConfig = new QBU_DisplayConfig(false, false);
    private final QBU_NoDividerGridListView mGridListView;
    private final List<SubmitAttachmentItem> mAttachmentList = new ArrayList<>();
    /**
     * Group type from registerViewModeLayoutMapping, passed to addHeaderGroup so that the group's
     * rows use the attachment layout.
     */
    private int groupId = 0;

    public QHL_AttachmentListHelper(Activity activity, QBU_NoDividerGridListView gridListView, QBU_RecycleView.OnItemClickListener clickListener, QBU_RecycleView.OnItemInfoClickListener clickInfoListener) {
        // Follows the setup order the list needs: stable ids before prepare, because prepare
        // creates the adapter, and then the layout registrations.
        mGridListView = gridListView;
        mGridListView.setHasStableId(true);
        mGridListView.prepare();
        mGridListView.setItemAnimator(null);
        // Mode 1 is the list mode and picks the first layout of the mapping; both layouts are the
        // same here.
        mGridListView.setDisPlayMode(1);
        mGridListView.setOnItemClickListener(clickListener);
        mGridListView.setOnItemInfoClickListener(clickInfoListener);
        mGridListView.setLayoutManager(new QHL_TicketDetailHelper.RecyclerViewLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        int layoutResID = mGridListView.registerLayoutPair(AttachmentHolder.class, R.layout.qhl_helpdesk_attachment_item);
        groupId = mGridListView.registerViewModeLayoutMapping(layoutResID, layoutResID);
    }

    public void reset() {
        // Only the backing list changes; rows stay on screen until setupList runs.
        mAttachmentList.clear();
    }

    public void addAttachment(SubmitAttachmentItem item) {
        // Null items and items equal to one already held are skipped, so adding the same file
        // twice gives one row.
        if (item != null && !mAttachmentList.contains(item)) {
            mAttachmentList.add(item);
        }
    }

    public void removeAttachment(SubmitAttachmentItem item) {
        mAttachmentList.remove(item);
    }

    /** Rebuilds the shown list from the attachments added. */
    public void setupList() {
        mGridListView.clearAllChild();
        // With no attachments no group is added, so the list has zero rows rather than an empty
        // group.
        if (!mAttachmentList.isEmpty()) {
            // Groups were just cleared, so this group gets key 0 and every item joins it in list
            // order.
            int headerKey = mGridListView.addHeaderGroup("", groupId, defaultConfig, "");
            for (SubmitAttachmentItem item : mAttachmentList) {
                // The path string is the row key that the stable item id is hashed from; a null
                // path gives the key "null".
                mGridListView.addItem(String.valueOf(item.filePath), item, defaultConfig, headerKey);
            }
        }
        mGridListView.notifyDataSetChanged();
    }

    /** The name shown for an attachment: its file name, else the last part of its path. */
    public static String getDisplayName(SubmitAttachmentItem item) {
        // For example, an empty fileName and a path ending in /docs/report.pdf give "report.pdf";
        // with neither, the result is "". The item must not be null.
        if (!TextUtils.isEmpty(item.fileName)) {
            return item.fileName;
        }
        if (item.filePath != null && item.filePath.getLastPathSegment() != null) {
            return item.filePath.getLastPathSegment();
        }
        return "";
    }

    public static class AttachmentHolder extends QBU_BaseViewHolder {
        private TextView tvFileName;
        private ImageView ivDelete;

        /**
         * Must stay public with a single View parameter, because the list creates holders by
         * reflection through this constructor.
         */
        public AttachmentHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        protected void bindView(View itemView) {
            tvFileName = itemView.findViewById(R.id.qbu_tv_attachment_filename);
            ivDelete = itemView.findViewById(R.id.qbu_iv_attachment_delete);
        }

        @Override
        public void extraDataBind(Object dataObj) {
            if (!(dataObj instanceof SubmitAttachmentItem)) {
                return;
            }
            final SubmitAttachmentItem item = (SubmitAttachmentItem) dataObj;
            tvFileName.setText(getDisplayName(item));
            ivDelete.setVisibility(View.VISIBLE);
            // The position is read when the icon is tapped. The list is found by walking up the
            // view's parents.
            ivDelete.setOnClickListener(v -> QBU_NoDividerGridListView.performItemInfoClick(v, getAdapterPosition(), item));
        }
    }
}
