package com.lanmetro.base.ui.widget.folderview;

import android.view.View;
import android.widget.ImageView;

/**
 * What a QBU_FolderView reports to its owner; item is the data the item was added with.
 */
public class QBU_FolderViewListener {

    public interface OnItemClickListener {
        int onItemClick(int position, Object item);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position, Object item);
    }

    /** The selection of an item changed in action mode. */
    public interface OnItemSelectListener {
        void onItemSelect(int position, boolean selected, Object item);
    }

    public interface OnItemInfoClickListener {
        void OnItemInfoClick(int position, View itemView, Object item);
    }

    /** Load the picture of the item into its icon. */
    public interface OnImageLoadingListener {
        void onImageLoadingRequest(int position, ImageView iconImageView, Object item);
    }

    /** The last item was shown while more data can follow (notifyDataSetChanged(false)). */
    public interface OnDataEndReachedListener {
        void OnDataEndReached(int position);
    }
}
