/*
 * Binds a list of mail entries to a RecyclerView, inflating a swipeable mail row for each non-null
 * entry and a progress row for each null entry. The constructor attaches a scroll listener to a
 * list with a LinearLayoutManager, and reaching the bottom calls the registered
 * OnLoadMoreListener. Taps, long presses, flag taps and swipe buttons are passed to the hosting
 * fragment, which may be an EmailListFragment or a SearchResultFragment, after instanceof checks.
 * Selection is stored in each entry's selected flag and mirrored in a list of selected uids, and
 * every change reports the new count back to the fragment.
 */
package com.zendavel.qmail.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderEntry;
import com.zendavel.qdk.qtshttp.mailstation.MMSAccountFolderInfo;
import com.zendavel.qdk.qtshttp.mailstation.MMSMailEntry;
import com.zendavel.qmail.R;
import com.zendavel.qmail.common.CommonResource;
import com.zendavel.qmail.common.ConnectionHelper;
import com.zendavel.qmail.commonbase.FragmentCallback;
import com.zendavel.qmail.main.EmailListFragment;
import com.zendavel.qmail.main.SearchResultFragment;
import com.zendavel.qmail.model.OnLoadMoreListener;
import com.zendavel.qmail.model.SelectedItem;
import com.lanmetro.base.ui.widget.swipeview.QBU_SwipeView;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.openintents.filemanager.util.CommonUtils;

public class EmailListAdapter extends RecyclerView.Adapter {

    /**
     * View-type codes returned by getItemViewType: non-null entries use VIEW_ITEM and null entries
     * use VIEW_PROG, the loading row.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_PROG = 0;

    /**
     * The list passed to the constructor is kept by reference, and setData clears and refills it
     * in place, so the caller's list shows the same contents.
     */
    private List<MMSMailEntry> emailList;
    private Context context;
    private FragmentCallback mFragmentCallback = null;

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 1;
    /**
     * Both are refreshed on every scroll event: totalItemCount comes from the layout manager's
     * item count and lastVisibleItem from its first visible position.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Changed only through setLoading, setLoaded and read through getLoading; onScrolledToBottom
     * does not check it before calling onLoadMore.
     */
    private boolean loading;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Pick mode 0 enables swipe actions on rows, and pick mode 1 shows checkboxes and makes row
     * taps toggle selection. It is read during binding, so a change from setMode shows only after
     * rows are bound again.
     */
    private int mPickMode;
    private Fragment mFragment;
    /**
     * Maps each position to false and is kept the same size as the list by setData; the TreeMap
     * keeps keys in position order. Whether a row is actually selected is read from the entry, not
     * from this map.
     */
    Map<Integer, Boolean> mIsSelected = new TreeMap<>();
    private Map<Integer, Boolean> mIsSelectedFlagMap = new HashMap<>();
    /**
     * Uids of the selected mails. It is created on first use in setSelected and set back to null
     * by clearSelectItemList.
     */
    private ArrayList<Long> mSelectedItemsList = null;
    /**
     * When false, binding hides the swipe archive button; when true, binding leaves the button's
     * visibility unchanged.
     */
    private boolean mIsArchiveVisible = true;
    /**
     * Used only when the host is a SearchResultFragment, to find the display name of each mail's
     * folder; while it is null, the folder label stays hidden.
     */
    private MMSAccountFolderInfo mAcountFolderInfo = null;

    public EmailListAdapter(Context context, List<MMSMailEntry> emailList, FragmentCallback fragmentCallback, RecyclerView recyclerView, int pickMode, Fragment fragment) {
        this.emailList = emailList;
        this.context = context;
        this.mFragmentCallback = fragmentCallback;
        this.mPickMode = pickMode;
        this.mFragment = fragment;


        // The scroll listener is installed only if the RecyclerView already has a
        // LinearLayoutManager at construction time; with any other layout manager, or none,
        // load-more never fires.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                    .getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            try {


                                totalItemCount = linearLayoutManager.getItemCount();
                                lastVisibleItem = linearLayoutManager
                                        .findFirstVisibleItemPosition();


                                // The order of these checks matters. A list short enough to fit on
                                // screen cannot scroll either way, so it is reported as at the top
                                // and does not trigger loading more; the up and down callbacks
                                // fire only in the middle of the list.
                                if (!recyclerView.canScrollVertically(-1)) {
                                    onScrolledToTop();
                                } else if (!recyclerView.canScrollVertically(1)) {
                                    onScrolledToBottom();
                                } else if (dy < 0) {
                                    onScrolledUp();
                                } else if (dy > 0) {
                                    onScrolledDown();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
        }

    }

    /**
     * Fires on every scroll event that arrives while the list cannot scroll further down, so it
     * can run several times in a row at the bottom.
     */
    public void onScrolledToBottom() {
        if (onLoadMoreListener != null) {
            onLoadMoreListener.onLoadMore();
        }
    }

    /**
     * Resets the map to one false entry for every list position, including null loading rows.
     */
    private void fillSelectedHashmap() {
        mIsSelected.clear();
        for (int i = 0; i < emailList.size(); i++) {
            mIsSelected.put(i, false);
        }

    }

    /**
     * Despite the name, this is the first visible adapter position recorded at the last scroll,
     * and it is 0 before any scroll event.
     */
    public int getLastVisibleItem() {
        return lastVisibleItem;
    }

    /**
     * Finds its views once and sends clicks on the row area, flag, checkbox and the three swipe
     * buttons to a single ClickListener, along with the row's current adapter position.
     */
    public static class EmailListViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private ClickListener clickListener;
        protected TextView senderName;
        protected TextView emailSubject;
        protected TextView emailContent;
        protected TextView emailDate;
        protected ImageView emailAttachment;
        protected ImageView emailFavourite;
        protected ImageView emailDeleteStatus;
        protected TextView emailFolder;
        protected LinearLayout folderArea;
        protected LinearLayout allArea;
        protected CheckBox cBox;
        protected ColorStateList senderDefaultColors;

        protected TextView swipeMore;
        protected TextView swipeDelete;
        protected TextView swipeArchive;
        protected ImageView seenStatus;

        public EmailListViewHolder(View itemView) {
            super(itemView);

            allArea = (LinearLayout) itemView.findViewById(R.id.AllArea);
            allArea.setOnClickListener(this);
            senderName = (TextView) itemView.findViewById(R.id.textView_sender);
            // The layout's sender colours are saved here so binding can restore them after the
            // holder was reused for a draft row shown in red.
            senderDefaultColors = senderName.getTextColors();
            emailSubject = (TextView) itemView.findViewById(R.id.textView_subject);
            emailDate = (TextView) itemView.findViewById(R.id.textView_date);
            emailDeleteStatus = (ImageView) itemView.findViewById(R.id.imageView_deletestatus);
            emailAttachment = (ImageView) itemView.findViewById(R.id.imageView_attachment);
            emailFavourite = (ImageView) itemView.findViewById(R.id.imageView_favourite);
            cBox = (CheckBox) itemView.findViewById(R.id.multiSelect_cb);

            swipeMore = (TextView) itemView.findViewById(R.id.swipeMore);
            swipeDelete = (TextView) itemView.findViewById(R.id.swipeDelete);
            swipeArchive = (TextView) itemView.findViewById(R.id.swipeArchive);
            seenStatus = (ImageView) itemView.findViewById(R.id.imageView_seen_status);

            emailFavourite.setOnClickListener(this);
            swipeMore.setOnClickListener(this);
            swipeDelete.setOnClickListener(this);
            swipeArchive.setOnClickListener(this);
            folderArea = (LinearLayout) itemView.findViewById(R.id.folder_area);
            emailFolder = (TextView) itemView.findViewById(R.id.textView_folder);

            cBox.setClickable(true);
            cBox.setOnClickListener(this);
        }

        public void setClickListener(ClickListener clickListener) {

            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            // Depends on onBindViewHolder having called setClickListener first. The position is
            // read at click time, so it follows items that have moved since the bind.
            clickListener.onClick(v, getAdapterPosition(), false);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onClick(v, getAdapterPosition(), true);
            // Returning true consumes the long press.
            return true;
        }

        public static interface ClickListener {
            public void onClick(View v, int position, boolean isLongClick);
        }

    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }

    public interface OnItemClickListener {
        boolean onItemClick(int position, View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(int position);
    }

    @Override
    public int getItemViewType(int position) {
        // For example, the list [mail, mail, null] shows two mail rows followed by a spinner.
        return emailList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_ITEM) {
            // attachToRoot is false because RecyclerView adds the row to the parent itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row_email_swipe_view, parent, false);

            vh = new EmailListViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.progress_item, parent, false);

            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
        // The listeners are installed again on every bind so the captured pos belongs to this row;
        // pos is the position at bind time and goes stale if items move without a rebind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A root view whose id is the progress layout or the progress bar never opens the
                // detail pager.
                if (view.getId() != R.id.layout_progress && view.getId() != R.id.progressBar1) {

                    if (mFragment instanceof EmailListFragment) {
                        ((EmailListFragment) mFragment).launchEmailDetailPagerView(pos);
                    }
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (view.getId() != R.id.layout_progress && view.getId() != R.id.progressBar1) {
                    if (mFragment instanceof EmailListFragment) {
                        ((EmailListFragment) mFragment).showMultiSelectMode();
                        ((EmailListFragment) mFragment).updateNoNetworkInfo();
                    }
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        // A recycled row is closed first so it does not appear half-swiped for a different mail,
        // and swiping is enabled only in pick mode 0.
        if (holder.itemView instanceof QBU_SwipeView) {
            ((QBU_SwipeView) holder.itemView).closeSwipeView();
            ((QBU_SwipeView) holder.itemView).enableSwipeMode(mPickMode == 0 ? true : false);
        }
        if (holder instanceof EmailListViewHolder) {

            MMSMailEntry mailEntry = emailList.get(pos);
            // Drafts show a red label instead of the sender; other rows get the layout's default
            // text colour back.
            if (mailEntry.getFolder().equalsIgnoreCase("Drafts")) {
                ((EmailListViewHolder) holder).senderName.setText(context.getString(R.string.str_drafts));
                ((EmailListViewHolder) holder).senderName.setTextColor(context.getResources().getColor(R.color.color_red));
            } else {
                ((EmailListViewHolder) holder).senderName.setText(CommonUtils.formatName(mailEntry.getFrom()));
                ((EmailListViewHolder) holder).senderName.setTextColor(((EmailListViewHolder) holder).senderDefaultColors);
            }

            // Unread mails get a bold sender and the unread marker; read mails reset both, because
            // the holder may have been used for an unread mail before.
            if (mailEntry.isSeen()) {
                ((EmailListViewHolder) holder).senderName.setTypeface(null, Typeface.NORMAL);
                ((EmailListViewHolder) holder).seenStatus.setVisibility(View.GONE);
            } else {
                ((EmailListViewHolder) holder).senderName.setTypeface(null, Typeface.BOLD);
                ((EmailListViewHolder) holder).seenStatus.setVisibility(View.VISIBLE);
            }
            // An empty subject is replaced by the no_subject string wrapped in parentheses.
            if (mailEntry.getSubject().isEmpty()) {
                ((EmailListViewHolder) holder).emailSubject.setText("(" + context.getResources().getString(R.string.no_subject) + ")");
            } else {
                ((EmailListViewHolder) holder).emailSubject.setText(mailEntry.getSubject());
            }

            ((EmailListViewHolder) holder).emailDate.setText(CommonUtils.getDate(context, mailEntry.getTimeStamp()));
            if (mailEntry.isHasAttachment()) {
                ((EmailListViewHolder) holder).emailAttachment.setVisibility(View.VISIBLE);
            } else {
                ((EmailListViewHolder) holder).emailAttachment.setVisibility(View.GONE);
            }

            // The delete-status icon appears only for entries marked deleted.
            if (mailEntry.isDeleted()) {
                ((EmailListViewHolder) holder).emailDeleteStatus.setVisibility(View.VISIBLE);
            } else {
                ((EmailListViewHolder) holder).emailDeleteStatus.setVisibility(View.GONE);
            }
            // The flag column is only shown for zone type 0
            if (mailEntry.getZoneType() == 0) {
                ((EmailListViewHolder) holder).emailFavourite.setVisibility(View.VISIBLE);

                // The flag icon follows the entry's flagged state, so the two stay consistent when
                // the holder is reused.
                if (mailEntry.isFlagged()) {
                    ((EmailListViewHolder) holder).emailFavourite.setImageResource(R.drawable.table_flag_selected);
                } else {
                    ((EmailListViewHolder) holder).emailFavourite.setImageResource(R.drawable.table_flag);
                }
            } else {
                ((EmailListViewHolder) holder).emailFavourite.setVisibility(View.GONE);
            }


            // Search results show the localized name of the mail's folder
            if (mFragment != null && mFragment instanceof SearchResultFragment) {
                // The folder label is shown only when a folder in mAcountFolderInfo matches the
                // mail's folder name, case-insensitively; otherwise the area is hidden.
                ((EmailListViewHolder) holder).folderArea.setVisibility(View.GONE);
                // The loop stops at the first folder whose name matches, so when two folder names
                // are equal apart from case, the earlier one supplies the label.
                if (mAcountFolderInfo != null) {
                    for (MMSAccountFolderEntry folderEntry : mAcountFolderInfo.getFolderList()) {
                        if (folderEntry.getFolderName().equalsIgnoreCase(mailEntry.getFolder())) {
                            ((EmailListViewHolder) holder).folderArea.setVisibility(View.VISIBLE);
                            ((EmailListViewHolder) holder).emailFolder.setText(CommonResource.getMultiLanguageFolderName(context, folderEntry.getDisplayNam()));
                            break;
                        }
                    }
                }
            } else {
                ((EmailListViewHolder) holder).folderArea.setVisibility(View.GONE);
            }

            // In pick mode 1, allArea is clickable, so taps reach the holder's listener and toggle
            // selection. In other modes it is not clickable, so taps fall through to the itemView
            // listener, which opens the detail view.
            if (mPickMode == 1) {
                ((EmailListViewHolder) holder).allArea.setClickable(true);
                ((EmailListViewHolder) holder).cBox.setVisibility(View.VISIBLE);
                ((EmailListViewHolder) holder).cBox.setChecked(mailEntry.isSelected());
            } else {
                ((EmailListViewHolder) holder).allArea.setClickable(false);
                ((EmailListViewHolder) holder).cBox.setVisibility(View.GONE);
            }

            // Binding only hides the archive button and never sets it back to visible.
            if (!mIsArchiveVisible) {
                ((EmailListViewHolder) holder).swipeArchive.setVisibility(View.GONE);
            }
            ((EmailListViewHolder) holder).setClickListener(new EmailListViewHolder.ClickListener() {
                @Override
                public void onClick(View v, int position, boolean isLongClick) {
                    if (mFragment != null && mFragment instanceof EmailListFragment) {
                        ((EmailListFragment) mFragment).updateNoNetworkInfo();
                    }
                    // A long press is passed to the fragment first and then still goes through the
                    // view checks below.
                    if (isLongClick) {
                        if (mFragment != null && mFragment instanceof EmailListFragment) {
                            ((EmailListFragment) mFragment).onItemLongClicked(position);
                        }
                    }
                    // Flag taps are ignored in pick mode 1 and need a network connection. For
                    // example, on a flagged entry the icon becomes table_flag, isFlagged becomes
                    // false, and updateMailFlagStatus(false, position) is called.
                    if (v == ((EmailListViewHolder) holder).emailFavourite) {
                        if (mPickMode != 1) {
                            if (ConnectionHelper.isConnected(context)) {
                                MMSMailEntry mailEntry = emailList.get(position);
                                int flagDrawable;
                                if (mailEntry.isFlagged()) {
                                    flagDrawable = R.drawable.table_flag;
                                } else {
                                    flagDrawable = R.drawable.table_flag_selected;
                                }

                                ((EmailListViewHolder) holder).emailFavourite.setImageResource(flagDrawable);
                                // The entry is flipped before the fragment is told, so the
                                // fragment receives the new state.
                                mailEntry.setIsFlagged(!mailEntry.isFlagged());

                                if (mFragment instanceof EmailListFragment) {
                                    ((EmailListFragment) mFragment).updateMailFlagStatus(mailEntry.isFlagged(), position);
                                }
                                if (mFragment instanceof SearchResultFragment) {
                                    ((SearchResultFragment) mFragment).updateMailFlagStatus(mailEntry.isFlagged(), position);
                                }

                            } else {
                                Toast.makeText(context, context.getString(R.string.alert_no_internet_connection), Toast.LENGTH_LONG).show();
                            }
                        }

                    } else if (v == ((EmailListViewHolder) holder).swipeArchive || v == ((EmailListViewHolder) holder).swipeDelete
                            || v == ((EmailListViewHolder) holder).swipeMore) {
                        DebugLog.log("Swipe views clicked");
                        // The More button works offline, but archive and delete need a connection.
                        // Only an EmailListFragment receives swipe actions; for other hosts the
                        // tap does nothing.
                        if (ConnectionHelper.isConnected(context) || v == ((EmailListViewHolder) holder).swipeMore) {
                            if (mFragment != null && mFragment instanceof EmailListFragment) {
                                ((EmailListFragment) mFragment).onItemClick(position, v);
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.alert_no_internet_connection), Toast.LENGTH_LONG).show();
                        }


                    } else {
                        // Any other tap, on the row area or the checkbox, toggles selection in
                        // pick mode 1. The checkbox is set explicitly so it matches the entry even
                        // when the tap was on the row area.
                        if (mPickMode == 1) {
                            if (isSelected(position) == true) {
                                ((EmailListViewHolder) holder).cBox.setChecked(false);
                                setSelected(position, false);
                            } else {
                                ((EmailListViewHolder) holder).cBox.setChecked(true);
                                setSelected(position, true);
                            }
                        }
                    }
                }
            });

        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }

    }

    /**
     * A full rebind, needed after setData or setMode because neither method notifies the view.
     */
    public void updateAdapter() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The count includes null loading rows.
        return emailList.size();
    }

    public void setLoading(boolean isLoading) {
        this.loading = isLoading;
    }

    public boolean getLoading() {
        return loading;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Has the same effect as setLoading(false).
     */
    public void setLoaded() {
        loading = false;
    }

    public void setMode(int mode) {
        this.mPickMode = mode;
    }


    /**
     * A null argument changes nothing. Otherwise mIsSelected is resized: growing from 20 to 40
     * entries adds keys 20 to 39 and keeps the old keys, while shrinking from 40 to 10 resets the
     * map to keys 0 to 9. The view is not notified and mSelectedItemsList is left as it is.
     */
    public void setData(List<MMSMailEntry> data) {

        if (data != null) {
            if (emailList != null) {
                if (emailList.size() < data.size()) {
                    for (int i = emailList.size(); i < data.size(); i++) {
                        mIsSelected.put(i, false);
                    }
                } else {
                    mIsSelected.clear();
                    for (int i = 0; i < data.size(); i++) {
                        mIsSelected.put(i, false);
                    }
                }
                emailList.clear();
            } else {
                emailList = new ArrayList<>();
                mIsSelected.clear();
                for (int i = 0; i < data.size(); i++) {
                    mIsSelected.put(i, false);
                }

            }
            // The new contents are copied into the existing list object rather than replacing it.
            emailList.addAll(data);
        }

        DebugLog.log("data.size(): " + (data != null ? data.size() : 0));
        DebugLog.log("mList.size(): " + emailList.size());
    }

    public Map<Integer, Boolean> getSelected() {
        return mIsSelected;
    }

    /**
     * Updates the mail's flag, keeps mSelectedItemsList free of duplicate uids and then reports
     * the new count to the fragment. The loading row (a null entry) is left alone.
     */
    public void setSelected(int position, boolean isSelected) {
        // The position must be inside the list. A null loading row returns early, with no count
        // report.
        MMSMailEntry mail = emailList.get(position);
        if (mail == null) {
            return;
        }
        mail.setIsSelected(isSelected);
        emailList.set(position, mail);

        long mailId = mail.getUid();
        SelectedItem item = new SelectedItem();
        item.setUid(mailId);
        item.setIsChecked(isSelected);

        if (mSelectedItemsList == null) {
            mSelectedItemsList = new ArrayList<Long>();

        }
        if (isSelected == true) {
            // The contains check stops a uid from being added twice when a row that is already
            // selected is selected again.
            if (mSelectedItemsList.contains(mailId) == false) {
                mSelectedItemsList.add(mailId);
            }
        } else {
            // Boxing the uid selects the remove(Object) overload, so the uid is removed by value;
            // if it is not in the list, nothing changes.
            mSelectedItemsList.remove(Long.valueOf(mailId));
        }

        // The count is recomputed from the entries on every call, so setSingleSelected over n rows
        // reports n times.
        notifySelectedCount();
    }

    /**
     * Every row other than position is deselected and the given row gets isSelected. Each step
     * goes through setSelected, so the uid list stays in step and null rows are skipped.
     */
    public void setSingleSelected(int position, boolean isSelected) {
        for (int i = 0; i < emailList.size(); i++) {
            if (i != position) {
                setSelected(i, false);
            } else {
                setSelected(i, isSelected);
            }
        }
    }

    public boolean isSelected(int position) {
        // The position must refer to a mail row, because a null entry here cannot be read.
        return emailList.get(position).isSelected();
    }

    public void removeAt(int position) {
        MMSMailEntry deletedItem = emailList.get(position);
        // The entry is removed by object, so if the same entry appears more than once, its first
        // occurrence is removed. Neither mIsSelected nor mSelectedItemsList is updated.
        emailList.remove(deletedItem);
        notifyItemRemoved(position);
        // Rows from position to the end are rebound so their captured pos values are refreshed
        // after the shift.
        notifyItemRangeChanged(position, emailList.size());
    }

    public void removeItems() {
        try {
            DebugLog.log(emailList + "");
            // Removing through the iterator allows deletion while iterating. Only non-null
            // selected entries are removed; the uid list and mIsSelected are left unchanged.
            Iterator<MMSMailEntry> mailIterator = emailList.iterator();
            while (mailIterator.hasNext()) {
                MMSMailEntry mailEntry = mailIterator.next();
                if (mailEntry != null && mailEntry.isSelected()) {
                    mailIterator.remove();
                }
            }
            DebugLog.log("After removal" + emailList);
            notifyDataSetChanged();
        } catch (Exception e) {
            DebugLog.log(e.getMessage());
        }
    }

    public MMSMailEntry getItem(int position) {
        return emailList.get(position);
    }

    private void notifySelectedCount() {
        int selectCount = 0;
        for (MMSMailEntry value : emailList) {

            // Counting stops at the first null entry; for example, [selected, null, selected]
            // reports 1.
            if (value == null) {
                break;
            }
            if (value.isSelected()) {
                selectCount++;
            }
        }
        if (mFragment != null && mFragment instanceof EmailListFragment) {
            ((EmailListFragment) mFragment).selectCountChanged(selectCount);
            ((EmailListFragment) mFragment).selectCountChanged(selectCount);
        }
        if (mFragment != null && mFragment instanceof SearchResultFragment) {
            ((SearchResultFragment) mFragment).selectCountChanged(selectCount);
            ((SearchResultFragment) mFragment).selectCountChanged(selectCount);
        }
    }

    /**
     * Unlike notifySelectedCount this skips null entries instead of stopping at the first one.
     */
    public int getSelectItemsCount() {
        int selectCount = 0;
        for (MMSMailEntry value : emailList) {
            if (value != null && value.isSelected()) {
                selectCount++;
            }
        }
        return selectCount;
    }

    public List<MMSMailEntry> getMailItemsList() {
        // Returns the live list, not a copy; changes made through it do not notify the view.
        return emailList;
    }

    public void setSwipeArchiveVisible(boolean isVisible) {
        this.mIsArchiveVisible = isVisible;
    }

    public ArrayList<Long> getSelectedItemsList() {
        // Returns null before the first selection and after clearSelectItemList.
        return mSelectedItemsList;
    }

    /**
     * Only the uid list is discarded; the entries' selected flags stay set, so getSelectItemsCount
     * can still be above zero.
     */
    public void clearSelectItemList(){
        if(mSelectedItemsList != null){
            mSelectedItemsList.clear();
            mSelectedItemsList = null;
        }
    }
    /**
     * Takes effect the next time rows are bound.
     */
    public void setAcountFolderInfo(MMSAccountFolderInfo accountFolderInfo) {
        this.mAcountFolderInfo = accountFolderInfo;
    }

    /**
     * This and the other two scroll hooks below are called by the scroll listener and do nothing
     * here.
     */
    public void onScrolledDown() {

    }

    public void onScrolledToTop() {

    }

    public void onScrolledUp() {

    }
}
