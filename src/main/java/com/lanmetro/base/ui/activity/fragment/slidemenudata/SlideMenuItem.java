package com.lanmetro.base.ui.activity.fragment.slidemenudata;

/**
 * One entry of the slide menu: an account group (title and subtitle), a fixed entry or a folder
 * child (icon, title and a tail such as an unread count).
 */
public class SlideMenuItem {
    public static final int ITEM_TYPE_GROUP = 0;
    public static final int ITEM_TYPE_FIXED = 1;
    public static final int ITEM_TYPE_CHILD = 2;

    public int mId;
    public int mIconResId = 0;
    public String mTitle = "";
    public String mSubtitle = "";
    /** Text shown at the end of the row, such as a count; empty for none. */
    public String mTailed = "";
    public int mItemType = ITEM_TYPE_FIXED;
    /** For a group: whether tapping it selects it (false: it only opens and closes its children). */
    public boolean mSelectable = false;
    private String mOriginalDisplayName = null;

    /** An account group with a title and a subtitle. */
    public SlideMenuItem(int id, String title, String subtitle, boolean selectable) {
        mId = id;
        mTitle = title;
        mSubtitle = subtitle;
        mSelectable = selectable;
        mItemType = ITEM_TYPE_GROUP;
    }

    public SlideMenuItem(int id, int iconResId, String title) {
        this(id, iconResId, title, "");
    }

    public SlideMenuItem(int id, int iconResId, String title, String tail) {
        mId = id;
        mIconResId = iconResId;
        mTitle = title;
        mTailed = tail;
    }

    /** The name the item stands for on the server, when the title is a localised form of it. */
    public String getOriginalDisplayName() {
        return mOriginalDisplayName != null ? mOriginalDisplayName : mTitle;
    }

    public void setOriginalDisplayName(String originalDisplayName) {
        mOriginalDisplayName = originalDisplayName;
    }
}
