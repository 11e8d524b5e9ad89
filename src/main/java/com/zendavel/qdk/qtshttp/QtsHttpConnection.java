/*
 * Sends the SDK's HTTP requests over HttpURLConnection and turns the answers into JSON or SDK
 * exceptions. Every public request path (setRequest, doOkHttpByCookie, downloadToFile, uploadFile)
 * goes through open(). open() configures the connection and registers it with the cancel
 * controller. In a finally block, release() unregisters it again and disconnects. Body, download
 * and upload copies ask the controller whether the request was cancelled after each buffer read.
 * An IOException is mapped to a cancelled, server-missing, certificate or generic
 * QtsHttpException. parseJson and checkStatus then turn a response into a JSONObject and its
 * numeric status into a specific exception.
 */
package com.zendavel.qdk.qtshttp;

import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedServiceDisabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttp2StepMailFailedToSendException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceSSLRedirectException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNeedTwoStepException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpPasswordExpiryException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpResetAdminException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpStationNotEnabledException;
import com.zendavel.qdk.qtshttp.exception.QtsSendMailException;
import com.zendavel.qdk.qtshttp.exception.Qmail.QtsMailAccountNotFoundException;
import com.zendavel.qdk.qtshttp.exception.Qmail.QtsMailFolderNotFoundException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Plain HttpURLConnection requests for the SDK: the keep-certificate trust choice, timeouts,
 * X-Forwarded-For and cancellation, with transport failures turned into the SDK exceptions.
 */
public class QtsHttpConnection {

    /**
     * Size of the chunk used to copy downloads, uploads and response bodies. Cancellation checks
     * and progress callbacks happen at most once per chunk read, and a read may return fewer bytes
     * than this.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Headers for a request: JSON content type when a JSON body goes with it. The map is mutable.
     */
    public static HashMap<String, String> setContentType(boolean hasJsonBody) {
        // A new map is built on each call, so the caller can add its own headers to it.
        HashMap<String, String> headers = new HashMap<>();
        if (hasJsonBody) {
            headers.put("Content-Type", "application/json; charset=utf-8");
        }
        headers.put("Accept", "application/json, */*");
        return headers;
    }

    /**
     * Plain GET.
     */
    public static QtsHttpResponse setRequest(QtsHttpSession session, String destUrl, QtsHttpCancelController cancelController) throws Exception {
        // GET with no body and no extra headers. The empty form string is ignored because
        // hasFormBody is false.
        return setRequest(session, destUrl, "GET", false, "", null, null, null, cancelController);
    }

    /**
     * A request with an optional form body (hasFormBody) or JSON body (array or object).
     */
    public static QtsHttpResponse setRequest(QtsHttpSession session, String destUrl, String method, boolean hasFormBody, String formBody,
                                             JSONArray reqArray, JSONObject reqJSONObject, HashMap<String, String> headers,
                                             QtsHttpCancelController cancelController) throws Exception {
        byte[] body = null;
        String contentType = null;
        // Only one body is sent, in this order: form, then JSON object, then JSON array. For
        // example, hasFormBody true together with a non-null reqJSONObject sends only the form.
        // When none applies, body stays null and no output stream is opened.
        if (hasFormBody) {
            // A null form body is sent as an empty body with length 0.
            body = (formBody == null ? "" : formBody).getBytes(StandardCharsets.UTF_8);
            contentType = "application/x-www-form-urlencoded; charset=utf-8";
        } else if (reqJSONObject != null) {
            body = reqJSONObject.toString().getBytes(StandardCharsets.UTF_8);
            contentType = "application/json; charset=utf-8";
        } else if (reqArray != null) {
            body = reqArray.toString().getBytes(StandardCharsets.UTF_8);
            contentType = "application/json; charset=utf-8";
        }
        // Redirects are followed, the session timeout is used and no cookies are sent. The
        // contentType computed here replaces any Content-Type in headers, because send() puts it
        // after copying them.
        return send(session, destUrl, method, body, contentType, headers, null, true, session.getTimeOutMilliseconds(), cancelController);
    }

    /**
     * A request that carries cookies. method 0 = GET, 1 = POST (body sent with contentType).
     */
    public static QtsHttpResponseHasCookie doOkHttpByCookie(QtsHttpSession session, String destUrl, int method, String body,
                                                            HashMap<String, String> headers, HashMap<String, String> cookies,
                                                            String contentType, boolean followRedirects, int timeOutMilliseconds,
                                                            QtsHttpCancelController cancelController) throws Exception {
        byte[] data = null;
        // Any method value other than 1 is sent as GET without a body. For example, method 2
        // becomes a GET and body is ignored.
        if (method == 1) {
            data = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        }
        // contentType is still set as a header on a GET if it is non-empty.
        return send(session, destUrl, method == 1 ? "POST" : "GET", data, contentType, headers, cookies, followRedirects,
                timeOutMilliseconds, cancelController);
    }

    /**
     * GET that answers JSON; the body must be a JSON object.
     */
    public static JSONObject getJson(QtsHttpSession session, String destUrl, QtsHttpCancelController cancelController) throws Exception {
        QtsHttpResponse response = setRequest(session, destUrl, cancelController);
        return parseJson(response);
    }

    /**
     * POST of a form body that answers JSON.
     */
    public static JSONObject postFormJson(QtsHttpSession session, String destUrl, String formBody, QtsHttpCancelController cancelController) throws Exception {
        QtsHttpResponse response = setRequest(session, destUrl, "POST", true, formBody, null, null, null, cancelController);
        return parseJson(response);
    }

    /**
     * HTTP 404 means the app is not enabled; any other body must be a JSON object.
     */
    public static JSONObject parseJson(QtsHttpResponse response) throws QtsHttpException {
        // A 404 is checked before parsing, so an HTML error page is reported as the app not being
        // enabled rather than as a parse error.
        if (response.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            throw new QtsHttpStationNotEnabledException("HTTP 404");
        }
        try {
            // Other non-2xx answers are still parsed. A JSON error body therefore reaches
            // checkStatus and its status decides the exception.
            return new JSONObject(response.getContent());
        } catch (Exception e) {
            // The message keeps the HTTP code and the parser's reason, for example "HTTP 500, not
            // JSON: ...".
            throw new QtsHttpException("HTTP " + response.getResponseCode() + ", not JSON: " + e.getMessage());
        }
    }

    /**
     * Throws the exception that the answer's status stands for; returns when status is 1.
     */
    public static void checkStatus(JSONObject json) throws QtsHttpException {
        // A missing status reads as 0 and falls to the default case, so it is never treated as
        // success.
        int status = json.optInt("status", 0);
        if (status == 1) {
            return;
        }
        // error_msg is used when present; otherwise the message is the code. For example,
        // {"status":3} throws QtsHttpAuthorizationFailedException("status 3").
        String message = json.optString("error_msg", "status " + status);
        switch (status) {
            case 2:
                throw new QtsHttpParameterInvalidException(message);
            case 3:
                throw new QtsHttpAuthorizationFailedException(message);
            case 4:
                throw new QtsHttpPasswordExpiryException(message);
            case 5:
                throw new QtsHttpResetAdminException(message);
            case 17:
                throw new QtsSendMailException(message);
            case 49:
                // This exception carries no message: it gets lost_phone as text plus the emergency
                // mail counters, each 0 when absent.
                throw new QtsHttpNeedTwoStepException(String.valueOf(json.optInt("lost_phone", 0)),
                        json.optInt("emergency_try_count", 0), json.optInt("emergency_try_limit", 0));
            case 116:
                throw new QtsHttpStationNotEnabledException(message);
            case 129:
                // The redirect target's IP and port are passed as strings, each empty when absent.
                throw new QtsHttpForceSSLRedirectException(json.optString("redirect_ip", ""), json.optString("redirect_port", ""));
            case 134:
                throw new QtsHttpForceTwoStepException(message);
            case 150:
                throw new QtsHttp2StepMailFailedToSendException(message);
            case 151:
                throw new QtsHttp2StepMailFailedServiceDisabledException(message);
            case 6001:
                throw new QtsMailAccountNotFoundException(message);
            case 6002:
                throw new QtsMailFolderNotFoundException(message);
            // Any status without its own case, including 0, becomes a generic QtsHttpException.
            default:
                throw new QtsHttpException(message);
        }
    }

    /**
     * Streams a GET into a file, reporting the bytes written. A non-2xx answer throws and leaves no
     * file behind.
     */
    public static void downloadToFile(QtsHttpSession session, String destUrl, File destFile, QtsHttpCancelController cancelController,
                                      IQtsHttpTransferedProgressListener listener) throws Exception {
        HttpURLConnection connection = null;
        try {
            // Redirects are followed and no extra headers are set.
            connection = open(session, destUrl, "GET", null, null, true, session.getTimeOutMilliseconds(), cancelController);
            int code = connection.getResponseCode();
            // The code is checked before the file is opened, so a non-2xx answer throws without
            // creating or truncating destFile.
            if (code < 200 || code >= 300) {
                throw new QtsHttpException("HTTP " + code);
            }
            File parent = destFile.getParentFile();
            // The mkdirs result is not checked. If the folder still cannot be made, the
            // FileOutputStream below throws an IOException, which is mapped like any other.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            long total = 0;
            // done turns true only after the whole body is copied. Any exception in between, such
            // as cancellation, a read error or a listener throwing, deletes the partly written
            // file in the finally block.
            boolean done = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancelled download throws QtsHttpException("cancelled"). That is not an
                    // IOException, so it skips mapIOException and propagates as is, after the
                    // partial file is deleted.
                    checkCancel(cancelController);
                    out.write(buffer, 0, n);
                    total += n;
                    if (listener != null) {
                        // The listener gets the running total, not the chunk size. For example,
                        // reads of 16384 and then 5000 bytes report 16384 and then 21384.
                        listener.onProgress(total);
                    }
                }
                done = true;
            } finally {
                if (!done) {
                    destFile.delete();
                }
            }
        } catch (IOException e) {
            // If a cancel aborted the connection mid-read, the resulting IOException is reported
            // as "cancelled" rather than as a network error.
            throw mapIOException(e, cancelController);
        } finally {
            // Runs on success and on every failure, so the controller never keeps a finished
            // connection.
            release(connection, cancelController);
        }
    }

    /**
     * POSTs one file as multipart/form-data (part name fieldName) and returns the answer.
     */
    public static QtsHttpResponse uploadFile(QtsHttpSession session, String destUrl, String fieldName, File file, String mimeType,
                                             QtsHttpCancelController cancelController, IQtsHttpTransferedProgressListener listener) throws Exception {
        // The boundary comes from the hex of System.nanoTime(); it is not checked against the
        // file's bytes.
        String boundary = "----qdk" + Long.toHexString(System.nanoTime());
        HttpURLConnection connection = null;
        try {
            HashMap<String, String> headers = new HashMap<>();
            // The multipart Content-Type, with its boundary, goes in as a caller header so open()
            // sets it on the connection.
            headers.put("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection = open(session, destUrl, "POST", headers, null, true, session.getTimeOutMilliseconds(), cancelController);
            // Quotes are removed from the file name so it cannot end the filename="..." value
            // early. fieldName and mimeType are inserted exactly as given.
            byte[] head = ("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName().replace("\"", "") + "\"\r\n"
                    + "Content-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            // The closing delimiter ends with "--" after the boundary, which marks the last part.
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            // Declares the exact body length so the file is streamed without being buffered in
            // memory. For example, a 150-byte head, a 1000-byte file and a 30-byte tail give 1180.
            // The connection then expects exactly that many bytes, so the file must not change
            // size during the upload.
            connection.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
            long sent = 0;
            try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
                out.write(head);
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancellation is checked per chunk. Progress counts only file bytes, not the
                    // multipart head and tail.
                    checkCancel(cancelController);
                    out.write(buffer, 0, n);
                    sent += n;
                    if (listener != null) {
                        listener.onProgress(sent);
                    }
                }
                // The tail is written inside the try-with-resources block, so the output is
                // complete and closed before the response is read.
                out.write(tail);
            }
            // A non-2xx answer is returned with its code and body, not thrown.
            return readResponse(connection, cancelController);
        } catch (IOException e) {
            throw mapIOException(e, cancelController);
        } finally {
            release(connection, cancelController);
        }
    }

    /**
     * Merges the headers, writes the body if there is one, reads the answer and returns it as the
     * cookie subtype. Only the code and body are carried over.
     */
    private static QtsHttpResponseHasCookie send(QtsHttpSession session, String destUrl, String method, byte[] body, String contentType,
                                                 HashMap<String, String> headers, HashMap<String, String> cookies, boolean followRedirects,
                                                 int timeOutMilliseconds, QtsHttpCancelController cancelController) throws Exception {
        HttpURLConnection connection = null;
        try {
            // Headers are copied into a new map, so the caller's map is not changed.
            HashMap<String, String> allHeaders = new HashMap<>();
            if (headers != null) {
                allHeaders.putAll(headers);
            }
            // Put after putAll, so a non-empty contentType replaces a Content-Type the caller
            // passed in headers.
            if (contentType != null && !contentType.isEmpty()) {
                allHeaders.put("Content-Type", contentType);
            }
            connection = open(session, destUrl, method, allHeaders, cookies, followRedirects, timeOutMilliseconds, cancelController);
            // A null body leaves output off, so GET requests send nothing. An empty array still
            // opens the output with length 0.
            if (body != null) {
                connection.setDoOutput(true);
                // A fixed length makes the request carry an exact Content-Length instead of
                // chunked encoding.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            QtsHttpResponse response = readResponse(connection, cancelController);
            // Only the code and body are copied into the returned object.
            return new QtsHttpResponseHasCookie(response.getResponseCode(), response.getContent());
        } catch (IOException e) {
            throw mapIOException(e, cancelController);
        } finally {
            release(connection, cancelController);
        }
    }

    private static HttpURLConnection open(QtsHttpSession session, String destUrl, String method, Map<String, String> headers,
                                          Map<String, String> cookies, boolean followRedirects, int timeOutMilliseconds,
                                          QtsHttpCancelController cancelController) throws Exception {
        // An already cancelled controller throws here, before any connection object is created.
        checkCancel(cancelController);
        URLConnection urlConnection = new URL(destUrl).openConnection();
        // Non-HTTP schemes, for example file: URLs, are rejected.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new QtsHttpException("not an http url: " + destUrl);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        // The keep-certificate handling is applied only to HTTPS connections and only when the
        // session asks for it. The session's server ID is passed along with it.
        if (connection instanceof HttpsURLConnection && session.isKeepCertificate()) {
            QCL_QNAPCommonResource.setConnectionInfo((HttpsURLConnection) connection, session.getServerID(), true, null);
        }
        // A timeout of 0 or less falls back to 30000 ms. The same value is used for both
        // connecting and reading, so 0 gives 30 s for each.
        int timeout = timeOutMilliseconds > 0 ? timeOutMilliseconds : 30000;
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setUseCaches(false);
        // X-Forwarded-For and User-Agent are set only when non-empty.
        if (session.getXForwardIp() != null && !session.getXForwardIp().isEmpty()) {
            connection.setRequestProperty("X-Forwarded-For", session.getXForwardIp());
        }
        if (session.getAgentName() != null && !session.getAgentName().isEmpty()) {
            connection.setRequestProperty("User-Agent", session.getAgentName());
        }
        // Caller headers are applied after the session's headers, so a User-Agent in headers
        // replaces the session's agent name.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Cookies are joined as "a=1; b=2" in HashMap iteration order, which is unspecified. Names
        // and values are not encoded.
        if (cookies != null && !cookies.isEmpty()) {
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                if (cookie.length() > 0) {
                    cookie.append("; ");
                }
                cookie.append(entry.getKey()).append('=').append(entry.getValue());
            }
            connection.setRequestProperty("Cookie", cookie.toString());
        }
        // Registering the connection lets setCancel abort it while it is in flight. release()
        // clears it again.
        if (cancelController != null) {
            cancelController.setConnection(connection);
        }
        return connection;
    }

    private static QtsHttpResponse readResponse(HttpURLConnection connection, QtsHttpCancelController cancelController) throws Exception {
        int code = connection.getResponseCode();
        // Codes of 400 and above are read from the error stream, which can be null. In that case
        // content stays "".
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String content = "";
        if (in != null) {
            try (InputStream stream = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = stream.read(buffer)) != -1) {
                    // Cancellation is checked per chunk, so a large body can stop partway through.
                    checkCancel(cancelController);
                    out.write(buffer, 0, n);
                }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                content = new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        return new QtsHttpResponse(code, content);
    }

    private static void checkCancel(QtsHttpCancelController cancelController) throws QtsHttpException {
        if (cancelController != null && cancelController.isCancelled()) {
            throw new QtsHttpException("cancelled");
        }
    }

    /**
     * The connection is unregistered before it is disconnected, so a later setCancel no longer
     * reaches it.
     */
    private static void release(HttpURLConnection connection, QtsHttpCancelController cancelController) {
        if (cancelController != null) {
            cancelController.setConnection(null);
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Every mapped IOException is logged first. The cancel check comes before the type checks, so
     * an exception caused by aborting the connection reads as "cancelled".
     */
    private static QtsHttpException mapIOException(IOException e, QtsHttpCancelController cancelController) {
        DebugLog.log("QtsHttpConnection: " + e);
        if (cancelController != null && cancelController.isCancelled()) {
            return new QtsHttpException("cancelled");
        }
        // Unknown host, refused connection and no route are all reported as the server not
        // existing.
        if (e instanceof UnknownHostException || e instanceof ConnectException || e instanceof NoRouteToHostException) {
            return new QtsHttpServerNotExistException(e.getMessage());
        }
        // A handshake failure, an unverified peer or a CertificateException cause are all reported
        // as a certificate problem, so the caller can offer the trust choice.
        if (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException || e.getCause() instanceof CertificateException) {
            return new QtsHttpSSLCertificateException(e.getMessage());
        }
        // Anything else keeps the exception's class and message in the text.
        return new QtsHttpException(e.toString());
    }
}
