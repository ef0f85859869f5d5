// Stand-in for the door-entry panel's native library (a device): only the MAC address that the
// app puts in its user agent, read from this machine's first network interface that has one.
package it.velreria.vimar.doorentry.natives;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class VimarApiDoorEntry {

    /** @return the MAC as AA:BB:CC:DD:EE:FF, or "" when no interface has one. */
    public String getMacAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder address = new StringBuilder();
                    for (byte b : mac) {
                        address.append(address.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    return address.toString();
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }
}
