/*
 * Tests SmtpStartTlsCertificateGetter against a one-connection responder thread on loopback. The
 * thread plays the server side of an SMTP exchange up to STARTTLS and, when its reply is 220,
 * turns the socket into a TLS server socket using a freshly generated key chain. The getter must
 * return exactly that chain. A refused STARTTLS, or a port with no listener, must end in
 * IOException.
 */
package ch.dunes.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.dunes.crypto.CertificateEntry;
import ch.dunes.crypto.KeyStoreUtils;
import ch.dunes.crypto.SSLCertManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

class SmtpStartTlsCertificateGetterTest {

    private static final char[] PASSWORD = "test".toCharArray();

    /**
     * JUnit makes a new instance for each test, so each test gets its own key and chain.
     */
    private final KeyStoreUtils.KeyChainHolder server = SSLCertManager.generateCertificate(new CertificateEntry(), false);

    /** Starts a one-connection SMTP responder on loopback and returns its port. */
    private int serve(String startTlsReply) throws Exception {
        // Loading with null creates an empty in-memory PKCS12 store, which exists only to give
        // KeyManagerFactory the server key. The null trust managers in context.init leave trust to
        // the defaults.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", server.getKey(), PASSWORD, server.getChain());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        // Port 0 picks a free port, the backlog is 1, and binding to loopback keeps the responder
        // local.
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // The listener is a try-with-resources resource, so it is closed after the single
            // accepted connection ends.
            try (ServerSocket closing = listener; Socket socket = listener.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                OutputStream out = socket.getOutputStream();
                out.write("220 test ESMTP\r\n".getBytes(StandardCharsets.US_ASCII));
                // Each readLine consumes one client command before the scripted reply; "250-"
                // lines continue the reply and "250 " ends it.
                in.readLine();
                out.write("250-test greets you\r\n250-STARTTLS\r\n250 OK\r\n".getBytes(StandardCharsets.US_ASCII));
                in.readLine();
                out.write((startTlsReply + " reply\r\n").getBytes(StandardCharsets.US_ASCII));
                if (startTlsReply.equals("220")) {
                    // The TLS socket is layered over the plain one with autoClose true. Server
                    // mode is set before the handshake, which blocks until the client completes
                    // it.
                    SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
                    tls.setUseClientMode(false);
                    tls.startHandshake();
                }
                // Waits for the client's next line or its close, so the connection stays open
                // while the client reads the chain.
                in.readLine();
            } catch (IOException e) {
                // The client closes the connection when it has the chain.
            }
        });
        // A daemon thread cannot keep the JVM alive if the client never connects.
        thread.setDaemon(true);
        thread.start();
        return listener.getLocalPort();
    }

    @Test
    void getsTheCertificateAfterStartTls() throws Exception {
        int port = serve("220");
        // Only the host and port of the http URL are relevant; the getter talks SMTP to that port.
        assertArrayEquals(server.getChain(), new SmtpStartTlsCertificateGetter(new URL("http://127.0.0.1:" + port)).getCertificates());
    }

    @Test
    void refusedStartTlsOrClosedPortIsAnIOException() throws Exception {
        // A 454 reply skips the TLS upgrade, so the getter must fail with IOException instead of
        // waiting for a handshake.
        int port = serve("454");
        assertThrows(IOException.class, () -> new SmtpStartTlsCertificateGetter(new URL("http://127.0.0.1:" + port)).getCertificates());
        int closed;
        // Binding a socket and then closing it gives a port that has no listener right afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        assertThrows(IOException.class, () -> new SmtpStartTlsCertificateGetter(new URL("http://127.0.0.1:" + closed)).getCertificates());
    }
}
