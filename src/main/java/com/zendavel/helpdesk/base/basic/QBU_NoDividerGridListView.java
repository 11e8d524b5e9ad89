package com.zendavel.helpdesk.base.basic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of item groups without dividers. Each group shows its items with one registered layout
 * and view holder (a QBU_BaseViewHolder with a (View) constructor), picked by the display mode.
 * Group titles are not drawn (callers give none), so there are no header clicks and no images to
 * load. Row taps go to the OnItemClickListener; item views report taps on their info part through
 * performItemInfoClick.
 * Set up in this order: setHasStableId, prepare, the registrations, then addHeaderGroup/addItem
 * and notifyDataSetChanged.
 */
public class QBU_NoDividerGridListView extends QBU_HeaderGridListViewV2 {
    /** Display mode that uses the first layout of a view-mode mapping; any other mode uses the second. */
    private static final int DISPLAY_MODE_LIST = 1;

    private final List<Class<? extends QBU_BaseViewHolder>> mHolderClasses = new ArrayList<>();
    private final List<Integer> mHolderLayouts = new ArrayList<>();
    private final List<int[]> mViewModeMappings = new ArrayList<>();
    private final List<Integer> mHeaderGroupTypes = new ArrayList<>();
    private final List<Entry> mEntries = new ArrayList<>();
    private GridAdapter mAdapter = null;
    private boolean mHasStableId = false;
    private int mDisplayMode = DISPLAY_MODE_LIST;

    private QBU_RecycleView.OnItemClickListener mOnItemClickListener = null;
    private QBU_RecycleView.OnItemInfoClickListener mOnItemInfoClickListener = null;

    private static class Entry {
        final String key;
        final Object data;
        final int headerKey;

        Entry(String key, Object data, int headerKey) {
            this.key = key;
            this.data = data;
            this.headerKey = headerKey;
        }
    }

    public QBU_NoDividerGridListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHasStableId(boolean hasStableId) {
        mHasStableId = hasStableId;
    }

    /** Creates the adapter; call once, after setHasStableId. */
    public void prepare() {
        mAdapter = new GridAdapter();
        mAdapter.setHasStableIds(mHasStableId);
        setAdapter(mAdapter);
    }

    public void setDisPlayMode(int displayMode) {
        mDisplayMode = displayMode;
    }

    public void setOnItemClickListener(QBU_RecycleView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemInfoClickListener(QBU_RecycleView.OnItemInfoClickListener listener) {
        mOnItemInfoClickListener = listener;
    }

    /** Not called back: this list loads no images. */
    public void setOnImageLoadingListener(QBU_RecycleView.OnImageLoadingListener listener) {
    }

    /** Not called back: this list draws no group headers. */
    public void setOnHeaderClickListener(QBU_HeaderGridListViewV2.OnHeaderClickListener listener) {
    }

    /**
     * Registers a view holder class with the layout it binds.
     * @return the key to map display modes to (the layout id)
     */
    public int registerLayoutPair(Class<? extends QBU_BaseViewHolder> holderClass, int layoutResId) {
        mHolderClasses.add(holderClass);
        mHolderLayouts.add(layoutResId);
        return layoutResId;
    }

    /**
     * Maps the list mode to one registered layout and the other modes to another.
     * @return the group type to pass to addHeaderGroup
     */
    public int registerViewModeLayoutMapping(int listModeLayout, int otherModeLayout) {
        mViewModeMappings.add(new int[]{listModeLayout, otherModeLayout});
        return mViewModeMappings.size() - 1;
    }

    /** Removes every group and item (the view is updated on notifyDataSetChanged). */
    public void clearAllChild() {
        mEntries.clear();
        mHeaderGroupTypes.clear();
    }

    /**
     * Starts a group whose items use the layouts of groupType.
     * @return the key to add the group's items with
     */
    public int addHeaderGroup(String title, int groupType, QBU_DisplayConfig config, String extraInfo) {
        mHeaderGroupTypes.add(groupType);
        return mHeaderGroupTypes.size() - 1;
    }

    public void addItem(String key, Object data, QBU_DisplayConfig config, int headerKey) {
        if (headerKey < 0 || headerKey >= mHeaderGroupTypes.size()) {
            DebugLog.log("QBU_NoDividerGridListView addItem: unknown header " + headerKey);
            return;
        }
        // Items keep the order of their groups, then the order they were added in.
        int insertAt = mEntries.size();
        for (int i = 0; i < mEntries.size(); i++) {
            if (mEntries.get(i).headerKey > headerKey) {
                insertAt = i;
                break;
            }
        }
        mEntries.add(insertAt, new Entry(key, data, headerKey));
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * For item views: reports a tap on an item's info part (for example a delete icon) to the
     * OnItemInfoClickListener of the list that shows the view.
     */
    public static void performItemInfoClick(View view, int position, Object item) {
        ViewParent parent = view.getParent();
        while (parent != null && !(parent instanceof QBU_NoDividerGridListView)) {
            parent = parent.getParent();
        }
        if (parent != null && ((QBU_NoDividerGridListView) parent).mOnItemInfoClickListener != null) {
            ((QBU_NoDividerGridListView) parent).mOnItemInfoClickListener.OnItemInfoClick(position, view, item);
        }
    }

    private int getLayoutOfGroup(int headerKey) {
        int[] mapping = mViewModeMappings.get(mHeaderGroupTypes.get(headerKey));
        return mDisplayMode == DISPLAY_MODE_LIST ? mapping[0] : mapping[1];
    }

    private class GridAdapter extends RecyclerView.Adapter<QBU_BaseViewHolder> {
        @Override
        public int getItemViewType(int position) {
            return getLayoutOfGroup(mEntries.get(position).headerKey);
        }

        @NonNull
        @Override
        public QBU_BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int layoutResId) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            int index = mHolderLayouts.indexOf(layoutResId);
            try {
                return mHolderClasses.get(index).getConstructor(View.class).newInstance(view);
            } catch (Exception e) {
                throw new IllegalStateException("no view holder for layout " + layoutResId, e);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull QBU_BaseViewHolder holder, int position) {
            final Object data = mEntries.get(position).data;
            holder.extraDataBind(data);
            if (mOnItemClickListener != null) {
                holder.itemView.setOnClickListener(v -> {
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != NO_POSITION && mOnItemClickListener != null)
                        mOnItemClickListener.onItemClick(adapterPosition, data);
                });
            } else {
                holder.itemView.setOnClickListener(null);
                holder.itemView.setClickable(false);
            }
        }

        @Override
        public long getItemId(int position) {
            Entry entry = mEntries.get(position);
            return ((long) entry.headerKey << 32) | (entry.key != null ? entry.key.hashCode() & 0xffffffffL : position);
        }

        @Override
        public int getItemCount() {
            return mEntries.size();
        }
    }
}
