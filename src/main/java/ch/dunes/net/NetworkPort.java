/*
 * Resolves the TCP ports for the server and control center listeners from JVM system properties,
 * falling back to fixed defaults. Each public getter reads one property and passes it, with its
 * default, to parseValue, so a missing or malformed value never raises an error.
 */
package ch.dunes.net;

import ch.dunes.log.IgnoredException;

public class NetworkPort {

    private static final String PROPERTY_SERVER_HTTP_PORT = "ch.dunes.http-server.port";

    private static final int DEFAULT_SERVER_HTTP_PORT = 8280;

    private static final String PROPERTY_SERVER_HTTPS_PORT = "ch.dunes.https-server.port";

    private static final int DEFAULT_SERVER_HTTPS_PORT = 8281;

    private static final String PROPERTY_CONTROLCENTER_HTTP_PORT = "ch.dunes.http-controlcenter.port";

    private static final int DEFAULT_CONTROLCENTER_HTTP_PORT = 8282;

    private static final String PROPERTY_CONTROLCENTER_HTTPS_PORT = "ch.dunes.https-controlcenter.port";

    private static final int DEFAULT_CONTROLCENTER_HTTPS_PORT = 8283;

    private static final String PROPERTY_CONTROLCENTER_EXT_HTTPS_PORT = "ch.dunes.https-controlcenter.ext.port";

    /**
     * Unlike the other defaults, the external HTTPS port is the standard HTTPS port and not part
     * of the 8280 to 8283 series.
     */
    private static final int DEFAULT_CONTROLCENTER_EXT_HTTPS_PORT = 443;

    public static int getControlCenterHttpPort() {
        return parseValue(System.getProperty(PROPERTY_CONTROLCENTER_HTTP_PORT), DEFAULT_CONTROLCENTER_HTTP_PORT);
    }

    public static int getControlCenterHttpsPort() {
        return parseValue(System.getProperty(PROPERTY_CONTROLCENTER_HTTPS_PORT), DEFAULT_CONTROLCENTER_HTTPS_PORT);
    }

    public static int getControlCenterHttpsExternalPort() {
        return parseValue(System.getProperty(PROPERTY_CONTROLCENTER_EXT_HTTPS_PORT),
                DEFAULT_CONTROLCENTER_EXT_HTTPS_PORT);
    }

    public static int getServerHttpPort() {
        return parseValue(System.getProperty(PROPERTY_SERVER_HTTP_PORT), DEFAULT_SERVER_HTTP_PORT);
    }

    public static int getServerHttpsPort() {
        return parseValue(System.getProperty(PROPERTY_SERVER_HTTPS_PORT), DEFAULT_SERVER_HTTPS_PORT);
    }

    /**
     * Returns def when value is null or Integer.parseInt rejects it; e.g. "abc" or " 9000"
     * (leading space) gives the default, while "9000" gives 9000. Any int that parses is returned
     * as is, with no check that it lies in the port range.
     */
    private static int parseValue(String value, int def) {
        int result = def;

        if (value != null) {
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                // Nothing to log here...
                IgnoredException.ignore(ex);
            }
        }

        return result;
    }

}
