/*
 * Runs a web sign-in in a WebView so a mail account can be re-authorised, then returns the outcome
 * to the calling activity as RESULT_OK plus extras. init loads mUrl with a cb parameter pointing
 * at REDIRECT_PATH, and CustomWebClient watches each navigation. Reaching the redirect address
 * returns the text after "result" as the encryption extra. Reaching ERROR_PATH, or pressing back,
 * returns an empty encryption together with the username and url. A main-frame load error shows a
 * dialog whose button closes the activity. setUserName and setUrl must be called before init runs.
 */
package com.zendavel.qmail.validate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendavel.qmail.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;

public class ValidateFragment extends QBU_BaseFragment {

    /**
     * Sent to the page as the cb value. Any navigation whose URL contains this string ends the
     * screen with the parsed result.
     */
    public static final String REDIRECT_PATH = "http://com.zendavel.qmail.android/oauth2/callback";
    /**
     * Only URLs that start with this prefix count as an authorisation error. They end the screen
     * with an empty encryption.
     */
    public static final String ERROR_PATH = "https://connector.myqnapcloud.com/oauth2/receive_auth?error=";
    public static final String VALIDATE_REDIRECT = "&cb=%s";
    public static final String VALIDATE_RESULT = "result";
    public static final String VALIDATE_ENCRYPTION = "result_encryption";
    public static final String VALIDATE_USERNAME = "result_username";
    public static final String VALIDATE_URL = "result_url";

    private WebView myBrowser;
    private String mUsername = "";
    private String mUrl = "";
    private Thread mValidateThread = null;
    /**
     * Receives message 1 when a page starts loading and message 2 when a page finishes.
     */
    protected Handler mProgressHandler;

    public void setUserName(String username) {
        mUsername = new String(username);
    }

    public void setUrl(String url) {
        mUrl = new String(url);
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.mailvalidate_webview;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        try {
            // Created before any page load, so onPageStarted can post to it from the first
            // navigation on.
            mProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), "", false, null);

            myBrowser = (WebView) rootView.findViewById(R.id.mybrowser);
            WebSettings webSettings = myBrowser.getSettings();
            // No cache, no history and every cookie removed, so each sign-in starts without stored
            // state from an earlier session.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setJavaScriptEnabled(true);
            myBrowser.clearCache(true);
            myBrowser.clearHistory();
            clearCookiesAndCache();

            String redirect_path = REDIRECT_PATH;
            String valid_param = String.format(VALIDATE_REDIRECT, redirect_path);
            String urlString = mUrl + valid_param;

            // turn on scroll bar
            myBrowser.setVerticalScrollBarEnabled(true);
            myBrowser.setHorizontalScrollBarEnabled(true);
            // Installed before loadUrl, so the first navigation already passes through the
            // redirect and error checks.
            myBrowser.setWebViewClient(new CustomWebClient());
            myBrowser.loadUrl(urlString);
            myBrowser.getSettings().setUserAgentString("Chrome/56.0.0.0 Mobile");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected boolean hasFragmentOptionsMenu(){
        return false;
    }

    private class CustomWebClient extends WebViewClient {
        /**
         * Set when a callback or error URL is handled. The next onPageFinished then skips message
         * 2 and clears the flag.
         */
        private boolean isParsingToken = false;
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A substring match, so the redirect address is caught anywhere in the URL, including
            // inside its query.
            if (url.contains(REDIRECT_PATH)) {
                isParsingToken = true;
                String encryption = "";
                // With ".../oauth2/callback?result=abc", parseToken returns "abc". Without
                // "result", the encryption stays empty.
                if (url.contains("result")) {
                    encryption = parseToken(url, VALIDATE_RESULT);
                }
                Intent intent = new Intent();
                intent.putExtra(VALIDATE_ENCRYPTION, encryption);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return true;
            }
            // Both exits use RESULT_OK, so callers must tell success from error by whether the
            // encryption extra is empty.
            if (url.startsWith(ERROR_PATH)) {
                isParsingToken = true;
                Intent intent = new Intent();
                intent.putExtra(VALIDATE_ENCRYPTION, "");
                intent.putExtra(VALIDATE_USERNAME, mUsername);
                intent.putExtra(VALIDATE_URL, mUrl);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                return true;
            }
            // Any other URL is left for the WebView to load normally.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!isParsingToken) {
                if (mProgressHandler != null) {
                    mProgressHandler.sendEmptyMessage(2);
                }
            } else {
                isParsingToken = false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (mProgressHandler != null) {
                mProgressHandler.sendEmptyMessage(1);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The WebView is paused before the dialog appears, so nothing more runs behind it.
            view.onPause();
            showNoNetworkAlarm(getResources().getString(R.string.validate_login_fail), getResources().getString(R.string.alert_no_internet_connection));
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The newer overload forwards main-frame errors to the older one, so both API levels
            // show the same dialog.
            if (request.isForMainFrame()) {
                // Subresource errors are ignored, so a missing image or script does not end the
                // flow.
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }

    /**
     * Touches outside the dialog do not dismiss it, and its positive button finishes the hosting
     * activity without setting a result.
     */
    private void showNoNetworkAlarm(String title, String msg) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Returns everything after the first occurrence of tag plus one character, which skips the
     * "=". For "x?result=abc&y=1", it returns "abc&y=1". On an exception, it returns "".
     */
    private String parseToken(String url, String tag) {
        String result = "";
        try {
            int fromIndex = url.indexOf(tag);
            result = url.substring(fromIndex + tag.length() + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * CookieManager is a shared instance, so this clears every WebView cookie in the app, not only
     * those of this page.
     */
    public void clearCookiesAndCache() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
    }

    @Override
    public String getActionBarTitleString(){
        return getString(R.string.reauthorize_your_account);
    }

    @Override
    public String getActionBarSubtitleString(){
        return null;
    }

    /**
     * Sends the same empty result as the error path and returns true, which reports the back press
     * as handled here.
     */
    @Override
    public boolean processBackPressed(){
        Intent intent = new Intent();
        intent.putExtra(VALIDATE_ENCRYPTION, "");
        intent.putExtra(VALIDATE_USERNAME, mUsername);
        intent.putExtra(VALIDATE_URL, mUrl);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
        return true;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem menuItem){
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    @Override
    protected void deinit() {

    }
}
