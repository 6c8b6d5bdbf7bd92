package com.fenreto.i;

import javax.net.ssl.SSLException;

/** The client's TLS setup (key store of a TrustMeta) could not be made. */
public class SslSetupException extends SSLException {
    public SslSetupException(String message, Throwable cause) {
        super(message, cause);
    }
}
