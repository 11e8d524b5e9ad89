package com.zendavel.qmail.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qmail.R;
import com.zendavel.qmail.about.AboutQmailWithCommActivity;
import com.zendavel.qmail.serverlogin.ServerLoginActivity;
import com.zendavel.qmail.setting.SettingsWithCommActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The main screen: the drawer lists the NAS's mail accounts with their folders and unread
 * counts, a folder tap shows its mails, the drawer's pull-to-refresh shows what changed on the NAS,
 * the online/backup switch shows the other zone; the fixed entries open their screens.
 */
public class MainScreenJobTest extends MailJobTestCase {

    @Test
    public void drawerListsAccountsAndSwitchesAccountAndFolder() {
        openMain();
        TextView header = main.findViewById(R.id.qbu_slide_menu_account_title);
        assertEquals("NAS alice", header.getText().toString());
        assertEquals("5", drawerItem("Alice", "Inbox").mTailed);
        assertEquals("1", drawerItem("Alice", "Work").mTailed);
        assertEquals("1", drawerItem("Alice Home", "Inbox").mTailed);
        assertEquals("Trash", drawerItem("Alice Old", "Trash").getOriginalDisplayName());
        // The default account's Inbox opens by itself.
        assertEquals(23, rows().size());
        assertEquals("Alice - Inbox", list().getActionBarTitleString());

        tapDrawer("Alice Home", "Inbox");
        waitUntil("Alice Home's Inbox", () -> list() != null && subjects().contains("Sunday dinner"));
        assertEquals(Arrays.asList("Sunday dinner", "Your order shipped", "Training times"), subjects());
        assertEquals("Alice Home - Inbox", list().getActionBarTitleString());

        tapDrawer("Alice", "Work");
        waitUntil("the Work folder", () -> list() != null && subjects().contains("Work: deadline"));
        assertEquals(Arrays.asList("Work: deadline", "Work: review"), subjects());
        assertEquals(drawerItem("Alice", "Work").mId, main.getSlideMenuItemSelected().mId);

        // A tap on an account's own row only opens or closes its folders: the list stays.
        EmailListFragment shown = list();
        tapDrawer("Alice Old", null);
        assertTrue(shown == list());
        assertEquals(drawerItem("Alice", "Work").mId, main.getSlideMenuItemSelected().mId);
    }

    @Test
    public void drawerRefreshShowsWhatChangedOnTheNas() {
        openMain();
        addNasMail(2, "INBOX", "New at home", false, 60);
        synchronized (nas.store()) {
            nas.store().accounts.remove(3);
        }
        SwipeRefreshLayout refresh = main.findViewById(R.id.qbu_slide_menu_refresh);
        assertTrue(refresh.isEnabled());
        pullToRefresh(refresh);
        waitUntil("the refreshed drawer", () -> drawerItem("Alice Old", null) == null
                && "2".equals(drawerItem("Alice Home", "Inbox").mTailed));
        assertFalse(refresh.isRefreshing());
        assertEquals("5", drawerItem("Alice", "Inbox").mTailed);

        // A folder removed on the NAS: opening it says so and the drawer drops it.
        synchronized (nas.store()) {
            nas.store().accounts.get(1).folders.removeIf(folder -> folder.name.equals("INBOX/Work"));
        }
        tapDrawer("Alice", "Work");
        waitUntil("the missing folder's notice", () -> context.getString(R.string.can_not_find_this_folder).equals(ShadowToast.getTextOfLatestToast())
                && drawerItem("Alice", "Work") == null);
    }

    @Test
    public void zoneSwitchShowsTheBackupMailAndBack() {
        openMain();
        View zones = main.findViewById(R.id.qbu_slide_menu_zone_area);
        waitUntil("the online/backup switch", () -> zones.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.qbu_slide_menu_zone_backup).performClick();
        waitUntil("the backup Inbox", () -> list() != null && subjects().contains("Backup: old invoice"));
        // The backup zone holds INBOX only; its badge is the folder's size, deleted mails not counted.
        assertNull(drawerItem("Alice", "Work"));
        assertEquals("1", drawerItem("Alice", "Inbox").mTailed);
        assertEquals(Arrays.asList("Backup: old invoice"), subjects());
        assertEquals("Backup mail", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.qbu_slide_menu_zone_online).performClick();
        waitUntil("the online Inbox", () -> list() != null && rows().size() == 23);
        assertEquals("1", drawerItem("Alice", "Work").mTailed);
        assertEquals("Online mail", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fixedEntriesOpenTheirScreensAndKeepTheFolder() {
        openMain();
        int inbox = main.getSlideMenuItemSelected().mId;
        // The session (for the app version the settings show) comes with the zone switch.
        waitUntil("the session", () -> main.getStationVersion().length() > 0);

        tapDrawer("Settings", null);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsWithCommActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("2.1.0", settings.getStringExtra("StationVersion"));
        assertEquals(inbox, main.getSlideMenuItemSelected().mId);

        tapDrawer("About", null);
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutQmailWithCommActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(inbox, main.getSlideMenuItemSelected().mId);
        assertEquals(23, rows().size());
    }

    /** Opened offline on a NAS used before, Settings and About open before the session is acquired. */
    @Test
    public void fixedEntriesOpenBeforeTheSessionIsThere() {
        // Without a network a NAS used before opens at once, and the main screen logs in by itself.
        QCL_Server server = saveServer("alice", "alice123");
        server.setIsNewServer(false);
        new QBW_ServerController(context).updateServer(server.getUniqueID(), server);
        setNetwork(false);
        ServerLoginActivity servers = openServerList();
        ListView list = servers.findViewById(R.id.app_server_list);
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        Intent opened = nextStarted(servers);
        Intent settings;
        Intent about;
        // The NAS answers that login only after the taps.
        synchronized (nas.store()) {
            main = (MainNavigationDrawerActivity) launch(opened).get();
            tapDrawer("Settings", null);
            settings = shadowOf(main).getNextStartedActivity();
            tapDrawer("About", null);
            about = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(settings);
        assertEquals(SettingsWithCommActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("", settings.getStringExtra("StationVersion"));
        assertNotNull(about);
        assertEquals(AboutQmailWithCommActivity.class.getName(), about.getComponent().getClassName());
    }

    /** On a large screen the drawer stays open in landscape; turned to portrait, the toolbar's button opens it. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void fixedDrawerOpensFromTheToolbarAfterTurningToPortrait() {
        openMain();
        DrawerLayout drawer = main.findViewById(R.id.qbu_drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        // The main screen handles the turn itself (configChanges): no new activity.
        RuntimeEnvironment.setQualifiers("+port");
        main.onConfigurationChanged(main.getResources().getConfiguration());
        idle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        Toolbar toolbar = main.findViewById(R.id.qbu_base_toolbar);
        ArrayList<View> button = new ArrayList<>();
        toolbar.findViewsWithText(button, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        Dialog shown = latestDialog();
        button.get(0).performClick();
        idle();
        assertTrue("no logout prompt", shown == latestDialog());
        // Robolectric does not draw: the drawer slides on as each frame's computeScroll would move it.
        waitUntil("the drawer open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        });
    }
}
