/*
 * Talks to a server's high-availability endpoints through one QtsHttpSession, which the
 * constructor builds from the server info, ports, timeout and tokens. Call setSid before making
 * requests, because each request sends the SID as a Sid header, a query parameter or a sid cookie.
 * Each network method picks the scheme and port from the session's secure flag and fills in a
 * HARequestConfig template. It then sends through doRequest or directly through QtsHttpConnection,
 * turns server codes 84, 96, 101 and 102 into exceptions, and parses the JSON with Jackson. Most
 * failures are logged and returned as null, false or -1 rather than thrown.
 */
package com.zendavel.qdk.qtshttp.hastation;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpResponseHasCookie;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;
import com.zendavel.qdk.qtshttp.hastation.jsonTypeRef.HADefaultResponse;
import com.zendavel.qdk.qtshttp.hastation.jsonTypeRef.HAInfo;
import com.zendavel.qdk.qtshttp.hastation.jsonTypeRef.HAQpkg;
import com.zendavel.qdk.qtshttp.hastation.jsonTypeRef.ha_status;
import com.zendavel.qdk.qtshttp.hastation.jsonTypeRef.qm_ha_storage_disks;
import com.zendavel.qdk.qtshttp.hastation.jsonTypeRef.qm_qts_ha_cluster;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.firmware.qm_get_firm_update_status_HA;
import com.lanmetro.common.library.util.QCL_JacksonUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HAStation implements IHAInterface {
    /**
     * Scheme prefixes that are joined to the "://" templates in HARequestConfig.
     */
    protected static final String SSLOFF = "http";
    protected static final String SSLON = "https";

    /**
     * A single mutable session shared by all calls. doRequest overwrites its timeout, so the
     * constructor's value only lasts until the first doRequest-based call.
     */
    protected QtsHttpSession mSession = null;

    /**
     * Copies connection settings, saved credentials and tokens from serverInfo. The SID is not
     * copied here and must be supplied through setSid.
     */
    public HAStation(QtsHttpServerInfo serverInfo, int PortNum, int SSLPortNum, String agentName, final int timeOutMilliseconds, Context context) {
        mSession = new QtsHttpSession();
        mSession.setHostName(serverInfo.getHostName());
        mSession.setComputerName(serverInfo.getComputerName());
        mSession.setUserName(serverInfo.getUserName());
        mSession.setPassword(serverInfo.getPassword());
        mSession.setSecureConnection(serverInfo.isSecureMode());
        mSession.setPortNum(PortNum);
        mSession.setSSLPortNum(SSLPortNum);
        mSession.setAgentName(agentName);
        mSession.setTimeOutMilliseconds(timeOutMilliseconds);
        mSession.setContext(context);
        mSession.setServerID(serverInfo.getServerID());
        mSession.setIsKeepCertificate(serverInfo.shouldKeepCertificate());

        mSession.setIsRemember(serverInfo.isRemember());
        mSession.setQtoken(serverInfo.getQtoken());
        mSession.setAccessToken(serverInfo.getAccessToken());
        mSession.setRefreshToken(serverInfo.getRefreshToken());
        mSession.setTokenType(serverInfo.getTokenType());
    }

    public void setSystemSid(String appSid) {
        if (mSession != null) {
            mSession.setSystemSid(appSid);
        }
    }

    /**
     * isLogin tests this SID, and each request sends it.
     */
    public void setSid(String sid) {
        if (mSession != null) {
            mSession.setSID(sid);
        }
    }

    public void setXForwardIp(String xForwardIp) {
        if (mSession != null) {
            mSession.setXForwardIp(xForwardIp);
        }
    }

    /**
     * Any non-empty SID counts as logged in; no request is made to confirm it.
     */
    public boolean isLogin() {
        return !(mSession.getSID().isEmpty());
    }

    @Override
    public ha_status getHAStatus(QtsHttpCancelController cancelController) {
        ha_status status = null;

        try {
            String sslStr = (mSession.isSecureConnection()) ? SSLON:SSLOFF;
            int port = (mSession.isSecureConnection()) ? mSession.getSSLPortNum() : mSession.getPortNum();
            String url = sslStr + String.format(HARequestConfig.COMMAND_GET_HA_STATUS, mSession.getHostName(), port);

            QtsHttpResponse arrResponse = doRequest(mSession, url, "GET", null, null, cancelController);
            int responseCode = arrResponse.getResponseCode();
            final int FILE_PROCESSING                        = 84;
            final int FILE_CHECKSUM_ERROR                    = 96;
            final int TOKEN_ERROR                            = 101;
            final int SSL_CERTIFICATION_ERROR                = 102;
            switch (responseCode) {
                case FILE_PROCESSING:
                case FILE_CHECKSUM_ERROR:
                    throw new QtsHttpException();
                case TOKEN_ERROR:
                    throw new QtsHttpServerNotExistException();
                case SSL_CERTIFICATION_ERROR:
                    throw new QtsHttpSSLCertificateException();
            }
            String jsonstring = arrResponse.getContent();
            if (!TextUtils.isEmpty(jsonstring)) {
                // The content is parsed only when it is non-empty. An empty body, a thrown code
                // exception or a parse failure all leave status null.
                status = QCL_JacksonUtil.getJsonMapper().readValue(jsonstring, ha_status.class);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return status;
    }

    @Override
    public HAInfo getHaInfo(QtsHttpCancelController cancelController) {
        HAInfo info = null;

        try {
            String sslStr = (mSession.isSecureConnection()) ? SSLON:SSLOFF;
            int port = (mSession.isSecureConnection()) ? mSession.getSSLPortNum() : mSession.getPortNum();
            // The port is passed as a string here; %s prints an int the same way, so the URL
            // matches the one built by the other methods.
            String destUrl = sslStr + String.format(HARequestConfig.COMMAND_GET_HA_INFO, mSession.getHostName(), Integer.toString(port));

            QtsHttpResponse arrResponse = doRequest(mSession, destUrl, "GET", null, null, cancelController);
            String jsonstring = arrResponse.getContent();
            if (!TextUtils.isEmpty(jsonstring)) {
                info = QCL_JacksonUtil.getJsonMapper().readValue(jsonstring, HAInfo.class);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return info;
    }

    @Override
    public qm_qts_ha_cluster getClusterInfo(QtsHttpCancelController cancelController) {
        qm_qts_ha_cluster qts_ha_cluster = null;
        ObjectMapper mapper = null;
        // Starts empty so that a failed request falls through to the null return below.
        String jsonString = "";
        try {
            String sslStr = (mSession.isSecureConnection()) ? SSLON:SSLOFF;
            int port = (mSession.isSecureConnection()) ? mSession.getSSLPortNum() : mSession.getPortNum();
            String url = sslStr + String.format(HARequestConfig.COMMAND_GET_CLUSTER, mSession.getHostName(), port);

            QtsHttpResponse arrResponse = doRequest(mSession, url, "GET", null, null, cancelController);
            int responseCode = arrResponse.getResponseCode();
            final int FILE_PROCESSING                        = 84;
            final int FILE_CHECKSUM_ERROR                    = 96;
            final int TOKEN_ERROR                            = 101;
            final int SSL_CERTIFICATION_ERROR                = 102;
            switch (responseCode) {
                case FILE_PROCESSING:
                case FILE_CHECKSUM_ERROR:
                    throw new QtsHttpException();
                case TOKEN_ERROR:
                    throw new QtsHttpServerNotExistException();
                case SSL_CERTIFICATION_ERROR:
                    throw new QtsHttpSSLCertificateException();
            }
            jsonString = arrResponse.getContent();
            DebugLog.log("getClusterInfo jsonString: " + jsonString);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        // A private mapper is used here instead of the shared one, so unknown fields are skipped
        // and property names match regardless of case.
        mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        try {
            if(TextUtils.isEmpty(jsonString)) {
                return null;
            }
            qts_ha_cluster = mapper.readValue(jsonString,qm_qts_ha_cluster.class);
        }catch (Exception e){
            DebugLog.log(e);
        }
        return qts_ha_cluster;
    }

    @Override
    public qm_ha_storage_disks getHaStorageDisks(QtsHttpCancelController cancelController) {
        try {
            String sslStr = (mSession.isSecureConnection()) ? SSLON : SSLOFF;
            int port = (mSession.isSecureConnection()) ? mSession.getSSLPortNum() : mSession.getPortNum();
            String url = sslStr + String.format(HARequestConfig.COMMAND_GET_HA_STORAGE_DISKS, mSession.getHostName(), port);

            QtsHttpResponse arrResponse = doRequest(mSession, url, "GET", null, null, cancelController);
            if (arrResponse == null) {
                return null;
            }
            final String jsonString = arrResponse.getContent();
            // The raw body is logged before parsing, so disk replies appear in the debug log even
            // when they fail to parse.
            DebugLog.log("getHaStorageDisks jsonString: " + jsonString);
            if (TextUtils.isEmpty(jsonString)) {
                return null;
            }

            qm_ha_storage_disks response = parseHaStorageDisks(jsonString);
            // Only a parsed reply with errorCode 0 is returned. Any other code is logged with its
            // message and becomes null, as does any exception caught below.
            if (response != null && response.errorCode == 0L) {
                return response;
            }

            DebugLog.log("getHaStorageDisks error_code: " + (response == null ? "(parse failed)" : response.errorCode)
                    + ", error_message: " + (response == null ? "" : response.errorMessage));
            return null;
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
    }

    /**
     * Package-private static helper that parses with the shared mapper and lets parse errors
     * propagate to the caller.
     */
    static qm_ha_storage_disks parseHaStorageDisks(final String jsonString) throws Exception {
        return QCL_JacksonUtil.getJsonMapper()
                .readValue(jsonString, qm_ha_storage_disks.class);
    }

    @Override
    public int getCipNipInfo(qm_qts_ha_cluster clusterInfo) {
        // clusterInfo and its single field are read before the try, so a null there throws out of
        // this method instead of returning -1.
        String sMainCIP = clusterInfo.single.mainCip;
        if( TextUtils.isEmpty(sMainCIP) ){
            return -1;
        }else{
            try {
                for (qm_qts_ha_cluster.Node nodeInfo : clusterInfo.single.nodes) {
                    if (mSession.getHostName() != null && mSession.getHostName().equals(nodeInfo.nip)) {
                        return 0;
                    }
                }

                // Reached only when the host matches no node: matching mainCip gives 1, and any
                // other host, including a null one, falls back to 0.
                if (mSession.getHostName() != null && mSession.getHostName().equals(sMainCIP)) {    // Compute with MainCIP
                    return 1;   // MainCIP
                } else {
                    return 0;   //NIP
                }
            }catch (Exception e){
                DebugLog.log(e);
                return -1;
            }
        }
    }

    @Override
    public HADefaultResponse shutdownCluster(QtsHttpCancelController cancelController) {
        HADefaultResponse rsp = null;
        try {
            String sslStr = (mSession.isSecureConnection()) ? SSLON : SSLOFF;
            int port = (mSession.isSecureConnection()) ? mSession.getSSLPortNum() : mSession.getPortNum();
            String url = sslStr +  String.format(HARequestConfig.COMMAND_SHUTDOWN_CLUSTER, mSession.getHostName(), port);

            // POST with no body. The reply is parsed into HADefaultResponse, or null is returned
            // on an empty body or any failure.
            QtsHttpResponse arrResponse = doRequest(mSession, url, "POST", null, null, cancelController);
            String jsonString = arrResponse.getContent();

            if (!TextUtils.isEmpty(jsonString)) {
                rsp = QCL_JacksonUtil.getJsonMapper().readValue(jsonString, HADefaultResponse.class);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return rsp;
    }

    @Override
    public HADefaultResponse rebootCluster(QtsHttpCancelController cancelController) {
        HADefaultResponse rsp = null;

        try {
            String sslStr = (mSession.isSecureConnection()) ? SSLON : SSLOFF;
            int port = (mSession.isSecureConnection()) ? mSession.getSSLPortNum() : mSession.getPortNum();
            String url = sslStr + String.format(HARequestConfig.COMMAND_REBOOT_CLUSTER, mSession.getHostName(), port);

            QtsHttpResponse arrResponse = doRequest(mSession, url, "POST", null, null, cancelController);
            String jsonString = arrResponse.getContent();

            if (!TextUtils.isEmpty(jsonString)) {
                rsp = QCL_JacksonUtil.getJsonMapper().readValue(jsonString, HADefaultResponse.class);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return rsp;
    }

    @Override
    public List<HAQpkg> getHaQpkgList(QtsHttpCancelController cancelController) {
        List<HAQpkg> list = null;

        try {
            String sslStr = (mSession.isSecureConnection()) ? SSLON:SSLOFF;
            int port = (mSession.isSecureConnection()) ? mSession.getSSLPortNum() : mSession.getPortNum();
            // The SID goes into the query string of this template, because this call skips
            // doRequest and its Sid header.
            String destUrl = sslStr + String.format(HARequestConfig.COMMAND_GET_HA_QPKG, mSession.getHostName(), Integer.toString(port), mSession.getSID());

            // This three-argument setRequest bypasses doRequest, so the session timeout is not
            // reset to 60 seconds and the response codes are checked below instead.
            QtsHttpResponse arrResponse = QtsHttpConnection.setRequest(mSession, destUrl, cancelController);

            int responseCode = arrResponse.getResponseCode();
            final int FILE_PROCESSING                        = 84;
            final int FILE_CHECKSUM_ERROR                    = 96;
            final int TOKEN_ERROR                            = 101;
            final int SSL_CERTIFICATION_ERROR                = 102;
            switch (responseCode) {
                case FILE_PROCESSING:
                case FILE_CHECKSUM_ERROR:
                    throw new QtsHttpException();
                case TOKEN_ERROR:
                    throw new QtsHttpServerNotExistException();
                case SSL_CERTIFICATION_ERROR:
                    throw new QtsHttpSSLCertificateException();
            }

            String jsonstring = arrResponse.getContent();
            if (!TextUtils.isEmpty(jsonstring)) {
                // The body is a JSON array, so a TypeReference keeps HAQpkg as the element type
                // when binding.
                list = QCL_JacksonUtil.getJsonMapper().readValue(jsonstring, new TypeReference<List<HAQpkg>>(){});
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return list;
    }

    @Override
    public boolean updateFirmwareWithTypeHA(int sVersionType, QtsHttpCancelController cancelController) {
        try {
            String sslStr = (mSession.isSecureConnection()) ? SSLON : SSLOFF;
            int port = (mSession.isSecureConnection()) ? mSession.getSSLPortNum() : mSession.getPortNum();
            String destUrl = sslStr + String.format(HARequestConfig.HA_UPDATE_WITH_TYPE, mSession.getHostName(), String.valueOf(port), mSession.getSID());
            // The session id is masked in the logged URL
            DebugLog.log("updateFirmwareWithTypeHA destUrl = " + sslStr + String.format(HARequestConfig.HA_UPDATE_WITH_TYPE, mSession.getHostName(), String.valueOf(port), "***"));

            // Maps the caller's type to the server's label: 0 is important_security, 1
            // recommended, 3 beta, 4 next_version. The value 2 and any other value stay official.
            String sVType = "official";
            switch (sVersionType) {
                case 0:
                    sVType = "important_security";
                    break;
                case 1:
                    sVType = "recommended";
                    break;
                case 3:
                    sVType = "beta";
                    break;
                case 4:
                    sVType = "next_version";
                    break;
                default:
                    break;
            }

            // Always ask the server to ignore the version check
            String hastationJSON = "{\"version_type\":\"" + sVType + "\",\"ignore_version\":true" + "}";

            // The SID is sent here as a sid cookie as well as in the query string of destUrl.
            HashMap<String, String> mCookieMap = new HashMap<>();
            mCookieMap.put("sid", mSession.getSID());

            // Uses the session's current timeout, which is 60000 ms if any doRequest-based call
            // ran earlier on this instance.
            QtsHttpResponseHasCookie arrResponse = QtsHttpConnection.doOkHttpByCookie(
                    mSession,
                    destUrl,
                    1,
                    hastationJSON, null,
                    mCookieMap,
                    "application/json",
                    true, mSession.getTimeOutMilliseconds(),
                    cancelController
            );
            // Logs the raw reply before the response code is checked, so rejected replies are
            // logged too.
            DebugLog.log("responseHasCookie:" + arrResponse.getContent());

            int responseCode = arrResponse.getResponseCode();
            final int FILE_PROCESSING = 84;
            final int FILE_CHECKSUM_ERROR = 96;
            final int TOKEN_ERROR = 101;
            final int SSL_CERTIFICATION_ERROR = 102;
            switch (responseCode) {
                case FILE_PROCESSING:
                case FILE_CHECKSUM_ERROR:
                    throw new QtsHttpException();
                case TOKEN_ERROR:
                    throw new QtsHttpServerNotExistException();
                case SSL_CERTIFICATION_ERROR:
                    throw new QtsHttpSSLCertificateException();
            }

            String strInputLine = arrResponse.getContent();
            DebugLog.log("getSystemEventLogListAfterFW451 jsonString:" + strInputLine);
            try {
                if (TextUtils.isEmpty(strInputLine)) {
                    return false;
                }
                JsonNode root = QCL_JacksonUtil.getJsonMapper().readTree(strInputLine);
                // at() returns a missing node when error_code is absent, and asInt() then gives 0,
                // so a reply without that field counts as success.
                int errorCode = root.at("/error_code").asInt();
                DebugLog.log("updateFirmwareWithType errorCode:" + errorCode);

                if (errorCode == 0) {
                    return true;
                }
            }
            catch (Exception e) {
                DebugLog.log(e);
            }
        }
        catch (Exception e) {
            DebugLog.log(e);
        }
        // A nonzero error_code, an empty body or any caught exception all end here as false.
        return false;
    }

    @Override
    public qm_get_firm_update_status_HA getFirmUpdateStatusHA(QtsHttpCancelController cancelController) {
        qm_get_firm_update_status_HA dData = null;
        try {
            String sslStr = (mSession.isSecureConnection()) ? SSLON : SSLOFF;
            int port = (mSession.isSecureConnection()) ? mSession.getSSLPortNum() : mSession.getPortNum();
            String destUrl = sslStr + String.format(HARequestConfig.COMMAND_HA_GET_FIRM_UPDATE_STATUS, mSession.getHostName(), String.valueOf(port));
            DebugLog.log("getFirmUpdateStatusHA destUrl:" + destUrl);
            HashMap<String, String> mCookieMap = new HashMap<String, String>();
            mCookieMap.put("sid", mSession.getSID());
            // Sends an empty body with the SID as a sid cookie. The parsed status is null on an
            // empty reply or any failure.
            QtsHttpResponseHasCookie arrResponse = QtsHttpConnection.doOkHttpByCookie(mSession, destUrl, 0, "", null, mCookieMap, "application/json", true, mSession.getTimeOutMilliseconds(), cancelController);

            int responseCode = arrResponse.getResponseCode();
            final int FILE_PROCESSING = 84;
            final int FILE_CHECKSUM_ERROR = 96;
            final int TOKEN_ERROR = 101;
            final int SSL_CERTIFICATION_ERROR = 102;
            switch (responseCode) {
                case FILE_PROCESSING:
                case FILE_CHECKSUM_ERROR:
                    throw new QtsHttpException();
                case TOKEN_ERROR:
                    throw new QtsHttpServerNotExistException();
                case SSL_CERTIFICATION_ERROR:
                    throw new QtsHttpSSLCertificateException();
            }
            String jsonstring = arrResponse.getContent();
            DebugLog.log("getFirmUpdateStatus jsonstring:" + jsonstring);
            if (!TextUtils.isEmpty(jsonstring)) {
                dData = QCL_JacksonUtil.getJsonMapper().readValue(jsonstring, qm_get_firm_update_status_HA.class);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return dData;
    }

    /**
     * Shared send path for the JSON endpoints. It sets the timeout, builds the headers, sends the
     * request and rejects the four special response codes before any caller reads the content.
     */
    private QtsHttpResponse doRequest(QtsHttpSession qtsHttpSession, String destUrl, String method, JSONArray reqArray, JSONObject reqJSONObject, QtsHttpCancelController cancelController) throws Exception{
        final int TIME_OUT_SECOND = 60;
        final int TIME_OUT_SECOND_TO_MILLISECOND = 1000;
        // 60 × 1000 = 60000 ms is written into the session itself, not just this request, so it
        // replaces the constructor's value for every later call.
        qtsHttpSession.setTimeOutMilliseconds(TIME_OUT_SECOND * TIME_OUT_SECOND_TO_MILLISECOND);

        // setContentType gets true only when a JSON array or object body is passed. Every caller
        // in this class passes neither, so it gets false.
        HashMap<String, String> header_property = QtsHttpConnection.setContentType((reqArray != null || reqJSONObject != null));
        // The SID travels as a Sid header on these calls rather than in the URL.
        header_property.put("Sid", qtsHttpSession.getSID());

        QtsHttpResponse arrResponse = QtsHttpConnection.setRequest(
                qtsHttpSession, destUrl,
                method, false, "",
                reqArray, reqJSONObject,
                header_property, cancelController);

        int responseCode = arrResponse.getResponseCode();
        final int FILE_PROCESSING                        = 84;
        final int FILE_CHECKSUM_ERROR                    = 96;
        final int TOKEN_ERROR                            = 101;
        final int SSL_CERTIFICATION_ERROR                = 102;
        // FILE_PROCESSING and FILE_CHECKSUM_ERROR raise a plain QtsHttpException, TOKEN_ERROR
        // raises QtsHttpServerNotExistException, and SSL_CERTIFICATION_ERROR raises
        // QtsHttpSSLCertificateException. Any other code returns the response unchanged.
        switch (responseCode) {
            case FILE_PROCESSING:
            case FILE_CHECKSUM_ERROR:
                throw new QtsHttpException();
            case TOKEN_ERROR:
                throw new QtsHttpServerNotExistException();
            case SSL_CERTIFICATION_ERROR:
                throw new QtsHttpSSLCertificateException();
        }

        return arrResponse;
    }
}
