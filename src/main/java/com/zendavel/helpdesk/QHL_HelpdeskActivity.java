/*
 * Builds and sends helpdesk cases for the screen. It first fills a case record from stored account
 * data, launch extras and device build fields, then answers the callbacks of the ticket list,
 * submit, detail, environment and enable-log fragments. The case record and the environment info
 * (region, language, model) are shared state: initMainFrameControl fills both once, the
 * environment chooser and fragment update them, and createTicket copies them into the case before
 * sending it through linkController. After a case or reply is created, its attachments are
 * uploaded against the returned ids and the ticket list is marked stale so the next request
 * fetches it again. The region and language of a ticket that was sent are saved and read back the
 * next time the case data is built.
 */
package com.zendavel.helpdesk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendavel.deviceicon.imp.Setting;
import com.zendavel.helpdesk.base.QHL_EnvironmentFrag;
import com.zendavel.helpdesk.base.QHL_HelpdeskBaseActivity;
import com.zendavel.helpdesk.base.QHL_HelpdeskFrag;
import com.zendavel.helpdesk.base.QHL_RemindEnableLogFrag;
import com.zendavel.helpdesk.base.QHL_SubmitTicketFrag;
import com.zendavel.helpdesk.base.QHL_TicketDetailFrag;
import com.zendavel.helpdesk.base.basic.Attachment;
import com.zendavel.helpdesk.base.basic.EnvironmentInfo;
import com.zendavel.helpdesk.base.basic.ReplyRecord;
import com.zendavel.helpdesk.base.basic.SubmitAttachmentItem;
import com.zendavel.helpdesk.base.basic.Ticket;
import com.zendavel.helpdesk.base.basic.TicketDetail;
import com.zendavel.helpdesk.util.QHL_HelperdeskUtil;
import com.lanmetro.common.library.util.QCL_FileChooser;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.customerportallibrary.dataStruct.QCP_CaseData;
import com.lanmetro.customerportallibrary.dataStruct.QCP_DataObject;
import com.lanmetro.customerportallibrary.dataStruct.QCP_ProductInfoObject;
import com.lanmetro.customerportallibrary.dataStruct.QCP_Response;
import com.lanmetro.customerportallibrary.parser.hr_create_reply_record_msg_response;
import com.lanmetro.customerportallibrary.parser.hr_get_case_detial_information_response;
import com.lanmetro.customerportallibrary.parser.hr_get_case_information_response;
import com.lanmetro.customerportallibrary.support.QCP_LinkController;
import com.zendavel.tutkcontroller.VlinkController1_1;
import com.lanmetro.customerportallibrary.util.QCP_QIDInfoStroageUtil;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.LogReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QHL_HelpdeskActivity extends QHL_HelpdeskBaseActivity{
    /**
     * Passed as the count after a start offset of 0 in both the case list request and the case
     * detail request.
     */
    private final int ITEM_LIMIT = 100;
    /**
     * The four slots are filled by getTitleString in this order: app label, app version, "Android"
     * joined to the OS release, and the user's subject, giving <label> - <version> -
     * Android<release> - <subject>.
     */
    private static final String TITLE_FORMAT = "%s - %s - %s - %s";
    public String mCountryKey ="N/A";//current country name
    public String mLanguageKey ="N/A";//current language key
    public String mProductModelKey="N/A";//current product key

    /**
     * Chooser source lists, each loaded lazily by its getSupportInfo method and then reused. The
     * language list is reloaded when it is empty; the other two are reloaded only when null.
     */
    public ArrayList<QCP_DataObject> languageList  =null;
    public ArrayList<QCP_DataObject> countryList   =null;
    public ArrayList<QCP_ProductInfoObject> productInfoList =null;
    /**
     * Index of the current pick in each chooser. It is passed as the checked item when a chooser
     * dialog opens, so the dialog reopens on the last choice, and it is updated on each selection.
     */
    public int dialogIdxCountry =0;
    public int dialogIdxLanguage =0;
    public int dialogIdxProductModel =0;
    /**
     * Starts true so that the first ticket list request fetches from the server. It is cleared
     * after a fetch and set again after every case or reply creation that reaches the upload step,
     * so the cached tickets are reused until a new one may exist.
     */
    private boolean mGetNewTicketList = true;
    /**
     * Shared client for every server call here. Several methods recreate it when it is null before
     * using it.
     */
    public QCP_LinkController linkController = new QCP_LinkController();


    @Override
    protected void onDrawerOpened(int drawerViewId, boolean enableNFC) {
    }

    @Override
    protected boolean defaultOnRightDrawerLocked() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fills mCaseData in layers: stored account values and a default subject, then the package
     * version and build fields, then launch extras. The key_app_version extra overrides the
     * package version when present. Country and language keys come from storage, where
     * createTicket saves them after a case is created.
     */
    private void initCaseData()
    {
        DebugLog.log("initCaseData");
        mCaseData.setQid(QCP_QIDInfoStroageUtil.getQCPUserId(this));
        mCaseData.setDisplayName(QCP_QIDInfoStroageUtil.getQCPDisplayName(this));
        mCaseData.setLastName(QCP_QIDInfoStroageUtil.getQCPLastName(this));
        mCaseData.setIssueSubject(getDefaultSubject());
        // A failed package lookup is only logged, leaving the version to be supplied by the extras
        // below if present.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mCaseData.setAppNameVersion(pinfo.versionName);
        }catch (PackageManager.NameNotFoundException e){
            DebugLog.log(e);
        }
        // Device info is the manufacturer and model joined by a space; the OS version is the
        // release string.
        mCaseData.setDeviceInfo(Build.MANUFACTURER + " " + Build.MODEL);
        mCaseData.setDeviceOsVersion(Build.VERSION.RELEASE);

        // Each extra is copied only when present, so a missing extra leaves the value set earlier,
        // or the case data's own default, untouched.
        Intent intent =  getIntent();
        if(intent != null)
        {
            if(intent.hasExtra("key_firmware_version"))
                mCaseData.setFirmwareVersion(intent.getStringExtra("key_firmware_version"));
            if(intent.hasExtra("key_nas_model"))
                mCaseData.setNasModel(intent.getStringExtra("key_nas_model"));
            if (intent.hasExtra("key_nas_display"))
                mCaseData.setNasDisplay(intent.getStringExtra("key_nas_display"));
            // The package entry is recorded only when a non-empty name and a non-null version are
            // both given, joined by a space as "<name> <version>".
            String qpkgName = intent.getStringExtra("key_station_name");
            String qpkgVersion = intent.getStringExtra("key_station_version");
            if(qpkgName != null && !qpkgName.isEmpty() && qpkgVersion != null)
                mCaseData.setQpkgVersion(qpkgName + " " + qpkgVersion);
            if(intent.hasExtra("key_contact_id"))
                mCaseData.setContactId(intent.getStringExtra("key_contact_id"));
            if(intent.hasExtra("key_app_version"))
                mCaseData.setAppNameVersion(intent.getStringExtra("key_app_version"));
        }

        // The address last used to send a ticket takes priority over the account email. The email
        // stays unset if both are empty.
        String sentEmail = QCP_QIDInfoStroageUtil.getQCPSentEmail(getApplicationContext());
        if(TextUtils.isEmpty(sentEmail))
            sentEmail = QCP_QIDInfoStroageUtil.getQCPQidEmail(getApplicationContext());
        if(!TextUtils.isEmpty(sentEmail))
            mCaseData.setEmail(sentEmail);

        mCountryKey = QCP_QIDInfoStroageUtil.getCountryKey(this);
        mLanguageKey = QCP_QIDInfoStroageUtil.getLanguageKey(this);
    }

    /**
     * Copies the case data and the saved keys into environmentInfo, so it must run after
     * initCaseData. An existing object is updated in place rather than replaced.
     */
    private void initEnvironmentInfo()
    {
        if(environmentInfo == null)
            environmentInfo = new EnvironmentInfo();
        environmentInfo.region = mCountryKey;
        environmentInfo.language = mLanguageKey;
        // The model prefers the NAS display name from the launch extras and falls back to
        // mProductModelKey, which holds "N/A" unless it has been changed.
        environmentInfo.model = !TextUtils.isEmpty(mCaseData.getNasDisplay())? mCaseData.getNasDisplay() : mProductModelKey;
        environmentInfo.appVersion = mCaseData.getAppNameVersion();
        environmentInfo.deviceInfo = mCaseData.getDeviceInfo();
        environmentInfo.osVersion = mCaseData.getDeviceOsVersion();
        environmentInfo.firmwareVersion = mCaseData.getFirmwareVersion();
        environmentInfo.nasModel = mCaseData.getNasModel();
        environmentInfo.email = mCaseData.getEmail();
    }

    /**
     * Reads the app's label resource and compares it, ignoring case, with a fixed app name. Any
     * failure while reading the label yields false. The answer decides which getCaseInformation
     * overload the ticket list uses.
     */
    private boolean isQmanagerApp()
    {
        try {
            String appName = getString(getApplicationInfo().labelRes);
            if (!TextUtils.isEmpty(appName)) {
                if(appName.equalsIgnoreCase("Qmanager"))
                    return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }
    
    /**
     * Supplies the ticket list fragment's callback: it serves the cached ticket list, fills region
     * and language by auto-detection, and routes the user to ticket detail, the submit page or the
     * enable-log reminder.
     */
    @Override
    protected QHL_HelpdeskFrag.FragCallBack getTicketListCallback() {
        return new QHL_HelpdeskFrag.FragCallBack() {
            @Override
            public List<Ticket>getTicketList(boolean forceToGetList)
            {

                // The list object is reused and refilled in place. It is cleared before a fetch,
                // so when there is no QID, or the response is null or empty, the result is an
                // empty list rather than stale tickets.
                if(mTicketList == null)
                    mTicketList = new ArrayList<Ticket>();
                if(mGetNewTicketList || forceToGetList) {
                    mGetNewTicketList = false;
                    mTicketList.clear();
                    if(linkController == null)
                        linkController = new QCP_LinkController();
                    if(!TextUtils.isEmpty(mCaseData.getQid())) {
                        hr_get_case_information_response response = null;
                        // Both requests ask for the newest cases first by creation date from
                        // offset 0. The second path passes an extra trailing true argument.
                        if(isQmanagerApp())
                            response = linkController.getCaseInformation(getApplicationContext(), mCaseData.getQid(), 0, ITEM_LIMIT, "createdDate", "desc", "");
                        else
                            response = linkController.getCaseInformation(getApplicationContext(), mCaseData.getQid(), 0, ITEM_LIMIT, "createdDate", "desc", "", true);
                        DebugLog.log("response = " + response);
                        if (response != null && response.responses != null && response.responses.size() > 0) {
                            // Each server row becomes a Ticket whose title and caseNo are both the
                            // case number and whose content is the case subject.
                            for (hr_get_case_information_response.Response r : response.responses) {
                                Ticket t = new Ticket();
                                t.title = r.caseNo;
                                t.content = r.caseSubject;
                                t.status = r.caseStatus;
                                t.dateTime = r.createdDate;
                                t.caseId = r.caseId;
                                t.caseNo = r.caseNo;
                                mTicketList.add(t);
                            }
                        }
                    }
                }
                return mTicketList;
            }

            @Override
            public void autoDetectRegion() {
                // Asks the vlink controller to refresh location and takes its country name.
                // "Czechia" is replaced by "Czech Republic" before the name is written straight
                // into environmentInfo.region.
                VlinkController1_1 vlinkController = new VlinkController1_1(QHL_HelpdeskActivity.this);
                vlinkController.updateLocationInfos();
                mCountryKey = vlinkController.getDeviceCountryName();
                if (mCountryKey.equals("Czechia")) {
                    mCountryKey = "Czech Republic";
                }
                environmentInfo.region = mCountryKey;
            }//auto detecting region

            @Override
            public void autoDetectLanguage() {
                try {
                    // The detected code is used only if it equals one of the API keys in the
                    // language list. If it matches none, or isInvalidValue reports it invalid, the
                    // first list entry's key is used instead. The else branch does not load the
                    // list first and relies on one already loaded. A null or empty list throws,
                    // and the catch leaves mLanguageKey and environmentInfo.language unchanged.
                    String detecredLanguageCode = QCL_HelperUtil.getLanguageString(true);
                    if (!isInvalidValue(detecredLanguageCode)) {
                        getSupportInfoLanguage();
                        //compare language code
                        boolean languageIsInListfFlag = false;
                        for (QCP_DataObject lg : languageList) {
                            if (lg.getAPI_KEY().equals(detecredLanguageCode)) {
                                mLanguageKey = detecredLanguageCode;
                                languageIsInListfFlag = true;
                                break;
                            }
                        }
                        if (!languageIsInListfFlag) {
                            mLanguageKey = languageList.get(0).getAPI_KEY();
                        }
                    }else {
                        mLanguageKey = languageList.get(0).getAPI_KEY();
                    }
                    // This line is reached only when a key was chosen without an exception, so
                    // environmentInfo always receives a value taken from the list.
                    environmentInfo.language = mLanguageKey;
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }//auto detecting language

            @Override
            public void onGotoTicketDetail(Ticket selected) {
                gotoTicketDetail(selected);
            }

            @Override
            public void onGotoProvideFeedback() {
                // Goes straight to the submit page unless showEnvironmentFirst asks for the
                // environment page first, which is then opened with true.
                if(showEnvironmentFirst())
                    gotoEnvironment(true);
                else
                    gotoSubmitTicket(QHL_SubmitTicketFrag.PAGE_TYPE_SUBMIT_TICKET,null);
            }

            @Override
            public void onGotoReportProblem() {
                // Reporting a problem needs the log reporter enabled for mFilterString. If it is,
                // the flow is the same as feedback; otherwise the user is sent to the enable-log
                // reminder, whose callback later makes the same environment-or-submit choice.
                boolean isDiagnosticEnabled = LogReporter.isLogReorterEnabled(QHL_HelpdeskActivity.this, mFilterString);
                if (isDiagnosticEnabled) {
                    if(showEnvironmentFirst())
                        gotoEnvironment(true);
                    else
                        gotoSubmitTicket(QHL_SubmitTicketFrag.PAGE_TYPE_SUBMIT_TICKET, null);
                }
                else
                    gotoRemindenablelog();
            }
        };
    }

    /**
     * Supplies the submit fragment's callback: it creates new cases and replies, opens the file
     * chooser, and navigates to the environment page or back to the main page.
     */
    @Override
    protected QHL_SubmitTicketFrag.FragCallBack getSubmitTicketCallback()
    {
        return new QHL_SubmitTicketFrag.FragCallBack() {
            @Override
            public void createTicket(String contactEmail, String myEmail, String subject, String content, List<SubmitAttachmentItem> mAttachmentItemList)
            {
                // The checks run in this order, and each one stops with a dialog before the
                // loading indicator is shown: email present and well formed, subject, content,
                // then region, language and model all non-empty.
                if(TextUtils.isEmpty(myEmail) || !isValidEmailAddress(myEmail)) {
                    showConfirmDialog(getResources().getString(R.string.email_address_format_is_not_correct), null, false);
                    return;
                }
                if(TextUtils.isEmpty(subject)){
                    showConfirmDialog(getResources().getString(R.string.qbu_helpdesk_no_subject), null, false);
                    return;
                }

                if (TextUtils.isEmpty(content)) {
                    showConfirmDialog(getResources().getString(R.string.need_more_info_detail_for_problem), null, false);
                    return;
                }

                if (!checkEnvironment()) {
                    showConfirmDialog(getResources().getString(com.lanmetro.base.ui.R.string.send_customer_sheet_fail), null, false);
                    return;
                }

                // From here on, every exit path hides the loading indicator again before showing
                // its dialog.
                nowLoading(true);
                if(linkController == null)
                    linkController = new QCP_LinkController();
                if(mCaseData == null)
                    mCaseData = new QCP_CaseData();

                if(mCaseData != null) {
                    mCaseData.setEmail(myEmail);
                    // The subject is wrapped by getTitleString. Region and model are copied now
                    // because getSystemInfoDataEng, called below, reads the product model from
                    // mCaseData while building the description.
                    mCaseData.setIssueSubject(getTitleString(subject));
                    mCaseData.setCountry(environmentInfo.region);
                    mCaseData.setProductModel(environmentInfo.model);
                    DebugLog.log("mCaseData Country = " + mCaseData.getCountry());
                    DebugLog.log("mCaseData Country = " + mCaseData.getProductModel());
                }
                // The description is the user's text, a blank line, and then the English system
                // info block.
                String fullContent = content + "\n\n" + getSystemInfoDataEng(mCaseData);
                mCaseData.setDesception(fullContent);
                DebugLog.log("mCaseData content = " + fullContent);

                // A null response means the case was not created. The final else branch then hides
                // the loading indicator and reports a send failure.
                QCP_Response caseResponse = linkController.createCase(getApplicationContext(), mCaseData);
                if(caseResponse != null){
                    // Both ids are needed by the attachment upload below, which posts each file
                    // against this case and reply record.
                    mCaseData.setCaseId(caseResponse.getCaseId());
                    mCaseData.setReplyRecordId(caseResponse.getReplyRecordId());
                    String contactId = caseResponse.getContactId();
                    // Email, region and language are saved as soon as any response arrives, before
                    // its ids are checked. initCaseData therefore reuses them next time, even if
                    // the send fails at the id check.
                    QCP_QIDInfoStroageUtil.setQCPSentEmail(getApplicationContext(), myEmail);
                    QCP_QIDInfoStroageUtil.setCountryKey(getApplicationContext(), environmentInfo.region);
                    QCP_QIDInfoStroageUtil.setLanguageKey(getApplicationContext(), environmentInfo.language);
                    QCP_QIDInfoStroageUtil.setAlreadyEnableLogNewFlow(getApplicationContext());

                    // A response missing either id ends the send here as a failure, before any
                    // contact id is registered or attachment uploaded.
                    if(TextUtils.isEmpty(mCaseData.getCaseId()) || TextUtils.isEmpty(mCaseData.getReplyRecordId())){
                        DebugLog.log("No caseId or replyRecordId");
                        nowLoading(false);
                        showConfirmDialog(getString(com.lanmetro.customerportallibrary.R.string.send_customer_sheet_fail), null, false);
                        return;
                    }
                    
                    if(!TextUtils.isEmpty(contactId)){//register the returned contact id with the account
                        String qid = QCP_QIDInfoStroageUtil.getQCPUserId(getApplicationContext());
                        String accessToken = QCP_QIDInfoStroageUtil.getQCPAccessToken(getApplicationContext());
                        VlinkController1_1 vlinkController = new VlinkController1_1(getApplicationContext());
                        // The returned contact id is stored on the case only when putContactId
                        // reports success. A failure is logged and does not stop the submission.
                        boolean putContactIdResult = vlinkController.putContactId(qid, accessToken, contactId);
                        if(!putContactIdResult)
                            DebugLog.log("putContactId failed");
                        else
                            mCaseData.setContactId(contactId);
                    }

                    // Uploads run while the loading indicator is still shown. It is hidden only
                    // after every item has been tried.
                    boolean result = processAttachment(mCaseData.getCaseId(), mCaseData.getReplyRecordId(), mAttachmentItemList);
                    nowLoading(false);

                    if(result)
                    {
                        // The ticket list is marked stale in both outcomes, since the case itself
                        // now exists on the server.
                        mGetNewTicketList = true;
                        // With the log reporter on, the thank-you dialog also offers to turn
                        // diagnostics off. The dialog is built inside runOnUiThread, both buttons
                        // return to the main page, and touching outside does not close it.
                        if (LogReporter.isLogReorterEnabled(QHL_HelpdeskActivity.this, mFilterString)) {
                            runOnUiThread(() -> {
                                try {
                                    String alertMsg = getString(R.string.qbu_helpdesk_thank_you_for_your_feedback)+"\n\n"+getString(R.string.qbu_helpdesk_usage_diagnostics_is_no_longer_needed);
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(QHL_HelpdeskActivity.this);
                                    dialog.setMessage(alertMsg);
                                    dialog.setPositiveButton(getString(R.string.qbu_helpdesk_disable_usage_diagnostics), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Turning diagnostics off removes the internal debug
                                            // mode preference, closes the log report UI, turns off
                                            // the NAS icon debug mode and DebugLog, and deletes
                                            // the logger files before going back.
                                            getSharedPreferences("qbu_preferences", Context.MODE_PRIVATE).edit().remove("diagnostic_log_enable_internal_debug_mode").commit();
                                            LogReporter.closeLogReportUI(QHL_HelpdeskActivity.this);
                                            Setting.changeNASIconDebugMode(QHL_HelpdeskActivity.this, false);
                                            DebugLog.setEnable(false);
                                            LogReporter.cleanLoggerFile(QHL_HelpdeskActivity.this);

                                            popFragmentBackStackFromParentFragment(mMainFrameFragment);

                                        }
                                    });

                                    dialog.setNegativeButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            popFragmentBackStackFromParentFragment(mMainFrameFragment);
                                        }
                                    });
                                    AlertDialog alert = dialog.create();
                                    alert.setCanceledOnTouchOutside(false);
                                    alert.show();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            });

                        }else{
                            showConfirmDialog(getResources().getString(R.string.qbu_helpdesk_thank_you_for_your_feedback), null, true);
                        }
                    }
                    else {
                        mGetNewTicketList = true;
                        // The case exists but processAttachment returned false, so the message
                        // reports an attachment failure rather than a send failure.
                        showConfirmDialog(getString(com.lanmetro.customerportallibrary.R.string .send_customer_sheet_attachment_fail), null, true);
                    }
                }
                else
                {
                    DebugLog.log("createCase failed");
                    nowLoading(false);
                    showConfirmDialog(getString(com.lanmetro.customerportallibrary.R.string .send_customer_sheet_fail), null, false);
                }
            }

            @Override
            public void createReplyRecord(String caseId, String contactContent, List<SubmitAttachmentItem> fileList) {
                if (TextUtils.isEmpty(contactContent)) {
                    showConfirmDialog(getResources().getString(R.string.need_more_info_detail_for_problem), null, false);
                    return;
                }

                nowLoading(true);
                if(linkController == null)
                    linkController = new QCP_LinkController();

                // An empty case id hides the loading indicator shown above and reports the
                // failure before returning.
                if (TextUtils.isEmpty(caseId)) {
                    nowLoading(false);
                    showConfirmDialog(getString(com.lanmetro.customerportallibrary.R.string .send_customer_sheet_fail), null, false);
                    return;
                }

                hr_create_reply_record_msg_response response = linkController.createReplyRecordMsg(QHL_HelpdeskActivity.this, caseId, contactContent);
                // The response fields are logged only when the response exists, so a null response
                // does not throw before the check below.
                if (response != null) {
                    DebugLog.log("response.result = " + response.result);
                    DebugLog.log("response.replyRecordId = " + response.replyRecordId);
                    DebugLog.log("response.message = " + response.message);
                }
                if(response != null && !TextUtils.isEmpty(response.result) &&response.result.equalsIgnoreCase("Success")) {
                    if (!TextUtils.isEmpty(response.replyRecordId)) {
                        // Both upload outcomes mark the ticket list stale and leave the page once
                        // the dialog is confirmed. Only the success path also deletes the logger
                        // files first.
                        boolean result = processAttachment(caseId, response.replyRecordId, fileList);
                        if (result) {
                            mGetNewTicketList = true;

                            nowLoading(false);
                            showConfirmDialog(getResources().getString(com.lanmetro.customerportallibrary.R.string.send_customer_problem_success),
                                    (dialog, which) -> {
                                        LogReporter.cleanLoggerFile(QHL_HelpdeskActivity.this);
                                        // Return to the previous page
                                        onBackPressed();
                                        dialog.dismiss();
                                    }, false);
                        } else {
                            mGetNewTicketList = true;

                            nowLoading(false);
                            showConfirmDialog(getString(com.lanmetro.customerportallibrary.R.string.send_customer_sheet_attachment_fail),
                                    (dialog, which) -> {
                                        // Return to the previous page
                                        onBackPressed();
                                        dialog.dismiss();
                                    }, false);
                        }

                        // Returning here keeps the generic failure dialog below from also being
                        // shown.
                        return;
                    } else
                        DebugLog.log("createReplyRecordMsg failed");
                }
            
                nowLoading(false);
                showConfirmDialog(getString(com.lanmetro.customerportallibrary.R.string .send_customer_sheet_fail), null, false);

            }

            @Override
            public void openChooser() {
                // Opens the shared file chooser with this activity as its host and null as the
                // second argument.
                QCL_FileChooser.getInstance().openChooser(QHL_HelpdeskActivity.this, null);
            }

            @Override
            public void onGotoEnvironment() {
                // From the submit page the environment page opens with false, unlike the true used
                // when it comes before the submit page.
                gotoEnvironment(false);
            }

            @Override
            public void onBackToMainPage(){
                popFragmentBackStackFromParentFragment(mMainFrameFragment);
            }
        };
    }

    /**
     * Supplies the ticket detail fragment's callback: it loads one case with its replies and opens
     * the submit page in the requested mode to answer it.
     */
    @Override
    protected QHL_TicketDetailFrag.FragCallBack getTicketDetailCallback() {
        return new QHL_TicketDetailFrag.FragCallBack() {

            @Override
            public TicketDetail getTicketDetail(String caseID)
            {
                // Only the first entry of the response is used. When there is no usable first
                // entry, the method returns null instead of an empty detail.
                TicketDetail td = new TicketDetail();
                hr_get_case_detial_information_response response = linkController.getCaseDetailInformation(QHL_HelpdeskActivity.this, caseID, 0,ITEM_LIMIT);
                if(response != null && response.responses != null && !response.responses.isEmpty() && response.responses.get(0) != null) {
                    td.typeOfCustomer = response.responses.get(0).typeOfCustomer;
                    td.timeZone = response.responses.get(0).timeZone;
                    td.status = response.responses.get(0).status;
                    td.caseId = response.responses.get(0).caseId;
                    td.caseNo = response.responses.get(0).caseNo;
                    td.country = response.responses.get(0).country;
                    td.productModel = response.responses.get(0).productModel;
                    td.ownerEmail = response.responses.get(0).ownerEmail;
                    td.firmwareVersion = response.responses.get(0).firmwareVersion;
                    td.caseCreatedDate = response.responses.get(0).caseCreatedDate;
                    td.caseClosedDate = response.responses.get(0).caseClosedDate;
                    td.replyRecordList = new ArrayList<ReplyRecord>();

                    // Reply records are copied from last to first, so a server list r0, r1, r2
                    // becomes r2, r1, r0.
                    for (int i = response.responses.get(0).replyRecordList.size() - 1; i >= 0; i--) {
                        ReplyRecord rr = new ReplyRecord();
                        hr_get_case_detial_information_response.ReplyRecord rp = response.responses.get(0).replyRecordList.get(i);
                        rr.replyRole = rp.replyRole;
                        rr.replyRecordId = rp.replyRecordId;
                        rr.recordOwner = rp.recordOwner;
                        rr.QID = rp.QID;
                        rr.createdDate = rp.createdDate;
                        rr.content = rp.content;
                        rr.attachmentList = new ArrayList<Attachment>();
                        // Each record's attachments keep their server order; only name, link and
                        // id are copied.
                        for (hr_get_case_detial_information_response.Attachment anchr : rp.attachmentList) {
                            Attachment at = new Attachment();
                            at.attachmentName = anchr.attachmentName;
                            at.attachmentLink = anchr.attachmentLink;
                            at.attachmentId = anchr.attachmentId;
                            rr.attachmentList.add(at);
                        }
                        td.replyRecordList.add(rr);
                    }
                }else
                    td=null;

                return td;
            }

            @Override
            public void responseTicket(int pageType, Ticket selected)
            {
                // The page type chosen by the detail fragment is passed on unchanged together with
                // the selected ticket.
                gotoSubmitTicket(pageType, selected);
            }
        };
    }

    /**
     * Supplies the environment fragment's callback: it receives edited environment info, fills the
     * three choosers and continues to the submit page.
     */
    @Override
    protected QHL_EnvironmentFrag.FragCallBack getEnvironmentCallback() {
        return new QHL_EnvironmentFrag.FragCallBack() {
            @Override
            public void sendEnvironmentInfo(EnvironmentInfo data) {
                // The fragment's object replaces the reference outright, so later reads in
                // createTicket and the initial methods see this instance.
                environmentInfo = data;
                DebugLog.log("environmentInfo = "+environmentInfo);
            }

            @Override
            public void initialEnvironment(LinearLayout linearLayoutRegionChooser, LinearLayout linearLayoutLanguageChooser, LinearLayout linearLayoutModelChooser, TextView tvRegionText, TextView tvLanguageText, TextView tvModelText) {

                // The three lists load on separate background threads, and each chooser is filled
                // on the UI thread once its list is ready. Because every completion check runs on
                // the UI thread, the indicator is hidden by whichever completion finds all three
                // flags true. A completion whose initial method returned false does not hide it.
                nowLoading(true);
                new Thread(() -> {
                    getSupportInfoRegion();
                    // The chooser views may only be touched on the UI thread, so filling them is
                    // posted back there after the background fetch.
                    QHL_HelpdeskActivity.this.runOnUiThread(() -> {
                        isRegionInitialize = initialRegion(linearLayoutRegionChooser, tvRegionText);
                        if (isRegionInitialize && isLanguageInitialize && isModelInitialize)
                            nowLoading(false);
                    });
                }).start();

                new Thread(() -> {
                    getSupportInfoLanguage();
                    QHL_HelpdeskActivity.this.runOnUiThread(() -> {
                        isLanguageInitialize = initialLanguage(linearLayoutLanguageChooser, tvLanguageText);
                        if (isRegionInitialize && isLanguageInitialize && isModelInitialize)
                            nowLoading(false);
                    });
                }).start();
                new Thread(() -> {
                    getSupportInfoModel();
                    QHL_HelpdeskActivity.this.runOnUiThread(() -> {
                        isModelInitialize = initialModel(linearLayoutModelChooser, tvModelText);
                        if (isRegionInitialize && isLanguageInitialize && isModelInitialize)
                            nowLoading(false);
                    });
                }).start();
            }

            @Override
            public void onGotoCreateTicket()
            {
                // Pops the main frame's back stack before opening a new submit page.
                popFragmentBackStackFromParentFragment(mMainFrameFragment);
                gotoSubmitTicket(QHL_SubmitTicketFrag.PAGE_TYPE_SUBMIT_TICKET, null);
            }
        };
    }

    @Override
    protected QHL_RemindEnableLogFrag.FragCallBack getRemindEnableLogCallback() {
        return new QHL_RemindEnableLogFrag.FragCallBack() {
            @Override
            public void onGotoCreateTicket() {
                // Makes the same environment-or-submit choice as feedback after popping the back
                // stack. Any exception thrown during navigation is printed.
                try {
                    popFragmentBackStackFromParentFragment(mMainFrameFragment);
                    if (showEnvironmentFirst())
                        gotoEnvironment(true);
                    else
                        gotoSubmitTicket(QHL_SubmitTicketFrag.PAGE_TYPE_SUBMIT_TICKET, null);
                }
             catch (Exception e)
            {
                e.printStackTrace();
            }
            }
        };
    }

    /**
     * Runs the base setup first, then initCaseData before initEnvironmentInfo, because the latter
     * copies values the former sets.
     */
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState)
    {
        super.initMainFrameControl(savedInstanceState);
        initCaseData();
        initEnvironmentInfo();
        return true;
    }

    /**
     * Loads the country list once. An empty list that comes back is kept and not fetched again. A
     * failure is only logged and leaves the list null, so a later call tries again.
     */
    public void getSupportInfoRegion() {
        try {
            if(linkController == null)
                linkController = new QCP_LinkController();
            if(this.countryList == null){
                this.countryList = linkController.getLocalCountryList(this);
            }
        }catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * Unlike region and model, the language list is reloaded when it is empty as well as when it
     * is null.
     */
    public void getSupportInfoLanguage() {
        try {
            if(this.languageList == null || this.languageList.size() == 0){
                this.languageList = QHL_HelperdeskUtil.getLanguageList(this);
            }
        }catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * The AID key is read on every call, but the product list is requested only while it is still
     * null.
     */
    public void getSupportInfoModel() {
        try {
            if(linkController == null)
                linkController = new QCP_LinkController();
            String AIDKey = linkController.getAidKey();
            if(this.productInfoList == null){
                this.productInfoList = linkController.getProductModelList(this,AIDKey);
            }
        }catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * Shows the current region and wires a single-choice dialog over the country list, displaying
     * each VALUE and storing its API_KEY. Returns false when anything throws, for example when
     * environmentInfo is null. Otherwise returns true, including when the list is empty and the
     * not-applicable text is shown.
     */
    public boolean initialRegion(LinearLayout linearLayoutRegionChooser, TextView tvRegionText)
    {
        try {
            // With no countries, the not-applicable text is both shown and stored as the region,
            // so checkEnvironment still sees a non-empty value.
            if (this.countryList == null || this.countryList.size() == 0) {
                tvRegionText.setText(com.lanmetro.customerportallibrary.R.string.not_applictable);
                environmentInfo.region = getResources().getString(com.lanmetro.customerportallibrary.R.string.not_applictable);
            }
            else {
                CharSequence[] dialogItems = new CharSequence[this.countryList.size()];
                CharSequence[] dialogItems_APIKey = new CharSequence[countryList.size()];
                int idx = 0;
                for (QCP_DataObject dataObject : countryList) {
                    dialogItems[idx] = dataObject.getVALUE();
                    dialogItems_APIKey[idx] = dataObject.getAPI_KEY();
                    idx++;
                }

                boolean isDefault = false;
                // The index counts the entries before the match. With keys A, B, C and region B it
                // ends at 1. With region Z, or an empty region, nothing matches and the first
                // entry is used.
                int defaultValueIndex = 0;
                if(environmentInfo != null && !TextUtils.isEmpty(environmentInfo.region))
                {
                    for(QCP_DataObject dataObject : countryList)
                    {
                        if(dataObject.getAPI_KEY().equals(environmentInfo.region))
                        {
                            isDefault = true;
                            break;
                        }
                        defaultValueIndex++;
                    }
                }
                if(!isDefault)
                {
                    // When the stored region is not in the list, the region falls back to the
                    // API key of the first entry, the same form the chooser below stores.
                    environmentInfo.region = countryList.get(0).getAPI_KEY();
                    defaultValueIndex=0;
                }
                // This guard keeps the label lookup below within the array bounds.
                if(defaultValueIndex >= countryList.size())
                    defaultValueIndex = 0;
                dialogIdxCountry = defaultValueIndex;

                tvRegionText.setText(dialogItems[defaultValueIndex]);
                // The listener captures the local arrays built above, so an already wired chooser
                // keeps the list it was built from.
                linearLayoutRegionChooser.setOnClickListener(view -> {
                    AlertDialog downloadlocationDialog = new AlertDialog.Builder(QHL_HelpdeskActivity.this)
                            .setSingleChoiceItems(dialogItems, dialogIdxCountry, (dialog, which) -> {
                                tvRegionText.setText(dialogItems[which]);
                                environmentInfo.region = dialogItems_APIKey[which].toString();
                                if(mCaseData != null)
                                    mCaseData.setCountry(environmentInfo.region);
                                dialogIdxCountry = which;
                                dialog.dismiss();
                            })
                            .show();
                });
            }
            // Both branches end by copying the region into the case data.
            if(mCaseData != null)
                mCaseData.setCountry(environmentInfo.region);
        } catch (Exception e) {
            DebugLog.log(e);
            return false;
        }
        return true;
    }

    /**
     * Sets up the same kind of chooser as initialRegion, here for the language list. A stored
     * language that is missing from the list ends the search at the list size and is replaced with
     * the first entry's key.
     */
    public boolean initialLanguage(LinearLayout linearLayoutLanguageChooser, TextView tvLanguageText)  {
        try {
            if(this.languageList == null || this.languageList.size() == 0)
            {
                tvLanguageText.setText(com.lanmetro.customerportallibrary.R.string.not_applictable);
                environmentInfo.language = getResources().getString(com.lanmetro.customerportallibrary.R.string.not_applictable);
            }
            else {

                // Labels and API keys sit at matching indexes, so the index picked in the dialog
                // selects the key to store.
                CharSequence[] dialogItems = new CharSequence[languageList.size()];
                CharSequence[] dialogItems_APIKey = new CharSequence[languageList.size()];
                int idx = 0;
                for (QCP_DataObject dataObject : languageList) {
                    dialogItems[idx] = dataObject.getVALUE();
                    dialogItems_APIKey[idx] = dataObject.getAPI_KEY();
                    idx++;
                }

                boolean isDefault = false;
                int defaultValueIndex = 0;
                if(environmentInfo != null && !TextUtils.isEmpty(environmentInfo.language))
                {
                    for(QCP_DataObject dataObject : languageList)
                    {
                        if(dataObject.getAPI_KEY().equals(environmentInfo.language))
                        {
                            isDefault = true;
                            break;
                        }
                        defaultValueIndex++;
                    }
                }
                // Like the region, a language not found in the list falls back to the first
                // entry's API key, so the label shown and the value sent agree.
                if(defaultValueIndex >= languageList.size()) {
                    defaultValueIndex = 0;
                    environmentInfo.language = languageList.get(0).getAPI_KEY();
                }
                dialogIdxLanguage = defaultValueIndex;

                // The label is looked up by the same index that the dialog later receives as its
                // checked item.
                tvLanguageText.setText(dialogItems[defaultValueIndex]);

                linearLayoutLanguageChooser.setOnClickListener(view -> {
                    AlertDialog downloadlocationDialog = new AlertDialog.Builder(QHL_HelpdeskActivity.this)
                            .setSingleChoiceItems(dialogItems, dialogIdxLanguage, (dialog, which) -> {
                                tvLanguageText.setText(dialogItems[which]);
                                environmentInfo.language = dialogItems_APIKey[which].toString();
                                if(mCaseData != null)
                                    mCaseData.setLanguage(environmentInfo.language);
                                dialogIdxLanguage = which;
                                dialog.dismiss();
                            })
                            .show();
                });
            }
            // Both branches end by copying the language into the case data.
            if(mCaseData != null)
                mCaseData.setLanguage(environmentInfo.language);
        }catch (Exception e)
        {
            DebugLog.log(e);
            return false;
        }
        return true;
    }

    /**
     * Builds the model chooser over the product list with an "N/A" entry first, then picks the
     * starting entry in two passes: by display name, then by product model name, both ignoring
     * case. The model is stored as the entry's display name, both here and when the user picks
     * one. It falls back to "N/A" at index 0 when neither pass matches.
     */
    public boolean initialModel(LinearLayout linearLayoutModelChooser, TextView tvModelText)  {
        try {
            if (this.productInfoList == null || this.productInfoList.size() == 0)
            {
                tvModelText.setText(com.lanmetro.customerportallibrary.R.string.not_applictable);
                environmentInfo.model = getResources().getString(com.lanmetro.customerportallibrary.R.string.not_applictable);
            }
            else
            {
                //add [N/A] in front of list
                QCP_ProductInfoObject na_productInfoObject =  new QCP_ProductInfoObject();
                na_productInfoObject.setPRODUCTMODELNAME("N/A");
                na_productInfoObject.setDISPLAYNAME("N/A");
                // The list field is changed in place, and this check keeps repeated calls from
                // inserting a second "N/A" while the cached list is reused. A first entry with a
                // null model name throws here, and the method returns false.
                if(productInfoList.get(0).getPRODUCTMODELNAME().equals(na_productInfoObject.getPRODUCTMODELNAME()))
                {
                    //N/A item is already in front of list
                }else
                    productInfoList.add(0, na_productInfoObject);

                // Labels are built after the insertion, so index 0 of dialogItems is always the
                // "N/A" entry.
                CharSequence[] dialogItems = new CharSequence[productInfoList.size()];
                int idx = 0;
                for (QCP_ProductInfoObject dataObject : productInfoList) {
                    dialogItems[idx] = dataObject.getDISPLAYNAME();
                    idx++;
                }

                boolean isDefault = false;
                String selectedText = "";
                int defaultValueIndex = 0;
                if(environmentInfo != null && !TextUtils.isEmpty(environmentInfo.model))
                {
                    // Entries with an empty display name still advance the index, keeping it
                    // aligned with dialogItems.
                    for(QCP_ProductInfoObject dataObject : productInfoList)
                    {
                        if(!TextUtils.isEmpty(dataObject.getDISPLAYNAME()))
                        {
                            String productDisplayName = dataObject.getDISPLAYNAME();
                            if(productDisplayName.equalsIgnoreCase(environmentInfo.model))
                            {
                                isDefault=true;
                                selectedText =productDisplayName;
                                break;
                            }
                        }
                        defaultValueIndex++;
                    }
                }

                // The second pass restarts the index. A stored value equal to entry 4's model name
                // selects entry 4 and replaces the stored value with that entry's display name.
                if(TextUtils.isEmpty(selectedText))
                {
                    String selectModelName = "";
                    if(environmentInfo != null && !TextUtils.isEmpty(environmentInfo.model))
                        selectModelName=environmentInfo.model;

                    if(!TextUtils.isEmpty(selectModelName))
                    {
                        defaultValueIndex = 0;
                        for(QCP_ProductInfoObject dataObject : productInfoList)
                        {
                            String productModelName = dataObject.getPRODUCTMODELNAME();
                            if(!TextUtils.isEmpty(productModelName) && selectModelName.equalsIgnoreCase(productModelName))
                            {
                                isDefault=true;
                                selectedText =dataObject.getDISPLAYNAME();
                                break;
                            }
                            defaultValueIndex++;
                        }
                    }
                }

                // With no match the index resets to 0, which is the "N/A" entry placed first
                // above.
                if(TextUtils.isEmpty(selectedText)) {
                    environmentInfo.model="N/A";
                    defaultValueIndex = 0;
                }
                else
                    environmentInfo.model=selectedText;
                // This guard keeps the label lookup within the array bounds.
                if(defaultValueIndex >= productInfoList.size())
                    defaultValueIndex = 0;
                dialogIdxProductModel = defaultValueIndex;

                tvModelText.setText(dialogItems[defaultValueIndex]);

                linearLayoutModelChooser.setOnClickListener(view -> {
                    AlertDialog downloadlocationDialog = new AlertDialog.Builder(QHL_HelpdeskActivity.this)
                            .setSingleChoiceItems(dialogItems, dialogIdxProductModel, (dialog, which) -> {
                                tvModelText.setText(dialogItems[which]);
                                // Unlike region and language, the picked model is stored as the
                                // displayed text, not as a separate key.
                                environmentInfo.model = dialogItems[which].toString();
                                if(mCaseData != null)
                                    mCaseData.setProductModel(environmentInfo.model);
                                dialogIdxProductModel = which;
                                dialog.dismiss();
                            })
                            .show();
                });
            }
            if(mCaseData != null)
                mCaseData.setProductModel(environmentInfo.model);
        } catch (Exception e) {
            DebugLog.log(e);
            return false;
        }
        return true;
    }

    /**
     * Uploads the file at the Uri's path to the given case and reply record. Success means the
     * server returned a non-empty file URL. A null Uri fails without making a request.
     */
    public boolean sendAttach(String caseId, String replyRecordId, Uri uri) {
        if(uri != null) {
            //upload log
            String uploadedFileUrl = linkController.uploadLog(this, uri.getPath(), caseId, replyRecordId);
            DebugLog.log("uploadedFileUrl = " + uploadedFileUrl);
            if (TextUtils.isEmpty(uploadedFileUrl)) {
                DebugLog.log("update attachment fail");
                return false;
            } else {
                return true;
            }
        }else {
            DebugLog.log("upload attachment fail");
            return false;
        }
    }

    /**
     * Returns the text after the last slash: "/a/b/c.txt" gives "c.txt", and "a/b/" gives "b"
     * because split drops trailing empty strings. A path of only slashes splits to an empty array,
     * so index -1 throws, is caught, and "" is returned, just as for null or empty input.
     */
    public static String getUriFileName(String uriPath)
    {
        try {
            if(!TextUtils.isEmpty(uriPath)) {
                String[] pathPart = uriPath.split("/");
                return pathPart[pathPart.length - 1];
            }
        }catch (Exception e)
        {
            DebugLog.log(e);
        }

        return "";
    }

    /**
     * Tries every item in order, carrying on after failures, and records one result per item. A
     * null list yields no results.
     */
    public boolean processAttachment(String caseId, String replyRecordId, List<SubmitAttachmentItem> attachmentItemList)
    {
        List<Boolean> uploadResults = new ArrayList<>();

        if (attachmentItemList != null) {
            for (SubmitAttachmentItem item : attachmentItemList) {
                boolean uploadSuccess = sendAttach(caseId, replyRecordId, item.filePath);
                uploadResults.add(uploadSuccess);
            }
        }

        // Whether the collected results, including an empty list, count as a complete submission
        // is decided by QHL_AttachmentUpload.isSubmissionComplete.
        return QHL_AttachmentUpload.isSubmissionComplete(uploadResults);
    }

    /**
     * Requires all three environment values to be non-empty. "N/A" and the not-applicable text
     * pass, since only emptiness is checked.
     */
    public boolean checkEnvironment(){
        if (environmentInfo == null)
            return false;
        return !TextUtils.isEmpty(environmentInfo.region)
                && !TextUtils.isEmpty(environmentInfo.language)
                && !TextUtils.isEmpty(environmentInfo.model);
    }

    /**
     * Full match against Android's built-in email pattern. The caller checks for empty input
     * first, because the matcher needs a non-null string.
     */
    private boolean isValidEmailAddress(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Fills TITLE_FORMAT with the app label, the case's app version or else the package version,
     * and the OS release. If anything throws, such as a label resource that cannot be read, the
     * bare subject is returned.
     */
    private String getTitleString(String inputTitle){
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            return String.format(TITLE_FORMAT,
                    getString(getApplicationInfo().labelRes),
                    mCaseData.getAppNameVersion()!=null?mCaseData.getAppNameVersion():pinfo.versionName,
                    "Android"+Build.VERSION.RELEASE,
                    inputTitle);
        }catch (Exception e)
        {
            DebugLog.log(e);
            return inputTitle;
        }
    }

    /**
     * Get english type of system info data
     * @param mCaseData QCP case data
     * @return String type of system info data
     */
    private String getSystemInfoDataEng(QCP_CaseData mCaseData) {
        // Builds the English block appended to a new case description, with one bracketed line
        // each for app version, device, Android version, firmware and model. A failure outside the
        // package lookup returns the lines built so far.
        String mSystemInfo = "";
        try {
            String appName = getString(getApplicationContext().getApplicationInfo().labelRes);
            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // A failed package lookup writes "?" as the version and carries on with the
                // remaining lines.
                mSystemInfo += "[" + appName + " Version: " + (mCaseData.getAppNameVersion() != null ? mCaseData.getAppNameVersion() : pinfo.versionName) + "]" + "\n";
            } catch (PackageManager.NameNotFoundException e) {
                mSystemInfo += "[" + appName + " Version: ? ]" + "\n";
                DebugLog.log(e);
            }
            
            // Firmware shows "N/A" unless the launch extras supplied a non-empty value, giving
            // "[Firmware Version: N/A]".
            String mFirmwareVersion = "N/A";

            if (!TextUtils.isEmpty(mCaseData.getFirmwareVersion()))
                mFirmwareVersion = mCaseData.getFirmwareVersion();

            mSystemInfo += "[Device Information: " + Build.MANUFACTURER + " " + Build.MODEL + "]" + "\n";
            mSystemInfo += "[Android Version: " + Build.VERSION.RELEASE + "]" + "\n";
            mSystemInfo += "[Firmware Version: " + mFirmwareVersion + "]" + "\n";
            // Shows the product model, which createTicket sets from environmentInfo.model just
            // before calling here, not the NAS model from the launch extras.
            mSystemInfo += "[NAS Model: " + mCaseData.getProductModel() + "]" + "\n";

        } catch (Exception e) {
            DebugLog.log(e);
        }

        return mSystemInfo;
    }



}
