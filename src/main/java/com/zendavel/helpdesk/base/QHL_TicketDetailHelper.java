/*
 * Builds a vertical list of ticket reply records, followed by an optional response row, inside a
 * QBU_NoDividerGridListView. The constructor configures the grid view and registers two holder and
 * layout pairs, keeping the returned ids in groupId and replyResponseId. Callers fill
 * replyRecordList through clearAllReplyRecord and addReplyRecord, then call setupList. setupList
 * rebuilds the view's children from that list and canReply, so later list changes appear only
 * after another setupList call. ReplyRecordHolder.extraDataBind maps one ReplyRecord onto role
 * styling, HTML content in a WebView, clickable attachment rows and a formatted date.
 * ReplyResponseHolder only keeps its context.
 */
package com.zendavel.helpdesk.base;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.helpdesk.R;
import com.zendavel.helpdesk.base.basic.Attachment;
import com.zendavel.helpdesk.base.basic.QBU_NoDividerGridListView;
import com.zendavel.helpdesk.base.basic.ReplyRecord;
import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.QBU_RecycleView;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The type QHL ticket detail helper.
 */
public class QHL_TicketDetailHelper implements QBU_RecycleView.OnImageLoadingListener, QBU_HeaderGridListViewV2.OnHeaderClickListener, QBU_RecycleView.OnItemInfoClickListener {
    /**
     * The constant HTML_FORMAT_IMG_FIT_PARENT.
     */
    public static final String HTML_FORMAT_IMG_FIT_PARENT = "<style>img{display: inline;height: auto;max-width: 100%;}" +
            "body{color: #2F2F2F; background-color: transparent;}@media (prefers-color-scheme: dark) { body{color: #EBEBEB;} a{color: #0A84FF;} }</style>";
    /**
     * A single shared instance is passed to every header group and item added in setupList.
     */
    private final QBU_DisplayConfig defaultConfig = new QBU_DisplayConfig(false, false);
    private QBU_NoDividerGridListView mGridListView;
    /**
     * Id returned when ReplyRecordHolder's layout is mapped in the constructor; setupList passes
     * it to addHeaderGroup for the reply records group.
     */
    private int groupId = 0;
    /**
     * The Context.
     */
    public Context mContext;
    /**
     * The Reply record list.
     */
    private List<ReplyRecord> replyRecordList;
    /**
     * Id for the response row's layout mapping; setupList uses it for the trailing group added
     * when canReply is true.
     */
    private int replyResponseId = 0;
    /**
     * The Can reply.
     */
    public boolean canReply = true;

    /**
     * Instantiates a new Qhl ticket detail helper.
     *
     * @param context           the context
     * @param gridListView      the grid list view
     * @param clickListener     the click listener
     * @param clickInfoListener the item info click listener
     */
    public QHL_TicketDetailHelper(Context context, QBU_NoDividerGridListView gridListView, QBU_RecycleView.OnItemClickListener clickListener, QBU_RecycleView.OnItemInfoClickListener clickInfoListener) {
        // gridListView is dereferenced right away, so a null view throws NullPointerException
        // here; setupList's null check does not help at construction.
        mContext = context;
        mGridListView = gridListView;

        mGridListView.setHasStableId(true);
        mGridListView.prepare();
        mGridListView.setItemAnimator(null);
        mGridListView.setDisPlayMode(1);
        mGridListView.setOnItemClickListener(clickListener);
        mGridListView.setOnImageLoadingListener(this);
        mGridListView.setOnHeaderClickListener(this);
        mGridListView.setOnItemInfoClickListener(clickInfoListener);
        // This layout manager logs and swallows exceptions from onLayoutChildren instead of
        // letting them propagate.
        mGridListView.setLayoutManager(new RecyclerViewLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));

        // The returned layout id is passed as both arguments of the view mode mapping, and the
        // resulting id, not the layout id, is what groups are later built with.
        int layoutResID = mGridListView.registerLayoutPair(ReplyRecordHolder.class, R.layout.qhl_helpdesk_ticket_reply_detail_item);
        groupId = mGridListView.registerViewModeLayoutMapping(layoutResID, layoutResID);

        // The list starts empty, so calling setupList before any addReplyRecord shows only the
        // response row, or nothing when canReply is false.
        replyRecordList = new ArrayList<>();

        int responseResID = mGridListView.registerLayoutPair(ReplyResponseHolder.class, R.layout.qhl_helpdesk_reply_response_item);
        replyResponseId = mGridListView.registerViewModeLayoutMapping(responseResID, responseResID);
    }

    /**
     * Clear all reply records.
     */
    public void clearAllReplyRecord() {
        // clear keeps the same list instance; rows already built stay on screen until setupList
        // runs again.
        if (replyRecordList != null) {
            replyRecordList.clear();
        }
    }

    /**
     * Add a reply record to replyRecordList.
     *
     * @param product the reply record
     */
    public void addReplyRecord(ReplyRecord product) {
        // Records keep the order they are added in, and duplicates are allowed. Entries must be
        // non-null because setupList reads replyRecordId from each one.
        if (replyRecordList == null) {
            replyRecordList = new ArrayList<>();
        }
        replyRecordList.add(product);
    }

    /**
     * Setup the list which setup the data into custom view.
     */
    public void setupList() {
        // Returns without notifying the adapter, so nothing on screen changes.
        if (mGridListView == null) {
            return;
        }
        // Existing children are removed first, so calling setupList repeatedly rebuilds the list
        // instead of appending duplicate rows.
        mGridListView.clearAllChild();

        if (replyRecordList != null && replyRecordList.size() > 0) {
            DebugLog.log("ticketList.size() = " + replyRecordList.size());
            // All records share one header group. For example, three records give one group
            // holding three items keyed by their replyRecordId, followed by the response group
            // when canReply is true.
            int reusedHeaderKey = mGridListView.addHeaderGroup("", groupId, defaultConfig, "");
            for (ReplyRecord replyRecord : replyRecordList) {
                mGridListView.addItem(replyRecord.replyRecordId, replyRecord, defaultConfig, reusedHeaderKey);
            }
        } else {
            DebugLog.log("replyRecordList = " + replyRecordList);
        }

        // canReply is read only here, so changing it has no effect until setupList is called
        // again.
        if(canReply)
        {
            int reused1Key = mGridListView.addHeaderGroup("", replyResponseId, defaultConfig, "");
            // The fixed string "Response" serves as both the item key and its data, because the
            // response row has no record behind it.
            mGridListView.addItem("Response", "Response", defaultConfig, reused1Key);
        }

        // One notification after all groups and items are added, rather than one per item.
        mGridListView.notifyDataSetChanged();

        DebugLog.log("mGridListView = " + mGridListView);
        DebugLog.log("mGridListView getChildCount = " + mGridListView.getChildCount());
    }

    /**
     * Empty handlers: the constructor registers this helper for image loading and header clicks,
     * so those events do nothing.
     */
    @Override
    public void onImageLoadingRequest(int position, final ImageView imageView, Object imgObj) {
    }

    /**
     * The constructor registers the clickInfoListener argument for item info clicks, not this
     * helper, so this method is not the one wired up there.
     */
    @Override
    public void OnItemInfoClick(int position, View view, Object objInfo) {

    }

    @Override
    public void onHeaderClick(int position, Object realObjectData) {

    }

    /**
     * ReplyRecordHolder.
     */
    public static class ReplyRecordHolder extends QBU_BaseViewHolder {
        /**
         * The constraint layout role.
         */
        public ConstraintLayout clRole;
        /**
         * The Tv owner.
         */
        public TextView tvOwner;
        /**
         * The Wv content.
         */
        public WebView wvContent;
        /**
         * The Ll attachment.
         */
        public LinearLayout llAttachment;
        /**
         * The Tv date time.
         */
        public TextView tvDateTime;
        /**
         * The View.
         */
        public View view;
        /**
         * The Context.
         */
        public Context context;

        /**
         * Instantiates a new Reply Record Holder.
         *
         * @param itemView the item view
         */
        public ReplyRecordHolder(@NonNull View itemView) {
            super(itemView);
            context = itemView.getContext();
        }

        @Override
        protected void bindView(View itemView) {
            // extraDataBind relies on these lookups. If an id is missing from the layout, the
            // resulting NullPointerException is caught and logged by extraDataBind.
            view = itemView.findViewById(R.id.qbu_v_detail_margin);
            clRole = itemView.findViewById(R.id.qbu_cl_detail_reply_role);
            tvOwner = itemView.findViewById(R.id.qbu_tv_detail_owner);
            wvContent = itemView.findViewById(R.id.qbu_wv_detail_content);
            llAttachment = itemView.findViewById(R.id.qbu_ll_detail_attachment);
            tvDateTime = itemView.findViewById(R.id.qbu_tv_detail_date_time);
        }

        @Override
        public void extraDataBind(Object dataObj) {
            try {
                // Data of any other type is ignored, leaving the views as a previous binding set
                // them.
                if (dataObj != null && dataObj instanceof ReplyRecord) {
                    ReplyRecord replyRecord = (ReplyRecord) dataObj;
                    // Role is compared without regard to case. Any role other than "Customer" is
                    // shown as a received reply with its owner name, including a null replyRole.
                    if ("Customer".equalsIgnoreCase(replyRecord.replyRole)) {
                        // The margin view is shown only for customer replies, and only
                        // non-customer replies show the owner's name.
                        view.setVisibility(View.VISIBLE);
                        tvOwner.setVisibility(View.GONE);
                        clRole.setBackground(context.getResources().getDrawable(R.drawable.qhl_helpdesk_customer_bg));
                    } else {
                        view.setVisibility(View.GONE);
                        tvOwner.setText(replyRecord.recordOwner);
                        tvOwner.setVisibility(View.VISIBLE);
                        clRole.setBackground(context.getResources().getDrawable(R.drawable.qhl_helpdesk_receive_bg));
                    }

                    wvContent.loadDataWithBaseURL(null, HTML_FORMAT_IMG_FIT_PARENT + replyRecord.content, "text/html", "UTF-8", null);
                    wvContent.setVerticalScrollBarEnabled(false);
                    wvContent.setBackgroundColor(Color.TRANSPARENT);

                    // Holders are reused across positions, so old attachment rows are removed
                    // first. Without this, rows from earlier bindings would accumulate.
                    llAttachment.removeAllViews();
                    if (replyRecord.attachmentList != null && replyRecord.attachmentList.size() > 0) {
                        for (final Attachment attachment : replyRecord.attachmentList) {
                            // Each attachment row, including the first, gets a top margin of this
                            // many pixels.
                            int marginPx = context.getResources().getDimensionPixelSize(R.dimen.preference_item_padding_side);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, marginPx, 0, 0);

                            // The view is inflated without a parent, so its layout params are set
                            // explicitly on the next lines.
                            View attachmentView = LayoutInflater.from(context).inflate(R.layout.qhl_helpdesk_attachment_item, null);
                            attachmentView.setTag(attachment.attachmentId);
                            attachmentView.setLayoutParams(params);
                            // The click listener reads the Attachment from this tag rather than
                            // capturing the loop variable.
                            attachmentView.setTag(attachment);
                            attachmentView.setOnClickListener(view2 -> {
                                if(view2.getTag() instanceof Attachment){
                                    Attachment tmpAttachment = (Attachment) view2.getTag();
                                    DebugLog.log("tag = " + tmpAttachment);

                                    // The attachment link is opened by whatever app handles
                                    // ACTION_VIEW for it. If no app handles it, the exception
                                    // is logged and nothing is opened.
                                    Intent attachmentIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tmpAttachment.attachmentLink));
                                    try {
                                        context.startActivity(attachmentIntent);
                                    } catch (ActivityNotFoundException e) {
                                        DebugLog.log(e);
                                    }
                                }
                            });

                            TextView textView = attachmentView.findViewById(R.id.qbu_tv_attachment_filename);
                            textView.setText(attachment.attachmentName);

                            ImageView deleteIcon = attachmentView.findViewById(R.id.qbu_iv_attachment_delete);
                            // The delete icon is hidden because these rows only show and open
                            // existing attachments.
                            deleteIcon.setVisibility(View.GONE);

                            llAttachment.addView(attachmentView);
                        }
                    }

                    DebugLog.log("replyRecord.createdDate = " + replyRecord.createdDate);
                    // The pattern expects ISO-8601 with a colon offset, for example
                    // 2020-01-02T03:04:05+08:00. Any other form throws ParseException, and the
                    // date text is then left empty.
                    tvDateTime.setText("");
                    // If createdDate is null, parse throws and the date stays empty. Because the
                    // date is the last binding step, a parse failure leaves the earlier views
                    // fully bound.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
                    Date date = simpleDateFormat.parse(replyRecord.createdDate);
                    DebugLog.log("date = " + date);
                    tvDateTime.setText(QCL_HelperUtil.translateDateToString(date, null));
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * ReplyResponseHolder.
     */
    public static class ReplyResponseHolder extends QBU_BaseViewHolder {
        /**
         * The Context.
         */
        public Context context;

        /**
         * Instantiates a new Reply Response Holder.
         *
         * @param itemView the item view
         */
        public ReplyResponseHolder(@NonNull View itemView) {
            super(itemView);
            // No bindView or extraDataBind override exists here, so the response row shows its
            // layout as inflated.
            context = itemView.getContext();
        }
    }

    /**
     * The type Recycler view linear layout manager.
     */
    public static class RecyclerViewLinearLayoutManager extends LinearLayoutManager {
        /**
         * Instantiates a new Recycler view linear layout manager.
         *
         * @param context       the context
         * @param orientation   the orientation
         * @param reverseLayout the reverse layout
         */
        public RecyclerViewLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        // Logs and ignores exceptions thrown while laying out children.
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }
}
