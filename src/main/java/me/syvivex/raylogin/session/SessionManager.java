/*
 * Decides whether a player may skip logging in, based on the account's last known IP and last
 * login time.
 */
package me.syvivex.raylogin.session;

import me.syvivex.raylogin.config.Settings;
import me.syvivex.raylogin.storage.AccountRecord;

public final class SessionManager {
    private final Settings settings;

    public SessionManager(Settings settings) {
        this.settings = settings;
    }

    public boolean canAutoLogin(AccountRecord account, String currentIp) {
        if (currentIp == null || account.lastKnownIp() == null) {
            return false;
        }
        boolean trusted = settings.trustedIps.contains(currentIp);
        boolean ipMatches = currentIp.equalsIgnoreCase(account.lastKnownIp());
        // Even with reconfirmation off, the final check still needs a matching or trusted IP.
        if (!ipMatches && settings.reconfirmOnIpChange && !trusted) {
            return false;
        }
        // Premium accounts use their own session length: with 3600 seconds, a login 3601 seconds
        // ago fails.
        long limit = account.premiumAutoLogin() ? settings.premiumSessionSeconds : settings.normalSessionSeconds;
        long ageMillis = System.currentTimeMillis() - account.lastLoginAt();
        return (ipMatches || trusted) && ageMillis <= limit * 1000L;
    }
}
