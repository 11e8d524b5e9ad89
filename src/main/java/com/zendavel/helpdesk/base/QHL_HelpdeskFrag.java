/*
 * Lists the tickets that the host returns through FragCallBack and routes taps on a ticket, on the
 * feedback button and on the problem button to the matching callback. init loads the list once
 * with the activity's loading indicator; a pull-down loads it again with force set. The fetch and
 * any region or language detection run on a new thread. The result is applied on the UI thread
 * only while the fragment is still added. The host must be a QHL_HelpdeskBaseActivity and must set
 * the callback before init, or nothing is loaded.
 */
package com.zendavel.helpdesk.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.helpdesk.R;
import com.zendavel.helpdesk.base.basic.Ticket;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The helpdesk's first page: the user's support tickets (pull down to fetch them again) and the
 * two ways to file a new one, "Provide feedback" and "Report a problem". The list is fetched off
 * the UI thread through FragCallBack, which also detects region and language while they are unset.
 */
public class QHL_HelpdeskFrag extends QBU_BaseFragment {
    private QHL_HelpdeskBaseActivity mActivity;
    private FragCallBack mCallBack;
    private SwipeRefreshLayout srlTicketList;
    private TextView tvEmpty;
    private TicketAdapter mAdapter;

    public void setFragCallBack(FragCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qhl_helpdesk_ticket_list_frag;
    }

    @Override
    protected boolean init(ViewGroup viewGroup) {
        mActivity = (QHL_HelpdeskBaseActivity) getActivity();
        setActionBarDisplayHomeAsCrossEnabled(false);
        srlTicketList = viewGroup.findViewById(R.id.qhl_srl_ticket_list);
        tvEmpty = viewGroup.findViewById(R.id.qhl_tv_ticket_list_empty);
        ListView lvTicketList = viewGroup.findViewById(R.id.qhl_lv_ticket_list);
        mAdapter = new TicketAdapter(mActivity);
        lvTicketList.setAdapter(mAdapter);
        // The adapter holds exactly the shown tickets, so the row position indexes them directly.
        lvTicketList.setOnItemClickListener((parent, view, position, id) -> {
            if (mCallBack != null)
                mCallBack.onGotoTicketDetail(mAdapter.getItem(position));
        });
        srlTicketList.setOnRefreshListener(() -> loadTicketList(true));
        viewGroup.findViewById(R.id.qhl_btn_provide_feedback).setOnClickListener(v -> {
            if (mCallBack != null)
                mCallBack.onGotoProvideFeedback();
        });
        viewGroup.findViewById(R.id.qhl_btn_report_problem).setOnClickListener(v -> {
            if (mCallBack != null)
                mCallBack.onGotoReportProblem();
        });
        loadTicketList(false);
        return true;
    }

    /** Fetches the tickets (and unset region/language) on a worker thread, then shows them. */
    private void loadTicketList(boolean force) {
        // Without a callback or an activity, nothing is fetched and no indicator appears.
        if (mCallBack == null || mActivity == null) {
            return;
        }
        // A pull-down already shows the swipe spinner, so only the first load uses the activity's
        // loading indicator.
        if (!force)
            mActivity.nowLoading(true);
        new Thread(() -> {
            // This fresh list is the only data handed to the UI thread; a null result leaves it
            // empty.
            List<Ticket> tickets = new ArrayList<>();
            try {
                List<Ticket> result = mCallBack.getTicketList(force);
                if (result != null)
                    tickets.addAll(result);
                // Detection runs after the fetch on the same worker thread. It runs only when
                // environmentInfo exists, and only for values the activity judges invalid.
                if (mActivity.environmentInfo != null) {
                    if (mActivity.isInvalidValue(mActivity.environmentInfo.region))
                        mCallBack.autoDetectRegion();
                    if (mActivity.isInvalidValue(mActivity.environmentInfo.language))
                        mCallBack.autoDetectLanguage();
                }
            } catch (Exception e) {
                // The tickets gathered so far are still shown. If getTicketList throws, the list
                // is empty; if a detection step throws, the fetched tickets remain.
                DebugLog.log(e);
            }
            mActivity.runOnUiThread(() -> {
                // The indicator is cleared before the isAdded check, so it does not stay on when
                // the page was left during the fetch.
                mActivity.nowLoading(false);
                if (!isAdded() || mAdapter == null)
                    return;
                // This ends the spinner for both kinds of load. clear followed by addAll replaces
                // the old rows rather than appending to them.
                srlTicketList.setRefreshing(false);
                mAdapter.clear();
                mAdapter.addAll(tickets);
                // The empty text shows whenever the load produced no tickets, which includes a
                // failed load.
                tvEmpty.setVisibility(tickets.isEmpty() ? View.VISIBLE : View.GONE);
            });
        }).start();
    }

    @Override
    public String getActionBarTitleString() {
        return getResources().getString(R.string.qhl_helpdesk_title);
    }

    private static class TicketAdapter extends ArrayAdapter<Ticket> {
        TicketAdapter(Context context) {
            super(context, R.layout.qhl_helpdesk_ticket_list_item);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses the recycled row when one is given. The ticket's title goes into the number
            // field and its content into the subject field.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.qhl_helpdesk_ticket_list_item, parent, false);
            Ticket ticket = getItem(position);
            ((TextView) view.findViewById(R.id.qhl_tv_ticket_no)).setText(ticket.title);
            ((TextView) view.findViewById(R.id.qhl_tv_ticket_status)).setText(ticket.status);
            ((TextView) view.findViewById(R.id.qhl_tv_ticket_subject)).setText(ticket.content);
            ((TextView) view.findViewById(R.id.qhl_tv_ticket_date)).setText(ticket.dateTime);
            return view;
        }
    }

    public interface FragCallBack {
        /**
         * Called on a worker thread, so it may block; forceToGetList is true only for a pull-down
         * refresh.
         */
        List<Ticket> getTicketList(boolean forceToGetList);
        /**
         * Both detection methods also run on that worker thread, after getTicketList.
         */
        void autoDetectRegion();
        void autoDetectLanguage();
        void onGotoTicketDetail(Ticket selected);
        void onGotoProvideFeedback();
        void onGotoReportProblem();
    }
}
