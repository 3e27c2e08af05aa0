/*
 * Holds one player's mutable login state: the phase, which starts at LOADING, a failed-attempt
 * counter, two deadlines, a short teleport window, an anchor location and a scheduled timeout
 * task. Each setter simply overwrites its field, so callers decide when the phase moves on and
 * when deadlines or the task are replaced. The teleport window is the only logic here, and it is
 * measured against the system clock.
 */
package me.syvivex.raylogin.auth;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.scheduler.BukkitTask;

public final class PlayerAuthState {

    private final UUID uniqueId;
    /**
     * Never null after construction, because the constructor sets LOADING, but the setter accepts
     * any value it is given.
     */
    private PlayerAuthPhase phase;
    private boolean firstJoin;
    private boolean premiumVisualBypass;
    private int sessionFailedAttempts;
    private long authDeadlineMillis;
    private long verifyDeadlineMillis;
    /**
     * Wall-clock millis up to which teleports are allowed; it defaults to 0, so canTeleportNow is
     * false until allowTeleportForMillis is called.
     */
    private long allowedTeleportUntilMillis;
    private Location anchorLocation;
    /**
     * Only the reference is kept; replacing it here does not cancel the earlier task.
     */
    private BukkitTask timeoutTask;

    public PlayerAuthState(UUID uniqueId) {
        this.uniqueId = uniqueId;
        this.phase = PlayerAuthPhase.LOADING;
    }

    public UUID uniqueId() {
        return uniqueId;
    }

    public PlayerAuthPhase phase() {
        return phase;
    }

    public void phase(PlayerAuthPhase phase) {
        this.phase = phase;
    }

    public boolean firstJoin() {
        return firstJoin;
    }

    public void firstJoin(boolean firstJoin) {
        this.firstJoin = firstJoin;
    }

    public boolean premiumVisualBypass() {
        return premiumVisualBypass;
    }

    public void premiumVisualBypass(boolean premiumVisualBypass) {
        this.premiumVisualBypass = premiumVisualBypass;
    }

    public int sessionFailedAttempts() {
        return sessionFailedAttempts;
    }

    /**
     * Pre-increments and returns the new count, so the first failure turns 0 into 1 and returns 1.
     */
    public int incrementSessionFailedAttempts() {
        return ++sessionFailedAttempts;
    }

    public void resetSessionFailedAttempts() {
        this.sessionFailedAttempts = 0;
    }

    public long authDeadlineMillis() {
        return authDeadlineMillis;
    }

    public void authDeadlineMillis(long authDeadlineMillis) {
        this.authDeadlineMillis = authDeadlineMillis;
    }

    public long verifyDeadlineMillis() {
        return verifyDeadlineMillis;
    }

    public void verifyDeadlineMillis(long verifyDeadlineMillis) {
        this.verifyDeadlineMillis = verifyDeadlineMillis;
    }

    public long allowedTeleportUntilMillis() {
        return allowedTeleportUntilMillis;
    }

    /**
     * A later call replaces the window rather than extending it; with durationMillis 2000 at time
     * T, teleports are allowed until T+2000.
     */
    public void allowTeleportForMillis(long durationMillis) {
        this.allowedTeleportUntilMillis = System.currentTimeMillis() + durationMillis;
    }

    /**
     * The end is inclusive, so a check at exactly the deadline still passes.
     */
    public boolean canTeleportNow() {
        return System.currentTimeMillis() <= allowedTeleportUntilMillis;
    }

    public Location anchorLocation() {
        return anchorLocation;
    }

    public void anchorLocation(Location anchorLocation) {
        // Stores a clone, so later changes to the caller's Location do not move the stored anchor;
        // null clears it.
        this.anchorLocation = anchorLocation == null ? null : anchorLocation.clone();
    }

    public BukkitTask timeoutTask() {
        return timeoutTask;
    }

    public void timeoutTask(BukkitTask timeoutTask) {
        this.timeoutTask = timeoutTask;
    }
}
