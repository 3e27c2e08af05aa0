/*
 * Issues short one-time codes per player UUID and checks them later. Each player holds at most one
 * code, because a new generate replaces the old one. Codes expire after a configured number of
 * seconds and are removed once matched or found expired.
 */
package me.syvivex.raylogin.security;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.syvivex.raylogin.config.Settings;

public final class EmergencyCodeManager {
    /**
     * Letters and digits without I, O, 0 and 1, 32 characters in all.
     */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final Settings settings;
    private final SecureRandom random = new SecureRandom();
    private final Map<UUID, CodeEntry> codes = new ConcurrentHashMap<>();

    public EmergencyCodeManager(Settings settings) {
        this.settings = settings;
    }

    public String generate(UUID uniqueId) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < settings.emergencyCodeLength; i++) {
            builder.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        String code = builder.toString();
        // Expiry is an absolute time: with 300 seconds configured, the code stays valid until
        // 300000 ms from now.
        codes.put(uniqueId, new CodeEntry(code, System.currentTimeMillis() + settings.emergencyCodeExpirySeconds * 1000L));
        return code;
    }

    public boolean consume(UUID uniqueId, String input) {
        CodeEntry entry = codes.get(uniqueId);
        if (entry == null || entry.expiresAt < System.currentTimeMillis()) {
            codes.remove(uniqueId);
            return false;
        }
        // Case is ignored, and a wrong guess keeps the code, so retries work until it expires.
        boolean match = entry.code.equalsIgnoreCase(input);
        if (match) {
            codes.remove(uniqueId);
        }
        return match;
    }

    public boolean hasActiveCode(UUID uniqueId) {
        CodeEntry entry = codes.get(uniqueId);
        return entry != null && entry.expiresAt >= System.currentTimeMillis();
    }

    private record CodeEntry(String code, long expiresAt) {}
}
