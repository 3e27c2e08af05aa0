/*
 * Applies password-length and failed-attempt rules and keeps per-IP cooldown deadlines, while the
 * tracker holds the failure history. Each failure is recorded in the tracker first, and then the
 * IP and player counts are compared with the alert threshold; reaching it sends a warning to the
 * console and the server log. Cooldowns are set through applyCooldown and read through
 * isIpCoolingDown and cooldownRemainingSeconds.
 */
package me.syvivex.raylogin.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.syvivex.raylogin.config.MessageManager;
import me.syvivex.raylogin.config.Settings;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public final class SecurityManager {
    private final Settings settings;
    private final MessageManager messages;
    private final SuspiciousTracker suspiciousTracker;
    /**
     * Maps an IP to the epoch millisecond when its cooldown ends; entries are overwritten, never
     * removed.
     */
    private final Map<String, Long> ipCooldowns = new ConcurrentHashMap<>();

    public SecurityManager(Settings settings, MessageManager messages, SuspiciousTracker suspiciousTracker) {
        this.settings = settings;
        this.messages = messages;
        this.suspiciousTracker = suspiciousTracker;
    }

    public boolean passwordLengthValid(String password) {
        return password.length() >= settings.passwordMinLength
                && password.length() <= settings.passwordMaxLength;
    }

    public int attemptsRemaining(int currentSessionAttempts) {
        // With a limit of 5 and 3 attempts used this returns 2, and it never goes below 0.
        return Math.max(0, settings.maxFailedAttempts - currentSessionAttempts);
    }

    public boolean isIpCoolingDown(String ip) {
        if (ip == null) return false;
        Long until = ipCooldowns.get(ip);
        return until != null && until > System.currentTimeMillis();
    }

    public long cooldownRemainingSeconds(String ip) {
        Long until = ipCooldowns.get(ip);
        if (until == null) return 0L;
        // Integer division rounds down, so 1999 ms left reports 1 second.
        return Math.max(0L, (until - System.currentTimeMillis()) / 1000L);
    }

    public void recordFailure(String ip, String playerName) {
        suspiciousTracker.recordFailure(ip, playerName);
        // The alert fires on every failure once the count reaches the threshold, not only when it
        // is first crossed.
        if (ip != null && suspiciousTracker.recentIpFailures(ip) >= settings.suspiciousAlertThreshold) {
            warnSuspicious(ip, suspiciousTracker.recentIpFailures(ip));
        }
        if (playerName != null && suspiciousTracker.recentPlayerFailures(playerName) >= settings.suspiciousAlertThreshold) {
            warnSuspicious(playerName, suspiciousTracker.recentPlayerFailures(playerName));
        }
    }

    public void applyCooldown(String ip) {
        if (ip != null) {
            ipCooldowns.put(ip, System.currentTimeMillis() + settings.bruteForceCooldownSeconds * 1000L);
        }
    }

    public int recentIpFailures(String ip) {
        return ip == null ? 0 : suspiciousTracker.recentIpFailures(ip);
    }

    public int recentPlayerFailures(String playerName) {
        return playerName == null ? 0 : suspiciousTracker.recentPlayerFailures(playerName);
    }

    private void warnSuspicious(String target, int count) {
        String raw = messages.text("console.suspicious-alert",
                Map.of("target", target, "count", Integer.toString(count)));
        // Removes anything in angle brackets so the logger gets plain text, while the console
        // receives the formatted component.
        String plain = raw.replaceAll("<[^>]+>", "");
        CommandSender console = Bukkit.getConsoleSender();
        console.sendMessage(messages.component("console.suspicious-alert",
                Map.of("target", target, "count", Integer.toString(count))));
        Bukkit.getLogger().warning(plain);
    }
}
