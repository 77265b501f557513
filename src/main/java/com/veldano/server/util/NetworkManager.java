package com.veldano.server.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Addresses of this machine, and the network settings of the plug-in: those of
 * webrtc-plugin.properties on the class path, each of which a system property of the same name overrides.
 */
public class NetworkManager {

    private static final Logger log = LoggerFactory.getLogger(NetworkManager.class);

    /** Address announced to peers in place of this machine's own, e.g. that of a NAT. */
    public static final String PUBLIC_ADDRESS = "webrtc.address.public";

    /** Address of this machine to use, when the first one of its interfaces is not the right one. */
    public static final String LOCAL_ADDRESS = "webrtc.address.local";

    private static final Properties settings = new Properties();

    static {
        try (InputStream in = NetworkManager.class.getResourceAsStream("/webrtc-plugin.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            log.warn("Exception reading settings", e);
        }
    }

    /**
     * Returns a network setting.
     *
     * @param key setting name
     * @param defaultValue value when the setting is missing or empty
     * @return value
     */
    public static String getSetting(String key, String defaultValue) {
        String value = System.getProperty(key, settings.getProperty(key, "")).trim();
        return value.isEmpty() ? defaultValue : value;
    }

    /**
     * Returns the address peers are to reach this server at: the public address setting, or else the
     * local address. No outside service is asked.
     *
     * @return address text
     */
    public static String getPublicAddress() {
        return getSetting(PUBLIC_ADDRESS, getLocalAddress());
    }

    /**
     * Returns the local address setting, or else the first IPv4 address of an interface of this
     * machine that is up and not a loopback, or else the loopback address.
     *
     * @return address text
     */
    public static String getLocalAddress() {
        String address = getSetting(LOCAL_ADDRESS, null);
        if (address == null) {
            address = InetAddress.getLoopbackAddress().getHostAddress();
            try {
                for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (nif.isUp() && !nif.isLoopback()) {
                        for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                            if (addr instanceof Inet4Address && !addr.isLinkLocalAddress()) {
                                return addr.getHostAddress();
                            }
                        }
                    }
                }
            } catch (SocketException e) {
                log.warn("Exception reading network interfaces", e);
            }
        }
        return address;
    }

}
