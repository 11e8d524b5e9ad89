/*
 * Defines the tutorial pages for QBU_TutorialFragment and names ServerLoginActivity as the start
 * page class. There are five pages, indices 0 to 4, each built from a title string, an image and a
 * detail string; the third page uses the backup strings.
 */
package com.zendavel.qmail.about;

import com.zendavel.qmail.R;
import com.zendavel.qmail.serverlogin.ServerLoginActivity;
import com.lanmetro.base.ui.activity.tutorial.QBU_TutorialFragment;

public class TutorialFragment extends QBU_TutorialFragment {
    public static final String PREFERENCE_TUTORIAL_NAME = "QBU_TUTORIAL_PROPERTY";
    public static final String PREFERENCE_TUTORIAL_KEY = "bFirstIn";
    private static boolean mFirstTime;

    @Override
    protected Class<?> getStartPageClass() {
        // The class the base tutorial treats as its start page.
        return ServerLoginActivity.class;
    }

    @Override
    protected TutorialPageInfo getTutorialPageInfo(int pageIdx) {
        // An index outside 0 to 4 matches no case and reaches the null return below.
        switch (pageIdx) {
            case 0:
                return new TutorialPageInfo(R.string.tutorial_title_page1, R.drawable.intro_a_1, R.string.tutorial_detail_page1);
            case 1:
                return new TutorialPageInfo(R.string.tutorial_title_page2, R.drawable.intro_a_2, R.string.tutorial_detail_page2);
            case 2:
                return new TutorialPageInfo(R.string.tutorial_title_page_backup, R.drawable.intro_a_3, R.string.tutorial_detail_page_backup);
            case 3:
                return new TutorialPageInfo(R.string.tutorial_title_page4, R.drawable.intro_a_4, R.string.tutorial_detail_page4);
            case 4:
                return new TutorialPageInfo(R.string.tutorial_title_page5, R.drawable.intro_a_5, R.string.tutorial_detail_page5);
        }
        return null;
    }
}
