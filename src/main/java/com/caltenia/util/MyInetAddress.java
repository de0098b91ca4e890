/*
 * Picks one address of the local host: it resolves the host name, looks up every address bound to
 * that name, scores each one and returns the highest scorer, logging each step through the
 * supplied Log.
 */
package com.caltenia.util;

import com.caltenia.log.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class MyInetAddress {

    private static final Log DEFAULT_LOG = new Log(MyInetAddress.class.getSimpleName());
    private static final int VALUE_NOT_LOOPBACK = 4;
    private static final int VALUE_NOT_LOCAL = 2;
    private static final int VALUE_NOT_IPV6 = 1;

    public static InetAddress getPrefered() throws UnknownHostException {
        return getPrefered(DEFAULT_LOG);
    }

    public static InetAddress getPrefered(Log log) throws UnknownHostException {
        InetAddress result = null;
        String hostName = InetAddress.getLocalHost().getHostName();
        log.note("l(1)", "HostName: %s", hostName);
        InetAddress[] addresses = InetAddress.getAllByName(hostName);
        int bestValue = -1;

        for (InetAddress address : addresses) {
            int value = 0;

            if (!address.isLoopbackAddress()) {
                value += VALUE_NOT_LOOPBACK;
            }

            if (!address.isLinkLocalAddress()) {
                value += VALUE_NOT_LOCAL;
            }

            // A colon in the textual form marks an IPv6 address.
            if (address.getHostAddress().indexOf(":") < 0) {
                value += VALUE_NOT_IPV6;
            }

            log.note("l(1)", "address: %s; value: %d", address, value);

            // Strict comparison keeps the earliest address on a tie; starting from -1 means the
            // first address is always taken, so result stays null only for an empty lookup.
            if (value > bestValue) {
                bestValue = value;
                result = address;
            }
        }

        if (result == null) {
            throw new UnknownHostException();
        }

        log.note("l(1)", "Prefered: %s", result);

        return result;
    }

    public static void main(String[] args) throws UnknownHostException {
        if (args != null && args.length > 0) {
            if ("-v".equals(args[0])) {
                DEFAULT_LOG.setLogLevel(1);
            }
        }

        System.out.println(MyInetAddress.getPrefered(DEFAULT_LOG).getHostAddress());
    }

    private MyInetAddress() {
    }
}
