/*
 * Shows one cloud account and hands a sign-out request back to the caller. onCreate reads the
 * account id from the intent, fills the name, account and NAS-count views, and wires the sign-out
 * button to a confirmation dialog. Only the dialog's positive button sets a result and finishes
 * the page, so leaving by back or by cancel leaves the activity's default RESULT_CANCELED with no
 * data.
 */
package com.lanmetro.base.wrapper.qid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.login.QCL_CloudUtil;

/**
 * One signed-in cloud account (extra "ACCOUNT_INFO" = its QID): its name and how many saved NAS
 * belong to it, and signing out. Signing out is left to the caller: the page ends with RESULT_OK
 * and the extras "ACCOUNT_INFO" and "KEEP_LOGOUT_DEVICE" (keep the account's NAS in the list).
 */
public class QBW_QidDetailActivity extends AppCompatActivity {

    public static final String EXTRA_ACCOUNT_INFO = "ACCOUNT_INFO";
    public static final String EXTRA_KEEP_LOGOUT_DEVICE = "KEEP_LOGOUT_DEVICE";

    /**
     * Holds "" rather than null when the extra is missing, so the nick lookup, the views and the
     * result extra all get a string.
     */
    private String mQid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbw_qid_detail);
        setTitle(R.string.qbw_qid_detail_title);
        String qid = getIntent().getStringExtra(EXTRA_ACCOUNT_INFO);
        mQid = qid != null ? qid : "";

        // Falls back to the account id when no nick name is stored, so an account without a nick
        // shows its id both as the name and as the account.
        String nick = QCL_CloudUtil.getNickInfo(this, mQid);
        ((TextView) findViewById(R.id.qbw_qid_detail_name)).setText(TextUtils.isEmpty(nick) ? mQid : nick);
        ((TextView) findViewById(R.id.qbw_qid_detail_account)).setText(mQid);
        // getServerList(qid) compares ids case-insensitively and returns an empty list for an
        // empty id, so a missing extra shows a count of 0.
        int nasCount = new QBW_ServerController(this).getServerList(mQid).size();
        ((TextView) findViewById(R.id.qbw_qid_detail_nas_count)).setText(getString(R.string.qbw_qid_nas_count, nasCount));

        // Final so that the dialog's click listener can read the box's checked state when the user
        // confirms, not when the page opens.
        final CheckBox keepDevices = findViewById(R.id.qbw_qid_detail_keep_devices);
        findViewById(R.id.qbw_qid_detail_sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(QBW_QidDetailActivity.this)
                        .setMessage(getString(R.string.qbw_qid_sign_out_confirm, mQid))
                        .setPositiveButton(R.string.qbw_qid_sign_out, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent data = new Intent();
                                data.putExtra(EXTRA_ACCOUNT_INFO, mQid);
                                // The box is read at the moment of confirmation, so the extra
                                // carries whatever state the user left it in before pressing sign
                                // out.
                                data.putExtra(EXTRA_KEEP_LOGOUT_DEVICE, keepDevices.isChecked());
                                setResult(RESULT_OK, data);
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }
}
