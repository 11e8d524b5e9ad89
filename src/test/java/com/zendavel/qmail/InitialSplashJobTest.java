/*
 * Drives the start-up flow through Robolectric in one test: the splash, the tutorial pages, then
 * the server list. A second splash follows after finishing the tutorial has cleared the first-run
 * flag.
 */
package com.zendavel.qmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.lanmetro.base.ui.activity.tutorial.QBU_Tutorial;
import com.zendavel.qmail.about.TutorialWithCommActivity;
import com.zendavel.qmail.serverlogin.ServerLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the splash leads a first run to the tutorial, whose pages end in the server
 * list; every later start goes from the splash straight to the server list.
 */
public class InitialSplashJobTest extends AppTestCase {

    @Test
    public void firstRunGoesThroughTheTutorialLaterRunsToTheServerList() {
        // A fresh test application still has the first-run flag set, so the splash starts the
        // tutorial.
        InitialSplash splash = Robolectric.buildActivity(InitialSplash.class).setup().get();
        Intent tutorial = nextStarted(splash);
        assertTrue(splash.isFinishing());
        assertEquals(TutorialWithCommActivity.class.getName(), tutorial.getComponent().getClassName());

        Activity pages = launch(tutorial).get();
        ViewPager pager = pages.findViewById(R.id.qbu_tutorial_pager);
        Button next = pages.findViewById(R.id.qbu_tutorial_next);
        assertEquals(5, pager.getAdapter().getCount());
        // Four clicks on next move the pager from page 0 to page 4. After each click the pager
        // must stand on the new page and the button must still read next.
        for (int page = 1; page < 5; page++) {
            assertEquals(context.getString(R.string.qbu_tutorial_next), next.getText().toString());
            next.performClick();
            idle();
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(context.getString(R.string.qbu_tutorial_start), next.getText().toString());
        // The flag is cleared only by pressing start on the last page, which is checked right
        // after.
        assertTrue(QBU_Tutorial.isFirstTimeRunMode(context));
        next.performClick();
        Intent list = nextStarted(pages);
        assertEquals(ServerLoginActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(pages.isFinishing());
        assertFalse(QBU_Tutorial.isFirstTimeRunMode(context));
        Activity servers = launch(list).get();
        // No server has been saved in this test, so the list shows its empty view.
        assertEquals(View.VISIBLE, servers.findViewById(R.id.app_server_list_empty).getVisibility());

        // This runs in the same process with the stored flag now false, so the splash goes
        // straight to the server list with the login action.
        InitialSplash again = Robolectric.buildActivity(InitialSplash.class).setup().get();
        Intent direct = nextStarted(again);
        assertEquals(ServerLoginActivity.class.getName(), direct.getComponent().getClassName());
        assertEquals(ServerLoginActivity.ACTION_NAVIGATE_LOGIN, direct.getAction());
    }
}
