/*
 * Toggles premium auto-login for a player who is already authenticated: it looks up the account by
 * UUID, stores the flipped flag through the premium manager, and reports the new state once that
 * finishes.
 */
package me.syvivex.raylogin.command;

import java.util.UUID;

import me.syvivex.raylogin.RayLoginPlugin;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PremiumCommand extends PlayerCommand {

    public PremiumCommand(RayLoginPlugin plugin) {
        super(plugin);
    }

    @Override
    protected boolean execute(Player player, String[] args) {
        if (args.length != 0) {
            return false;
        }
        if (!plugin.authManager().isAuthenticated(player)) {
            plugin.messages().send(player, "auth.login-required");
            return true;
        }
        UUID uuid = player.getUniqueId();
        // With no stored account the command does nothing at all, not even a message.
        plugin.repository().findByUuid(uuid).thenAccept(optional -> optional.ifPresent(account -> {
            boolean enabled = !account.premiumAutoLogin();
            // runTask moves the reply onto the server thread, whichever thread completed the
            // future.
            plugin.premiumManager().setPremiumAutoLogin(uuid, enabled).thenRun(() -> Bukkit.getScheduler().runTask(plugin, () ->
                    plugin.messages().send(player, enabled ? "auth.premium-enabled" : "auth.premium-disabled")));
        }));
        return true;
    }
}
