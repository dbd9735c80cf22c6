// API stand-in server for local runs and tests (not the real backend): access tokens in memory.
package com.zenlevio.im.stub;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Access tokens handed out by the login endpoint. A token lives for the seed's tokenExpiresIn
 * seconds. Logging in again from the same device (same "serial") replaces that device's earlier
 * token; tokens of the user's other devices stay valid. The serial of each user's latest login is
 * remembered, so autoLogin can tell whether the calling device is still the latest one.
 * Everything is lost when the server stops.
 */
final class Sessions {

    record Session(String token, long userId, String serial, long expiresAtMillis) {
        /** Whole seconds left before the token expires, at least 0. */
        long secondsLeft() {
            return Math.max(0, (expiresAtMillis - System.currentTimeMillis()) / 1000);
        }
    }

    private final long lifetimeSeconds;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> byToken = new HashMap<>();
    private final Map<Long, String> latestSerial = new HashMap<>();

    Sessions(long lifetimeSeconds) {
        this.lifetimeSeconds = lifetimeSeconds;
    }

    long lifetimeSeconds() {
        return lifetimeSeconds;
    }

    /** Issues a new token for the user on the device with this serial (which may be null). */
    synchronized Session open(long userId, String serial) {
        byToken.values().removeIf(s -> s.userId() == userId && same(s.serial(), serial));
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        Session session = new Session(token.toString(), userId, serial,
                System.currentTimeMillis() + lifetimeSeconds * 1000);
        byToken.put(session.token(), session);
        latestSerial.put(userId, serial);
        return session;
    }

    /** The live session of this token, or null when the token is unknown or has expired. */
    synchronized Session find(String token) {
        if (token == null) {
            return null;
        }
        Session session = byToken.get(token);
        if (session != null && session.expiresAtMillis() <= System.currentTimeMillis()) {
            byToken.remove(token);
            return null;
        }
        return session;
    }

    /** True once the user has logged in since the server started. */
    synchronized boolean hasLoggedIn(long userId) {
        return latestSerial.containsKey(userId);
    }

    /** The device serial of the user's latest login (null if none was sent or no login yet). */
    synchronized String latestSerial(long userId) {
        return latestSerial.get(userId);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
