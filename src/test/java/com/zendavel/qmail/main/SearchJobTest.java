package com.zendavel.qmail.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qmail.AppTestCase;
import com.zendavel.qmail.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nasstub.NasStore;

/**
 * Search from the main screen (SearchFragment → SearchResultFragment) against the NAS
 * replacement, with the keyword, the fields, the folder scope and the status filter set through
 * the search screen's views.
 */
public class SearchJobTest extends AppTestCase {

    private MainNavigationDrawerActivity mMain;

    /** The rows a list shows, as "subject|folder label". */
    private static List<String> rows(Fragment list) {
        RecyclerView view = list.getView().findViewById(R.id.recyclerView_emailList);
        RecyclerView.Adapter adapter = view.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(view, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.textView_subject)).getText() + "|"
                    + ((TextView) holder.itemView.findViewById(R.id.textView_folder)).getText());
        }
        return rows;
    }

    /**
     * The cached hits show first and the server's answer replaces them: waits for the expected
     * rows before comparing.
     */
    private void assertRows(List<String> expected, Fragment list) {
        try {
            waitUntil("the rows " + expected, () -> expected.equals(rows(list)));
        } catch (AssertionError e) {
            assertEquals(expected, rows(list));
        }
    }

    private static boolean emptyNoticeShown(Fragment list) {
        return list.getView().findViewById(R.id.emailEmptyNoticeLayout).getVisibility() == View.VISIBLE;
    }

    private void openMainScreen() {
        mMain = loginToMain("alice", "alice123");
        waitUntil("the inbox list", () -> mMain.getVisibleFragmentFromMainContainer() instanceof EmailListFragment
                && rows(mMain.getVisibleFragmentFromMainContainer()).size() == 23);
    }

    /** Opens the search screen from the list's menu, ticks the given boxes and submits the query. */
    private Fragment search(String query, int... ticks) {
        shadowOf(mMain).clickMenuItem(R.id.action_search);
        idle();
        Fragment options = mMain.getVisibleFragmentFromMainContainer();
        assertTrue(options instanceof SearchFragment);
        options.getView().findViewById(R.id.layout_show_setting).performClick();
        assertEquals(View.VISIBLE, options.getView().findViewById(R.id.container_advanced_setting).getVisibility());
        for (int id : ticks) {
            ((CompoundButton) options.getView().findViewById(id)).setChecked(true);
        }
        ((SearchView) options.getView().findViewById(R.id.searhview_email)).setQuery(query, true);
        idle();
        return mMain.getVisibleFragmentFromMainContainer();
    }

    /** Waits until the results screen has an answer: rows, or the empty notice. */
    private Fragment results(String query, int... ticks) {
        Fragment result = search(query, ticks);
        assertTrue(result instanceof SearchResultFragment);
        waitUntil("the search result", () -> !rows(result).isEmpty() || emptyNoticeShown(result));
        return result;
    }

    /** Back from the results and from the search screen to the mail list. */
    private void backToList() {
        mMain.onBackPressed();
        idle();
        mMain.onBackPressed();
        idle();
        assertTrue(mMain.getVisibleFragmentFromMainContainer() instanceof EmailListFragment);
    }

    @Test
    public void searchFromTheMainScreenShowsTheMatchesOfTheFolderAndComesBackAfterReading() {
        openMainScreen();
        Fragment result = results("bob");
        // Subject, from, to, cc and bcc of the current folder (the inbox) by default.
        assertRows(Arrays.asList("Lunch today?|Inbox", "Project plan|Inbox", "Re: Budget|Inbox", "Old thread|Inbox"), result);
        assertTrue(!emptyNoticeShown(result));

        // Open a hit and come back: the results are read again from the cache.
        RecyclerView view = result.getView().findViewById(R.id.recyclerView_emailList);
        RecyclerView.ViewHolder holder = view.getAdapter().createViewHolder(view, view.getAdapter().getItemViewType(1));
        view.getAdapter().bindViewHolder(holder, 1);
        holder.itemView.performClick();
        idle();
        assertTrue(mMain.getVisibleFragmentFromMainContainer() instanceof PagerFragment);
        mMain.onBackPressed();
        idle();
        assertTrue(mMain.getVisibleFragmentFromMainContainer() == result);
        assertEquals(4, rows(result).size());

        backToList();
        assertEquals(23, rows(mMain.getVisibleFragmentFromMainContainer()).size());
    }

    @Test
    public void fieldsScopeAndStatusNarrowTheSearch() {
        openMainScreen();
        // All folders: the sent reply to Bob comes in, labelled with its folder.
        assertRows(Arrays.asList("Lunch today?|Inbox", "Re: Project plan|Sent", "Project plan|Inbox", "Re: Budget|Inbox", "Old thread|Inbox"),
                results("bob", R.id.rb_current__all_folder));
        backToList();
        // Only the subject: no subject names Bob, so the empty notice shows.
        Fragment none = results("bob", R.id.rb_current__all_folder, R.id.cb_subject);
        assertTrue(rows(none).isEmpty());
        assertTrue(emptyNoticeShown(none));
        backToList();
        // The folder and its subfolders.
        assertRows(Arrays.asList("Work: deadline|Work", "Work: review|Work"), results("work", R.id.rb_current__sub_folder));
        backToList();
        // Status: unread, then flagged.
        assertRows(Arrays.asList("Lunch today?|Inbox", "Quarterly report|Inbox", "Holiday photo|Inbox", "Inline picture|Inbox", "Birthday party|Inbox"),
                results("o", R.id.rb_filter_unread));
        backToList();
        assertRows(Arrays.asList("Lunch today?|Inbox", "Invoice 2041|Inbox", "Welcome|Inbox"), results("o", R.id.rb_filter_falgged));
        backToList();
        // The body: the NAS's hits are listed although no cached header holds the word.
        synchronized (nas.store()) {
            for (NasStore.Mail mail : nas.store().mails) {
                if (mail.subject.equals("Welcome") || mail.subject.equals("Project plan")) {
                    mail.body += " Marmalade at four.";
                }
            }
        }
        assertRows(Arrays.asList("Project plan|Inbox", "Welcome|Inbox"), results("marmalade", R.id.cb_body));
        backToList();
        Fragment noBodyHit = results("zzzz", R.id.cb_body);
        assertTrue(rows(noBodyHit).isEmpty());
        assertTrue(emptyNoticeShown(noBodyHit));
    }

    @Test
    public void anEmptyQueryStaysOnTheSearchScreenAndNoHitShowsTheEmptyNotice() {
        openMainScreen();
        assertTrue(search("") instanceof SearchFragment);
        mMain.onBackPressed();
        idle();
        // A search the server answers with no mail (the thread must not walk a
        // missing list) ends in the empty notice.
        Fragment none = results("zzzz");
        assertTrue(rows(none).isEmpty());
        assertTrue(emptyNoticeShown(none));
    }
}
