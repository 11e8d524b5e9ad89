/*
 * Shows a scrollable list or grid of items on a RecyclerView that the view creates itself. Each
 * item has a view type, a title, an info flag, a selection state and an arbitrary data object, and
 * all items are kept in an in-memory list. The owner fills that list with dropItemList and addItem
 * and then calls notifyDataSetChanged, because adding alone does not refresh the screen. The
 * adapter combines each item's view type and the current display mode into one key, and that key
 * picks a registered layout and holder or the default grid or list row with a folder or file
 * holder. Binding fills the title, check box, info button and icon, and sends taps, long presses
 * and info clicks back to the owner's listeners using the holder's current position. Action mode,
 * display mode, the marquee flag and the all-loaded flag apply to every row, so each of their
 * setters rebinds all rows.
 */
package com.lanmetro.base.ui.widget.folderview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;
import com.lanmetro.debugtools.DebugLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list or grid (setDisPlayMode 1 list / 0 grid, setColumnCount columns) of folders and files.
 * Items are added with a view type (e.g. 0 folder, 1 file), a title and their data; each
 * (view type, display mode) gets a layout and holder by registerCustomViewType (the holder class
 * needs a public (View) constructor), else the default rows. A holder finds its title
 * (qbu_base_item_tittle), icon (qbu_base_item_icon), check box (qbu_base_item_checkbox) and info
 * button (qbu_base_item_info) when the layout has them, and extraDataBind shows the rest. In
 * action mode (setActionMode) a tap toggles the item's selection; otherwise it is a click.
 */
public class QBU_FolderView extends FrameLayout {
    public static final int DISPLAY_MODE_GRID = 0;
    public static final int DISPLAY_MODE_LIST = 1;

    /**
     * Created in the constructor and never replaced; only its layout manager changes when the
     * display mode or column count changes.
     */
    private final RecyclerView mRecyclerView;
    private final FolderAdapter mAdapter = new FolderAdapter();
    /**
     * Adapter positions index straight into this list, so every position passed to a listener
     * refers to an entry here.
     */
    private final ArrayList<Item> mItems = new ArrayList<>();
    /**
     * Keyed by typeKey; each value is a two-element array holding the boxed layout resource id and
     * the holder class.
     */
    private final HashMap<Integer, Object[]> mCustomTypes = new HashMap<>();
    private int mDisplayMode = DISPLAY_MODE_LIST;
    /**
     * Used only as the span count in grid mode; list mode ignores it.
     */
    private int mColumnCount = 3;
    private boolean mActionMode = false;
    /**
     * Starts true, so OnDataEndReached is not called until the owner passes false to
     * notifyDataSetChanged(boolean).
     */
    private boolean mAllDataLoaded = true;
    private boolean mTitleMarquee = false;

    private QBU_FolderViewListener.OnItemClickListener mOnItemClickListener = null;
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = null;
    private QBU_FolderViewListener.OnItemSelectListener mOnItemSelectListener = null;
    private QBU_FolderViewListener.OnItemInfoClickListener mOnItemInfoClickListener = null;
    private QBU_FolderViewListener.OnImageLoadingListener mOnImageLoadingListener = null;
    private QBU_FolderViewListener.OnDataEndReachedListener mOnDataEndReachedListener = null;

    private static class Item {
        final int viewType;
        final String title;
        final boolean showInfo;
        /**
         * The only mutable field, because tapping, selectAll and leaving action mode all flip it
         * in place.
         */
        boolean selected;
        final boolean selectable;
        final Object data;

        Item(int viewType, String title, boolean showInfo, boolean selected, boolean selectable, Object data) {
            this.viewType = viewType;
            this.title = title;
            this.showInfo = showInfo;
            this.selected = selected;
            this.selectable = selectable;
            this.data = data;
        }
    }

    public QBU_FolderView(Context context) {
        this(context, null);
    }

    public QBU_FolderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QBU_FolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mRecyclerView);
        // Matches the default list mode held in mDisplayMode, so the first bind happens before any
        // setDisPlayMode call.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setAdapter(mAdapter);
    }

    // ---------------------------------------------------------------- listeners

    public void setOnItemClickListener(QBU_FolderViewListener.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(QBU_FolderViewListener.OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
    }

    public void setOnItemSelectListener(QBU_FolderViewListener.OnItemSelectListener listener) {
        mOnItemSelectListener = listener;
    }

    public void setOnItemInfoClickListener(QBU_FolderViewListener.OnItemInfoClickListener listener) {
        mOnItemInfoClickListener = listener;
    }

    public void setOnImageLoadingListener(QBU_FolderViewListener.OnImageLoadingListener listener) {
        mOnImageLoadingListener = listener;
    }

    public void setOnDataEndReachedListener(QBU_FolderViewListener.OnDataEndReachedListener listener) {
        mOnDataEndReachedListener = listener;
    }

    // ---------------------------------------------------------------- display

    /** The layout and holder of viewType in displayMode (0 grid, 1 list). */
    public void registerCustomViewType(int viewType, int displayMode, int layoutResId, Class<?> holderClass) {
        // Registering again for the same pair replaces the earlier entry; the refresh makes rows
        // already on screen pick up the new layout.
        mCustomTypes.put(typeKey(viewType, displayMode), new Object[]{layoutResId, holderClass});
        mAdapter.notifyDataSetChanged();
    }

    private static int typeKey(int viewType, int displayMode) {
        // Packs the display mode into the lowest bit: view type 1 in list mode gives 3, and view
        // type 0 in grid mode gives 0. The adapter reverses this with key % 2 and key / 2.
        return viewType * 2 + (displayMode == DISPLAY_MODE_GRID ? 0 : 1);
    }

    public void setDisPlayMode(int displayMode) {
        // Any value other than 0 counts as list mode; for example, 5 shows a list.
        mDisplayMode = (displayMode == DISPLAY_MODE_GRID) ? DISPLAY_MODE_GRID : DISPLAY_MODE_LIST;
        updateLayoutManager();
    }

    public void setColumnCount(int columnCount) {
        // A count below 1 is raised to 1, so 0 or -2 gives a single column.
        mColumnCount = Math.max(1, columnCount);
        updateLayoutManager();
    }

    private void updateLayoutManager() {
        if (mDisplayMode == DISPLAY_MODE_GRID) {
            RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
            // An existing grid manager only gets a new span count, which keeps it from being
            // replaced on every column change.
            if (lm instanceof GridLayoutManager) {
                ((GridLayoutManager) lm).setSpanCount(mColumnCount);
            } else {
                mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), mColumnCount));
            }
        } else if (!(mRecyclerView.getLayoutManager() instanceof LinearLayoutManager)
                || mRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // GridLayoutManager extends LinearLayoutManager, so the extra instanceof check is what
            // makes a grid switch back to a plain list.
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        // Needed even when the manager is unchanged, because the mode is part of every item's
        // view-type key.
        mAdapter.notifyDataSetChanged();
    }

    /** Lets long titles scroll (marquee) instead of ending in an ellipsis. */
    public void setTitleTextEllipsizeMarqueeEnable(boolean enable) {
        mTitleMarquee = enable;
        mAdapter.notifyDataSetChanged();
    }

    // ---------------------------------------------------------------- items

    public void dropItemList() {
        // Does not refresh the adapter; the owner must call notifyDataSetChanged after refilling
        // the list.
        mItems.clear();
    }

    public void addItem(int viewType, String title, boolean showInfo, boolean selected, Object data) {
        addItem(viewType, title, showInfo, selected, true, data);
    }

    /** As above; selectable false keeps the item out of the action-mode selection. */
    public void addItem(int viewType, String title, boolean showInfo, boolean selected, boolean selectable, Object data) {
        mItems.add(new Item(viewType, title, showInfo, selected, selectable, data));
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /** allDataLoaded false: reaching the last item asks the owner for more (OnDataEndReached). */
    public void notifyDataSetChanged(boolean allDataLoaded) {
        mAllDataLoaded = allDataLoaded;
        mAdapter.notifyDataSetChanged();
    }

    /** In action mode taps select items and the check boxes show. Leaving it clears the selection. */
    public void setActionMode(boolean actionMode) {
        // Clears every item's selection when leaving action mode, including items that are not
        // selectable.
        mActionMode = actionMode;
        if (!actionMode) {
            for (Item item : mItems) {
                item.selected = false;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    public void selectAll(boolean select) {
        for (Item item : mItems) {
            // Items added with selectable false keep their current state, so select-all and
            // deselect-all skip them.
            if (item.selectable) {
                item.selected = select;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void onItemTapped(int position) {
        // Catches NO_POSITION (-1), which getAdapterPosition returns for a holder that is being
        // removed or not yet laid out.
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        Item item = mItems.get(position);
        if (mActionMode) {
            if (!item.selectable) {
                return;
            }
            item.selected = !item.selected;
            // Rebinds only this row, which updates the check box and the activated background
            // without touching the others.
            mAdapter.notifyItemChanged(position);
            if (mOnItemSelectListener != null) {
                mOnItemSelectListener.onItemSelect(position, item.selected, item.data);
            }
        } else if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(position, item.data);
        }
    }

    // ---------------------------------------------------------------- holders

    /** Base of the item holders: binds the title, icon, check box and info button it finds. */
    public static class BaseHolder extends RecyclerView.ViewHolder {
        public TextView mTitleView;
        public ImageView mIconView;
        public CheckBox mCheckBox;
        public View mInfoView;

        public BaseHolder(View view) {
            super(view);
            // findViewById returns null for any id the layout lacks, and binding skips each null
            // view, so custom layouts may leave any of the four out.
            mTitleView = view.findViewById(R.id.qbu_base_item_tittle);
            mIconView = view.findViewById(R.id.qbu_base_item_icon);
            mCheckBox = view.findViewById(R.id.qbu_base_item_checkbox);
            mInfoView = view.findViewById(R.id.qbu_base_item_info);
        }

        /** Shows what the item's data holds beyond the title and icon. */
        public void extraDataBind(Object data) {
        }
    }

    /** Holder of folder items. */
    public static class FolderHolder extends BaseHolder {
        public FolderHolder(View view) {
            super(view);
        }
    }

    /** Holder of file items. */
    public static class FileHolder extends BaseHolder {
        public FileHolder(View view) {
            super(view);
        }
    }

    private class FolderAdapter extends RecyclerView.Adapter<BaseHolder> {
        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return typeKey(mItems.get(position).viewType, mDisplayMode);
        }

        @NonNull
        @Override
        public BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int key) {
            Object[] custom = mCustomTypes.get(key);
            // An even key means grid mode, following typeKey's low bit.
            boolean grid = (key % 2) == 0;
            int layoutResId = (custom != null) ? (Integer) custom[0]
                    : (grid ? R.layout.qbu_folder_view_grid_item : R.layout.qbu_folder_view_list_item);
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            if (custom != null && custom[1] instanceof Class) {
                try {
                    Constructor<?> constructor = ((Class<?>) custom[1]).getConstructor(View.class);
                    // The class must have a public constructor taking a View, and the result must
                    // be a BaseHolder; otherwise the exception is logged and a default holder
                    // wraps the custom view.
                    return (BaseHolder) constructor.newInstance(view);
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
            // Keys 0 and 1 belong to view type 0 and get a FolderHolder; every other key gets a
            // FileHolder.
            return (key / 2 == 0) ? new FolderHolder(view) : new FileHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final BaseHolder holder, int position) {
            final Item item = mItems.get(position);
            if (holder.mTitleView != null) {
                holder.mTitleView.setText(item.title);
                holder.mTitleView.setSingleLine(true);
                holder.mTitleView.setEllipsize(mTitleMarquee ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
                // A limit of -1 makes the marquee repeat without end; the marquee only runs while
                // the TextView is selected, which the next line sets.
                holder.mTitleView.setMarqueeRepeatLimit(-1);
                holder.mTitleView.setSelected(mTitleMarquee);
            }
            if (holder.mCheckBox != null) {
                holder.mCheckBox.setVisibility(mActionMode && item.selectable ? View.VISIBLE : View.GONE);
                holder.mCheckBox.setChecked(item.selected);
                // Keeps the check box from taking the tap itself, so the row's click listener
                // toggles the selection and the box just reflects it.
                holder.mCheckBox.setClickable(false);
            }
            if (holder.mInfoView != null) {
                // The info button is shown only when the item asks for it, action mode is off and
                // a listener is set.
                holder.mInfoView.setVisibility(item.showInfo && !mActionMode && mOnItemInfoClickListener != null ? View.VISIBLE : View.GONE);
                // Listeners are set again on every bind because holders are recycled; they read
                // the position at click time since it can change after binding.
                holder.mInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = holder.getAdapterPosition();
                        if (pos != RecyclerView.NO_POSITION && mOnItemInfoClickListener != null) {
                            mOnItemInfoClickListener.OnItemInfoClick(pos, holder.itemView, mItems.get(pos).data);
                        }
                    }
                });
            }
            // The activated state lets the row background mark selected items, and only while in
            // action mode.
            holder.itemView.setActivated(mActionMode && item.selected);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemTapped(holder.getAdapterPosition());
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int pos = holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION || mOnItemLongClickListener == null) {
                        return false;
                    }
                    mOnItemLongClickListener.onItemLongClick(pos, mItems.get(pos).data);
                    return true;
                }
            });
            // Called on every bind with a possibly recycled icon view, so the owner's loader must
            // overwrite whatever image the view showed before.
            if (holder.mIconView != null && mOnImageLoadingListener != null) {
                mOnImageLoadingListener.onImageLoadingRequest(position, holder.mIconView, item.data);
            }
            try {
                // Errors thrown by a holder's extraDataBind are logged so one bad item does not
                // stop the list from binding.
                holder.extraDataBind(item.data);
            } catch (Exception e) {
                DebugLog.log(e);
            }
            // Fires when the last row is bound while more data is expected. With 20 items, binding
            // position 19 reports 20, which is where new items will start.
            if (!mAllDataLoaded && position == mItems.size() - 1 && mOnDataEndReachedListener != null) {
                final int endPosition = position + 1;
                // Posting runs the callback after the current bind and layout pass, so the owner
                // can add items and notify the adapter from it.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the listener may have been cleared before the
                        // posted task runs.
                        if (mOnDataEndReachedListener != null) {
                            mOnDataEndReachedListener.OnDataEndReached(endPosition);
                        }
                    }
                });
            }
        }
    }
}
