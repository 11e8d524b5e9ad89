/*
 * Drives the about screen and the helpdesk from a main screen reached through the drawer, logging
 * in at most once per test. Screens are launched from the intents they start, and their visible
 * fragment is read through QBU_Toolbar. Dialogs raised off the UI thread are awaited and then
 * dismissed, so each later wait needs a newly shown dialog. Where the update host or the customer
 * portal would answer, the tests expect the screen's failure text instead.
 */
package com.zendavel.qmail.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zendavel.helpdesk.QHL_HelpdeskActivity;
import com.zendavel.helpdesk.base.QHL_EnvironmentFrag;
import com.zendavel.helpdesk.base.QHL_RemindEnableLogFrag;
import com.zendavel.helpdesk.base.QHL_SubmitTicketFrag;
import com.zendavel.helpdesk.base.QHL_TicketDetailFrag;
import com.zendavel.helpdesk.base.basic.Ticket;
import com.zendavel.qmail.AppTestCase;
import com.zendavel.qmail.R;
import com.zendavel.qmail.downloadfoldermanager.DownloadFolderJobTest;
import com.zendavel.qmail.main.MainNavigationDrawerActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The about screen from the main screen's drawer (tutorial, software update, licences, the
 * texts) and the helpdesk (ticket list, new ticket, a ticket's detail and a reply). The update
 * host and the customer portal are outside services that are absent here: those screens end in
 * the code's own handling of their absence.
 */
public class AboutJobTest extends AppTestCase {

    /**
     * JUnit creates a new instance for each test method, so this field starts null in each test
     * and login happens at most once per test.
     */
    private MainNavigationDrawerActivity mMain;

    /**
     * Both tests pass -1004, and the first checks that it opens AboutQmailWithCommActivity.
     */
    private Activity openFromDrawer(int entry) {
        if (mMain == null) {
            mMain = loginToMain("alice", "alice123");
        }
        DownloadFolderJobTest.drawerClick(mMain, entry);
        return launch(nextStarted(mMain)).get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every child of qbu_about_items is cast to TextView, and the title must match exactly; a
     * missing title ends in an AssertionError that names it.
     */
    private static TextView aboutItem(Activity about, String title) {
        LinearLayout items = about.findViewById(R.id.qbu_about_items);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (((TextView) items.getChildAt(i)).getText().toString().equals(title)) {
                return (TextView) items.getChildAt(i);
            }
        }
        throw new AssertionError("no about item " + title);
    }

    /**
     * Both the about screen and the helpdesk are cast to QBU_Toolbar, so any screen passed here
     * has to be one.
     */
    private Fragment page(Activity activity) {
        return ((com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar) activity).getVisibleFragmentFromMainContainer();
    }

    /** The message dialog shown last, once it shows (the helpdesk answers off the UI thread). */
    private Dialog shownDialog() {
        // A message view is required, so a showing dialog without android.R.id.message is not
        // taken as the answer being waited for.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog shown last; the dialog is closed. */
    private String dialogMessage() {
        Dialog dialog = shownDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissing before the next wait means a later shownDialog cannot pass on this same
        // dialog, because it is no longer showing.
        dialog.dismiss();
        idle();
        return message;
    }

    @Test
    public void aboutShowsTheAppAndItsTutorialUpdateCheckAndLicences() {
        Activity about = openFromDrawer(-1004);
        assertEquals(AboutQmailWithCommActivity.class, about.getClass());
        assertEquals("NAS Mail", text(about, R.id.qbu_about_app_name));
        assertEquals("Version 1.0", text(about, R.id.qbu_IDTV_Version));

        // The tutorial's pages, through to its last one, then back to about.
        aboutItem(about, "Tutorial").performClick();
        idle();
        assertTrue(page(about) instanceof TutorialFragment);
        assertEquals("Your NAS mail everywhere", text(about, R.id.qbu_tutorial_title));
        // Five next taps lead from the first tutorial page back to AboutFragment; a different
        // number of pages would leave another fragment showing.
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.qbu_tutorial_next).performClick();
            idle();
        }
        assertTrue(page(about) instanceof AboutFragment);

        // The update host is absent: the check ends in its failure text, also when asked again.
        aboutItem(about, "Software update").performClick();
        idle();
        assertTrue(page(about) instanceof SoftwareUpdateFragment);
        String failed = context.getString(R.string.qbw_update_check_failed);
        waitUntil("the update check", () -> failed.equals(text(about, R.id.qbw_update_status)));
        assertEquals("Installed version: 1.0", text(about, R.id.qbw_update_current_version));
        // The wait also needs the button to be enabled again, so a status text still left over
        // from the first check cannot end it early.
        about.findViewById(R.id.qbw_update_check).performClick();
        waitUntil("the second update check", () -> failed.equals(text(about, R.id.qbw_update_status))
                && about.findViewById(R.id.qbw_update_check).isEnabled());
        // Back leaves the update fragment, so the about list that the next item is taken from is
        // showing again.
        about.onBackPressed();
        idle();

        aboutItem(about, "Disclaimer").performClick();
        idle();
        assertTrue(dialogMessage().startsWith("This app is provided as is"));

        aboutItem(about, "Open source licenses").performClick();
        // The intent is read right after the click with no idle() call, so the click starts the
        // screen directly.
        Intent licences = shadowOf(about).getNextStartedActivity();
        assertEquals(LicenseDeclareActivity.class.getName(), licences.getComponent().getClassName());
        Activity licenceScreen = launch(licences).get();
        LinearLayout rows = licenceScreen.findViewById(R.id.qbu_license_list);
        assertTrue(rows.getChildCount() > 3);
        rows.getChildAt(0).performClick();
        idle();
        // The dialog's title must be the license name shown in the first row.
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(((TextView) rows.getChildAt(0).findViewById(R.id.qbu_license_name)).getText().toString(),
                shadowOf(licence).getTitle().toString());

        // The helpdesk entry (the drawer of this app has none) hands the NAS's details on.
        aboutItem(about, "Help desk").performClick();
        Intent helpdesk = shadowOf(about).getNextStartedActivity();
        assertEquals(QHL_HelpdeskActivity.class.getName(), helpdesk.getComponent().getClassName());
        // The NAS model and station version travel as intent extras to the helpdesk screen.
        assertEquals("NAS-4B", helpdesk.getStringExtra("key_nas_model"));
        assertEquals("2.1.0", helpdesk.getStringExtra("key_station_version"));
    }

    @Test
    public void helpdeskTicketsNewTicketDetailAndReplyEndInThePortalsAbsence() {
        Activity about = openFromDrawer(-1004);
        aboutItem(about, "Help desk").performClick();
        QHL_HelpdeskActivity helpdesk = (QHL_HelpdeskActivity) launch(shadowOf(about).getNextStartedActivity()).get();
        // An empty ticket list shows its empty notice, which is the sign that the list finished
        // loading.
        waitUntil("the ticket list", () -> helpdesk.findViewById(R.id.qhl_tv_ticket_list_empty).isShown());
        assertEquals("5.1.0", helpdesk.getIntent().getStringExtra("key_firmware_version"));

        // Reporting a problem first asks to turn diagnostics on.
        helpdesk.findViewById(R.id.qhl_btn_report_problem).performClick();
        idle();
        // Back leaves the diagnostics reminder, so the helpdesk's own buttons are reachable again.
        assertTrue(page(helpdesk) instanceof QHL_RemindEnableLogFrag);
        helpdesk.onBackPressed();
        idle();

        // Feedback: the environment page (no product model without the portal), then the form.
        helpdesk.findViewById(R.id.qhl_btn_provide_feedback).performClick();
        idle();
        assertTrue(page(helpdesk) instanceof QHL_EnvironmentFrag);
        // The product model falls back to N/A when the portal gives none, while the NAS model
        // still comes from the intent.
        waitUntil("the environment", () -> text(helpdesk, R.id.qhl_tv_env_model).equals("N/A"));
        assertEquals("NAS-4B", text(helpdesk, R.id.qhl_tv_env_nas_model));
        helpdesk.findViewById(R.id.qhl_btn_env_next).performClick();
        idle();
        assertTrue(page(helpdesk) instanceof QHL_SubmitTicketFrag);
        ((EditText) helpdesk.findViewById(R.id.qbu_et_submit_ticket_email)).setText("alice@example");
        ((EditText) helpdesk.findViewById(R.id.qbu_et_submit_ticket_subject)).setText("Sync stops");
        ((EditText) helpdesk.findViewById(R.id.qbu_et_submit_ticket_description)).setText("The sync stops after a day.");
        shadowOf(helpdesk).clickMenuItem(R.id.qhl_helpdesk_create_ticket_send);
        // The first address is rejected with the format message, and the same form stays open for
        // the second try.
        assertEquals(context.getString(R.string.email_address_format_is_not_correct), dialogMessage());
        ((EditText) helpdesk.findViewById(R.id.qbu_et_submit_ticket_email)).setText("alice@example.com");
        shadowOf(helpdesk).clickMenuItem(R.id.qhl_helpdesk_create_ticket_send);
        // With a valid address the send goes ahead, fails and reports this text, and the form
        // remains showing.
        assertEquals("Failed to send the report.", dialogMessage());
        assertTrue(page(helpdesk) instanceof QHL_SubmitTicketFrag);
        // Leaving the typed ticket asks first.
        helpdesk.onBackPressed();
        idle();
        // This prompt is an androidx AlertDialog, not an android.app one, so the cast and the
        // button lookup use the androidx type.
        androidx.appcompat.app.AlertDialog leave = (androidx.appcompat.app.AlertDialog) shownDialog();
        assertEquals(context.getString(R.string.qbu_helpdesk_cancel_this_support_ticket),
                ((TextView) leave.findViewById(android.R.id.message)).getText().toString());
        // The positive answer drops the typed ticket and returns to the helpdesk's main fragment.
        leave.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(page(helpdesk) instanceof com.zendavel.helpdesk.base.QHL_HelpdeskFrag);

        // A ticket the list showed: its detail cannot be fetched, and the screen says so.
        Ticket ticket = new Ticket();
        ticket.caseId = "5003x00002AbCdE";
        ticket.caseNo = "00123456";
        ticket.title = ticket.caseNo;
        ticket.content = "Sync stops";
        ticket.status = "New";
        ListView tickets = helpdesk.findViewById(R.id.qhl_lv_ticket_list);
        ((android.widget.ArrayAdapter<Ticket>) tickets.getAdapter()).add(ticket);
        // The row view comes from the adapter's getView at position 0, the ticket just added.
        tickets.performItemClick(tickets.getAdapter().getView(0, null, tickets), 0, 0);
        idle();
        assertTrue(page(helpdesk) instanceof QHL_TicketDetailFrag);
        assertEquals("00123456", text(helpdesk, R.id.qhl_tv_detail_case_no));
        // The case number shows before the detail request ends; the failed fetch then shows the
        // no-network message.
        assertEquals(context.getString(R.string.qid_signin_failed_no_network_message), dialogMessage());

        // The reply form (the detail's Response row opens it once the portal has answered).
        helpdesk.gotoSubmitTicket(QHL_SubmitTicketFrag.PAGE_TYPE_RESPONSE, ticket);
        idle();
        assertTrue(page(helpdesk) instanceof QHL_SubmitTicketFrag);
        // An empty description is rejected before any send, with the need-more-info message.
        shadowOf(helpdesk).clickMenuItem(R.id.qhl_helpdesk_create_ticket_send);
        assertEquals(context.getString(R.string.need_more_info_detail_for_problem), dialogMessage());
        ((EditText) helpdesk.findViewById(R.id.qbu_et_submit_ticket_description)).setText("It still stops.");
        shadowOf(helpdesk).clickMenuItem(R.id.qhl_helpdesk_create_ticket_send);
        assertEquals("Failed to send the report.", dialogMessage());
    }
}
