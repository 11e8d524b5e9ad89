package com.zendavel.qmail.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zendavel.qmail.AppTestCase;
import com.zendavel.qmail.R;

import org.robolectric.shadows.ShadowToast;

/** Drives the main screen of the mail jobs: the list, a mail's page and the compose page. */
public abstract class ComposeJobTestCase extends AppTestCase {

    protected MainNavigationDrawerActivity main;

    /** Logs in from the server list and waits for the inbox. */
    protected EmailListFragment openInbox(String user, String password) {
        main = loginToMain(user, password);
        return waitForList();
    }

    protected EmailListFragment waitForList() {
        waitUntil("the mail list", () -> front() instanceof EmailListFragment);
        return (EmailListFragment) front();
    }

    protected Fragment front() {
        return main.getVisibleFragmentFromMainContainer();
    }

    /** Taps the folder (by its shown name) in the first account of the slide-out menu and waits for its list. */
    protected EmailListFragment openFolder(String name) {
        ExpandableListView menu = main.findViewById(R.id.qbu_slide_menu_list);
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            menu.expandGroup(g);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, menu);
                if (findText(row, name) != null) {
                    Fragment old = front();
                    menu.performItemClick(row, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)),
                            adapter.getChildId(g, c));
                    waitUntil("the list of " + name, () -> front() instanceof EmailListFragment && front() != old);
                    return waitForList();
                }
            }
        }
        throw new AssertionError("no folder " + name + " in the menu");
    }

    /** Taps the compose button of the list and returns the compose page. */
    protected ComposeEmailFragment openCompose() {
        front().getView().findViewById(R.id.fab).performClick();
        return waitForCompose();
    }

    protected ComposeEmailFragment waitForCompose() {
        waitUntil("the compose page", () -> front() instanceof ComposeEmailFragment);
        ComposeEmailFragment compose = (ComposeEmailFragment) front();
        // the page asks the NAS for the signature first; the sender's line shows what it found
        pause(1500);
        return compose;
    }

    /** Taps the row of the list that shows the subject and returns the mail's page. */
    protected EmailDetailFragment openMail(String subject) {
        clickRow(main, subject);
        waitUntil("the mail's page", () -> front() instanceof PagerFragment && detail() != null);
        // its content comes from the NAS; the page's reply and draft buttons hand it on
        WebView content = detail().getView().findViewById(R.id.webview);
        waitUntil("the mail's content", () -> shadowOf(content).getLastLoadDataWithBaseURL() != null);
        return detail();
    }

    /** The page of the pager in front. */
    protected EmailDetailFragment detail() {
        Fragment pager = front();
        ViewPager viewPager = pager.getView().findViewById(R.id.pager);
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof EmailDetailFragment && ((EmailDetailFragment) f).getFragmentPosition() == viewPager.getCurrentItem()
                    && f.getView() != null) {
                return (EmailDetailFragment) f;
            }
        }
        return null;
    }

    /** Lays out the shown list of the screen and taps the row that holds the text. */
    protected void clickRow(Activity activity, String text) {
        waitUntil("a row showing " + text, () -> {
            RecyclerView list = findShownList(activity.getWindow().getDecorView());
            if (list == null) {
                return false;
            }
            for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
                list.scrollToPosition(position);
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 1600);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    if (findText(row, text) != null) {
                        row.performClick();
                        return true;
                    }
                }
            }
            return false;
        });
    }

    private static RecyclerView findShownList(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                RecyclerView found = findShownList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void type(Fragment page, int id, String text) {
        ((EditText) page.getView().findViewById(id)).setText(text);
    }

    protected static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** Taps send in the action bar (a second after the last tap: quicker taps are ignored). */
    protected void tapSend() {
        pause(1100);
        shadowOf(main).clickMenuItem(R.id.action_send);
        idle();
    }

    /** Taps send and waits for the toast it ends with. */
    protected String send() {
        ShadowToast.reset();
        tapSend();
        waitUntil("the result of sending", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Lets the looper and the background threads run for a while. */
    protected void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("time to pass", () -> System.currentTimeMillis() >= end);
    }
}
