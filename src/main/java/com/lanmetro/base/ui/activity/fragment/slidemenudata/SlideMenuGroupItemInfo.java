/*
 * Pairs a group entry of the slide menu with its child entries; the children are copied into this
 * object's own list when it is built, so later changes to the list that was passed in are not seen
 * here.
 */
package com.lanmetro.base.ui.activity.fragment.slidemenudata;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the slide menu: the group's own item (getItemAttached) and its children.
 */
public class SlideMenuGroupItemInfo {
    private final Object mItemAttached;
    private final ArrayList<SlideMenuItem> mChildren = new ArrayList<>();

    public SlideMenuGroupItemInfo(Object itemAttached, List<SlideMenuItem> children) {
        mItemAttached = itemAttached;
        if (children != null) {
            mChildren.addAll(children);
        }
    }

    public Object getItemAttached() {
        return mItemAttached;
    }

    /**
     * Null when the attached object is null or of any other type.
     */
    public SlideMenuItem getGroupItem() {
        return (mItemAttached instanceof SlideMenuItem) ? (SlideMenuItem) mItemAttached : null;
    }

    /**
     * Returns the internal list itself, so edits made through it change this group.
     */
    public ArrayList<SlideMenuItem> getChildren() {
        return mChildren;
    }
}
