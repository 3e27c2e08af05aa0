/*
 * Reads the plugin configuration into a single immutable snapshot of final fields, using a default
 * value for every missing key. load is the only way to build one, and it reads the configuration
 * exactly once, so a new instance must be loaded to pick up edited values. Durations are given in
 * seconds, and list settings are copied so they cannot change after loading.
 */
package me.syvivex.raylogin.config;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

public final class Settings {

    public final String databaseFile;
    public final int passwordMinLength;
    public final int passwordMaxLength;
    public final int bcryptCost;
    public final int maxFailedAttempts;
    public final int kickTimeoutSeconds;
    public final int bruteForceCooldownSeconds;
    public final int suspiciousAlertThreshold;
    public final boolean reconfirmOnIpChange;
    public final boolean hideJoinInvisibility;
    public final boolean autoDetectProtocolLib;
    public final boolean packetPrivacy;
    public final boolean clickToVerifyEnabled;
    public final int clickToVerifyTimeoutSeconds;
    public final int emergencyCodeExpirySeconds;
    public final int emergencyCodeLength;
    public final long normalSessionSeconds;
    public final long premiumSessionSeconds;
    public final List<String> trustedIps;
    public final boolean freezePlayer;
    public final double movementRadius;
    public final boolean applyBlindness;
    public final boolean applySlowness;
    public final List<String> allowedCommands;
    public final int maxConcurrentGlobal;
    public final int maxConcurrentPerIp;
    public final int throttleRetryDelaySeconds;
    public final boolean titlesEnabled;
    public final boolean bossBarEnabled;
    public final boolean soundsEnabled;
    public final boolean particlesEnabled;
    public final boolean fireworkEnabled;
    public final String visualBypassPermission;

    /**
     * The constructor is private so that every instance goes through load.
     */
    private Settings(FileConfiguration config) {
        this.databaseFile = config.getString("database.file", "raylogin.db");
        this.passwordMinLength = config.getInt("security.password.min-length", 6);
        // The default of 72 matches the 72-byte input limit of bcrypt.
        this.passwordMaxLength = config.getInt("security.password.max-length", 72);
        // The bcrypt cost is a log2 work factor, so the default of 12 means 2^12 rounds.
        this.bcryptCost = config.getInt("security.password.bcrypt-cost", 12);
        this.maxFailedAttempts = config.getInt("security.max-failed-attempts", 5);
        this.kickTimeoutSeconds = config.getInt("security.kick-timeout-seconds", 45);
        this.bruteForceCooldownSeconds = config.getInt("security.brute-force-cooldown-seconds", 300);
        this.suspiciousAlertThreshold = config.getInt("security.suspicious-alert-threshold", 4);
        this.reconfirmOnIpChange = config.getBoolean("security.reconfirm-on-ip-change", true);
        this.hideJoinInvisibility = config.getBoolean("security.hide-join-invisibility", true);
        this.autoDetectProtocolLib = config.getBoolean("security.protocols.auto-detect-protocollib", true);
        this.packetPrivacy = config.getBoolean("security.protocols.packet-privacy", true);
        this.clickToVerifyEnabled = config.getBoolean("security.click-to-verify.enabled", true);
        this.clickToVerifyTimeoutSeconds = config.getInt("security.click-to-verify.timeout-seconds", 15);
        this.emergencyCodeExpirySeconds = config.getInt("security.emergency-code.expiry-seconds", 180);
        this.emergencyCodeLength = config.getInt("security.emergency-code.length", 6);
        // The defaults are 3600 seconds, which is one hour, and 43200 seconds for premium, which
        // is twelve hours. Both are read as long.
        this.normalSessionSeconds = config.getLong("session.normal-duration-seconds", 3600L);
        this.premiumSessionSeconds = config.getLong("session.premium-duration-seconds", 43200L);
        // getStringList gives an empty list for a missing key, and List.copyOf makes an
        // unmodifiable copy that later config edits cannot change.
        this.trustedIps = List.copyOf(config.getStringList("session.trusted-ips"));
        this.freezePlayer = config.getBoolean("auth.freeze-player", true);
        // A double in blocks, defaulting to 1.5.
        this.movementRadius = config.getDouble("auth.movement-radius", 1.5);
        this.applyBlindness = config.getBoolean("auth.apply-blindness", true);
        this.applySlowness = config.getBoolean("auth.apply-slowness", true);
        // Copied in the same way as trustedIps, so an absent key gives an empty, unmodifiable
        // list.
        this.allowedCommands = List.copyOf(config.getStringList("auth.allowed-commands"));
        this.maxConcurrentGlobal = config.getInt("auth.throttle.max-concurrent-global", 50);
        this.maxConcurrentPerIp = config.getInt("auth.throttle.max-concurrent-per-ip", 3);
        this.throttleRetryDelaySeconds = config.getInt("auth.throttle.retry-delay-seconds", 2);
        this.titlesEnabled = config.getBoolean("visuals.titles", true);
        this.bossBarEnabled = config.getBoolean("visuals.bossbar", true);
        this.soundsEnabled = config.getBoolean("visuals.sounds", true);
        this.particlesEnabled = config.getBoolean("visuals.particles", true);
        this.fireworkEnabled = config.getBoolean("visuals.firework-on-first-register", true);
        this.visualBypassPermission = config.getString("visuals.premium-bypass-permission", "raylogin.visualbypass");
    }

    /**
     * Each call builds a new snapshot and does not cache it.
     */
    public static Settings load(FileConfiguration config) {
        return new Settings(config);
    }
}
