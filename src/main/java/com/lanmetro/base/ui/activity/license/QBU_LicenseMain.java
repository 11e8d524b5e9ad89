/*
 * Builds a list of open-source notice rows from two id arrays given by the subclass, looking up
 * each id in a fixed table of component name and licence kind. Tapping a row opens a dialog with
 * the full licence text. The common ids are listed before the app's own, each in the order given.
 * A back press is left to the base activity, which finishes it.
 */
package com.lanmetro.base.ui.activity.license;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;

/**
 * The open-source notices: one row per component of getCommonModuleList() and
 * getAPPLicenseList() (ids of the table below; unknown ids are left out). A row shows the
 * component's licence.
 */
public abstract class QBU_LicenseMain extends QBU_Toolbar {
    /**
     * Licence kinds are stored in the third column of COMPONENTS; getLicenseName and
     * getLicenseText map each kind to its string resources.
     */
    private static final int LICENSE_APACHE_2 = 0;
    private static final int LICENSE_BSD_MIT_APACHE = 1;
    private static final int LICENSE_VENDOR_TERMS = 2;

    /** id, component name, licence kind. */
    private static final Object[][] COMPONENTS = {
            {1000, "AndroidX AppCompat", LICENSE_APACHE_2},
            {1002, "AndroidX RecyclerView", LICENSE_APACHE_2},
            {1003, "AndroidX Fragment", LICENSE_APACHE_2},
            {1005, "AndroidX DrawerLayout", LICENSE_APACHE_2},
            {1006, "AndroidX SwipeRefreshLayout", LICENSE_APACHE_2},
            {1007, "AndroidX ViewPager", LICENSE_APACHE_2},
            {1008, "AndroidX Preference", LICENSE_APACHE_2},
            {1009, "AndroidX ConstraintLayout", LICENSE_APACHE_2},
            {1012, "Material Components for Android", LICENSE_APACHE_2},
            {1013, "Glide", LICENSE_BSD_MIT_APACHE},
            {1014, "Jackson", LICENSE_APACHE_2},
            {1015, "Apache Commons IO", LICENSE_APACHE_2},
            {1016, "Apache HttpComponents", LICENSE_APACHE_2},
            {1018, "EventBus", LICENSE_APACHE_2},
            {1019, "Universal Image Loader", LICENSE_APACHE_2},
            {3007, "AndroidX Core", LICENSE_APACHE_2},
            {3021, "WeChat Open SDK", LICENSE_VENDOR_TERMS},
            {3025, "Google Play services Tasks", LICENSE_VENDOR_TERMS},
            {3026, "AndroidX Lifecycle", LICENSE_APACHE_2},
    };

    protected abstract int[] getCommonModuleList();

    protected abstract int[] getAPPLicenseList();

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.qbu_license_main;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        // mActionBar is null when the frame has no toolbar to serve as action bar, so the title is
        // set only when there is one.
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.qbu_open_source_licenses);
        }
        setActionBarDisplayHomeAsUpEnabled(true);
        LinearLayout list = findViewById(R.id.qbu_license_list);
        addRows(list, getCommonModuleList());
        addRows(list, getAPPLicenseList());
        return true;
    }

    private void addRows(LinearLayout list, int[] ids) {
        // A null array adds no rows, and an empty one loops zero times.
        if (ids == null) {
            return;
        }
        for (int id : ids) {
            // Ids missing from the table are skipped, and an id given twice yields two rows.
            final Object[] component = findComponent(id);
            if (component == null) {
                continue;
            }
            final String name = (String) component[1];
            // Name and kind are final locals so the click listener below can keep them; the kind
            // is unboxed from the Integer stored in the table.
            final int licenseKind = (Integer) component[2];
            // The row is inflated with the list as parent for its layout params but is not
            // attached, because addView below attaches it.
            View row = LayoutInflater.from(this).inflate(R.layout.qbu_license_item, list, false);
            ((TextView) row.findViewById(R.id.qbu_license_name)).setText(name);
            ((TextView) row.findViewById(R.id.qbu_license_type)).setText(getLicenseName(licenseKind));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The OK button has no listener, so it only closes the dialog.
                    new AlertDialog.Builder(QBU_LicenseMain.this)
                            .setTitle(name)
                            .setMessage(getLicenseText(licenseKind))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            });
            list.addView(row);
        }
    }

    /**
     * Searches the table in order and returns the first row whose id column equals id, or null
     * when no row matches.
     */
    private static Object[] findComponent(int id) {
        for (Object[] component : COMPONENTS) {
            // The boxed id is unboxed to int, so the compare is by value: id 1013 matches the row
            // that holds Integer 1013.
            if ((Integer) component[0] == id) {
                return component;
            }
        }
        return null;
    }

    private String getLicenseName(int kind) {
        switch (kind) {
            case LICENSE_BSD_MIT_APACHE:
                return getString(R.string.qbu_license_bsd_mit_apache);
            case LICENSE_VENDOR_TERMS:
                return getString(R.string.qbu_license_vendor_terms);
            // Any kind other than the two listed falls back to the Apache 2.0 name, and
            // getLicenseText uses the same fallback.
            default:
                return getString(R.string.qbu_license_apache2);
        }
    }

    private String getLicenseText(int kind) {
        switch (kind) {
            case LICENSE_BSD_MIT_APACHE:
                return getString(R.string.qbu_license_bsd_mit_apache_text);
            case LICENSE_VENDOR_TERMS:
                return getString(R.string.qbu_license_vendor_terms_text);
            default:
                return getString(R.string.qbu_license_apache2_text);
        }
    }

    @Override
    protected boolean processBackPressed() {
        // Returning false lets QBU_Toolbar.onBackPressed fall through to the default handling,
        // which finishes this screen.
        return false;
    }
}
