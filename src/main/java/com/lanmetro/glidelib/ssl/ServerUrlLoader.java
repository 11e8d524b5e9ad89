/*
 * A Glide ModelLoader that turns a ServerUrlWrapper into an InputStream. buildLoadData keys the
 * result on the wrapper's cache key and hands a Fetcher the model. When Glide calls loadData, the
 * Fetcher opens the URL, prepares HTTPS connections with the NAS id, adds the wrapper's headers
 * and delivers the response body. Glide then calls cleanup to close the stream and the connection.
 * cancel only raises a flag, which is checked once before the request is sent.
 */
package com.lanmetro.glidelib.ssl;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/** Fetches a ServerUrlWrapper over HTTP(S) with its headers; cached under the wrapper's cache key. */
public class ServerUrlLoader implements ModelLoader<ServerUrlWrapper, InputStream> {

    /**
     * Used as both the connect timeout and the read timeout, 30 seconds each.
     */
    private static final int TIMEOUT_MS = 30000;

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull ServerUrlWrapper model, int width, int height, @NonNull Options options) {
        // The key is the wrapper's cache key, not its headers. A picture fetched again under new
        // session headers therefore maps to the same cache entry.
        return new LoadData<>(new ObjectKey(model.getCacheKey()), new Fetcher(model));
    }

    @Override
    public boolean handles(@NonNull ServerUrlWrapper model) {
        // Only URLs starting with "http" (http and https) are taken. A null URL is refused here
        // rather than failing in the fetcher.
        return model.getUrl() != null && model.getUrl().startsWith("http");
    }

    /**
     * Holds no state, so teardown has nothing to release.
     */
    public static class Factory implements ModelLoaderFactory<ServerUrlWrapper, InputStream> {
        @NonNull
        @Override
        public ModelLoader<ServerUrlWrapper, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new ServerUrlLoader();
        }

        @Override
        public void teardown() {
        }
    }

    /**
     * One Fetcher serves one load. The connection and stream it opens stay in its fields until
     * cleanup.
     */
    private static class Fetcher implements DataFetcher<InputStream> {
        private final ServerUrlWrapper mModel;
        private HttpURLConnection mConnection;
        private InputStream mStream;
        /**
         * volatile because cancel() may be called from a thread other than the one running
         * loadData.
         */
        private volatile boolean mCancelled = false;

        Fetcher(ServerUrlWrapper model) {
            mModel = model;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            try {
                mConnection = (HttpURLConnection) new URL(mModel.getUrl()).openConnection();
                if (mConnection instanceof HttpsURLConnection) {
                    // Only HTTPS connections get the setup with the model's NAS id. It is done
                    // before headers and timeouts, and before any byte is sent.
                    QCL_QNAPCommonResource.setConnectionInfo((HttpsURLConnection) mConnection, mModel.getNasId(), false, null);
                }
                // Headers are copied in map order. A later setRequestProperty call for the same
                // name replaces an earlier value.
                for (Map.Entry<String, String> header : mModel.getHeaders().entrySet()) {
                    mConnection.setRequestProperty(header.getKey(), header.getValue());
                }
                mConnection.setConnectTimeout(TIMEOUT_MS);
                mConnection.setReadTimeout(TIMEOUT_MS);
                // Turns off the URL connection cache, so only Glide's own cache, keyed on the
                // cache key, keeps the picture.
                mConnection.setUseCaches(false);
                // A cancel that lands before this point stops the load before the request is sent,
                // and no callback is made. A later cancel has no effect on this load.
                if (mCancelled) {
                    return;
                }
                // getResponseCode sends the request and reads the status line.
                int code = mConnection.getResponseCode();
                // Integer division keeps only the class of the status. 204 / 100 = 2 passes, while
                // 304 / 100 = 3 and 404 / 100 = 4 fail with an HttpException.
                if (code / 100 != 2) {
                    callback.onLoadFailed(new HttpException(mConnection.getResponseMessage(), code));
                    return;
                }
                mStream = mConnection.getInputStream();
                // The stream stays open after onDataReady. Glide reads it, then calls cleanup,
                // which closes it.
                callback.onDataReady(mStream);
            } catch (IOException e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            try {
                if (mStream != null) {
                    mStream.close();
                }
            } catch (IOException e) {
                // closing only
            }
            if (mConnection != null) {
                mConnection.disconnect();
            }
        }

        @Override
        public void cancel() {
            mCancelled = true;
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // REMOTE tells Glide the data came over the network.
            return DataSource.REMOTE;
        }
    }
}
