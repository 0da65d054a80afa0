/*
 * Stand-in, not the original: com.sun.net.ssl.internal.ssl.Provider was the JDK's old JSSE provider
 * class, and JDK 17 no longer has it. This one is a provider named "SunJSSE" whose services hand on
 * to the JDK's own SunJSSE provider, which does the work. As with the old class, adding it while
 * SunJSSE is installed leaves the provider list as it was.
 */
package com.sun.net.ssl.internal.ssl;

import java.security.NoSuchAlgorithmException;
import java.security.Security;

public final class Provider extends java.security.Provider {
    
    public Provider() {
        super("SunJSSE", "17", "Stand-in that hands on to the JDK's SunJSSE provider");
        final java.security.Provider jsse = Security.getProvider("SunJSSE");
        for (final Service service : jsse.getServices()) {
            putService(new Service(this, service.getType(), service.getAlgorithm(),
                                   service.getClassName(), null, null) {
                @Override
                public Object newInstance(final Object parameter) throws NoSuchAlgorithmException {
                    return service.newInstance(parameter);
                }
            });
        }
    }
}
