package com.zendavel.qmail.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuGroupItemInfo;
import com.lanmetro.base.ui.activity.fragment.slidemenudata.SlideMenuItem;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qmail.AppTestCase;
import com.zendavel.qmail.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import nasstub.NasStore;

/**
 * Drives the main screen the way a user does: the drawer's rows, the mail list's rows and their
 * buttons, the pop-up menus and dialogs; and reads what the NAS replacement holds.
 */
public abstract class MailJobTestCase extends AppTestCase {

    protected MainNavigationDrawerActivity main;

    /** Logs alice in from the server list and waits for her Inbox to be listed. */
    protected MainNavigationDrawerActivity openMain() {
        main = loginToMain("alice", "alice123");
        waitUntil("the Inbox list", () -> list() != null && rows().size() > 0);
        waitForEveryAccountsFolders(main);
        return main;
    }

    protected EmailListFragment list() {
        androidx.fragment.app.Fragment shown = main.getVisibleFragmentFromMainContainer();
        return shown instanceof EmailListFragment ? (EmailListFragment) shown : null;
    }

    protected RecyclerView recycler() {
        return list().getView().findViewById(R.id.recyclerView_emailList);
    }

    /** The mails the list shows, in their order (the load-more row left out). */
    protected List<MMSMailEntry> rows() {
        List<MMSMailEntry> shown = new ArrayList<>();
        for (MMSMailEntry mail : list().mEmailListAdapter.getMailItemsList()) {
            if (mail != null) {
                shown.add(mail);
            }
        }
        return shown;
    }

    protected List<String> subjects() {
        List<String> subjects = new ArrayList<>();
        for (MMSMailEntry mail : rows()) {
            subjects.add(mail.getSubject());
        }
        return subjects;
    }

    protected int position(String subject) {
        int index = subjects().indexOf(subject);
        if (index < 0) {
            fail("no row " + subject + " in " + subjects());
        }
        return index;
    }

    /** The laid-out row of a mail (scrolled into view), whose buttons the user taps. */
    protected View row(String subject) {
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        waitUntil("row " + subject + " laid out", () -> {
            int index = position(subject);
            recycler().scrollToPosition(index);
            // Lets the next frames lay the rows out.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return (holder[0] = recycler().findViewHolderForAdapterPosition(index)) != null;
        });
        return holder[0].itemView;
    }

    protected void pullToRefresh(SwipeRefreshLayout layout) {
        try {
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps an entry of the drawer: a folder of an account group, or a group / fixed entry (child null). */
    protected void tapDrawer(String group, String child) {
        ExpandableListView menu = main.findViewById(R.id.qbu_slide_menu_list);
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            SlideMenuItem groupItem = ((SlideMenuGroupItemInfo) menu.getExpandableListAdapter().getGroup(g)).getGroupItem();
            if (!groupItem.mTitle.equals(group)) {
                continue;
            }
            long packed = ExpandableListView.getPackedPositionForGroup(g);
            if (child != null) {
                menu.expandGroup(g);
                for (int c = 0; c < menu.getExpandableListAdapter().getChildrenCount(g); c++) {
                    if (((SlideMenuItem) menu.getExpandableListAdapter().getChild(g, c)).mTitle.equals(child)) {
                        packed = ExpandableListView.getPackedPositionForChild(g, c);
                    }
                }
            }
            menu.performItemClick(null, menu.getFlatListPosition(packed), 0);
            idle();
            return;
        }
        fail("no drawer entry " + group + " / " + child);
    }

    /** The drawer entry with this title under the group (its badge is mTailed). */
    protected SlideMenuItem drawerItem(String group, String child) {
        ExpandableListView menu = main.findViewById(R.id.qbu_slide_menu_list);
        for (int g = 0; g < menu.getExpandableListAdapter().getGroupCount(); g++) {
            SlideMenuGroupItemInfo info = (SlideMenuGroupItemInfo) menu.getExpandableListAdapter().getGroup(g);
            if (info.getGroupItem().mTitle.equals(group)) {
                if (child == null) {
                    return info.getGroupItem();
                }
                for (SlideMenuItem item : info.getChildren()) {
                    if (item.mTitle.equals(child)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /** Taps the entry with this title in the pop-up menu that is open. */
    protected void tapPopupItem(String title) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findListView(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (String.valueOf(items.getAdapter().getItem(i)).equals(title)) {
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        fail("no pop-up item " + title);
    }

    protected static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The dialog shown last (AlertDialogs of both kinds and ProgressDialogs alike). */
    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Switches the device's network off or on, as the system then tells the app. */
    protected void setNetwork(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? info : null);
        context.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    /** The NAS replacement's copy of a mail of the account, by subject. */
    protected NasStore.Mail nasMail(int account, String subject) {
        synchronized (nas.store()) {
            for (NasStore.Mail mail : nas.store().mails) {
                if (mail.account == account && mail.subject.equals(subject)) {
                    return mail;
                }
            }
        }
        return null;
    }

    /** Adds a mail to the NAS replacement's store. */
    protected NasStore.Mail addNasMail(int account, String folder, String subject, boolean seen, long secondsAgo) {
        NasStore store = nas.store();
        NasStore.Mail mail = new NasStore.Mail();
        synchronized (store) {
            mail.uid = store.newUid();
            mail.account = account;
            mail.folder = folder;
            mail.subject = subject;
            mail.from = "Zed <zed@example.org>";
            mail.to = "alice@example.com";
            mail.body = "Body of " + subject;
            mail.seen = seen;
            mail.timestamp = System.currentTimeMillis() / 1000 - secondsAgo;
            store.mails.add(mail);
        }
        return mail;
    }
}
