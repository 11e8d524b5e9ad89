/*
 * Talks to the customer portal over HTTPS. Each network call builds a URL on the region's host
 * through getBaseUrl, sends it through request (or, for uploads, its own multipart stream) and
 * hands the body to a parser. openConnection gives every call the same timeouts, a JSON Accept
 * header, the device language and the stored access token as a Bearer header. readResponse turns
 * any status outside 2xx into an IOException. The network calls catch every exception, log it and
 * return null ("" for uploadLog), so callers must check for that. The class keeps no state of its
 * own; the region and the token are read from the context on each call.
 */
package com.lanmetro.customerportallibrary.support;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.customerportallibrary.dataStruct.QCP_CaseData;
import com.lanmetro.customerportallibrary.dataStruct.QCP_DataObject;
import com.lanmetro.customerportallibrary.dataStruct.QCP_ProductInfoObject;
import com.lanmetro.customerportallibrary.dataStruct.QCP_Response;
import com.lanmetro.customerportallibrary.parser.hr_create_reply_record_msg_response;
import com.lanmetro.customerportallibrary.parser.hr_get_case_detial_information_response;
import com.lanmetro.customerportallibrary.parser.hr_get_case_information_response;
import com.lanmetro.customerportallibrary.util.QCP_QIDInfoStroageUtil;
import com.lanmetro.debugtools.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * The customer portal's client: support cases of the signed-in cloud account (list, detail, new
 * case, reply, attachment upload) and the portal's product-model list, over HTTPS with the
 * account's access token. Every call returns null ("" for uploadLog) when the portal cannot be
 * reached or refuses the request. The country list is built on the device.
 */
public class QCP_LinkController {
    /**
     * getBaseUrl uses this host, or PORTAL_HOST_CHINA when the device is judged to be in China.
     */
    private static final String PORTAL_HOST = "helpdesk.zendavel.com";
    private static final String PORTAL_HOST_CHINA = "helpdesk.zendavel.com.cn";
    private static final String API_CASE = "/api/v1/case";
    private static final String API_PRODUCT = "/api/v1/product";
    /** The portal's key for this app's product line (NAS and its apps). */
    private static final String AID_KEY_NAS = "nas";
    /**
     * Milliseconds, used for both the connect and the read timeout: up to 30 s to connect, then up
     * to 30 s for each wait on data.
     */
    private static final int TIMEOUT = 30000;

    private String getBaseUrl(Context context) {
        boolean isInChina = false;
        try {
            // A failing region check is logged and falls back to the non-China host instead of
            // aborting the call.
            isInChina = QCL_RegionUtil.isInChina(context);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "https://" + (isInChina ? PORTAL_HOST_CHINA : PORTAL_HOST);
    }

    public hr_get_case_information_response getCaseInformation(Context context, String qid, int offset, int limit, String sortBy, String sortOrder, String keyword) {
        // Same as the full form with filterByApp false, so cases filed from any app are listed.
        return getCaseInformation(context, qid, offset, limit, sortBy, sortOrder, keyword, false);
    }

    /**
     * The account's cases, limit at most from offset, sorted by sortBy in sortOrder ("asc"/"desc"),
     * matching keyword. With filterByApp only the cases filed from this app are listed.
     */
    public hr_get_case_information_response getCaseInformation(Context context, String qid, int offset, int limit, String sortBy, String sortOrder, String keyword, boolean filterByApp) {
        try {
            // Uri.Builder percent-encodes each value; a null keyword is sent as an empty value so
            // the parameter is always present.
            Uri.Builder builder = Uri.parse(getBaseUrl(context) + API_CASE).buildUpon()
                    .appendQueryParameter("qid", qid)
                    .appendQueryParameter("offset", String.valueOf(offset))
                    .appendQueryParameter("limit", String.valueOf(limit))
                    .appendQueryParameter("sortBy", sortBy)
                    .appendQueryParameter("sortOrder", sortOrder)
                    .appendQueryParameter("keyword", keyword != null ? keyword : "");
            if (filterByApp) {
                // The app is named by its label, or by its package name when the label cannot be
                // read (see getAppName).
                builder.appendQueryParameter("appName", getAppName(context));
            }
            // request throws on a non-2xx status and parse on text that is not a JSON object; both
            // land in the catch, so a failed call gives null rather than an empty list.
            return hr_get_case_information_response.parse(request(context, "GET", builder.build().toString(), null));
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    /** Files a new case. */
    public QCP_Response createCase(Context context, QCP_CaseData caseData) {
        try {
            JSONObject body = new JSONObject();
            body.put("qid", emptyIfNull(caseData.getQid()));
            body.put("displayName", emptyIfNull(caseData.getDisplayName()));
            body.put("lastName", emptyIfNull(caseData.getLastName()));
            body.put("email", emptyIfNull(caseData.getEmail()));
            body.put("contactId", emptyIfNull(caseData.getContactId()));
            body.put("subject", emptyIfNull(caseData.getIssueSubject()));
            body.put("description", emptyIfNull(caseData.getDesception()));
            body.put("country", emptyIfNull(caseData.getCountry()));
            body.put("language", emptyIfNull(caseData.getLanguage()));
            body.put("productModel", emptyIfNull(caseData.getProductModel()));
            body.put("appVersion", emptyIfNull(caseData.getAppNameVersion()));
            body.put("deviceInfo", emptyIfNull(caseData.getDeviceInfo()));
            body.put("osVersion", emptyIfNull(caseData.getDeviceOsVersion()));
            body.put("firmwareVersion", emptyIfNull(caseData.getFirmwareVersion()));
            body.put("nasModel", emptyIfNull(caseData.getNasModel()));
            body.put("nasDisplay", emptyIfNull(caseData.getNasDisplay()));
            body.put("qpkgVersion", emptyIfNull(caseData.getQpkgVersion()));
            // The answer must be a JSON object; absent ids become "", so a 2xx answer without a
            // caseId still gives a non-null QCP_Response whose case id is empty.
            JSONObject result = new JSONObject(request(context, "POST", getBaseUrl(context) + API_CASE, body.toString()));
            return new QCP_Response(result.optString("caseId", ""), result.optString("replyRecordId", ""), result.optString("contactId", ""));
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    /** Adds the text content as a reply to the case. */
    public hr_create_reply_record_msg_response createReplyRecordMsg(Context context, String caseId, String content) {
        try {
            JSONObject body = new JSONObject();
            body.put("content", emptyIfNull(content));
            // Uri.encode keeps the case id to one path segment; for example, "a/b" becomes "a%2Fb"
            // instead of adding a path level.
            String url = getBaseUrl(context) + API_CASE + "/" + Uri.encode(caseId) + "/reply";
            // A non-2xx answer becomes an IOException and so null; a 2xx answer is parsed as is,
            // and its result field is left for the caller to check.
            return hr_create_reply_record_msg_response.parse(request(context, "POST", url, body.toString()));
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    /** The case with limit of its replies from offset. */
    public hr_get_case_detial_information_response getCaseDetailInformation(Context context, String caseId, int offset, int limit) {
        try {
            // offset and limit page through the case's replies; for example, offset 20 with limit
            // 10 asks for at most ten replies after the first twenty.
            String url = Uri.parse(getBaseUrl(context) + API_CASE + "/" + Uri.encode(caseId)).buildUpon()
                    .appendQueryParameter("offset", String.valueOf(offset))
                    .appendQueryParameter("limit", String.valueOf(limit))
                    .build().toString();
            return hr_get_case_detial_information_response.parse(request(context, "GET", url, null));
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * Uploads the file at filePath as an attachment of the reply record of the case.
     * @return the attachment's link on the portal, "" on failure
     */
    public String uploadLog(Context context, String filePath, String caseId, String replyRecordId) {
        // Null or empty arguments return "" at once, before any network use.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(caseId) || TextUtils.isEmpty(replyRecordId)) {
            return "";
        }
        File file = new File(filePath);
        // isFile is false for a directory as well as for a missing path, so both are refused here.
        if (!file.isFile()) {
            DebugLog.log("uploadLog no such file: " + filePath);
            return "";
        }
        HttpURLConnection connection = null;
        try {
            String url = getBaseUrl(context) + API_CASE + "/" + Uri.encode(caseId) + "/reply/" + Uri.encode(replyRecordId) + "/attachment";
            // A random boundary makes it unlikely that the separator appears inside the file's
            // bytes; with the UUID's dashes removed it is "----qcp" followed by 32 hex digits.
            String boundary = "----qcp" + UUID.randomUUID().toString().replace("-", "");
            connection = openConnection(context, "POST", url);
            connection.setDoOutput(true);
            // Chunk length 0 lets the platform pick the chunk size, so the file streams without
            // being buffered whole to learn its length.
            connection.setChunkedStreamingMode(0);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream os = connection.getOutputStream(); InputStream is = new FileInputStream(file)) {
                String head = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName().replace("\"", "") + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n";
                os.write(head.getBytes(StandardCharsets.UTF_8));
                byte[] buffer = new byte[8192];
                int read;
                // The file is copied in 8 KiB blocks. The closing boundary must follow the last
                // block, and leaving this try closes both streams, which ends the body before the
                // response is read.
                while ((read = is.read(buffer)) > 0) {
                    os.write(buffer, 0, read);
                }
                os.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // readResponse throws on a non-2xx status, which the catch turns into "".
            JSONObject result = new JSONObject(readResponse(connection));
            return result.optString("attachmentLink", "");
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (connection != null) {
                // Runs whether the upload succeeded or failed, and is skipped only when
                // openConnection itself threw.
                connection.disconnect();
            }
        }
        return "";
    }

    /**
     * All countries, shown in the device language and sorted by that name; the key is the English
     * name the portal takes.
     */
    public ArrayList<QCP_DataObject> getLocalCountryList(Context context) {
        ArrayList<QCP_DataObject> countryList = new ArrayList<>();
        // One entry per ISO 3166 two-letter code; a locale with an empty language serves only to
        // name the country.
        for (String code : Locale.getISOCountries()) {
            Locale country = new Locale("", code);
            // The English name becomes the key the portal takes; codes whose English name is empty
            // are skipped.
            String apiKey = country.getDisplayCountry(Locale.ENGLISH);
            if (!TextUtils.isEmpty(apiKey)) {
                // The shown text uses the default locale; for example, DE shows as "Deutschland"
                // on a German device.
                countryList.add(new QCP_DataObject(apiKey, country.getDisplayCountry()));
            }
        }
        // A Collator of the default locale sorts the shown names in that language's order rather
        // than by raw char values, so accented names sort among their base letters.
        final Collator collator = Collator.getInstance();
        Collections.sort(countryList, (a, b) -> collator.compare(a.getVALUE(), b.getVALUE()));
        return countryList;
    }

    public String getAidKey() {
        return AID_KEY_NAS;
    }

    /** The product models of the product line aidKey. */
    public ArrayList<QCP_ProductInfoObject> getProductModelList(Context context, String aidKey) {
        try {
            String url = Uri.parse(getBaseUrl(context) + API_PRODUCT).buildUpon()
                    .appendQueryParameter("aid", emptyIfNull(aidKey)).build().toString();
            // An answer without a "products" array gives an empty list, while a failed request
            // gives null, so callers can tell the two apart.
            JSONArray array = new JSONObject(request(context, "GET", url, null)).optJSONArray("products");
            ArrayList<QCP_ProductInfoObject> productList = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                QCP_ProductInfoObject product = new QCP_ProductInfoObject();
                product.setPRODUCTMODELNAME(item.optString("productModelName", ""));
                product.setDISPLAYNAME(item.optString("displayName", ""));
                productList.add(product);
            }
            return productList;
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    private static String emptyIfNull(String value) {
        // With org.json, put with a null value removes the key instead of sending it; mapping null
        // to "" keeps every field in the request body.
        return value != null ? value : "";
    }

    private static String getAppName(Context context) {
        try {
            // labelRes is 0 when the label is a plain string rather than a resource, and getString
            // then throws, so the package name is used instead.
            return context.getString(context.getApplicationInfo().labelRes);
        } catch (Exception e) {
            return context.getPackageName();
        }
    }

    private HttpURLConnection openConnection(Context context, String method, String url) throws IOException {
        // Logs the method and the full URL, query included, but only while DebugLog is enabled.
        DebugLog.log("QCP_LinkController " + method + " " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // Caches are off, so every call reaches the portal and a list is never served from a stale
        // copy.
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        // Sends the device locale as a language tag, for example "en-US".
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
        // The token is read anew on each call; when none is stored (the getter gives "") the
        // request goes out without an Authorization header.
        String accessToken = QCP_QIDInfoStroageUtil.getQCPAccessToken(context);
        if (!TextUtils.isEmpty(accessToken)) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        return connection;
    }

    /** Sends the request (body as JSON when given) and returns the answer of a 2xx status. */
    private String request(Context context, String method, String url, String jsonBody) throws IOException {
        HttpURLConnection connection = openConnection(context, method, url);
        try {
            // A GET passes null and sends no body. The fixed length must be the UTF-8 byte count,
            // not the char count; for example, "é" is one char but two bytes.
            if (jsonBody != null) {
                byte[] bytes = jsonBody.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Closing the stream ends the body before readResponse asks for the status.
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(bytes);
                }
            }
            return readResponse(connection);
        } finally {
            // The body has already been read into a string, or the call failed, by the time the
            // connection is dropped.
            connection.disconnect();
        }
    }

    private static String readResponse(HttpURLConnection connection) throws IOException {
        // getResponseCode sends the request if it has not gone out yet and waits for the status
        // line.
        int code = connection.getResponseCode();
        // Any status outside 200 to 299 becomes an IOException here, and the error body is not
        // read.
        if (code < 200 || code >= 300) {
            throw new IOException("customer portal answered HTTP " + code);
        }
        try (InputStream is = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // The whole body is collected before decoding, so a multi-byte UTF-8 character split
            // across two blocks still decodes correctly.
            while ((read = is.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            String response = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // The full answer is logged only while DebugLog is enabled.
            DebugLog.log("QCP_LinkController response: " + response);
            return response;
        }
    }
}
