/*
 * The menu's data is the mGroups list, which the inner adapter reads directly, so every method
 * that changes it calls redrawSlideMenuItems afterwards to keep the ExpandableListView in step.
 * Creation runs after the drawer frame exists. It inflates the menu into mLeftDrawer, wires the
 * zone buttons, pull-to-refresh and list clicks, and adds the fixed entries first, so subclass
 * groups are inserted around them later. Selection is stored as mSelectedId plus the last matching
 * item. bindRow highlights rows by comparing ids, and performItemClick rolls the selection back
 * when the subclass turns down a tap. Methods that touch views check for null first, so they do
 * nothing before creation.
 */
package com.lanmetro.base.ui.activity.drawertoolbar;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuGroupItemInfo;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The main frame with a slide menu in the left drawer: a header (setAccountInfo), an optional
 * switch between the online (item -1007, zone 0) and backup (item -1008, zone 1) mail, and a
 * pull-to-refresh list of groups. The subclass inserts account groups with their folder
 * children; the base adds the fixed entries it offers (-1002 download folder, -1003 settings,
 * -1004 about, -1006 logout, -1102 help) when isSlideMenuGroupItemSupported(id). Tapping a child
 * selects it; tapping a fixed entry or a child closes the drawer and calls onSlideMenuItemClick
 * (false: the tap led elsewhere, the previous selection stays). Tapping an account group opens or
 * closes its children. The selection is kept by id, so it survives the groups being replaced.
 */
public abstract class QBU_MainFrameWithSlideMenu extends QBU_DrawerWithFixLeftRight {
    public static final int SLIDE_MENU_ITEM_DOWNLOAD_FOLDER = -1002;
    public static final int SLIDE_MENU_ITEM_SETTINGS = -1003;
    public static final int SLIDE_MENU_ITEM_ABOUT = -1004;
    public static final int SLIDE_MENU_ITEM_LOGOUT = -1006;
    public static final int SLIDE_MENU_ITEM_ZONE_ONLINE = -1007;
    public static final int SLIDE_MENU_ITEM_ZONE_BACKUP = -1008;
    public static final int SLIDE_MENU_ITEM_HELP = -1102;

    /**
     * No entry is highlighted while mSelectedId holds this value; bindRow checks for it before
     * comparing ids.
     */
    private static final int NO_SELECTION = Integer.MIN_VALUE;

    /**
     * Groups in display order, each holding a group item and its children.
     */
    private final ArrayList<SlideMenuGroupItemInfo> mGroups = new ArrayList<>();
    private SlideMenuAdapter mAdapter = null;
    private ExpandableListView mListView = null;
    private SwipeRefreshLayout mRefreshLayout = null;
    private ImageView mAccountIcon = null;
    private TextView mAccountTitle = null;
    private TextView mAccountSubtitle = null;
    private View mZoneArea = null;
    private TextView mZoneOnline = null;
    private TextView mZoneBackup = null;
    /**
     * 0 is online and 1 is backup; switchZone compares against this value to ignore repeat taps.
     */
    private int mCurrentZone = 0;
    private int mSelectedId = NO_SELECTION;
    /**
     * The last item found for mSelectedId. After the groups are replaced, it may be an object that
     * is no longer in mGroups.
     */
    private SlideMenuItem mSelectedItem = null;

    /** A menu entry was tapped; false when it led to another screen (the selection stays as it was). */
    protected abstract boolean onSlideMenuItemClick(SlideMenuItem slideMenuItem);

    /** The user pulled the menu to refresh it; stop the animation with startSlideMenuRefreshAnimation(false). */
    protected abstract void onAskToRefreshSlideMenuContent();

    /** The server whose accounts the menu shows. */
    protected abstract String getCurrentServerUniqueID();

    /** Whether the base shows the fixed entry groupId. */
    protected boolean isSlideMenuGroupItemSupported(int groupId) {
        return true;
    }

    /** Row background of the entries (0: none). */
    protected int getItemBackgroundResId() {
        return 0;
    }

    /** Row background of the selected entry (0: a plain highlight). */
    protected int getItemSelectedBackgroundResId() {
        return 0;
    }

    @Override
    protected void onDrawerOpened(int gravity, boolean isOpen) {
    }

    @Override
    protected boolean defaultOnRightDrawerLocked() {
        // The right drawer starts locked closed.
        return true;
    }

    @Override
    protected void onBaseFrameCreated(Bundle savedInstanceState) {
        super.onBaseFrameCreated(savedInstanceState);
        // super.onBaseFrameCreated must run first, because it finds mLeftDrawer, into which the
        // menu is inflated.
        View menu = LayoutInflater.from(this).inflate(R.layout.qbu_slide_menu, mLeftDrawer, false);
        mLeftDrawer.addView(menu);
        mAccountIcon = menu.findViewById(R.id.qbu_slide_menu_account_icon);
        mAccountTitle = menu.findViewById(R.id.qbu_slide_menu_account_title);
        mAccountSubtitle = menu.findViewById(R.id.qbu_slide_menu_account_subtitle);
        mZoneArea = menu.findViewById(R.id.qbu_slide_menu_zone_area);
        mZoneOnline = menu.findViewById(R.id.qbu_slide_menu_zone_online);
        mZoneBackup = menu.findViewById(R.id.qbu_slide_menu_zone_backup);
        mRefreshLayout = menu.findViewById(R.id.qbu_slide_menu_refresh);
        mListView = menu.findViewById(R.id.qbu_slide_menu_list);

        mZoneOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchZone(0);
            }
        });
        mZoneBackup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchZone(1);
            }
        });

        // Pull-to-refresh stays off until enableSlideMenuRefreshMode(true) is called.
        mRefreshLayout.setEnabled(false);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DebugLog.log("QBU_MainFrameWithSlideMenu refresh, server " + getCurrentServerUniqueID());
                onAskToRefreshSlideMenuContent();
            }
        });

        // The three arrays are parallel: entry i uses fixedIds[i], fixedIcons[i] and
        // fixedTitles[i], so a new fixed entry needs a value in each array. The icons are platform
        // drawables.
        int[] fixedIds = {SLIDE_MENU_ITEM_DOWNLOAD_FOLDER, SLIDE_MENU_ITEM_SETTINGS, SLIDE_MENU_ITEM_ABOUT,
                SLIDE_MENU_ITEM_LOGOUT, SLIDE_MENU_ITEM_HELP};
        int[] fixedIcons = {android.R.drawable.ic_menu_save, android.R.drawable.ic_menu_preferences,
                android.R.drawable.ic_menu_info_details, android.R.drawable.ic_lock_power_off, android.R.drawable.ic_menu_help};
        int[] fixedTitles = {R.string.qbu_download_folder, R.string.qbu_settings, R.string.qbu_about,
                R.string.qbu_logout, R.string.qbu_help};
        for (int i = 0; i < fixedIds.length; i++) {
            if (isSlideMenuGroupItemSupported(fixedIds[i])) {
                // Fixed entries are given a null child list and are added in this order, before
                // any subclass group.
                mGroups.add(new SlideMenuGroupItemInfo(new SlideMenuItem(fixedIds[i], fixedIcons[i], getString(fixedTitles[i])), null));
            }
        }

        mAdapter = new SlideMenuAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                SlideMenuItem item = mGroups.get(groupPosition).getGroupItem();
                // Returning false lets ExpandableListView expand or collapse the group itself.
                // Every other group goes through performItemClick and consumes the tap, so a tap
                // doesn't expand it.
                if (item.mItemType == SlideMenuItem.ITEM_TYPE_GROUP && !item.mSelectable) {
                    // An account group opens and closes its children.
                    return false;
                }
                performItemClick(item);
                return true;
            }
        });
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                performItemClick(mGroups.get(groupPosition).getChildren().get(childPosition));
                return true;
            }
        });
    }

    private void performItemClick(SlideMenuItem item) {
        // Only FIXED entries with mSelectable false skip selection; every other item, groups
        // included, is selected. Example: a tapped folder child is highlighted at once, before the
        // subclass answers.
        boolean selectable = item.mItemType != SlideMenuItem.ITEM_TYPE_FIXED || item.mSelectable;
        int previousId = mSelectedId;
        SlideMenuItem previousItem = mSelectedItem;
        if (selectable) {
            mSelectedId = item.mId;
            mSelectedItem = item;
            redrawSlideMenuItems();
        }
        // The drawer closes on every tap, whether the tap is accepted or not; openLeftDrawer does
        // nothing while the drawer is fixed.
        openLeftDrawer(false);
        boolean handled = false;
        try {
            // An exception thrown by the subclass is logged and counted as not handled.
            handled = onSlideMenuItemClick(item);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // Example: folder 12 is selected, folder 30 is tapped and the callback returns false, so
        // the selection returns to 12 and the list redraws. An entry that couldn't be selected
        // never changed the selection, so nothing is restored.
        if (!handled && selectable) {
            mSelectedId = previousId;
            mSelectedItem = previousItem;
            redrawSlideMenuItems();
        }
    }

    private void switchZone(int zone) {
        // Repeat taps on the current zone do nothing.
        if (zone == mCurrentZone) {
            return;
        }
        mCurrentZone = zone;
        updateZoneArea();
        openLeftDrawer(false);
        int id = (zone == 0) ? SLIDE_MENU_ITEM_ZONE_ONLINE : SLIDE_MENU_ITEM_ZONE_BACKUP;
        String title = getString(zone == 0 ? R.string.qbu_zone_online : R.string.qbu_zone_backup);
        // The callback gets a new item that is not in mGroups, so the selection is untouched and
        // the returned value is ignored.
        onSlideMenuItemClick(new SlideMenuItem(id, 0, title));
    }

    private void updateZoneArea() {
        if (mZoneOnline == null) {
            return;
        }
        mZoneOnline.setSelected(mCurrentZone == 0);
        mZoneBackup.setSelected(mCurrentZone == 1);
        // The chosen zone gets an opaque blue background with white text; the other zone is
        // transparent with dark gray text.
        mZoneOnline.setBackgroundColor(mCurrentZone == 0 ? 0xFF1E88E5 : Color.TRANSPARENT);
        mZoneBackup.setBackgroundColor(mCurrentZone == 1 ? 0xFF1E88E5 : Color.TRANSPARENT);
        mZoneOnline.setTextColor(mCurrentZone == 0 ? Color.WHITE : Color.DKGRAY);
        mZoneBackup.setTextColor(mCurrentZone == 1 ? Color.WHITE : Color.DKGRAY);
    }

    // ---------------------------------------------------------------- header and switch

    public void setAccountInfo(int iconResId, String title, String subtitle) {
        // The header views are null before creation, and the call is then dropped.
        if (mAccountIcon == null) {
            return;
        }
        // 0 keeps the current icon.
        if (iconResId != 0) {
            mAccountIcon.setImageResource(iconResId);
        }
        mAccountTitle.setText(title);
        mAccountSubtitle.setText(subtitle);
    }

    /** Shows (or hides) the online/backup switch with zoneType (0 online, 1 backup) marked. */
    public void showInstantBackupSwitchArea(boolean show, int zoneType) {
        if (mZoneArea == null) {
            return;
        }
        // Marks the zone without calling onSlideMenuItemClick, so a later tap on that same zone is
        // ignored by switchZone.
        mCurrentZone = zoneType;
        mZoneArea.setVisibility(show ? View.VISIBLE : View.GONE);
        updateZoneArea();
    }

    // ---------------------------------------------------------------- refresh

    /** Lets the user pull the menu to refresh it. */
    public void enableSlideMenuRefreshMode(boolean enable) {
        if (mRefreshLayout != null) {
            mRefreshLayout.setEnabled(enable);
        }
    }

    public void startSlideMenuRefreshAnimation(boolean start) {
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(start);
        }
    }

    // ---------------------------------------------------------------- items

    /** The selected entry (kept by id; while its group is being replaced, the last one shown). */
    public SlideMenuItem getSlideMenuItemSelected() {
        if (mSelectedId == NO_SELECTION) {
            return null;
        }
        // The item is looked up by id each time. Example: after a group holding id 12 is replaced
        // by one with a new id-12 child, the new object is returned and cached. If no item has the
        // id, the last cached item is returned.
        SlideMenuItem item = findItem(mSelectedId);
        if (item != null) {
            mSelectedItem = item;
        }
        return mSelectedItem;
    }

    public void setSlideMenuItemSelected(int id) {
        // The id is kept even when no item has it yet (mSelectedItem is then null), and the row is
        // highlighted once an item with that id is inserted. onSlideMenuItemClick is not called.
        mSelectedId = id;
        mSelectedItem = findItem(id);
        redrawSlideMenuItems();
    }

    public void clearSlideMenuItemSelected() {
        mSelectedId = NO_SELECTION;
        mSelectedItem = null;
        redrawSlideMenuItems();
    }

    private SlideMenuItem findItem(int id) {
        // Children are searched before groups, so when a child and a group share an id, the child
        // wins. Within each pass, the first match in list order is returned.
        for (SlideMenuGroupItemInfo group : mGroups) {
            for (SlideMenuItem child : group.getChildren()) {
                if (child.mId == id) {
                    return child;
                }
            }
        }
        for (SlideMenuGroupItemInfo group : mGroups) {
            if (group.getGroupItem().mId == id) {
                return group.getGroupItem();
            }
        }
        return null;
    }

    /** Inserts a group with its children at groupIndex (kept in range) and opens it when expand. */
    public void insertSlideMenuItem(int groupIndex, SlideMenuItem groupItem, List<SlideMenuItem> children, boolean expand) {
        if (groupItem == null) {
            return;
        }
        // Example: a groupIndex of -3 goes to 0, and 99 with six groups goes to 6, the end of the
        // list.
        int index = Math.max(0, Math.min(groupIndex, mGroups.size()));
        mGroups.add(index, new SlideMenuGroupItemInfo(groupItem, children));
        // The adapter is notified before expanding, so the list view already knows the new group
        // at index.
        redrawSlideMenuItems();
        if (expand) {
            expandSlideMenuGroupItem(index, true);
        }
    }

    /** Removes the groups with this id, or else the children with it. */
    public void removeSlideMenuItemById(int id) {
        boolean removed = false;
        // Walks backwards so that each removal doesn't shift the indexes still to be visited.
        // Every group with the id is removed. Children are searched only when no group matched,
        // and then every matching child in every group is removed. The selection is not cleared.
        for (int i = mGroups.size() - 1; i >= 0; i--) {
            if (mGroups.get(i).getGroupItem().mId == id) {
                mGroups.remove(i);
                removed = true;
            }
        }
        if (!removed) {
            for (SlideMenuGroupItemInfo group : mGroups) {
                for (int i = group.getChildren().size() - 1; i >= 0; i--) {
                    if (group.getChildren().get(i).mId == id) {
                        group.getChildren().remove(i);
                    }
                }
            }
        }
        redrawSlideMenuItems();
    }

    public void removeSlideMenuGroupItem(int groupIndex) {
        // Out-of-range indexes are ignored.
        if (groupIndex >= 0 && groupIndex < mGroups.size()) {
            mGroups.remove(groupIndex);
            redrawSlideMenuItems();
        }
    }

    public int getSlideMenuGroupItemCount() {
        return mGroups.size();
    }

    /** Sorts the groups; the comparator is given SlideMenuGroupItemInfo objects. */
    public void sortSlideMenuItem(Comparator<Object> comparator) {
        // Collections.sort accepts a Comparator<Object> for this list because it takes a
        // Comparator<? super T>. The sort is stable, so groups that compare equal keep their
        // order.
        Collections.sort(mGroups, comparator);
        redrawSlideMenuItems();
    }

    public void expandSlideMenuGroupItem(int groupIndex, boolean expand) {
        // Calls made before creation, or with an out-of-range index, are ignored.
        if (mListView == null || groupIndex < 0 || groupIndex >= mGroups.size()) {
            return;
        }
        if (expand) {
            mListView.expandGroup(groupIndex);
        } else {
            mListView.collapseGroup(groupIndex);
        }
    }

    public void redrawSlideMenuItems() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads mGroups live. Group and child ids come from each item's mId and are declared stable.
     */
    private class SlideMenuAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return mGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mGroups.get(groupPosition).getChildren().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mGroups.get(groupPosition).getChildren().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return mGroups.get(groupPosition).getGroupItem().mId;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return mGroups.get(groupPosition).getChildren().get(childPosition).mId;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            return bindRow(mGroups.get(groupPosition).getGroupItem(), false, convertView, parent);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return bindRow(mGroups.get(groupPosition).getChildren().get(childPosition), true, convertView, parent);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must report selectable for their rows to be enabled and reach the child
            // click listener.
            return true;
        }

        private View bindRow(SlideMenuItem item, boolean isChild, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.qbu_slide_menu_item, parent, false);
            }
            ImageView icon = row.findViewById(R.id.qbu_slide_menu_item_icon);
            TextView title = row.findViewById(R.id.qbu_slide_menu_item_title);
            TextView subtitle = row.findViewById(R.id.qbu_slide_menu_item_subtitle);
            TextView tail = row.findViewById(R.id.qbu_slide_menu_item_tail);
            float density = parent.getResources().getDisplayMetrics().density;
            // Indents by density. Example: at density 2.0 a child row starts 96 px in and a group
            // row 72 px in; the other padding sides are kept.
            row.setPadding(Math.round((isChild ? 48 : 36) * density), row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());
            if (item.mIconResId != 0) {
                icon.setImageResource(item.mIconResId);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
            title.setText(item.mTitle);
            subtitle.setText(item.mSubtitle);
            // The subtitle is hidden when it is null or empty.
            subtitle.setVisibility(TextUtils.isEmpty(item.mSubtitle) ? View.GONE : View.VISIBLE);
            // A null tail shows as empty text, so a reused row doesn't keep an old value.
            tail.setText(item.mTailed != null ? item.mTailed : "");
            // Rows are highlighted by id, not by object, so a rebuilt item with the selected id is
            // highlighted too.
            boolean selected = mSelectedId != NO_SELECTION && item.mId == mSelectedId;
            int background = selected ? getItemSelectedBackgroundResId() : getItemBackgroundResId();
            if (background != 0) {
                row.setBackgroundResource(background);
            } else {
                // When the subclass gives no resource, a selected row gets translucent blue
                // (0x331E88E5) and other rows get transparent. The background is set on every bind
                // because rows are reused.
                row.setBackgroundColor(selected ? 0x331E88E5 : Color.TRANSPARENT);
            }
            row.setSelected(selected);
            return row;
        }
    }
}
