package net.galteza.mail;

/**
 * Holds the transport settings that the Change button hands on: host, port, user, password, SSL
 * and TLS.
 */
public final class TransportStatus {
    
    private static String tHost;
    private static int tPort;
    private static String tUser;
    private static String tPass;
    private static boolean tssl;
    private static boolean ttls;
    
    private TransportStatus() {
    }
    
    public static void setTHost(final String host) {
        tHost = host;
    }
    
    public static void setTPort(final int port) {
        tPort = port;
    }
    
    public static void setTUser(final String user) {
        tUser = user;
    }
    
    public static void setTPass(final String pass) {
        tPass = pass;
    }
    
    public static void setTssl(final boolean ssl) {
        tssl = ssl;
    }
    
    public static void setTtls(final boolean tls) {
        ttls = tls;
    }
}
