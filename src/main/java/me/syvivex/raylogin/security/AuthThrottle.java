/*
 * Caps how many authentication operations run at once, both server-wide and per IP, so each
 * successful tryAcquire must be paired with a release. A null IP shares a single bucket under the
 * key "unknown".
 */
package me.syvivex.raylogin.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import me.syvivex.raylogin.config.Settings;

public final class AuthThrottle {
    private final Settings settings;
    private final AtomicInteger globalActive = new AtomicInteger();
    private final Map<String, AtomicInteger> ipActive = new ConcurrentHashMap<>();

    public AuthThrottle(Settings settings) {
        this.settings = settings;
    }

    public boolean tryAcquire(String ip) {
        AtomicInteger perIp = ipActive.computeIfAbsent(ip == null ? "unknown" : ip, ignored -> new AtomicInteger());
        int nextGlobal = globalActive.incrementAndGet();
        int nextIp = perIp.incrementAndGet();
        // Both counters rise before the check and are rolled back on rejection: with a global cap
        // of 2 and two slots held, a third call sees 3, releases and returns false.
        if (nextGlobal > settings.maxConcurrentGlobal || nextIp > settings.maxConcurrentPerIp) {
            release(ip);
            return false;
        }
        return true;
    }

    public void release(String ip) {
        // Clamping at zero keeps an extra release from making the counters negative.
        globalActive.updateAndGet(value -> Math.max(0, value - 1));
        AtomicInteger perIp = ipActive.get(ip == null ? "unknown" : ip);
        if (perIp != null) {
            perIp.updateAndGet(value -> Math.max(0, value - 1));
        }
    }
}
