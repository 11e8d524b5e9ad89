/*
 * Builds the about screen and carries out its entries. The entry list lives in mSupportedItems,
 * and buildItems turns it into rows both when the view is made (init) and whenever
 * setAboutItemsSupported replaces it, so the list may be set before or after the view exists. Each
 * row carries its ABOUT_ITEM_* id as an Integer tag, and onClick hands that id to
 * onAboutItemClick, which a subclass can override. Taps on the version text go to a separate tap
 * counter instead of to a row action.
 */
package com.lanmetro.base.ui.activity.about;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopFragment;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.activity.userfeedback.QBU_FeedbackEditFragment;
import com.lanmetro.debugtools.DebugLog;

import java.io.InputStream;

/**
 * The about page: logo, app name and version (ABOUT_ITEM_HEADER) and the entries listed with
 * setAboutItemsSupported, in that order. Pages (tutorial, software update, developer options,
 * contact form) open over this one in the host QBU_Toolbar; the requirement, disclaimer and
 * privacy texts open in a dialog. Seven quick taps on the version turn the debug log on.
 */
public abstract class QBU_AboutFragment extends QBU_BaseFragment implements View.OnClickListener {
    /**
     * The ids are negative constants. The header id never becomes a row; it only decides whether
     * the logo, name and version block is shown.
     */
    public static final int ABOUT_ITEM_HEADER = -1000;
    public static final int ABOUT_ITEM_TUTORIAL = -1003;
    public static final int ABOUT_ITEM_SOFTWARE_UPDATE = -1004;
    public static final int ABOUT_ITEM_REQUIREMENT = -1005;
    public static final int ABOUT_ITEM_LICENSE = -1006;
    public static final int ABOUT_ITEM_HELPDESK = -1007;
    public static final int ABOUT_ITEM_DEVELOPER = -1009;
    public static final int ABOUT_ITEM_DISCLAIMER = -1010;
    public static final int ABOUT_ITEM_RATE_APP = -1011;
    public static final int ABOUT_ITEM_PRIVACY = -1012;
    public static final int ABOUT_ITEM_CONTACT_SUPPORT = -1013;

    /**
     * Seven taps on the version, all within 3000 ms of the first tap of the run, turn the debug
     * log on.
     */
    private static final int VERSION_TAPS_FOR_DEBUG = 7;
    private static final long VERSION_TAP_WINDOW_MS = 3000;

    /**
     * These are the entries used when the subclass never calls setAboutItemsSupported: the header
     * plus six rows. Developer options, rate app, privacy and contact support stay hidden unless
     * they are listed.
     */
    private int[] mSupportedItems = {ABOUT_ITEM_HEADER, ABOUT_ITEM_TUTORIAL, ABOUT_ITEM_SOFTWARE_UPDATE,
            ABOUT_ITEM_REQUIREMENT, ABOUT_ITEM_LICENSE, ABOUT_ITEM_HELPDESK, ABOUT_ITEM_DISCLAIMER};
    private ViewGroup mRootView = null;
    /**
     * mVersionTaps counts the taps made since mFirstVersionTap, which is a
     * SystemClock.elapsedRealtime stamp.
     */
    private int mVersionTaps = 0;
    private long mFirstVersionTap = 0;

    protected abstract Fragment getSoftwareUpdateFragment();

    protected abstract Fragment getTutorialFragment();

    /** The software update screen, used when getSoftwareUpdateFragment() is null. */
    protected abstract Class<?> getSoftwareUpdateClass();

    /** The tutorial screen, used when getTutorialFragment() is null. */
    protected abstract Class<?> getTutorialClass();

    /** Text added to the disclaimer (null for none). */
    protected abstract String getDisclaimerAppendString();

    /** The asset holding the system requirements page (HTML). */
    protected abstract String getRequirementFileName();

    /** The package whose store page "rate the app" opens (null: this app). */
    protected abstract String getLinkAppName();

    protected abstract int getLogoId();

    protected abstract void showLicensePage();

    /** Opens the help desk; id is the about entry it was chosen from. */
    protected abstract boolean useCustomerPortal(int id);

    /** The entries shown, in order (ABOUT_ITEM_* ids; unknown ids are left out). */
    protected void setAboutItemsSupported(int[] itemIds) {
        // The array is cloned, so later changes to the caller's array don't change the menu. Null
        // becomes an empty list, which hides the header and shows no rows. The rebuild returns
        // early until init has stored the root view.
        mSupportedItems = (itemIds != null) ? itemIds.clone() : new int[0];
        buildItems();
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_about_fragment;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        ImageView logo = rootView.findViewById(R.id.qbu_about_logo);
        // 0 keeps whatever image the layout already sets.
        if (getLogoId() != 0) {
            logo.setImageResource(getLogoId());
        }
        TextView appName = rootView.findViewById(R.id.qbu_about_app_name);
        TextView version = rootView.findViewById(R.id.qbu_IDTV_Version);
        // The label and version lookups can throw (for example NameNotFoundException). The error
        // is only logged, and the version tap listener is still attached afterwards.
        try {
            appName.setText(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()));
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version.setText(getString(R.string.qbu_version, info.versionName));
        } catch (Exception e) {
            DebugLog.log(e);
        }
        version.setOnClickListener(this);
        buildItems();
        return true;
    }

    /**
     * Rebuilds every row from scratch. removeAllViews runs first, so calling this again never
     * doubles the list. Rows follow the array order, and a duplicate id gives a duplicate row.
     */
    private void buildItems() {
        if (mRootView == null) {
            return;
        }
        LinearLayout items = mRootView.findViewById(R.id.qbu_about_items);
        View header = mRootView.findViewById(R.id.qbu_about_header);
        items.removeAllViews();
        boolean showHeader = false;
        LayoutInflater inflater = LayoutInflater.from(mRootView.getContext());
        for (int id : mSupportedItems) {
            if (id == ABOUT_ITEM_HEADER) {
                showHeader = true;
                continue;
            }
            int title = getItemTitle(id);
            // getItemTitle returns 0 for any id it doesn't map, so such ids are skipped rather
            // than shown as blank rows.
            if (title == 0) {
                continue;
            }
            TextView row = (TextView) inflater.inflate(R.layout.qbu_about_item, items, false);
            row.setText(title);
            // onClick reads this tag to find the entry; the fragment itself is the click listener.
            row.setTag(id);
            row.setOnClickListener(this);
            items.addView(row);
        }
        header.setVisibility(showHeader ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps each row id to its title string; 0 means the id gets no row.
     */
    private int getItemTitle(int id) {
        switch (id) {
            case ABOUT_ITEM_TUTORIAL:
                return R.string.qbu_tutorial;
            case ABOUT_ITEM_SOFTWARE_UPDATE:
                return R.string.qbu_software_update;
            case ABOUT_ITEM_REQUIREMENT:
                return R.string.qbu_system_requirements;
            case ABOUT_ITEM_LICENSE:
                return R.string.qbu_open_source_licenses;
            case ABOUT_ITEM_HELPDESK:
                return R.string.qbu_help_desk;
            case ABOUT_ITEM_DEVELOPER:
                return R.string.qbu_developer_options;
            case ABOUT_ITEM_DISCLAIMER:
                return R.string.qbu_disclaimer;
            case ABOUT_ITEM_RATE_APP:
                return R.string.qbu_rate_app;
            case ABOUT_ITEM_PRIVACY:
                return R.string.qbu_privacy;
            case ABOUT_ITEM_CONTACT_SUPPORT:
                return R.string.qbu_contact_support;
            default:
                return 0;
        }
    }

    @Override
    public void onClick(View v) {
        // The version text is checked by its view id first, because it is not a row and carries no
        // Integer tag.
        if (v.getId() == R.id.qbu_IDTV_Version) {
            onVersionTapped();
            return;
        }
        if (v.getTag() instanceof Integer) {
            onAboutItemClick((Integer) v.getTag());
        }
    }

    /**
     * Example: seven taps at 0, 400, … 2400 ms enable the log on the seventh tap. If the seventh
     * tap comes at 3100 ms instead, the window restarts and the count goes back to 1, because the
     * window is measured from the first tap, not the last.
     */
    private void onVersionTapped() {
        long now = SystemClock.elapsedRealtime();
        if (now - mFirstVersionTap > VERSION_TAP_WINDOW_MS) {
            mFirstVersionTap = now;
            mVersionTaps = 0;
        }
        mVersionTaps++;
        if (mVersionTaps >= VERSION_TAPS_FOR_DEBUG) {
            // After enabling, the count restarts but the window start does not, so further taps
            // inside the same three seconds count toward another seven.
            mVersionTaps = 0;
            DebugLog.setEnable(getActivity(), true);
            Toast.makeText(getActivity(), R.string.qbu_debug_log_enabled, Toast.LENGTH_SHORT).show();
        }
    }

    /** Carries out the about entry id. */
    protected void onAboutItemClick(int id) {
        // A detached fragment has no activity, so the click is dropped rather than starting pages
        // or dialogs.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        switch (id) {
            case ABOUT_ITEM_TUTORIAL:
                // Tutorial and software update prefer the subclass's fragment and fall back to its
                // activity class (see openPage).
                openPage(getTutorialFragment(), getTutorialClass());
                break;
            case ABOUT_ITEM_SOFTWARE_UPDATE:
                openPage(getSoftwareUpdateFragment(), getSoftwareUpdateClass());
                break;
            case ABOUT_ITEM_REQUIREMENT:
                showAssetPage(R.string.qbu_system_requirements, getRequirementFileName());
                break;
            case ABOUT_ITEM_LICENSE:
                showLicensePage();
                break;
            case ABOUT_ITEM_HELPDESK:
                // The boolean result of useCustomerPortal is not used here.
                useCustomerPortal(id);
                break;
            case ABOUT_ITEM_DEVELOPER: {
                // The developer page gets a handler that opens the help desk with
                // ABOUT_ITEM_DEVELOPER, so the subclass can tell where the request came from.
                // openPage gets no activity class here, so the page opens only when the host is a
                // QBU_Toolbar.
                QBU_DevelopFragment develop = new QBU_DevelopFragment();
                develop.enableCustomerPortal(new QBU_DevelopFragment.OnCustomerPortal() {
                    @Override
                    public void onStart() {
                        useCustomerPortal(ABOUT_ITEM_DEVELOPER);
                    }
                });
                openPage(develop, null);
                break;
            }
            case ABOUT_ITEM_DISCLAIMER: {
                String text = getString(R.string.qbu_disclaimer_text);
                String append = getDisclaimerAppendString();
                if (!TextUtils.isEmpty(append)) {
                    // The extra text is separated from the standard disclaimer by a blank line.
                    // Null or empty extra text leaves the disclaimer unchanged.
                    text = text + "\n\n" + append;
                }
                showText(R.string.qbu_disclaimer, text);
                break;
            }
            case ABOUT_ITEM_RATE_APP: {
                String pkg = !TextUtils.isEmpty(getLinkAppName()) ? getLinkAppName() : activity.getPackageName();
                try {
                    // With no app to handle market: links, startActivity throws, and the user sees
                    // a toast instead of a crash.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.qbu_no_app_store, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case ABOUT_ITEM_PRIVACY:
                showText(R.string.qbu_privacy, getString(R.string.qbu_privacy_text));
                break;
            case ABOUT_ITEM_CONTACT_SUPPORT:
                // Like the developer page, the contact form opens only inside a QBU_Toolbar host.
                openPage(new QBU_FeedbackEditFragment(), null);
                break;
            default:
                break;
        }
    }

    private void openPage(Fragment fragment, Class<?> activityClass) {
        FragmentActivity activity = getActivity();
        // In a QBU_Toolbar host, a given fragment is added to its main container with the up arrow
        // shown. Otherwise, if a class was given, a new activity is started. With neither, nothing
        // happens.
        if (fragment != null && activity instanceof QBU_Toolbar) {
            ((QBU_Toolbar) activity).addFragmentToMainContainer(fragment, true);
            ((QBU_Toolbar) activity).setActionBarDisplayHomeAsUpEnabled(true);
        } else if (activityClass != null && activity != null) {
            startActivity(new Intent(activity, activityClass));
        }
    }

    private void showText(int titleResId, String text) {
        new AlertDialog.Builder(getActivity())
                .setTitle(titleResId)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The asset is opened and closed only to test that it exists. An empty name or a missing asset
     * shows a toast instead of an empty page.
     */
    private void showAssetPage(int titleResId, String assetName) {
        boolean exists = false;
        if (!TextUtils.isEmpty(assetName)) {
            try {
                InputStream in = getActivity().getAssets().open(assetName);
                in.close();
                exists = true;
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        if (!exists) {
            Toast.makeText(getActivity(), R.string.qbu_page_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        WebView webView = new WebView(getActivity());
        webView.loadUrl("file:///android_asset/" + assetName);
        new AlertDialog.Builder(getActivity())
                .setTitle(titleResId)
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_about);
    }
}
