package com.lanmetro.base.wrapper.utility;

import com.lanmetro.base.wrapper.R;

import java.util.Locale;

/** The picture shown for a NAS in server lists, chosen from its model name. */
public class QBW_ServerDisplayHelper {

    private static final String[] NAS_MODEL_PREFIXES = {"TS-", "TVS-", "TBS-", "TES-", "TDS-", "HS-", "SS-", "TS"};

    /**
     * Rack-mount models end in "U" (optionally "-RP", e.g. "TS-1683XU-RP"), other known models
     * are desktop boxes; an empty or unknown name gives the unknown-NAS picture.
     */
    public static int getImageIdFromModelName(String modelName) {
        if (modelName == null) {
            return R.drawable.qbu_ic_nas_unknown;
        }
        String model = modelName.trim().toUpperCase(Locale.US);
        if (model.isEmpty()) {
            return R.drawable.qbu_ic_nas_unknown;
        }
        for (String prefix : NAS_MODEL_PREFIXES) {
            if (model.startsWith(prefix)) {
                if (model.endsWith("-RP")) {
                    model = model.substring(0, model.length() - 3);
                }
                return model.endsWith("U") ? R.drawable.qbw_ic_nas_rack : R.drawable.qbw_ic_nas_desktop;
            }
        }
        return R.drawable.qbu_ic_nas_unknown;
    }
}
