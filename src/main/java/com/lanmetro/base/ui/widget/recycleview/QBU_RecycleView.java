package com.lanmetro.base.ui.widget.recycleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView base of the library's lists, with the listener types their items report to.
 */
public class QBU_RecycleView extends RecyclerView {

    /** A tap on a whole item. */
    public interface OnItemClickListener {
        void onItemClick(int position, Object item);
    }

    /** A tap on the info (detail) part of an item. */
    public interface OnItemInfoClickListener {
        void OnItemInfoClick(int position, View view, Object item);
    }

    /** Asks the owner to load the picture of an item into its image view. */
    public interface OnImageLoadingListener {
        void onImageLoadingRequest(int position, ImageView imageView, Object item);
    }

    public QBU_RecycleView(Context context) {
        super(context);
    }

    public QBU_RecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QBU_RecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
