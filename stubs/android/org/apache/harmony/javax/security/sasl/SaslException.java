// aSmack's repackaged SASL exception, which the app catches; Smack 4.0.7 itself never throws it.
package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

public class SaslException extends IOException {
    public SaslException() {
    }

    public SaslException(String message) {
        super(message);
    }

    public SaslException(String message, Throwable cause) {
        super(message, cause);
    }
}
