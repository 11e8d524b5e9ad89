package com.lanmetro.glidelib.ssl;

import java.util.HashMap;

/**
 * Glide model for a picture on a NAS: its URL, the request headers (session cookies), the saved server's
 * unique id (whose trusted certificate lets HTTPS through) and the key the picture is cached under.
 * Loaded by ServerUrlLoader (registered by ServerUrlGlideModule).
 */
public class ServerUrlWrapper {

    private final String mNasId;
    private final String mUrl;
    private final String mCacheKey;
    private final HashMap<String, String> mHeaders;

    public ServerUrlWrapper(String nasId, String url, String cacheKey, HashMap<String, String> headers) {
        mNasId = nasId != null ? nasId : "";
        mUrl = url;
        mCacheKey = (cacheKey != null && !cacheKey.isEmpty()) ? cacheKey : url;
        mHeaders = headers != null ? headers : new HashMap<String, String>();
    }

    public String getNasId() {
        return mNasId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getCacheKey() {
        return mCacheKey;
    }

    public HashMap<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerUrlWrapper)) {
            return false;
        }
        ServerUrlWrapper other = (ServerUrlWrapper) o;
        return mCacheKey.equals(other.mCacheKey) && mNasId.equals(other.mNasId);
    }

    @Override
    public int hashCode() {
        return 31 * mCacheKey.hashCode() + mNasId.hashCode();
    }

    @Override
    public String toString() {
        return mUrl;
    }
}
