package net.galteza.table;

import java.net.InetAddress;

/**
 * Looks up an IP number or host name for File > IP.
 */
public final class IP {
    
    /**
     * Returns the host name and address of the given IP number or host name, or a line saying
     * that it could not be found.
     */
    public final String printIP(final String ip) {
        try {
            final InetAddress address = InetAddress.getByName(ip.trim());
            return "Host Name: " + address.getHostName() + "\nIP Address: " + address.getHostAddress();
        } catch (Exception e) {
            return "Could not find: " + ip;
        }
    }
}
