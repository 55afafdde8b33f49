/*
 * Turns one certificate stream into an SSLContext for pinning. The certificate is parsed and
 * placed alone in an empty in-memory key store, and that store seeds the trust managers that
 * initialise a TLS context. Any security-API failure is rethrown as an IOException, so callers
 * handle one checked exception type.
 */
package com.eltavo.tintinapp.service;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds a TLS context that trusts only the X.509 certificate read from the given stream.
 */
public class PinnedSSLContextFactory {
    private static final String TAG = PinnedSSLContextFactory.class.getSimpleName();

    public static SSLContext getSSLContext(InputStream certStream) throws IOException {
        try {
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(certStream);
            Log.d(TAG, "PINNED CERT: " + cert.getType());

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A null stream and a null password create an empty store; setCertificateEntry throws
            // KeyStoreException on a store that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", cert);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // takes the default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
