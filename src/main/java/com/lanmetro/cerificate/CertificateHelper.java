/*
 * Decides whether HTTPS connections to a NAS accept its certificate and host name.
 * getSSLSocketFactory gives a TLS socket factory whose trust manager first asks the platform's
 * default trust manager and, only when that rejects the chain, passes it if certificatePass was
 * given or the server id is in the white list; getHostnameVerifier waives the host check under the
 * same two conditions. The white list is a static set shared across threads, guarded by
 * synchronizing on the set itself, filled from preferences by loadCertificateFromDB and written
 * back after each add or remove. Until setContext or loadCertificateFromDB gets a context, save
 * does nothing and changes live only in memory.
 */
package com.lanmetro.cerificate;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmetro.debugtools.DebugLog;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust of NAS certificates. A certificate the system trusts always passes. A self-signed one passes only
 * for a server the user accepted it for: either the caller says so (certificatePass) or the server's unique
 * id is on the white list, which is kept in the preferences "qcl_certificate" and loaded at start.
 */
public class CertificateHelper {

    private static final String PREFERENCES_NAME = "qcl_certificate";
    private static final String KEY_WHITE_LIST = "white_list";

    private static Context sContext = null;
    private static final Set<String> sWhiteList = new HashSet<>();
    private static X509TrustManager sSystemTrustManager = null;

    public static void setContext(Context context) {
        if (context != null) {
            // The application context is kept so the static field does not hold an Activity; the
            // given context is the fallback when getApplicationContext returns null.
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /** Loads the white list stored by earlier runs. */
    public static void loadCertificateFromDB(Context context) {
        setContext(context);
        if (sContext == null) {
            return;
        }
        // getStringSet gives null when nothing was stored yet; the returned set belongs to the
        // preferences, so its ids are copied into sWhiteList rather than kept.
        Set<String> stored = sContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getStringSet(KEY_WHITE_LIST, null);
        synchronized (sWhiteList) {
            // Clearing first makes the in-memory list mirror the stored one, so ids added before
            // this call without a context to save them are dropped.
            sWhiteList.clear();
            if (stored != null) {
                sWhiteList.addAll(stored);
            }
        }
    }

    /** Trusts the certificate of this server from now on (after the user accepted it or an SSL login passed). */
    public static void addWhiteList(String serverUniqueId) {
        // Null and empty ids are never stored, which keeps isWhiteList's matching empty check
        // consistent.
        if (serverUniqueId == null || serverUniqueId.isEmpty()) {
            return;
        }
        synchronized (sWhiteList) {
            sWhiteList.add(serverUniqueId);
        }
        // The whole set is rewritten on each change, not only the added id.
        save();
    }

    public static boolean isWhiteList(String serverUniqueId) {
        if (serverUniqueId == null || serverUniqueId.isEmpty()) {
            return false;
        }
        synchronized (sWhiteList) {
            return sWhiteList.contains(serverUniqueId);
        }
    }

    /** Forgets the trust given to this server (server deleted or its address changed). */
    public static void removeCertification(String serverUniqueId, Context context) {
        setContext(context);
        if (serverUniqueId == null) {
            return;
        }
        synchronized (sWhiteList) {
            sWhiteList.remove(serverUniqueId);
        }
        save();
    }

    public static SSLSocketFactory getSSLSocketFactory(final String serverUniqueId, final boolean certificatePass) {
        try {
            // init with null key managers and a null random source takes the platform defaults for
            // both.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{new ServerTrustManager(serverUniqueId, certificatePass)}, null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            DebugLog.log(e);
            // The default factory checks chains against the system trust only, so after this
            // fallback a self-signed NAS fails even when white-listed.
            return HttpsURLConnection.getDefaultSSLSocketFactory();
        }
    }

    /** The usual hostname check, waived for a server whose certificate the user trusts (NAS certificates rarely name the IP). */
    public static HostnameVerifier getHostnameVerifier(final String serverUniqueId, final boolean certificatePass) {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // The white list is read at each verification, so an id added after the verifier
                // was made still counts.
                if (certificatePass || isWhiteList(serverUniqueId)) {
                    return true;
                }
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }

    private static void save() {
        if (sContext == null) {
            return;
        }
        SharedPreferences.Editor editor = sContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        synchronized (sWhiteList) {
            // A copy is put so later changes to sWhiteList, made under the lock, do not reach the
            // editor's pending set; apply then writes asynchronously.
            editor.putStringSet(KEY_WHITE_LIST, new HashSet<>(sWhiteList));
        }
        editor.apply();
    }

    /**
     * Synchronized so the default manager is looked up once; if none is X509, the field stays
     * null, the lookup repeats on each call and checkServerTrusted goes straight to the user's
     * trust.
     */
    private static synchronized X509TrustManager getSystemTrustManager() throws Exception {
        if (sSystemTrustManager == null) {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    sSystemTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
        }
        return sSystemTrustManager;
    }

    private static class ServerTrustManager implements X509TrustManager {
        private final String mServerUniqueId;
        private final boolean mCertificatePass;

        ServerTrustManager(String serverUniqueId, boolean certificatePass) {
            mServerUniqueId = serverUniqueId;
            mCertificatePass = certificatePass;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client certificates are refused: this manager is only used to check servers.
            throw new CertificateException("client certificates are not accepted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // An empty chain fails before any trust decision, so certificatePass cannot accept a
            // server that showed no certificate.
            if (chain == null || chain.length == 0) {
                throw new CertificateException("empty certificate chain");
            }
            try {
                X509TrustManager system = getSystemTrustManager();
                if (system != null) {
                    system.checkServerTrusted(chain, authType);
                    return;
                }
            } catch (CertificateException e) {
                // not trusted by the system: only the user's trust can pass it
            } catch (Exception e) {
                // Any other failure of the system check, such as the factory failing, is logged
                // and then decided by the user's trust, like a rejected chain.
                DebugLog.log(e);
            }
            if (mCertificatePass || isWhiteList(mServerUniqueId)) {
                return;
            }
            throw new CertificateException("certificate of the server is not trusted");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array names no accepted issuers for client certificates.
            return new X509Certificate[0];
        }
    }
}
