package ch.dunes.util.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ch.dunes.log.IgnoredException;

/**
 * Names and addresses under which this machine is reached.
 */
public final class IPHelper {

    private IPHelper() {
    }

    /**
     * This machine's fully qualified name, or "localhost" when it can't be resolved.
     */
    public static String getPublicHostname() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            IgnoredException.ignore(e);
            return "localhost";
        }
    }

    /**
     * The fully qualified name, then the short host name where it differs.
     */
    public static String[] getExternalHostnames() {
        final String fullName = getPublicHostname();
        try {
            final String shortName = InetAddress.getLocalHost().getHostName();
            if (!shortName.equals(fullName)) {
                return new String[] { fullName, shortName };
            }
        } catch (UnknownHostException e) {
            IgnoredException.ignore(e);
        }
        return new String[] { fullName };
    }

    /**
     * Literal addresses of the interfaces that are up, not loopback and not link-local.
     */
    public static String[] getExternalIPAddresses() {
        final List<String> result = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                        // An IPv6 literal carries its zone after '%', which is no part of the address.
                        final String literal = address.getHostAddress();
                        final int zone = literal.indexOf('%');
                        result.add(zone < 0 ? literal : literal.substring(0, zone));
                    }
                }
            }
        } catch (SocketException e) {
            IgnoredException.ignore(e);
        }
        return result.toArray(new String[0]);
    }
}
