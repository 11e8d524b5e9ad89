package com.lanmetro.base.wrapper.utility;

import com.lanmetro.base.wrapper.R;

import java.util.Locale;

/** The picture shown for a NAS in server lists, chosen from its model name. */
public class QBW_ServerDisplayHelper {

    /**
     * Rack-mount models end in "U" (rack units, e.g. "NAS-8U"), other models are desktop boxes;
     * an empty name gives the unknown-NAS picture.
     */
    public static int getImageIdFromModelName(String modelName) {
        String model = modelName == null ? "" : modelName.trim().toUpperCase(Locale.US);
        if (model.isEmpty()) {
            return R.drawable.qbu_ic_nas_unknown;
        }
        return model.endsWith("U") ? R.drawable.qbw_ic_nas_rack : R.drawable.qbw_ic_nas_desktop;
    }
}
