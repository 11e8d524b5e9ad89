/*
 * Runs a timed LAN discovery and lists each distinct NAS that answers, leaving what happens on a
 * pick to the subclass. onCreate binds the views and applies the subclass's look and menu choices.
 * It then starts the first search at once, or only after the listed permissions are granted.
 * startSearch opens a QCL_UDPControllPoint whose answers are posted through mHandler to addAnswer,
 * which turns each one into a QCL_Server in mFoundServers; the list adapter and the click handler
 * read from that same list. A delayed runnable, or any navigation away, calls stopSearch, which
 * closes the control point and writes the result count.
 */
package com.lanmetro.base.wrapper.searchnas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.R;
import com.lanmetro.base.wrapper.utility.QBW_ServerDisplayHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.search.udp.protocol.QCL_Protocols;
import com.lanmetro.common.library.search.udpsearch.QCL_PacketReceivedEvent;
import com.lanmetro.common.library.search.udpsearch.QCL_PacketReceivedEventParam;
import com.lanmetro.common.library.search.udpsearch.QCL_UDPControllPoint;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds the NAS on the local network (the LAN search answers) and lists them; picking one, or
 * "add manually", goes to the app's server edit page (goToEditNASPage). The app says through the
 * hooks which other pages it offers.
 */
public abstract class QBW_SearchNas extends AppCompatActivity {

    /** Request code of the cloud account sign-in page. */
    protected static final int REQUEST_CODE_QID_LOGIN = 10;
    /**
     * Length of one search in milliseconds; startSearch posts mSearchTimeout with this delay.
     */
    private static final long SEARCH_TIME_MS = 10000;
    /**
     * Menu item ids; onOptionsItemSelected maps each one back to the page class that made
     * onCreateOptionsMenu add it.
     */
    private static final int MENU_ABOUT = 1;
    private static final int MENU_STARTUP_WIZARD = 2;
    private static final int MENU_NAS_INIT = 3;
    private static final int MENU_REGION = 4;

    /**
     * Shows mFoundServers; startSearch and addAnswer call notifyDataSetChanged after each change
     * to that list.
     */
    protected BaseAdapter mServerListAdapter = null;

    /**
     * Answers of the current search in arrival order; a row position indexes straight into this
     * list.
     */
    private final ArrayList<QCL_Server> mFoundServers = new ArrayList<>();
    /**
     * Handler on the main looper that carries answers from the search callback to addAnswer and
     * holds the pending timeout.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a search runs; addAnswer drops answers when it is null, so answers
     * arriving after stopSearch never reach the list.
     */
    private QCL_UDPControllPoint mUDPControllPoint = null;
    private TextView mStatusText = null;
    private ProgressBar mProgress = null;
    private QBU_DynamicPermission mDynamicPermission = null;

    protected abstract boolean isEndOfLifeApp();

    protected abstract boolean isEndOfServiceApp();

    /** Whether the app can add a NAS from a QR code (this page offers no scanner of its own). */
    protected abstract boolean isSupportScanDeviceQrCode();

    protected abstract int getIDimgIcon();

    protected abstract boolean isNeedQidLogin();

    protected abstract Class<?> getQidLoginPageClass();

    /** Background of the page, 0 for the default. */
    protected abstract int getServerStateBackground();

    /** Background of the bottom buttons, 0 for the default. */
    protected abstract int getBottomBottonStateBackground();

    /** Permissions (as QBU_DynamicPermission codes) the page needs, null for none. */
    protected abstract ArrayList<Integer> getDynamicPermissionList();

    protected abstract Class<?> getServerEditPageClass();

    protected abstract Class<?> getStartupWizardPageClass();

    protected abstract Class<?> getNasInitActivityClass();

    protected abstract Class<?> getRegionSettingPageClass();

    protected abstract Class<?> getAboutPageClass();

    /** Opens the edit page for a found NAS, or empty (server null) to add one by hand. */
    protected abstract void goToEditNASPage(QCL_Server server);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbw_search_nas);
        setTitle(R.string.qbw_search_nas_title);

        // A value of 0 keeps the layout's own background; any other value is used as a drawable
        // resource.
        if (getServerStateBackground() != 0) {
            findViewById(R.id.qbw_search_root).setBackgroundResource(getServerStateBackground());
        }
        if (getBottomBottonStateBackground() != 0) {
            findViewById(R.id.qbw_search_bottom_bar).setBackgroundResource(getBottomBottonStateBackground());
        }
        ImageView icon = findViewById(R.id.qbw_search_icon);
        // With no icon resource (0) the image view is hidden instead of left empty.
        if (getIDimgIcon() != 0) {
            icon.setImageResource(getIDimgIcon());
        } else {
            icon.setVisibility(View.GONE);
        }
        TextView notice = findViewById(R.id.qbw_search_notice);
        // End of life takes precedence: when both hooks return true, the end-of-life text is
        // shown.
        if (isEndOfLifeApp() || isEndOfServiceApp()) {
            notice.setText(isEndOfLifeApp() ? R.string.qbw_end_of_life : R.string.qbw_end_of_service);
            notice.setVisibility(View.VISIBLE);
        }
        mStatusText = findViewById(R.id.qbw_search_status);
        mProgress = findViewById(R.id.qbw_search_progress);

        ListView listView = findViewById(R.id.qbw_search_list);
        // The adapter must exist before any search starts, since startSearch calls
        // notifyDataSetChanged on it.
        mServerListAdapter = new FoundServerAdapter(this);
        listView.setAdapter(mServerListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ends the search before leaving, so the control point and the timeout do not keep
                // running behind the edit page.
                stopSearch();
                // The position indexes mFoundServers directly, because the adapter serves rows in
                // list order.
                goToEditNASPage(new QCL_Server(mFoundServers.get(position)));
            }
        });

        findViewById(R.id.qbw_search_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch();
            }
        });
        findViewById(R.id.qbw_search_add_manually).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSearch();
                // Passing null asks goToEditNASPage for an empty page, so a NAS can be entered by
                // hand.
                goToEditNASPage(null);
            }
        });
        Button qidLogin = findViewById(R.id.qbw_search_qid_login);
        // The button is shown and wired only when the app wants the sign-in and names a page for
        // it; the result returns to onActivityResult with REQUEST_CODE_QID_LOGIN.
        if (isNeedQidLogin() && getQidLoginPageClass() != null) {
            qidLogin.setVisibility(View.VISIBLE);
            qidLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopSearch();
                    startActivityForResult(new Intent(QBW_SearchNas.this, getQidLoginPageClass()), REQUEST_CODE_QID_LOGIN);
                }
            });
        }

        ArrayList<Integer> permissions = getDynamicPermissionList();
        // With no permissions listed, the search starts at once. Otherwise it waits for the grant;
        // a denial only shows a toast, leaving the list empty and no search running.
        if (permissions != null && !permissions.isEmpty()) {
            mDynamicPermission = new QBU_DynamicPermission(this, new QBU_DynamicPermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    startSearch();
                }

                @Override
                public void onPermissionsDenied(ArrayList<Integer> deniedPermissions) {
                    Toast.makeText(QBW_SearchNas.this, R.string.qbw_permission_denied, Toast.LENGTH_LONG).show();
                }
            });
            mDynamicPermission.checkPermission(permissions);
        } else {
            startSearch();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // QBU_DynamicPermission needs the system result to call its granted or denied callback. It
        // is null when no permissions were requested.
        if (mDynamicPermission != null) {
            mDynamicPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes a running search and drops the pending timeout, so neither outlives the activity.
        stopSearch();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each item is added only when its hook names a page, so the menu can end up empty.
        if (getAboutPageClass() != null) {
            menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.qbw_about);
        }
        if (getStartupWizardPageClass() != null) {
            menu.add(Menu.NONE, MENU_STARTUP_WIZARD, Menu.NONE, R.string.qbw_startup_wizard);
        }
        if (getNasInitActivityClass() != null) {
            menu.add(Menu.NONE, MENU_NAS_INIT, Menu.NONE, R.string.qbw_nas_init);
        }
        if (getRegionSettingPageClass() != null) {
            menu.add(Menu.NONE, MENU_REGION, Menu.NONE, R.string.qbw_region);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The class is looked up again at selection time; an unknown id or a null class falls
        // through to the superclass.
        Class<?> page = null;
        switch (item.getItemId()) {
            case MENU_ABOUT:
                page = getAboutPageClass();
                break;
            case MENU_STARTUP_WIZARD:
                page = getStartupWizardPageClass();
                break;
            case MENU_NAS_INIT:
                page = getNasInitActivityClass();
                break;
            case MENU_REGION:
                page = getRegionSettingPageClass();
                break;
            default:
                break;
        }
        if (page != null) {
            startActivity(new Intent(this, page));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sends the search and lists the answers for 10 seconds. */
    protected void startSearch() {
        // Ends any previous search first, so at most one control point and one pending timeout
        // exist at a time.
        stopSearch();
        // Clears earlier results, so a repeated search lists only the NAS answering this time.
        mFoundServers.clear();
        mServerListAdapter.notifyDataSetChanged();
        mStatusText.setText(R.string.qbw_searching_nas);
        mProgress.setVisibility(View.VISIBLE);
        mUDPControllPoint = new QCL_UDPControllPoint();
        mUDPControllPoint.asyncStart(new QCL_PacketReceivedEvent() {
            @Override
            public void fire(final QCL_PacketReceivedEventParam param) {
                // Posting keeps addAnswer, the list and the views on the main looper, whatever
                // thread calls fire.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        addAnswer(param);
                    }
                });
            }
        });
        // After 10000 ms the timeout calls stopSearch, which writes the final count.
        mHandler.postDelayed(mSearchTimeout, SEARCH_TIME_MS);
    }

    /**
     * A single instance, so removeCallbacks in stopSearch cancels exactly the timeout that
     * startSearch posted.
     */
    private final Runnable mSearchTimeout = new Runnable() {
        @Override
        public void run() {
            stopSearch();
        }
    };

    protected void stopSearch() {
        mHandler.removeCallbacks(mSearchTimeout);
        // A second call finds the control point already null and skips the stop.
        if (mUDPControllPoint != null) {
            mUDPControllPoint.asyncStop();
            mUDPControllPoint = null;
        }
        // mProgress is null until onCreate binds the views. Once bound, the status shows either
        // the no-NAS text or the count, e.g. three answers give the found text with 3.
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
            mStatusText.setText(mFoundServers.isEmpty() ? getString(R.string.qbw_no_nas_found)
                    : getString(R.string.qbw_nas_found, mFoundServers.size()));
        }
    }

    /** One answer of the LAN search becomes a server (not saved) in the list, once per NAS. */
    private void addAnswer(QCL_PacketReceivedEventParam param) {
        // A null mUDPControllPoint means stopSearch already ran, so answers still queued on the
        // handler are ignored.
        if (param == null || mUDPControllPoint == null) {
            return;
        }
        byte[] packet = param.getByteArrayData();
        // Packets that are not answers of the search protocol are skipped.
        if (!QCL_Protocols.isAnswerPacket(packet)) {
            return;
        }
        String sender = param.getLocalAddress();
        sender = sender.substring(sender.indexOf('/') + 1);
        // Puts the header MAC in colon form, e.g. "aa-bb-cc" becomes "aa:bb:cc", so it compares
        // with getMAC0 values.
        String mac = QCL_Protocols.getCmdHeaderMacAddress(packet).replaceAll("-", ":");
        for (QCL_Server found : mFoundServers) {
            // Duplicate check: by MAC, ignoring case, when the answer carries one; by sender
            // address when the MAC is empty. A NAS that answers twice is therefore listed once.
            if (mac.isEmpty() ? found.getHost().equals(sender) : found.getMAC0().equalsIgnoreCase(mac)) {
                return;
            }
        }
        QCL_Server server = new QCL_Server();
        String name = QCL_Protocols.getServerName(packet);
        // An empty server name falls back to the sender address.
        server.setName(name.isEmpty() ? sender : name);
        server.setHost(sender);
        HashMap<String, String> localIP = new HashMap<>();
        for (String ip : QCL_Protocols.getLanIPList(packet)) {
            localIP.put(ip, ip);
        }
        // With no LAN IPs in the packet, the sender address becomes the only local IP, so the map
        // is never empty.
        if (localIP.isEmpty()) {
            localIP.put(sender, sender);
        }
        server.setLocalIP(localIP);
        server.setMAC0(mac);
        server.setFWversoin(QCL_Protocols.getFWVersion(packet));
        server.setModelName(QCL_Protocols.getModelName(packet));
        server.setDisplayModelName(QCL_Protocols.getDisplayModelName(packet));
        server.setCuid(QCL_Protocols.getCuid(packet));
        server.setMycloudnas(QCL_Protocols.getMycloudnas(packet));
        // Every found server starts with SSL off.
        server.setSSL("0");
        String systemPort = QCL_Protocols.getSystemPort(packet);
        // A non-empty system port also becomes the connection port; otherwise setPort is not
        // called.
        if (!systemPort.isEmpty()) {
            server.setSystemPort(systemPort);
            server.setPort(systemPort);
        }
        // Each optional port is set only when the packet carries a non-empty value for it.
        if (!QCL_Protocols.getSystemSSLPort(packet).isEmpty()) {
            server.setSystemSSLPort(QCL_Protocols.getSystemSSLPort(packet));
        }
        if (!QCL_Protocols.getWebPort(packet).isEmpty()) {
            server.setWebPort(QCL_Protocols.getWebPort(packet));
        }
        if (!QCL_Protocols.getWebSSLPort(packet).isEmpty()) {
            server.setWebSSLPort(QCL_Protocols.getWebSSLPort(packet));
        }
        DebugLog.log("QBW_SearchNas found " + server.getName() + " at " + sender);
        // The count shown grows with each new NAS; stopSearch later writes the final text.
        mFoundServers.add(server);
        mServerListAdapter.notifyDataSetChanged();
        mStatusText.setText(getString(R.string.qbw_nas_found, mFoundServers.size()));
    }

    private class FoundServerAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        FoundServerAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mFoundServers.size();
        }

        @Override
        public Object getItem(int position) {
            return mFoundServers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids change whenever startSearch clears the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the ListView offers one, and inflates a new row only
            // otherwise.
            View row = convertView != null ? convertView : mInflater.inflate(R.layout.qbw_search_nas_item, parent, false);
            QCL_Server server = mFoundServers.get(position);
            ((TextView) row.findViewById(R.id.qbw_search_item_name)).setText(server.getName());
            ((TextView) row.findViewById(R.id.qbw_search_item_ip)).setText(server.getHost());
            // Prefers the display model name and falls back to the model name when it is empty.
            String model = server.getDisplayModelName().isEmpty() ? server.getModelName() : server.getDisplayModelName();
            ((TextView) row.findViewById(R.id.qbw_search_item_model)).setText(model);
            int image = QBW_ServerDisplayHelper.getImageIdFromModelName(server.getModelName());
            // When the model name maps to the unknown icon, the display model name gets a second
            // try.
            if (image == R.drawable.qbu_ic_nas_unknown) {
                image = QBW_ServerDisplayHelper.getImageIdFromModelName(server.getDisplayModelName());
            }
            ((ImageView) row.findViewById(R.id.qbw_search_item_icon)).setImageResource(image);
            return row;
        }
    }
}
