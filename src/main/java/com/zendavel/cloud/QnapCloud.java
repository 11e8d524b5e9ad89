package com.zendavel.cloud;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The cloud account's credentials on this device: per cloud account id (QID; "" for the app's
 * own client token) an access token and a refresh token, kept in private preferences.
 * Reached as QnapCloud.Companion.getCredentialModel(context).
 */
public class QnapCloud {
    public static final Companion Companion = new Companion();

    private static final String PREFERENCES_NAME = "cloud_credential";
    private static final String KEY_ACCESS_TOKEN = "access_token_";
    private static final String KEY_REFRESH_TOKEN = "refresh_token_";

    public static final class Companion {
        private CredentialModel mCredentialModel = null;

        private Companion() {
        }

        public synchronized CredentialModel getCredentialModel(Context context) {
            if (mCredentialModel == null) {
                mCredentialModel = new CredentialModel(context.getApplicationContext());
            }
            return mCredentialModel;
        }
    }

    /** The tokens of one account; empty strings when none are stored. */
    public static class Credential {
        /** Refreshed through the refresh token (the other behaviour, "biometric", needs the user). */
        public static final String REFRESH_BEHAVIOR_TOKEN = "token";

        private final String mAccessToken;
        private final String mRefreshToken;
        private final String mRefreshBehavior;

        public Credential(String accessToken, String refreshToken, String refreshBehavior) {
            mAccessToken = accessToken != null ? accessToken : "";
            mRefreshToken = refreshToken != null ? refreshToken : "";
            mRefreshBehavior = refreshBehavior;
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        public String getRefreshToken() {
            return mRefreshToken;
        }

        public String getRefreshBehavior() {
            return mRefreshBehavior;
        }
    }

    public static class CredentialModel {
        private final Context mContext;

        CredentialModel(Context context) {
            mContext = context;
        }

        private SharedPreferences getPreferences() {
            return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }

        private static String key(String qid) {
            return qid != null ? qid : "";
        }

        public Credential getCredential(String qid) {
            SharedPreferences preferences = getPreferences();
            return new Credential(preferences.getString(KEY_ACCESS_TOKEN + key(qid), ""),
                    preferences.getString(KEY_REFRESH_TOKEN + key(qid), ""),
                    Credential.REFRESH_BEHAVIOR_TOKEN);
        }

        public void setCloudCredential(String qid, String accessToken, String refreshToken) {
            getPreferences().edit()
                    .putString(KEY_ACCESS_TOKEN + key(qid), accessToken != null ? accessToken : "")
                    .putString(KEY_REFRESH_TOKEN + key(qid), refreshToken != null ? refreshToken : "")
                    .commit();
        }

        /** Drops the access token only; the refresh token stays for a later refresh. */
        public void invalidateAccessToken(String qid) {
            getPreferences().edit().remove(KEY_ACCESS_TOKEN + key(qid)).commit();
        }

        /** Drops both tokens of the account. */
        public void invalidateCloudCredential(String qid) {
            getPreferences().edit().remove(KEY_ACCESS_TOKEN + key(qid)).remove(KEY_REFRESH_TOKEN + key(qid)).commit();
        }
    }
}
