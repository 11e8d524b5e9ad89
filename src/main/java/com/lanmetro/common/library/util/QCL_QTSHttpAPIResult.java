package com.lanmetro.common.library.util;

/**
 * Holds the data object a NAS API call produced (for example the station info of a login).
 */
public class QCL_QTSHttpAPIResult {

    private Object mResultData = null;

    public void setResultData(Object resultData) {
        mResultData = resultData;
    }
}
