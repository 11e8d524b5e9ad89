/*
 * Calls the cloud account, device and utility HTTPS services for one app. Its jobs are choosing
 * host names by server site and region, getting OAuth tokens, and fetching the signed-in account's
 * profile, organizations, device lists and one device's connection details. Each fetch reads the
 * stored credential through getToken and builds headers with generateRequestProperties. It then
 * sends a GET through connector or a POST through connectorByPost, parses the JSON answer into
 * instance fields that callers read through the getters, and leaves the server's last code in
 * mErrorCode. When a fetch meets the invalid-token code it usually invalidates the stored token,
 * asks signInQid for a refresh-token grant and calls itself again, unless the credential's refresh
 * behaviour is "biometric". Each call overwrites the results of the one before, and mConnection
 * holds the single connection that cancelRequest can cut.
 */
package com.zendavel.tutkcontroller;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import cloudlinkP2P.CloudlinkP2P;

import com.zendavel.cloud.QnapCloud;
import com.zendavel.qnapcloudlinkp2p.CloudAPIController;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;
import com.zendavel.tutkcontroller.definevalue.organization.OrganizationInfo;
import com.zendavel.tutkcontroller.definevalue.organization.OrganizationUser;
import com.zendavel.tutkcontroller.exception.CloudHttp4XxException;
import com.zendavel.tutkcontroller.exception.CloudHttp5XxException;
import com.zendavel.tutkcontroller.util.ParserHelper;
import com.lanmetro.common.library.database.QCL_ServerListDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_VlinkInfo;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.ping.QCL_MobilePingHelper;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_VlinkInfoHelper;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the Context constructor loads the app id, key, redirect URL and version, and most network
 * methods hand mContext to the region, credential and database helpers.
 */
public class VlinkController1_1 {

    /**
     * Values are in milliseconds, as HttpURLConnection.setConnectTimeout and setReadTimeout
     * expect; this one is 30 s and is the default of the three-argument connector and of
     * connectorByPost.
     */
    public static final int CONNECT_TIMEOUT = 30000;
    public static final int CONNECT_TIMEOUT_10SECOND = 10000;
    public static final int CONNECT_TIMEOUT_3SECOND = 3000;
    /**
     * Bounds two separate retry loops: connector and connectorByPost retry a 5xx HTTP answer up to
     * this many times, and fetchSearchAllInfo calls itself up to this many extra times when the
     * P2P call reports a 5xx status.
     */
    private static final int MAX_API_RETRY = 3;

    /**
     * parseDeviceInfo stores this as the vlink id when the network answer lists a cloud_link_p2p
     * resource, and "" otherwise; a non-empty vlink id is what lets fetchSearchAllInfo read the
     * geo part and skip the ping in its finally block.
     */
    public static final String VLINKID_QNAP_CLOUDLINKP2P = "USE_QNAP_CLOUDLINKP2P";
    /**
     * Header names that generateRequestProperties puts on every request it builds.
     */
    private static final String REQUEST_PROPERTY_APP_VER = "X-QNAP-APP-VER";
    private static final String REQUEST_PROPERTY_APP_ID = "X-QNAP-APP-ID";
    private static final String REQUEST_PROPERTY_FIRMWARE_VERSION = "X-QNAP-FIRMWARE";
    private static final String REQUEST_PROPERTY_DEVICE_HARDWARE_ID = "X-QNAP-DIGEST";
    private static final String REQUEST_PROPERTY_DEVICE_MODEL = "X-QNAP-MODEL";
    private static final String REQUEST_PROPERTY_CHECKSUM = "X-QNAP-CHECK";
    private static final String REQUEST_PROPERTY_DEVICE_NAME = "X-QNAP-DEVICE-HOSTNAME";
    private static final String REQUEST_PROPERTY_TIMESTAMP = "X-QNAP-TIME";
    /**
     * The Authorization header value is REQUEST_PROPERTY_BEARER followed directly by the token, so
     * the trailing space in that constant is the only separator.
     */
    private static final String REQUEST_PROPERTY_AUTHORIZATIOIN = "Authorization";
    private static final String REQUEST_PROPERTY_BEARER = "Bearer ";

    /**
     * Hosts for the geo search, chosen by getUtilityDomain; each site type has a pair, and the
     * second of each pair is used when the region check says China.
     */
    private static final String UTILITY_HOST_PRODUCTION_SITE = "edge.myqnapcloud.io";
    private static final String UTILITY_HOST_PRODUCTION_SITE_CHINA = "edge.api.myqnapcloud.cn";
    private static final String UTILITY_HOST_ALPHA_SITE = "edge.alpha.myqnapcloud.io";
    private static final String UTILITY_HOST_ALPHA_SITE_CHINA = "edge.api.alpha.myqnapcloud.cn";
    private static final String UTILITY_HOST_DEV_SITE = "edge.dev.myqnapcloud.io";
    private static final String UTILITY_HOST_DEV_SITE_CHINA = "edge.api.dev.myqnapcloud.cn";
    private static final String UTILITY_HOST_QA_SITE = "edge.qa-nr.myqnapcloud.io";
    private static final String UTILITY_HOST_QA_SITE_CHINA = "edge.api.qa-nr.myqnapcloud.cn";
    
    /**
     * Hosts for the device list, device search and network calls, chosen by getVlinkConnectDomain
     * with the same site/region pairing.
     */
    private static final String VLINK_HOST_PRODUCTION_SITE = "core2.myqnapcloud.io";
    private static final String VLINK_HOST_PRODUCTION_SITE_CHINA = "core2.api.myqnapcloud.cn";
    private static final String VLINK_HOST_ALPHA_SITE = "core2.alpha.myqnapcloud.io";
    private static final String VLINK_HOST_ALPHA_SITE_CHINA = "core2.api.alpha.myqnapcloud.cn";
    private static final String VLINK_HOST_DEV_SITE = "core2.dev.myqnapcloud.io";
    private static final String VLINK_HOST_DEV_SITE_CHINA = "core2.api.dev.myqnapcloud.cn";
    private static final String VLINK_HOST_QA_SITE = "core2.qa-nr.myqnapcloud.io";
    private static final String VLINK_HOST_QA_SITE_CHINA = "core2.api.qa-nr.myqnapcloud.cn";
    
    /**
     * Hosts for the OAuth token, sign-out and /me calls, chosen by getAccountConnectionDomain.
     */
    private static final String ACCOUNT_HOST_PRODUCTION_SITE = "auth.myqnapcloud.io";
    private static final String ACCOUNT_HOST_PRODUCTION_SITE_CHINA = "auth.api.myqnapcloud.cn";
    private static final String ACCOUNT_HOST_ALPHA_SITE = "auth.alpha.myqnapcloud.io";
    private static final String ACCOUNT_HOST_ALPHA_SITE_CHINA = "auth.api.alpha.myqnapcloud.cn";
    private static final String ACCOUNT_HOST_DEV_SITE = "auth.dev.myqnapcloud.io";
    private static final String ACCOUNT_HOST_DEV_SITE_CHINA = "auth.api.dev.myqnapcloud.cn";
    private static final String ACCOUNT_HOST_QA_SITE = "auth.qa-nr.myqnapcloud.io";
    private static final String ACCOUNT_HOST_QA_SITE_CHINA = "auth.api.qa-nr.myqnapcloud.cn";
    
    /**
     * Appended as ":443" to account and device URLs; the geo search URLs leave the port out, which
     * for https means the same default port.
     */
    private static final String VLINK_PORT = "443";
    /**
     * Compared case-insensitively against the device_type of the first search result to set
     * isQNELogin.
     */
    private static final String DEVICETYPE_QNE_ADRA = "QGD";
    private static final String DEVICETYPE_QNE = "QNE";
    
    private static final String VLINK_INFO_PATH = "/v1/services/vlink/";

    /**
     * Ends in "?" so the OFFSET_LIMIT query can follow directly; VLINK_MY_DEVICE_LIST holds the
     * same path.
     */
    private static final String VLINK_GET_DEVICE_LIST_V12 = "/v1.2/device?";
    private static final String VLINK_UTILITY_GEO_SEARCH = "/v1.1/utility/geo/search";

    private static final String VLINK_SERVICE_PORTS_PATH = "/v1/devices/services/portMapping/";

    private static final String VLINK_DEVICE_INFO = "/v1.2/device/search/";
    private static final String VLINK_DEVICE_SEARCH = "/v1.2/device/search?";
    private static final String VLINK_DEVICE_CONNECTION_INFO = "/v1.2/device/%s/network?";

    private static final String VLINK_MY_DEVICE_LIST = "/v1.2/device?";
    private static final String VLINK_SHARED_DEVICE_LIST = "/v1.2/device/sharedtome?";
    /**
     * Starts with "&" because it is appended after OFFSET_LIMIT: offset "0", limit "200" and id
     * "abc" give "/v1.2/device?offset=0&limit=200&organization_id=abc".
     */
    private static final String ORGANIZATION_ID = "&organization_id=%s";
    private static final String ORGANIZATION_ID_ALL = "&organization_id=all";
    private static final String OFFSET_LIMIT = "offset=%s&limit=%s";
    private static final String DEVICE_NAME = "device_name=%s";

    private static final String OAUTH_TOKEN = "/oauth/token";
    private static final String OAUTH_SIGNOUT = "/oauth/signout";
    private static final String OAUTH_TOKENINFO = "/oauth/tokeninfo?";
    private static final String ME_INFO = "/v1.2/me?";
    private static final String ME_ORGANIZATION_INFO = "/v1.2/me/organization?";

    // 0: dev, 1: QA, 2: alpha, 3: production
    private static int mCloudServerSiteType = 3;
    
    /**
     * Keyed by package name and filled once at the end of the Context constructor;
     * generateRequestProperties reads the app id back from mAppIdMap using mPackageName.
     */
    private HashMap<String, String> mAppNameMap;
    private HashMap<String, String> mAppIdMap;
    private HashMap<String, String> mAppKeyMap;

    /**
     * Taken from the asset data, not from Context.getPackageName, so it stays "" when the asset
     * could not be loaded.
     */
    private String mPackageName = "";

    private Context mContext = null;

    private String mAppVersion = "";
    private String mAppPackageName = "";
    private String mAppName = "";
    private String mAppId = "";
    private String mAppKey = "";
    /**
     * Sent as redirect_uri only in the authorization_code grant of signInQid.
     */
    private String mRedUrl = "";
    /**
     * Defaults to 3 and is replaced by the asset value; here it is only handed out through its
     * getter.
     */
    private int mFetchQidInfoVerion = 3;
    /**
     * fetchQidMeInfo sets this to the user_id of the profile, not to the qid argument it was
     * given.
     */
    private String mQid;
    private ArrayList<String> mPhoneList;
    private ArrayList<String> mEmailList;
    private String mQIDDisplayName;
    private String mQIDUserId;
    /**
     * Holds the token of the last request or sign-in; signInQid sets it to "" whenever it fails
     * after sending a request.
     */
    private String mAccessToken;
    private String mSearchDeviceId;
    private String mQIDSite;

    /**
     * fetchSearchAllInfo replaces this with an empty object before each lookup, and
     * parseDeviceInfo swaps in a filled one only after a successful parse.
     */
    private CloudDeviceConnectionInfo mCloudDeviceConnectionInfo;
    private ArrayList<CloudDeviceInfo> mMyDeviceList;
    private ArrayList<CloudDeviceInfo> mSharedToMeDeviceList;

    /**
     * The connection currently in use by connector or connectorByPost; both set it to null in
     * their finally blocks, so it is null between requests.
     */
    private HttpURLConnection mConnection;
    
    private ArrayList<OrganizationInfo> mOrganizationList;
    private ArrayList<CloudDeviceInfo> mOrganizationDeviceList;

    /**
     * Last result code: the server's "code" field, 9000001 after CloudHttp4XxException, 9000002
     * after CloudHttp5XxException, 1013001 when no access token was available, and -1 in the
     * device-list calls when the answer had no code.
     */
    private int mErrorCode = 0;
    /**
     * Set by fetchSearchAllInfo for the device it found, from the first result entry's
     * device_type.
     */
    public boolean isQNELogin = false;
    /**
     * Public IP written by getGeoInfo and updateLocationInfos.
     */
    private  String mDeviceIp = "";

    /**
     * Every list is created and every string set to "" so the getters return empty values, not
     * null, before any fetch has run; logging is switched on here and the Context constructor
     * replaces that setting.
     */
    public VlinkController1_1() {
        mAppNameMap = new HashMap<>();
        mAppIdMap = new HashMap<>();
        mAppKeyMap = new HashMap<>();
        mPhoneList = new ArrayList<>();
        mEmailList = new ArrayList<>();
        mQIDSite = "";
        mQid = "";
        mQIDDisplayName = "";
        mQIDUserId = "";
        mAccessToken = "";
        mSearchDeviceId = "";
        mDeviceIp = "";

        DebugLog.setEnable(true);
        mCloudDeviceConnectionInfo = new CloudDeviceConnectionInfo();
        mMyDeviceList = new ArrayList<CloudDeviceInfo>();
        mSharedToMeDeviceList = new ArrayList<CloudDeviceInfo>();
        
        mOrganizationList = new ArrayList<OrganizationInfo>();
        mOrganizationDeviceList = new ArrayList<CloudDeviceInfo>();
    }

    /**
     * Calls this() first so all fields exist, then sets debug mode from the app's debuggable flag
     * through DebugLog, loads the app id, key and redirect URL from the asset, and reads the
     * version name. With a null context none of that runs, and the three maps are filled under the
     * key "" with empty values.
     */
    public VlinkController1_1(Context context) {
        this();
        mContext = context;
        if (context != null) {
            boolean debugMode = DebugLog.isEnableDebugMode(context,((context.getApplicationInfo().flags &
                    ApplicationInfo.FLAG_DEBUGGABLE) != 0));
            DebugLog.setEnable(context,debugMode);
            DebugToast.setEnable(debugMode);
            loadDataFromAsset(context);
            // Must come after loadDataFromAsset, because the package name used as map key comes
            // from the asset.
            mPackageName = mAppPackageName;

            PackageManager pm = context.getPackageManager();
            try {
                // If the package is not found, mAppVersion stays "" and that empty value is later
                // sent as the REQUEST_PROPERTY_APP_VER header.
                mAppVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                DebugLog.log(e);
            }
        }
        DebugLog.log("App Version: " + mAppVersion);
        DebugLog.log("App Package name: " + mPackageName);
        DebugLog.log("App Name: " + mAppName);
        // These puts run after the asset load so the maps hold the loaded id and key under the
        // loaded package name.
        mAppNameMap.put(mPackageName, mAppName);
        mAppIdMap.put(mPackageName, mAppId);
        mAppKeyMap.put(mPackageName, mAppKey);
    }

    /**
     * Copies fields one at a time, so any exception, a null result included, is logged and leaves
     * the fields not yet copied at their defaults.
     */
    private void loadDataFromAsset(Context context) {
        try {
            QCL_VlinkInfo vlinkInfo = QCL_VlinkInfoHelper.loadDataFromAsset(context);
            mAppPackageName = vlinkInfo.mAppPackageName;
            mAppName = vlinkInfo.mAppName;
            mRedUrl = vlinkInfo.mRedUrl;
            mAppId = vlinkInfo.mAppId;
            mAppKey = vlinkInfo.mAppKey;
            mFetchQidInfoVerion = vlinkInfo.mFetchQidInfoVerion;

        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public int getmFetchQidInfoVerion() {
        return mFetchQidInfoVerion;
    }

    /**
     * Runs the region check on every call, so a change of region is picked up on the next request.
     */
    public String getVlinkConnectDomain(){
        boolean isInChina = QCL_RegionUtil.isInChina(mContext);
        return getVlinkConnectDomain(isInChina);
    }

    /**
     * A site type outside 0 to 3 leaves the domain "", which makes any URL built from it fail to
     * connect; for example type 3 outside China gives VLINK_HOST_PRODUCTION_SITE.
     */
    public String getVlinkConnectDomain(boolean isChina){
        String domain = "";

        if(mCloudServerSiteType == 2){
            domain = isChina?VLINK_HOST_ALPHA_SITE_CHINA:VLINK_HOST_ALPHA_SITE;
        }else if(mCloudServerSiteType == 3){
            domain = isChina?VLINK_HOST_PRODUCTION_SITE_CHINA:VLINK_HOST_PRODUCTION_SITE;
        }else if(mCloudServerSiteType == 0){
            domain = isChina?VLINK_HOST_DEV_SITE_CHINA:VLINK_HOST_DEV_SITE;
        }else if(mCloudServerSiteType == 1){
            domain = isChina?VLINK_HOST_QA_SITE_CHINA:VLINK_HOST_QA_SITE;
        }

        return domain;
    }

    /**
     * Site type 1 returns the same login host as type 2, because both branches hold the same pair
     * of strings.
     */
    public String getQIDLoginDomain(){
        String domain = "";

        boolean isInChina = QCL_RegionUtil.isInChina(mContext);
        if(mCloudServerSiteType == 2){
            domain = isInChina ? "alpha-account.zendavel.com.cn" : "alpha-account.zendavel.com";
        }else if(mCloudServerSiteType == 3){
            domain = isInChina ? "account.zendavel.com.cn" : "account.zendavel.com";
        }else if(mCloudServerSiteType == 0){
            domain = isInChina ? "dev-account.zendavel.com.cn" : "dev-account.zendavel.com";
        }else if(mCloudServerSiteType == 1){
            domain = isInChina ? "alpha-account.zendavel.com.cn" : "alpha-account.zendavel.com";
        }

        return domain;
    }

    public String getAccountConnectionDomain(){
        String domain = "";

        boolean isInChina = QCL_RegionUtil.isInChina(mContext);
        if(mCloudServerSiteType == 2){
            domain = isInChina ? ACCOUNT_HOST_ALPHA_SITE_CHINA : ACCOUNT_HOST_ALPHA_SITE;
        }else if(mCloudServerSiteType == 3){
            domain = isInChina ? ACCOUNT_HOST_PRODUCTION_SITE_CHINA : ACCOUNT_HOST_PRODUCTION_SITE;
        }else if(mCloudServerSiteType == 0){
            domain = isInChina ? ACCOUNT_HOST_DEV_SITE_CHINA : ACCOUNT_HOST_DEV_SITE;
        }else if(mCloudServerSiteType == 1){
            domain = isInChina ? ACCOUNT_HOST_QA_SITE_CHINA : ACCOUNT_HOST_QA_SITE;
        }

        return domain;
    }

    /**
     * Used only to build the geo search URL, which carries no explicit port.
     */
    private String getUtilityDomain(boolean isInChina){
        String domain = "";
        
        if(mCloudServerSiteType == 2){
            domain = isInChina ? UTILITY_HOST_ALPHA_SITE_CHINA : UTILITY_HOST_ALPHA_SITE;
        }else if(mCloudServerSiteType == 3){
            domain = isInChina ? UTILITY_HOST_PRODUCTION_SITE_CHINA : UTILITY_HOST_PRODUCTION_SITE;
        }else if(mCloudServerSiteType == 0){
            domain = isInChina ? UTILITY_HOST_DEV_SITE_CHINA : UTILITY_HOST_DEV_SITE;
        }else if(mCloudServerSiteType == 1){
            domain = isInChina ? UTILITY_HOST_QA_SITE_CHINA : UTILITY_HOST_QA_SITE;
        }


        return domain;
    }

    /**
     * The startsWith check is case-sensitive and keeps the manufacturer from appearing twice:
     * manufacturer "acme" with model "acme X1" gives "Acme X1", while model "X1" gives "Acme X1"
     * by prefixing the capitalized manufacturer.
     */
    public static String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) +" "+ model;
        }
    }

    /**
     * Upper-cases the first letter at the start and after each whitespace; a non-letter keeps the
     * flag set, so "9 abc def" becomes "9 Abc Def". Null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }

        char[] chars = s.toCharArray();
        String ret = "";
        boolean capitalizeNext = true;
        for (char c : chars) {
            if (capitalizeNext && Character.isLetter(c)) {
                ret += Character.toUpperCase(c);
                capitalizeNext = false;
            } else {
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                ret += c;
            }
        }
        return ret;
    }

    public String getQid() {
        return this.mQid;
    }

    public String getQIDDisplayName() {
        return mQIDDisplayName;
    }

    public String getQIDUserId() {
        return mQIDUserId;
    }

    /**
     * Returns the first address in the order the profile listed it, or "" when fetchQidMeInfo
     * found none.
     */
    public String getQIDPhone() {
        if (mPhoneList != null && !mPhoneList.isEmpty()) {
            return mPhoneList.get(0);
        }
        return "";
    }

    /**
     * Joins every stored number with QCL_CloudUtil.converDataListToString, or returns "" when the
     * list is empty.
     */
    public String getQIDPhoneList() {
        if (mPhoneList != null && !mPhoneList.isEmpty()) {
            return QCL_CloudUtil.converDataListToString(mPhoneList);
        }
        return "";
    }

    public String getQIDEmail() {
        if (mEmailList != null && !mEmailList.isEmpty()) {
            return mEmailList.get(0);

        }
        return "";
    }

    public String getQIDEmailList() {
        if (mEmailList != null && !mEmailList.isEmpty()) {
            return QCL_CloudUtil.converDataListToString(mEmailList);
        }
        return "";
    }

    public String getQIDSite() {
        return this.mQIDSite;
    }

    public String getSearchDeviceId() {
        return this.mSearchDeviceId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public CloudDeviceConnectionInfo getCloudDeviceConnectionInfo() {
        return mCloudDeviceConnectionInfo;
    }

    public ArrayList<CloudDeviceInfo> getMyDeviceList() {
        return mMyDeviceList;
    }

    public ArrayList<CloudDeviceInfo> getSharedToMeDeviceList() {
        return mSharedToMeDeviceList;
    }

    public int getErrorCode() {
        return this.mErrorCode;
    }
    
    /**
     * Builds the common headers from the app version, the app id stored under mPackageName, the OS
     * release, the Android id and the model name. The Authorization header is added only for a
     * non-empty token, which is why sign-in passes "" and the geo search passes no headers at all.
     */
    public HashMap<String, String> generateRequestProperties(String accessToken){
        HashMap<String, String> requestProperties = new HashMap<String, String>();
        requestProperties.put(REQUEST_PROPERTY_APP_VER, mAppVersion);
        requestProperties.put(REQUEST_PROPERTY_APP_ID, mAppIdMap.get(mPackageName));
        requestProperties.put(REQUEST_PROPERTY_FIRMWARE_VERSION, Build.VERSION.RELEASE);
        requestProperties.put(REQUEST_PROPERTY_DEVICE_HARDWARE_ID, QCL_AndroidDevice.getAndroidId(mContext));
        requestProperties.put(REQUEST_PROPERTY_DEVICE_MODEL, getDeviceModelName());

        if(!TextUtils.isEmpty(accessToken)){
            requestProperties.put(REQUEST_PROPERTY_AUTHORIZATIOIN, REQUEST_PROPERTY_BEARER + accessToken);
        }

        return requestProperties;
    }
    
    /**
     * Fetches the organizations the QID account belongs to.
     * @param  qid qid
     * @param  accessToken access token, taken from the stored credential when empty
     * @return number of organizations
     */    
    public int fetchQidMeOrganization(String qid, String accessToken) {
        // settingAsDefault marks that the token came from the stored credential; only then does an
        // invalid-token answer lead to invalidation and a refresh, so a token passed in by the
        // caller is never refreshed here.
        boolean settingAsDefault = false;
        // With neither a qid nor a token there is nothing to look up, so 0 is returned without a
        // request.
        if (TextUtils.isEmpty(qid) && TextUtils.isEmpty(accessToken)) {
            return 0;
        }
        DebugLog.log("fetchQidMeOrganization() called");
        String refreshTokenBehaviour = null;
        if(TextUtils.isEmpty(accessToken)){
            // getToken may already have refreshed an empty access token before it is read here.
            QnapCloud.Credential credencial = getToken(new QCL_CloudInfo("",qid,""));
            settingAsDefault = true;
            accessToken = credencial.getAccessToken();
            refreshTokenBehaviour = credencial.getRefreshBehavior();
        }

        mAccessToken = accessToken;
        try {
            String httpURL = "https://" + getAccountConnectionDomain() + ":" + VLINK_PORT + ME_ORGANIZATION_INFO;
            DebugLog.log("fetchQidMeOrganization httpURL = " + httpURL);

            HashMap<String, String> requestProperties = generateRequestProperties(accessToken);
            // Uses the 10 s timeout instead of the 30 s default.
            String response = connector(httpURL, requestProperties, true, CONNECT_TIMEOUT_10SECOND);

            DebugLog.log("fetchQidMeOrganization response: " + response);

            JSONObject jsonObj;
            // An empty answer, which connector returns for codes other than 200 and 400 to 417,
            // makes this throw; the general catch then returns 0.
            jsonObj = new JSONObject(response);
            JSONArray result = null;
            // getInt throws when the answer has no code field, which also ends in the general
            // catch and 0.
            this.mErrorCode = jsonObj.getInt("code");

            DebugLog.log("fetchQidMeOrganization response: " + response);

            //Success 0
            if (this.mErrorCode == 0) {
                if(jsonObj.has("result")){
                    // The list is cleared only for a successful answer that carries a result, so
                    // an error leaves the previous organizations in place.
                    this.mOrganizationList.clear();
                    // One map instance is handed to every parser call for this answer, so all
                    // entries of the array share it.
                    HashMap<String, ArrayList<OrganizationUser>> organIdUserActionMap = new HashMap<>();
                    result = jsonObj.getJSONArray("result");
                    for (int i = 0; i < result.length(); i++) {
                        OrganizationInfo organizationResult = ParserHelper.organizationResultParser(result.getJSONObject(i), organIdUserActionMap);
                        DebugLog.log("fetchQidMeOrganization organizationResult = "+organizationResult);
                        this.mOrganizationList.add(organizationResult);
                    }
                }
                DebugLog.log("fetchQidMeOrganization size: " + mOrganizationList.size());
                return mOrganizationList.size();
            } else if (this.mErrorCode == 1013001) { //invalid token
                if (settingAsDefault){
                    if (qid != null && !qid.isEmpty()) {
                        QnapCloud.Companion.getCredentialModel(mContext).invalidateAccessToken(qid);
                    }
                    // A biometric credential is not refreshed silently; the token has already been
                    // invalidated, and 0 is returned.
                    if(refreshTokenBehaviour != null && refreshTokenBehaviour.equals("biometric")){
                        return 0;
                    }
                    if (signInQid("refresh_token", "", "", "", new QCL_CloudInfo("",qid,""))) {
                        // Passing "" makes the retry read the refreshed credential again instead
                        // of reusing the rejected token.
                        return fetchQidMeOrganization(qid, "");
                    }
                }
                return 0;
            } else { // other error code
                return 0;
            }
        } catch (CloudHttp4XxException e4xx) {
            // Reached when the error body was empty; the method then returns 0 with this code set.
            this.mErrorCode = 9000001;
        } catch (CloudHttp5XxException e5xx) {
            this.mErrorCode = 9000002;
        }  catch (Exception e) {
            DebugLog.log(e);
        }
        return 0;        
    }
    
    /**
     * Loads the signed-in profile: emails, phones, display name, user id and site. It returns true
     * only for code 0 with a non-empty user_id, which becomes mQid. Earlier profile values are
     * cleared before the request, so a failed call leaves them empty, except mQIDSite, which is
     * not reset and changes only when an answer has a site.
     */
    public boolean fetchQidMeInfo(String qid, String accessToken) {
        boolean settingAsDefault = false;
        if (TextUtils.isEmpty(qid) && TextUtils.isEmpty(accessToken)) {
            return false;
        }
        DebugLog.log("fetchQidMeInfo() called");
        String refreshTokenBehaviour = null;
        if(TextUtils.isEmpty(accessToken)) {
            QnapCloud.Credential credencial = getToken(new QCL_CloudInfo("", qid, ""));
            settingAsDefault = true;
            accessToken = credencial.getAccessToken();
            refreshTokenBehaviour = credencial.getRefreshBehavior();
        }

        mAccessToken = accessToken;
        // A stored credential with no usable token is reported as the invalid-token code without
        // sending a request.
        if (accessToken == null || accessToken.isEmpty()) {
            mErrorCode = 1013001;
            return false;
        }

        //reset the old info
        mQid = "";
        if (mPhoneList == null) {
            mPhoneList = new ArrayList<>();
        } else {
            mPhoneList.clear();
        }
        if (mEmailList == null) {
            mEmailList = new ArrayList<>();
        } else {
            mEmailList.clear();
        }
        mQIDDisplayName = "";
        mQIDUserId = "";

        boolean isSuccess = false;
        try {
            if (accessToken != null && accessToken.isEmpty() == false) {
                String httpURL = "https://" + getAccountConnectionDomain() + ":" + VLINK_PORT + ME_INFO;
                DebugLog.log("fetchQidMeInfo httpURL = " + httpURL);

                HashMap<String, String> requestProperties = generateRequestProperties(accessToken);
                String response = connector(httpURL, requestProperties, true, CONNECT_TIMEOUT_10SECOND);
                JSONObject jsonObj = new JSONObject(response);

                this.mErrorCode = jsonObj.getInt("code");
                DebugLog.log("fetchQidMeInfo mErrorCode: " + mErrorCode);
                //Success 0
                if (this.mErrorCode == 0) {
                    JSONObject resultObj = jsonObj.getJSONObject("result");
                    if (resultObj.has("emails")) {
                        // getString returns the array's JSON text, which is parsed again as an
                        // array; only non-empty addresses are kept, in response order, so
                        // getQIDEmail returns the first one listed.
                        String emails = resultObj.getString("emails");
                        JSONArray emailArray = new JSONArray(emails);
                        for (int i = 0; i < emailArray.length(); i++) {
                            JSONObject emailitem = emailArray.getJSONObject(i);
                            boolean is_primary = false;
                            if (emailitem.has("is_primary")) {
                                is_primary = emailitem.getBoolean("is_primary");
                            }
                            boolean is_verified = false;
                            if (emailitem.has("is_verified")) {
                                is_verified = emailitem.getBoolean("is_verified");
                            }
                            String address = "";
                            if (emailitem.has("email")) {
                                address = emailitem.getString("email");
                            }
                            String added_on = "";
                            if (emailitem.has("added_on")) {
                                added_on = emailitem.getString("added_on");
                            }
                            if (!address.isEmpty()) {
                                mEmailList.add(address);
                            }
                        }
                    }
                    if (resultObj.has("phones")) {
                        String phones = resultObj.getString("phones");
                        JSONArray phoneArray = new JSONArray(phones);
                        for (int i = 0; i < phoneArray.length(); i++) {
                            JSONObject phoneitem = phoneArray.getJSONObject(i);
                            boolean is_primary = false;
                            if (phoneitem.has("is_primary")) {
                                is_primary = phoneitem.getBoolean("is_primary");
                            }
                            boolean is_verified = false;
                            if (phoneitem.has("is_verified")) {
                                is_verified = phoneitem.getBoolean("is_verified");
                            }
                            String number = "";
                            if (phoneitem.has("number")) {
                                number = phoneitem.getString("number");
                            }
                            String country_code = "";
                            if (phoneitem.has("country_code")) {
                                country_code = phoneitem.getString("country_code");
                            }
                            String added_on = "";
                            if (phoneitem.has("added_on")) {
                                added_on = phoneitem.getString("added_on");
                            }
                            // Only the number is stored; the country code is not joined to it.
                            if (!number.isEmpty()) {
                                mPhoneList.add(number);
                            }
                        }
                    }
                    if (resultObj.has("display_name")) {
                        mQIDDisplayName = resultObj.getString("display_name");
                    }
                    if (resultObj.has("user_id")) {
                        mQIDUserId = resultObj.getString("user_id");
                    }

                    if (resultObj.has("site")) {
                        mQIDSite = resultObj.getString("site");
                    }
                    DebugLog.log("fetchQidMeInfo mQIDSite: " + mQIDSite);
                    // The profile's user_id, not the qid argument, becomes the stored qid; an
                    // empty user_id makes the call return false.
                    mQid = mQIDUserId;
                    DebugLog.log("fetchQidMeInfo qid: " + mQid);
                    if (mQid != null && !mQid.isEmpty()) {
                        isSuccess = true;
                    }
                } else if (mErrorCode == 1013001) { //invalid token
                    // As in fetchQidMeOrganization, a refresh and retry happen only when the token
                    // came from the stored credential.
                    if(settingAsDefault){
                        DebugLog.log("fetchQidMeInfo invalid access token");
                        if (qid != null && !qid.isEmpty()) {
                            QnapCloud.Companion.getCredentialModel(mContext).invalidateAccessToken(qid);
                        }
                        if(refreshTokenBehaviour != null && refreshTokenBehaviour.equals("biometric")){
                            return false;
                        }
                        if (signInQid("refresh_token", "", "", "", new QCL_CloudInfo("",qid,""))) {
                            return fetchQidMeInfo(qid, "");
                        }
                    }
                    return false;
                } else { // other error code
                    return false;
                }
            }
        } catch (CloudHttp4XxException e4xx) {
            // An empty 4xx body means no JSON code to read, so this code stands in for it and
            // false is returned.
            this.mErrorCode = 9000001;
            return false;
        } catch (CloudHttp5XxException e5xx) {
            this.mErrorCode = 9000002;
            return false;
        } catch (Exception e) {
            // JSON errors, such as a missing result object, end here with isSuccess still false,
            // though lists may be partly filled.
            DebugLog.log(e);
        }
        return isSuccess;
    }

    /**
     * Posts the stored access token to the sign-out endpoint without the common headers and does
     * not check the answer. It returns true whenever no exception occurs, even if there was no
     * token to send. With removeClodudInfo the stored QID info is deleted from the database.
     */
    public boolean signOutQid(QCL_CloudInfo cloudinfo,boolean removeClodudInfo) {
        DebugLog.log("signOutQid() called");
        try {
            String accessToken = QnapCloud.Companion.getCredentialModel(mContext).getCredential(cloudinfo.getQid()).getAccessToken();
            if (accessToken != null && accessToken.isEmpty() == false) {
                String httpURL = "https://" + getAccountConnectionDomain() + ":" + VLINK_PORT + OAUTH_SIGNOUT;
                DebugLog.log("httpURL = " + httpURL);

                HashMap<String, String> requestProperties = new HashMap<String, String>();
                String response = "";
                ContentValues data = new ContentValues();
                data.put("access_token", accessToken);
                // An exception here, such as CloudHttp5XxException after retries, skips the
                // database delete and makes the method return false.
                response = connectorByPost(httpURL, requestProperties, getQuery(data), true);
                DebugLog.log("response: " + response);

            }
            if(removeClodudInfo) {
                QCL_CloudUtil.deleteQidInfoFromDB(mContext, cloudinfo.getQid());
            }
            return true;
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * Requests a token from the OAuth endpoint with the app's client id and secret in a form body,
     * adding the fields of the chosen grant type. On success both tokens are stored in the
     * credential model under the qid, or under "" when there is none, and true is returned. Any
     * failure after the request clears mAccessToken and returns false.
     */
    public boolean signInQid(String grant_type, String username, String password, String authorization_code, QCL_CloudInfo cloudInfo) {
        DebugLog.log("signInQid() called");
        if(cloudInfo == null){
            return false;
        }
        // The stored token is loaded first because the exchange_token grant sends it in the body.
        QnapCloud.Credential credencial = QnapCloud.Companion.getCredentialModel(mContext).getCredential(cloudInfo.getQid());
        mAccessToken = credencial.getAccessToken();
        String refreshToken = credencial.getRefreshToken();

        long curTime = System.currentTimeMillis();
        try {
            DebugLog.log("signInQid grantType: " + grant_type);
            // A refresh grant without a stored refresh token returns at once; this early return
            // skips the reset at the end, so mAccessToken keeps the stored value.
            if(grant_type.equals("refresh_token") && TextUtils.isEmpty(refreshToken)){
                return false;
            }else{
                String httpURL = "https://" + getAccountConnectionDomain() + ":" + VLINK_PORT + OAUTH_TOKEN;

                // "" leaves out the Authorization header; the client is identified by client_id
                // and client_secret in the body instead.
                HashMap<String, String> requestProperties = generateRequestProperties("");

                String response = "";
                ContentValues data = new ContentValues();
                data.put("client_id", mAppId);
                data.put("client_secret", mAppKey);

                // A grant type not listed here sends only the client id and secret, with no
                // grant_type field.
                if (grant_type.equals("authorization_code")) {
                    data.put("grant_type", "authorization_code");
                    data.put("code", authorization_code);
                    data.put("redirect_uri", mRedUrl);
                } else if (grant_type.equals("client_credentials")) {
                    data.put("grant_type", "client_credentials");
                } else if (grant_type.equals("exchange_token")) {
                    data.put("grant_type", "exchange_token");
                    data.put("access_token", mAccessToken);
                } else if (grant_type.equals("password")) {
                    data.put("grant_type", "password");
                    data.put("username", username);
                    data.put("password", password);
                } else if (grant_type.equals("refresh_token")) {
                    data.put("grant_type", "refresh_token");
                    data.put("refresh_token", refreshToken);
                }

                DebugLog.log("signInQid httpURL = " + httpURL);

                curTime = System.currentTimeMillis();
                // A 4xx answer with a body comes back as text here, so an OAuth error description
                // can still be read below; an empty 4xx body throws and ends in the catch.
                response = connectorByPost(httpURL, requestProperties, getQuery(data), true);

                JSONObject rootObj = new JSONObject(response);
                mAccessToken = rootObj.optString("access_token");
                if (!TextUtils.isEmpty(mAccessToken)) {
                    if (cloudInfo.getQid() != null && !cloudInfo.getQid().isEmpty()) {
                        // When the answer carries no new refresh token, the old one is stored
                        // again next to the new access token.
                        if (rootObj.has("refresh_token")) {
                            refreshToken = rootObj.getString("refresh_token");
                        }
                        QnapCloud.Companion.getCredentialModel(mContext).setCloudCredential(cloudInfo.getQid(), mAccessToken, refreshToken);
                    } else {
                        QnapCloud.Companion.getCredentialModel(mContext).setCloudCredential("", mAccessToken, refreshToken);
                    }
                    return true;

                } else {
                    String errorDesc = rootObj.optString("error_description");
                    DebugLog.log("signInQid error_description: " + errorDesc);
                    // Only this error description invalidates the whole credential, so later calls
                    // stop trying the rejected refresh token; other failures leave it stored.
                    if (errorDesc.contains("Invalid refresh token")) {
                        QnapCloud.Companion.getCredentialModel(mContext).invalidateCloudCredential(cloudInfo.getQid());
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        mAccessToken = "";
        return false;
    }

    /**
     * Clears the last code, for example before a new request whose result the caller wants to read
     * alone.
     */
    public void resetTokenErrorCode() {
        mErrorCode = 0;
    }

    /**
     * "" makes the request use organization_id=all, covering every organization of the account.
     */
    public boolean fetchOrganizationDeviceList(QCL_CloudInfo cloudInfo) {
        return fetchOrganizationDeviceList(cloudInfo, "");
    }
    
    /**
     * Fetches up to 200 devices from offset 0, for one organization or for all, and tags each as
     * belong type 4. A code other than 0 or the invalid-token code still returns true with an
     * empty list, so callers must read getErrorCode to tell those apart.
     */
    public boolean fetchOrganizationDeviceList(QCL_CloudInfo cloudInfo, String organizationID) {
        DebugLog.log("fetchOrganizationDeviceList() called : "+organizationID);
        if(cloudInfo == null){
            return false;
        }
        QnapCloud.Credential credencial = getToken(cloudInfo);
        mAccessToken = credencial.getAccessToken();
        String refreshTokenBehaviour = credencial.getRefreshBehavior();
        // getToken has already tried a refresh; an empty token now is reported as the
        // invalid-token code without a request.
        if (mAccessToken == null || mAccessToken.isEmpty()) {
            mErrorCode = 1013001;
            return false;
        }

        if (mOrganizationDeviceList != null) {
            mOrganizationDeviceList.clear();
        }
        if (mOrganizationDeviceList == null) {
            mOrganizationDeviceList = new ArrayList<CloudDeviceInfo>();
        }

        boolean isSuccess = false;
        try {
            if (TextUtils.isEmpty(mAccessToken) == false) {
                ArrayList<String> myDviceIdList = new ArrayList<>();
                // Only the first page of 200 is requested; more devices than that are not fetched.
                String offsetlimit = String.format(OFFSET_LIMIT, "0", "200");
                String organizationId = TextUtils.isEmpty(organizationID)?ORGANIZATION_ID_ALL:String.format(ORGANIZATION_ID, organizationID);
                String httpURL = "https://" + getVlinkConnectDomain() + ":" + VLINK_PORT + VLINK_GET_DEVICE_LIST_V12 + offsetlimit+organizationId;
                DebugLog.log("fetchOrganizationDeviceList httpURL = " + httpURL);
                String response = connector(httpURL, generateRequestProperties(mAccessToken), true);
                DebugLog.log("fetchOrganizationDeviceList response: " + response);

                JSONObject jsonObj = new JSONObject(response);

                // -1 is preset so an answer without a code counts as an error code, not as
                // success.
                this.mErrorCode = -1;
                JSONArray result = null;
                if (jsonObj.has("code")) {
                    this.mErrorCode = jsonObj.getInt("code");
                }
                if (jsonObj.has("result")) {
                    result = jsonObj.getJSONArray("result");
                }
                DebugLog.log("fetchOrganizationDeviceList mErrorCode: " + this.mErrorCode);
                if (this.mErrorCode == 0) {
                    if (result != null) {
                        for (int i = 0; i < result.length(); i++) {
                            CloudDeviceInfo deviceInfo = ParserHelper.cloudDeviceInfoParser(result.getString(i));
                            if (deviceInfo != null) {
                                // Belong types tag where a device came from: 4 here, 0 in
                                // fetchMyDeviceList and 1 in fetchSharedDeviceList.
                                deviceInfo.setBelongType(4);
                                this.mOrganizationDeviceList.add(deviceInfo);
                            }
                        }
                    }

                } else if (this.mErrorCode == 1013001) {
                    // The stored token is invalidated even for a biometric credential; the refresh
                    // and retry happen only for other behaviours.
                    QnapCloud.Companion.getCredentialModel(mContext).invalidateAccessToken(cloudInfo.getQid());
                    if(refreshTokenBehaviour == null || !refreshTokenBehaviour.equals("biometric")){
                        if (signInQid("refresh_token", "", "", "", cloudInfo)) {
                            return fetchOrganizationDeviceList(cloudInfo, organizationID);
                        }
                    }
                    return false;
                }

                isSuccess = true;
            }
        } catch (CloudHttp4XxException e4xx) {
            this.mErrorCode = 9000001;
        } catch (CloudHttp5XxException e5xx) {
            this.mErrorCode = 9000002;
        }  catch (Exception e) {
            DebugLog.log(e);
        }
        return isSuccess;
    }

    /**
     * Fetches up to 200 of the account's own devices, tagged belong type 0. Success needs code 0
     * and a result array; code 0 with no result falls to the last branch and returns false.
     */
    public boolean fetchMyDeviceList(QCL_CloudInfo cloudInfo) {
        DebugLog.log("fetchMyDeviceList() called");
        if(cloudInfo == null){
            return false;
        }
        QnapCloud.Credential credencial = getToken(cloudInfo);
        mAccessToken = credencial.getAccessToken();
        String refreshTokenBehaviour = credencial.getRefreshBehavior();
        if (mAccessToken == null || mAccessToken.isEmpty()) {
            mErrorCode = 1013001;
            return false;
        }

        // The list is cleared before the request, so any failure leaves it empty.
        if (mMyDeviceList != null) {
            mMyDeviceList.clear();
        }

        long queryStartTime = System.currentTimeMillis();
        long queryEndTime = 0;
        boolean isSuccess = false;
        try {
            if (mAccessToken != null && mAccessToken.length() > 0) {
                String offsetlimit = String.format(OFFSET_LIMIT, "0", "200");
                String httpURL = "https://" + getVlinkConnectDomain() + ":" + VLINK_PORT + VLINK_MY_DEVICE_LIST + offsetlimit;
                DebugLog.log("httpURL = " + httpURL);
                String response = "";

                long curTime = System.currentTimeMillis();
                response = connector(httpURL, generateRequestProperties(mAccessToken), true);

                curTime = System.currentTimeMillis();
                DebugLog.log("response: " + response);

                JSONObject jsonObj = new JSONObject(response);
                if (jsonObj.has("code")) {
                    this.mErrorCode = jsonObj.getInt("code");
                } else {
                    this.mErrorCode = -1;
                }
                JSONArray result = null;
                if (jsonObj.has("result")) {
                    result = jsonObj.getJSONArray("result");
                }
                // Entries the parser returns as null are skipped.
                if (this.mErrorCode == 0 && result != null) {
                    for (int i = 0; i < result.length(); i++) {
                        CloudDeviceInfo deviceInfo = ParserHelper.cloudDeviceInfoParser(result.getString(i));
                        if (deviceInfo != null) {
                            deviceInfo.setBelongType(0);
                            this.mMyDeviceList.add(deviceInfo);
                        }
                    }

                } else if (this.mErrorCode == 1013001) {
                    QnapCloud.Companion.getCredentialModel(mContext).invalidateAccessToken(cloudInfo.getQid());
                    if(refreshTokenBehaviour != null && refreshTokenBehaviour.equals("biometric")){
                        return false;
                    }
                    if (signInQid("refresh_token", "", "", "", cloudInfo)) {
                        return fetchMyDeviceList(cloudInfo);
                    }
                    return false;
                } else { // other error code
                    return isSuccess;
                }

                isSuccess = true;
            }
        } catch (CloudHttp4XxException e4xx) {
            this.mErrorCode = 9000001;
        } catch (CloudHttp5XxException e5xx) {
            this.mErrorCode = 9000002;
        }  catch (Exception e) {
            DebugLog.log(e);
        }
        return isSuccess;
    }

    /**
     * Fetches up to 200 devices shared with the account, tagged belong type 1. The code and result
     * fields are read with getInt and getJSONArray, so an answer missing either throws and returns
     * false. Entries carrying an "error" key are skipped.
     */
    public boolean fetchSharedDeviceList(QCL_CloudInfo cloudInfo) {
        DebugLog.log("getSharedDeviceList() called");
        if(cloudInfo == null){
            return false;
        }
        QnapCloud.Credential credencial = getToken(cloudInfo);
        mAccessToken = credencial.getAccessToken();
        String refreshTokenBehaviour = credencial.getRefreshBehavior();
        if (mAccessToken == null || mAccessToken.isEmpty()) {
            mErrorCode = 1013001;
            return false;
        }

        if (mSharedToMeDeviceList != null) {
            mSharedToMeDeviceList.clear();
        }

        long queryStartTime = System.currentTimeMillis();
        long queryEndTime = 0;
        boolean isSuccess = false;
        try {
            if (mAccessToken != null && mAccessToken.length() > 0) {
                String offsetlimit = String.format(OFFSET_LIMIT, "0", "200");
                String httpURL = "https://" + getVlinkConnectDomain() + ":" + VLINK_PORT + VLINK_SHARED_DEVICE_LIST + offsetlimit;
                DebugLog.log("httpURL = " + httpURL);
                String response = "";

                long curTime = System.currentTimeMillis();
                response = connector(httpURL, generateRequestProperties(mAccessToken), true);

                curTime = System.currentTimeMillis();
                DebugLog.log("response: " + response);

                JSONObject jsonObj = new JSONObject(response);
                mErrorCode = jsonObj.getInt("code");
                JSONArray result;
                if (mErrorCode == 0) {
                    result = jsonObj.getJSONArray("result");
                    if (result != null) {
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject resultObj = result.getJSONObject(i);
                            if (!resultObj.has("error")) {
                                // The parser receives the entry as JSON text through
                                // result.getString(i), the same entry just checked for an error
                                // key.
                                CloudDeviceInfo deviceInfo = ParserHelper.cloudDeviceInfoParser(result.getString(i));
                                if (deviceInfo != null) {
                                    deviceInfo.setBelongType(1);
                                    mSharedToMeDeviceList.add(deviceInfo);
                                }
                            }

                        }
                    }

                } else if (mErrorCode == 1013001) {
                    QnapCloud.Companion.getCredentialModel(mContext).invalidateAccessToken(cloudInfo.getQid());
                    if(refreshTokenBehaviour != null && refreshTokenBehaviour.equals("biometric")){
                        return false;
                    }
                    if (signInQid("refresh_token", "", "", "", cloudInfo)) {
                        return fetchSharedDeviceList(cloudInfo);
                    }
                    return false;
                } else { // other error code
                    return isSuccess;
                }

                isSuccess = true;
            }
        } catch (CloudHttp4XxException e4xx) {
            mErrorCode = 9000001;
        } catch (CloudHttp5XxException e5xx) {
            mErrorCode = 9000002;
        } catch (Exception e) {
            DebugLog.log(e);
        }
        long curTime = System.currentTimeMillis();
        return isSuccess;
    }
    
    /**
     * When the stored access token is empty but a refresh token exists, this tries a refresh
     * grant, unless the behaviour is biometric, and then reads the credential again. The signInQid
     * result is ignored because the re-read shows whether a new token was stored. The returned
     * token may still be empty, which callers check.
     */
    private QnapCloud.Credential getToken(QCL_CloudInfo cloudInfo){
        QnapCloud.Credential cloudCredencial = QnapCloud.Companion.getCredentialModel(mContext).getCredential(cloudInfo.getQid());
        if(TextUtils.isEmpty(cloudCredencial.getAccessToken()) && !TextUtils.isEmpty(cloudCredencial.getRefreshToken())) {
            DebugLog.log("checkToken() access token empty, try to get access token from refresh token");
            // Objects.equals also handles a null refresh behaviour, which then counts as
            // non-biometric.
            if(!Objects.equals(cloudCredencial.getRefreshBehavior(), "biometric")){
                signInQid("refresh_token", "", "", "", cloudInfo);
            }
            cloudCredencial = QnapCloud.Companion.getCredentialModel(mContext).getCredential(cloudInfo.getQid());
        }
        
        return cloudCredencial;
    }

    /**
     * Resolves how to reach one device. It checks cloud access permission, calls
     * cloudlink_p2p_get_cloud_info with the device name and token, and reads the device, geo_info
     * and network parts, each holding a status_code and data. On success it stores the device id,
     * the isQNELogin flag, the connection info and the client's public IP. A 5xx status retries by
     * recursion with retryCount + 1, and a successful token refresh restarts at 0; clearCache is
     * only passed along.
     */
    public boolean fetchSearchAllInfo(QCL_CloudInfo cloudInfo, int retryCount, boolean clearCache) {
        DebugLog.log("P2PSessionJob - fetchSearchAllInfo() retryCount:" + retryCount);

        // The API controller is given the common headers without a token before every lookup.
        CloudAPIController.getInstance().initSetting(mContext,generateRequestProperties(""));
        DebugLog.logLoginTimeStart("Get Cloud Device Connect Info");
        long queryStartTime = System.currentTimeMillis();
        long queryEndTime = 0;

        String queryStatus = "Failure";
        String queryFailureReason = "Unknown Error";
        // Opened for every call and closed in the finally block, including the early returns.
        QCL_ServerListDatabaseManager mServerManager = new QCL_ServerListDatabaseManager(mContext);
        String serverUniqueId = cloudInfo.getServerUniqueID();

        try {
            // Only servers with no stored cloud_qid go through the permission check; a server
            // linked to a QID skips it. The early returns here still run the finally block, so
            // analytics record "Unknown Error".
            if(TextUtils.isEmpty(mServerManager.getColumnValueByUniqueId(serverUniqueId, "cloud_qid"))){
                boolean hasCloudAccessPermission;
                try{
                    hasCloudAccessPermission = mServerManager.hasCloudAccessPermission(serverUniqueId);
                }catch (Exception e){
                    e.printStackTrace();
                    return false;
                }
                if (serverUniqueId == null || serverUniqueId.isEmpty() || !hasCloudAccessPermission) {
                    DebugLog.log("210913 - fetchSearchDeviceId() not hasCloudAccessPermission, serverUniqueId:"+serverUniqueId);
                    return false;
                }
            }

            DebugLog.log("P2PSessionJob - fetchSearchAllInfo qid:"+cloudInfo.getQid());
            // Reset before the lookup so a failed call leaves an empty device id and empty
            // connection info, never values from an earlier device.
            mSearchDeviceId = "";
            mCloudDeviceConnectionInfo = new CloudDeviceConnectionInfo();
            QnapCloud.Credential credencial = getToken(cloudInfo);
            String accessToken = credencial.getAccessToken();
            String refreshToken = credencial.getRefreshToken();
            String refreshTokenBehaviour = credencial.getRefreshBehavior();
            String deviceName = cloudInfo.getDeviceName();

            mAccessToken = accessToken;
            // An empty token is reported as the invalid-token code here without a refresh, since
            // getToken has already tried one.
            if (accessToken != null && !accessToken.isEmpty()) {
                // An empty device name falls through to the final return false without changing
                // mErrorCode.
                if (accessToken != null && accessToken.length() > 0 && deviceName != null && deviceName.length() > 0) {
                    DebugLog.log("P2PSessionJob -  fetchSearchAllInfo deviceName: " + deviceName);

                    String response = "";

                    String geoInfoData = "";
                    int geoInfoStatusCode = 0;

                    response = CloudlinkP2P.cloudlink_p2p_get_cloud_info(deviceName, mAccessToken);

                    DebugLog.log("P2PSessionJob - response: " + response);
                    JSONObject rootObject = new JSONObject(response);
                    // optString gives "" for a missing part; an empty device part returns false
                    // just below.
                    String deviceData = rootObject.optString("device");
                    String geoData = rootObject.optString("geo_info");
                    String networkData = rootObject.optString("network");
                    long curTime = System.currentTimeMillis();

                    DebugLog.log("P2PSessionJob - deviceData: " + deviceData);
                    DebugLog.log("P2PSessionJob - geo_info: " + geoData);
                    DebugLog.log("P2PSessionJob - network: " + networkData);

                    String networkDataJSON = "";
                    int networkStatusCodeData = 0;
                    if(TextUtils.isEmpty(deviceData)){
                        return false;
                    }


                    JSONObject deviceJsonObj = new JSONObject(deviceData);
                    deviceData = deviceJsonObj.optString("data");
                    int statusCodeData = deviceJsonObj.optInt("status_code");

                    DebugLog.log("P2PSessionJob - deviceData: " + deviceData);
                    DebugLog.log("P2PSessionJob - deviceStatusCode: " + statusCodeData);
                    // For 400 to 417 the call fails only when the body has no "code"; a body with
                    // a code is parsed below like a 200, so server codes such as the invalid-token
                    // code are still handled.
                    if (statusCodeData >= 400 && statusCodeData <= 417) {
                        if (TextUtils.isEmpty(deviceData) || !deviceData.contains("code")) {
                            queryFailureReason = "Cloud 4xx Error";
                            mErrorCode = 9000001;
                            return false;
                        }
                    } else if (statusCodeData >= 500 && statusCodeData <= 510) {
                        // For 500 to 510, retryCount 0 leads to calls with 1, 2 and 3, and at 3
                        // the method gives up with 9000002, so at most four lookups are made. Each
                        // nested call runs its own finally block and analytics entry.
                        if (retryCount < MAX_API_RETRY) {
                            return fetchSearchAllInfo(cloudInfo, retryCount + 1, clearCache);
                        } else {
                            queryFailureReason = "Cloud 5xx Error";
                            mErrorCode = 9000002;
                            return false;
                        }

                    } else if (statusCodeData != 200
                            || TextUtils.isEmpty(deviceData) || deviceData.equals("null") || !deviceData.contains("code")) {
                        return false;
                    }

                    JSONObject deviceObj = new JSONObject(deviceData);
                    mErrorCode = deviceObj.optInt("code");
                    DebugLog.log("P2PSessionJob - deviceData mErrorCode: " + mErrorCode);
                    // This code clears the server's cloud access permission, so later lookups for
                    // a server without a cloud_qid stop at the permission check above.
                    if (mErrorCode == 1020027) {
                        DebugLog.log("210913 - mErrorCode is 1020027");
                        mServerManager.setCloudAccessPermission(serverUniqueId, false);
                        return false;
                    } else if (mErrorCode == 0) {
                        JSONArray resultObj = deviceObj.getJSONArray("result");
                        // An empty result is reported as 1000004 with the reason "Json Parse
                        // Fail".
                        if (resultObj.length() == 0) {
                            mErrorCode = 1000004;
                            queryFailureReason = "Json Parse Fail";
                            DebugLog.log("P2PSessionJob - resultArray.length() = 0");
                            return false;
                        }
                        // Reset for each lookup, then set from the device_type inside the "info"
                        // object of the first result entry only.
                        isQNELogin = false;
                        JSONObject jsonObject = resultObj.getJSONObject(0);
                        if (jsonObject.has("info")){
                            jsonObject = resultObj.getJSONObject(0).getJSONObject("info");
                            if(jsonObject.has("device_type")){
                                String deviceType =     jsonObject.getString("device_type");
                                
                                if (deviceType.equalsIgnoreCase(DEVICETYPE_QNE)
                                        || deviceType.equalsIgnoreCase(DEVICETYPE_QNE_ADRA)) {
                                    isQNELogin = true;
                                }
                            }

                        }
                            
                        if (resultObj.getJSONObject(0).has("device_id")) {
                            mSearchDeviceId = resultObj.getJSONObject(0).getString("device_id");
                        }
                        DebugLog.log("P2PSessionJob - deviceData mSearchDeviceId: " + mSearchDeviceId);
                        // Without a device id the network part is not read and the call fails.
                        if (TextUtils.isEmpty(mSearchDeviceId)) {
                            return false;
                        }

                        // The network part is read only after the device part succeeded; an empty
                        // network part makes this constructor throw, which ends in the catch with
                        // false.
                        JSONObject networkJsonObj = new JSONObject(networkData);
                        networkDataJSON = networkJsonObj.optString("data");
                        networkStatusCodeData = networkJsonObj.optInt("status_code");
                        DebugLog.log("P2PSessionJob - networkData : " + networkDataJSON);
                        DebugLog.log("P2PSessionJob - networkStatusCodeData : " + networkStatusCodeData);
                        if (networkStatusCodeData >= 400 && networkStatusCodeData <= 417) {
                            if (TextUtils.isEmpty(networkDataJSON) || !networkDataJSON.contains("code")) {
                                queryFailureReason = "Cloud 4xx Error";
                                mErrorCode = 9000001;
                                return false;
                            }
                        } else if (networkStatusCodeData >= 500 && networkStatusCodeData <= 510) {
                            if (retryCount < MAX_API_RETRY) {
                                return fetchSearchAllInfo(cloudInfo, retryCount + 1, clearCache);
                            } else {
                                queryFailureReason = "Cloud 5xx Error";
                                mErrorCode = 9000002;
                                return false;
                            }
                        } else if (networkStatusCodeData != 200
                                || TextUtils.isEmpty(networkDataJSON) || networkDataJSON.equals("null") || !networkDataJSON.contains("code")) {
                            return false;
                        }

                        // parseDeviceInfo replaces mCloudDeviceConnectionInfo only on success. On
                        // failure the empty object created at the top of this method stays in
                        // place. That object is never null, so the return value of parseDeviceInfo
                        // tells success from failure.
                        if (!parseDeviceInfo(networkDataJSON, cloudInfo, refreshToken, clearCache, refreshTokenBehaviour)
                                || mCloudDeviceConnectionInfo == null) {
                            return false;
                        }
                        queryStatus = "Success";
                        queryFailureReason = "";
                        // The geo part is read only when parseDeviceInfo set a vlink id, meaning a
                        // cloud_link_p2p resource was listed; otherwise the client public IP stays
                        // unset.
                        if (!TextUtils.isEmpty(mCloudDeviceConnectionInfo.getVlinkId())) {
                            JSONObject geoJsonObj = new JSONObject(geoData);
                            geoInfoData = geoJsonObj.optString("data");
                            geoInfoStatusCode = geoJsonObj.optInt("status_code");
                            DebugLog.log("P2PSessionJob - geoinfoData : " + geoInfoData);
                            DebugLog.log("P2PSessionJob - geoinfoStatusCodeData : " + geoInfoStatusCode);
                            if (!TextUtils.isEmpty(geoInfoData)) {
                                String publicIP = "";
                                JSONObject geoInfoJSONData = new JSONObject(geoInfoData);
                                // A missing code counts as -1; public_ip falls back to
                                // public_ipv6, and "" is stored when the geo answer has neither or
                                // reports an error.
                                int geoInforesultCode = geoInfoJSONData.optInt("code", -1);
                                if (geoInforesultCode == 0) {
                                    JSONObject result = geoInfoJSONData.getJSONObject("result");
                                    publicIP = result.optString("public_ip", "");
                                    if (publicIP.isEmpty()) {
                                        publicIP = result.optString("public_ipv6", "");
                                    }
                                }

                                DebugLog.log("P2PSessionJob - public_ip : " + publicIP);
                                mCloudDeviceConnectionInfo.setClientPublicIp(publicIP);
                            }
                        }
                        DebugLog.log("P2PSessionJob - vlinkid  : " + mCloudDeviceConnectionInfo.getVlinkId());
                        return true;
                    } else if (mErrorCode == 1013001) { //invalid token
                        queryFailureReason = "Invalid Access Token";
                        // Returns whatever the refreshed retry returns, but this outer call still
                        // records its own analytics as a failure with this reason.
                        return processInvalidAccessToken(cloudInfo, refreshToken, clearCache, refreshTokenBehaviour);
                    }
                }

            }else{//accessToken is null or empty
                mErrorCode = 1013001;
            }
        } catch (Exception e) {
            // JSON errors end here and the method returns false after the finally block.
            e.printStackTrace();
        } finally {
            // Logs the lookup time with address counts on success, for example "lan:2 wan:1 ddns:0
            // p2p:1" for two LAN IPv4, one WAN IPv4, no DDNS and a P2P resource, or with the
            // failure reason otherwise.
            queryEndTime = System.currentTimeMillis();
            DebugLog.logLoginTimeEnd("Get Cloud Device Connect Info", (queryStatus.equals("Success") && mCloudDeviceConnectionInfo != null ?
                            ("lan:" + (mCloudDeviceConnectionInfo.getLanIpV4List().size() + mCloudDeviceConnectionInfo.getLanIpV6List().size()) +
                                    " wan:" + (mCloudDeviceConnectionInfo.getWanIpV4List().size() + mCloudDeviceConnectionInfo.getWanIpV6List().size()) +
                                    " ddns:" + mCloudDeviceConnectionInfo.getDdnsList().size() +
                                    " p2p:" + (mCloudDeviceConnectionInfo.isConnectByQUTK() ? 1 : 0))
                            : queryFailureReason));
            if(cloudInfo != null) {
                QCL_PrivacyUtil.addCgiAnalytics(mContext, "myQNAPcloud", "Get Connect Info", queryStartTime, queryEndTime, "", queryStatus, queryFailureReason, cloudInfo.getServerUniqueID());
            }

            // After a failure the connection info is the empty object created above, so the ping
            // runs after every failure and after any success without a P2P resource.
            if(mCloudDeviceConnectionInfo == null || TextUtils.isEmpty(mCloudDeviceConnectionInfo.getVlinkId())) {
                QCL_MobilePingHelper.doPing(mContext);
            }
            mServerManager.close();
        }

        return false;
    }

    /**
     * Biometric credentials return false without a refresh. An empty qid gets a client_credentials
     * token stored under ""; a non-empty qid gets its token invalidated and a refresh grant. On
     * success fetchSearchAllInfo starts again with retryCount 0, so 5xx retries count from zero
     * again.
     */
    private boolean processInvalidAccessToken(QCL_CloudInfo cloudInfo, String refreshToken, boolean clearCache, String refreshTokenBehaviour){
        if(refreshTokenBehaviour != null && refreshTokenBehaviour.equals("biometric")){
            return false;
        }
        DebugLog.log("P2PSessionJob - try to use refresh token to exchange new access token ");
        if(cloudInfo != null && cloudInfo.getQid().isEmpty()){
            QnapCloud.Companion.getCredentialModel(mContext).invalidateAccessToken("");
            if(signInQid("client_credentials", "", "", "", cloudInfo)){
                return fetchSearchAllInfo(cloudInfo,0,clearCache);
            }
        }else{
            if(cloudInfo != null) QnapCloud.Companion.getCredentialModel(mContext).invalidateAccessToken(cloudInfo.getQid());
            DebugLog.log("1128 - P2PSessionJob - try to use refresh token to exchange new access token ");
            if (signInQid("refresh_token", "", "", "", cloudInfo)) {

                DebugLog.log("1128 - P2PSessionJob - signInQid success, try to fetchSearchAllInfo again");
                return fetchSearchAllInfo(cloudInfo,0,clearCache);
            }

        }
        return false;
    }

    /**
     * Fills a local CloudDeviceConnectionInfo and assigns it to the field only after every
     * resource parsed, so a half-parsed answer is never seen. Code 0 returns true; the
     * invalid-token code returns the result of processInvalidAccessToken, which may already hold a
     * fresh lookup; any other code returns false. Only JSONException is caught here.
     */
    private boolean parseDeviceInfo(String data, QCL_CloudInfo cloudInfo, String refreshToken, boolean clearCache, String refreshTokenBehaviour){
        if(TextUtils.isEmpty(data)){
            return false;
        }
		CloudDeviceConnectionInfo cloudDeviceConnectionInfo = new CloudDeviceConnectionInfo();
		try {
			JSONObject jsonObj = new JSONObject(data);
			mErrorCode = jsonObj.getInt("code");
			JSONObject result;
			JSONArray resources;
			if (this.mErrorCode == 0) {
				result = jsonObj.getJSONObject("result");
				resources = result.getJSONArray("resources");
				JSONObject resourceObj;
				// Entries without a type are ignored; an entry of type wan_ip, lan_ip or ddns
				// without a protocol makes getString throw, and the whole parse then returns
				// false.
				for (int i = 0; i < resources.length(); i++) {
					resourceObj = resources.getJSONObject(i);
					if (resourceObj.has("type")) {
						if (resources.getJSONObject(i).getString("type").equals("wan_ip")) {
							if (resources.getJSONObject(i).getString("protocol").equalsIgnoreCase("http")) {
								// Each http entry overwrites the port, so when several are listed
								// the last one wins; ddns http entries write the same external
								// port.
								cloudDeviceConnectionInfo.setExternalPort(resources.getJSONObject(i).getInt("port"));
								if (resources.getJSONObject(i).has("ipv4")) {
									// Both branches add the address only when it is not already
									// there, so the same IPv4 listed twice is stored once; an
									// entry with both ipv4 and ipv6 contributes only its ipv4.
									if (cloudDeviceConnectionInfo.getWanIpV4List().size() == 0) {
										cloudDeviceConnectionInfo.getWanIpV4List().add(resources.getJSONObject(i).getString("ipv4"));
									} else {
										if (!cloudDeviceConnectionInfo.getWanIpV4List().contains(resources.getJSONObject(i).getString("ipv4"))) {
											cloudDeviceConnectionInfo.getWanIpV4List().add(resources.getJSONObject(i).getString("ipv4"));
										}
									}
								} else if (resources.getJSONObject(i).has("ipv6")) {
									if (cloudDeviceConnectionInfo.getWanIpV6List().size() == 0) {
										cloudDeviceConnectionInfo.getWanIpV6List().add(resources.getJSONObject(i).getString("ipv6"));
									} else {
										if (!cloudDeviceConnectionInfo.getWanIpV6List().contains(resources.getJSONObject(i).getString("ipv6"))) {
											cloudDeviceConnectionInfo.getWanIpV6List().add(resources.getJSONObject(i).getString("ipv6"));
										}
									}
								}
							} else if (resources.getJSONObject(i).getString("protocol").equalsIgnoreCase("https")) { //HTTPS for external ssl info
								cloudDeviceConnectionInfo.setExternalSslPort(resources.getJSONObject(i).getInt("port"));
							}
						} else if (resources.getJSONObject(i).getString("type").equals("lan_ip")) {
							if (resources.getJSONObject(i).getString("protocol").equalsIgnoreCase("http")) {
								cloudDeviceConnectionInfo.setInternalPort(resources.getJSONObject(i).getInt("port"));
								if (resources.getJSONObject(i).has("ipv4")) {
									if (cloudDeviceConnectionInfo.getLanIpV4List().size() == 0) {
										cloudDeviceConnectionInfo.getLanIpV4List().add(resources.getJSONObject(i).getString("ipv4"));
									} else {
										if (!cloudDeviceConnectionInfo.getLanIpV4List().contains(resources.getJSONObject(i).getString("ipv4"))) {
											cloudDeviceConnectionInfo.getLanIpV4List().add(resources.getJSONObject(i).getString("ipv4"));
										}
									}
								} else if (resources.getJSONObject(i).has("ipv6")) {
									if (cloudDeviceConnectionInfo.getLanIpV6List().size() == 0) {
										cloudDeviceConnectionInfo.getLanIpV6List().add(resources.getJSONObject(i).getString("ipv6"));
									} else {
										if (!cloudDeviceConnectionInfo.getLanIpV6List().contains(resources.getJSONObject(i).getString("ipv6"))) {
											cloudDeviceConnectionInfo.getLanIpV6List().add(resources.getJSONObject(i).getString("ipv6"));
										}
									}
								}
							} else if (resources.getJSONObject(i).getString("protocol").equalsIgnoreCase("https")) {
								cloudDeviceConnectionInfo.setInternalSslPort(resources.getJSONObject(i).getInt("port"));
							}
						} else if (resources.getJSONObject(i).getString("type").equals("ddns")) {
							if (resources.getJSONObject(i).getString("protocol").equalsIgnoreCase("http")) {
								// Shares the external port with wan_ip http entries: if a wan_ip
								// entry gives one port and a later ddns entry another, the ddns
								// port is kept.
								cloudDeviceConnectionInfo.setExternalPort(resources.getJSONObject(i).getInt("port"));
								if (cloudDeviceConnectionInfo.getDdnsList().size() == 0) {
									cloudDeviceConnectionInfo.getDdnsList().add(resources.getJSONObject(i).getString("host"));
								} else {
									if (!cloudDeviceConnectionInfo.getDdnsList().contains(resources.getJSONObject(i).getString("host"))) {
										cloudDeviceConnectionInfo.getDdnsList().add(resources.getJSONObject(i).getString("host"));
									}
								}
							} else if (resources.getJSONObject(i).getString("protocol").equalsIgnoreCase("https")) {
								cloudDeviceConnectionInfo.setExternalSslPort(resources.getJSONObject(i).getInt("port"));
							}
						} else if (resources.getJSONObject(i).getString("type").equals("cloud_link_p2p")) {
							cloudDeviceConnectionInfo.setConnectByQUTK(true);
						}
					}
				}
				// The vlink id is set only from the P2P flag, so a device reached only by IP or
				// DDNS has an empty vlink id.
				cloudDeviceConnectionInfo.setVlinkId(cloudDeviceConnectionInfo.isConnectByQUTK() ? VLINKID_QNAP_CLOUDLINKP2P : "");
				DebugLog.log("P2PSessionJob isConnectByQUTK :" + cloudDeviceConnectionInfo.isConnectByQUTK());
				mCloudDeviceConnectionInfo = cloudDeviceConnectionInfo;
				return true;
			} else if (mErrorCode == 1013001) {
				return processInvalidAccessToken(cloudInfo, refreshToken, clearCache, refreshTokenBehaviour);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
    
    /**
     * Builds a form body with each key and value UTF-8 URL-encoded and joined by "&";
     * refresh_token "a b" becomes "refresh_token=a+b". Pairs come out in ContentValues' iteration
     * order, which need not match the order they were put in.
     */
    private String getQuery(ContentValues params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, Object> entry : params.valueSet())
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
        }

        return result.toString();
    }
    
    /**
     * The field is copied to a local first, so a request finishing on another thread and setting
     * it to null cannot cause a null dereference between the check and disconnect.
     */
    public void cancelRequest(){
        HttpURLConnection connection = mConnection;
        if(connection != null){
            connection.disconnect();
        }
    }

    /**
     * Uses the 30 s timeout; the catches only log and rethrow.
     */
    private String connector(String entryURL, HashMap<String, String> requestProperties, boolean needToken) throws Exception {
        try {
            return connector(entryURL, requestProperties, needToken, CONNECT_TIMEOUT);
        } catch (MalformedURLException e) {
            DebugLog.log(e);
            throw e;
        } catch (IOException e){
            DebugLog.log(e);
            throw e;
        }
    }
    
    /**
     * Sends a GET and returns the body for 200, the error body for 400 to 417 so callers can read
     * its JSON code, and "" for any other code. It throws CloudHttp4XxException for an empty error
     * body and CloudHttp5XxException when 5xx persists. With needToken the connection is cast to
     * HttpsURLConnection, which needs an https URL; every URL built here starts with https.
     */
    private String connector(String entryURL, HashMap<String, String> requestProperties, boolean needToken, int timeout) throws Exception {
        mConnection = null;
        final URL url;
        try {
            url = new URL(entryURL);

            mConnection = (HttpURLConnection) url.openConnection();

            if (needToken) {
                mConnection = (HttpsURLConnection) url.openConnection();
            }

            mConnection.setRequestMethod("GET");
            mConnection.setUseCaches(false);
            mConnection.setDoInput(true);
            mConnection.setDoOutput(false);
            mConnection.setReadTimeout(timeout);
            mConnection.setConnectTimeout(timeout);
            // Null headers are allowed; the geo search passes null and so sends no app headers.
            if (requestProperties != null && requestProperties.size() > 0) {
                for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                    mConnection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            BufferedReader br = null;
            int responseCode = 0;
            int retryTime = 0;
            // Up to MAX_API_RETRY + 1 reads of the response code are made: 5xx answers sleep 1 s,
            // 2 s, then 3 s, and the fourth 5xx throws CloudHttp5XxException. Each retry opens a
            // new connection, so the request is sent again.
            while (retryTime <= MAX_API_RETRY) {
                // getResponseCode is what actually sends the request and waits for the answer, so
                // both timeouts apply here.
                responseCode = mConnection.getResponseCode();
                DebugLog.log("connector response code: " + responseCode);
                if (responseCode >= 500 && responseCode <= 510) {
                    if (retryTime == MAX_API_RETRY) {
                        throw new CloudHttp5XxException();
                    } else {
                        retryTime++;
                        Thread.sleep(retryTime * 1000);
                        DebugLog.log("connector Max try test: " + retryTime);
                        mConnection.disconnect();
                        // A fresh connection starts with default settings, so the method, cache,
                        // timeouts and headers must all be set again before it is used.
                        mConnection = (HttpURLConnection) url.openConnection();
                        mConnection.setRequestMethod("GET");
                        mConnection.setUseCaches(false);
                        mConnection.setDoInput(true);
                        mConnection.setDoOutput(false);
                        mConnection.setReadTimeout(timeout);
                        mConnection.setConnectTimeout(timeout);
                        if (requestProperties != null && requestProperties.size() > 0) {
                            for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                                mConnection.addRequestProperty(entry.getKey(), entry.getValue());
                            }
                        }
                        continue;
                    }
                }else if (responseCode >= 400 && responseCode <= 417) {
                    InputStream errorStream = mConnection.getErrorStream();
                    br = new BufferedReader(new InputStreamReader(errorStream));
                    StringBuilder errorSb = new StringBuilder();
                    String errorLine;
                    while ((errorLine = br.readLine()) != null) {
                        errorSb.append(errorLine + "\n");
                    }
                    DebugLog.log("4xx StringBuilder: " + errorSb);
                    // An empty error body gives callers no JSON to parse, so it is reported as
                    // CloudHttp4XxException, which they turn into 9000001.
                    if(errorSb.toString().equals("")){
                        throw new CloudHttp4XxException();
                    }
                    return errorSb.toString();
                }else if(responseCode == HttpsURLConnection.HTTP_OK) {
                    br = new BufferedReader(
                            new InputStreamReader(mConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    return sb.toString();
                }else{
                    // no usable body for any other response code
                    return "";
                }
            }
        } catch (MalformedURLException e) {
            DebugLog.log(e);
            throw e;
        } catch (IOException e){
            DebugLog.log(e);
            throw e;
        } finally {
            // Runs on every path, so mConnection is null again once the call returns and a later
            // cancelRequest does nothing.
            if(mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
        return "";
    }

    /**
     * Same response handling as the GET connector, but sends postData as the request body with the
     * fixed 30 s timeout. A 5xx retry writes the body again on a new connection.
     */
    private String connectorByPost(String entryURL, HashMap<String, String> requestProperties, String postData, boolean needToken) throws Exception {
        mConnection = null;
        final URL url;
        try {
            url = new URL(entryURL);

            mConnection = (HttpURLConnection) url.openConnection();
            if (needToken) {
                mConnection = (HttpsURLConnection) url.openConnection();
            }

            mConnection.setRequestMethod("POST");
            mConnection.setUseCaches(false);
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);
            mConnection.setReadTimeout(CONNECT_TIMEOUT);
            mConnection.setConnectTimeout(CONNECT_TIMEOUT);
            if (requestProperties != null && requestProperties.size() > 0) {
                for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                    mConnection.addRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if (postData != null) {
                // Fixed-length mode needs the byte count; postData.length() counts chars, which
                // match bytes here because getQuery's URL-encoded output is ASCII, and writeBytes
                // writes one byte per char.
                mConnection.setFixedLengthStreamingMode(postData.length());
            }

            // Opening the output stream connects and lets the body be written before the response
            // code is read below.
            DataOutputStream os = new DataOutputStream(mConnection.getOutputStream());
            if (postData != null) {
                os.writeBytes(postData);
            }

            BufferedReader br = null;
            int responseCode = 0;
            int retryTime = 0;
            while (retryTime <= MAX_API_RETRY) {
                responseCode = mConnection.getResponseCode();
                DebugLog.log("connector response code: " + responseCode);
                if (responseCode >= 500 && responseCode <= 510) {
                    if (retryTime == MAX_API_RETRY) {
                        throw new CloudHttp5XxException();
                    } else {
                        retryTime++;
                        Thread.sleep(retryTime * 1000);
                        DebugLog.log("connectorByPost Max try test: " + retryTime);
                        mConnection.disconnect();
                        mConnection = (HttpURLConnection) url.openConnection();
                        mConnection.setRequestMethod("POST");
                        mConnection.setUseCaches(false);
                        mConnection.setDoInput(true);
                        mConnection.setDoOutput(true);
                        mConnection.setReadTimeout(CONNECT_TIMEOUT);
                        mConnection.setConnectTimeout(CONNECT_TIMEOUT);
                        if (requestProperties != null && requestProperties.size() > 0) {
                            for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                                mConnection.addRequestProperty(entry.getKey(), entry.getValue());
                            }
                        }
                        if (postData != null) {
                            mConnection.setFixedLengthStreamingMode(postData.length());
                        }
                        // The new connection needs its own body, so the same postData is written
                        // again before the next read of the response code.
                        os = new DataOutputStream(mConnection.getOutputStream());
                        if (postData != null) {
                            os.writeBytes(postData);
                        }
                        continue;
                    }
                } else if (responseCode >= 400 && responseCode <= 417) {
                    InputStream errorStream = mConnection.getErrorStream();
                    br = new BufferedReader(new InputStreamReader(errorStream));
                    StringBuilder errorSb = new StringBuilder();
                    String errorLine;
                    while ((errorLine = br.readLine()) != null) {
                        errorSb.append(errorLine + "\n");
                    }
                    DebugLog.log("4xx StringBuilder: " + errorSb);
                    if(errorSb.toString().equals("")){
                        throw new CloudHttp4XxException();
                    }
                    return errorSb.toString();
                } else if (responseCode == HttpsURLConnection.HTTP_OK) {
                    br = new BufferedReader(
                            new InputStreamReader(mConnection.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;

                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    return sb.toString();
                } else {
                    // no usable body for any other response code
                    return "";
                }
            }
        } catch (MalformedURLException e) {
            DebugLog.log(e);
            throw e;
        } catch (IOException e) {
            DebugLog.log(e);
            throw e;
        } finally {
            if (mConnection != null) { 
                mConnection.disconnect(); 
                mConnection = null;
            }
        }

        return "";
    }

    /**
     * Looks up the client's public IP through the geo search and returns true for code 0, even
     * when both IP fields are empty. mDeviceIp is overwritten on every call, with "" after any
     * failure.
     */
    public boolean getGeoInfo(boolean isChina, int timeout){
        String ip = "";
        boolean ret = false;
        String httpURL = "https://" + getUtilityDomain(isChina) + VLINK_UTILITY_GEO_SEARCH;
        try {
            DebugLog.log("getGeoInfo: "+httpURL);
            String response = connector(httpURL,null,true,timeout);
            JSONObject rootObj = new JSONObject(response);
            DebugLog.log("getGeoInfo: "+response);
            int resultCode = rootObj.optInt("code",-1);
            if(resultCode == 0){
                ret = true;
                JSONObject result = rootObj.getJSONObject("result");
                ip = result.optString("public_ip", "");
                if (ip.isEmpty()) {
                    ip = result.optString("public_ipv6", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mDeviceIp = ip;
        return ret;
    }

    /**
     * Runs the geo search with the region check and the 30 s timeout and returns whatever it left
     * in mDeviceIp, "" on failure.
     */
    private String getClientPublicIp() {
        getGeoInfo(QCL_RegionUtil.isInChina(mContext),CONNECT_TIMEOUT);
        return mDeviceIp;
    }
    
    public ArrayList<CloudDeviceInfo> getOrganizationDeviceList() {
        return mOrganizationDeviceList;
    }

    public ArrayList<OrganizationInfo> getOrganizationList() {
        return mOrganizationList;
    }
    
    public String getAppId(){
        return mAppId;
    }
    
    public String getAppKey(){
        return mAppKey;
    }

    /**
     * Reads the static site type, so the answer is the same for every instance.
     */
    public static boolean useAlphaSite(){
        return mCloudServerSiteType == 2;
    }

    public static boolean useProductionSite(){
        return mCloudServerSiteType == 3;
    }

    /**
     * Path posted to by putContactId on the account host.
     */
    private static final String ME_CONTACT_INFO = "/v1.2/me/contact";
    /**
     * Set by updateLocationInfos.
     */
    private String mDeviceCountryName = "";

    /**
     * Looks up where the device is through the geo search: its public IP and country name. When
     * the lookup fails, the country of the device's locale is kept instead.
     */
    public boolean updateLocationInfos() {
        // Unlike getGeoInfo, mDeviceIp changes here only when the answer has code 0, so a failed
        // lookup keeps the earlier IP.
        String countryName = "";
        boolean ret = false;
        String httpURL = "https://" + getUtilityDomain(QCL_RegionUtil.isInChina(mContext)) + VLINK_UTILITY_GEO_SEARCH;
        try {
            String response = connector(httpURL, null, true, CONNECT_TIMEOUT_10SECOND);
            JSONObject rootObj = new JSONObject(response);
            if (rootObj.optInt("code", -1) == 0) {
                JSONObject result = rootObj.getJSONObject("result");
                mDeviceIp = result.optString("public_ip", "");
                if (mDeviceIp.isEmpty()) {
                    mDeviceIp = result.optString("public_ipv6", "");
                }
                countryName = result.optString("country_name", "");
                ret = true;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        if (TextUtils.isEmpty(countryName)) {
            // The fallback is the English name of the default locale's country, which is "" for a
            // locale without a country.
            countryName = java.util.Locale.getDefault().getDisplayCountry(java.util.Locale.ENGLISH);
        }
        mDeviceCountryName = countryName != null ? countryName : "";
        DebugLog.log("updateLocationInfos country: " + mDeviceCountryName);
        return ret;
    }

    /** The English country name found by updateLocationInfos ("" before it ran). */
    public String getDeviceCountryName() {
        return mDeviceCountryName;
    }

    /**
     * Links the customer-portal contact id to the cloud account.
     * @return true when the account server accepted it (code 0)
     */
    public boolean putContactId(String qid, String accessToken, String contactId) {
        // The qid is used only in the log line; the account comes from the bearer token in the
        // headers.
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(contactId)) {
            return false;
        }
        try {
            String httpURL = "https://" + getAccountConnectionDomain() + ":" + VLINK_PORT + ME_CONTACT_INFO;
            DebugLog.log("putContactId httpURL = " + httpURL + " qid: " + qid);
            HashMap<String, String> requestProperties = generateRequestProperties(accessToken);
            ContentValues data = new ContentValues();
            data.put("contact_id", contactId);
            // Sent as a POST form body with the token header; a 4xx body with JSON is parsed like
            // a success answer, and a missing code counts as -1, so the call returns false.
            String response = connectorByPost(httpURL, requestProperties, getQuery(data), true);
            DebugLog.log("putContactId response: " + response);
            JSONObject rootObj = new JSONObject(response);
            mErrorCode = rootObj.optInt("code", -1);
            return mErrorCode == 0;
        } catch (CloudHttp4XxException e4xx) {
            // Reached when the 4xx error body was empty; false is returned with this code set.
            mErrorCode = 9000001;
        } catch (CloudHttp5XxException e5xx) {
            mErrorCode = 9000002;
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }
}
