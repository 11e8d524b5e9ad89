/*
 * Shows the header fields of the Ticket given to setTicket, then fetches its detail by caseId on a
 * new thread and fills in the replies through QHL_TicketDetailHelper. setTicket and
 * setFragCallBack must come before init. Without a ticket the header stays blank; without a
 * ticket, a callback or a caseId the fetch is skipped. An exception or a null detail shows the
 * activity's connection alert. A successful fetch updates the status, reloads every reply and
 * decides from the status and close date whether replying is allowed.
 */
package com.zendavel.helpdesk.base;

import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendavel.helpdesk.R;
import com.zendavel.helpdesk.base.basic.QBU_NoDividerGridListView;
import com.zendavel.helpdesk.base.basic.ReplyRecord;
import com.zendavel.helpdesk.base.basic.Ticket;
import com.zendavel.helpdesk.base.basic.TicketDetail;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;

/**
 * One support ticket: its number, status and subject, then its replies (QHL_TicketDetailHelper)
 * and, while the case is open, a "Response" row that opens the reply form. The detail is fetched
 * off the UI thread through FragCallBack; null means it could not be had.
 */
public class QHL_TicketDetailFrag extends QBU_BaseFragment {
    private QHL_HelpdeskBaseActivity mActivity;
    private FragCallBack mCallBack;
    private Ticket mTicket;
    private QHL_TicketDetailHelper mHelper;
    private TextView tvStatus;

    public void setFragCallBack(FragCallBack callBack) {
        mCallBack = callBack;
    }

    public void setTicket(Ticket ticket) {
        mTicket = ticket;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qhl_helpdesk_ticket_detail_frag;
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        mActivity = (QHL_HelpdeskBaseActivity) getActivity();
        setActionBarDisplayHomeAsCrossEnabled(false);
        tvStatus = viewGroup.findViewById(R.id.qhl_tv_detail_status);
        if (mTicket != null) {
            ((TextView) viewGroup.findViewById(R.id.qhl_tv_detail_case_no)).setText(mTicket.caseNo);
            ((TextView) viewGroup.findViewById(R.id.qhl_tv_detail_subject)).setText(mTicket.content);
            tvStatus.setText(mTicket.status);
        }
        QBU_NoDividerGridListView gridListView = viewGroup.findViewById(R.id.qhl_hglv_ticket_detail);
        // The response row is the only item that is no ReplyRecord.
        mHelper = new QHL_TicketDetailHelper(mActivity, gridListView, (position, item) -> {
            if (!(item instanceof ReplyRecord) && mCallBack != null)
                mCallBack.responseTicket(QHL_SubmitTicketFrag.PAGE_TYPE_RESPONSE, mTicket);
        }, null);
        // Replying stays off until a loaded detail shows the case open, so a failed fetch never
        // turns it on.
        mHelper.canReply = false;
        loadTicketDetail();
        return true;
    }

    private void loadTicketDetail() {
        if (mCallBack == null || mTicket == null || TextUtils.isEmpty(mTicket.caseId)) {
            return;
        }
        mActivity.nowLoading(true);
        new Thread(() -> {
            TicketDetail detail = null;
            try {
                detail = mCallBack.getTicketDetail(mTicket.caseId);
            } catch (Exception e) {
                // An exception is handled like a null detail; both lead to the connection alert
                // below.
                DebugLog.log(e);
            }
            final TicketDetail ticketDetail = detail;
            mActivity.runOnUiThread(() -> {
                // Cleared before the isAdded check, so the indicator does not outlast a page that
                // was left during the fetch.
                mActivity.nowLoading(false);
                if (!isAdded())
                    return;
                if (ticketDetail == null) {
                    mActivity.connectionFailedAlert(false);
                    return;
                }
                showTicketDetail(ticketDetail);
            });
        }).start();
    }

    private void showTicketDetail(TicketDetail detail) {
        // An empty status in the detail keeps the status that came from the ticket list.
        if (!TextUtils.isEmpty(detail.status))
            tvStatus.setText(detail.status);
        // Old replies are cleared first, so a second load does not duplicate them.
        mHelper.clearAllReplyRecord();
        if (detail.replyRecordList != null) {
            for (ReplyRecord record : detail.replyRecordList)
                mHelper.addReplyRecord(record);
        }
        // For example, status "Closed" gives false in any letter case, and status "Open" with
        // caseClosedDate set also gives false. Only a status other than closed together with an
        // empty close date allows a reply.
        mHelper.canReply = !"closed".equalsIgnoreCase(detail.status) && TextUtils.isEmpty(detail.caseClosedDate);
        // Runs after canReply and the reply records are set, so the rebuilt list reflects both.
        mHelper.setupList();
    }

    @Override
    public String getActionBarTitleString() {
        return getResources().getString(R.string.qhl_helpdesk_ticket_detail);
    }

    @Override
    public String getActionBarSubtitleString() {
        // The subtitle is the case number, or none when no ticket was set.
        return mTicket != null ? mTicket.caseNo : null;
    }

    public interface FragCallBack {
        /**
         * Called on a worker thread; returning null shows the connection alert.
         */
        TicketDetail getTicketDetail(String caseId);
        void responseTicket(int pageType, Ticket selected);
    }
}
