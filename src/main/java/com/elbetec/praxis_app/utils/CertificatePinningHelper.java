/*
 * Call pin or allowUntrusted first, then read getSslContext and getTrustManager. Both return null
 * before that call, and after it they always form a matching pair. Each call replaces the pair
 * made by an earlier one.
 */
package com.elbetec.praxis_app.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the TLS context of an HTTP client that either trusts only the given CA certificates
 * ({@link #pin(InputStream)}, PEM or DER) or any certificate ({@link #allowUntrusted()}).
 */
public class CertificatePinningHelper {

    private X509TrustManager trustManager;
    private SSLContext sslContext;

    /** Trusts only the certificates read from the stream (the stream is closed). */
    public void pin(InputStream certificates) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null makes an empty key store, so only the certificates added below are
        // trusted, not the platform's.
        keyStore.load(null, null);
        try (InputStream in = certificates) {
            int i = 0;
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                // The aliases ca0, ca1 and so on keep every certificate of a multi-certificate
                // stream as its own entry.
                keyStore.setCertificateEntry("ca" + i++, cert);
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // The factory may return several managers; the first X509 one is used, and finding none
        // fails with GeneralSecurityException.
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                use((X509TrustManager) tm);
                return;
            }
        }
        throw new GeneralSecurityException("no X509 trust manager");
    }

    /** Trusts every server certificate. */
    public void allowUntrusted() throws GeneralSecurityException {
        use(new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        });
    }

    private void use(X509TrustManager tm) throws GeneralSecurityException {
        trustManager = tm;
        sslContext = SSLContext.getInstance("TLS");
        // With no key managers no client certificate is offered, and null randomness takes the
        // default source; the context uses exactly the given trust manager.
        sslContext.init(null, new TrustManager[]{tm}, null);
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }
}
