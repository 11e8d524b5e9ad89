/*
 * Drives the settings screen the way a user would and checks each change where the rest of the app
 * reads it: shared-preference keys, the cloud domain, the QID account list and the saved servers.
 * Each test first calls openSettings, which logs in through AppTestCase, opens the screen from the
 * main screen's drawer and stores it in mSettings. The helpers text, switchOn and pickSize read
 * from mSettings, so they work only after that call. Values that the screen fills in only after it
 * starts are polled with waitUntil instead of being read right after launch.
 */
package com.zendavel.qmail.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidDetailActivity;
import com.lanmetro.base.wrapper.qid.QBW_QidLogin;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.zendavel.qmail.AppTestCase;
import com.zendavel.qmail.R;
import com.zendavel.qmail.downloadfoldermanager.DownloadFolderJobTest;
import com.zendavel.qmail.main.MainNavigationDrawerActivity;
import com.zendavel.tutkcontroller.VlinkController1_1;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * The settings screen opened from the main screen's drawer. Each value is changed through
 * its row and checked where its readers read it (the preference files and keys the rest of the
 * app reads, the region's cloud host, the QID account list and the saved servers).
 */
public class SettingsJobTest extends AppTestCase {

    /**
     * JUnit makes a new instance for each test method, so this starts null in every test. Keeping
     * it lets a second openSettings in the same test reuse the login.
     */
    private MainNavigationDrawerActivity mMain;
    /**
     * Replaced on every openSettings, so the helpers always read the screen opened most recently.
     */
    private SettingsWithCommActivity mSettings;

    private SettingsWithCommActivity openSettings() {
        if (mMain == null) {
            mMain = loginToMain("alice", "alice123");
        }
        // Taps the drawer entry that DownloadFolderJobTest.drawerClick selects with this id, then
        // launches whatever the main screen started.
        DownloadFolderJobTest.drawerClick(mMain, -1003);
        mSettings = (SettingsWithCommActivity) launch(nextStarted(mMain)).get();
        // The row reads "limit/Used size", for example "500 MB/Used 0 B". Waiting for the slash
        // keeps a test from reading the row before it is filled in.
        waitUntil("the download folder's size", () -> text(R.id.textView_LocalFolderSize).contains("/"));
        return mSettings;
    }

    private String text(int id) {
        return ((TextView) mSettings.findViewById(id)).getText().toString();
    }

    private boolean switchOn(int id) {
        return ((SwitchCompat) mSettings.findViewById(id)).isChecked();
    }

    private SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE. The names passed in must match the files the app writes.
        return context.getSharedPreferences(name, 0);
    }

    /** Taps a size row and picks an entry of its list. */
    private AlertDialog pickSize(int row, int item) {
        mSettings.findViewById(row).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item indexes follow the list [500 MB, 1 GB, 2 GB, 5 GB, Unlimited], so 1 is 1 GB and 4
        // is Unlimited. The idle calls run the work each click posts.
        shadowOf(dialog).clickOnItem(item);
        idle();
        return dialog;
    }

    @Test
    public void eachSettingIsStoredWhereItsReadersReadIt() {
        openSettings();
        // Defaults: Wi-Fi only is off, as every reader of "wifi_only" takes it.
        assertEquals("500 MB/Used 0 B", text(R.id.textView_LocalFolderSize));
        assertEquals("30 days", text(R.id.textView_days_of_sync));
        assertFalse(switchOn(R.id.checkBox_AutoLogin));
        assertFalse(switchOn(R.id.checkBox_WifiOnly));
        assertTrue(switchOn(R.id.checkBox_SSL));
        assertEquals("Global", text(R.id.region_text));

        // The choice is stored as its list index (1 for 1 GB), not as a byte count.
        AlertDialog sizes = pickSize(R.id.folder_size, 1);
        assertEquals("[500 MB, 1 GB, 2 GB, 5 GB, Unlimited]", java.util.Arrays.toString(shadowOf(sizes).getItems()));
        waitUntil("the new folder limit", () -> text(R.id.textView_LocalFolderSize).startsWith("1 GB/"));
        assertEquals(1, prefs("filelist_manager_preferences").getInt("folder_size", -1));
        // Index 4 of the cache list is Unlimited. It is stored as index 4 under
        // mail_cache_size_index in qmail_preferences.
        pickSize(R.id.mail_cache_size, 4);
        waitUntil("the new cache limit", () -> text(R.id.textView_LocalCacheSize).equals("Unlimited"));
        assertEquals(4, prefs("qmail_preferences").getInt("mail_cache_size_index", -1));

        mSettings.findViewById(R.id.days_of_mail_sync).performClick();
        idle();
        // The days dialog is an androidx AlertDialog, not an android.app one, so it comes from
        // getLatestDialog and is cast.
        androidx.appcompat.app.AlertDialog days = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        NumberPicker picker = days.findViewById(R.id.numberPicker_sync_days);
        // The picker opens on the current 30 days and allows up to 90. Only the positive button
        // stores the picked 7.
        assertEquals(30, picker.getValue());
        assertEquals(90, picker.getMaxValue());
        picker.setValue(7);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("7 days", text(R.id.textView_days_of_sync));
        assertEquals(7, prefs("qmail_preferences").getInt("mail_sync_days", -1));

        // Each tap flips its switch: auto login and Wi-Fi only go from off to on, and share-link
        // SSL from on to off.
        mSettings.findViewById(R.id.autoLogin).performClick();
        mSettings.findViewById(R.id.wifiOnly).performClick();
        mSettings.findViewById(R.id.sharelinkSSL).performClick();
        SharedPreferences qmail = prefs("qmail_preferences");
        // Each fallback value is the opposite of the expected one, so a key that was never written
        // fails its assertion.
        assertTrue(qmail.getBoolean("auto_login", false));
        assertTrue(qmail.getBoolean("wifi_only", false));
        assertFalse(qmail.getBoolean("sharelink_ssl", true));

        // Region: the library screen switches the cloud hosts the sign-in code uses.
        mSettings.findViewById(R.id.region_setting).performClick();
        // The region screen is started with startActivity, not for a result, so it is read with
        // getNextStartedActivity.
        Intent regionIntent = shadowOf(mSettings).getNextStartedActivity();
        assertEquals(QBU_RegionSettingActivity.class.getName(), regionIntent.getComponent().getClassName());
        ActivityController<Activity> region = launch(regionIntent);
        ((RadioButton) region.get().findViewById(R.id.qbu_region_china_rb)).performClick();
        // The region screen goes through pause, stop and destroy, as a real exit would, so the
        // check below holds whichever of these steps stores the choice.
        region.pause().stop().destroy();
        assertTrue(new VlinkController1_1(context).getAccountConnectionDomain().endsWith(".cn"));

        // A new start of the screen (fresh statics, as after a restart) shows what was stored.
        SystemConfig.AUTO_LOGIN = false;
        // Clearing the static copies means the reopened switches can only be on if the screen
        // reloads them from the preferences.
        SystemConfig.WIFI_ONLY = false;
        mSettings.finish();
        // mMain is already set, so this reopens settings from the same logged-in main screen
        // without a second login.
        openSettings();
        assertTrue(switchOn(R.id.checkBox_AutoLogin));
        assertTrue(switchOn(R.id.checkBox_WifiOnly));
        assertFalse(switchOn(R.id.checkBox_SSL));
        assertEquals("7 days", text(R.id.textView_days_of_sync));
        assertEquals("China", text(R.id.region_text));
    }

    /**
     * The warning fires because the 600 MB the folder holds exceeds the 500 MB limit picked.
     * Cancelling the days dialog leaves the stored value untouched.
     */
    @Test
    public void aLimitBelowWhatTheFolderHoldsIsTakenBackAndCancelKeepsTheDays() throws Exception {
        // The device has 4 GB free, and the download folder already holds 600 MB.
        ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), 1 << 20, 1 << 20, 1 << 20);
        // mkdirs must return true, so the folder did not exist before this test.
        File folder = new File(QBW_ChooseFolderWithPermission.getDownloadPath(context, SystemConfig.DOWNLOAD_FOLDER_APP_NAME));
        assertTrue(folder.mkdirs());
        try (RandomAccessFile big = new RandomAccessFile(new File(folder, "big.bin"), "rw")) {
            // 600 << 20 is 629,145,600 bytes, which the row shows as "600.00 MB". setLength sizes
            // the file without writing its bytes.
            big.setLength(600L << 20);
        }
        // Presets index 1 (1 GB). commit writes synchronously, so the screen reads it when it
        // opens.
        prefs("filelist_manager_preferences").edit().putInt("folder_size", 1).commit();
        openSettings();
        waitUntil("the folder's used size", () -> text(R.id.textView_LocalFolderSize).equals("1 GB/Used 600.00 MB"));

        // Index 0 is 500 MB, which is below the 600 MB the folder holds.
        pickSize(R.id.folder_size, 0);
        waitUntil("the out-of-space warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.out_of_space), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the warning the row returns to the previous 1 GB limit, and the stored index stays
        // 1.
        waitUntil("the limit taken back", () -> text(R.id.textView_LocalFolderSize).startsWith("1 GB/"));
        assertEquals(1, prefs("filelist_manager_preferences").getInt("folder_size", -1));

        mSettings.findViewById(R.id.days_of_mail_sync).performClick();
        idle();
        androidx.appcompat.app.AlertDialog days = (androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) days.findViewById(R.id.numberPicker_sync_days)).setValue(3);
        days.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The shown 30 days does not come from a stored value: the key is still absent after the
        // cancel.
        assertEquals("30 days", text(R.id.textView_days_of_sync));
        assertFalse(prefs("qmail_preferences").contains("mail_sync_days"));
    }

    @Test
    public void qidAccountsAreListedAndSigningOutRemovesTheAccountAndItsServers() {
        // A cloud account signed in earlier, with a NAS saved through it.
        QCL_CloudUtil.saveQidInfoToDB(context, "ann@cloud.example", "token", "refresh", "Ann", "ann@cloud.example", "global");
        // bob becomes a NAS tied to Ann's account only after setQid is saved back through
        // updateServer.
        QCL_Server cloudNas = saveServer("bob", "bob123");
        cloudNas.setQid("ann@cloud.example");
        QBW_ServerController servers = new QBW_ServerController(context);
        servers.updateServer(cloudNas.getUniqueID(), cloudNas);
        openSettings();

        LinearLayout accounts = mSettings.findViewById(R.id.manage_qid);
        // Row 0 is Ann's account and row 1 is the sign-in row. That is why the sign-in button is
        // looked up in child 1.
        assertEquals(2, accounts.getChildCount());
        assertEquals("Ann", ((TextView) accounts.getChildAt(0).findViewById(R.id.qid_account_info)).getText().toString());

        // The sign-in row opens the cloud sign-in screen.
        accounts.getChildAt(1).findViewById(R.id.signin_qid).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(mSettings).getNextStartedActivityForResult();
        assertEquals(QBW_QidLogin.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(SettingsFragment.REQUEST_CODE_QID_LOGIN, signIn.requestCode);

        // The account row opens its detail; signing out there (without keeping its NAS) comes back.
        accounts.getChildAt(0).findViewById(R.id.qid_account_area).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(mSettings).getNextStartedActivityForResult();
        assertEquals(QBW_QidDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // Robolectric records the started intent but does not run the screen, so the detail screen
        // is built here from the captured intent.
        ActivityController<QBW_QidDetailActivity> detailScreen = Robolectric.buildActivity(QBW_QidDetailActivity.class, detail.intent).setup();
        ((CheckBox) detailScreen.get().findViewById(R.id.qbw_qid_detail_keep_devices)).setChecked(false);
        detailScreen.get().findViewById(R.id.qbw_qid_detail_sign_out).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity detailShadow = shadowOf(detailScreen.get());
        assertEquals(Activity.RESULT_OK, detailShadow.getResultCode());
        // receiveResult hands the detail screen's code and data to the settings screen's
        // onActivityResult, as returning from it would.
        shadowOf(mSettings).receiveResult(detail.intent, detailShadow.getResultCode(), detailShadow.getResultIntent());

        // Once the account row is gone, only the sign-in row is left.
        waitUntil("the account list without the account", () -> accounts.getChildCount() == 1);
        assertNotNull(accounts.findViewById(R.id.signin_qid));
        assertTrue(QCL_CloudUtil.getQidListFromDB(context).isEmpty());
        assertNull(servers.getServer(cloudNas.getUniqueID()));
        // The one remaining server is the one that loginToMain saved for alice.
        assertEquals(1, servers.getServerList().size());
    }
}
