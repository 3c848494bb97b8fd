package ch.dunes.net;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every server and keeps the chain it presented, so the chain can be read after the
 * handshake.
 */
class AllowAllCertificateSavingTrustManager implements X509TrustManager {

    private X509Certificate[] serverCertificates;

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Only server chains are of interest.
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        this.serverCertificates = chain;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * @return the chain of the last handshake, or null before one
     */
    X509Certificate[] getServerCertificates() {
        return serverCertificates;
    }
}
