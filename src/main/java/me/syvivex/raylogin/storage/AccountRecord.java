/*
 * Immutable snapshot of one stored account row, with helpers that render its epoch-millisecond
 * timestamps as ISO-8601 text.
 */
package me.syvivex.raylogin.storage;

import java.time.Instant;
import java.util.UUID;

public record AccountRecord(
    UUID uuid,
    String username,
    String passwordHash,
    long registeredAt,
    long lastLoginAt,
    String lastKnownIp,
    boolean premiumAutoLogin,
    int failedAttempts
) {

    public String registeredAtString() {
        return Instant.ofEpochMilli(registeredAt).toString();
    }

    public String lastLoginAtString() {
        // A zero or negative timestamp prints "never" instead of a 1970 instant.
        return lastLoginAt <= 0 ? "never" : Instant.ofEpochMilli(lastLoginAt).toString();
    }
}
