/*
 * Tests push pairing against the NAS from start to finish, checking both the screens and the
 * device, account and mail records that nas.store() holds. Three of the four tests log in through
 * the base class and answer the pairing prompt. The other saves an already paired server itself
 * and hands a message straight to the messaging service. A @Before step registers a Play services
 * package in the shadow package manager before each test. The private helpers read shared
 * Robolectric state: the latest AlertDialog, the server record stored under a unique id, and the
 * children of the notification settings list.
 */
package com.zendavel.qmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.zendavel.qmail.downloadfoldermanager.DownloadFolderJobTest;
import com.zendavel.qmail.main.EmailDetailFragment;
import com.zendavel.qmail.main.MainNavigationDrawerActivity;
import com.zendavel.qmail.main.PagerFragment;
import com.zendavel.qmail.serverlogin.ServerLoginActivity;
import com.zendavel.qmail.setting.NotificationsWithCommActivity;
import com.zendavel.qmail.setting.SettingsWithCommActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nasstub.NasStore;

/**
 * Pair this device with the NAS (the main screen's prompt and the settings row), the
 * per-account notification settings kept by the NAS, and a push that shows a notification whose
 * tap opens its mail through the server list and the main screen.
 */
public class PushJobTest extends AppTestCase {

    /**
     * Runs before every test method, so each test starts with the package present in the shadow
     * package manager, whichever screen queries it first.
     */
    @Before
    public void installPlayServices() {
        // Push needs the device's Play services; this device has them.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        // The ApplicationInfo gets the same package name and is marked enabled, so a lookup
        // through either the PackageInfo or its ApplicationInfo describes one enabled package.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Returns null both when no AlertDialog was created and when the latest one is no longer
     * showing, so callers do not act on a prompt that was already answered.
     */
    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * The condition calls shownDialog afresh on each check. String.valueOf turns a missing message
     * into the text "null" instead of throwing, so such a dialog simply fails to match. After
     * login, for example, the prompt matches once its message equals the
     * receive_notifications_from_the_nas string.
     */
    private AlertDialog waitForDialog(String message) {
        waitUntil("the dialog \"" + message + "\"", () -> shownDialog() != null
                && message.equals(String.valueOf(shadowOf(shownDialog()).getMessage())));
        return shownDialog();
    }

    /**
     * Looks the record up again by unique id through a new QBW_ServerController on each call, so
     * the waits on pair id and unpair status re-read the stored record every time they check.
     */
    private QCL_Server savedServer(QCL_Server server) {
        return new QBW_ServerController(context).getServer(server.getUniqueID());
    }

    /**
     * Entry -1003 is the drawer entry whose started screen is cast to SettingsWithCommActivity;
     * the cast throws ClassCastException if that entry ever starts a different screen.
     */
    private SettingsWithCommActivity openSettings(MainNavigationDrawerActivity main) {
        DownloadFolderJobTest.drawerClick(main, -1003);
        return (SettingsWithCommActivity) launch(nextStarted(main)).get();
    }

    /**
     * Re-reads the list's children on every call, so a wait on its size sees rows added after the
     * screen's asynchronous load; the order is the order in which the rows are shown.
     */
    private List<View> rows(Activity notifications) {
        LinearLayout list = notifications.findViewById(R.id.manage_notifications);
        java.util.ArrayList<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    @Test
    public void pairFromTheMainScreenAndKeepPerAccountSettingsOnTheNas() {
        // No click opens the pairing prompt; waitForDialog expects the main screen to show it on
        // its own after login.
        MainNavigationDrawerActivity main = loginToMain("alice", "alice123");
        AlertDialog prompt = waitForDialog(context.getString(R.string.receive_notifications_from_the_nas));
        // idle() runs before the permission request is read, so the work queued by the button has
        // already asked for the permission.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Android 13: the app asks for the notification permission, and the user allows it.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Grants whatever the main screen asked for last, here the notification permission,
        // through the shared helper of the download folder tests.
        DownloadFolderJobTest.grantRequestedPermissions(main);
        // The wait needs exactly one device record; a second device on the NAS would keep this
        // condition from passing.
        waitUntil("the device paired on the NAS", () -> nas.store().devices.size() == 1);
        NasStore.Device device = nas.store().devices.values().iterator().next();
        assertEquals("alice", device.user);
        assertTrue(device.enabled);
        // The device's device-and-app id on the NAS must equal the Firebase token, so the app
        // registers with that token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.deviceAndAppId);
        // savedServer reads the record stored under the main screen's server id; the wait lasts
        // until the app has stored the same pair id the NAS gave the device.
        waitUntil("the pair id saved with the server", () -> device.pairId.equals(savedServer(main.getServer()).getPairID()));
        // Only the latest toast is compared, so the paired notice must be the last toast shown
        // when the condition passes.
        waitUntil("the paired notice", () -> context.getString(R.string.successfully_paired).equals(ShadowToast.getTextOfLatestToast()));

        // Settings show the pairing as on; the row leads to the per-account settings.
        SettingsWithCommActivity settings = openSettings(main);
        TextView state = settings.findViewById(R.id.textView_Notifications);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.linearLayout_PushNotifications).getVisibility());
        // The state text is filled in later than the row becomes visible, which is why visibility
        // is asserted at once but the On text is waited for.
        waitUntil("the pairing state", () -> context.getString(R.string.on).equals(state.getText().toString()));
        settings.findViewById(R.id.linearLayout_PushNotifications).performClick();
        idle();
        // getNextStartedActivity removes the intent it returns, so the notifications screen is
        // launched from this copy and not from a second read.
        Intent notificationsIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(NotificationsWithCommActivity.class.getName(), notificationsIntent.getComponent().getClassName());

        ActivityController<Activity> controller = launch(notificationsIntent);
        Activity notifications = controller.get();
        // Row index i maps to NAS account i + 1, as the checks below show: row 1 is account 2, and
        // row 0's boxes are account 1's flags.
        waitUntil("a row per account", () -> rows(notifications).size() == 3);
        View home = rows(notifications).get(1);
        assertEquals("alice.home@example.net", ((SwitchCompat) home.findViewById(R.id.switchCompat_Account)).getText().toString());
        ((SwitchCompat) home.findViewById(R.id.switchCompat_Account)).setChecked(false);
        // Switching an account off hides its sub-options, so its checkboxes are gone from view
        // before anything is saved.
        assertEquals(View.GONE, home.findViewById(R.id.linearLayout_notification_sub).getVisibility());
        ((CheckBox) rows(notifications).get(0).findViewById(R.id.checkBox_AllNewEmails)).setChecked(false);
        ((CheckBox) rows(notifications).get(0).findViewById(R.id.checkBox_SystemErrors)).setChecked(false);
        // The done item both saves the settings and closes the screen; isFinishing is awaited so
        // the NAS records are read after the save.
        shadowOf(notifications).clickMenuItem(R.id.action_done);
        waitUntil("the screen closed after saving", notifications::isFinishing);
        // Worked through: row 0 kept its switch but lost both boxes, giving pushEnabled true with
        // pushNewMail and pushInvalidAccount false. Row 1's switch is off, so account 2 has
        // pushEnabled false. Row 2 was untouched, so account 3 stays true.
        NasStore.Account first = nas.store().accounts.get(1);
        assertTrue(first.pushEnabled);
        assertFalse(first.pushNewMail);
        assertFalse(first.pushInvalidAccount);
        assertFalse(nas.store().accounts.get(2).pushEnabled);
        assertTrue(nas.store().accounts.get(3).pushEnabled);

        // Opened again, the screen shows what the NAS keeps; a change left by Back asks first.
        Activity again = launch(new Intent(context, NotificationsWithCommActivity.class)).get();
        // A fresh activity on a plain intent has no state from the first one, so the unchecked
        // switch and box must come from what the NAS returned.
        waitUntil("the rows again", () -> rows(again).size() == 3);
        assertFalse(((SwitchCompat) rows(again).get(1).findViewById(R.id.switchCompat_Account)).isChecked());
        assertFalse(((CheckBox) rows(again).get(0).findViewById(R.id.checkBox_SystemErrors)).isChecked());
        ((SwitchCompat) rows(again).get(2).findViewById(R.id.switchCompat_Account)).setChecked(false);
        // Row 2's switch was changed and not saved, so Back shows the discard prompt instead of
        // closing straight away.
        again.onBackPressed();
        AlertDialog discard = waitForDialog(context.getString(R.string.discard_chnages));
        discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(again.isFinishing());
        // The switch of account 3 was turned off on screen, yet the NAS still has it enabled,
        // because discarding skips the save.
        assertTrue(nas.store().accounts.get(3).pushEnabled);
    }

    @Test
    public void aDeclinedPairingIsMadeFromSettingsAndADisabledDeviceIsEnabledThere() {
        MainNavigationDrawerActivity main = loginToMain("alice", "alice123");
        waitForDialog(context.getString(R.string.receive_notifications_from_the_nas))
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // After a decline the stored unpair status is 2; pairing later from settings turns it into
        // 1.
        assertEquals(2, savedServer(main.getServer()).getUnpairStatus());
        assertTrue(nas.store().devices.isEmpty());

        SettingsWithCommActivity settings = openSettings(main);
        View row = settings.findViewById(R.id.linearLayout_PushNotifications);
        // The row is clicked only after it has a click listener, since performClick on a view
        // without a listener does nothing.
        waitUntil("the pairing queried", () -> row.hasOnClickListeners());
        row.performClick();
        idle();
        waitForDialog(context.getString(R.string.receive_notifications_from_the_nas))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The permission is granted on the settings activity, because this time it is the settings
        // screen that asked for it.
        DownloadFolderJobTest.grantRequestedPermissions(settings);
        waitUntil("the device paired on the NAS", () -> nas.store().devices.size() == 1);
        // Each check removes one started intent and keeps going until one names the notifications
        // screen, so intents for other screens are skipped. Intents without a component are
        // rejected before getComponent() is used.
        waitUntil("the notification settings opened", () -> {
            Intent next = shadowOf(settings).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && NotificationsWithCommActivity.class.getName().equals(next.getComponent().getClassName());
        });
        NasStore.Device device = nas.store().devices.values().iterator().next();
        // Pairing from settings stores the NAS's pair id just as the main screen's prompt does.
        assertEquals(device.pairId, savedServer(main.getServer()).getPairID());
        assertEquals(1, savedServer(main.getServer()).getUnpairStatus());

        // The NAS turns the device off: settings show Off, and the row offers to enable it again.
        device.enabled = false;
        // The first settings screen is finished and a new one is opened, so the Off state is read
        // by a fresh activity.
        settings.finish();
        SettingsWithCommActivity again = openSettings(main);
        TextView state = again.findViewById(R.id.textView_Notifications);
        waitUntil("the pairing state", () -> context.getString(R.string.off).equals(state.getText().toString()));
        again.findViewById(R.id.linearLayout_PushNotifications).performClick();
        idle();
        waitForDialog(context.getString(R.string.pn_service_is_disabled_enable_it_and_try_again))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer must lead to a request that sets the device record back to enabled
        // on the NAS.
        waitUntil("the device enabled on the NAS", () -> device.enabled);
    }

    @Test
    public void aPushShowsANotificationWhoseTapOpensItsMail() {
        // This device was paired with the NAS earlier (pair id p7); the app is not running.
        QCL_Server server = saveServer("alice", "alice123");
        server.setPairID("p7");
        server.setPairStatus(1);
        server.setUnpairStatus(1);
        new QBW_ServerController(context).updateServer(server.getUniqueID(), server);
        // If several mails share the subject, the last one wins. If none matches, party stays null
        // and the seen check throws NullPointerException.
        NasStore.Mail party = null;
        for (NasStore.Mail mail : nas.store().mails) {
            if (mail.subject.equals("Birthday party")) {
                party = mail;
            }
        }
        assertFalse(party.seen);

        // pair_id must equal the stored p7 and account_id names NAS account 1. The uid is the
        // mail's own uid as text, so the tap can lead to that exact message.
        Map<String, String> data = new HashMap<>();
        data.put("pair_id", "p7");
        data.put("account_id", "1");
        data.put("folder", "INBOX");
        data.put("uid", String.valueOf(party.uid));
        data.put("title", "alice@example.com");
        data.put("message", "Grace: Birthday party");
        // The service is created through Robolectric and onMessageReceived is called directly on
        // the test thread, so the notification exists as soon as the call returns.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, so the message must not produce a second one, such
        // as a summary.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("alice@example.com", shadowOf(notification).getContentTitle().toString());
        assertEquals("Grace: Birthday party", shadowOf(notification).getContentText().toString());
        assertEquals("Qmail_Channel_ID", notification.getChannelId());

        // The tap starts the server list, which logs in to the paired NAS and opens the main screen.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The activity is kept in the base class's serverList field rather than in a local
        // variable.
        serverList = Robolectric.buildActivity(ServerLoginActivity.class, tap).setup();
        Intent mainIntent = nextStarted(serverList.get());
        assertEquals(MainNavigationDrawerActivity.class.getName(), mainIntent.getComponent().getClassName());
        MainNavigationDrawerActivity main = (MainNavigationDrawerActivity) launch(mainIntent).get();
        // The pager is waited for because the login and the opening of the mail finish after the
        // main screen is launched.
        waitUntil("the mail opened", () -> main.getVisibleFragmentFromMainContainer() instanceof PagerFragment);
        // party is reassigned inside the loop, so it is not effectively final; this copy lets the
        // lambda below read it.
        NasStore.Mail opened = party;
        waitUntil("the mail read on the NAS", () -> opened.seen);
        PagerFragment pager = (PagerFragment) main.getVisibleFragmentFromMainContainer();
        androidx.viewpager.widget.ViewPager view = pager.getView().findViewById(R.id.pager);
        // instantiateItem at the pager's current position returns the page fragment shown there,
        // so the subject checked is the one on screen.
        EmailDetailFragment page = (EmailDetailFragment) ((androidx.fragment.app.FragmentStatePagerAdapter) view.getAdapter())
                .instantiateItem(view, view.getCurrentItem());
        assertEquals("Birthday party", ((TextView) page.getView().findViewById(R.id.textView_subject)).getText().toString());
    }

    @Test
    public void theWaitOnTheNotificationSettingsEndsWhenTheNasGivesNoSettings() {
        // When the NAS cannot give the per-account settings, the waiting dialog still closes.
        loginToMain("alice", "alice123");
        // Pairing is declined first, so the pairing prompt does not become the latest dialog after
        // the settings screen opens.
        waitForDialog(context.getString(R.string.receive_notifications_from_the_nas))
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The mail app is off on the NAS: the request for the settings fails.
        nas.store().mailAppEnabled = false;
        Activity notifications = launch(new Intent(context, NotificationsWithCommActivity.class)).get();
        // The screen's waiting dialog is the last one shown (the pairing prompt was an AlertDialog).
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertFalse(waiting instanceof AlertDialog);
        waitUntil("the waiting dialog closed", () -> !waiting.isShowing());
        // With no settings returned, the screen builds no account rows.
        assertTrue(rows(notifications).isEmpty());
    }
}
