/*
 * Compares list elements by a chosen mode: mail entries by timestamp in ascending or descending
 * order, or slide-menu group items by the id of their attached menu item. Any other mode makes
 * every pair equal. Elements are cast without checks, so a list has to hold the type that matches
 * the mode, or a ClassCastException is thrown.
 */
package com.zendavel.qmail.common;

import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuGroupItemInfo;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;

import java.util.Comparator;

public class ListComparator implements Comparator<Object> {
    public static final int SORTING_MAIL_LIST_BY_DATE = 1;
    public static final int SORTING_SLIDE_MENU_BY_ID = 2;

    /**
     * Order flags sit in the high nibble, and compareMailListByDate masks with 0xf0 before testing
     * them.
     */
    public static final int SORTING_TYPE_ORDER_ASC = 0x10;        //0b00010000
    public static final int SORTING_TYPE_ORDER_DESC = 0x20;       //0b00100000

    private static final int SORTING_TYPE_OFFSET = 0xf;         //0b00001111
    private static final int SORTING_TYPE_ORDER_OFFSET = 0xf0;  //0b11110000

    int mSortType;
    /**
     * -1 means no order was given, and compare then uses ascending.
     */
    int mSortOrder = -1;

    public ListComparator(int sortType){
        mSortType = sortType;
    }

    public ListComparator(int sortType, int sortOrder){
        mSortType = sortType;
        mSortOrder = sortOrder;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        int value = 0;
        int order = ( mSortOrder == -1 ) ? SORTING_TYPE_ORDER_ASC : mSortOrder;
        switch(mSortType){
            case SORTING_MAIL_LIST_BY_DATE:
                value = compareMailListByDate(lhs, rhs, order);
                break;
            case SORTING_SLIDE_MENU_BY_ID:
                // Slide-menu sorting ignores the order setting.
                value = compareSlideMenuById(lhs, rhs);
                break;
            default:
        }

        return value;
    }

    private int compareMailListByDate(Object lhs, Object rhs, int sortOrder){
        MMSMailEntry leftElement;
        MMSMailEntry rightElement;
        int value = 0;

        // Only an exact 0x10 in the high nibble means ascending. For example, 0x21 & 0xf0 = 0x20,
        // and that value and 0 both swap the operands for descending.
        if( ( sortOrder & SORTING_TYPE_ORDER_OFFSET) == SORTING_TYPE_ORDER_ASC ){
            leftElement = (MMSMailEntry)lhs;
            rightElement = (MMSMailEntry)rhs;
        }else{
            leftElement = (MMSMailEntry)rhs;
            rightElement = (MMSMailEntry)lhs;
        }

        // Equal timestamps return 0, which keeps same-time mails in their relative order under a
        // stable sort.
        if (leftElement.getTimeStamp() < rightElement.getTimeStamp()){
            value = -1;
        }else if(leftElement.getTimeStamp() == rightElement.getTimeStamp()){
            value = 0;
        }else{
            value = 1;
        }

        return value;
    }

    private int compareSlideMenuById(Object lhs, Object rhs){
        SlideMenuGroupItemInfo lhsItem = (SlideMenuGroupItemInfo)lhs;
        SlideMenuGroupItemInfo rhsItem = (SlideMenuGroupItemInfo)rhs;
        int value = 0;

        SlideMenuItem lhsMenuItem = (SlideMenuItem)lhsItem.getItemAttached();
        SlideMenuItem rhsMenuItem = (SlideMenuItem)rhsItem.getItemAttached();

        // Non-negative ids come first in ascending order, then negative ids in descending order.
        // For example, ids 3, -1, 0, -5 sort as 0, 3, -1, -5.
        if( lhsMenuItem.mId >= 0 && rhsMenuItem.mId >= 0 ){
            if( lhsMenuItem.mId < rhsMenuItem.mId ){
                value = -1;
            }else if( lhsMenuItem.mId > rhsMenuItem.mId ){
                value = 1;
            }
        }else if(lhsMenuItem.mId >= 0 && rhsMenuItem.mId < 0) {
            value = -1;
        }else if(lhsMenuItem.mId < 0 && rhsMenuItem.mId >= 0) {
            value = 1;
        }else if(lhsMenuItem.mId < 0 && rhsMenuItem.mId < 0){
            if( lhsMenuItem.mId < rhsMenuItem.mId ){
                value = 1;
            }else if( lhsMenuItem.mId > rhsMenuItem.mId ){
                value = -1;
            }
        }

        return value;
    }
}
