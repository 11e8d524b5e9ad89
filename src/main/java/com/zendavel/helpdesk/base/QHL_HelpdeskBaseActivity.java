/*
 * Base activity for a helpdesk flow that shows one fragment at a time in a main container. When
 * the main frame is set up, it loads two resource strings, locks the left drawer closed and opens
 * the ticket-list fragment. The goto methods swap in the submit, detail, environment and
 * log-reminder fragments, each wired to a callback that a subclass must supply. Fragment switches
 * and alerts are posted to the UI thread. Case data, the ticket list, environment info and the
 * init flags sit in public fields that the fragments and the subclass share. The class also runs a
 * lazily created waiting dialog, the alert and confirm dialogs, and builds a default ticket
 * subject.
 */
package com.zendavel.helpdesk.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.helpdesk.base.basic.EnvironmentInfo;
import com.zendavel.helpdesk.base.basic.Ticket;
import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_DrawerWithFixLeftRight;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.customerportallibrary.dataStruct.QCP_CaseData;
import com.lanmetro.customerportallibrary.util.QCP_QIDInfoStroageUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

public abstract class QHL_HelpdeskBaseActivity extends QBU_DrawerWithFixLeftRight {
    public static final int CREATE_TICKET_REPORT_PROBLEM = 10;
    public static final int CREATE_TICKET_PROVIDE_FEEDBACK = 11;
    /**
     * Static, so its value is shared by every instance of every subclass.
     */
    public static boolean isDebugMode;
    public String mFilterString = "";
    public Handler waitingHandler = null;
    public QCP_CaseData mCaseData = new QCP_CaseData();
    /**
     * Empty until initMainFrameControl loads the localized not-applicable text; isInvalidValue
     * compares against it.
     */
    public String stringNA = "";
    protected QHL_HelpdeskFrag mMainHelpdeskFrag = null;
    public List<Ticket> mTicketList = new ArrayList<>();
    public boolean isRegionInitialize = false;
    public boolean isLanguageInitialize = false;
    public boolean isModelInitialize = false;
    public EnvironmentInfo environmentInfo = new EnvironmentInfo();

    public void nowLoading(boolean isLoading){
        try {
            // The handler is created on the first call and reused after that. It can still be null
            // if the dialog manager returns none, which the next check covers.
            if (waitingHandler == null)
                waitingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(this, "", false, null);

            if (waitingHandler != null) {

                try {
                    // 1 shows the waiting dialog, 2 dismisses it
                    if (isLoading)
                        waitingHandler.sendEmptyMessage(1);
                    else
                        waitingHandler.sendEmptyMessage(2);

                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        }
        catch (Exception e){
            DebugLog.log(e);
        }
    }

    @Override
    protected int getIdMainContentLayout() {
        return 0;
    }

    @Override
    protected boolean processBackPressed() {
        // Finishes only when nothing is stacked and the ticket list is on screen; with entries on
        // the stack this method does nothing itself.
        if(getBackStackEntryCountFromMainContainer() == 0){  //main frame is displaying
            if(getVisibleFragmentFromMainContainer() instanceof QHL_HelpdeskFrag) {
                finish();
            }
        }
        // Always true, so the default back handling never runs from here.
        return true; //in order to block default
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        try{
            // If either lookup throws, the drawer lock and gotoHelpRequest below are skipped,
            // stringNA stays empty, and the method still returns true.
            mFilterString = getString(R.string.DEBUG_LOG_FILTER);
            stringNA = getResources().getString(com.lanmetro.customerportallibrary.R.string.not_applictable);

            lockLeftDrawerClosed(true);
            gotoHelpRequest();
        } catch(Resources.NotFoundException re){
            re.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getVisibleFragmentFromMainContainer() instanceof QHL_SubmitTicketFrag) {
            // Keeps only the low 16 bits, the request code the fragment itself used; for example
            // 0x10005 becomes 5. Results reach the fragment only while a submit-ticket fragment is
            // visible.
            int requestType = requestCode & 0xffff;
            getVisibleFragmentFromMainContainer().onActivityResult(requestType, resultCode, data);
        }

    }

    public void gotoHelpRequest(){
        this.runOnUiThread(() -> {
            mMainHelpdeskFrag = new QHL_HelpdeskFrag();
            mMainHelpdeskFrag.setFragCallBack(getTicketListCallback());
            // The field keeps the ticket-list fragment so later code can reach it; each call
            // replaces it with a new instance.
            replaceFragmentToMainContainer(mMainHelpdeskFrag, true);
        });
    }

    public void gotoSubmitTicket(int pageType, Ticket ticketInfo){
        this.runOnUiThread(() -> {
            QHL_SubmitTicketFrag submitTicketFrag = new QHL_SubmitTicketFrag();
            submitTicketFrag.setPageType(pageType);
            // With no ticket the fragment keeps whatever ticket it defaults to.
            if(ticketInfo != null) submitTicketFrag.setTicket(ticketInfo);
            submitTicketFrag.setCallBack(getSubmitTicketCallback());
            replaceFragmentToMainContainer(submitTicketFrag, true);
        });
    }

    public void gotoTicketDetail(Ticket ticketInfo){
        this.runOnUiThread(() -> {
            QHL_TicketDetailFrag ticketDetailFrag = new QHL_TicketDetailFrag();
            ticketDetailFrag.setFragCallBack(getTicketDetailCallback());
            ticketDetailFrag.setTicket(ticketInfo);
            replaceFragmentToMainContainer(ticketDetailFrag, true);
        });
    }

    public void gotoEnvironment(boolean isShowNext){
        this.runOnUiThread(() -> {
            QHL_EnvironmentFrag environmentFrag = new QHL_EnvironmentFrag();
            if (isShowNext) {
                Bundle bundle = new Bundle();
                // The showNext key is set to 1 only when requested, and is absent otherwise.
                bundle.putInt("showNext",1);
                environmentFrag.setArguments(bundle);
            }
            environmentFrag.setFragCallBack(getEnvironmentCallback());
            replaceFragmentToMainContainer(environmentFrag, true);
        });
    }

    public void gotoRemindenablelog(){
        this.runOnUiThread(() -> {
            QHL_RemindEnableLogFrag remindEnableLogFrag = new QHL_RemindEnableLogFrag();
            remindEnableLogFrag.setFragCallBack(getRemindEnableLogCallback());
            replaceFragmentToMainContainer(remindEnableLogFrag, true);
        });
    }

    protected abstract QHL_HelpdeskFrag.FragCallBack getTicketListCallback();

    protected abstract QHL_SubmitTicketFrag.FragCallBack getSubmitTicketCallback();

    protected abstract QHL_TicketDetailFrag.FragCallBack getTicketDetailCallback();

    protected abstract QHL_EnvironmentFrag.FragCallBack getEnvironmentCallback();

    protected abstract QHL_RemindEnableLogFrag.FragCallBack getRemindEnableLogCallback();

    public boolean isInvalidValue(String value) {
        // True for null, empty, or the not-applicable text in any letter case. Before that text is
        // loaded, this reduces to the empty check.
        return (TextUtils.isEmpty(value) || value.equalsIgnoreCase(stringNA));
    }

    public boolean showEnvironmentFirst(){
        try {
            String region = environmentInfo.region;
            String model = environmentInfo.model;
            // Any missing region or model, or the first-time log flag, sends the user to the
            // environment screen first. If something throws, the method returns false.
            return isInvalidValue(region) || isInvalidValue(model) || QCP_QIDInfoStroageUtil.isFirstTimeEnableLogNewFlow(this);
        }
        catch (Exception e){
            DebugLog.log(e);
        }
        return false;
    }

    public void connectionFailedAlert(boolean isFinishIt) {
        this.runOnUiThread(() -> {
            // The waiting dialog is hidden first so it does not cover the alert.
            nowLoading(false);
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.qid_signin_failed_no_network))
                    .setMessage(getResources().getString(R.string.qid_signin_failed_no_network_message))
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isFinishIt) finish();
                            dialog.dismiss();
                        }
                    }).create();
            // The dialog does not close on an outside touch, so the confirm button is the way to
            // leave it. When isFinishIt is true, that button finishes the activity.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        });

    }

    public void showConfirmDialog(final String message, DialogInterface.OnClickListener posClickListener, final boolean isPopBackStack){
        // The caller's listener replaces this default. The default pops the main frame fragment's
        // back stack when isPopBackStack is true, then closes the dialog.
        if (posClickListener == null) posClickListener = (dialog, which) -> {
            if(isPopBackStack) {
                popFragmentBackStackFromParentFragment(mMainFrameFragment);
            }
            dialog.dismiss();
        };
        nowLoading(false);
        QBU_DialogManagerV2.showAlertDialog3(this, "", message, 0, false, posClickListener, null, null, true, false);
    }

    public String getDefaultSubject() {
        try{
            int nPackageLabelRes = getApplicationContext().getApplicationInfo().labelRes;
            // Builds the app label, then " Android - [", the current date-time and "]". If the
            // label resource is missing or the lookup throws, the catch returns an empty string.
            return getString(nPackageLabelRes) + " Android - [" + QCL_HelperUtil.getDateTimeNow() + "]";
        } catch (Exception e) {
            DebugLog.log(e);
            return "";
        }
    }
}
