/*
 * Contract for fragments that their host can tell to refresh.
 */
package com.zendavel.qmail.commonbase;

public interface QmailFragmentInterface
{
    public void refreshFragment();
}
