package com.zendavel.qdk.qtshttp.exception;

/**
 * The login needs the two-step code or security answer (status 49), or the one given was wrong.
 */
public class QtsHttpNeedTwoStepException extends QtsHttpException {

    private String mLostPhone = "0";
    private int mEmergencyTryCount = 0;
    private int mEmergencyTryLimit = 0;

    public QtsHttpNeedTwoStepException(String lostPhone, int emergencyTryCount, int emergencyTryLimit) {
        super("two-step verification needed");
        mLostPhone = lostPhone;
        mEmergencyTryCount = emergencyTryCount;
        mEmergencyTryLimit = emergencyTryLimit;
    }

    /**
     * "1" when the user has marked the phone as lost.
     */
    public String getLostPhone() {
        return mLostPhone;
    }

    public int getEmergencyTryCount() {
        return mEmergencyTryCount;
    }

    public int getEmergencyTryLimit() {
        return mEmergencyTryLimit;
    }
}
