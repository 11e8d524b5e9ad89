/*
 * Base for fragments that show files in either a list or a grid, with sorting, popup menus and
 * file-detail commands. The list/grid choice and the sort type and direction are kept in the
 * "filelist_manager_preferences" shared preferences; sortingFile reads them back each time it
 * sorts. Commands from the details drawer arrive as an in-package broadcast sent by
 * sendFileDetailCommandBroadcast. FileDetailCommandReceiver, registered from onCreate to
 * onDestroy, passes them to doFileDetailCommand, which subclasses extend; the base version only
 * closes the host activity's drawers. It also handles the storage-folder chooser result for two
 * specific subclasses.
 */
package com.zendavel.qmail.downloadfoldermanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.zendavel.qmail.R;
import com.zendavel.qmail.main.EmailDetailFragment;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.wrapper.utility.QBW_ChooseFolderWithPermission;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.util.QCL_AndroidVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class BaseFileListFragment extends QBU_BaseFragment
{
    /**
     * Set in onCreate and null before it; the drawer command path casts it to
     * AbstractFileDetailsDrawerLayoutActivity.
     */
    protected Activity mActivity = null;

    /**
     * True shows mListView and false shows mGridView; viewTypeChanged saves it under
     * "is_list_view".
     */
    protected boolean mListViewType = true;
    protected ListView mListView = null;
    protected GridView mGridView = null;
    /**
     * A value of 0 or less means not yet chosen, so onCreate fills it from the grid style; a
     * positive value set earlier is kept.
     */
    protected int mGridViewNumColumns = 0;
    /**
     * sortingTypeChanged refreshes both adapters without null checks, so both must be set before
     * the sort order can change while mFileList is non-null.
     */
    protected MultiSelectAdapter mFileListAdapter = null;
    protected MultiSelectAdapter mFileGridAdapter = null;
    protected ArrayList<QCL_FileItem> mFileList = null;

    protected FileDetailCommandReceiver mFileDetailCommandReceiver = null;
    protected PopupMenu.OnMenuItemClickListener mPopupMenuItemClickListener = null;

    /**
     * The receiver compares incoming actions against this string ignoring case.
     */
    public final static String FILE_DETAIL_COMMAND_BROADCAST_ACTION = "FileDetailCommandBroadcastAction";
    public final static String FILE_DETAIL_FOLDER_TYPE = "FileDetailFolderType";
    public final static String FILE_DETAIL_INDEX = "FileDetailIndex";
    public final static String FILE_DETAIL_COMMAND = "FileDetailCommand";

    /**
     * Command codes travel in the FILE_DETAIL_COMMAND extra; a broadcast without that extra is
     * read as 0, the open command.
     */
    public final static int FILE_DETAIL_CMD_OPEN = 0;
    public final static int FILE_DETAIL_CMD_SHARE_LINK = 1;
    public final static int FILE_DETAIL_CMD_SHARE_FILE = 2;
    public final static int FILE_DETAIL_CMD_DOWNLOAD = 3;
    public final static int FILE_DETAIL_CMD_OPEN_IN = 4;
    public final static int FILE_DETAIL_CMD_RENAME = 5;
    public final static int FILE_DETAIL_CMD_COPY = 6;
    public final static int FILE_DETAIL_CMD_MOVE = 7;
    public final static int FILE_DETAIL_CMD_DELETE = 8;
    public final static int FILE_DETAIL_CMD_STREAM_IN = 9;
    public final static int FILE_DETAIL_CMD_ADD_TO_TRANSCODE_QUEUE = 10;
    public final static int FILE_DETAIL_CMD_REMOVE_FROM_TRANSCODE_QUEUE = 11;
    public final static int FILE_DETAIL_CMD_FROM_NAS_TO_AIRPLAY = 12;
    public final static int FILE_DETAIL_CMD_FROM_NAS_TO_DLNA = 13;
    public final static int FILE_DETAIL_CMD_ZIP = 14;
    public final static int FILE_DETAIL_CMD_UNZIP = 15;

    public BaseFileListFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();

        mFileDetailCommandReceiver = new FileDetailCommandReceiver();
        // Both branches register the receiver as not exported, so broadcasts from other apps are
        // not delivered to it.
        if (QCL_AndroidVersion.isTiramisuOrLatter())
            mActivity.registerReceiver(mFileDetailCommandReceiver, new IntentFilter(FILE_DETAIL_COMMAND_BROADCAST_ACTION), Context.RECEIVER_NOT_EXPORTED);
        else
            ContextCompat.registerReceiver(mActivity, mFileDetailCommandReceiver, new IntentFilter(FILE_DETAIL_COMMAND_BROADCAST_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);

        if (mGridViewNumColumns <= 0)
            mGridViewNumColumns = getGridViewNumColumns();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregistering uses the activity again because the receiver was registered on the
        // activity, not on the fragment.
        if (mFileDetailCommandReceiver != null)
            getActivity().unregisterReceiver(mFileDetailCommandReceiver);
    }

    // menuResId <= 0 uses the default file item popup menu
    public void createPopupMenuForFileItem(View view, int menuResId, Object obj)
    {
        final PopupMenu popup = new PopupMenu(mActivity, view);
        // Any menuResId of 0 or below falls back to the default file item menu.
        popup.getMenuInflater().inflate((menuResId <= 0) ? R.menu.file_item_popup_menu : menuResId, popup.getMenu());
        // Without a listener the menu still shows, but picking an item does nothing here.
        if (mPopupMenuItemClickListener != null)
            popup.setOnMenuItemClickListener(mPopupMenuItemClickListener);

        popup.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case QBW_ChooseFolderWithPermission.REQUEST_CODE_CHOOSE_FOLDER: // folder permission chooser
                {
                    String folderPath = "";
                    Context context = getContext();
                    // Class names are compared exactly, so a subclass of either fragment matches
                    // neither check.
                    Class<? extends BaseFileListFragment> clazz = this.getClass();
                    boolean isFileListFragment = clazz.getName().equals(FileListManagerFragment.class.getName());
                    boolean isEmailDetailFragment = clazz.getName().equals(EmailDetailFragment.class.getName());
                    if (resultCode == Activity.RESULT_OK && data != null)
                    {
                        // If path resolution throws, folderPath stays empty or partly formatted,
                        // and the target-folder check below decides what happens.
                        try {
                            folderPath = QCL_SAFFunc.getAbsolutePath(context, data.getData(), true);
                            folderPath = QBW_ChooseFolderWithPermission.formatDir(folderPath);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        // The chosen folder is stored as the download folder and its document
                        // permission is kept before the subclass continues its own flow.
                        if(QBW_ChooseFolderWithPermission.isPermissionChooseTargetFolder(folderPath))
                        {
                            Toast.makeText(context, getString(R.string.permission_need_access_permission, folderPath), Toast.LENGTH_SHORT).show();
                            QBW_ChooseFolderWithPermission.setAsDownloadFolderPath(context, folderPath);
                            QBW_ChooseFolderWithPermission.shouldSetDocumentFolderPermission(getActivity(), requestCode, resultCode, data);
                            if(isFileListFragment){
                                ((FileListManagerFragment) this).initAfterFolderPermissionGranted();
                            }
                            else
                            if(isEmailDetailFragment){
                                ((EmailDetailFragment) this).mDynamicPermissionCallback.getPermissionStatus(true);
                            }
                        }
                        else
                        {
                            // The toast names the folder that must be chosen; only
                            // FileListManagerFragment resets its permission flag here.
                            Toast.makeText(context, getString(R.string.permission_folder_not_get, QBW_ChooseFolderWithPermission.getPermissionChooseFolder()), Toast.LENGTH_LONG).show();
                            if(isFileListFragment)
                                ((FileListManagerFragment) this).resetSafPermissionFlag();
                        }
                    }
                    else if(isFileListFragment){
                        ((FileListManagerFragment) this).resetSafPermissionFlag();
                    }
                }
        }
    }

    public void setPopupMenuItemListener(PopupMenu.OnMenuItemClickListener listener)
    {
        mPopupMenuItemClickListener = listener;
    }

    protected void viewTypeChanged(boolean listViewType)
    {
        mListViewType = listViewType;
        SharedPreferences.Editor editor = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_list_view", listViewType);
        // commit writes synchronously, so the stored view type is already saved when the views are
        // switched.
        editor.commit();
        displayFilesByViewType();
    }

    protected void displayFilesByViewType()
    {
        // Both views must already exist; exactly one is visible afterwards, and the options menu
        // is rebuilt to match.
        mListView.setVisibility((mListViewType) ? View.VISIBLE : View.GONE);
        mGridView.setVisibility((mListViewType) ? View.GONE : View.VISIBLE);
        mActivity.invalidateOptionsMenu();
    }

    protected void showSortingOptionMenu()
    {
        String sortingNameLists[] = getResources().getStringArray(R.array.sorting_type_name_lists);
        final int sortingTypeValueLists[] = getResources().getIntArray(R.array.sorting_type_value_lists);
        if ((sortingNameLists == null) || (sortingTypeValueLists == null))
            return;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_single_choice, sortingNameLists);
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null)
        {
            View view = inflater.inflate(R.layout.element_sorting_selection, null);
            if (view == null)
                return;

            final ListView listView = view.findViewById(R.id.list);
            if (listView == null)
                return;

            // The stored type is used directly as the checked row, so row positions are expected
            // to match their values in sorting_type_value_lists.
            final int compareType = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
            final int compareDirection = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
            listView.setAdapter(adapter);
            listView.setItemChecked(compareType, true);

            // The loop highlights the button for the current direction: 1 colours the descending
            // button and 0 the ascending one, while the other keeps its layout style.
            int contentViewIds[] = {R.id.descending_content, R.id.ascending_content};
            for (int i = 0; i < contentViewIds.length; i++)
            {
                TextView contentTextView = view.findViewById(contentViewIds[i]);
                if (contentTextView == null)
                    continue;
                int contentViewId = contentViewIds[i];
                int textColorResId = 0;
                int imageResId = 0;
                switch (contentViewId)
                {
                    // Any unexpected id is treated like the descending button.
                    default:
                    case R.id.descending_content:
                        if (compareDirection == 1)
                        {
                            textColorResId = R.color.text_color_dialog_button_highlight;
                            imageResId = R.drawable.dlg_btn_descending_c;
                        }
                        break;
                    case R.id.ascending_content:
                        if (compareDirection == 0)
                        {
                            textColorResId = R.color.text_color_dialog_button_highlight;
                            imageResId = R.drawable.dlg_btn_ascending_c;
                        }
                        break;
                }

                if (textColorResId != 0)
                    contentTextView.setTextColor(getResources().getColor(textColorResId));

                if (imageResId != 0)
                    contentTextView.setCompoundDrawablesWithIntrinsicBounds(imageResId, 0, 0, 0);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.sorting).setCancelable(true).setView(view);
            final AlertDialog sortingTypeDialog = builder.create();
            sortingTypeDialog.setCanceledOnTouchOutside(true);
            sortingTypeDialog.show();
            view.findViewById(R.id.descending).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sortingTypeDialog.dismiss();
                    // The descending button always passes direction 1 and the ascending button
                    // direction 0, along with the type value for the checked row.
                    sortingTypeChanged(compareType, compareDirection, sortingTypeValueLists[listView.getCheckedItemPosition()], 1);
                }
            });
            view.findViewById(R.id.ascending).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    sortingTypeDialog.dismiss();
                    sortingTypeChanged(compareType, compareDirection, sortingTypeValueLists[listView.getCheckedItemPosition()], 0);
                }
            });
        }
    }

    protected void sortingTypeChanged(int oriSortingType, int oriSortingDirection, int newSortingType, int newSortingDirection)
    {
        // Nothing is saved or re-sorted when both the type and the direction are unchanged.
        if ((oriSortingType != newSortingType) || (oriSortingDirection != newSortingDirection))
        {
            SharedPreferences.Editor editor = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE).edit();
            editor.putInt("file_list_sorting_type", newSortingType);
            editor.putInt("file_list_sorting_direction", newSortingDirection);
            editor.commit();
            if (mFileList != null)
            {
                // This must run after the commit above, because sortingFile reads the new type and
                // direction back from preferences.
                sortingFile(mFileList);
                mFileListAdapter.setData(mFileList);
                mFileListAdapter.notifyDataSetChanged();
                mFileGridAdapter.setData(mFileList);
                mFileGridAdapter.notifyDataSetChanged();
            }
        }
    }

    protected void sortingFile(ArrayList<QCL_FileItem> files)
    {
        if (files == null)
            return;

        // Empty and one-item lists are already in order, so preferences are not read for them.
        if (files.size() <= 1)
            return;

        final int compareType = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
        final int compareDirection = mActivity.getSharedPreferences("filelist_manager_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
        Collections.sort(files, new Comparator<QCL_FileItem>()
        {
            @Override
            public int compare(QCL_FileItem fileItem1, QCL_FileItem fileItem2)
            {
                // When both items are QSync folders they compare as equal, so the comparator
                // stays symmetric for that pair.
                if (fileItem1.getType().equals("QSyncFolder")) // QSync folder is always placed last.
                    return (fileItem2.getType().equals("QSyncFolder")) ? 0 : 1;

                if (fileItem2.getType().equals("QSyncFolder")) // QSync folder is always placed last.
                    return -1;

                int result = 0;
                boolean isFileItem1Folder = false;
                boolean isFileItem2Folder = false;

                isFileItem1Folder = fileItem1.getType().equals("Folder");
                isFileItem2Folder = fileItem2.getType().equals("Folder");
                // Because the final result is negated for descending order, folders move after
                // files in that case.
                if (isFileItem1Folder != isFileItem2Folder) // Folders come before files when ascending.
                {
                    result = (isFileItem1Folder) ? -1 : 1;
                }
                else
                {
                    switch (compareType)
                    {
                        // Type 0 and any unknown value leave result at 0, so the name comparison
                        // below decides the order.
                        default: // sorting by name only
                        {
                            result = 0;
                        }
                        break;
                        case 1: // sorting by time
                        {
                            // Times are compared as text ignoring case, so the order follows the
                            // string format of getTime rather than parsed dates.
                            result = fileItem1.getTime().compareToIgnoreCase(fileItem2.getTime());
                        }
                        break;
                        case 2: // sorting by size
                        {
                            // A null or empty size counts as "0"; any other text must parse as a
                            // long number.
                            String fileItem1Size = fileItem1.getSize();
                            if (fileItem1Size == null || fileItem1Size.equals(""))
                                fileItem1Size = "0";
                            String fileItem2Size = fileItem2.getSize();
                            if (fileItem2Size == null || fileItem2Size.equals(""))
                                fileItem2Size = "0";
                                result = Long.valueOf(fileItem1Size).compareTo(Long.valueOf(fileItem2Size));
                        }
                        break;
                        case 3: // sorting by type
                        {
                            // Two folders leave result at 0 here, so they are ordered by name.
                            if (isFileItem1Folder && isFileItem2Folder)
                                break;

                            String filename1 = fileItem1.getName();
                            String filename2 = fileItem2.getName();

                            int lastDotPos1 = filename1.lastIndexOf('.');
                            int lastDotPos2 = filename2.lastIndexOf('.');

                            if (lastDotPos1 == -1 && lastDotPos2 == -1)
                            {
                                result = 0;
                            }
                            else
                            {
                                // An empty extension counts as none: "a" and "b." give 0, while
                                // "a" against "b.txt" gives -1, placing the file without a type
                                // first in ascending order.
                                if ((lastDotPos1 == -1 || lastDotPos1 + 1 == filename1.length()) && (lastDotPos2 == -1 || lastDotPos2 + 1 == filename2.length()))
                                {
                                    result = 0;
                                }
                                else
                                {
                                    if (lastDotPos1 == -1 || lastDotPos1 + 1 == filename1.length())
                                        result = -1; // File does not have type.
                                    else if (lastDotPos2 == -1 || lastDotPos2 + 1 == filename2.length())
                                        result = 1; // File does not have type.
                                    else
                                        result = filename1.substring(lastDotPos1 + 1).compareToIgnoreCase(filename2.substring(lastDotPos2 + 1));
                                }
                            }
                        }
                        break;
                    }

                    // Any tie from the chosen criterion is broken by the name, compared ignoring
                    // case.
                    if (result == 0)
                        result = fileItem1.getName().compareToIgnoreCase(fileItem2.getName());
                }

                // A stored direction of 0 keeps the order and any other value reverses it,
                // including the QSync and folder placements above.
                if (compareDirection == 0) // Ascending
                    return result;
                else // Descending
                    return (result * (-1));
            }
        });
    }

    protected class FileDetailCommandReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String FILE_DETAIL_COMMAND_BROADCAST_ACTION = "FileDetailCommandBroadcastAction";
            if (!FILE_DETAIL_COMMAND_BROADCAST_ACTION.equalsIgnoreCase(action))
                return;

            boolean isFinder = intent.getBooleanExtra(FILE_DETAIL_FOLDER_TYPE, false);
            // Missing extras default to index 0 and command 0, with isFinder false.
            int fileIndex = intent.getIntExtra(FILE_DETAIL_INDEX, 0);
            int command = intent.getIntExtra(FILE_DETAIL_COMMAND, 0);
            doFileDetailCommand(isFinder, fileIndex, command);
        }
    }

    public static void sendFileDetailCommandBroadcast(Context context, boolean isFinder, int fileIndex, int command)
    {
        Intent intent = new Intent(FILE_DETAIL_COMMAND_BROADCAST_ACTION);
        // Setting the package keeps delivery inside this app, which matches the not-exported
        // registration in onCreate.
        intent.setPackage(context.getPackageName());
        intent.putExtra(FILE_DETAIL_FOLDER_TYPE, isFinder);
        intent.putExtra(FILE_DETAIL_INDEX, fileIndex);
        intent.putExtra(FILE_DETAIL_COMMAND, command);
        context.sendBroadcast(intent);
    }

    protected void doFileDetailCommand(boolean isFinder, int fileIndex, int command)
    {
        ((AbstractFileDetailsDrawerLayoutActivity) mActivity).closeDrawers();
    }

    public int getGridViewNumColumns()
    {
        int numColumns = 0;
        int[] attrs = {
            android.R.attr.numColumns};
        boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        // Portrait uses one grid style; landscape picks a style by whether the left panel is
        // pinned.
        TypedArray typedArray = mActivity.obtainStyledAttributes((isPortrait) ? R.style.DownloadFileListGridItemNumColumns : (SystemConfig.PIN_THE_LEFT_PANEL) ? R.style.DownloadFileListGridItemNumColumns_Landscape_PinLeftDrawer : R.style.DownloadFileListGridItemNumColumns_Landscape_LeftDrawerClose, attrs);
        // If the style gives no numColumns value, or no attributes are returned, the grid uses 4
        // columns.
        numColumns = (typedArray != null) ? typedArray.getInt(0, 4) : 4;
        if (typedArray != null)
            typedArray.recycle();
        return numColumns;
    }
}
