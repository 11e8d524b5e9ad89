/*
 * Shows a folder picker built on an AlertDialog that starts at a given path, lets the user browse
 * directories under the storage roots reported by QCL_StorageHelper, and hands the chosen path to
 * a listener. The static show method builds the dialog and wires list clicks. The nested adapter
 * keeps the listing, a root flag and a special-menu flag, and stores the current full path as the
 * tag of the header TextView, which the OK button and click handler read back. On KitKat and
 * later, clicking a storage root whose name holds a nonzero card number opens a small menu
 * instead: an app-specific default folder on that card, or browsing the card anyway.
 */
package com.zendavel.qmail.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qmail.R;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class ChooseSDCardSubFolderDialog {
    /**
     * Static and shared across calls; show fills it from the first read-only card but never clears
     * it, so when no card is read-only the value from an earlier call remains.
     */
    public static String mReadOnlySdcardPath = "";
    /**
     * Built as "<card>/Android/data/<package>/" with a trailing slash, which checkIsDefaultPath
     * depends on.
     */
    public static String mDefaultExternalStoragePath = "";
    public static String mDefaultExternalStorageLocalFolderPath = "";
    /**
     * Name of the parent-directory row; getView also compares against it to choose the undo icon.
     */
    private static final String UP_ONE_LEVEL = "..";
    public interface OnChooseFolderDialogListener {
        void onChooseFolder(String filePath);
    }

    /**
     * Returns false without showing anything when context or listener is null, storage paths are
     * unavailable or a layout view is missing, and true once the dialog is shown. folderPath must
     * be non-empty because its last character is read.
     */
    public static boolean show(final Context context, String folderPath, String defaultFolderPath, final OnChooseFolderDialogListener listener) {
        if (context == null || listener == null)
            return false;

        // Must run before getPaths so the storage roots are filled in.
        QCL_StorageHelper.determineStorageOptions(context);

        if (QCL_StorageHelper.getPaths() == null)
            return false;

        final List<String> sdCardsPathList = new ArrayList<>();

        for (int x = 0; x < QCL_StorageHelper.getPaths().length; x++) {
            sdCardsPathList.add(QCL_StorageHelper.getPaths()[x]);
        }

        // Drops one trailing slash, so "/storage/sdcard1/" becomes "/storage/sdcard1" and child
        // paths built with "/" plus a name get no double slash.
        if (folderPath.charAt(folderPath.length() - 1) == '/')
            folderPath = folderPath.substring(0, folderPath.length()-1);

        if (defaultFolderPath != null && defaultFolderPath.charAt(defaultFolderPath.length() - 1) == '/')
            defaultFolderPath = defaultFolderPath.substring(0, defaultFolderPath.length()-1);

        final LayoutInflater inflater = LayoutInflater.from(context);

        final View view = inflater.inflate(R.layout.content_choose_folder, null);
        if (view == null)
            return false;

        final TextView currentFolderView = (TextView) view.findViewById(R.id.IDTV_CURRENT_FOLDER);
        if (currentFolderView == null)
            return false;

        final ListView listView = (ListView) view.findViewById(R.id.IDLV_FOLDERS);
        if (listView == null)
            return false;

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.selectFolder);

        builder.setView(view);

        builder.setCancelable(true);

        // After show, this handler is replaced by one set directly on the button that does the
        // same work.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String finalPath = (String) currentFolderView.getTag();

                // The toast is only a note; a read-only path outside the default folder is still
                // returned.
                if (!isWritablePath(finalPath) && !checkIsDefaultPath(finalPath))
                    Toast.makeText(context, R.string.other_path_note, Toast.LENGTH_LONG).show();

                dialog.dismiss();

                listener.onChooseFolder(finalPath);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The neutral button exists only when a default is given, and returns it with its trailing
        // slash removed, without checking that it exists.
        if (defaultFolderPath != null) {
            final String folderDefault = defaultFolderPath;

            builder.setNeutralButton(R.string.default_str, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    listener.onChooseFolder(folderDefault);
                }
            });
        }

        final AlertDialog dialog = builder.create();

        // The first read-only sd card determines the app-specific default folder
        for(int x=0; x<sdCardsPathList.size(); x++) {
            if (!isWritablePath(sdCardsPathList.get(x))) {
                mReadOnlySdcardPath = sdCardsPathList.get(x);
                if (!mReadOnlySdcardPath.isEmpty()) {
                    // For a card at "/storage/sdcard1" this gives
                    // "/storage/sdcard1/Android/data/<package>/" and then ".../localfolder/".
                    mDefaultExternalStoragePath = mReadOnlySdcardPath + "/Android/data/" + context.getPackageName() + "/";
                    mDefaultExternalStorageLocalFolderPath = mDefaultExternalStoragePath + "localfolder/";
                }
                break;
            }
        }

        // The adapter finds the same first read-only card on its own, from the same list, so its
        // copy matches the static field.
        final FolderAdapter folderAdapter = new FolderAdapter(context, sdCardsPathList, inflater, currentFolderView);

        listView.setAdapter(folderAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String selectedName = (String) folderAdapter.getItem(position);

                if (selectedName == null)
                    return;

                // The tag holds the last path given to the two-argument folderChanged; the
                // one-argument special menu leaves it unchanged.
                String currentPath = (String) currentFolderView.getTag();

                // At the root the list shows the card roots, so the clicked name is matched against
                // the card roots in sdCardsPathList. A read-only card opens the default-or-other choice
                // instead of its own contents.
                if (folderAdapter.isInRoot() && !selectedName.equals(UP_ONE_LEVEL)) {
                    String clickedFolderPath = null;
                    for (String cardPath : sdCardsPathList) {
                        // Cards are matched by last path segment, so when two cards share one, the
                        // first in the list wins.
                        if (new File(cardPath).getName().equals(selectedName)) {
                            clickedFolderPath = cardPath;
                            break;
                        }
                    }
                    if (clickedFolderPath == null)
                        return;

                    if (!isWritablePath(clickedFolderPath))
                        folderAdapter.folderChanged(dialog);
                    else
                        folderAdapter.folderChanged(dialog, clickedFolderPath);

                    return;
                }

                if (folderAdapter.isIsSpecialProcess()) {
                    // Picking the default entry creates the local folder and its parents if they
                    // are missing. If the folder still does not exist, nothing is returned.
                    if (!mReadOnlySdcardPath.isEmpty() && selectedName.endsWith(String.format(context.getString(R.string.sdcard_default_path), getSdcardNumber(mReadOnlySdcardPath)))){
                        if (!mDefaultExternalStorageLocalFolderPath.isEmpty()) {
                            File localFolder = new File(mDefaultExternalStorageLocalFolderPath);
                            localFolder.mkdirs();
                            if (!localFolder.isDirectory())
                                return;
                        }

                        dialog.dismiss();

                        listener.onChooseFolder(mDefaultExternalStorageLocalFolderPath);
                    }
                    else if (!mReadOnlySdcardPath.isEmpty() && selectedName.endsWith(context.getString(R.string.other_path))) {
                        folderAdapter.folderChanged(dialog, mReadOnlySdcardPath);
                    }
                    else
                        processUpOneLevel(dialog, folderAdapter, currentPath);

                    return;
                }

                // Avoids a double slash when the current path is the filesystem root.
                if (currentPath.equals("/")) {
                    String clickedFolderPath = currentPath + selectedName;

                    folderAdapter.folderChanged(dialog, clickedFolderPath);
                    return;
                }

                if (!selectedName.equals(UP_ONE_LEVEL)) {
                    String clickedFolderPath = currentPath + "/" + selectedName;

                    folderAdapter.folderChanged(dialog, clickedFolderPath);
                    return;
                }

                // Only ".." reaches here.
                processUpOneLevel(dialog, folderAdapter, currentPath);
            }
        });

        dialog.show();
        // getButton returns null until the dialog is shown. A listener set on the button view
        // replaces the dialog's default handling, including its automatic dismiss.
        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
        {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String finalPath = (String) currentFolderView.getTag();

                    if (!isWritablePath(finalPath) && !checkIsDefaultPath(finalPath))
                        Toast.makeText(context, R.string.other_path_note, Toast.LENGTH_LONG).show();

                    dialog.dismiss();

                    listener.onChooseFolder(finalPath);
                }
            });
        }

        // Runs after show so the positive button exists and can be enabled or disabled for the
        // starting path.
        folderAdapter.folderChanged(dialog, folderPath);

        return true;
    }

    /**
     * Moves to the parent by cutting at the last slash, e.g. "/storage/sdcard1/Music" becomes
     * "/storage/sdcard1". A path with no slash stays where it is.
     */
    public static void processUpOneLevel(AlertDialog dialog, final FolderAdapter folderAdapter, String currentPath) {
        int index = currentPath.lastIndexOf("/");
        if (index < 0)
            return;

        // An index of 0, as in "/storage", yields an empty string, which folderChanged also maps
        // to "/".
        if (index == 1) {
            folderAdapter.folderChanged(dialog, "/");
            return;
        }

        String newPath = currentPath.substring(0, index);

        folderAdapter.folderChanged(dialog, newPath);
    }

    /**
     * Holds the visible folder names and the current mode for the list. folderChanged rebuilds the
     * list and calls notifyDataSetChanged, and getView renders rows differently in the special
     * menu.
     */
    private static class FolderAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;
        private List<String> mSDCardsPathList;
        private TextView mFolderTextView;
        private List<String> mFoldersList = null;
        private boolean mIsInRoot = false;
        private boolean mIsSpecialProcess = false;
        private String  mReadOnlySdcarPath = "";

        public FolderAdapter(Context context, List<String> sdCardsPathList, LayoutInflater layoutInflater, TextView folderTextView) {
            mContext = context;
            mLayoutInflater = layoutInflater;
            mSDCardsPathList = sdCardsPathList;
            mFolderTextView = folderTextView;
            mFoldersList = new ArrayList<>();
            for(int x=0; x<mSDCardsPathList.size(); x++){
                if (!isWritablePath(mSDCardsPathList.get(x))){
                    mReadOnlySdcarPath = mSDCardsPathList.get(x);
                    break;
                }
            }
        }

        public boolean isInRoot() {
            return mIsInRoot;
        }

        public boolean isIsSpecialProcess() {
            return mIsSpecialProcess;
        }

        /**
         * Lists subdirectories of path when it lies under a known card, or otherwise the card
         * roots themselves. Then updates the header text, the path tag and whether OK is enabled.
         */
        public void folderChanged(AlertDialog dlg, String path) {
            if (path == null || path.length() <= 0)
                path = "/";

            mFoldersList.clear();
            mIsSpecialProcess = false;
            boolean isChooseProperDir = false;
            String showText = "";
            int pathSdcardIndex = 0;
            File folder[] = null;

            for (int i = 0; i < mSDCardsPathList.size(); i++) {
                // This is a plain string prefix test taking the first matching card, so
                // "/storage/sdcard10" would match a card listed as "/storage/sdcard1".
                if (path.startsWith(mSDCardsPathList.get(i))) {
                    pathSdcardIndex = i;
                    isChooseProperDir = true;
                    break;
                }
            }

            // Outside every card the list shows each card root by its last name, which the click
            // handler matches back to a full path.
            if (!isChooseProperDir) {
                mIsInRoot = true;

                folder = new File[mSDCardsPathList.size()];
                for (int i = 0; i < mSDCardsPathList.size(); i++) {
                    folder[i] = new File(mSDCardsPathList.get(i));
                }

                showText = mContext.getString(R.string.sd_card);
            } else {
                mIsInRoot = false;

                String pathStr[] = path.split("/");

                // Any absolute path with a segment splits into more than one part, e.g.
                // "/storage/sdcard0" gives ["", "storage", "sdcard0"], so ".." is added.
                if (pathStr.length > 1) {
                    mFoldersList.add(UP_ONE_LEVEL);
                }

                // Replaces the card's parent prefix with the localized card label, e.g. card
                // "/storage/sdcard1" and path "/storage/sdcard1/Music" turn "/storage" into the
                // label, leaving "<label>/sdcard1/Music".
                showText = path.replace(mSDCardsPathList.get(pathSdcardIndex).subSequence(0, mSDCardsPathList.get(pathSdcardIndex).lastIndexOf("/")), mContext.getString(R.string.sd_card));

                // listFiles returns null for an unreadable or non-directory path, which leaves
                // only ".." in the list.
                folder = new File(path).listFiles();
            }

            if (dlg != null) {
                // OK is enabled only while inside a card, so the card-root listing can't be
                // confirmed.
                Button positiveButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveButton != null)
                    positiveButton.setEnabled(isChooseProperDir);
            }

            if (folder != null && folder.length > 0) {
                for (int i = 0; i < folder.length; i++) {
                    if (!folder[i].isDirectory())
                        continue;

                    mFoldersList.add(folder[i].getName());
                }
            }

            // String.compareTo is case-sensitive, so uppercase names come before lowercase ones,
            // and ".." sorts ahead of names beginning with a digit or letter.
            Collections.sort(mFoldersList, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo((o2));
                }
            });

            // The tag keeps the full path, which the OK button and click handler read back.
            refresh(showText, path);
        }

        // Shows the choice between the default folder and another path on the read-only sd card
        public void folderChanged(AlertDialog dlg) {
            mFoldersList.clear();
            String defaultDefalut = String.format(mContext.getString(R.string.sdcard_default_path), getSdcardNumber(mReadOnlySdcarPath));
            mFoldersList.add(UP_ONE_LEVEL);
            mFoldersList.add(defaultDefalut);
            mFoldersList.add(mContext.getString(R.string.other_path));
            mIsInRoot = false;
            // This flag routes the next click to the special-menu branch. The tag and the OK
            // button state are left as they were.
            mIsSpecialProcess = true;

            String foldText = "";

            if (!mReadOnlySdcarPath.isEmpty()) {
                // Takes the last segment as the header, e.g. "sdcard1" for "/storage/sdcard1".
                foldText = mReadOnlySdcarPath.substring(mReadOnlySdcarPath.lastIndexOf("/") + 1, mReadOnlySdcarPath.length());
            }

            if (!foldText.isEmpty())
                mFolderTextView.setText(foldText);

            notifyDataSetChanged();
        }

        /**
         * Keeps header text and path tag in step before redrawing the list.
         */
        private void refresh(String text, Object tag) {
            mFolderTextView.setText(text);
            mFolderTextView.setTag(tag);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (mFoldersList == null)
                return 0;

            return mFoldersList.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < 0 || position >= getCount())
                return null;

            return mFoldersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every visibility below is set explicitly on each call;
            // otherwise a row last drawn in the other mode would keep its old layout.
            if (convertView == null)
                convertView = mLayoutInflater.inflate(R.layout.folder_listview_item, null);
            if (convertView == null)
                return null;

            String itemText = (String) getItem(position);

            ImageView imageView = (ImageView) convertView.findViewById(R.id.listImage);
            if (imageView != null) {
                if (UP_ONE_LEVEL.equals(itemText))
                    imageView.setImageResource(R.drawable.ico_undo);
                else
                    imageView.setImageResource(R.drawable.downloadfolder);
                imageView.setVisibility(View.VISIBLE);
            }

            LinearLayout linearLayout_MainInfoLeft = (LinearLayout) convertView.findViewById(R.id.linearLayout_MainInfo);
            LinearLayout linearLayout_MainInfoCenter = (LinearLayout) convertView.findViewById(R.id.linearLayout_MainInfoCenter);

            TextView textView = (TextView) convertView.findViewById(R.id.ItemTitle);
            if (textView != null) {
                textView.setText(itemText);

                if (mIsSpecialProcess) {
                    if (itemText.equals(UP_ONE_LEVEL)) {
                        // In the special menu the ".." row shows neither layout.
                        linearLayout_MainInfoLeft.setVisibility(View.GONE);
                        linearLayout_MainInfoCenter.setVisibility(View.GONE);
                    } else {
                        textView.setVisibility(View.VISIBLE);
                        if (imageView != null)
                            imageView.setVisibility(View.GONE);

                        TextView textViewCenter = (TextView) convertView.findViewById(R.id.ItemTitleCenter);
                        if (textViewCenter != null)
                            textViewCenter.setText(itemText);

                        linearLayout_MainInfoLeft.setVisibility(View.GONE);
                        // Other special-menu entries show their text centered, without the folder
                        // icon.
                        linearLayout_MainInfoCenter.setVisibility(View.VISIBLE);
                    }

                    return convertView;
                }

                textView.setVisibility(View.VISIBLE);
                linearLayout_MainInfoLeft.setVisibility(View.VISIBLE);
                linearLayout_MainInfoCenter.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Appends "/" so the default folder itself matches as well as paths inside it, e.g.
     * ".../Android/data/<package>" becomes ".../Android/data/<package>/". With no default set, the
     * result is always false.
     */
    public static boolean checkIsDefaultPath(String path){
        path += "/";
        if (!mDefaultExternalStoragePath.isEmpty() && path.startsWith(mDefaultExternalStoragePath)){
            return true;
        }else {
            return false;
        }
    }

    // On KitKat and later, an sd card path with a number above zero is treated as read-only
    public static boolean isWritablePath(String path) {
        if (path != null) {
            File clickedFile = new File(path);
            DebugLog.log("clickedFile.getAbsolutePath(): " + clickedFile.getAbsolutePath());
            DebugLog.log("clickedFile.getPath(): " + clickedFile.getPath());

            // Before KitKat every non-null path counts as writable.
            if (QCL_AndroidVersion.isKitKatOrLater()) {
                if (clickedFile.getAbsolutePath().contains("sdcard")){
                    String sdcardNumber = "";
                    for (String segment : clickedFile.getAbsolutePath().split("/")) {
                        if (segment.contains("sdcard")) {
                            // Keeps only the digits of the first segment containing "sdcard", e.g.
                            // "sdcard1" gives "1" and "sdcard" gives "".
                            sdcardNumber = Pattern.compile("[^0-9]").matcher(segment).replaceAll("").trim();
                            break;
                        }
                    }

                    // An empty or all-zero number, as for "/mnt/sdcard" or "/storage/sdcard0",
                    // counts as writable; "1" or "2" does not.
                    if (sdcardNumber != null && !sdcardNumber.equals("") && !sdcardNumber.matches("0+")){
                        return false;
                    }
                }
            }

            return true;
        }

        // A null path is reported as not writable.
        return false;
    }

    /**
     * Returns the digits of the first segment that has any, e.g. "/storage/sdcard1" gives "1". An
     * empty path, or "/" whose split is empty, gives "1". A path with no digits at all gives "",
     * taken from its last segment.
     */
    private static String getSdcardNumber(String path){
        if (path == null || path.equals(""))
            return "1";

        String resultStr = "1";
        String msgs[] = path.split("/");

        if (msgs != null && msgs.length > 0){
            for (int x=0; x<msgs.length; x++){
                resultStr = Pattern.compile("[^0-9]").matcher(msgs[x]).replaceAll("").trim();

                if (resultStr != null && !resultStr.equals(""))
                    break;
            }
        }

        return resultStr;
    }
}
