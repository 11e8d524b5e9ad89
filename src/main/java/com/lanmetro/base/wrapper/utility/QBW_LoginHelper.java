package com.lanmetro.base.wrapper.utility;

import android.content.Context;
import android.text.TextUtils;

import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_QuickLoginInfo;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/** Helpers of the login: probing an address before logging in on it, and port choices. */
public class QBW_LoginHelper {

    /** Probe result of an address that answered but did not tell its firmware. */
    public static final String NO_FIRMWARE_RETURN = "NO_FIRMWARE_RETURN";

    /** Status left on the controller by a probe: the NAS redirects to its SSL port. */
    public static final int URL_STATUS_REDIRECT = 128;
    /** Status left on the controller by a probe: the NAS certificate is not trusted. */
    public static final int URL_STATUS_CERTIFICATE_ERROR = 65;

    private static final String TUNNEL_ADDRESS = "my_qnap_cloud_link";

    /**
     * Checks whether a NAS web server answers on the item's address and port (scheme by the
     * server's SSL setting), within timeoutSeconds. An answer gives a firmware of
     * NO_FIRMWARE_RETURN. A redirect to the SSL port leaves 128 on the controller with the target
     * in the result, an untrusted certificate leaves 65; both give an empty firmware, as does no
     * answer.
     */
    public static QBW_QuickLoginInfo checkUrlIsExist(Context context, QCL_IPInfoItem item, QCL_Server server, int timeoutSeconds, QBW_CommandResultController controller) {
        QBW_QuickLoginInfo info = new QBW_QuickLoginInfo();
        if (item == null || server == null) {
            return info;
        }
        String address = item.getAddress();
        if (TextUtils.isEmpty(address)) {
            return info;
        }
        if (address.startsWith(TUNNEL_ADDRESS)) {
            address = "127.0.0.1";
        }
        String port = item.getPort();
        if (TextUtils.isEmpty(port) || !TextUtils.isDigitsOnly(port) || Integer.parseInt(port) < 1) {
            port = server.getPort();
        }
        if (address.contains(":") && !address.startsWith("[")) {
            address = "[" + address + "]";
        }
        String url = (server.isSSL() ? "https://" : "http://") + address + ":" + port + "/";
        int timeout = Math.max(1, timeoutSeconds) * 1000;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                QCL_QNAPCommonResource.setConnectionInfo((HttpsURLConnection) connection, server.getUniqueID(),
                        server.isSslCertificatePass(), null);
            }
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setUseCaches(false);
            if (controller != null) {
                controller.setHttpUrlConnection(connection);
            }
            connection.getResponseCode();
            if (controller != null && controller.isCancelled()) {
                return info;
            }
            QCL_RedirectInfo redirect = server.isSSL() ? null : QCL_HelperUtil.getRedirectAddress(connection, url);
            if (redirect != null) {
                if (controller != null) {
                    controller.setErrorCode(URL_STATUS_REDIRECT);
                }
                info.setRedirectIpAddress(redirect.getRedirectIp());
                info.setRedirectPort(redirect.getRedirectPort());
                info.setQNE(item.isQNELogin());
                return info;
            }
            info.setNasFirmware(NO_FIRMWARE_RETURN);
            readNasId(info, address, port, server, timeout);
        } catch (SSLException e) {
            DebugLog.log("checkUrlIsExist " + url + " certificate: " + e);
            if (controller != null && !controller.isCancelled()) {
                controller.setErrorCode(URL_STATUS_CERTIFICATE_ERROR);
            }
        } catch (IOException e) {
            if (e.getMessage() != null && e.getMessage().contains("was not verified")) {
                if (controller != null && !controller.isCancelled()) {
                    controller.setErrorCode(URL_STATUS_CERTIFICATE_ERROR);
                }
            } else {
                DebugLog.log("checkUrlIsExist " + url + " no answer: " + e);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (controller != null) {
                controller.setHttpUrlConnection(null);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return info;
    }

    /**
     * Reads the NAS's firmware and id (cuid) by the system information call on the probed address;
     * the status is 1 when the id is the saved server's, 2 when it is another NAS's, 0 when either
     * is unknown.
     */
    private static void readNasId(QBW_QuickLoginInfo info, String address, String port, QCL_Server server, int timeout) {
        QtsHttpSystem system;
        try {
            QtsHttpSession session = new QtsHttpSession();
            session.setHostName(address);
            session.setSecureConnection(server.isSSL());
            session.setPortNum(Integer.parseInt(port));
            session.setSSLPortNum(Integer.parseInt(port));
            session.setServerID(server.getUniqueID());
            session.setIsKeepCertificate(server.isSslCertificatePass());
            session.setTimeOutMilliseconds(timeout);
            system = new QtsHttpSystem(session);
            system.refreshSystemInfo(null);
        } catch (Exception e) {
            DebugLog.log("checkUrlIsExist " + address + " no system information: " + e);
            return;
        }
        if (!TextUtils.isEmpty(system.getFWversion())) {
            info.setNasFirmware(system.getFWversion());
        }
        info.setCuid(system.getCuid());
        if (!TextUtils.isEmpty(system.getCuid()) && !TextUtils.isEmpty(server.getCuid())) {
            info.setCheckCuidStatus(system.getCuid().equalsIgnoreCase(server.getCuid()) ? 1 : 2);
        }
    }

    /**
     * The NAS port a cloud link tunnel is mapped to: its internal (SSL) port as the cloud or the
     * server knows it, else its system port, else the default 443 / 8080.
     */
    public static int getMappedInitPort(QCL_Server server, CloudDeviceConnectionInfo cloudInfo) {
        if (server == null) {
            return QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT;
        }
        boolean ssl = server.isSSL();
        if (cloudInfo != null) {
            int cloudPort = ssl ? cloudInfo.getInternalSslPort() : cloudInfo.getInternalPort();
            if (cloudPort > 0) {
                return cloudPort;
            }
        }
        int knownPort = ssl ? server.getInternalHttpsPort() : server.getInternalHttpPort();
        if (knownPort > 0) {
            return knownPort;
        }
        String systemPort = ssl ? server.getSystemSSLPort() : server.getSystemPort();
        if (!TextUtils.isEmpty(systemPort) && TextUtils.isDigitsOnly(systemPort) && Integer.parseInt(systemPort) > 0) {
            return Integer.parseInt(systemPort);
        }
        return ssl ? QCL_QNAPCommonResource.SYSTEM_PORT_SSL_ON_INT : QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT;
    }

    /** The connect type as the login analytics log it, from QCL_PrivacyUtil.getIPConnectType. */
    public static String getConnectType(int ipConnectType) {
        return QCL_PrivacyUtil.getLogConnectType(ipConnectType, 0);
    }
}
