/*
 * Finds the device's local IP address as text by walking its network interfaces, and in both
 * lookups a "host.local" system property takes precedence when it is set. One lookup takes the
 * first non-loopback address of either family from any interface. The other only looks at a fixed
 * set of interface names and accepts IPv4 only.
 */
package com.qihoo360.xysdk.vendor.socket.util;

import com.qihoo360.feichuan.util.OSUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class IPUtil {
    final IPUtil self = this;

    public IPUtil() {
    }

    /**
     * With useIPv4, the answer comes from OSUtils. Otherwise interfaces are walked in enumeration
     * order and the first non-loopback address wins, even if it is IPv4, which is returned
     * unchanged. Any exception, or no candidate at all, yields the empty string.
     */
    public static String getLocalIPAddress(boolean useIPv4) {
        if (System.getProperty("host.local") != null) return System.getProperty("host.local");
        try {
            if (useIPv4) {
                return OSUtils.getLocalIpAddress(true);
            }

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            Iterator interfaceIterator = interfaces.iterator();

            boolean isIPv4;
            while (interfaceIterator.hasNext()) {
                NetworkInterface intf = (NetworkInterface) interfaceIterator.next();
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                Iterator addressIterator = addrs.iterator();

                while (addressIterator.hasNext()) {
                    InetAddress addr = (InetAddress) addressIterator.next();
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Text containing ':' (code point 58) is treated as IPv6 and uppercased,
                        // so "fe80::1%wlan0" becomes "FE80::1".
                        isIPv4 = sAddr.indexOf(58) < 0;
                        if (!isIPv4) {
                            // drop the IPv6 zone suffix after '%'
                            int delim = sAddr.indexOf(37);
                            return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                        }

                        return sAddr;
                    }
                }
            }
        } catch (Exception e) {
            // no address available, fall through to the empty result
        }

        return "";
    }

    /**
     * Only interfaces named ap0, eth0, wlan0 or softap0 (compared case-insensitively) are
     * examined, and the first non-loopback Inet4Address among them is returned. Null means nothing
     * matched or a non-socket exception occurred.
     */
    public static String getLocalIpAddress() {
        if (System.getProperty("host.local") != null) return System.getProperty("host.local");
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();

            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                if (!intf.getName().toLowerCase().equals("ap0") && !intf.getName().toLowerCase().equals("eth0") && !intf.getName().toLowerCase().equals("wlan0") && !intf.getName().toLowerCase().equals("softap0")) {
                    continue;
                }

                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();

                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception e) {
            if (e instanceof SocketException) {
                return System.getProperty("host.192.168.43.3", "192.168.43.3");
            }
        }
        return null;
    }
}
