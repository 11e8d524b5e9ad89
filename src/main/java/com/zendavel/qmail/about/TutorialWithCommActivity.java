/*
 * Gives the toolbar tutorial screen a new TutorialFragment on each request and keeps the latest
 * one in tutorialFrag.
 */
package com.zendavel.qmail.about;

import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.activity.tutorial.QBU_TutorialWithToolbar;

public class TutorialWithCommActivity extends QBU_TutorialWithToolbar {
    private TutorialFragment tutorialFrag = null;
    @Override
    protected Fragment getTutorialFragment() {
        tutorialFrag = new TutorialFragment();
        return tutorialFrag;
    }
}
