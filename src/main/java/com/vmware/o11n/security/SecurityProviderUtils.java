package com.vmware.o11n.security;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * Registers Bouncy Castle's FIPS provider with the JCA.
 */
public final class SecurityProviderUtils {

    private SecurityProviderUtils() {
    }

    /**
     * Appends the provider after the JDK's own on the first call; later calls return the
     * registered instance.
     */
    public static synchronized Provider configureSecurityProvider() {
        Provider provider = Security.getProvider(BouncyCastleFipsProvider.PROVIDER_NAME);
        if (provider == null) {
            provider = new BouncyCastleFipsProvider();
            Security.addProvider(provider);
        }
        return provider;
    }

    public static boolean isInFipsMode() {
        return CryptoServicesRegistrar.isInApprovedOnlyMode();
    }
}
