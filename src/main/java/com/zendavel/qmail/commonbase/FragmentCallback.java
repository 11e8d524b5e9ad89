/*
 * Lets a fragment ask its host to switch child fragments, return to the main fragment, or update a
 * slide menu's unread count.
 */
package com.zendavel.qmail.commonbase;

import androidx.fragment.app.Fragment;

public interface FragmentCallback
{
    void onSwitchChildFragment(Fragment fragment);
    void backToMainFragment();
    void updateSlideMenuUnreadCount(int unreadCount, int slideMenuIndex);
}
