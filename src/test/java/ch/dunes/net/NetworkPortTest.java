/*
 * Checks that the HTTPS server port comes from the system property when that holds a number, and
 * that the default 8281 is used when the property is unset or not numeric.
 */
package ch.dunes.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NetworkPortTest {

    @AfterEach
    void clearProperty() {
        System.clearProperty("ch.dunes.https-server.port");
    }

    @Test
    void propertyOverridesThePortUnlessItIsNoNumber() {
        assertEquals(8281, NetworkPort.getServerHttpsPort());
        System.setProperty("ch.dunes.https-server.port", "9443");
        assertEquals(9443, NetworkPort.getServerHttpsPort());
        System.setProperty("ch.dunes.https-server.port", "port");
        assertEquals(8281, NetworkPort.getServerHttpsPort());
    }
}
