/*
 * Tests the downloaded-files manager against real files written under the app's download path
 * after login. openManager writes a folder tree and a file, opens the manager from the drawer,
 * grants the permission it asks for and waits for the top listing. Later steps read the list
 * adapter's QCL_FileItem names, tap rows by position and compare the listing, the path labels and
 * the files on disk. drawerClick and grantRequestedPermissions are public and static, and other
 * test classes use them too.
 */
package com.zendavel.qmail.downloadfoldermanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.zendavel.qmail.AppTestCase;
import com.zendavel.qmail.R;
import com.zendavel.qmail.main.MainNavigationDrawerActivity;
import com.zendavel.qmail.main.PhotoPlayer;
import com.zendavel.qmail.setting.SystemConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The downloaded-files manager opened from the main screen's drawer: browse the download
 * folder, open a file (viewer, photo player) and delete files, against files put in the folder.
 */
public class DownloadFolderJobTest extends AppTestCase {

    /**
     * Set by openManager and read by every helper, so openManager has to run first in each test.
     */
    private DownloadFolderManagerActivity mManager;
    private File mMailFolder;

    /** Taps a fixed entry of the main screen's drawer. */
    public static void drawerClick(MainNavigationDrawerActivity main, int id) {
        ExpandableListView list = main.findViewById(R.id.qbu_slide_menu_list);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            if (list.getExpandableListAdapter().getGroupId(i) == id) {
                list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), id);
                return;
            }
        }
        fail("no drawer entry " + id);
    }

    /** The user grants the storage permission the screen asks for, in the system's dialog. */
    public static void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /** Logs in, puts files into the download folder and opens the manager from the drawer. */
    private void openManager() throws Exception {
        MainNavigationDrawerActivity main = loginToMain("alice", "alice123");
        File root = new File(QBW_ChooseFolderWithPermission.getDownloadPath(context, SystemConfig.DOWNLOAD_FOLDER_APP_NAME));
        // The account folder sits two levels down, NAS alice then the address, so the top listing
        // shows just one folder for it.
        mMailFolder = new File(root, "NAS alice/alice@example.com");
        // mkdirs returns false when the folder already exists, so the assertion needs a download
        // path that does not hold it yet.
        assertTrue(mMailFolder.mkdirs());
        Files.write(new File(mMailFolder, "notes.txt").toPath(), "notes".getBytes());
        Files.write(new File(mMailFolder, "report.txt").toPath(), "report".getBytes());
        Files.write(new File(mMailFolder, "sunset.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // top.pdf sits at the root, so the top listing has two entries: one folder and one file.
        Files.write(new File(root, "top.pdf").toPath(), "pdf".getBytes());

        drawerClick(main, -1002);
        mManager = (DownloadFolderManagerActivity) launch(nextStarted(main)).get();
        grantRequestedPermissions(mManager);
        // The wait needs two names, the folder and top.pdf, which also covers the permission grant
        // finishing the load.
        waitUntil("the download folder's listing", () -> names().size() == 2);
    }

    private ListView list() {
        return mManager.findViewById(R.id.MediaCenterListView);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        ListView list = list();
        // The adapter is checked on every pass, so a list with no adapter gives an empty list
        // instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((QCL_FileItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private String text(int id) {
        return ((TextView) mManager.findViewById(id)).getText().toString();
    }

    private void tap(int position) {
        // The row view comes from getView, and the position is passed as the row id as well.
        list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
        idle();
    }

    private void openFolder(int position, List<String> expected) {
        tap(position);
        waitUntil("the folder's listing", () -> names().equals(expected));
    }

    /** Edit mode, tick the rows, delete, and answer the confirmation. */
    private AlertDialog deleteRows(int... positions) {
        shadowOf(mManager).clickMenuItem(R.id.action_edit);
        idle();
        for (int position : positions) {
            tap(position);
        }
        mManager.findViewById(R.id.action_delete).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void browseOpenAndDeleteDownloadedFiles() throws Exception {
        openManager();
        assertEquals(Arrays.asList("NAS alice", "top.pdf"), names());
        // One folder and one file at the top give the summary text shown.
        assertEquals("1 folder, 1 file", text(R.id.FileNumbers));

        openFolder(0, Arrays.asList("alice@example.com"));
        // CurrentPath names the download folder and CurrentPath2 the folder inside it that was
        // opened.
        assertEquals("Download folder", text(R.id.CurrentPath));
        assertEquals("NAS alice", text(R.id.CurrentPath2));
        openFolder(0, Arrays.asList("notes.txt", "report.txt", "sunset.png"));
        assertEquals("3 files", text(R.id.FileNumbers));

        // A text file goes to a viewer app, an image to the photo player.
        tap(1);
        Intent viewer = shadowOf(mManager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        tap(2);
        assertEquals(PhotoPlayer.class.getName(), shadowOf(mManager).getNextStartedActivity().getComponent().getClassName());

        // Rows 0 and 2 are notes.txt and sunset.png, so two items are deleted and only report.txt
        // is left, as the disk check below confirms.
        AlertDialog confirm = deleteRows(0, 2);
        assertEquals("Really delete 2 items?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the listing after the delete", () -> names().equals(Arrays.asList("report.txt")));
        assertArrayEquals(new String[]{"report.txt"}, mMailFolder.list());
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());

        // Back climbs one folder, and at the download folder it leaves the screen.
        mManager.onBackPressed();
        waitUntil("the parent folder", () -> names().equals(Arrays.asList("alice@example.com")));
        mManager.onBackPressed();
        waitUntil("the download folder", () -> names().size() == 2);
        mManager.onBackPressed();
        assertTrue(mManager.isFinishing());
    }

    @Test
    public void cancelKeepsTheFilesAndAnEmptiedFolderShowsTheNotice() throws Exception {
        openManager();
        openFolder(0, Arrays.asList("alice@example.com"));
        openFolder(0, Arrays.asList("notes.txt", "report.txt", "sunset.png"));

        // Only row 1 is ticked, and cancelling leaves all three files on disk.
        deleteRows(1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, mMailFolder.list().length);

        // The edit mode and its tick stay after the cancel: tick the other two as well.
        tap(0);
        tap(2);
        mManager.findViewById(R.id.action_delete).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Really delete 3 items?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the empty folder's notice",
                () -> mManager.findViewById(R.id.NoSuchTypeFileNoticeLayout).getVisibility() == View.VISIBLE);
        assertEquals(0, mMailFolder.list().length);
        assertEquals("No files in this folder.", text(R.id.NoSuchTypeofFileTextView));
        // Neither the deleted rows nor their count stay in view.
        assertFalse(mManager.findViewById(R.id.FileNumbers).isShown());
        assertFalse(list().isShown());
    }
}
