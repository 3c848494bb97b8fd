/*
 * Connects to an SMTP server, directly or through a SOCKS proxy, and retrieves the certificates
 * the server presents after the STARTTLS upgrade. getCertificates drives the whole exchange: it
 * opens a plain socket, reads the greeting, sends HELO and STARTTLS, and on a 220 reply layers a
 * TLS socket over the same connection and runs the handshake. The certificates are read from the
 * trust manager handed to the TLS context, not from the session, so they are returned even when
 * the handshake ends in an SSLException. Socket and socket factory creation are protected methods
 * that subclasses can override.
 */
package ch.dunes.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmtpStartTlsCertificateGetter {

    private static final Logger log = LoggerFactory.getLogger(SmtpStartTlsCertificateGetter.class);

    private static final int CONNECTION_SOCKET_TIMEOUT = 5000; // 5 s.

    /**
     * Applied through setSoTimeout to every read of a server reply, so a silent server fails each
     * read after 2 s instead of blocking.
     */
    private static final int READ_SOCKET_TIMEOUT = 2000; // 2 s.

    private static final int SMTP_STARTTLS_SUCCESS_CODE = 220;

    private final String hostname;

    private final int port;

    private final String proxyHostname;

    private final int proxyPort;

    private final int connectionSocketTimeout;

    private final int readSocketTimeout;

    /**
     * Uses no proxy: the null proxy host makes getCertificates open a direct socket.
     */
    public SmtpStartTlsCertificateGetter(URL url) {
        this(url, null, -1);
    }

    public SmtpStartTlsCertificateGetter(URL url, String proxyHostname, int proxyPort) {
        this(url, proxyHostname, proxyPort, CONNECTION_SOCKET_TIMEOUT, READ_SOCKET_TIMEOUT);
    }

    public SmtpStartTlsCertificateGetter(URL url, String proxyHostname, int proxyPort, int connectionSocketTimeout,
            int readSocketTimeout) {
        this.hostname = url.getHost();
        // url.getPort() yields -1 when the URL names no explicit port; the value is used as given,
        // with no protocol default filled in.
        this.port = url.getPort();
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
        this.connectionSocketTimeout = connectionSocketTimeout;
        this.readSocketTimeout = readSocketTimeout;
    }

    public Certificate[] getCertificates() throws IOException {
        logDebug("Try to get certificates using SMTP STARTTLS from hostname='" + this.hostname + "', port='"
                + this.port + "', proxyHostname='" + this.proxyHostname + "', proxyPort='" + this.proxyPort + "'");

        Socket socket = null;
        X509Certificate[] certificates = null;

        // Created before the try so the SSLException handler can still read whatever certificates
        // it holds.
        AllowAllCertificateSavingTrustManager tm = new AllowAllCertificateSavingTrustManager();

        try {
            // A null, empty or whitespace-only proxy host selects a direct socket; otherwise a
            // SOCKS proxy at proxyHostname:proxyPort is used.
            socket = StringUtils.isBlank(this.proxyHostname) ? createSocket() : createProxySocket(this.proxyHostname,
                    this.proxyPort);
            // Set before connect so it already covers the greeting read; the connect itself is
            // bounded separately by connectionSocketTimeout.
            socket.setSoTimeout(this.readSocketTimeout);
            socket.connect(new InetSocketAddress(this.hostname, this.port), this.connectionSocketTimeout);

            Writer writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            // First read the welcome message
            SmtpStartTlsUtil.readResponse(reader);

            // HELO
            SmtpStartTlsUtil.sendCommand("HELO " + localHostAddress() + "\r\n", writer);
            SmtpStartTlsUtil.readResponse(reader);

            // STARTTLS
            SmtpStartTlsUtil.sendCommand("STARTTLS\r\n", writer);
            // Only the STARTTLS reply code is checked; the greeting and HELO replies are read just
            // to consume them.
            int code = SmtpStartTlsUtil.readResponse(reader);

            if (SMTP_STARTTLS_SUCCESS_CODE != code) {
                // This IOException is caught by the generic handler below and wrapped again in its
                // IOException.
                throw new IOException(
                        "Received code from STARTTLS command is '" + code + "'. Cannot get certificates.");
            }

            logDebug("Received code from STARTTLS command is 220. Initiate SMTP STARTTLS socket upgrade to TLS.");

            // Wraps the already connected plain socket so TLS runs over the existing SMTP
            // connection, with the peer's IP address string as host; autoClose true ties the TLS
            // socket's close to the plain socket.
            SSLSocket sslSocket = (SSLSocket) prepareSocketFactory(tm).createSocket(socket,
                    socket.getInetAddress().getHostAddress(), socket.getPort(), true);
            // The handshake is what makes the server send its certificates to tm.
            sslSocket.startHandshake();

            logDebug("STARTTLS successfully initiated.");

            certificates = tm.getServerCertificates();
        } catch (SSLException e) {
            // SSLException is an IOException, so it must be caught before the generic handler to
            // reach this fallback, which returns whatever tm holds at this point.
            logDebug(
                    "SSLException occured while initializing SMTP STARTTLS connection. Try to retrieve certificates despite of that.",
                    e);
            certificates = tm.getServerCertificates();
        } catch (Exception e) {
            throw new IOException("Cannot get remote certificates by using SMTP STARTTLS protocol.", e);
        } finally {
            // Closing the plain socket ends the TLS layer on top of it as well; a failing close is
            // ignored so it cannot replace the result or the thrown exception.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // Simply ignore
                }
            }
        }

        logDebug("Certificates retrieved: " + Arrays.toString(certificates));

        return certificates;
    }

    /**
     * Builds a TLS context with no key managers, so no client certificate is offered, and with tm
     * as its only trust manager.
     */
    protected SSLSocketFactory prepareSocketFactory(TrustManager tm) throws KeyManagementException,
            NoSuchAlgorithmException {
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, new TrustManager[] { tm }, new SecureRandom());
        return sc.getSocketFactory();
    }

    protected Socket createProxySocket(String proxyHostname, int proxyPort) {
        return new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHostname, proxyPort)));
    }

    protected Socket createSocket() {
        return new Socket();
    }

    /**
     * Falls back to an empty string, so HELO is then sent with no argument.
     */
    private String localHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            logDebug("Cannot get local host ip address.", e);
        }
        return "";
    }

    private void logDebug(String message) {
        logDebug(message, null);
    }

    /**
     * Logs only when debug is enabled, attaching the throwable when one is given.
     */
    private void logDebug(String message, Throwable throwable) {
        if (log.isDebugEnabled()) {
            if (throwable != null) {
                log.debug(message, throwable);
            } else {
                log.debug(message);
            }
        }
    }

}
