/*
 * Sends a GET request and returns the response text, with each line followed by "\n". isHttp
 * selects a plain HttpURLConnection, where a redirect found by QCL_HelperUtil goes to the
 * controller instead of being read. Otherwise it uses an HttpsURLConnection set up with the
 * server's certificate settings. The optional controller holds the live connection during the call
 * and is polled for cancellation after each line. Failures are reported to it as error codes: 4
 * for a timeout or early EOF, 41 for a certificate failure, 2 for other I/O errors and 129 for a
 * redirect.
 */
package com.zendavel.qmail.controller;

import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class ListController
{
    public static final String TAG = "[QNAP]---";
    private static final String SSLON = "https://";
    private static final String SSLOFF = "http://";

    public static String setRequest(QCL_Session session, QCL_Server server, String urlStr, boolean isHttp, int timeout, QBW_CommandResultController controller)
    {
        // Returned when no body was read, for example on a redirect, a cancellation or an error
        // before reading began.
        String body = "";
        URL url = null;
        HttpsURLConnection httpsUrlConn = null;
        HttpURLConnection httpUrlConn = null;
        StringBuilder strResponse = null;

        try
        {
            if (isHttp)
            {
                url = new URL(urlStr);
                httpUrlConn = (HttpURLConnection) url.openConnection();
                httpUrlConn.setUseCaches(false);
                httpUrlConn.setDoOutput(false);
                httpUrlConn.setDoInput(true);
                httpUrlConn.setRequestMethod("GET");

                if (SystemConfig.appUserAgentName != null && SystemConfig.appUserAgentName.length() > 0) {
                    httpUrlConn.setRequestProperty("User-Agent", SystemConfig.appUserAgentName);
                }

                // Connect and read timeouts are fixed here at 30 s and 60 s.
                httpUrlConn.setConnectTimeout(30000);
                httpUrlConn.setReadTimeout(60000);
                if(controller != null)
                {
                    // Gives the controller the live connection for the length of the request. The
                    // finally block clears it.
                    controller.setHttpUrlConnection(httpUrlConn);
                }
                // getInputStream sends the request. A failing response or network error throws
                // here and is turned into an error code below.
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpUrlConn.getInputStream()));
                String line;
                QCL_RedirectInfo mQCL_RedirectInfo = null;

                // read the response unless the server asks for a redirect
                if(!isHttp || httpUrlConn == null || urlStr == null || !urlStr.startsWith("http:") || controller == null || (controller.isCancelled()) || (mQCL_RedirectInfo = QCL_HelperUtil.getRedirectAddress(httpUrlConn, urlStr)) == null)
                {
                    // The body is read whenever any check in the condition holds. The redirect
                    // lookup, which also assigns mQCL_RedirectInfo, only runs for an "http:" URL
                    // with a controller that is not cancelled. Example: with a null controller the
                    // body is read without any redirect check.
                    strResponse = new StringBuilder();
                    try {
                        while ((line = reader.readLine()) != null) {
                            strResponse.append(line + "\n");
                            // Checked after each line is appended. A cancel drops the partial
                            // text, so the caller gets the empty string.
                            if (controller != null && controller.isCancelled()) {
                                if (isHttp) {
                                    httpUrlConn.disconnect();
                                } else {
                                    httpsUrlConn.disconnect();
                                }
                                strResponse = null;
                                break;
                            }
                        }
                    } finally {
                        reader.close();
                    }
                }
                else
                {
                    // Code 129 tells the caller to retry at the redirect IP and port. Nothing is
                    // read, so the result is the empty string.
                    controller.setErrorCode(129);
                    controller.setRedirectIpAddress(mQCL_RedirectInfo.getRedirectIp());
                    controller.setRedirectPort(mQCL_RedirectInfo.getRedirectPort());
                    reader.close();
                    httpUrlConn.disconnect();
                }
            }
            else {
                url = new URL(urlStr);
                httpsUrlConn = (HttpsURLConnection) url.openConnection();
                // The certificate identity and pass flag come from server if it is given, else
                // from the session's server, else "" and false.
                QCL_QNAPCommonResource.setConnectionInfo(httpsUrlConn,
                        server!=null?server.getUniqueID():session!=null? session.getServer().getUniqueID():"",
                        server!=null?server.isSslCertificatePass():session!=null?session.getServer().isSslCertificatePass():false,
                        null);
                httpsUrlConn.setUseCaches(false);
                httpsUrlConn.setDoOutput(false);
                httpsUrlConn.setDoInput(true);
                httpsUrlConn.setRequestMethod("GET");

                if (SystemConfig.appUserAgentName != null && SystemConfig.appUserAgentName.length() > 0) {
                    httpsUrlConn.setRequestProperty("User-Agent", SystemConfig.appUserAgentName);
                }

                httpsUrlConn.setConnectTimeout(30000);
                httpsUrlConn.setReadTimeout(60000);
                if(controller != null)
                {
                    controller.setHttpUrlConnection(httpsUrlConn);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpsUrlConn.getInputStream()));
                try {
                    String line;
                    // If an I/O error interrupts the loop, strResponse keeps the lines read so
                    // far, and that partial text is returned.
                    strResponse = new StringBuilder();
                    while ((line = reader.readLine()) != null) {
                        strResponse.append(line + "\n");
                        if (controller != null && controller.isCancelled()) {
                            if (isHttp) {
                                httpUrlConn.disconnect();
                            } else {
                                httpsUrlConn.disconnect();
                            }
                            strResponse = null;
                            break;
                        }
                    }
                } finally {
                    reader.close();
                }
            }

        }
        catch (SocketTimeoutException ex)
        {
            // Error codes are set only when the request was not cancelled, so a failure caused by
            // cancelling is not reported as a network fault.
            if (controller != null && !controller.isCancelled()) {
                controller.setErrorCode(4);
            }
            DebugLog.log(ex);
        }
        catch (EOFException eof)
        {

            if (controller != null && !controller.isCancelled()) {
                controller.setErrorCode(4);
            }
            DebugLog.log(eof);
        }
        catch (SSLHandshakeException sshe) {
            // SSLHandshakeException extends IOException, so it must be caught before the
            // IOException clause to get code 41 instead of 2.
            DebugLog.log(TAG + "setRequest SSLHandshakeException");
            if (controller != null && !controller.isCancelled()) {
                controller.setErrorCode(41);
            }
            DebugLog.log(sshe);
        }
        catch (IOException exc)
        {
            if(controller != null) {
                // An I/O message containing "was not verified" is treated as a certificate
                // failure, the same as a failed handshake.
                if(exc.getMessage() != null && exc.getMessage().contains("was not verified"))
                {
                    if(!controller.isCancelled())
                        controller.setErrorCode(41);
                }
                else
                {
                    if(!controller.isCancelled())
                        controller.setErrorCode(2);
                }
            }

            DebugLog.log(exc);
        }
        catch (Exception ex)
        {
            // Other exceptions are only logged and set no error code.
            DebugLog.log(ex);
        }finally
        {
            if(controller != null)
            {
                // Runs on every path, so the controller never keeps a finished connection.
                controller.setHttpUrlConnection(null);
            }
        }
        // Example: a two-line body "a" and "b" comes back as "a\nb\n".
        return strResponse != null ? strResponse.toString() : body;
    }
}
