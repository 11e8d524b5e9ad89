/*
 * Chooses which shared-module licenses and app-specific licenses the base license page lists,
 * given as integer ids that QBU_LicenseMain interprets.
 */
package com.zendavel.qmail.about;

import com.lanmetro.base.ui.activity.license.QBU_LicenseMain;

public class LicenseDeclareActivity extends QBU_LicenseMain {

    @Override
    protected int[] getCommonModuleList() {
        return new int[]{1000, 1002, 1003, 1005, 1006, 1007, 1008, 1009, 1012, 1013, 1014, 1015, 1016, 1018, 1019};
    }

    @Override
    protected int[] getAPPLicenseList() {
        return new int[]{
        		3021,
				3007,
				3026,
				3025
		};
    }
}
