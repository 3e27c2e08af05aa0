/*
 * Runs each player's registration and login lifecycle. On join it throttles by IP, loads the
 * account from the repository, and then, back on the main thread, either logs the player in at
 * once or holds them in a pre-auth state: anchored at a spawn, blinded and slowed, hidden from
 * others, prompted in chat and watched by a once-per-second timeout task. Per-player
 * PlayerAuthState objects in a UUID-keyed map are the shared state that every command method
 * checks before acting. Repository futures are handed back to the main thread with runTask before
 * players or worlds are touched. Every success path converges on completeAuthentication, and
 * cleanup must run when a player leaves so the state is dropped and its timer cancelled.
 */
package me.syvivex.raylogin.auth;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.syvivex.raylogin.RayLoginPlugin;
import me.syvivex.raylogin.config.Settings;
import me.syvivex.raylogin.spawn.SpawnType;
import me.syvivex.raylogin.storage.AccountRecord;
import me.syvivex.raylogin.util.GeyserUtil;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class AuthManager {

    private final RayLoginPlugin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Holds one entry per player from a successful join until cleanup; teleportForPlugin and
     * completeAuthentication may also create an entry through computeIfAbsent. A missing entry
     * makes isAuthenticated and isPendingAuth both return false.
     */
    private final Map<UUID, PlayerAuthState> states = new ConcurrentHashMap<>();

    public AuthManager(RayLoginPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * When the throttle refuses the IP, no state is created, the player is told the delay, and the
     * join is retried after that many seconds times 20 ticks (for example, 5 seconds gives 100
     * ticks). The retry happens only if the player is still online, and it can be refused again.
     */
    public void handleJoin(Player player) {
        String ip = getIp(player);
        if (!plugin.authThrottle().tryAcquire(ip)) {
            plugin.messages().send(player, "auth.throttled", Map.of("seconds", Integer.toString(plugin.settings().throttleRetryDelaySeconds)));
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) {
                    handleJoin(player);
                }
            }, plugin.settings().throttleRetryDelaySeconds * 20L);
            return;
        }

        // The state is stored before the asynchronous lookup, so commands sent while the account
        // is loading already find an entry and are checked against its phase.
        PlayerAuthState state = new PlayerAuthState(player.getUniqueId());
        state.premiumVisualBypass(player.hasPermission(plugin.settings().visualBypassPermission));
        states.put(player.getUniqueId(), state);

        plugin.repository().findByUuid(player.getUniqueId()).whenComplete((accountOptional, throwable) -> {
            // The throttle permit is released on the main thread once the lookup finishes, whether
            // it failed or succeeded.
            Bukkit.getScheduler().runTask(plugin, () -> plugin.authThrottle().release(ip));
            if (throwable != null) {
                plugin.getLogger().severe("Failed to load auth data for " + player.getName() + ": " + throwable.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> player.kick(plugin.messages().component("auth.timeout")));
                return;
            }
            Bukkit.getScheduler().runTask(plugin, () -> beginFlow(player, state, accountOptional, ip));
        });
    }

    /**
     * Runs on the main thread after the account lookup and returns early if the player left while
     * it was loading.
     */
    private void beginFlow(Player player, PlayerAuthState state, Optional<AccountRecord> accountOptional, String ip) {
        if (!player.isOnline()) {
            return;
        }

        // Auto-login needs an existing account. The instantauth permission cannot skip
        // registration for a new player.
        if (accountOptional.isPresent() && (plugin.sessionManager().canAutoLogin(accountOptional.get(), ip) || player.hasPermission("raylogin.instantauth"))) {
            completeAuthentication(player, accountOptional.get(), false, "auth.auto-login");
            return;
        }

        // The IP-change notice is only a message and blocks nothing. It is reached only when
        // auto-login did not already return, and it is skipped when either IP is unknown or the
        // new IP is listed as trusted.
        if (accountOptional.isPresent()
                && plugin.settings().reconfirmOnIpChange
                && accountOptional.get().lastKnownIp() != null
                && ip != null
                && !ip.equalsIgnoreCase(accountOptional.get().lastKnownIp())
                && !plugin.settings().trustedIps.contains(ip)) {
            plugin.messages().send(player, "auth.reconfirm-needed");
        }

        state.firstJoin(accountOptional.isEmpty());
        state.phase(accountOptional.isEmpty() ? PlayerAuthPhase.NEED_REGISTER : PlayerAuthPhase.NEED_LOGIN);
        // The current location is the default anchor. applyHoldingSpawn replaces it only when a
        // matching spawn is configured.
        state.anchorLocation(player.getLocation());
        // For example, a kickTimeoutSeconds of 60 sets the deadline to the current time plus 60000
        // ms, which the timer task counts down against.
        state.authDeadlineMillis(System.currentTimeMillis() + plugin.settings().kickTimeoutSeconds * 1000L);
        applyHoldingSpawn(player, accountOptional.isEmpty() ? SpawnType.REGISTER : SpawnType.LOGIN, state);
        applyPreAuthEffects(player, state);

        if (accountOptional.isEmpty()) {
            sendRegisterPrompt(player);
        } else {
            sendLoginPrompt(player);
        }

        startTimeoutTask(player, state);
        updateVisibility(player, false);
    }

    public boolean isAuthenticated(Player player) {
        PlayerAuthState state = states.get(player.getUniqueId());
        return state != null && state.phase() == PlayerAuthPhase.AUTHENTICATED;
    }

    /**
     * Counts every phase other than AUTHENTICATED as pending, including PENDING_CONFIRM.
     */
    public boolean isPendingAuth(Player player) {
        PlayerAuthState state = states.get(player.getUniqueId());
        return state != null && state.phase() != PlayerAuthPhase.AUTHENTICATED;
    }

    public PlayerAuthState getState(Player player) {
        return states.get(player.getUniqueId());
    }

    /**
     * Removes the state first, so isPendingAuth is already false for this player, then cancels the
     * timer and undoes the boss bar, the effects and the hiding.
     */
    public void cleanup(Player player) {
        PlayerAuthState state = states.remove(player.getUniqueId());
        if (state != null && state.timeoutTask() != null) {
            state.timeoutTask().cancel();
        }
        plugin.bossBarManager().hide(player);
        clearEffects(player);
        updateVisibility(player, true);
    }

    /**
     * cleanup is called for each online player, and then the map is cleared so entries for players
     * no longer online are dropped too.
     */
    public void shutdown() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            cleanup(player);
        }
        states.clear();
    }

    public void attemptRegister(Player player, String password, String confirmPassword) {
        PlayerAuthState state = states.get(player.getUniqueId());
        // Registration is accepted only in NEED_REGISTER. A player still in a login phase also
        // receives the already-authenticated message.
        if (state == null || state.phase() != PlayerAuthPhase.NEED_REGISTER) {
            plugin.messages().send(player, "auth.already-authenticated");
            return;
        }

        if (!plugin.securityManager().passwordLengthValid(password)) {
            plugin.messages().send(player, "auth.invalid-length", Map.of(
                    "min", Integer.toString(plugin.settings().passwordMinLength),
                    "max", Integer.toString(plugin.settings().passwordMaxLength)
            ));
            return;
        }

        // A null confirmation skips the match check, so the single-password form of the command
        // works.
        if (confirmPassword != null && !password.equals(confirmPassword)) {
            plugin.messages().send(player, "auth.invalid-confirm");
            return;
        }

        String hash = plugin.passwordHasher().hash(password);
        String ip = getIp(player);
        // The account is created with the hash and the current IP. A storage failure kicks the
        // player with the timeout message.
        plugin.repository().create(player.getUniqueId(), player.getName(), hash, ip, false).whenComplete((unused, throwable) -> {
            if (throwable != null) {
                plugin.getLogger().severe("Failed to register " + player.getName() + ": " + throwable.getMessage());
                Bukkit.getScheduler().runTask(plugin, () -> player.kick(plugin.messages().component("auth.timeout")));
                return;
            }

            // The account is read back after creation. If no record is found, a local one is built
            // with the current time and zero failed attempts, so authentication can still
            // complete.
            plugin.repository().findByUuid(player.getUniqueId()).thenAccept(optional -> Bukkit.getScheduler().runTask(plugin, () -> {
                AccountRecord account = optional.orElse(new AccountRecord(
                        player.getUniqueId(),
                        player.getName(),
                        hash,
                        System.currentTimeMillis(),
                        System.currentTimeMillis(),
                        ip,
                        false,
                        0
                ));
                completeAuthentication(player, account, true, "auth.success-register");
            }));
        });
    }

    /**
     * Allowed in every phase except AUTHENTICATED. If no stored account exists, for example for a
     * player still in NEED_REGISTER, the player is kicked.
     */
    public void attemptLogin(Player player, String password) {
        PlayerAuthState state = states.get(player.getUniqueId());
        if (state == null || state.phase() == PlayerAuthPhase.AUTHENTICATED) {
            plugin.messages().send(player, "auth.already-authenticated");
            return;
        }

        String ip = getIp(player);
        // An IP under brute-force cooldown is refused before the account is read.
        if (plugin.securityManager().isIpCoolingDown(ip)) {
            plugin.messages().send(player, "auth.brute-force-cooldown", Map.of(
                    "seconds", Long.toString(plugin.securityManager().cooldownRemainingSeconds(ip))
            ));
            return;
        }

        plugin.repository().findByUuid(player.getUniqueId()).whenComplete((optional, throwable) -> {
            if (throwable != null || optional.isEmpty()) {
                Bukkit.getScheduler().runTask(plugin, () -> player.kick(plugin.messages().component("auth.timeout")));
                return;
            }

            AccountRecord account = optional.get();
            // The hash check runs on whichever thread completes the lookup future. Only the result
            // is carried into the main-thread task.
            boolean valid = plugin.passwordHasher().verify(password, account.passwordHash());
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) {
                    return;
                }

                if (!valid) {
                    state.incrementSessionFailedAttempts();
                    // The session counter decides the remaining attempts, while the persisted
                    // count is the stored value plus one (a record holding 2 is written back as
                    // 3).
                    handleFailedAuth(player, state, ip, account.username(), account.failedAttempts() + 1);
                    return;
                }

                state.resetSessionFailedAttempts();
                // With click-to-verify on, a correct password only moves the player to
                // PENDING_CONFIRM with a deadline (for example, now plus 30000 ms for 30 seconds).
                // The player must then run /loginconfirm.
                if (plugin.settings().clickToVerifyEnabled) {
                    state.phase(PlayerAuthPhase.PENDING_CONFIRM);
                    state.verifyDeadlineMillis(System.currentTimeMillis() + plugin.settings().clickToVerifyTimeoutSeconds * 1000L);
                    sendVerifyPrompt(player);
                } else {
                    completeAuthentication(player, account, false, "auth.success-login");
                }
            });
        });
    }

    /**
     * Outside PENDING_CONFIRM this does nothing and sends no message.
     */
    public void confirmLogin(Player player) {
        PlayerAuthState state = states.get(player.getUniqueId());
        if (state == null || state.phase() != PlayerAuthPhase.PENDING_CONFIRM) {
            return;
        }

        // Once the deadline has passed, the player drops back to NEED_LOGIN and must enter the
        // password again. The timer task makes the same switch on its next tick, whichever happens
        // first.
        if (System.currentTimeMillis() > state.verifyDeadlineMillis()) {
            state.phase(PlayerAuthPhase.NEED_LOGIN);
            plugin.messages().send(player, "auth.confirm-expired");
            sendLoginPrompt(player);
            return;
        }

        plugin.repository().findByUuid(player.getUniqueId()).thenAccept(optional -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (optional.isEmpty() || !player.isOnline()) {
                return;
            }
            plugin.messages().send(player, "auth.confirm-success");
            completeAuthentication(player, optional.get(), false, "auth.success-login");
        }));
    }

    public void attemptTempLogin(Player player, String code) {
        PlayerAuthState state = states.get(player.getUniqueId());
        if (state == null || state.phase() == PlayerAuthPhase.AUTHENTICATED) {
            plugin.messages().send(player, "auth.already-authenticated");
            return;
        }

        // The code is consumed before the account is read. The lookup afterwards only decides
        // whether authentication completes.
        if (!plugin.emergencyCodeManager().consume(player.getUniqueId(), code)) {
            plugin.messages().send(player, "auth.temp-code-invalid");
            return;
        }

        plugin.repository().findByUuid(player.getUniqueId()).thenAccept(optional -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (optional.isEmpty() || !player.isOnline()) {
                return;
            }
            plugin.messages().send(player, "auth.temp-code-success");
            completeAuthentication(player, optional.get(), false, "auth.success-login");
        }));
    }

    /**
     * Requires AUTHENTICATED. The new password's length is checked before the old password is
     * verified.
     */
    public void changePassword(Player player, String oldPassword, String newPassword) {
        if (!isAuthenticated(player)) {
            plugin.messages().send(player, "auth.login-required");
            return;
        }

        if (!plugin.securityManager().passwordLengthValid(newPassword)) {
            plugin.messages().send(player, "auth.invalid-length", Map.of(
                    "min", Integer.toString(plugin.settings().passwordMinLength),
                    "max", Integer.toString(plugin.settings().passwordMaxLength)
            ));
            return;
        }

        // A lookup failure or a missing account ends silently, without any message to the player.
        plugin.repository().findByUuid(player.getUniqueId()).whenComplete((optional, throwable) -> {
            if (throwable != null || optional.isEmpty()) {
                return;
            }
            AccountRecord account = optional.get();
            boolean valid = plugin.passwordHasher().verify(oldPassword, account.passwordHash());
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!valid) {
                    plugin.messages().send(player, "auth.change-failed");
                    return;
                }
                // The new hash is computed on the main thread. The success message is sent only
                // after the update future completes.
                plugin.repository().updatePassword(player.getUniqueId(), plugin.passwordHasher().hash(newPassword))
                        .thenRun(() -> Bukkit.getScheduler().runTask(plugin, () -> plugin.messages().send(player, "auth.change-success")));
            });
        });
    }

    /**
     * Skips every phase and password check. With no stored account, a placeholder record with an
     * empty hash is passed to completeAuthentication.
     */
    public void forceAuthenticate(Player player) {
        plugin.repository().findByUuid(player.getUniqueId()).thenAccept(optional -> Bukkit.getScheduler().runTask(plugin, () -> {
            AccountRecord account = optional.orElse(new AccountRecord(
                    player.getUniqueId(), player.getName(), "", System.currentTimeMillis(), System.currentTimeMillis(), getIp(player), false, 0
            ));
            completeAuthentication(player, account, false, "auth.success-forced");
        }));
    }

    public void teleportForPlugin(Player player, Location location) {
        // computeIfAbsent lets this work for a player with no entry. The 3000 ms window is
        // recorded before the asynchronous teleport starts, so it already covers the moment the
        // teleport lands.
        PlayerAuthState state = states.computeIfAbsent(player.getUniqueId(), PlayerAuthState::new);
        state.allowTeleportForMillis(3000);
        player.teleportAsync(location);
    }

    public String getIp(Player player) {
        InetSocketAddress address = player.getAddress();
        // Returns null when the socket address is unavailable. Callers pass that null on to the
        // throttle, the security manager and the repository.
        return address == null ? null : address.getAddress().getHostAddress();
    }

    /**
     * The failure is recorded against both the IP and the username, and the player gets smoke and
     * a bass note if those are enabled.
     */
    private void handleFailedAuth(Player player, PlayerAuthState state, String ip, String username, int storedAttemptValue) {
        plugin.securityManager().recordFailure(ip, username);
        plugin.messages().send(player, "auth.invalid-password");

        if (plugin.settings().particlesEnabled) {
            player.getWorld().spawnParticle(Particle.SMOKE, player.getLocation().add(0, 1.0, 0), 10, 0.25, 0.3, 0.25, 0.01);
        }
        if (plugin.settings().soundsEnabled) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1.0f, 0.7f);
        }

        int attempts = state.sessionFailedAttempts();
        plugin.repository().updateFailedAttempts(player.getUniqueId(), storedAttemptValue);
        // The remaining attempts come from the session counter, not the stored one. When none are
        // left, the IP is put on cooldown and the player is kicked with the cooldown length in
        // seconds.
        int remaining = plugin.securityManager().attemptsRemaining(attempts);
        if (remaining > 0) {
            plugin.messages().send(player, "auth.attempts-left", Map.of("attempts", Integer.toString(remaining)));
        } else {
            plugin.securityManager().applyCooldown(ip);
            player.kick(plugin.messages().component("auth.brute-force-cooldown", Map.of(
                    "seconds", Integer.toString(plugin.settings().bruteForceCooldownSeconds)
            )));
        }
    }

    private void completeAuthentication(Player player, AccountRecord account, boolean firstRegister, String successMessagePath) {
        // Phase is set first so other players revealed later already treat this player as
        // authenticated. Cancelling the timer stops any further countdown or kick.
        PlayerAuthState state = states.computeIfAbsent(player.getUniqueId(), PlayerAuthState::new);
        state.phase(PlayerAuthPhase.AUTHENTICATED);
        if (state.timeoutTask() != null) {
            state.timeoutTask().cancel();
        }
        plugin.bossBarManager().hide(player);
        clearEffects(player);
        updateVisibility(player, true);

        String ip = getIp(player);
        plugin.repository().updateLogin(player.getUniqueId(), player.getName(), ip, 0);
        plugin.messages().send(player, successMessagePath);

        // Players with the visual bypass get no totem particles or success sound, but still
        // receive the firework and the teleport.
        if (!state.premiumVisualBypass() && plugin.settings().particlesEnabled) {
            player.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, player.getLocation().add(0, 1.2, 0), 28, 0.5, 0.8, 0.5, 0.02);
        }
        if (!state.premiumVisualBypass() && plugin.settings().soundsEnabled) {
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.15f);
        }

        if (firstRegister && plugin.settings().fireworkEnabled) {
            spawnSafeFirework(player);
        }

        // Teleports to the first-join spawn after registration and to the login spawn otherwise,
        // only if that spawn is configured.
        plugin.spawnManager().getSpawn(firstRegister ? SpawnType.FIRSTJOIN : SpawnType.LOGIN).ifPresent(location -> teleportForPlugin(player, location));
    }

    /**
     * Resends the prompt for the current phase. It sends nothing for AUTHENTICATED or for any
     * phase without a prompt.
     */
    public void refreshPrompts(Player player) {
        PlayerAuthState state = states.get(player.getUniqueId());
        if (state == null) {
            return;
        }
        if (state.phase() == PlayerAuthPhase.NEED_REGISTER) {
            sendRegisterPrompt(player);
        } else if (state.phase() == PlayerAuthPhase.NEED_LOGIN) {
            sendLoginPrompt(player);
        } else if (state.phase() == PlayerAuthPhase.PENDING_CONFIRM) {
            sendVerifyPrompt(player);
        }
    }

    private void sendRegisterPrompt(Player player) {
        plugin.messages().send(player, "auth.register-prompt");
        // suggestCommand only fills the chat box with "/register ", leaving the player to type the
        // password.
        Component click = plugin.messages().component("auth.register-click").clickEvent(ClickEvent.suggestCommand("/register "));
        player.sendMessage(click);
        // Floodgate players get the Bedrock hint in place of the click-usage line.
        if (GeyserUtil.isFloodgatePlayer(player.getUniqueId())) {
            plugin.messages().send(player, "auth.bedrock-hint");
        } else {
            plugin.messages().send(player, "auth.click-usage");
        }
    }

    private void sendLoginPrompt(Player player) {
        plugin.messages().send(player, "auth.login-prompt");
        Component click = plugin.messages().component("auth.login-click").clickEvent(ClickEvent.suggestCommand("/login "));
        player.sendMessage(click);
        if (GeyserUtil.isFloodgatePlayer(player.getUniqueId())) {
            plugin.messages().send(player, "auth.bedrock-hint");
        } else {
            plugin.messages().send(player, "auth.click-usage");
        }
    }

    private void sendVerifyPrompt(Player player) {
        // runCommand sends /loginconfirm directly when clicked, which reaches confirmLogin.
        Component click = plugin.messages().component("auth.confirm-click").clickEvent(ClickEvent.runCommand("/loginconfirm"));
        player.sendMessage(click);
    }

    private void startTimeoutTask(Player player, PlayerAuthState state) {
        Settings settings = plugin.settings();
        // Fires every 20 ticks, starting 20 ticks after the start. For an offline player it skips
        // the tick without cancelling, because cancelling is left to cleanup or
        // completeAuthentication.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }

            long remainingMillis = state.authDeadlineMillis() - System.currentTimeMillis();
            // An expired confirmation falls back to NEED_LOGIN here, but the overall deadline
            // still applies, so the kick check below runs on the same tick.
            if (state.phase() == PlayerAuthPhase.PENDING_CONFIRM) {
                long verifyMillis = state.verifyDeadlineMillis() - System.currentTimeMillis();
                if (verifyMillis <= 0) {
                    state.phase(PlayerAuthPhase.NEED_LOGIN);
                    plugin.messages().send(player, "auth.confirm-expired");
                    sendLoginPrompt(player);
                }
            }

            if (remainingMillis <= 0) {
                player.kick(plugin.messages().component("auth.timeout"));
                return;
            }

            // The fraction is clamped to 0 to 1. With a 60-second timeout and 15000 ms left it is
            // 0.25, which shows yellow; above 0.5 the bar is green, and at 0.2 or below it is red.
            float progress = Math.max(0.0f, Math.min(1.0f, remainingMillis / (float) (settings.kickTimeoutSeconds * 1000L)));
            if (settings.bossBarEnabled && !state.premiumVisualBypass()) {
                plugin.bossBarManager().show(player,
                        miniMessage.deserialize("<gradient:#ffde7a:#ff7d7d>Secure your session: " + (remainingMillis / 1000L) + "s</gradient>"),
                        progress,
                        progress > 0.5f ? BossBar.Color.GREEN : progress > 0.2f ? BossBar.Color.YELLOW : BossBar.Color.RED);
            }

            // The title and tick sound start once 5 whole seconds or fewer remain, and are skipped
            // for players with the visual bypass.
            long seconds = Math.max(0L, remainingMillis / 1000L);
            if (seconds <= 5L && !state.premiumVisualBypass()) {
                if (settings.titlesEnabled) {
                    player.showTitle(Title.title(
                            miniMessage.deserialize("<gradient:#ffde7a:#ff7d7d><bold>" + seconds + "</bold></gradient>"),
                            miniMessage.deserialize("<gray>Authenticate before the lock closes</gray>")
                    ));
                }
                if (settings.soundsEnabled) {
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.8f, 1.2f);
                }
            }
        }, 20L, 20L);
        // The task is stored on the state so cleanup and completeAuthentication can cancel it.
        state.timeoutTask(task);
    }

    private void applyHoldingSpawn(Player player, SpawnType type, PlayerAuthState state) {
        // The AUTH spawn takes precedence, and the register or login spawn is the fallback. With
        // neither configured, the player stays put and the anchor stays as set in beginFlow.
        plugin.spawnManager().getSpawn(SpawnType.AUTH).ifPresentOrElse(location -> {
            state.anchorLocation(location);
            teleportForPlugin(player, location);
        }, () -> plugin.spawnManager().getSpawn(type).ifPresent(location -> {
            state.anchorLocation(location);
            teleportForPlugin(player, location);
        }));
    }

    private void applyPreAuthEffects(Player player, PlayerAuthState state) {
        if (state.premiumVisualBypass()) {
            return;
        }
        if (plugin.settings().applyBlindness) {
            // Integer.MAX_VALUE ticks makes the effect last until clearEffects removes it, and the
            // three false flags hide the ambient marker, particles and icon. Amplifier 6 is
            // Slowness level VII.
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 0, false, false, false));
        }
        if (plugin.settings().applySlowness) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 6, false, false, false));
        }
    }

    /**
     * Removes all blindness and slowness, whatever their source.
     */
    private void clearEffects(Player player) {
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.removePotionEffect(PotionEffectType.SLOWNESS);
    }

    private void spawnSafeFirework(Player player) {
        Firework firework = (Firework) player.getWorld().spawnEntity(player.getLocation().add(0, 1.0, 0), EntityType.FIREWORK_ROCKET);
        FireworkMeta meta = firework.getFireworkMeta();
        meta.addEffect(FireworkEffect.builder()
                .withColor(Color.AQUA, Color.LIME)
                .withFade(Color.WHITE)
                .trail(true)
                .flicker(true)
                .build());
        // Power 0 with a detonation 2 ticks later makes the rocket burst close to the player
        // instead of flying up.
        meta.setPower(0);
        firework.setFireworkMeta(meta);
        Bukkit.getScheduler().runTaskLater(plugin, firework::detonate, 2L);
    }

    /**
     * Does nothing unless hideJoinInvisibility is enabled. Hiding and showing always work in both
     * directions between the two players.
     */
    private void updateVisibility(Player player, boolean show) {
        if (!plugin.settings().hideJoinInvisibility) {
            return;
        }
        for (Player other : Bukkit.getOnlinePlayers()) {
            // When showing, players who are still pending are skipped, so two unauthenticated
            // players stay hidden from each other.
            if (other.equals(player) || show && isPendingAuth(other)) {
                continue;
            }
            if (show) {
                other.showPlayer(plugin, player);
                player.showPlayer(plugin, other);
            } else {
                other.hidePlayer(plugin, player);
                player.hidePlayer(plugin, other);
            }
        }
    }
}
