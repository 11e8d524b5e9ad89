/*
 * Holds one integer result code, starting at 0 (S_OK), alongside several groups of status
 * constants that serve as codes.
 */
package com.zendavel.qmail.common;

public class ResultValue{

    /**
     * Exception codes sit in the 6000 range, apart from the negative error codes and the small
     * positive success codes.
     */
    public static final int EXCEPTION_GENERAL = 6000;
    public static final int EXCEPTION_QtsMailAccountNotFoundException = 6001;
    public static final int EXCEPTION_QtsMailFolderNotFoundException = 6002;

    /**
     * Error codes are negative and listed out of numeric order; each value from -1 to -17 is used
     * exactly once in this group.
     */
    public static final int E_CONTROLLER_IS_NULL        = -9;
    public static final int E_NOT_SYSTEM_ADMIN_USER     = -10;
    public static final int E_NO_ENABLE_WEB             = -11;
    public static final int E_FIRMWARE_NOT_SUPPORTED    = -12;
    public static final int E_EMAIL_FAILED              = -17;
    public static final int E_OUTOF_MAX_NUMBER          = -15;
    public static final int E_APPVERSION_GREATER_THAN_MAXVERSION = -13;
    public static final int E_APPVERSION_NOT_SUPPORT    = -14;
    public static final int E_FOLDER_PATH_NO_WRITE_PERMISSION = -16;
    public static final int E_NO_ENABLE_STATION         = -8;
    public static final int E_CANCELLED                 = -7;
    public static final int E_PARAMETER_INVALID         = -6;
    public static final int E_NETWORK_DISCONNECTED        = -5;
    public static final int E_CONNECTION_FAIL           = -4;
    public static final int E_PERMISSION_ERROR          = -3;
    public static final int E_NO_CONSTRUCT              = -2;
    public static final int E_FAILED                    = -1;

    public static final int S_OK                 = 0;
    public static final int S_OK_APPVERSION_SUPPORT = 1;

    /**
     * Groups reuse values: VALIDATE_SUCCESS and S_OK_APPVERSION_SUPPORT are both 1, and
     * VALIDATE_UNKNOWN_ERROR equals E_FAILED. A code therefore has meaning only together with the
     * operation that produced it.
     */
    public static final int VALIDATE_SUCCESS							= 1;
    public static final int VALIDATE_PARAMETER_ERROR					= 2;
    public static final int VALIDATE_AURHENTICARION_ERROR				= 3;
    public static final int VALIDATE_ACCOUNT_NOT_EXIST					= 4;
    public static final int VALIDATE_UNKNOWN_ERROR                      = -1;
    public static final int VALIDATE_INVALID_GMAIL_FAILED				= 30;
    public static final int VALIDATE_LOGIN_FAILED 						= 31;
    public static final int VALIDATE_SAVE_FAILED 						= 32;
    public static final int VALIDATE_CANNOT_CONNECT_SERVER 				= 33;
    public static final int VALIDATE_GMAIL_OAUTH_WITH_DIFFERENT_EMAIL 	= 34;
    public static final int VALIDATE_GET_NO_TOKEN_FROM_MYQNAPCLOUD 		= 35;


    /**
     * RESULT_CUSTOMER_CANCELED is 0 and RESULT_CUSTOMER_OK is -1, the reverse of S_OK and
     * E_FAILED, so these codes must not be read against the general ones.
     */
    public static final int RESULT_CUSTOMER_CANCELED							= 0;
    public static final int RESULT_CUSTOMER_FIRST_USER							= 1;
    public static final int RESULT_CUSTOMER_OK								= -1;
    public static final int RESULT_CUSTOMER_LOGIN_IMMEDIATELY                = 100;

    /**
     * Reads as S_OK until a code is set.
     */
    private int resultCode = 0;
    public ResultValue() {
    }
    public int getResultCode() {
        return resultCode;
    }
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
