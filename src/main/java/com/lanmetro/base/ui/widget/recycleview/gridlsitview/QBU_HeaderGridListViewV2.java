package com.lanmetro.base.ui.widget.recycleview.gridlsitview;

import android.content.Context;
import android.util.AttributeSet;

import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;

/**
 * List of items in header groups; lists derived from it report header taps through
 * OnHeaderClickListener.
 */
public class QBU_HeaderGridListViewV2 extends QBU_RecycleView {

    /** A tap on a group header; realObjectData is the data the header was added with. */
    public interface OnHeaderClickListener {
        void onHeaderClick(int position, Object realObjectData);
    }

    public QBU_HeaderGridListViewV2(Context context) {
        super(context);
    }

    public QBU_HeaderGridListViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QBU_HeaderGridListViewV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
